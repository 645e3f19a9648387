/*
 * Picks a power-of-two decode sample size, doubling while both halved dimensions stay at least 100
 * pixels.
 */
package app.imageloader;

import android.graphics.BitmapFactory;

public class SampleSizeCalculator {

    public static int computeSampleSize(BitmapFactory.Options options,
	            int reqWidth, int reqHeight) {
	        int inSampleSize = 1;
	 
	        final int minSize = 100;
	        final int h = options.outHeight;
	        final int w = options.outWidth;
	         
	        // Example: 1000x800 gives 2, 4, then 8 (125x100); at 8 the width would halve to 62, so
	        // 8 is returned.
	        while ((w / inSampleSize / 2 >= minSize) && (h / inSampleSize / 2 >= minSize)) {
	            inSampleSize *= 2;
	        }
	 
	        return inSampleSize;
	    }

}

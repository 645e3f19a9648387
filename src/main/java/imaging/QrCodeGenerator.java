package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Image helpers: scaleImage writes a resized JPEG copy of an image file (avatar thumbnails).
 */
public class QrCodeGenerator {

    /** Scales the image at srcPath to width x height and saves it as JPEG at dstPath. */
    public static boolean scaleImage(String srcPath, String dstPath, int width, int height) {
        Bitmap source = BitmapFactory.decodeFile(srcPath);
        if (source == null) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Throwable e) {
            return false;
        } finally {
            if (scaled != source) {
                scaled.recycle();
            }
            source.recycle();
        }
    }
}

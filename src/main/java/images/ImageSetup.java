package images;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Sets up image loading at start: creates the image loader (Glide) for the application.
 */
public class ImageSetup {
    public static void init(Context context) {
        Glide.get(context.getApplicationContext());
    }
}

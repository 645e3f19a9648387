package app.imageloader;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * Shows an image through a new loader with an in-memory cache; images
 * downloaded from the network are also cached on disk.
 */
public class ImageLoaderUtil {
  
  /**
   * Each call builds its own loader and memory cache with ratio 8. A null or empty url leaves the
   * view untouched.
   */
  public static void show(ImageView view, Context ctx, String url) {
    final ImageLoader loader = new ImageLoader(ctx, 8);
    if (!TextUtils.isEmpty(url)) loader.display(view, url);
  }
  
}

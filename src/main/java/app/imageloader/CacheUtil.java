/*
 * Returns an "ImageCaching" folder on external storage when it is mounted, else under the app's
 * files directory. The folder is created when missing; if creation fails, for example because a
 * plain file has that name, this is only logged and the path is still returned.
 */
package app.imageloader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CacheUtil {
  
  public static String getCacheDirectory(Context context) {
    String folderName;

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      folderName =
          Environment.getExternalStorageDirectory().getAbsolutePath()
              + File.separator + "ImageCaching";
    } else folderName = context.getFilesDir() + File.separator + "ImageCaching";

    File folder = new File(folderName);

    if (!folder.exists() || !folder.isDirectory()) {
      if (!folder.mkdir()) Log.i("Get download folder",
          "Fail to create folder path: " + folderName);
    }

    return folderName;
  }
  
  public static boolean hasByteCount() {
    return true;
  }
  
  public static boolean canRecycle() {
    return true;
  }

}

/*
 * Holds app-wide settings: a palette of opaque RGB colors and the storage folder paths that
 * initPaths fills in once. initPaths picks the folder root by API level and points the alias
 * fields at it. It then hands the cache folder to ThumbIndexCache and MediaCache, trims avatars
 * and creates the folders. Until initPaths runs, every path field is null.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import app.storage.MediaCache;
import app.system.ThumbIndexCache;
import app.util2.FileUtils;

public class AppConfig {

	public static int colorBorder = rgb(0xea, 0xea, 0xea);
	public static int colorText = rgb(0x33, 0x33, 0x33);
	public static int colorHint = rgb(0x91, 0x91, 0x91);
	public static int colorHintAlt = rgb(0x91, 0x91, 0x91);
	public static int colorDivider = rgb(0xea, 0xea, 0xea);
	public static int colorSubtle = rgb(0xa0, 0xa0, 0xa0);
	public static int colorSurface = rgb(0xf7, 0xf7, 0xf7);
	public static int colorSurfaceAlt = rgb(0xf7, 0xf7, 0xf7);
	public static int colorPanel = rgb(0xf1, 0xf1, 0xf1);
	public static int colorStroke = rgb(0xea, 0xea, 0xea);
	public static int colorMuted = rgb(0xb0, 0xb0, 0xb0);
	public static int colorTitle = rgb(0x33, 0x33, 0x33);
	public static int colorTitleAlt = rgb(0x33, 0x33, 0x33);
	public static int colorAccent = rgb(0x32, 0xbe, 0xd7);
	public static int colorSeparator = rgb(0xdd, 0xdd, 0xdd);
	public static int colorOverlay = rgb(0xf1, 0xf1, 0xf1);

    // Packs the components into an opaque ARGB color
    public static int rgb(int r, int g, int b) {
        // Worked example: rgb(0x32, 0xbe, 0xd7) gives 0xFF32BED7. Components are not masked, so a
        // value above 0xFF spills into the neighbouring channel.
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }
    public static String mainDir;
    public static String chatDir;
    public static String cacheDir;
    // Other names of the same folders used by callers: the app's data folder and its temp folder.
    public static String mykaraDir, appDir, dataDir, rootDir, tempDir;

    /**
     * On API 29 and above the root comes from getExternalFilesDir. Below that, the same-shaped
     * path is built by hand under the external storage root plus the package name.
     */
    public static void initPaths(Context context) {
    	try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mainDir = context.getExternalFilesDir(null) + "/tunebox";
                chatDir = context.getExternalFilesDir(null) + "/chat";
                cacheDir = context.getExternalFilesDir(null) + "/cache";
            } else {
                mainDir = Environment
                        .getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/tunebox";
                chatDir = Environment
                        .getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/chat";
                cacheDir = Environment
                        .getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/cache";
            }
            mykaraDir = appDir = dataDir = rootDir = mainDir;
            tempDir = cacheDir;
            // The cache folder must be handed to both caches before trimAvatars and the
            // createDirectory calls that read it.
            ThumbIndexCache.cacheDir = cacheDir;
            MediaCache.setCacheDir(cacheDir);
            MediaCache.trimAvatars();
            FileUtils.initStorage(context);
            FileUtils.createDirectory(ThumbIndexCache.cacheDir);
            FileUtils.createDirectory(cacheDir);
            FileUtils.createDirectory(mainDir);
            FileUtils.ensureDirectory(MediaCache.cacheDir);
		} catch (Throwable error) {
			error.printStackTrace();
		}
    }
}

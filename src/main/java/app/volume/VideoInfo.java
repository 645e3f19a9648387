/*
 * Holds a video's path, size and duration in seconds, and chains thumbnail creation: getThumbnail
 * loads info synchronously, ThumbnailUiCallback moves the result to the UI thread, and
 * createThumbnail asks a fresh VideoProcessor for one JPEG frame in the cache directory.
 */
package app.volume;

import android.content.Context;

import app.config.AppConfig;
import app.util2.AppHelper;

public class VideoInfo {
    public String path;
    public int width, height;
    public float duration;

    public interface VideoInfoCallback {
        void onInfo(VideoInfo info);
    }
    public interface ThumbnailCallback {
        void onThumbnail(String path);
    }

    /**
     * Uses a new processor rather than the shared one and writes a separate cache file for each
     * call.
     */
    static void createThumbnail(Context context, String path, float position, ThumbnailCallback callback) {
        try {
            // The (int) cast drops the fraction of a second from position.
            new VideoProcessor(context).extractThumbnail(path, AppConfig.cacheDir + "/outthumb_" + java.util.UUID.randomUUID() + ".jpg", (int)position, callback);
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppHelper.logError("VideoInfo: thumbnail error: " + ex.getMessage());
            callback.onThumbnail(null);
        }
    }

    /**
     * position is a permille of the duration, e.g. 500 asks for the middle frame; exceptions here
     * are dropped silently.
     */
    public static void getThumbnail(Context context, String path, int position, ThumbnailCallback callback) {
        try {
            loadInfo(context, path, new ThumbnailUiCallback(context, position, path, callback));
        } catch (Throwable e) {
        }
    }

    /**
     * Runs synchronously on the caller's thread; a thrown exception gives the callback null.
     */
    public static void loadInfo(Context context, String path, VideoInfoCallback callback) {
        try {
            callback.onInfo(VideoProcessor.getVideoInfo(path));
            AppHelper.logError("VideoInfo: thumbnail created");
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppHelper.logError("VideoInfo: thumbnail error: " + ex.getMessage());
            callback.onInfo(null);
        }
    }
}

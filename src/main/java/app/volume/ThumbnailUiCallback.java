/*
 * Holds a thumbnail request until video info arrives, then posts a UiThumbnailTask with that info
 * to the UI thread; context must be an Activity for the cast to work.
 */
package app.volume;

import android.app.Activity;
import android.content.Context;

class ThumbnailUiCallback implements VideoInfo.VideoInfoCallback {
    final Context context;
    final int permille;
    final String path;
    final VideoInfo.ThumbnailCallback callback;

    ThumbnailUiCallback(Context context, int permille, String path, VideoInfo.ThumbnailCallback callback) {
        this.context = context;
        this.permille = permille;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void onInfo(VideoInfo info) {
        ((Activity)context).runOnUiThread(new UiThumbnailTask(this, info));
    }
}

/*
 * Runs on the UI thread and requests a thumbnail at the owner's permille of the duration; zero
 * duration, null info or any exception reports null.
 */
package app.volume;

class UiThumbnailTask implements Runnable {
    final ThumbnailUiCallback owner;
    final VideoInfo info;

    UiThumbnailTask(ThumbnailUiCallback owner, VideoInfo info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        try {
            if(info.duration > 0) {
                // E.g. 40 s at permille 250 gives 10 s.
                float pos = info.duration * owner.permille / 1000f;
                VideoInfo.createThumbnail(owner.context, owner.path, pos, owner.callback);
            }
            else {
                owner.callback.onThumbnail(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            owner.callback.onThumbnail(null);
        }
    }
}

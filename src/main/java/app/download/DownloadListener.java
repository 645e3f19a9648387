package app.download;

/**
 * Events of one download of {@link Downloader}. Progress runs from 0 to 1.
 */
public interface DownloadListener {
    void onComplete();

    void onCancel();

    void onPause();

    void onProgress(float progress);
}

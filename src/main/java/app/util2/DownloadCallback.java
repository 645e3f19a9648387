package app.util2;

/**
 * Callbacks of a ProgressDownloader: progress from 0 to 1, the saved file path, or an error text.
 */
public interface DownloadCallback {
    void onProgress(Object sender, float progress);

    void onDownloaded(Object sender, String path);

    void onError(Object sender, String message);
}

/*
 * Loads URL images into ImageViews, first trying a decoded copy from the on-disk thumbnail cache
 * and otherwise downloading. At most maxConcurrent downloads run at once. Further requests wait in
 * pendingQueue, and each finished loader starts one waiting request. Both queues and the id
 * counter are static and shared by all loaders. Each view's tag holds the id of its newest
 * request, so a download that finishes after the view was given another request is not shown.
 */
package app.ui.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Vector;

import app.system.ThumbIndexCache;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.UrlDownloader;

public class UrlImageLoader {

    /**
     * Increases once per loader and is never reset, so a view's tag always identifies the newest
     * request bound to it.
     */
    static int nextRequestId = 1;
    int requestId;
    Activity activity;
    ImageView imageView;
    String url;
    String cacheKey;
    int retryCount;

    static int maxConcurrent = 10;
    /**
     * Shared by all loaders: activeQueue holds running downloads, and pendingQueue holds requests
     * waiting for a free slot.
     */
    static Vector<UrlImageLoader> pendingQueue = new Vector<>();
    static Vector<UrlImageLoader> activeQueue = new Vector<>();

    public UrlImageLoader(Activity activity, String cacheKey, ImageView imageView, String url) {
        this.activity = activity;
        this.imageView = imageView;
        this.url = url;
        this.cacheKey = cacheKey;
        this.requestId = nextRequestId++;
        // The tag marks the latest request bound to this view
        imageView.setTag(requestId);
        this.retryCount = 0;
    }

    /**
     * A cache hit sets the tag to null, so any earlier download still running for this view fails
     * its tag check and leaves the cached bitmap alone. A null url skips the cache but is still
     * queued. A placeholder of 0 or less leaves the current image in place.
     */
    public static void load(Activity activity, String cacheKey, ImageView imageView, String url, int placeHolder) {
        try {
            if (url != null) {
                Bitmap bitmap = AppHelper.decodeCachedBitmap(ThumbIndexCache.cacheDir, url);
                if (bitmap != null) {
                    imageView.setTag(null);
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            }
        } catch (Throwable er) {

        }
        if (placeHolder > 0) {
            imageView.setImageResource(placeHolder);
        }
        UrlImageLoader loader = new UrlImageLoader(activity, cacheKey, imageView, url);
        if (activeQueue.size() < maxConcurrent) {
            activeQueue.add(loader);
            loader.startDownload();
        }
        else {
            pendingQueue.add(loader);
        }
    }

    /**
     * Waiting requests are taken from the end of the queue, so the newest request starts first:
     * with A, B and C waiting, C runs next.
     */
    void startNextPending() {
        activeQueue.remove(this);
        if (activeQueue.size() < maxConcurrent && pendingQueue.size() > 0) {
            UrlImageLoader task = pendingQueue.lastElement();
            pendingQueue.removeElementAt(pendingQueue.size() - 1);

            activeQueue.add(task);
            task.startDownload();
        }
    }

    /**
     * Bytes are written to the cache only when they decode into a bitmap, so undecodable responses
     * are never cached. The view is updated on the UI thread only if its tag still equals this
     * request's id. A null tag throws on unboxing, is caught, and leaves the view unchanged.
     */
    void onImageDownloaded(byte[] buf, int off, int len) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(buf, off, len, new BitmapFactory.Options());
            if (bitmap != null) {
                if (url != null) {
                    FileUtils.writeBytes(buf, off, len, ThumbIndexCache.cacheDir, url);
                    ThumbIndexCache.getInstance().add(url);
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            int tag = (int)imageView.getTag();
                            if (tag == requestId) {
                                imageView.setImageBitmap(bitmap);
                                imageView.invalidate();
                            }
                        } catch (Throwable er) {}
                    }
                });
            }
        } catch (Throwable er) {
            er.printStackTrace();
        }
    }

    void startDownload() {
        // Counts attempts. An empty response triggers one more attempt, because retryCount < 2 is
        // false after the second. Errors are never retried.
        retryCount++;
        UrlDownloader.TransferCallback downloadCallback = new UrlDownloader.TransferCallback() {
            public void onProgress(UrlDownloader trans, HttpResponse response, int currentSize) {

            }

            public void onSuccess(UrlDownloader trans, HttpResponse response) {
                boolean startNext = false;
                if (response != null && response.getLength() > 0) {
                    onImageDownloaded(response.getBody(), 0, response.getLength());
                    startNext = true;
                }
                else {
                    startNext = true;
                    // The retry keeps this loader in activeQueue, so its slot is only released
                    // once no further attempt follows.
                    if (retryCount < 2) {
                        startDownload();
                        startNext = false;
                    }
                }
                if (startNext) {
                    startNextPending();
                }
            }

            public void onError(UrlDownloader trans, String errorMsg) {
                startNextPending();
            }
        };

        UrlDownloader downloader = new UrlDownloader(this.cacheKey, downloadCallback);
        downloader.start();
    }

    /**
     * Logs each time the garbage collector finalizes a loader.
     */
    protected void finalize() throws Throwable {
        AppHelper.logError("------URL Image RELEASED");
        super.finalize();
    }
}

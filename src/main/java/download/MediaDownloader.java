/*
 * Fetches a URL once, however many callers ask for it at the same time. The first call starts an
 * HttpTransfer, and later calls for the same URL join its callback list. Whether the transfer
 * succeeds or fails, finish takes the list out of the map and calls each callback with the same
 * result.
 */
package download;

import com.tortefen.mykara.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.callbacks.ResultCallback;
import app.storage.MediaCache;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

/**
 * Downloads a media URL into the media cache (MediaCache's file name for the URL). Requests for a
 * URL already being fetched wait for that download. Every waiting callback gets result 1 when the
 * file was stored and 0 when the download failed.
 */
public class MediaDownloader {
    private static MediaDownloader instance;
    /**
     * A URL has an entry only while its download is in flight. Entries are added in download and
     * removed in finish, under the same lock.
     */
    private final HashMap<String, List<ResultCallback>> pending = new HashMap<>();

    public static synchronized MediaDownloader getInstance() {
        if (instance == null) {
            instance = new MediaDownloader();
        }
        return instance;
    }

    public void download(final String url, ResultCallback callback) {
        synchronized (pending) {
            List<ResultCallback> waiting = pending.get(url);
            // Another download of this URL is running, so this callback waits for that one's
            // result.
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(callback);
            pending.put(url, waiting);
        }
        // Started after the lock is released, so the transfer setup never runs inside the lock.
        new HttpTransfer(BaseApplication.getInstance(), url, new HttpTransfer.TransferListener() {
            @Override
            public void onProgress(HttpTransfer inst, int done, int total) {
            }

            @Override
            public void onSuccess(HttpTransfer inst, HttpResponse response) {
                byte[] data = response.getBytes();
                int length = response.getLength();
                boolean stored = false;
                // The file is written only when there is data of length above 0 and a cache
                // directory. Otherwise the result is 0, as on error.
                if (data != null && length > 0 && MediaCache.cacheDir != null) {
                    MediaCache.saveBytes(data, 0, length, MediaCache.cacheDir + "/" + MediaCache.toCacheName(url));
                    stored = true;
                }
                finish(url, stored ? 1 : 0);
            }

            @Override
            public void onError(HttpTransfer inst, String message) {
                finish(url, 0);
            }
        }).start();
    }

    private void finish(String url, int result) {
        List<ResultCallback> waiting;
        synchronized (pending) {
            // Once the entry is removed under the lock, a callback that calls download again for
            // the same URL starts a new transfer.
            waiting = pending.remove(url);
        }
        if (waiting == null) {
            return;
        }
        for (ResultCallback callback : waiting) {
            // Null callbacks are kept in the list but skipped here.
            if (callback != null) {
                callback.onResult(this, result, url);
            }
        }
    }
}

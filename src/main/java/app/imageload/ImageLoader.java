/*
 * Downloads files by URL, saves each one to MediaCache and reports completion on the thread that
 * asked. A single instance lives in the session config. load records a request, and startDownload
 * runs an HttpTransfer for it. The transfer callbacks find the request again through extraData and
 * drop it from the pending list when they finish.
 */
package app.imageload;

import android.os.Handler;

import com.tortefen.mykara.BaseApplication;

import java.util.ArrayList;

import app.callbacks.ResultCallback;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

public class ImageLoader {
    /**
     * Pending downloads, one per URL. Every access locks on the list itself.
     */
    ArrayList<LoadRequest> requests = new ArrayList<>();

    ImageLoader() {

    }

    public static ImageLoader getInstance() {
        // The loader is created on first use and stored under the "imgloader" key, so later calls
        // return the same object while the session config holds it.
        if(!AppConfig.getSessionConfig().hasValue("imgloader")) {
            ImageLoader loader = new ImageLoader();
            AppConfig.getSessionConfig().putSafe(loader,
                    "imgloader");
        }
        return (ImageLoader) AppConfig.getSessionConfig().readValue("imgloader");
    }

    LoadRequest findRequest(String url) {
        synchronized (requests) {
            for(LoadRequest req : requests) {
                if(req.name.compareTo(url) == 0)
                    return  req;
            }
        }
        return null;
    }

    public void load(String url, ResultCallback listener) {
        // A URL that is already pending is not loaded again, and this listener is not registered.
        // Only the first caller's callback hears about that download.
        if(findRequest(url) != null)
            return;
        LoadRequest req = new LoadRequest();
        req.name = url;
        req.callback = listener;
        // The no-argument Handler binds to the calling thread's Looper. So load must be called on
        // a thread that has a Looper, and the result is delivered there.
        req.handler = new Handler();
        synchronized (requests) {
            requests.add(req);
        }

        startDownload(req);
    }

    void startDownload(LoadRequest req) {
        HttpTransfer trans = new HttpTransfer(BaseApplication.getInstance(),
                req.name, null, new HttpTransfer.TransferListener() {

            @Override
            public void onSuccess(HttpTransfer trans, HttpResponse response)
            {
                final LoadRequest req = (LoadRequest)trans.extraData;
                // Save the file to the disk
                MediaCache.saveBytes(response.getData(),
                        0, response.getLength(), req.name);
                req.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Called with null, 0 and the URL. Any Throwable from the callback is
                            // printed instead of escaping the Handler.
                            req.callback.onResult(null, 0, req.name);
                        }
                        catch (Throwable err)
                        {
                            err.printStackTrace();
                        }
                    }
                });

                // Removed only after the file is saved, so a load for the same URL made while
                // saving is still skipped.
                synchronized (requests) {
                    requests.remove(req);
                }
            }

            @Override
            public void onError(HttpTransfer trans, String message) {
                final LoadRequest req = (LoadRequest)trans.extraData;
                // On failure the request is dropped with no callback, which lets a later load for
                // the same URL try again.
                synchronized (requests) {
                    requests.remove(req);
                }
            }

            @Override
            public void onProgress(HttpTransfer trans, int done, int total) {

            }
        });

        // Set before start so that both callbacks can recover the request from the transfer.
        trans.extraData = req;
        trans.start();

    }

    class LoadRequest {
        public String name;
        public ResultCallback callback;
        public Handler handler;
    }
}

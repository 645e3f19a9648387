// Stand-in for Pump (com.github.huxq17:Pump, not served): builds and runs a download with OkHttp, in one thread, into <tmpdir>/pump/<tag>.
package com.huxq17.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadRequest {

    public static class DownloadGenerator {
        private final String url;
        private DownloadListener listener;
        private boolean forceReDownload;
        private String tag;
        private Request.Builder requestBuilder;
        private int retryCount;
        private long retryDelay;

        DownloadGenerator(String url) {
            this.url = url;
        }

        public DownloadGenerator listener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadGenerator forceReDownload(boolean force) {
            this.forceReDownload = force;
            return this;
        }

        /**
         * The thread count is ignored, and each download runs as one stream; Pump splits a
         * download across that many threads.
         */
        public DownloadGenerator threadNum(int threadNum) {
            return this;
        }

        public DownloadGenerator tag(String tag) {
            this.tag = tag;
            return this;
        }

        public DownloadGenerator setRequestBuilder(Request.Builder builder) {
            this.requestBuilder = builder;
            return this;
        }

        public DownloadGenerator setRetry(int retryCount, long delayMillis) {
            this.retryCount = retryCount;
            this.retryDelay = delayMillis;
            return this;
        }

        /** Runs the download on a new thread and reports through the listener. */
        public void submit() {
            new Thread(this::run).start();
        }

        private void run() {
            String name = tag != null ? tag.replaceAll("[^A-Za-z0-9._-]", "_") : Integer.toHexString(url.hashCode());
            File dir = new File(System.getProperty("java.io.tmpdir"), "pump");
            dir.mkdirs();
            File file = new File(dir, name);
            DownloadInfo info = new DownloadInfo(url, file.getAbsolutePath());
            if (listener != null) listener.downloadInfo = info;
            if (!forceReDownload && file.isFile() && file.length() > 0) {
                if (listener != null) listener.onSuccess();
                return;
            }
            for (int attempt = 0; attempt <= retryCount; attempt++) {
                if (attempt > 0) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (fetch(file, info)) {
                    if (listener != null) listener.onSuccess();
                    return;
                }
            }
            if (listener != null) listener.onFailed();
        }

        private boolean fetch(File file, DownloadInfo info) {
            Request.Builder builder = requestBuilder != null ? requestBuilder : new Request.Builder();
            try (Response response = new OkHttpClient().newCall(builder.url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) return false;
                long total = response.body().contentLength();
                long done = 0;
                byte[] buf = new byte[16 * 1024];
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            int p = (int) (done * 100 / total);
                            if (p != info.progress) {
                                info.progress = p;
                                if (listener != null) listener.onProgress(p);
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}

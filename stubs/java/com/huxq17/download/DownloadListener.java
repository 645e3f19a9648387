// Stand-in for Pump (com.github.huxq17:Pump, not served): callbacks of one download (progress 0..100).
package com.huxq17.download;

public abstract class DownloadListener {
    DownloadInfo downloadInfo;

    public void onProgress(int progress) {
    }

    public void onSuccess() {
    }

    public void onFailed() {
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
}

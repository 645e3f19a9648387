package com.tortefen.mykara.recorder.views;

/**
 * One file HeadsetRecordController fetches before recording: the URL to download, the key it is
 * cached under (the URL itself unless given) and its weight in the download progress.
 */
public class DownloadItem {
    public String url;
    public String cacheKey;
    public int size;

    public DownloadItem(String url, int size) {
        this(url, url, size);
    }

    public DownloadItem(String url, String cacheKey, int size) {
        this.url = url;
        this.cacheKey = cacheKey;
        this.size = size;
    }
}

// Stand-in for Pump (com.github.huxq17:Pump, not served): the state of one download.
package com.huxq17.download;

public class DownloadInfo {
    final String url;
    final String filePath;
    int progress;

    DownloadInfo(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getProgress() {
        return progress;
    }
}

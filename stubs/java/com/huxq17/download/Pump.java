// Stand-in for Pump (com.github.huxq17:Pump, not served): entry point; newRequest builds a download of one URL.
package com.huxq17.download;

public class Pump {
    public static DownloadRequest.DownloadGenerator newRequest(String url) {
        return new DownloadRequest.DownloadGenerator(url);
    }
}

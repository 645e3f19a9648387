/*
 * Adapts the song-data load to the activity: the result and error are ignored, and the callback
 * only hops to the UI thread, carrying the activity and the proceed flag.
 */
package com.tortefen.mykara.player.headset;

import api.ApiClient;
import api.SongResult;

class LoadSongCallback implements ApiClient.LoadCallback {
    final CheckMicroActivity activity;
    final boolean proceed;

    @Override
    public void onLoaded(SongResult result, String error) {
        activity.runOnUiThread(new LoadSongRunnable(this));
    }

    LoadSongCallback(CheckMicroActivity activity, boolean proceed) {
        this.activity = activity;
        this.proceed = proceed;
    }
}

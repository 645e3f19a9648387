/*
 * Runs on the UI thread after the song data loads: it hides the loading dialog and sets it to
 * null. When proceed is set, it marks the song invalid if it still has no audio file and then
 * retries startRecording.
 */
package com.tortefen.mykara.player.headset;

class LoadSongRunnable implements Runnable {
    final LoadSongCallback owner;

    LoadSongRunnable(LoadSongCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run() {
        if (owner.activity.loadingDialog != null) {
            owner.activity.loadingDialog.hide();
            owner.activity.loadingDialog = null;
        }
        if (owner.proceed) {
            owner.activity.songInvalid = CheckMicroActivity.pendingSong.songInfo.audioFile == null;
            owner.activity.startRecording();
        }
    }
}

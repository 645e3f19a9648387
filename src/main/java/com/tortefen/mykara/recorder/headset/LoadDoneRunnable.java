/*
 * Runs on the UI thread after a song reload. It hides and clears the loading dialog; when
 * startAfterLoad is set, it records whether the source is still missing and re-enters
 * prepareAndStart.
 */
package com.tortefen.mykara.recorder.headset;

class LoadDoneRunnable implements Runnable
{
    final LoadCallback loadCallback;

    LoadDoneRunnable(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }


    @Override
    public void run() {
        if(loadCallback.activity.loadingTask != null)
        {
            loadCallback.activity.loadingTask.hide();
            loadCallback.activity.loadingTask = null;
        }


        if(loadCallback.startAfterLoad)
        {
            loadCallback.activity.songInvalid = CheckMicroActivity.pendingSong.song.source == null;
            loadCallback.activity.prepareAndStart();
        }
    }
}

/*
 * Result of ServerApi2.loadSong: whatever arrives, it posts LoadDoneRunnable to the UI thread,
 * carrying startAfterLoad so the reload can resume prepareAndStart.
 */
package com.tortefen.mykara.recorder.headset;

import app.model2.BaseModel;
import app.model2.ServerApi2;

class LoadCallback implements ServerApi2.ItemListCallback3
{
    final CheckMicroActivity activity;
    final boolean startAfterLoad;

    LoadCallback(CheckMicroActivity activity, boolean startAfterLoad) {
        this.activity = activity;
        this.startAfterLoad = startAfterLoad;
    }

    @Override
    public void onItemList(BaseModel baseModel, String s) {
        activity.runOnUiThread(new LoadDoneRunnable(this));
    }
}

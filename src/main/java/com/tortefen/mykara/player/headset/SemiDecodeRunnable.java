package com.tortefen.mykara.player.headset;

import core.AppContext;

/**
 * Runs on a worker thread: converts decoded semi.wav to raw audio, then proceeds on the UI thread
 * unless the session is finishing. A failed conversion shows the error dialog instead.
 */
class SemiDecodeRunnable implements Runnable {
    final SemiDecodeCallback owner;

    SemiDecodeRunnable(SemiDecodeCallback semiDecodeCallback) {
        this.owner = semiDecodeCallback;
    }

    @Override
    public void run() {
        try {
            String temp = AppContext.tempDir + "/semi.wav";
            owner.activity.decodeToRaw(temp, owner.outputPath);
            if (owner.activity.finishing)
                return;
            owner.activity.runOnUiThread(new ProceedRunnable(this));
        } catch (Throwable t) {
            t.printStackTrace();
            owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.onError(t.getMessage());
                }
            });
        }
    }
}

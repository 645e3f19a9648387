/*
 * Posted to the UI thread by ProcessRunnable after a decode, to resume the activity's
 * proceedAfterCheck.
 */
package com.tortefen.mykara.recorder.headset;

class ResumeRunnable implements Runnable
{
    final ProcessRunnable processRunnable;

    ResumeRunnable(ProcessRunnable processRunnable) {
        this.processRunnable = processRunnable;
    }


    @Override
    public void run() {
        processRunnable.listener.activity.proceedAfterCheck();
    }
}

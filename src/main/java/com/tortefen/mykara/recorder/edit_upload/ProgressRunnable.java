/*
 * Runs on the UI thread and shows one encoder progress value, with the listener's status message,
 * through the view's setProgress. Exceptions are swallowed.
 */
package com.tortefen.mykara.recorder.edit_upload;

class ProgressRunnable implements Runnable {
    final EncodeProgressListener listener;
    final float progress;

    ProgressRunnable(EncodeProgressListener listener, float progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            listener.view.setProgress(progress, listener.message);
        } catch (Throwable t) {
        }
    }

}

/*
 * Runs on the UI thread and passes the encoder's output path to the listener's view through
 * onEncodeFinished. Any exception it throws is swallowed.
 */
package com.tortefen.mykara.recorder.edit_upload;

class FinishRunnable implements Runnable {
    final EncodeProgressListener listener;
    final String out;

    FinishRunnable(EncodeProgressListener listener, String out) {
        this.listener = listener;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            listener.view.onEncodeFinished(out);
        } catch (Throwable t) {
        }
    }
}

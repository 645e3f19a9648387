/*
 * Runs on the UI thread and passes an encoder error message to the listener's view through
 * onEncodeError. Any exception thrown there is swallowed.
 */
package com.tortefen.mykara.recorder.edit_upload;

class ErrorRunnable implements Runnable {
    final EncodeProgressListener listener;
    final String errorMessage;

    ErrorRunnable(EncodeProgressListener listener, String errorMessage) {
        this.listener = listener;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            listener.view.onEncodeError(errorMessage);
        } catch (Throwable t) {
        }
    }

}

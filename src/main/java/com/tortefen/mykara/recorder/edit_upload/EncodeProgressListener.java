/*
 * Relays the AAC encoder's progress, success and error callbacks to the upload view. Each callback
 * posts a runnable to the uploader activity's UI thread, and progress is shown with the stored
 * status message.
 */
package com.tortefen.mykara.recorder.edit_upload;

import app.audio2.AacEncoder;

class EncodeProgressListener implements AacEncoder.EncodeListener {

    final RecordUploadView view;
    final String message;

    EncodeProgressListener(RecordUploadView view, String message) {
        this.view = view;
        this.message = message;
    }

    @Override
    public void onProgress(float progress) {
        view.uploaderActivity.runOnUiThread(new ProgressRunnable(this, progress));
    }

    @Override
    public void onSuccess(String out) {
        view.uploaderActivity.runOnUiThread(new FinishRunnable(this, out));
    }

    @Override
    public void onError(String errorMessage) {
        view.uploaderActivity.runOnUiThread(new ErrorRunnable(this, errorMessage));
    }

}

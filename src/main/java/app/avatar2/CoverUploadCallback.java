/*
 * Reports a cover upload's outcome to the owning task's ProfileFragment; an error hides the upload
 * spinner and toasts the message.
 */
package app.avatar2;

import android.view.View;

import app.net.UploadListener;
import app.util.ToastHelper;

class CoverUploadCallback implements UploadListener {
    final CoverUploadTask task;
    final String path;

    CoverUploadCallback(CoverUploadTask task, String path) {
        this.task = task;
        this.path = path;
    }

    @Override
    public void onError(int uploadId, String message) {
        task.owner.uploadProgress.setVisibility(View.GONE);
        ToastHelper.showErrorToast(task.owner.activity, message);
    }

    @Override
    public void onProgress(int uploadId, long dataSize, long totalSize) {

    }

    @Override
    public void onSuccess(int uploadId, String url) {
        // Success passes the uploaded URL and local file to updateCover, which registers it and
        // shows the file.
        task.owner.updateCover(url, path);
    }
}

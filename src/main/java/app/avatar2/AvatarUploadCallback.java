/*
 * Reports an avatar upload's outcome to the owning task's ProfileFragment; an error hides the
 * upload spinner and toasts the message.
 */
package app.avatar2;

import android.view.View;

import app.net.UploadListener;
import app.util.ToastHelper;

class AvatarUploadCallback implements UploadListener {
    final AvatarUploadTask task;
    final String path;

    AvatarUploadCallback(AvatarUploadTask task, String path) {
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
        // Registers the returned URL first, then uploads a 120x120 thumbnail made from the same
        // local file.
        task.owner.updateAvatar(url, path);
        task.owner.saveAvatarThumb(path);

    }
}

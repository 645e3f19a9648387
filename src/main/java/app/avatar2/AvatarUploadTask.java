/*
 * Runs on a worker thread started by ProfileFragment.uploadAvatar: it re-encodes the cropped
 * image, writes it to a fixed file in the app directory, and uploads that file with an
 * AvatarUploadCallback.
 */
package app.avatar2;

import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.config.StoragePaths;
import app.net.UploadHelper;
import v9.AppConfig;
import app.util.ToastHelper;

class AvatarUploadTask implements Runnable {
    final ProfileFragment owner;
    final String path;

    AvatarUploadTask(ProfileFragment owner, String imageCropPath) {
        this.owner = owner;
        this.path = imageCropPath;
    }



    @Override
    public void run() {
        HttpResponse response = new HttpResponse(100);
        response.setData(owner.bitmapToBytes(path));
        FileUtils.saveToFile(
                response,
                StoragePaths.appDir,
                "avatar_me.jpg");

        // Each run overwrites the same avatar_me.jpg, and this path is what the callback later
        // loads and resizes.
        String fpath = StoragePaths.appDir + "/avatar_me.jpg";

        try {
            UploadHelper.uploadAvatar(AppConfig.getCurrentProfile(),
                    fpath,
                    new AvatarUploadCallback(this, fpath));

        } catch (Throwable e) {
            ToastHelper.showErrorToast(owner.activity, e.getLocalizedMessage());
        }

    }
}

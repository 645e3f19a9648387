/*
 * Runs on a worker thread started by ProfileFragment.uploadCover: it re-encodes the cropped image,
 * writes it to a fixed file in the app directory, and uploads that file with a
 * CoverUploadCallback.
 */
package app.avatar2;

import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.config.StoragePaths;
import app.net.UploadHelper;
import v9.AppConfig;
import app.util.ToastHelper;

class CoverUploadTask implements Runnable {
    final ProfileFragment owner;
    final String path;

    CoverUploadTask(ProfileFragment owner, String imageCropPath) {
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
                "cover_me.jpg");

        // Each run overwrites the same cover_me.jpg, and this path is the file updateCover later
        // displays.
        String fpath = StoragePaths.appDir + "/cover_me.jpg";

        try {
            UploadHelper.uploadBackground(AppConfig.getCurrentProfile(),
                    fpath,
                    new CoverUploadCallback(this, fpath));

        } catch (Throwable e) {
            ToastHelper.showErrorToast(owner.activity,e.getLocalizedMessage());
        }

    }
}

/*
 * Handles the result of one page image download for PhotoPagerView. On success or error it clears
 * the path's loading mark. On success with a response it stores the image in the media cache and
 * posts a ShowPageRunnable, which shows the page only if it is still the current one.
 */
package photoviewer;

import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

class ImageLoadCallback implements HttpTransfer.TransferListener {


    final PhotoPagerView pager;
    final String path;
    final int index;

    ImageLoadCallback(PhotoPagerView pager, String path, int index) {
        this.index = index;
        this.path = path;
        this.pager = pager;
    }




    @Override
    public void onSuccess(HttpTransfer t, HttpResponse resp) {
        this.pager.removeLoading(this.path);
        if(resp != null) {

            // The response goes to a fixed photo.jpg in the data directory, cleared first. It is
            // then moved into the avatar cache under the URL key, where MediaCache.getAvatarPath
            // finds it later.
            String tmpPhoto = AppConfig.dataDir + "/photo.jpg";
            FileUtils.deleteFile(tmpPhoto);
            FileUtils.saveResponse(resp, AppConfig.dataDir, "photo.jpg");
            MediaCache.moveToAvatars(tmpPhoto, this.path);

            // Posting to the pager's handler runs showPage on the thread that built the pager
            // instead of in this transfer callback.
            this.pager.handler.postDelayed(new ShowPageRunnable(this), 1);
        }
    }

    @Override
    public void onProgress(HttpTransfer t, int current, int total) {

    }

    @Override
    public void onError(HttpTransfer t, String responseError) {
        this.pager.removeLoading(this.path);
    }
}

/*
 * Downloads a song's video behind a progress dialog, first resolving a non-URL source into
 * download links, then reports the result through the ResultCallback. show either passes an http
 * source straight to downloadFile or starts a VideoLinkDetector, and the link it picks is then
 * downloaded. downloadFile rejects small files and caches the rest, and for semi songs it hands
 * off to downloadSemi. The downloader field holds the current stage's downloader for the cancel
 * button, and a null dialog field tells later callbacks and delayed steps that the flow has ended.
 * showError sends link-resolution failures back as an ApiError with code 2.
 */
package ui.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.image.ResultCallback;
import app.model2.ApiError;
import app.model2.Song;
import app.storage.MediaCache;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.VideoDownloader;
import app.videourl.VideoInfo;
import app.videourl.VideoLinkDetector;
import app.videourl.VideoListener;

public class YoutubeDownloadDialog implements DownloadDialog {
    /**
     * Current progress stage: stays 0 during the video download and becomes 1 in downloadSemi.
     */
    int stage;
    /**
     * Number of bar parts, set in show to 2 for semi songs and 1 otherwise.
     */
    int stageCount;
    AlertDialog dialog;
    View dialogView;
    VideoDownloader downloader;
    /**
     * Created only for sources that are not http links and null otherwise; this decides whether
     * the dialog view is handed to it.
     */
    VideoLinkDetector extractor=null;
    Song item;
    /**
     * Highest whole percent already shown for the video download, used to skip progress posts that
     * would not change the display.
     */
    int lastPercent=0;

    String semiUrl;

    ResultCallback callback;

    Activity activity;

    public YoutubeDownloadDialog(Activity activity, ResultCallback callback){
        this.activity=activity;
        this.callback=callback;
    }

    @Override
    public void show(Song song) {
        item=song;

        if (song.isSemi()) stageCount =2; else stageCount =1;

        // Only a source that starts exactly with "http" counts as a direct link; anything else
        // goes to the detector as a video id.
        if (song.source.indexOf("http")==0){
            downloadFile(song.source);
        } else {
            extractor = new VideoLinkDetector(activity, new VideoListener() {
                @Override
                public void onVideoReady(VideoInfo videoInfo) {
                    // A null info object, a null list or an empty list all count as failure.
                    if (videoInfo == null || videoInfo.urls == null || videoInfo.urls.size() <= 0) {
                        AppHelper.logError("yt detect: ERROR");
                        showError(activity.getString(R.string.youtube_download_failed));
                        return;
                    }
                    // The last resolved URL is the one downloaded.
                    String url = videoInfo.urls.lastElement();
                    AppHelper.logError("yt detect: " + url);

                    downloadFile(url);
                }

                @Override
                public void onVideoError(VideoInfo videoInfo, String msg, int mseDoId) {
                    showError(msg);
                }
            });
            VideoInfo vi = new VideoInfo();
            vi.videoId = song.source;
            // Duration is passed in thousandths and truncated, e.g. 3.5 becomes 3500.
            vi.rank = (int) (song.duration * 1000.0);
            vi.name = song.name;
            extractor.startPlayback(vi);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_downloading, null);
        // The detector gets the inflated dialog view as its container.
        if (extractor!=null) {
            extractor.container = (ViewGroup) dialogView;
        }
        View cancelButton = dialogView.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloader is still null while a link is being resolved, so the guard lets
                // cancel work at that point too; either way it reports ApiError code 1.
                if (downloader!=null) downloader.cancel();

                ApiError e=new ApiError();
                e.errorCode= 1;
                callback.onLoaded(e);
                if (dialog!=null) {
                    dialog.dismiss();
                    dialog=null;
                }
            }
        });
        TextView tvTitle=dialogView.findViewById(R.id.title);
        tvTitle.setText(song.name);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.show();

    }

    public void dismiss(){
        if (dialog!=null) {
            dialog.dismiss();
            dialog=null;
        }
    }

    /**
     * Runs on the UI thread, dismisses any open dialog and reports ApiError code 2 with the
     * message; any exception on the way is printed and swallowed.
     */
    void showError(final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog!=null) {
                        dialog.dismiss();
                        dialog=null;
                    }

                    ApiError e = new ApiError();
                    e.errorCode = 2;
                    e.errorMessage = message;
                    callback.onLoaded(e);
                } catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    void downloadFile(String url){
        AppHelper.logError("yt download file: "+url);
        // Errors report ApiError code 2 with the downloader's message, then dismiss.
        downloader = new VideoDownloader(activity, url, new VideoDownloader.DownloadListener() {
            @Override
            public void onError(VideoDownloader source, final String message) {
                AppHelper.logError("yt download file: "+message);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApiError e = new ApiError();
                            e.errorCode = 2;
                        e.errorMessage=message;
                        callback.onLoaded(e);

                        if (dialog!=null) {
                            dialog.dismiss();
                            dialog=null;
                        }
                    }
                });
            }

            @Override
            public void onProgress(VideoDownloader source, int downloaded, int filesize) {
                if (filesize >0) {
                    AppHelper.logError(String.format("downloaded:%d/Filesize:%d", downloaded, filesize));
                    // Computed in long because downloaded * 100 overflows int past about 21 MB;
                    // e.g. 30,000,000 bytes times 100 is 3,000,000,000, above int's maximum of
                    // 2,147,483,647.
                    int p = (int) ((long) downloaded*100/filesize);
                    // Only a rise in whole percent triggers a UI update, so the UI gets at most
                    // one post per percent step.
                    if (p> lastPercent) {
                        lastPercent = p;
                        updateProgress(downloaded, filesize);
                    }
                } else {
                    // Unknown or zero sizes are only logged, so the bar stays where it is.
                    AppHelper.logError(String.format("downloaded:%d/Filesize:%d", downloaded, filesize));
                }
            }

            @Override
            public void onComplete(VideoDownloader source, final String path) {
                // A null dialog means the result was already reported through cancel or error, so
                // completion is ignored.
                if (dialog==null) return;
                AppHelper.logError("yt download file: Done");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Moves the bar to the end of stage 0: 50% for semi songs, 100% otherwise.
                        updateProgress(1000,1000);

                        // Files of 500 KB or less are taken as failed downloads
                        if (FileUtils.getFileSize(path)>500*1024) {

                            // Cached under the song's source, not the resolved link, so the value
                            // stored on the song stays the lookup key.
                            if (path!=null) MediaCache.moveToCache(path, item.source);

                            // Waits one second so the full bar stays visible; the null check stops
                            // the flow if it was cancelled meanwhile.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (dialog==null) return;
                                    if (item.isSemi()){
                                        downloadSemi();
                                    } else {
                                        if (dialog!=null) {
                                            dialog.dismiss();
                                            dialog=null;
                                        }
                                        callback.onLoaded(null);
                                    }
                                }
                            }, 1000);
                        } else {
                            // A file that is too small is reported as ApiError code 2 with the
                            // standard download-failed text.
                            ApiError e = new ApiError();
                            e.errorCode = 2;
                            e.errorMessage=activity.getString(R.string.youtube_download_failed);
                            callback.onLoaded(e);

                            if (dialog!=null) {
                                dialog.dismiss();
                                dialog=null;
                            }
                        }
                    }
                });
            }
        });
        // Set before start so it applies to this download.
        downloader.savedPath=".ytm";
        downloader.start();
    }

    /**
     * Second stage for semi songs: it fetches the URL stored under "semi_url", reports null when
     * there is none, and reports null on both success and failure.
     */
    void downloadSemi(){
        stage =1;
        semiUrl = item.getSemiData().readString("semi_url");

        if (AppHelper.isEmptyOrNull(semiUrl)){
            if (dialog!=null) {
                dialog.dismiss();
                dialog=null;
            }
            callback.onLoaded(null);
            return;
        }
        downloader = new VideoDownloader(activity, semiUrl, new VideoDownloader.DownloadListener() {
            @Override
            public void onError(VideoDownloader source, final String message){
                if (dialog!=null){
                    dialog.dismiss();
                    dialog=null;
                }
                callback.onLoaded(null);
            }

            @Override
            public void onProgress(VideoDownloader source, int downloaded, int filesize){
                updateProgress(downloaded,filesize);
            }

            @Override
            public void onComplete(VideoDownloader source, final String path){
                // semiUrl is kept in a field so this callback can use it as the cache key.
                if (path!=null) MediaCache.moveToCache(path,semiUrl);

                updateProgress(1000,1000);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The callback fires only while the dialog is still open, so a cancel
                        // during the delay gives only the cancel result.
                        if (dialog!=null) {
                            dialog.dismiss();
                            dialog=null;
                            callback.onLoaded(null);
                        }
                    }
                }, 1000);
            }
        });
        downloader.start();

    }

    /**
     * Combined percent is (stage + downloaded/filesize) / stageCount * 100, truncated; e.g. stage
     * 0 of 2 with 600 of 1000 bytes gives 30, and a 500-pixel frame gets a 150-pixel bar.
     */
    void updateProgress(final int downloaded, final int filesize){
        // A zero size returns early to avoid dividing by zero.
        if (filesize==0) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    float percent = (float) downloaded / filesize;
                    float rate = 1.0f / stageCount;
                    int iPercent = (int) ((stage * rate + percent * rate) * 100);
                    TextView tv = dialogView.findViewById(R.id.percent);
                    tv.setText(String.format("%s%%", iPercent));

                    int progressWidth = dialogView.findViewById(R.id.progress_frame).getWidth();
                    progressWidth = progressWidth * iPercent / 100;
                    View viewProgress = dialogView.findViewById(R.id.percentProgress);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewProgress.getLayoutParams();
                    lp.width = progressWidth;
                    AppHelper.logError("Percent: " + iPercent);
                    viewProgress.setLayoutParams(lp);
                } catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
        });

    }
}

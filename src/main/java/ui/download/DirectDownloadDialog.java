/*
 * Shows a non-cancelable progress dialog while a song's files download one after another, then
 * reports the outcome through the ResultCallback. show starts the download of song.source, and its
 * completion caches the file and calls downloadPrimary, which fetches item.xml. For a semi song,
 * downloadSemi then fetches the URL read from the song's semi data. The downloader field is
 * replaced at each stage so the cancel button stops whichever download is running, and a null
 * dialog field tells delayed steps to stop. updateProgress maps each stage's bytes onto one
 * combined bar.
 */
package ui.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.image.ResultCallback;
import app.model2.ApiError;
import app.model2.Song;
import app.storage.MediaCache;
import app.util2.AppHelper;
import app.util2.VideoDownloader;

public class DirectDownloadDialog implements DownloadDialog {
    /**
     * Current progress stage for the bar math: 0 while the source and xml files load, set to 1 by
     * downloadSemi.
     */
    int stage;
    /**
     * Number of equal parts the bar is split into: 2 for semi songs, otherwise 1.
     */
    int stageCount;
    AlertDialog dialog;
    View dialogView;
    VideoDownloader downloader;
    Song item;

    String url;

    ResultCallback callback;

    Activity activity;

    public DirectDownloadDialog(Activity activity, ResultCallback callback){
        this.activity=activity;
        this.callback=callback;

        stage=0;
        stageCount =1;
    }

    @Override
    public void show(Song song) {
        item=song;
        
        if (song.isSemi()) stageCount =2; else stageCount =1;
        // First stage: a failure reports ApiError code 2 with the downloader's message, while
        // success moves straight on to the xml file.
        downloader = new VideoDownloader(activity, song.source, new VideoDownloader.DownloadListener() {
            @Override
            public void onError(VideoDownloader source, final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApiError e = new ApiError();
                        e.errorCode = 2;
                        e.errorMessage=message;
                        callback.onLoaded(e);
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgress(VideoDownloader source, int downloaded, int filesize){
                updateProgress(downloaded,filesize);
            }

            @Override
            public void onComplete(VideoDownloader source, final String path) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cached under the song's source string, which later lookups use as the
                        // key; a null path skips caching but the flow still continues.
                        if (path!=null) MediaCache.moveToCache(path,item.source);

                        downloadPrimary();
                    }
                });
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogView = LayoutInflater.from(activity).inflate(com.tortefen.mykara.R.layout.dialog_downloading, null);
        View cancelButton = dialogView.findViewById(R.id.cancel_button);

        // Cancelling reports ApiError code 1 and nulls the dialog, which makes any pending delayed
        // step in the later stages return without calling back again.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloader.cancel();

                ApiError e=new ApiError();
                e.errorCode= 1;
                callback.onLoaded(e);
                dialog.dismiss();
                dialog=null;
            }
        });
        TextView tvTitle=dialogView.findViewById(R.id.title);
        tvTitle.setText(song.name);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawableResource(com.tortefen.mykara.R.color.transparent);
        dialog.show();

        // Started only after the dialog exists, because the first stage's error callback dismisses
        // it without a null check.
        downloader.start();
    }

    public void dismiss(){
        if (dialog!=null) {
            dialog.dismiss();
            dialog=null;
        }
    }

    /**
     * Second stage; with no xml value the flow ends here and reports null, the same value the
     * later stages report both on completion and on failure.
     */
    void downloadPrimary(){
        if (AppHelper.isEmptyOrNull(item.xml)){
            callback.onLoaded(null);
            dialog.dismiss();
            dialog=null;
            return;
        }

        downloader = new VideoDownloader(activity, item.xml, new VideoDownloader.DownloadListener() {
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

            }

            @Override
            public void onComplete(VideoDownloader source, final String path){
                if (path!=null) MediaCache.moveToCache(path,item.xml);

                // Forces the bar to the end of stage 0: with stageCount 2 this shows 50%, with
                // stageCount 1 it shows 100%.
                updateProgress(1000,1000);

                // The one-second delay leaves the full bar on screen before the next stage or
                // dismissal; the null check skips everything if the user cancelled meanwhile.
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
            }
        });
        downloader.start();
    }

    /**
     * Third stage, for semi songs only: with stage at 1 the bar now counts up from the halfway
     * mark.
     */
    void downloadSemi(){
        stage =1;
        url = item.getSemiData().readString("semi_url");

        if (AppHelper.isEmptyOrNull(url)){
            dialog.dismiss();
            dialog=null;
            callback.onLoaded(null);
            return;
        }
        downloader = new VideoDownloader(activity, url, new VideoDownloader.DownloadListener() {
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
                if (path!=null) MediaCache.moveToCache(path,url);

                updateProgress(1000,1000);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The callback fires only while the dialog is still open, so a cancel
                        // during the delay yields only the cancel result.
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
     * 1 of 2 with 250 of 1000 bytes gives (0.5 + 0.125) * 100 = 62, and a 400-pixel frame gets a
     * 248-pixel bar.
     */
    void updateProgress(final int downloaded, final int filesize){
        // A zero size returns early to avoid dividing by zero, and nothing is shown for that
        // report.
        if (filesize==0) return;
        // Posted to the UI thread because views may only be changed there, whichever thread
        // reports progress.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    float percent = (float) downloaded / filesize;
                    float rate = 1.0f / stageCount;
                    int iPercent = (int) ((stage * rate + percent * rate) * 100);
                    TextView tv = dialogView.findViewById(com.tortefen.mykara.R.id.percent);
                    tv.setText(String.format("%s%%", iPercent));

                    int progressWidth = dialogView.findViewById(com.tortefen.mykara.R.id.progress_frame).getWidth();
                    progressWidth = progressWidth * iPercent / 100;
                    View viewProgress = dialogView.findViewById(com.tortefen.mykara.R.id.percentProgress);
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

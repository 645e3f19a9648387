/*
 * Prepares a recording session by downloading its media before recording. It shows weighted
 * progress, a remaining-time estimate and a scrollable tips list, then reports completion through
 * RecordCallback. start() chooses between two paths. One resolves the song's video link first
 * (uploadRecording) and stores the resolved URL under the song source key. The other goes straight
 * to startProgress. startProgress builds the clip list from the Record and downloads clips one at
 * a time from the end of pendingClips, each finished clip queueing the next on the handler.
 * isCancelled stops the chain. isRetrying freezes the countdown while the retry dialog is open.
 * The one-second timer runs until handler is set to null once the list is empty.
 */
package com.tortefen.mykara.recorder.headset;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.recorder.viewlib.PlaybackProgressView;
import com.tortefen.mykara.recorder.views.DownloadItem;

import app.avatar2.AvatarBinder;
import app.model2.Record;
import app.model2.Song;
import app.model2.UserProfile;
import v9.AppConfig;
import app.storage.MediaCache;
import app.system.AppUtils;
import app.system.TipAdapter;
import app.ui.common.DialogHelper;
import app.util.CountingThread;
import app.util2.AppHelper;
import app.util2.DownloadCallback;
import app.util2.FileUtils;
import app.util2.ProgressDownloader;
import app.videourl.VideoInfo;
import app.videourl.VideoLinkDetector;
import app.videourl.VideoListener;

import adapter2.ViewHolderAdapter;
import viewholder.LayoutViewHolder;

import java.util.Vector;

public class HeadsetRecordController {
    private static final String TAG = RecordCallback.class.getName();
    private int pendingCount = 0;

    /**
     * onComplete fires about a second after the last clip finishes; onDiscard(true) comes from the
     * retry dialog's discard button.
     */
    public interface RecordCallback {
        void onComplete();
        void onDiscard(boolean shouldFinish);
    }

    /**
     * Running sum of the weights of clips that have finished.
     */
    int readyCount;
    /**
     * Consumed from the end, so clips download in reverse insertion order.
     */
    Vector<DownloadItem> pendingClips;
    int playCount;
    /**
     * Set in startProgress; the countdown measures elapsed time from here.
     */
    long startTime;

    Record session;
    CheckMicroActivity activity;
    Context context;

    private LinearLayout pagerLayout;
    private RecyclerView tipsList;

    private TextView tipNumberText;
    private TextView countDownText;
    private String tipText;
    private String timeText;
    private int tipIndex;
    private int scrollPosition;
    private ImageView backImage;
    private int actionBarColor;
    private PlaybackProgressView progressView;
    private TextView withSingerNoti;
    private AvatarImage recorderAvatar;
    private AvatarImage vocalistAvatar;
    RecordCallback callback;

    /**
     * The context is cast to CheckMicroActivity and later to BaseActivity and Activity, so it must
     * be all three. new Handler() binds to the calling thread's Looper, so this must run on a
     * Looper thread.
     */
    public HeadsetRecordController(Context mContext, ViewGroup mContainer, Record session, RecordCallback callback) {
        containerView = mContainer;
        this.session = session;
        context = mContext;
        this.callback = callback;
        activity = (CheckMicroActivity) mContext;
        readyCount = 0;
        playCount = 0;
        handler = new Handler();

        // Writes null under the song source key, the same key uploadRecording writes the resolved
        // URL to and buildClipList reads back, so only a URL resolved in this session is used.
        AppConfig.getSessionConfig().putStringOrRemove(null, session.song.source);

        readyCount = 0;
        pagerLayout = (LinearLayout) containerView.findViewById(R.id.pager_layout);
        tipsList = (RecyclerView) containerView.findViewById(R.id.list_tips);

        progressView = (PlaybackProgressView) containerView.findViewById(R.id.progress_recording);
        progressView.setFillColor(AppUtils.getDarkActionBarColor(activity));
        progressView.showTrack = false;

        withSingerNoti = (TextView) containerView.findViewById(R.id.with_singer_noti);
        recorderAvatar = (AvatarImage) containerView.findViewById(R.id.avatar_recorder);
        vocalistAvatar = (AvatarImage) containerView.findViewById(R.id.avatar_vocalist);
        backImage = (ImageView) containerView.findViewById(R.id.imgBack);
        countDownText = (TextView) containerView.findViewById(R.id.time_record_count_down);
        tipNumberText = (TextView) containerView.findViewById(R.id.tip_number_tv);
        vocalistAvatar.setVisibility(View.GONE);

        tipIndex = 0;
        tipsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setupProgressBackground(pagerLayout);
        setupTipsList();

        // Only type6 2 shows the featured-singer notice, built from HTML with the featured user's
        // name.
        if (session.type6 == 2) {
            withSingerNoti.setVisibility(View.VISIBLE);
            withSingerNoti.setText(Html.fromHtml(String.format(context.getString(R.string.with_singer_noti_string), session.featUser.username)));
        } else {
            withSingerNoti.setVisibility(View.GONE);
        }
        updateAvatarViews();
    }

    /**
     * Each DownloadItem's number is a weight that startProgress sums into totalDuration. Because
     * playNextClip takes the last element, items added last download first. Example: a sourceType
     * 2 song with an uncached xml, a session url and an uncached selfie gives [source 5, xml 1,
     * url 5, selfie 10], total 21, downloaded selfie, url, xml, source.
     */
    public static Vector<DownloadItem> buildClipList(Record session) {
        Vector<DownloadItem> clipList = new Vector<DownloadItem>();
        String singleUrl = null;
        Song song = session.song;

        // Here the source and the session url are always listed; downloadClip decides later
        // whether they are already cached.
        if (song.sourceType == 2) {
            MediaCache.hasCachedFile(song.source);
            clipList.add(new DownloadItem(session.song.source, 5));
            // Lyrics are listed only when the string is non-empty and not already cached.
            if (session.song.xml != null && !MediaCache.hasCachedFile(session.song.xml) && session.song.xml.length() > 0) {
                clipList.add(new DownloadItem(session.song.xml, 1));
            }

            singleUrl = session.url;
            if (singleUrl != null) {
                MediaCache.hasCachedFile(singleUrl);
                clipList.add(new DownloadItem(session.url, 5));

                if (session.selfieUrl != null && CheckMicroActivity.isCameraSupported()) {
                    if (!MediaCache.hasCachedFile(session.selfieUrl)) {
                        clipList.add(new DownloadItem(session.selfieUrl, 10));
                    }
                }
            }
        } else {
            // A URL source is listed with weight 10 only when it is not cached.
            if (song.isUrl()) {
                if (session.song.isUrl()) {
                    if (!MediaCache.hasCachedFile(song.source)) {
                        clipList.add(new DownloadItem(song.source, 10));
                    }
                }
            } else {
                // A non-URL source counts as ready only with at least 1 MB cached. Otherwise the
                // URL stored by uploadRecording is fetched and cached under the source key. If
                // none is stored, nothing is listed for the song.
                boolean full_cached = MediaCache.hasCachedFileOfSize(session.song.source, 1048576); //min cache size=1M
                if (!full_cached) {
                    singleUrl = AppConfig.getSessionConfig().readStringOr(song.source, null);
                    if (singleUrl != null) {
                        clipList.add(new DownloadItem(singleUrl, song.source, 30));
                    }
                }
            }
            singleUrl = session.url;
            if (singleUrl != null) {
                if (MediaCache.hasCachedFile(singleUrl)) {
                    FileUtils.fileExists(session.semiRawPath());
                }
                // The session url is always listed; the selfie only when the camera is supported
                // and it is not cached.
                clipList.add(new DownloadItem(session.url, 5));
                if (session.selfieUrl != null && CheckMicroActivity.isCameraSupported()) {
                    if (!MediaCache.hasCachedFile(session.selfieUrl)) {
                        clipList.add(new DownloadItem(session.selfieUrl, 10));
                    }
                }
            }
        }
        return clipList;
    }

    /**
     * With type6 2, the main avatar shows the featured user and the second shows the current user.
     * With type6 1, the second avatar gets an empty frame. Any other value leaves it hidden as the
     * constructor set it.
     */
    private void updateAvatarViews() {
        UserProfile account = AppConfig.getCurrentProfile().user;
        int[] attrs = {R.attr.avatar_me_larger};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        typedArray.getDrawable(0);
        typedArray.recycle();
        if (session.type6 == 2) {
            recorderAvatar.setMsAccount(session.featUser);
            recorderAvatar.loadAvatar();
            vocalistAvatar.setVisibility(View.VISIBLE);
            vocalistAvatar.setMsAccount(AppConfig.getCurrentProfile().user);
            vocalistAvatar.loadAvatar();
        } else {
            if (session.type6 == 1) {
                vocalistAvatar.setVisibility(View.VISIBLE);
                AvatarBinder.Companion.applyAvatarFrame(activity, null, null, false, false, vocalistAvatar);
            }
            recorderAvatar.setMsAccount(session.recorder);
            recorderAvatar.loadAvatar();
        }
    }

    /**
     * Spacing rows are added as header and footer. The scroll listener turns the first visible
     * position into the 1-based tip number. If nothing is visible, the layout manager returns -1
     * and the text shows 0.
     */
    private void setupTipsList() {
        TipAdapter tipsAdapter = new TipAdapter(context);
        scrollPosition = 0;
        ViewHolderAdapter viewHolderAdapter = new ViewHolderAdapter(tipsAdapter) {
            @Override
            public RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new LayoutViewHolder(inflater, parent, R.layout.item_header_spacing);
            }

            @Override
            public RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new LayoutViewHolder(inflater, parent, R.layout.item_header_spacing);
            }
        };
        tipsList.setAdapter(viewHolderAdapter);
        // This manager replaces the one set in the constructor, and the scroll listener reads
        // positions from it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        tipsList.setLayoutManager(layoutManager);
        tipsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollPosition != layoutManager.findFirstVisibleItemPosition()) {
                    scrollPosition = layoutManager.findFirstVisibleItemPosition();
                }
                tipText = String.format(context.getString(R.string.tip_number),
                        scrollPosition + 1);
                tipNumberText.setText(tipText);
            }
        });
    }

    /**
     * Builds a top-left to bottom-right gradient from a translucent version of the theme's action
     * bar colour to the full colour.
     */
    private void setupProgressBackground(View progressView) {
        int[] actionBarAttr = {R.attr.actionbar};
        TypedArray typedArray = context.obtainStyledAttributes(actionBarAttr);
        try {
            actionBarColor = typedArray.getColor(0, Color.TRANSPARENT);
        } finally {
            typedArray.recycle();
        }
        // The mask keeps RGB and ANDs the alpha with 0x55. Example: opaque 0xFF336699 becomes
        // "#55336699", which parseColor reads as alpha 0x55. A transparent fallback of 0 gives
        // "#000000".
        String actionBarColorTransparent = String.format("#%06X", 0x55FFFFFF & actionBarColor);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor(actionBarColorTransparent), actionBarColor});
        gradient.setCornerRadius(0);
        progressView.setBackground(gradient);
    }

    /**
     * Estimates time left from download speed. Example: 12 s elapsed at 0.4 progress gives a 30 s
     * total and shows 00:18. Below 10% progress the total is 30 s, or elapsed + 30 once 30 s have
     * passed, so the text stays at 30 s. The result is capped at an hour and forced to 0 at full
     * progress.
     */
    private void updateTimeText() {
        updateProgressView();
        // totalDuration is 0 before startProgress or when no clips were listed, which avoids
        // dividing by it.
        if (totalDuration == 0) {
            timeText = "-:-";
            countDownText.setText("-:-");
            return;
        }
        float duration = 30;
        float elapsed = (System.currentTimeMillis() - startTime) / 1000f;
        if (progressPercent > 0.1) {
            duration = elapsed / progressPercent;
        } else if (30 < elapsed) {
            duration = elapsed + 30;
        }

        float lefts = duration - elapsed;
        if (lefts < 0) {
            AppHelper.logError("aaaa");
        }
        if (lefts > 60 * 60) {// cap at 1 hour
            lefts = 60 * 60;
        }
        if (progressPercent >= 1) {
            lefts = 0;
        }
        AppHelper.logError("percent downloaded/elapsed/total_time=" + progressPercent + "/" + elapsed + "/" + duration);

        int mins = (int) lefts / 60;
        int seconds = (int) lefts % 60;
        // Keeps the countdown from reading 00:00 while the truncated remaining time is zero.
        if (mins == 0 && seconds == 0 && progressPercent < 100) {
            seconds = 1;
        }
        timeText = String.format("%02d:%02d", mins, seconds);
        countDownText.setText(timeText);
    }

    boolean isRetrying = false;
    boolean isCancelled = false;
    DownloadItem currentClip;
    ProgressDownloader currentDownloader;

    /**
     * Sets the flag that playNextClip, onClipDone and onProgress check, stops the timer, then
     * stops the active download.
     */
    public void cancel() {
        try {
            isCancelled = true;
            if (handler != null) {
                handler.removeCallbacks(timerTask);
            }

            if (currentDownloader != null) {
                currentDownloader.cancel();
                currentDownloader = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    VideoLinkDetector uploadTask;
    ViewGroup containerView;
    /**
     * Created in the constructor; playNextClip sets it to null once all clips are done, which
     * stops postTimer from reposting.
     */
    Handler handler;
    /**
     * Re-posts itself every second until handler is null or cancel removes it. The time text is
     * frozen while the retry dialog is open.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            try {
                if(!isRetrying) {
                    updateTimeText();
                }
                // Reposting after the update keeps the one-second cadence even when the update is
                // skipped.
                postTimer();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    };

    /**
     * Hides the panel while VideoLinkDetector resolves the song source. On success, the selected
     * URL is stored under the video id (the song source), where buildClipList reads it at
     * startProgress. On error, the retry dialog is shown.
     */
    void uploadRecording() {
        ((BaseActivity) context).releaseProgressDialog();
        containerView.setVisibility(View.INVISIBLE);
        uploadTask = new VideoLinkDetector(context, new VideoListener() {
            @Override
            public void onVideoReady(VideoInfo videoInfo) {
                ((BaseActivity) context).dismissProgressDialog();
                containerView.setVisibility(View.VISIBLE);
                AppConfig.getSessionConfig().putStringOrRemove(videoInfo.selectedUrl, videoInfo.videoId);
                startProgress();
            }

            @Override
            public void onVideoError(VideoInfo videoInfo, String msg, int errorCode) {
                ((BaseActivity) context).dismissProgressDialog();
                showRetryDialog(msg);
            }
        });
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.videoId = session.song.source;
        uploadTask.startPlayback(videoInfo);
    }

    /**
     * Runs first on the CountingThread started by startProgress, then through the handler after
     * each clip.
     */
    void playNextClip() {
        clipIndex = 0;
        currentProgress = 0;
        if (isCancelled) {
            return;
        }
        // scheduleFinish posts on handler, so it must run before handler is nulled.
        if (pendingClips.size() == 0) {
            scheduleFinish(true);
            handler = null;//stop handler
            return;
        }

        // Taking the last element yields the reverse of buildClipList's order.
        currentClip = pendingClips.lastElement();
        pendingClips.remove(currentClip);
        downloadClip(currentClip);
    }

    /**
     * Only a sourceType 0 song whose source has no "http" and has under 1 MB cached needs its link
     * resolved first.
     */
    boolean needsUpload() {
        Song song = session.song;
        if (song.sourceType == 0 && !song.source.contains("http")) {
            boolean has_full_cache = MediaCache.hasCachedFileOfSize(song.source, 1048576);
            if (!has_full_cache) {
                return true;
            }
            song.source.indexOf("http");
        }
        return false;
    }

    /**
     * Posting through handler moves the next step onto the handler's thread after 100 ms, even
     * when this is called from a background thread.
     */
    void onClipDone(DownloadItem clip) {
        if (isCancelled)
            return;
        currentDownloader = null;

        readyCount += clip.size;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playNextClip();
            }
        }, 100);
    }

    /**
     * Delays onComplete by one second and catches anything the callback throws, so the handler
     * thread is not taken down.
     */
    void scheduleFinish(boolean discard) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onComplete();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * The flag keeps a second dialog from stacking and pauses the countdown. Choice 1 restarts
     * currentClip from scratch, choice 2 discards, and any other choice only clears the flag.
     */
    void showRetryDialog(String msg) {
        if (isRetrying) {
            return;
        }
        isRetrying = true;
        DialogHelper.showDialogAsyncWithCancel((Activity) context,
                "", msg,
                ((Activity) context).getResources().getString(R.string.retry),
                ((Activity) context).getResources().getString(R.string.action_discard),
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogResult(int choice) {
                        isRetrying = false;
                        if (choice == 1) {
                            downloadClip(currentClip);
                        }
                        else if(choice == 2){
                            callback.onDiscard(true);
                        }
                    }
                }, true);
    }

    public void start() {
        if (needsUpload()) {
            uploadRecording();
        } else {
            startProgress();
        }
    }

    int clipIndex;
    float totalDuration, completedDuration;
    float progressPercent;
    float currentProgress;

    /**
     * totalDuration is the sum of clip weights, e.g. 21 for the example at buildClipList. The
     * timer starts before the first download, so startTime covers the whole chain.
     */
    void startProgress() {
        pendingClips = buildClipList(session);
        completedDuration = 0;
        totalDuration = 0;
        for (DownloadItem clip : pendingClips) {
            totalDuration += clip.size;
        }
        startTime = System.currentTimeMillis();
        postTimer();
        CountingThread thread = new CountingThread(new Runnable() {
            @Override
            public void run() {
                playNextClip();
            }
        });
        thread.start();
    }

    void postTimer() {
        if (handler != null) {
            handler.postDelayed(timerTask, 1000);
        }
    }

    /**
     * A cacheKey under 15 characters needs at least 1 MB cached to count. Any other key needs only
     * an existing cache entry. A cached clip completes after 500 ms on its own thread without
     * onProgress, so its weight is never added to completedDuration.
     */
    void downloadClip(final DownloadItem clip) {
        boolean has_file;
        if (clip.cacheKey != null && clip.cacheKey.length() < 15) {
            has_file = MediaCache.hasCachedFileOfSize(clip.cacheKey, 1048576);
        } else {
            has_file = MediaCache.hasCachedFile(clip.cacheKey);
        }
        if (has_file) { //kiem tra ton tai file
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        onClipDone(clip);
                    } catch (Throwable t) {

                    }
                }
            }).start();
            return;
        } else {

            currentDownloader = new ProgressDownloader(context, clip.url, new DownloadCallback() {
                public void onError(Object source, String msg) {
                    showRetryDialog(msg);
                }

                // The downloaded file is moved into the cache under the clip's key only if it
                // exists, but the chain moves on either way.
                public void onDownloaded(Object source, String path) {
                    if (FileUtils.fileExists(path)) { //kiem tra ton tai file
                        MediaCache.moveToCache(path, clip.cacheKey);
                        onClipDone(clip);
                    } else {
                        onClipDone(clip);
                    }
                }

                // progress is read as a 0 to 1 fraction of the current clip. Example: total 21,
                // completed 10, a clip of weight 5 at 0.6 gives (10 + 3) / 21 ≈ 0.62. Only a
                // report of exactly 1 folds the clip's weight into completedDuration.
                public void onProgress(Object sender, float progress) {

                    // After cancel, the next report stops the downloader that sent it.
                    if (isCancelled && sender != null) {
                        ((ProgressDownloader) sender).cancel();
                        return;
                    }
                    currentProgress = progress;
                    float base = completedDuration;
                    float nextIncrease = currentClip.size;
                    progressPercent = (base + nextIncrease * progress) / totalDuration;

                    if (progress == 1) {
                        completedDuration = base + nextIncrease;
                    }
                    updateProgressView();
                }
            });
            currentDownloader.start();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from the timer or from download callbacks.
     */
    private void updateProgressView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progressPercent);
            }
        });

    }

}

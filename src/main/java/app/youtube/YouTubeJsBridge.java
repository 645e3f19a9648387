/*
 * Object exposed to the iframe page's script. Each call relays a player event (ready, error, state
 * change, completion, position, duration, quality) to the attached IFramePlayer, and calls with no
 * matching work are accepted and ignored. Until setPlayer runs, or after destroyPlayer sets it to
 * null, events are dropped.
 */
package app.youtube;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.util2.AppHelper;

public class YouTubeJsBridge {
    Activity activity;

    public YouTubeJsBridge(Activity activity) {
        this.activity = activity;
    }

    IFramePlayer player;

    public void setPlayer(IFramePlayer player) {
        this.player = player;
    }


    @JavascriptInterface
    public void postFBAction() {
    }

    /**
     * Each report rebases the player's elapsed clock through updatePosition and overwrites the
     * duration.
     */
    @JavascriptInterface
    public void showTime(float currentPosition, float duration) {
        log("Show time: " + currentPosition + " / " + duration);
        if (player != null) {
            player.updatePosition(currentPosition);
            player.durationSeconds = duration;
        }
    }

    @JavascriptInterface
    public void onQueryDuration(int duration) {
        // Read into a local once, so a setPlayer(null) on another thread between the check and the
        // call cannot cause a null dereference.
        IFramePlayer player_ = this.player;
        if (player_ != null) {
            player_.durationSeconds = (float) duration;
        }
    }

    @JavascriptInterface
    public void onVideoLoaded() {
        log("============ON VIDEO LOADED");
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so readiness is moved to the
     * UI thread, where onPlayerReady may start commands.
     */
    @JavascriptInterface
    public void onIFrameReady() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFramePlayer player_ = YouTubeJsBridge.this.player;
                    if (player_ != null) {
                        player_.onPlayerReady();
                    }
                } catch (Throwable th) {
                }
            }
        });
    }

    @JavascriptInterface
    public void onPageLoaded() {
        log("------iFrame--OnPageLoaded---------");
    }

    @JavascriptInterface
    public void log(String str) {
        AppHelper.logErrorWithTag("JSCallback: ", str);
    }

    @JavascriptInterface
    public void onError(String errorCode) {
        IFramePlayer player_ = this.player;
        if (player_ != null) {
            player_.onPlayerError(errorCode);
        }
    }

    @JavascriptInterface
    public void onVideoCompleted() {
        IFramePlayer player_ = this.player;
        if (player_ != null) {
            player_.onVideoEnded();
        }
    }

    @JavascriptInterface
    public void onStateChanged(int state) {
        // Exceptions from the state handler are caught and printed here rather than thrown to the
        // calling script.
        try {
            IFramePlayer player2 = this.player;
            if (player2 != null) {
                player2.onJsStateChanged(state);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onQueryPosition(int time) {
    }

    @JavascriptInterface
    public void onShouldPlayChange(int shouldPlay) {
    }

    @JavascriptInterface
    public void onQualityInfo(String info) {
    }

    @JavascriptInterface
    public void onQueryQuality(int quality) {
        // The reported number is stored as is in the player's quality field.
        IFramePlayer player_ = this.player;
        if (player_ != null) {
            player_.quality = quality;
        }
    }
}

package app.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.json.SafeJsonObject;
import v9.AppConfig;

/**
 * The floating mini banner of a screen: the floating web page of its place (AppConfig
 * getFloatingUrl) in a WebView inside the given frame. A tap in the page hands its open data to
 * the listener through the "floating" JavaScript interface.
 */
public class BannerController {

    public interface Listener {
        void onClick(SafeJsonObject data);
    }

    WebView webView;
    FrameLayout frame;
    Listener listener;

    /**
     * Builds the banner on the main thread once the current work is done. Nothing is shown when
     * the config turns the floating banner of this place off.
     */
    public static BannerController createAsync(final int place, final FrameLayout frame, final Activity activity, final Listener listener) {
        final BannerController controller = new BannerController();
        controller.frame = frame;
        controller.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || !AppConfig.isFloatingMiniEnabled(place)) {
                    frame.setVisibility(View.GONE);
                    return;
                }
                controller.show(activity, AppConfig.getFloatingUrl(place));
            }
        });
        return controller;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void show(final Activity activity, String url) {
        webView = new WebView(activity);
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onClick(final String json) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SafeJsonObject data = SafeJsonObject.fromJsonString(json);
                        if (data != null && listener != null) listener.onClick(data);
                    }
                });
            }
        }, "floating");
        frame.removeAllViews();
        frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
        releaseOnDetach(webView);
    }

    private void releaseOnDetach(final WebView view) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override
            public void onViewDetachedFromWindow(View v) {
                view.removeOnAttachStateChangeListener(this);
                view.destroy();
                if (webView == view) webView = null;
            }
        });
    }

    public void pause() {
        if (webView != null) webView.onPause();
    }

    public void resume() {
        if (webView != null) webView.onResume();
    }
}

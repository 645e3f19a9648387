package app.selrovex;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * A WebView as a browser without a script engine shows it: every page load finishes (the client's
 * page callbacks run) and every script evaluates to "null", as an undefined function does.
 * Robolectric's own WebView never finishes a load, so code waiting on a page never goes on.
 */
@Implements(WebView.class)
public class NoScriptWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
    }
}

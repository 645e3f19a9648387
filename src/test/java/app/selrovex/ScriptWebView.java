package app.selrovex;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView with a script engine (Mozilla Rhino) and no DOM, standing in for the browser Robolectric lacks:
 * a load fetches the page over HTTP, runs its inline scripts in the page's own scope and finishes (the
 * client's page callbacks run; a page that cannot be fetched finishes empty, as a browser's error page);
 * evaluateJavascript runs the code in that scope and answers its value JSON-encoded ("null" for undefined or
 * a failing script), as a WebView does.
 */
@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    WebView view;
    Scriptable scope;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String page = "";
            try (InputStream in = new URL(url).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            String loaded = page;
            main.post(() -> show(url, loaded));
        }).start();
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> show(baseUrl, data));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value = run(script.replaceFirst("^javascript:", ""));
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }

    void show(String url, String page) {
        scope = null;
        Matcher m = SCRIPT.matcher(page);
        while (m.find())
            run(m.group(1));
        WebViewClient client = getWebViewClient();
        if (client != null) {
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
    }

    String run(String code) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            if (scope == null) {
                scope = cx.initStandardObjects();
                scope.put("window", scope, scope);
            }
            Object json = NativeJSON.stringify(cx, scope, cx.evaluateString(scope, code, "page", 1, null), null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            return "null";
        } finally {
            Context.exit();
        }
    }
}

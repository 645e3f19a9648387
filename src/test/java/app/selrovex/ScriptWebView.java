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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView with a script engine (Mozilla Rhino) and no DOM, standing in for the browser Robolectric lacks:
 * a load fetches the page over HTTP, runs its inline scripts in the page's own scope and finishes (the
 * client's page callbacks run; a page that cannot be fetched finishes empty, as a browser's error page);
 * evaluateJavascript runs the code in that scope and answers its value JSON-encoded ("null" for undefined or
 * a failing script), as a WebView does; reload fetches the page again, and tap follows one of its links.
 */
@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    WebView view;
    Scriptable scope;
    /** The page shown. */
    public String page = "";

    /** Taps the page's link showing the text. */
    public static void tap(WebView view, String text) throws Exception {
        ScriptWebView web = Shadow.extract(view);
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(web.page);
        if (!m.find())
            throw new AssertionError("no link " + text + " in " + web.getLastLoadedUrl() + ": " + web.page);
        web.follow(web.getLastLoadedUrl(), m.group(1));
    }

    /** Goes to a link of the page at the given address: the client may take it over, else the page loads it. */
    void follow(String from, String link) {
        try {
            String url = link.contains("://") ? link : new URL(new URL(from), link).toString();
            if (!getWebViewClient().shouldOverrideUrlLoading(view, url))
                view.loadUrl(url);
        } catch (java.net.MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String page = "", to = null;
            // a browser drops tabs and line breaks from a URL (the app's auth token carries Base64 line breaks)
            try {
                URLConnection c = new URL(url.replaceAll("[\t\n\r]", "")).openConnection();
                if (c instanceof HttpURLConnection)
                    ((HttpURLConnection) c).setInstanceFollowRedirects(false);
                to = c.getHeaderField("Location");
                try (InputStream in = c.getInputStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception ignored) {
            }
            String loaded = page, next = to;
            // a redirect goes to the client first, as a link does
            main.post(() -> {
                if (next == null)
                    show(url, loaded);
                else
                    follow(url, next);
            });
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

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        loadUrl(getLastLoadedUrl(), null);
    }

    void show(String url, String page) {
        this.page = page;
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

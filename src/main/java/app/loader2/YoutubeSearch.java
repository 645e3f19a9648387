/*
 * Runs a text search for karaoke videos in a hidden WebView and turns what the page script returns
 * into Song objects for a SearchListener. start normalises the query and opens the search URL in a
 * WebView. When the page finishes loading, a script is injected (a downloaded copy if present,
 * else a bundled asset), and its getListYoutube() reply or an alert message comes back through
 * onSearchResult. A short first answer triggers one retry with cookies cleared, then a fallback
 * that fetches the page over HTTP and loads that HTML into a fresh WebView. fallbackStage,
 * retried, cancelled and resultDelivered are shared by these callbacks, and the listener is
 * reached through the Handler created in start.
 */
package app.loader2;

import android.content.Context;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

import app.json.SafeJsonObject;
import app.model2.EffectInfo;
import app.model2.Song;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;

public class YoutubeSearch {
    /**
     * The WebView of the current attempt. Each attempt replaces it, and a release sets it to null,
     * so delayed callbacks compare against it to spot a stale page.
     */
    WebView webView;
    SearchListener listener;
    /**
     * Created in start on the caller's Looper thread. Delayed steps, WebView creation after an
     * HTTP fetch, and every listener call after a reply all run through it.
     */
    Handler handler;
    Context context;
    String query;

    /**
     * 0 while WebView attempts run, 1 once the HTTP fallback has begun. At 1 any reply, even a
     * short one, is passed on without a retry.
     */
    int fallbackStage = 0;

    /**
     * Limits the cookie-clearing WebView retry to a single time before switching to the fallback.
     */
    boolean retried = false;

    /**
     * Checked at the entry points and again before each listener call. Setting it stops further
     * work and delivery, but it does not stop a page that is already loading.
     */
    boolean cancelled = false;

    /**
     * Fetches the injectable script from the configured URL and stores it as code_s.dat in the
     * data directory, where getInjectedScript prefers it over the bundled asset. Nothing happens
     * when no URL is configured, and a failed or empty download leaves any earlier copy untouched.
     */
    public static void downloadScript(Context context) {
        String codeSUrl = AppConfig.getCodeSUrl();
        if (codeSUrl != null) {
            HttpTransfer http = new HttpTransfer(context,
                    codeSUrl, new HttpTransfer.TransferListener() {
                @Override
                public void onSuccess(HttpTransfer transfer, HttpResponse response) {
                    if (response != null && response.getLength() > 0) {
                        FileUtils.writeFile(response.getData(), 0, response.getLength(), AppConfig.dataDir, "code_s.dat");
                    }
                }

                @Override
                public void onError(HttpTransfer transfer, String errorMessage) {

                }

                @Override
                public void onProgress(HttpTransfer transfer, int totalRead, int fileSize) {

                }

            });
            http.start();
        }
    }

    public interface SearchListener {
        void onResults(ArrayList<Song> list, String errorMessage);
    }

    /**
     * Set once a non-empty list has been built, after which parseResults ignores later replies. An
     * empty list or an error leaves it false.
     */
    boolean resultDelivered = false;

    public void cancel() {
        cancelled = true;
    }

    /**
     * Passes the reply of evaluateJavascript to onSearchResult. That reply is the JSON encoding of
     * the script's return value, so a JavaScript string arrives wrapped in quotes with its inner
     * quotes escaped.
     */
    class EvaluateCallback implements ValueCallback<String> {
        YoutubeSearch owner;

        EvaluateCallback(YoutubeSearch owner) {
            this.owner = owner;
        }

        @Override
        public void onReceiveValue(String result_string) {
            owner.onSearchResult(result_string);
        }
    }

    /*
     * Fallback search method: use HttpTransfer
     */

    void searchViaHttp() {
        // Fetches the search page directly with a mobile browser User-Agent, then hands the HTML
        // to loadSearchPage so the same injected script extracts the results.
        if (cancelled) return;
        String url = AppConfig.buildYoutubeSearchUrl(query);
        HttpTransfer http = new HttpTransfer(context,
                url, new HttpTransfer.TransferListener() {
            @Override
            public void onSuccess(HttpTransfer transfer, HttpResponse response) {
                if (response != null) {
                    try {
                        // Only the first getLength bytes of the response buffer are decoded, as
                        // UTF-8.
                        String data = new String(response.getData(), 0,
                                response.getLength(), "utf-8");
                        // loadSearchPage creates a WebView, so it is posted to the handler's
                        // thread rather than run inside the transfer callback.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadSearchPage(data);
                            }
                        }, 100);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    // A missing response counts as an empty result. At stage 1 onSearchResult
                    // forwards the null, and the listener receives the error string.
                    onSearchResult(null);
                }
            }

            @Override
            public void onError(HttpTransfer transfer, String errorMessage) {
                onSearchResult(null);
            }

            @Override
            public void onProgress(HttpTransfer transfer, int totalRead, int fileSize) {

            }
        });
        http.setDelay(100);
        http.setTimeout(0);
        http.setHeader("Accept-Language", "en-us");
        http.setHeader("Accept", "application/text");
        http.setHeader("User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/604.1.38" +
                        " (KHTML, like Gecko) Version/11.0 Mobile/15A356 Safari/604.1=");
        http.start();
    }

    /**
     * Same extraction as searchViaWebView, but the HTML was already fetched by searchViaHttp and
     * is loaded as text with a null base URL.
     */
    void loadSearchPage(String page_data) {
        try {
            if (cancelled) return;
            // Tears down any earlier WebView first, so its callbacks stop and the field refers
            // only to the new one.
            releaseWebView();
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            WebChromeClient myWebChromeClient = new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view,
                                         String url,
                                         String message,
                                         JsResult result) {
                    // The injected script can report through alert(). The message is handled
                    // exactly like a getListYoutube() reply.
                    if (message == null) {
                        AppHelper.logError("ytsearch return null");
                        onSearchResult(null);
                        // Confirming closes the JavaScript alert, so the page's script continues.
                        result.confirm();
                        AppHelper.logError("youtube method1 failed, try method2 WebView");
                    } else {
                        AppHelper.logError("ytsearch return result");
                        onSearchResult(message);
                        result.confirm();
                    }
                    // After one reply the WebView is disabled and dropped. A pending delayed
                    // evaluation then finds webView != view and does nothing.
                    try {
                        synchronized (webView) {
                            webView.getSettings().setJavaScriptEnabled(false);
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(null);
                            webView.clearCache(true);
                            webView.stopLoading();
                            webView = null;
                        }
                    } catch (Throwable ignored) {
                    }
                    // Returning true tells the WebView that the alert was handled, so no dialog is
                    // shown.
                    return true;
                }
            };

            WebViewClient myWebViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppHelper.logError("search: onPageFinished");
                    // The script is read again on every page load, so a code_s.dat downloaded in
                    // the meantime is picked up.
                    String jsInject = getInjectedScript();
                    webView.evaluateJavascript(jsInject, null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the call if the WebView was released or replaced during the
                            // 500 ms delay, so a stale page never reports.
                            if (webView != view) return;
                            webView.evaluateJavascript(
                                    "javascript:getListYoutube();", new EvaluateCallback(YoutubeSearch.this));
                        }
                    }, 500);
                }
            };
            // LOAD_NO_CACHE makes each attempt fetch fresh content instead of reusing a cached
            // response.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebChromeClient(myWebChromeClient);
            webView.setWebViewClient(myWebViewClient);
            webView.loadDataWithBaseURL(null, page_data, "text/html", "UTF-8", null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the downloaded script when code_s.dat can be read, otherwise the bundled code_s.txt
     * asset.
     */
    String getInjectedScript() {
        String jsInject = FileUtils.readString(AppConfig.dataDir, "code_s.dat");
        if (jsInject == null) {
            jsInject = FileUtils.readAssetString("code_s.txt");
        }
        return jsInject;
    }

    /**
     * The primary path, used by start and again by the cookie-clearing retry. It loads the live
     * search URL in a new WebView, and results arrive through the same alert and evaluate
     * callbacks as loadSearchPage.
     */
    void searchViaWebView() {
        try {
            releaseWebView();
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            WebChromeClient myWebChromeClient = new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view,
                                         String url,
                                         String message,
                                         JsResult result) {
                    if (message == null) {
                        AppHelper.logError("ytsearch return null");
                        onSearchResult(null);
                        result.confirm();
                    } else {
                        AppHelper.logError("ytsearch return result");
                        onSearchResult(message);
                        result.confirm();
                    }
                    try {
                        synchronized (webView) {
                            webView.getSettings().setJavaScriptEnabled(false);
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(null);
                            webView.clearCache(true);
                            webView.stopLoading();
                            webView = null;
                        }
                    } catch (Throwable ignored) {
                    }
                    return true;
                }
            };

            WebViewClient myWebViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    AppHelper.logError("search: onPageFinished");
                    String jsInject = getInjectedScript();
                    webView.evaluateJavascript(jsInject, null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != view) return;
                            webView.evaluateJavascript(
                                    "javascript:getListYoutube();", new EvaluateCallback(YoutubeSearch.this));
                        }
                    }, 500);
                }
            };
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebChromeClient(myWebChromeClient);
            webView.setWebViewClient(myWebViewClient);
            String url = AppConfig.buildYoutubeSearchUrl(query);
            webView.loadUrl(url);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decides what to do with every reply. At stage 0, a null, empty or under-128-character result
     * (such as "null" or an empty quoted array) counts as a failure. The first failure clears
     * WebView data and cookies and reruns searchViaWebView. The second moves to stage 1 and the
     * HTTP fallback. Any other reply is posted to the listener.
     */
    void onSearchResult(final String result) {
        if (cancelled) return;

        // let's see if we got empty results - and if so, retry
        if (fallbackStage == 0 && (AppHelper.isEmptyOrNull(result) ||
                result.length() < 128)) {
            if (!retried) {
                retried = true;
                try {
                    AppHelper.logError("search: no result -> delete all cookies of WebView");
                    // webView is still the attempt that just replied, so its history, form data
                    // and cache are cleared before the retry replaces it.
                    webView.clearHistory();
                    webView.clearFormData();
                    webView.clearCache(true);
                    // The retry starts in the completion callback of removeAllCookies, so the new
                    // page loads only after the old cookies are gone.
                    android.webkit.CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {
                            searchViaWebView();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 100);
                return;
            }
            fallbackStage = 1;

            AppHelper.logError("ytsearch failed, try method 2");

            // searchViaHttp runs 100 ms later on the handler, and any exception it throws is
            // swallowed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        searchViaHttp();
                    } catch (Throwable ignored) {
                    }
                }
            }, 100);
            return;
        }

        AppHelper.logError("ytsearch: " + result);

        // Delivery is posted to the handler's thread, and cancellation is checked again because it
        // may be set during the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cancelled) return;
                // evaluateJavascript yields the literal string "null" when the script returns null
                // or undefined.
                if (result == null || result.equalsIgnoreCase("null")) {
                    listener.onResults(null, context.getString(R.string.err_yt_search));
                } else {
                    parseResults(result);
                }
            }
        }, 1);
    }

    /**
     * Expects a JSON string literal whose content is an array of objects. Any other shape, or a
     * parse failure, sends the error string instead.
     */
    void parseResults(String result) {
        if (cancelled) return;
        if (!resultDelivered) {
            try {
                // Only a quoted array is parsed. A bare array or object, or a string of fewer than
                // two characters, ends at the error delivery.
                if (result.charAt(0) == '\"' && result.charAt(1) == '[') {
                    // Unescaping leaves the outer quotes, which substring(1, length - 1) strips.
                    // For example, "[{\"title\":\"A\"}]" becomes [{"title":"A"}], which is wrapped
                    // as { "arr":[{"title":"A"}]}.
                    result = unescapeJsonString(result);
                    StringBuffer sb = new StringBuffer();
                    sb.append(result);
                    result = "{ \"arr\":" + sb.substring(1, sb.length() - 1) + "}";
                    SafeJsonObject top = SafeJsonObject.fromJsonString(result);
                    ArrayList<SafeJsonObject> arr = top.readObjectArray("arr");
                    ArrayList<Song> list = new ArrayList<>();
                    for (SafeJsonObject item : arr) {
                        Song song = new Song();
                        song.thumbnail = item.readString("thumbnail");
                        song.sourceType = 0;
                        song.source = item.readString("videoId");
                        song.name = item.readString("title");
                        if (item.hasValue("publisher")) {
                            song.artist = new EffectInfo();
                            song.artist.name = item.readString("publisher");
                        }
                        song.plays = item.readInt("viewcount");
                        song.songType = 9;

                        // Colon-separated fields are read from the right as seconds, minutes,
                        // hours and days. "1:02:03" gives ((0*24+1)*60+2)*60+3 = 3723. With five
                        // or more fields nothing is parsed and the result is 1, because seconds
                        // starts at 1.
                        String duration = item.readString("duration");
                        try {
                            if (duration != null) {
                                String[] parts = duration.split("[:]");
                                int hours = 0;
                                int minutes = 0;
                                int seconds = 1;
                                int days = 0;
                                if (parts.length == 1) {
                                    seconds = AppHelper.parseIntSafe(parts[0]);
                                } else if (parts.length == 2) {
                                    minutes = AppHelper.parseIntSafe(parts[0]);
                                    seconds = AppHelper.parseIntSafe(parts[1]);
                                } else if (parts.length == 3) {
                                    hours = AppHelper.parseIntSafe(parts[0]);
                                    minutes = AppHelper.parseIntSafe(parts[1]);
                                    seconds = AppHelper.parseIntSafe(parts[2]);
                                } else if (parts.length == 4) {
                                    days = AppHelper.parseIntSafe(parts[0]);
                                    hours = AppHelper.parseIntSafe(parts[1]);
                                    minutes = AppHelper.parseIntSafe(parts[2]);
                                    seconds = AppHelper.parseIntSafe(parts[3]);
                                }
                                song.duration = ((days * 24 + hours) * 60 + minutes) * 60 + seconds;
                            }
                        } catch (Throwable ignored) {
                        }
                        song.likes = 1000L;

                        // Set inside the loop, so an empty array reaches the listener as an empty
                        // list but leaves resultDelivered false.
                        resultDelivered = true;
                        list.add(song);
                    }

                    if (cancelled) return;
                    listener.onResults(list, null);
                    return;
                }
            } catch (Throwable e) {
                e.getMessage();
            }

            if (cancelled) return;

            // Reached when the result is not a quoted array, or when parsing throws.
            listener.onResults(null, context.getString(R.string.err_yt_search));
        }
    }

    String unescapeJsonString(String s) {
        return StringEscapeUtils.unescapeJson(s);
    }

    /**
     * Lowercases the query and appends " karaoke" unless that word is already present, so "My
     * Song" becomes "my song karaoke". Must be called on a thread with a Looper, because the
     * Handler is created here.
     */
    public void start(Context context, String query, SearchListener listener) {
        query = query.toLowerCase();
        if (query.indexOf("karaoke") == -1) {
            query += " karaoke";
        }
        this.query = query;
        this.listener = listener;
        this.context = context;
        handler = new Handler();
        searchViaWebView();
    }

    /**
     * Disables JavaScript, detaches both clients and stops loading before dropping the reference,
     * so the old page raises no further alerts or page-finished events. Any failure is ignored.
     */
    void releaseWebView() {
        try {
            if (webView != null) {
                synchronized (webView) {
                    webView.getSettings().setJavaScriptEnabled(false);
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);
                    webView.clearCache(true);
                    webView.stopLoading();
                    webView = null;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}

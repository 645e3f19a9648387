/*
 * Shows one help page in a WebView. The page is configured through static fields (url, topic,
 * title, dismissListener) that launch, launchWithListener or launchByTopic set just before
 * starting the activity. A "got it" label stores topic=true in default SharedPreferences, which
 * isHelpSeen reads back, and tells the optional DismissListener seen=true. Leaving through back
 * reports seen=false. Pull-to-refresh reloads the page, and mailto links open an email composer.
 */
package com.tortefen.mykara.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import v9.AppConfig;
import app.util.LoadingDialog;
import app.util2.AppHelper;

public class HelpInteractionActivity extends BaseActivity implements View.OnClickListener {
    private HelveticaNeueLightTextView titleText;
    private HelveticaNeueLightTextView gotItLabel;
    private ImageView backImage;
    private WebView webView;
    /**
     * These statics carry the launch arguments into onCreate, since the intent holds no extras.
     * They outlive the activity. onCreate clears title after use, and the listener is cleared
     * after one dismissal.
     */
    static String url;
    static String topic;
    static String title;
    static DismissListener dismissListener;
    private LoadingDialog loadingDialog;
    private WebViewClient webViewClient;
    String currentUrl;
    SwipeRefreshLayout refreshLayout;

    /**
     * Uses the topic string as the preference key; a topic never marked reads false.
     */
    public static boolean isHelpSeen(Activity activity, String topic) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPreferences.getBoolean(topic, false);
    }

    public static Intent createEmailIntent(Context context, String to, String subject, String body, String cc) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }

    /**
     * Each of the three known topics takes its URL from AppConfig plus a title. For any other
     * topic url stays null, so the static url, title and listener keep their values from the
     * previous launch.
     */
    public static void launchByTopic(Activity launcher, String topic) {
        Intent intent = new Intent(launcher, HelpInteractionActivity.class);
        String url = null;
        String title = null;
        HelpInteractionActivity.topic = topic;
        if(topic == "HelpAutoLoadDiamonds") {
            url = AppConfig.getAtLoadDHelpUrl();
            title = "Giao d\u1ecbch";
        } else if(topic == "HelpSubscription") {
            url = AppConfig.getSubscriptionHelpUrl();
            title = launcher.getString(R.string.guide);
        } else if(topic == "HelpBorrowDiamonds") {
            url = AppConfig.getBdHelpUrl();
            title = "\u1ee8ng kim c\u01b0\u01a1ng";
        }
        // The statics are overwritten only when a URL was found. Topic itself is always
        // overwritten above.
        if(url != null) {
            HelpInteractionActivity.url = url;
            HelpInteractionActivity.title = title;
            HelpInteractionActivity.dismissListener = null;
        }
        launcher.startActivity(intent);
    }

    public static void launch(Activity launcher, String topic, String title, String url) {
        Intent intent = new Intent(launcher, HelpInteractionActivity.class);
        HelpInteractionActivity.topic = topic;
        HelpInteractionActivity.url = url;
        HelpInteractionActivity.title = title;
        HelpInteractionActivity.dismissListener = null;
        launcher.startActivity(intent);
    }

    public static void launchWithListener(Activity launcher, String topic, String title, String url, DismissListener listener) {
        Intent intent = new Intent(launcher, HelpInteractionActivity.class);
        HelpInteractionActivity.topic = topic;
        HelpInteractionActivity.url = url;
        HelpInteractionActivity.title = title;
        HelpInteractionActivity.dismissListener = listener;
        launcher.startActivity(intent);
    }

    /**
     * The spinner is hidden after a fixed 2000 ms, whether or not the reload has finished.
     */
    void reloadPage() {
        this.webView.reload();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (dismissListener != null) {
            dismissListener.onDismiss(topic, false);
        }
        dismissListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.tvGotit:
                // Marks the topic as seen under its own key; isHelpSeen later reads it.
                SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(this).edit();
                spe.putBoolean(topic, true);
                spe.apply();
                // notify before onBackPressed, which clears the listener
                if (dismissListener != null) {
                    dismissListener.onDismiss(topic, true);
                }
                // Clearing here keeps the onBackPressed call below from reporting a second
                // dismissal with seen=false.
                dismissListener = null;
                onBackPressed();
                break;
            case R.id.btnSend:
                // Each space becomes %20 before parsing, so MailTo.parse can read the subject from
                // the query string.
                String sub = "MyKara v1.0 support";
                MailTo mailto = MailTo.parse("mailto:support@mail.example?subject=" + sub.replace(" ", "%20"));
                startActivity(createEmailIntent(HelpInteractionActivity.this, mailto.getTo(), mailto.getSubject(), mailto.getBody(), mailto.getCc()));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_player);

        this.refreshLayout = findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });

        // Stays up until the first onPageFinished call dismisses it.
        loadingDialog = new LoadingDialog(this).showNewLoading(false);
        titleText = findViewById(R.id.tvTitle);
        gotItLabel = findViewById(R.id.tvGotit);
        // The three checks below end with the label visible only for a non-empty topic outside the
        // three launchByTopic topics. A null topic is made invisible here and then GONE by the
        // empty check.
        if (topic == null) {
            gotItLabel.setVisibility(View.INVISIBLE);
        }
        backImage = findViewById(R.id.imgBack);
        webView = findViewById(R.id.webview1);

        // The title is used once and reset, so a later launch without a title falls back to the
        // gift_help string.
        if (title != null) {
            titleText.setText(title);
            title = null;
        } else {
            titleText.setText(R.string.gift_help);
        }
        titleText.setAllCaps(true);
        gotItLabel.setOnClickListener(this);
        backImage.setOnClickListener(this);

        if (AppHelper.isEmptyOrNull(topic)) {
            gotItLabel.setVisibility(View.GONE);
        }

        if (topic == "HelpAutoLoadDiamonds") {
            gotItLabel.setVisibility(View.GONE);
        } else if (topic == "HelpSubscription") {
            gotItLabel.setVisibility(View.GONE);
        } else if (topic == "HelpBorrowDiamonds") {
            gotItLabel.setVisibility(View.GONE);
        }

        // The result of appendAuthParams replaces the static url and is kept in currentUrl.
        url = AppConfig.appendAuthParams(url);
        currentUrl = url;
        webView.loadUrl(url);
        // A single-column layout, font size 20 and no caching make every load and swipe-to-refresh
        // fetch the page from the network.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setDefaultFontSize(20);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Same behaviour as the feedback screen's client: dismiss the loading dialog on finish,
        // send mailto links to an email intent, and load everything else in this view.
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mailto = MailTo.parse(url);
                    Intent i = createEmailIntent(HelpInteractionActivity.this, mailto.getTo(), mailto.getSubject(), mailto.getBody(), mailto.getCc());
                    startActivity(i);
                    webView.reload();
                    return true;
                } else {
                    webView.loadUrl(url);
                    return true;
                }
            }
        };

        webView.setWebViewClient(webViewClient);
    }

    /**
     * Called with seen = true from the got-it label and seen = false from back.
     */
    public interface DismissListener {
        void onDismiss(String topic, boolean seen);
    }
}

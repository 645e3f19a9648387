/*
 * Shows two web pages inside a ViewSwitcher, a help page and a suggestion page, with URLs taken
 * from AppConfig. A button moves between the pages, and a send button opens an email composer.
 * Both WebViews share one WebViewClient. It dismisses the single loading dialog when a page
 * finishes and turns mailto links into an email intent; every other link loads in the same view.
 * The back label is visible only after the suggestion button has switched pages.
 */
package com.tortefen.mykara.more;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import v9.AppConfig;
import app.util.LoadingDialog;

public class HelpFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private HelveticaNeueLightTextView backLabel;
    private HelveticaNeueLightTextView titleText;
    private ImageView backImage;
    private Button suggestButton;
    private Button sendButton;
    private WebView helpWebView;
    private WebView feedbackWebView;
    private ViewSwitcher viewSwitcher;
    private String helpUrl;
    private String feedbackUrl;
    private WebViewClient webViewClient;
    private LoadingDialog loadingDialog;

    /**
     * Builds an ACTION_SEND intent whose recipient list is always one fixed address, with the
     * given body and subject. CC becomes a one-element array, or a null extra when cc is null. The
     * message/rfc822 type narrows the chooser to email apps.
     */
    public static Intent createEmailIntent(Context context, String to, String subject, String body, String cc) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        emailIntent.setType("message/rfc822");

        return emailIntent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.btnSugges:
                // With two children, showPrevious from the first child wraps to the second, and
                // showNext from the second wraps back to the first. So these two cases toggle
                // between the pages.
                viewSwitcher.showPrevious();
                backLabel.setVisibility(View.VISIBLE);
                break;
            case R.id.tvBack:
                viewSwitcher.showNext();
                backLabel.setVisibility(View.INVISIBLE);
                break;
            case R.id.btnSend:
                // Parsing the fixed mailto string supplies the to, subject, body and cc fields
                // that createEmailIntent expects.
                MailTo mailto = MailTo.parse("mailto:support@mail.example");
                startActivity(createEmailIntent(HelpFeedbackActivity.this, mailto.getTo(), mailto.getSubject(), mailto.getBody(), mailto.getCc()));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Shown before any page loads. Whichever WebView finishes first dismisses it.
        loadingDialog = new LoadingDialog(this).showNewLoading(false);
        titleText = findViewById(R.id.tvTitle);
        backLabel = findViewById(R.id.tvBack);
        backImage = findViewById(R.id.imgBack);
        suggestButton = findViewById(R.id.btnSugges);
        sendButton = findViewById(R.id.btnSend);

        helpWebView = findViewById(R.id.webview1);
        feedbackWebView = findViewById(R.id.webview2);

        viewSwitcher = findViewById(R.id.viewswitcher);
        backLabel.setText(R.string.more_help_back);
        backLabel.setVisibility(View.INVISIBLE);
        suggestButton.setText(R.string.more_help_sugges);
        suggestButton.setAllCaps(true);
        sendButton.setText(R.string.more_help_send);
        sendButton.setAllCaps(true);
        titleText.setText(R.string.more_help);
        titleText.setAllCaps(true);
        backLabel.setOnClickListener(this);
        suggestButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backImage.setOnClickListener(this);

        helpUrl = AppConfig.getHelpUrl();
        feedbackUrl = AppConfig.getSuggestionUrl();

        // The WebViewClient is attached further down in onCreate, after both loads have been
        // requested.
        helpWebView.loadUrl(helpUrl);
        helpWebView.getSettings().setLoadWithOverviewMode(true);
        helpWebView.getSettings().setUseWideViewPort(true);
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.setScrollbarFadingEnabled(false);

        feedbackWebView.loadUrl(feedbackUrl);
        // Initial scale 1 together with overview mode and a wide viewport starts the page zoomed
        // out to its full width. Built-in zoom controls let the user zoom back in.
        feedbackWebView.setInitialScale(1);
        feedbackWebView.getSettings().setBuiltInZoomControls(true);
        feedbackWebView.getSettings().setLoadWithOverviewMode(true);
        feedbackWebView.getSettings().setUseWideViewPort(true);
        feedbackWebView.getSettings().setJavaScriptEnabled(true);
        feedbackWebView.setScrollbarFadingEnabled(false);

        // One client instance serves both WebViews, so both share the dismiss and mailto
        // behaviour.
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both views reach this method. The isShowing check makes only the first finished
                // page dismiss the dialog.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // mailto links start the email intent and reload the current page. Returning true
                // in both branches tells the WebView that the code handled the URL. Other links
                // load again in the same WebView instead of an external browser.
                if (url.startsWith("mailto:")) {
                    MailTo mailto = MailTo.parse(url);
                    Intent i = createEmailIntent(HelpFeedbackActivity.this, mailto.getTo(), mailto.getSubject(), mailto.getBody(), mailto.getCc());
                    startActivity(i);
                    webView.reload();
                    return true;
                } else {
                    webView.loadUrl(url);
                    return true;
                }
            }
        };

        helpWebView.setWebViewClient(webViewClient);
        feedbackWebView.setWebViewClient(webViewClient);

    }
}

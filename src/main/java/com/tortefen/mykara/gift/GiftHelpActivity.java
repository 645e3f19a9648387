/*
 * Shows the gift help page in a WebView, with a loading dialog that stays up until a page finishes
 * loading. The page address comes from AppConfig. The back icon is the only view given a click
 * listener, and it closes the screen.
 */
package com.tortefen.mykara.gift;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.util.LoadingDialog;

import v9.AppConfig;

public class GiftHelpActivity extends BaseActivity implements View.OnClickListener {

    TextView titleView;
    ImageView backButton;

    WebView webView;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_help);

        loadingDialog = new LoadingDialog(this);
        // The dialog returned by showNewLoading replaces the reference, and that returned dialog
        // is the one dismissed later.
        loadingDialog = loadingDialog.showNewLoading(false);

        backButton = findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        titleView = findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.gift_help));

        webView = findViewById(R.id.webview);

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(AppConfig.getGiftCardHelpUrl());
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished can run more than once per screen. The null and isShowing checks make
            // the later calls do nothing.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
    };

    @Override
    public void onClick(View v) {
        // Every click that reaches this method goes back, whatever view it came from.
        onBackPressed();
    }

}

/*
 * Hosts a WebView that opens a given url and shows a loading indicator until a page finishes.
 * Links clicked in the page load in the same view, except mailto links, which become an email send
 * intent. Title and url are plain fields, saved to the instance state bundle and restored in
 * onCreate. The inflated view is cached, so the page is set up once per fragment instance.
 */
package app.asset;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

import app.util.LoadingDialog;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {
    public String title;
    public String url;

    private View rootView;
    private WebView webView;
    private WebViewClient webViewClient;

    private void setupWebView(View v) {
        // The loading indicator is shown before the load starts and is hidden only by
        // onPageFinished below.
        loadingDialog = new LoadingDialog(activity);
        showLoading();
        webView = v.findViewById(R.id.webView);
        webView.loadUrl(url);
        // Overview mode with a wide viewport zooms out pages wider than the screen so they fit.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollbarFadingEnabled(false);
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links are handed to an email app instead of the web view
                if (url.startsWith("mailto:")) {
                    final MailTo mt = MailTo.parse(url);
                    Intent i = createEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles email messages.
                    }
                    view.reload();
                    return true;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }
        };
        webView.setWebViewClient(webViewClient);

    }

    /**
     * Builds a send intent with a fixed recipient; subject and body come from the link, and cc is
     * wrapped in an array only when it is present. The message/rfc822 type lets email apps match
     * the intent.
     */
    private Intent createEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * The fields are set directly rather than through arguments, so they survive recreation only
     * through onSaveInstanceState and onCreate.
     */
    public static WebViewFragment newInstance(String title, String url) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.title = title;
        fragment.url = url;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If a key is missing, the current field value is kept.
            title = savedInstanceState.getString("webview_title", title);
            url = savedInstanceState.getString("webview_url", url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("webview_title", title);
        outState.putString("webview_url", url);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgBack) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call the cached rootView is returned as is, so setupWebView runs only once
        // and the loaded page is kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_webview_old, container, false);
            setupWebView(rootView);

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(title);
        // Clicks on the inherited back icon go to onClick, which finishes the host activity.
        imgBack.setOnClickListener(this);
    }

}

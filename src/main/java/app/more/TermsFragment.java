/*
 * Shows the terms of service page from AppConfig in a WebView, inside a tab that MoreFragment
 * appends to the host's pager. A loading dialog shows while the page loads and is dismissed in
 * onPageFinished. Links open inside the same WebView, and mailto links are handed to an email app
 * as a send intent. The back button drops this tab and moves the pager one index back.
 */
package app.more;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import v9.AppConfig;
import app.util.LoadingDialog;

public class TermsFragment extends Fragment implements OnClickListener {

    /**
     * Set in onAttach only when the host is a MainActivity. It supplies the context for
     * LoadingDialog and the pager objects for the back button.
     */
    private MainActivity activity;
    private ImageView backButton;
    private HelveticaNeueLightTextView titleView;
    private WebView webView;
    private WebViewClient webViewClient;
    private FragmentTabsAdapter adapter;
    private FragmentSwitcher fragmentSwitcher;
    private int pageIndex;
    private LoadingDialog progressDialog;
    private String url = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
            this.adapter = activity.getPagerAdapter();
            this.fragmentSwitcher = activity.getFragmentSwitcher();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                // Saves the current index before removing that tab, then selects the previous one.
                // Example: from tab 4, tab 4 goes and tab 3 is shown.
                pageIndex = fragmentSwitcher.getCurrentItem();
                adapter.removeTab(fragmentSwitcher.getCurrentItem());
                fragmentSwitcher.setCurrentItem(pageIndex - 1);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, since the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_terms_service, null);
        progressDialog = new LoadingDialog(this.activity);
        // The dialog returned by showNewLoading is the one kept and later dismissed.
        progressDialog = progressDialog.showNewLoading(false);

        titleView = rootView.findViewById(R.id.tvTitle);
        titleView.setText(R.string.more_term);
        titleView.setAllCaps(true);
        backButton = rootView.findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);
        url = AppConfig.getTermsOfServiceUrl();
        Log.d("====", url + "");

        webView = rootView.findViewById(R.id.wvTerms);
        webView.loadUrl(url);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollbarFadingEnabled(false);

        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a dialog that exists and is still showing is dismissed, so a second page
                // finishing does nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // MailTo.parse pulls the subject, body and cc out of the link for the email
                // intent.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = TermsFragment.createEmailIntent(TermsFragment.this.getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // If no app can send email, the exception is logged and nothing else
                        // happens.
                        Log.w("TermsFragment", "No activity to handle email intent", e);
                    }
                    // Reload and return true, so the WebView never navigates to the mailto link
                    // itself.
                    view.reload();
                    return true;
                } else {
                    // Other URLs stay inside this WebView, and returning true keeps the WebView
                    // from loading them a second time.
                    view.loadUrl(url);
                }

                return true;
            }
        };
        webView.setWebViewClient(webViewClient);

        return rootView;
    }

    /**
     * Creates a send intent typed message/rfc822, so only email-capable apps are offered, and
     * carries the subject and body.
     */
    public static Intent createEmailIntent(Context context, String to, String subject, String body, String cc) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // When cc is null, the CC extra is still added but holds null instead of an array.
        emailIntent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }
}

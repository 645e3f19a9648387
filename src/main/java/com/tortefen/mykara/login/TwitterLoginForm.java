/*
 * Shows the Twitter authorization page in a WebView and returns its outcome to the caller as the
 * activity result. The page URL comes from the "auth_url" extra. When the page redirects to the
 * x-oauthflow-twitter callback, the redirect is intercepted instead of loaded. A "denied"
 * parameter gives RESULT_CANCELED. Otherwise the oauth_token and oauth_verifier parameters are put
 * on the launching intent and returned with RESULT_OK. The back image also cancels.
 */
package com.tortefen.mykara.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

public class TwitterLoginForm extends BaseActivity implements View.OnClickListener {

	private ImageView backImage;
	private TextView titleText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login_form);
		titleText = findViewById(R.id.tvTitle);
		backImage = findViewById(R.id.imgBack);
		backImage.setOnClickListener(this);
		titleText.setText(getResources().getString(R.string.twitter_login));
		WebView twitterSite = findViewById(R.id.webViewTwitter);
		twitterSite.getSettings().setJavaScriptEnabled(true);
		twitterSite.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url != null && url.startsWith("x-oauthflow-twitter://callback")) {

					Uri uri = Uri.parse(url);
					String denied = uri.getQueryParameter("denied");
					if (denied != null) {
						// User denied
						setResult(RESULT_CANCELED);
						finish();
					} else {
						// Otherwise, it's verifier and auth_token 
						String oauthToken = uri.getQueryParameter("oauth_token");
						String oauthVerifier = uri.getQueryParameter("oauth_verifier");
						Intent intent = getIntent();
						intent.putExtra("oauth_token", oauthToken);
						intent.putExtra("oauth_verifier", oauthVerifier);
						setResult(RESULT_OK, intent);
						finish();
					}
					return true;
				}
				// Any other URL gets the default handling, so the WebView loads it itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// The caller must supply extras with "auth_url"; with no extras getExtras() returns null
		// and this line throws.
		twitterSite.loadUrl(this.getIntent().getExtras().getString("auth_url"));
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

}

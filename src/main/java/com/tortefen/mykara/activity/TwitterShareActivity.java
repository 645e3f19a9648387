/*
 * Loads the tweet intent page in a WebView, with the "MSRECORD" extra appended URL-encoded to the
 * url parameter. The back arrow closes the screen.
 */
package com.tortefen.mykara.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;

public class TwitterShareActivity extends Activity implements View.OnClickListener
{
	private WebView webView;
	private ImageView backButton;
	private TextView titleView;
	
	/**
	 * The value is appended URL encoded. With no extras, shareRecord stays null
	 * and nothing is appended.
	 */
	String tweetUrl = "https://twitter.com/intent/tweet?url=";
	String shareRecord;
	
	@Override
	public void onClick(View v) {
		// Only the back image registers this listener.
		switch(v.getId()){
		case R.id.imgBack:
			onBackPressed();
			break;
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.activity_twitter_share);

		webView = findViewById(R.id.webViewTwitter);
		
		backButton = findViewById(R.id.imgBack);
		titleView = findViewById(R.id.tvTitle);
		titleView.setText(R.string.twitter_login);
		backButton.setOnClickListener(this);
		// The back icon is rotated a quarter turn counter-clockwise.
		backButton.setRotation(-90f);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			shareRecord = bundle.getString("MSRECORD");
		}
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Uri.encode escapes the value for the query. For example, "a b" becomes "a%20b", and an
		// absent record adds an empty string.
		webView.loadUrl(tweetUrl + Uri.encode(shareRecord != null ? shareRecord : ""));
	}

}

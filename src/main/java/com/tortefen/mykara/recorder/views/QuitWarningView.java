/*
 * Full-screen warning shown before leaving a recording: a cancel button and a hidden restart
 * button call back into the owning RecorderView, and a WebView loads the singing tips page. The
 * owner is held through a WeakReference, so this view does not by itself keep the RecorderView
 * alive. Inflation uses PlayerActivity.getInstance(), so a PlayerActivity must exist when it is
 * built.
 */
package com.tortefen.mykara.recorder.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import v9.AppConfig;

import com.tortefen.livekara.liveroom.EffectSettingsPanel;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;

import java.lang.ref.WeakReference;

public class QuitWarningView extends LinearLayout
{
	/**
	 * Weak so that the warning view does not keep the recorder view alive.
	 */
	WeakReference<RecorderView>			ownerRef;

	public QuitWarningView(Context context, RecorderView view)
	{
		super(context);
		ownerRef = new WeakReference<RecorderView>(view);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		PlayerActivity.getInstance().getLayoutInflater().inflate(R.layout.view_singing_quite_warning, this);

		findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ownerRef.get().onCancelRequested();
			}
		});
		
		findViewById(R.id.button_restart).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Cancels first, then asks the owner to handle option item 2.
				ownerRef.get().onCancelRequested();
				ownerRef.get().onOptionItemSelected(2);
			}
		});
		// Hidden with GONE, so the restart button takes no space and its handler above cannot be
		// reached while it stays hidden.
		findViewById(R.id.button_restart).setVisibility(View.GONE);
		
		loadHelpPage();
	}

	/**
	 * Shows the WebView and loads the URL from AppConfig.getSingTipsUrl(); JavaScript, wide
	 * viewport and overview mode are then enabled on its settings.
	 */
	void loadHelpPage()
	{
		WebView webView = (WebView)findViewById(R.id.webviewHelp);
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(AppConfig.getSingTipsUrl());

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollbarFadingEnabled(false);
	}

	EffectSettingsPanel.OnDoneListener emptyCallback = new EffectSettingsPanel.OnDoneListener()
	{
		@Override
		public void onDone()
		{
		}

	};
}

/*
 * Decides whether to show a rating prompt, using the "mykara" SharedPreferences. The very first
 * call only records "first_ask" as false and returns false without showing anything or calling the
 * listener. Later calls report RESULT_SKIPPED and return false when "dontshowagain" is set.
 * Otherwise they show the dialog and return true. Rating or declining sets "dontshowagain" so
 * later calls skip; remind later leaves it unset so the dialog appears again next time.
 */
package com.tortefen.mykara.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.tortefen.mykara.R;

import app.util.ToastHelper;

import app.model2.RewardRule;
import app.model2.ServerApi2;
import v9.AppConfig;

public class RateDialogHelper {

	public interface RateResultListener {
		void onResult(int result);
	}
	
	/**
	 * Result codes passed to RateResultListener.onResult, one per outcome.
	 */
	public static int RESULT_SKIPPED		= 1;
	public static int RESULT_RATED			= 2;
	public static int RESULT_REMIND_LATER	= 3;
	public static int RESULT_NO_THANKS		= 4;
	
	public static boolean showRateDialogIfNeeded(final Activity activity, final RateResultListener listener) {
		SharedPreferences sp = activity.getSharedPreferences("mykara", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		boolean firstTime = sp.getBoolean("first_ask", true);
		if( firstTime ) {
			editor = sp.edit();
			editor.putBoolean("first_ask", false);
			editor.commit();
			return false;
		} else {
			boolean dontAsk = sp.getBoolean("dontshowagain", false);
			if (dontAsk) {
				listener.onResult(RESULT_SKIPPED);
				return false;
			}
		}
		
		editor = sp.edit();
		showRateDialog(activity, editor, listener);
		// Nothing is pending on the editor at this point. It is kept so the button handlers can
		// put the flag and commit it themselves.
		editor.commit();		
		return true;
	}
	
	private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor, final RateResultListener listener) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.rateme, null);

		AlertDialog dialog = (new AlertDialog.Builder(activity))
			.setTitle(R.string.rate_title)
			.setView(dialogView).create();

		View rate_now = dialogView.findViewById(R.id.rateme_now);
		View no_thanks = dialogView.findViewById(R.id.rateme_nothanks);
		View remind_later = dialogView.findViewById(R.id.rateme_remind_later);

		rate_now.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The reward rule is looked up and reported before leaving for the store. A
				// non-null message from the server callback is shown as a toast.
				RewardRule reward1208 = AppConfig.getCurrentProfile().findItemById(1208);
				ServerApi2.reportRewardExposure(activity, reward1208, null, new ServerApi2.TextCallback() {
					@Override
					public void onMessage(final String message) {
						if (message != null) {
							ToastHelper.showSuccessToast(activity, message);
						}
					}
				});

				// Opens the store page from AppConfig via an ACTION_VIEW intent, then marks the
				// prompt as done.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getPlayStoreUrl()));
				activity.startActivity(intent);
				if(editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				
				dialog.dismiss();
				listener.onResult(RESULT_RATED);
			}
		});

		no_thanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				listener.onResult(RESULT_NO_THANKS);
			}
		});

		remind_later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// No preference is written here, so the next showRateDialogIfNeeded call will show
				// the dialog again.
				dialog.dismiss();
				listener.onResult(RESULT_REMIND_LATER);
			}
		});
		
		dialog.show();
	}
}

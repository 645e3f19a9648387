/*
 * Displays a received postcard by downloading the card background and placing the sender photo,
 * the sender line, the song name and the wish text over it. Positions are scaled from the card's
 * frame rectangles to the screen. launch must be called first, because it fills the static fields
 * that onCreate, layoutElements and onClick read. onCreate shows a cancellable loading dialog and
 * starts the download; on success the bitmap is decoded and the layout is built on the UI thread,
 * and on error the dialog is dismissed and a toast is shown. Cancelling the dialog sets cancelled
 * and finishes the activity, and the download callbacks check that flag. Tapping the card frame
 * opens the player for the postcard's record.
 */
package com.tortefen.mykara.gift;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.JustifiedEditText;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.system.AppUtils;

import app.util.LoadingDialog;

import com.bumptech.glide.Glide;

import app.util2.HttpResponse;
import app.util2.UrlDownloader;

import app.model2.Card;
import app.model2.Postcard;
import app.model2.UserProfile;

public class ShowCardActivity extends BaseActivity implements View.OnClickListener
{


	private ImageView backButton, doneButton;
	private TextView titleView;
	private RelativeLayout includeBar;
	private RelativeLayout frameLayout;
	private ImageView cardImage;
	private ImageView avatarView;

	/**
	 * These static fields are filled by launch and shared by every instance, so the last call to
	 * launch decides what is shown.
	 */
	private static Card cardLayout;
	private static UserProfile cardSender;
	private static Postcard cardData;

	private Rect titleRect, songRect, messageRect, avatarRect;
	private LoadingDialog loadingDialog;

	/**
	 * Updated by the global layout listener in initViews; it stays 0 until the header bar has been
	 * laid out.
	 */
	private int barHeight = 0;

	/**
	 * Its length is the size of the prefix that the text input filters keep from being changed.
	 */
	private String clipText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_image);

	
		initViews();

		cancelled = false;
		// Work that touches views is posted through runOnUiThread, both in onSuccess and in
		// showLoadError.
		new UrlDownloader(cardLayout.background, new UrlDownloader.TransferCallback()
		{

			@Override
			public void onProgress(UrlDownloader downloader, HttpResponse result, int downloadBytes)
			{
				// Once the dialog has been cancelled, the next progress report stops the transfer.
				if(cancelled)downloader.cancel();
			}

			@Override
			public void onError(UrlDownloader downloader, String errorMessage)
			{
				if(cancelled)return;
				showLoadError(errorMessage);
			}

			@Override
			public void onSuccess(UrlDownloader downloader, HttpResponse result)
			{
				// A cancelled, null or empty result returns without touching the views.
				if(cancelled||result==null||result.getLength()<=0)return;

				try {
					final Bitmap bmp = BitmapFactory.decodeByteArray(result.getBytes(), 0, result.getLength());
					// BitmapFactory returns null for bytes it cannot decode; in that case nothing
					// is laid out.
					if(bmp==null)return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try
							{
								cardImage.setImageBitmap(bmp);
								// Runs after the bitmap is set and on the UI thread, because it
								// adds views to frameLayout.
								layoutElements();
							}
							catch (Throwable ex )
							{
								ex.printStackTrace();
							}
						}
					});
				} catch (Throwable ex) {
					ex.printStackTrace();
					showLoadError(ex.toString());
				}

			}

		}).start( );
	}
	/**
	 * Written by the dialog's cancel listener and read by the download callbacks.
	 */
	boolean cancelled;

	private void showLoadError(final String message)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				// A null message still dismisses the dialog but shows no toast.
				if (message != null)
					Toast.makeText(ShowCardActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}




	private void layoutElements()
	{
		Display screen = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		screen.getSize(size);
		Rect realScreenRect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(realScreenRect);

		// Usable height is the display height minus the header bar and the top of the visible
		// frame. For example, 1920 - 150 - 60 = 1710 px.
		int realScreenHeight = size.y - barHeight - realScreenRect.top;
		int realScreenWidth = size.x;
		// Frame rectangles are given in a 320 x 520 reference space. A 1080 px width gives a
		// factor of 3.375, and the 1710 px height above gives about 3.29. A frame left of 20 then
		// becomes a margin of (int) 67.5 = 67 px.
		float widthFactor = realScreenWidth / 320f;
		float heightFactor = realScreenHeight / 520f;

		titleRect = cardLayout.wishFrame;
		songRect = cardLayout.songFrame;
		messageRect = cardLayout.userFrame;
		avatarRect = cardLayout.photoFrame;


		// Width and height are scaled separately, so the frame stretches with the screen's shape
		// rather than keeping its own proportions.
		RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams((int) ((avatarRect.right - avatarRect.left) * widthFactor), (int) ((avatarRect.bottom - avatarRect.top) * heightFactor));
		avatarView = new ImageView(this);
		avatarView.setId(R.id.imgAvatar);
		avatarView.setOnClickListener(this);
		// The photo is loaded, and later added to the frame, only when a URL is present.
		if(cardData.senderPhotoUrl!=null) {
			Glide.with(BaseApplication.getInstance()).load(cardData.senderPhotoUrl).into(avatarView);
		}
		photoParams.leftMargin = (int) (avatarRect.left * widthFactor);
		photoParams.topMargin = (int) (avatarRect.top * heightFactor);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams((int) ((titleRect.right - titleRect.left) * widthFactor), (int) ((titleRect.bottom - titleRect.top) * heightFactor));
		JustifiedEditText titleTV = new JustifiedEditText(this);
		titleTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		titleTV.setCursorVisible(false);
		titleTV.setBackground(null);
		titleTV.setText(cardData.wishContent);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardLayout.wishFontSize);
		titleTV.setTextColor(cardLayout.wishFontColor);

		// Returning the replaced slice of dest undoes any edit that starts before
		// clipText.length(), while null accepts the edit unchanged. Together with
		// setFocusable(false), this leaves the field for display only.
		InputFilter filter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (dstart < clipText.length()) {
					return dest.subSequence(dstart, dend);
				}
				return null;
			}
		};
		InputFilter[] filters = new InputFilter[1];
		filters[0] = filter;
		titleTV.setFilters(filters);
		titleTV.setFocusable(false);

		titleParams.leftMargin = (int) (titleRect.left * widthFactor);
		titleParams.topMargin = (int) (titleRect.top * heightFactor);


		// Only the width and the position come from the frame; the height wraps the text.
		RelativeLayout.LayoutParams userParams = new RelativeLayout.LayoutParams((int) ((messageRect.right - messageRect.left) * widthFactor), FrameLayout.LayoutParams.WRAP_CONTENT);
		JustifiedEditText userTV = new JustifiedEditText(this);
		userTV.setGravity(Gravity.TOP | Gravity.RIGHT);
		userTV.setCursorVisible(false);
		userTV.setBackground(null);
		String userString = getResources().getString(R.string.sent_you_a_song);
		userTV.setText(cardData.senderName + userString);
		userTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardLayout.userFontSize);
		userTV.setTextColor(cardLayout.userFontColor);
		userTV.setPadding(0, 0, 0, 0);
		InputFilter userFilter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (dstart < clipText.length()) {
					return dest.subSequence(dstart, dend);
				}
				return null;
			}
		};
		InputFilter[] userfilters = new InputFilter[1];
		userfilters[0] = userFilter;
		userTV.setFilters(userfilters);
		userTV.setFocusable(false);

		userParams.leftMargin = (int) (messageRect.left * widthFactor);
		userParams.topMargin = (int) (messageRect.top * heightFactor);


		RelativeLayout.LayoutParams songParams = new RelativeLayout.LayoutParams((int) ((songRect.right - songRect.left) * widthFactor), FrameLayout.LayoutParams.WRAP_CONTENT);
		JustifiedEditText songTV = new JustifiedEditText(this);
		songTV.setGravity(Gravity.TOP | Gravity.RIGHT);
		songTV.setCursorVisible(false);
		songTV.setBackground(null);
		songTV.setText(cardData.songName.toString());
		songTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardLayout.songFontSize);
		songTV.setTextColor(cardLayout.songFontColor);
		songTV.setPadding(0, 0, 0, 0);
		songTV.setFocusable(false);

		songParams.leftMargin = (int) (songRect.left * widthFactor);
		songParams.topMargin = (int) (songRect.top * heightFactor);

		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// RelativeLayout draws children in the order they are added. The avatar therefore sits
		// beneath the background image, and the three texts are drawn above it.
		if(cardData.senderPhotoUrl!=null) {
			frameLayout.addView(avatarView, photoParams);
		}
		frameLayout.addView(cardImage, backgroundParams);
		frameLayout.addView(userTV, userParams);
		frameLayout.addView(songTV, songParams);
		frameLayout.addView(titleTV, titleParams);


		// The dialog is dismissed only once every view has been added.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
	}


	private void initViews()
	{
		loadingDialog = new LoadingDialog(this);
		// The dialog returned here is the one kept, and the cancel listener is attached to it.
		loadingDialog = loadingDialog.showNewLoading(true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// The flag is set before finishing so that download callbacks arriving later drop
				// their results.
				cancelled = true;
				finish();
			}
		});

		// Created here but added to the frame only in layoutElements, after its bitmap is set.
		cardImage = new ImageView(this);
		cardImage.setAdjustViewBounds(true);
		cardImage.setScaleType(ImageView.ScaleType.FIT_XY);

		frameLayout = findViewById(R.id.frame);
		frameLayout.setOnClickListener(this);

		includeBar = findViewById(R.id.include_bar);
		// Fires on every layout pass, so layoutElements reads whatever bar height was last
		// measured when the download completes.
		includeBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				barHeight = includeBar.getHeight();
			}
		});

		titleView = findViewById(R.id.tvTitle);
		titleView.setText(cardLayout.name);

		backButton = findViewById(R.id.imgBack);
		doneButton = findViewById(R.id.imgDone);
		doneButton.setVisibility(View.GONE);

		backButton.setOnClickListener(this);
	}
	public static void launch(Activity context,Postcard postcard){
		// With no activity passed in, the current activity from AppUtils is used to start this
		// screen.
		if(context==null)context=AppUtils.getCurrentActivity();
		// The static fields must be set before the activity starts, because onCreate reads them at
		// once.
		cardLayout=postcard.card;
		cardSender=postcard.sender;
		cardData=postcard;
		Intent intent=new Intent(context,ShowCardActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id) {
			case R.id.imgBack:
				onBackPressed();
				break;
			case R.id.frame:
				// Clicks on the avatar arrive with the id imgAvatar, which no case handles, so
				// only taps on the frame itself open the player.
				PlayerActivity.startWithRecord(ShowCardActivity.this, cardData.record, null);
				break;
		}
	}
}

/*
 * Builds the row of interaction controls under a played recording: like, share, gift, special
 * message, CMH, sing-later and report buttons, plus a comment list and an animated first-gift
 * hint. Gift, special message and CMH clicks are handed to the owning RecorderView, which must be
 * attached with setPlayerPlaybackRecord before any of them is tapped. Like and unlike post to the
 * server, hiding the checkbox behind a spinner until the callback restores it and refreshes the
 * count. A Handler-driven runnable cycles the hint's three layers every 300 ms until the hint is
 * tapped or the view leaves the window.
 */
package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import app.dialog2.ShareMenuHelper;
import app.feedback.CommentListAdapter;
import app.feedback.PullExpandableListView;
import app.model2.BaseModel;
import app.model2.Playlist;
import app.model2.Record;
import app.model2.RewardConfig;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.ActivityOfAView;
import com.tortefen.mykara.assets.gifthistory.GiftHistoryActivity;
import com.tortefen.mykara.sendgift.GiftedListView;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.bumptech.glide.Glide;

import com.dd.plist.NSNumber;

import java.util.ArrayList;

public class PlaybackControlsView extends LinearLayout
{
	Activity	activity;
	Record record;
	CheckBox likeCheckBox;
    ProgressBar likeProgress;
	ImageView shareButton;
    ImageView singlaterButton;
	ImageView giftButton;
	ImageView specialMessageButton;
	ImageView cmhButton;
	/**
	 * Hint overlay for sending a gift; it stays visible only until it is first tapped.
	 */
	View       giftAnimView;

	/**
	 * Created lazily by scheduleAnimation, so null means the hint animation was never started and
	 * there is nothing to cancel.
	 */
	Handler handler;
	/**
	 * Index of the hint layer currently shown, kept in the range 0 to 2.
	 */
	int animIndex;

	/**
	 * Receives gift, special message and CMH clicks; it is called without a null check, so it must
	 * be set before those buttons are used.
	 */
	RecorderView playerRecordView;

	private PullExpandableListView commentList;

	/**
	 * Handed to the comment list: a track tap opens the gift flow, a user tap opens that user's
	 * gift history, and a list of gifts opens a full screen GiftedListView.
	 */
	public CommentListAdapter.ActionListener giftListener = new CommentListAdapter.ActionListener() {

		@Override
		public void onTrack(Record song) {
            playerRecordView.onGiftClicked();
		}

		@Override
		public void onUser(BaseModel user) {
            GiftHistoryActivity.start(activity, user);
		}

		@Override
		public void onUsers(final ArrayList<RewardConfig> gifts) {

            // The cast holds because the constructor passes an Activity to super.
            final Activity context = (Activity) getContext();

            ActivityOfAView.start(context.getString(R.string.sheet_gift).toUpperCase(), context, new ActivityOfAView.ResultCallback() {

                @Override
                public void onResult(int resultCode, Object data) {

                }

                @Override
                public void onAttached(final ActivityOfAView view) {
                    final GiftedListView giftedListView = new GiftedListView(view, gifts);

                    final ViewGroup viewGroup = (ViewGroup)view.getContentView();
                    viewGroup.addView(giftedListView);
                    // Only the third listener is given; it closes the gift list screen.
                    view.setTopBarButtons(null, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.finish();
                        }
                    });
                }
            });
        }
    };

    public PlaybackControlsView(final Activity activity, final Record record)
	{

		super(activity);

        this.record = record;
		this.activity = activity;

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.getLayoutInflater().inflate(R.layout.view_player_playback_subcontrols3, this);

		likeCheckBox = findViewById(R.id.button_player_interact_record_like);

		// Starting state comes from the current profile's followedIds, not from the server.
		likeCheckBox.setChecked(isLiked (record.getId()));
		likeCheckBox.setOnClickListener (new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // By the time onClick runs the checkbox has already toggled, so isChecked is the
                // state the user asked for; the spinner stays until likeRecord or unlikeRecord
                // restore the checkbox.
                likeCheckBox.setVisibility(View.GONE);
                likeProgress.setVisibility(View.VISIBLE);

                if (likeCheckBox.isChecked())
                    likeRecord (record);
				else
                    unlikeRecord (String.valueOf(PlaybackControlsView.this.record.getId()));
			}
		});

		// Found after the listener is set, which works because the listener only runs on a click
		// once the constructor has finished.
		likeProgress = findViewById(R.id.pbFLoading);

		updateLikeCount();

		shareButton = findViewById(R.id.button_player_interact_record_share);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showShareMenu(record);
			}
		});

		giftButton = findViewById(R.id.button_player_interact_record_gift);
		giftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playerRecordView.onGiftClicked();
			}
		});
		
		specialMessageButton = findViewById(R.id.button_player_interact_record_special_message);
		Glide.with(BaseApplication.getInstance()).asDrawable().load(R.drawable.player_button_special_message).into(specialMessageButton);
		specialMessageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playerRecordView.onSpecialMessage();
			}
		});
		
		
		cmhButton = findViewById(R.id.button_player_interact_record_cmh);
		Glide.with(BaseApplication.getInstance()).asDrawable().load(R.drawable.player_btn_cmh).into(cmhButton);
		cmhButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playerRecordView.onCmhClicked();
			}
		});

		giftAnimView = findViewById(R.id.button_send_gift_anim);
		// Shown only while the stored has_sent_agift value is 0; tapping stores 1 and saves the
		// file, so later instances hide the hint straight away.
		if (AppConfig.getConfigValue("has_sent_agift").intValue() == 0)
		{
			giftAnimView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppConfig.saveConfigValue(new NSNumber(1),"has_sent_agift");
					AppConfig.saveConfigFile();
					giftAnimView.setVisibility(View.GONE);
					// Stops the layer cycling so no runnable keeps posting after the hint is gone.
					if (handler != null)
						handler.removeCallbacks(animationRunnable);
					playerRecordView.onGiftClicked();;
				}
			});

			scheduleAnimation();
		}
		else
			giftAnimView.setVisibility(View.GONE);

		singlaterButton = findViewById(R.id.button_player_interact_record_singlater);
        singlaterButton.setOnClickListener (new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the record's song to the current profile's levelSettings playlist.
                Playlist playlist = AppConfig.getCurrentProfile().levelSettings;
                playlist.addSong(activity, record.song, new Playlist.ResultCallback() {
                    @Override
                    public void onResult(boolean success, String errorMsg) {
                        // A null errorMsg counts as success and shows add_singlater_success;
                        // otherwise errorMsg itself is shown.
                        if (errorMsg == null)
                            ToastHelper.showErrorToast(activity, activity.getString(R.string.add_singlater_success));
                        else
                            ToastHelper.showSuccessToast(activity, errorMsg);

                    }
                });
            }
        });

		final ImageView reportButton = findViewById(R.id.button_player_interact_record_report);
		reportButton.setOnClickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
                    ActivityFragmentCarrier.showReport(activity, record);
				}
			}
		);

        // The comment list fills the subcontent container, and gift actions inside it go through
        // giftListener.
        commentList = new PullExpandableListView(activity, record, false);
		ViewGroup container = ((ViewGroup) findViewById(R.id.view_player_playback_subcontent_list));
		container.addView(commentList);
        commentList.setOnSendGiftButtonListener(giftListener);
	}
	
	/**
	 * The dialog is kept so closeShareDialog can dismiss it later.
	 */
	private void showShareMenu (Record track) {
        ViewHolder bm = new ViewHolder(R.layout.menu_share);
		shareDialog = ShareMenuHelper.showShareSheet(activity, track, bm);
	}
    
    /**
     * Posts the like for track; on failure, or without a network, the checkbox is flipped back to
     * its state before the tap.
     */
    private void likeRecord (Record track)
    {
        if (NetworkUtils.isConnected(activity))
        {
            ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 1, track, new ServerApi2.ActionCallback2() {

                @Override
                public void onActionDone(SessionManager sessionManager, int api, BaseModel result, String error) {
                    if( error == null)
                    {
                        // keep the state chosen by the user
                        likeCheckBox.setChecked(likeCheckBox.isChecked());
                    }
                    else
                    {
                        ToastHelper.showSuccessToast(activity, error);
                        // Undoes the user's toggle so the checkbox again shows the state that was
                        // in effect before the failed request.
                        likeCheckBox.setChecked(!likeCheckBox.isChecked());
                    }
                    likeCheckBox.setVisibility(View.VISIBLE);
                    likeProgress.setVisibility(View.GONE);
                    updateLikeCount();
                }
            });
        }
        else
        {
            // Offline path: no request is made, the toggle is reverted at once and the count is
            // not refreshed.
            ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.internet_offline));
            likeCheckBox.setChecked(!likeCheckBox.isChecked());
            likeCheckBox.setVisibility(View.VISIBLE);
            likeProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as likeRecord but with a different action code, and it posts the record field; the
     * track_id argument is not read.
     */
    private void unlikeRecord (String track_id)
    {
        if (NetworkUtils.isConnected(activity))
        {
            ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 7, record, new ServerApi2.ActionCallback2() {

                @Override
                public void onActionDone(SessionManager sessionManager, int api, BaseModel result, String error) {
                    if( error == null)
                    {
                        // keep the state chosen by the user
                        likeCheckBox.setChecked(likeCheckBox.isChecked());
                    }
                    else
                    {
                        ToastHelper.showSuccessToast(activity, error);
                        likeCheckBox.setChecked(!likeCheckBox.isChecked());
                    }
                    likeCheckBox.setVisibility(VISIBLE);
                    likeProgress.setVisibility(View.GONE);
                    updateLikeCount();
                }
            });
        }
        else
        {
            ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.internet_offline));
            likeCheckBox.setChecked(!likeCheckBox.isChecked());
            likeCheckBox.setVisibility(VISIBLE);
            likeProgress.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Membership is checked against the current profile's followedIds list.
	 */
	private boolean isLiked (long id)
	{
		return AppConfig.getCurrentProfile().followedIds.contains(id);
	}

	/**
	 * Only redraws the existing adapter data; nothing is reloaded, and nothing happens if the list
	 * was never created.
	 */
	public void notifyCommentsChanged() {
		if(commentList != null) {
			CommentListAdapter adapter = (CommentListAdapter) commentList.getExpandableListAdapter();
			adapter.notifyDataSetChanged();
		}
	}
    
	DialogPlus shareDialog = null;
    
	/**
	 * Returns true only when a showing dialog was dismissed, so the caller can tell whether this
	 * call consumed the action; the reference is cleared either way.
	 */
	public boolean closeShareDialog ()
	{
		if (shareDialog != null && shareDialog.isShowing())
	    {
			shareDialog.dismiss();
			shareDialog = null;
			return true;
	    }
		else
		{
			shareDialog = null;
			return false;
		}
	}
    
    boolean busy = false;

	/**
	 * The first call creates the handler and resets animIndex to 0; later calls, including each
	 * run of animationRunnable, only post the next frame 300 ms ahead.
	 */
	void scheduleAnimation()
	{
		if (handler == null)
		{
			animIndex = 0;
			handler = new Handler();
		}

		int delay = 300;
		handler.postDelayed(animationRunnable, delay);
	}

	Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {
			// Pre-increment with wraparound: starting from 0 the layers shown are 1, 2, 0, 1 and
			// so on, exactly one VISIBLE and the other two INVISIBLE.
			if(++animIndex >=3)
				animIndex = 0;

			int[] layers = new int[] {R.id.button_send_gift_layer_0,R.id.button_send_gift_layer_1,R.id.button_send_gift_layer_2};
			for (int i=0;i<3;i++)
			{
				if (i== animIndex)
					giftAnimView.findViewById(layers[i]).setVisibility(View.VISIBLE);
				else
					giftAnimView.findViewById(layers[i]).setVisibility(View.INVISIBLE);
			}

			scheduleAnimation();
		}

	};

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Removes any pending frame before rescheduling so reattaching never leaves two frame
        // chains running at once.
        if (handler != null && giftAnimView.getVisibility() == View.VISIBLE)
        {
            handler.removeCallbacks(animationRunnable);
            scheduleAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels the pending frame so the chain stops while the view is off screen;
        // onAttachedToWindow restarts it if the hint is still visible.
        if (handler != null)
            handler.removeCallbacks(animationRunnable);
        super.onDetachedFromWindow();
    }

    public void refreshComments()
    {
        commentList.refreshAdapter();
    }

    /**
     * Reads record.likeCount each time and shows it through AppUtils.formatSize; it does not
     * change the count itself.
     */
    void updateLikeCount()
    {
        TextView likeCount = findViewById(R.id.playback_like_count);
        likeCount.setText(AppUtils.formatSize(record.likeCount));
    }

    public void setPlayerPlaybackRecord(RecorderView playerRecordView)
    {
        this.playerRecordView = playerRecordView;
    }

}

/*
 * Binds the buttons of a recorder control layout to a ControlPanelListener and shows progress,
 * loading and play, pause or record state on them. setProgress and setState may be called from any
 * thread: both post to a Handler created in the constructor, so the views are touched on that
 * thread's looper. In record mode, state 5 starts a blink loop that swaps the record icon until
 * stopBlink or a non-playing state ends it. The listener must be set before any button is tapped,
 * because the click handlers call it directly.
 */
package com.tortefen.mykara.recorder.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.AppHelper;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.viewlib.PlaybackProgressView;
import com.tortefen.mykara.recorder.viewlib.ViewCircleTheme;

public class RecordControlPanel implements OverlayView
{
	public interface ControlPanelListener
	{
		void onPlayToggle();

		void onMicOutput();

		void onMasterVolume();

		void onMicVolume();

		void onEffect();

		void onRecordTimeSync();

		void onPlaybackTimeSync();
	}

	View						timeSyncView;
	View						playButtonContainer;
	View						effectView;
	View						micView;
	View						loadingView;

	PlaybackProgressView		progressView;

	TextView					positionText;
	TextView					durationText;

	/**
	 * Last state applied by applyState; onPlayClicked reads it but never writes it.
	 */
	int state;
	/**
	 * One of the RecorderView MODE_ values; it decides between the record and pause icons and
	 * which time sync callback fires.
	 */
	int mode;

	/**
	 * Bound to the looper of the thread that builds the panel, which is where the posted updates
	 * run.
	 */
	Handler						handler;

	Context	context;

	ControlPanelListener		controlListener;

	public RecordControlPanel(Context act, View v, int mode)
	{
		context = act;
		this.mode = mode;
		playing = false;

		progressView = (PlaybackProgressView)v.findViewById(R.id.overlay_progress);
		progressView.setFillColor(0xffab241c);
		playButtonContainer = v.findViewById(R.id.recorder_control_play);
		playButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onPlayClicked();
			}
		});

		loadingView = v.findViewById(R.id.overlay_loading);
		positionText = (TextView)v.findViewById(R.id.overlay_progress_position);
		durationText = (TextView)v.findViewById(R.id.overlay_progress_duration);

		positionText.setVisibility(View.INVISIBLE);
		durationText.setVisibility(View.INVISIBLE);

		timeSyncView = v.findViewById(R.id.recorder_control_timesync_img);
		timeSyncView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onTimeSyncClicked();
			}
		});

		effectView = v.findViewById(R.id.recorder_control_effect);
		effectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onEffectClicked(v);
			}
		});

		micView = v.findViewById(R.id.recorder_control_micout);
		micView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onMicClicked(v);
			}
		});

		ViewCircleTheme micCircle = (ViewCircleTheme) micView.findViewById(R.id.recorder_control_micout_bg);
		micCircle.setFillColor(0xffffffff);

		View volumeButton = v.findViewById(R.id.recorder_control_mvol);
		volumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onMasterVolumeClicked();
			}
		});

		volumeButton = v.findViewById(R.id.recorder_control_mic_vol);
		volumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onMicVolumeClicked();
			}
		});

		handler = new Handler();
	}

	public void setControlListener(ControlPanelListener listener)
	{
		controlListener = listener;
	}

	/**
	 * The text is shown as minutes and zero-padded seconds, with position clamped to duration:
	 * position 62, duration 185 gives "1:02" and "3:05" and a progress of about 0.335. A duration
	 * of 0 or less shows "0:0" and empty progress.
	 */
	@Override
	public void setProgress(float p, float duration)
	{
		final float position = p;
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				// The time labels start INVISIBLE and are revealed by the first progress update.
				if (positionText.getVisibility() == View.INVISIBLE)
				{
					positionText.setVisibility(View.VISIBLE);
					durationText.setVisibility(View.VISIBLE);
				}

				if (duration > 0)
				{
					float progress = position / duration;
					progressView.setProgress(progress);

					String timeText = String.format("%d:%02d",(int)duration/60,(int)duration%60);
					durationText.setText(timeText);

					timeText = String.format("%d:%02d",((int)(position < duration?position:duration))/60,((int)(position < duration?position:duration))%60);
					positionText.setText(timeText);
				}
				else
				{
					positionText.setText("0:0");
					durationText.setText("0:0");
					progressView.setProgress(0);
				}
			}});
	}

	public PlaybackProgressView getProgressView()
	{
		return progressView;
	}

	@Override
	public void setState(int new_state)
	{
		final int new_state_final = new_state;
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				applyState(new_state_final);
			}});
	}

	void onEffectClicked(View view)
	{
		controlListener.onEffect();
	}

	void onMicClicked(View view)
	{
		controlListener.onMicOutput();
	}

	void onMicVolumeClicked()
	{
		controlListener.onMicVolume();
	}

	void onMasterVolumeClicked()
	{
		controlListener.onMasterVolume();
	}

	/**
	 * Sets the loading indicator and the play button icons for the new state, and starts or stops
	 * the record blink to match.
	 */
	void applyState(int new_state)
	{
		state = new_state;
		AppHelper.logError("State = " + state);

		// state 3 shows the loading indicator, state 5 the active playing state
		if (new_state == 3)
		{
			loadingView.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingView.setVisibility(View.INVISIBLE);

			if (new_state == 5)
			{
				if (mode == RecorderView.MODE_RECORD)
				{
					// recording
					View v = playButtonContainer.findViewById(R.id.recorder_control_play_img_record);
					v.setVisibility(View.VISIBLE);
					v = playButtonContainer.findViewById(R.id.recorder_control_play_img_play);
					v.setVisibility(View.INVISIBLE);
					v = playButtonContainer.findViewById(R.id.recorder_control_play_img_pause);
					v.setVisibility(View.INVISIBLE);

					// Must be true before scheduleBlink, otherwise the first blink run would stop
					// at once.
					playing = true;

					scheduleBlink();
				}
				else
				{
					View v = playButtonContainer.findViewById(R.id.recorder_control_play_img_record);
					v.setVisibility(View.INVISIBLE);
					v = playButtonContainer.findViewById(R.id.recorder_control_play_img_play);
					v.setVisibility(View.INVISIBLE);
					v = playButtonContainer.findViewById(R.id.recorder_control_play_img_pause);
					v.setVisibility(View.VISIBLE);

					// Non-record modes do not blink, so playing stays false.
					playing = false;
				}
			}
			else
			{
				View v = playButtonContainer.findViewById(R.id.recorder_control_play_img_record);
				v.setVisibility(View.INVISIBLE);
				v = playButtonContainer.findViewById(R.id.recorder_control_play_img_play);
				v.setVisibility(View.VISIBLE);
				v = playButtonContainer.findViewById(R.id.recorder_control_play_img_pause);
				v.setVisibility(View.INVISIBLE);

				stopBlink();
			}
		}
	}

	/**
	 * Guards against starting a second blink chain while one is already pending.
	 */
	boolean blinking = false;
	int		blinkFrame = 0;

	/**
	 * The first swap comes after 500 ms, then blinkRunnable repeats every 750 ms.
	 */
	void scheduleBlink()
	{
		if (!blinking)
		{
			blinking = true;
			handler.postDelayed(blinkRunnable, 500);
		}
	}

	/**
	 * Each run flips blinkFrame between 0 and 1 to alternate the two recording images; when
	 * playing is false it clears blinking and returns without reposting, so scheduleBlink can
	 * start a new chain later. If any exception is caught, no repost happens and the chain ends.
	 */
	Runnable blinkRunnable = new Runnable() {
		public void run() {

			try {
				if(!playing) {
					blinking = false;
					return;
				}

				ImageView image = (ImageView) playButtonContainer.findViewById(R.id.recorder_control_play_img_record);

				blinkFrame = 1 - blinkFrame;
				image.setImageResource(blinkFrame == 0 ? R.mipmap.recording : R.mipmap.recording2);

				handler.postDelayed(blinkRunnable, 750);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}

		}
	};

	public void pause()
	{
		stopBlink();
	}

	/**
	 * Clears both flags and the pending run, so a later state 5 starts a fresh blink chain.
	 */
	void stopBlink()
	{
		playing = false;
		blinking = false;
		handler.removeCallbacks(blinkRunnable);
	}

	@Override
	public int getState()
	{
		return state;
	}

	boolean playing;

	/**
	 * Ignored while the player overlay is visible. The icons are updated from the current state,
	 * where 5 leads to 6 and any other state leads to 5, but state itself is left unchanged and
	 * blinking is not started; both wait for the next setState.
	 */
	void onPlayClicked()
	{
		if (PlayerActivity.getInstance().isOverlayVisible())
			return;

		controlListener.onPlayToggle();
		int newState = state == 5 ? 6 : 5;

		if (newState == 5)
		{
			if (mode == RecorderView.MODE_RECORD)
			{
				// currently recording
				View v = playButtonContainer.findViewById(R.id.recorder_control_play_img_record);
				v.setVisibility(View.VISIBLE);
				v = playButtonContainer.findViewById(R.id.recorder_control_play_img_play);
				v.setVisibility(View.INVISIBLE);
				v = playButtonContainer.findViewById(R.id.recorder_control_play_img_pause);
				v.setVisibility(View.INVISIBLE);
			}
			else
			{
				View v = playButtonContainer.findViewById(R.id.recorder_control_play_img_record);
				v.setVisibility(View.INVISIBLE);
				v = playButtonContainer.findViewById(R.id.recorder_control_play_img_play);
				v.setVisibility(View.INVISIBLE);
				v = playButtonContainer.findViewById(R.id.recorder_control_play_img_pause);
				v.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			View v = playButtonContainer.findViewById(R.id.recorder_control_play_img_record);
			v.setVisibility(View.INVISIBLE);
			v = playButtonContainer.findViewById(R.id.recorder_control_play_img_play);
			v.setVisibility(View.VISIBLE);
			v = playButtonContainer.findViewById(R.id.recorder_control_play_img_pause);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Record mode reports record time sync; any other mode reports playback time sync.
	 */
	void onTimeSyncClicked()
	{
		if (mode == RecorderView.MODE_RECORD)
		{
			controlListener.onRecordTimeSync();
		}
		else
		{
			controlListener.onPlaybackTimeSync();
		}
	}
}

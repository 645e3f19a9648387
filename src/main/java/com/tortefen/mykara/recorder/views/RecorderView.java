/*
 * Abstract base for the player's recorder panels, holding the record, playback or edit mode and
 * the container, content and layer views that subclasses use. Subclasses must provide recording
 * start and stop, resource release and overlay show and hide. Every other hook does nothing or
 * returns a neutral default (false, 0 or null) unless a subclass overrides it.
 */
package com.tortefen.mykara.recorder.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.model.RecordItem;
import app.duet.DuetInfo;

import com.tortefen.mykara.cmh.MSCMHView;
import com.tortefen.mykara.recorder.PlayerActivity;

import java.lang.StringBuffer;

public abstract class RecorderView extends RecorderPanel
{
	public RecorderView(Context context)
	{
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setClickable(true);
	}

	/**
	 * Left at the default 0, so it differs from the three modes below.
	 */
	public static int	MODE_NONE;

	public static int	MODE_RECORD = 1;
	public static int	MODE_PLAYBACK = 2;
	public static int	MODE_EDIT = 3;

	public boolean isRecordMode()
	{
		return mode == MODE_RECORD;
	}

	public boolean isPlaybackMode()
	{
		return mode == MODE_PLAYBACK;
	}

	public boolean isEditMode()
	{
		return mode == MODE_EDIT;
	}

	/**
	 * The base version maps every offset to 0.
	 */
	public float toTimeOffset(float offset)
	{
		return 0;
	}

	ViewGroup			containerView;
	View				contentView;
	FrameLayout		overlayLayer;
	FrameLayout		backgroundLayer;

	int				mode;
	MSCMHView			cmhView;

	public abstract void		startRecording();

	public abstract void		stopRecording();

	public abstract void		releaseResources();

	public void					onSpecialMessage()
	{

	}

	public void onGiftClicked()
	{

	}

	public abstract void	showOverlay();

	public abstract void	hideOverlay();

	public boolean			isBusy()
	{
		return false;
	}

	public void				setVolume(float volume)
	{
	}

	void onPlayerReady(boolean b, final PlayerActivity act)
	{
	};

	public void setMuted(boolean muted)
	{
	}

	/**
	 * By default, no panel reports that it can exit.
	 */
	public boolean canExit()
	{
		return false;
	}

	public DuetInfo getEffectProperties()
	{
		return null;
	}

	@Override
	public int getOptionMenuResourceID()
	{
		return 0;
	}

	@Override
	public boolean onOptionItemSelected(int itemId)
	{
		return false;
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onCancelRequested()
	{
	}

	public RecordItem getUploadingRecord()
	{
		return null;
	}

	public void onCmhClicked()
	{

	}

	StringBuffer	logBuffer	= new StringBuffer();

}

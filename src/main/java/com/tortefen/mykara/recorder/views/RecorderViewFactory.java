/*
 * Creates the recorder panels for each player use, always with PlayerActivity.getInstance() as
 * context. Record, playback and edit panels are PlayerRecorderView instances given the matching
 * mode and prepared from the argument, while playlist playback uses RecordPlaybackView with its
 * playlist set.
 */
package com.tortefen.mykara.recorder.views;

import com.tortefen.mykara.recorder.PlayerActivity;

import app.event3.SuccessCallback;
import app.model.RecordItem;
import app.model2.Event;
import app.model2.Record;

import java.util.Vector;

public class RecorderViewFactory
{
	static RecorderViewFactory instance = null;

	/**
	 * Each construction replaces the shared instance, so the latest factory built is the one
	 * getInstance returns.
	 */
	public RecorderViewFactory()
	{
		instance = this;
	}

	/**
	 * Creates the factory on first use; the constructor stores the new object in instance.
	 */
	public static RecorderViewFactory getInstance() {
		if (instance == null)
			new RecorderViewFactory();

		return instance;
	}

	public RecorderView createRecordView(Record song)
	{
        PlayerRecorderView view = new PlayerRecorderView(PlayerActivity.getInstance(), RecorderView.MODE_RECORD);
        view.prepareRecording(song);
		return view;
	}

	public RecorderView createPlaybackView(RecordItem playbackRecord)
	{
        PlayerRecorderView view = new PlayerRecorderView(PlayerActivity.getInstance(), RecorderView.MODE_PLAYBACK);
        view.prepareUploadRecord(playbackRecord);
		return view;
	}

	public RecorderView createEditView(Record song)
	{
		PlayerRecorderView view =  new PlayerRecorderView(PlayerActivity.getInstance(), RecorderView.MODE_EDIT);
		view.prepareSongForRecording(song);
		return view;
	}

	public RecorderView createPlaylistView(Record record, Vector<Record> playlist, boolean isPk, Event pkEvent, SuccessCallback callback)
	{
		RecordPlaybackView playbackView = new RecordPlaybackView(PlayerActivity.getInstance(), record, isPk, pkEvent, callback);
		// The playlist is set after construction, so the view exists before it gets the list.
		playbackView.setPlaylist(playlist);
		return playbackView;
	}
}

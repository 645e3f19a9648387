/*
 * Plays back a recorded karaoke performance for one Record at a time: startPlayback builds the
 * players (a visual player, the karaoke vocal overlay and a backing-track player), registers them
 * with a PlaybackController and starts it. A 100 ms tick loop on uiHandler sends a one-time post
 * to the server, applies the saved vocal volume once, and raises or caps the backing-track volume
 * around the "silences" ranges held in session config. All players and the controller report
 * through playerListener. The master player's play and pause drive the controller, the
 * controller's own stop advances the playlist, and a timing-track error falls back to an
 * IFramePlayer. The view also hosts event voting with a 30-second countdown, gift sending and
 * rotating CMH messages; the constructor binds, startRecording starts, releaseResources and
 * hideOverlay pause and resume, and stopRecording plus showOverlay tear everything down.
 */
package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.norbezo.NorbeZoActivity;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.cmh.CreateCMHActivity;
import com.tortefen.mykara.cmh.MSCMHView;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.players.DirectVideoPlayer;
import com.tortefen.mykara.recorder.players.ViewSelfieVideo;
import com.tortefen.mykara.sendgift.SendGiftView;
import com.tortefen.mykara.sendspecialmess.SpecialMessageDialog;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.audio2.SuperpoweredAudioIO;
import app.avatar2.TransferItem;
import app.duet.DuetInfo;
import app.event.ValueHolder;
import app.event3.SuccessCallback;
import app.json.SafeJsonObject;
import app.model2.BaseModel;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.Event;
import app.model2.Record;
import app.model2.Playlist;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.ShopItem2;
import app.model2.ShowRequest;
import app.model2.ShowRequestManager;
import app.model2.UserProfile;
import com.tortefen.mykara.recorder.players.DirectLinkPlayer;
import app.playback.DirectPlayAudio;
import app.playback.PlaybackController;
import app.playback.PlaybackListener;
import app.playback.Player;
import app.playback.PlayerDirectVideo;
import app.playback.VirtualSelfiePlayer;
import v9.AppConfig;
import app.storage.MediaCache;
import app.system.AppUtils;
import app.util.TaggedRunnable;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.youtube.IFramePlayer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RecordPlaybackView extends RecorderView {
	/**
	 * Filled by setPlaylist with records that are unique by id; playNextRecord walks it in order
	 * and wraps from the last item back to the first.
	 */
	Vector<Record> playlist;
	/**
	 * Created in the constructor and set to null by stopRecording; once it is null, startPlayback
	 * returns at once and most other calls fail inside their catch blocks.
	 */
	PlaybackController playbackEngine;
	private CompositeDisposable disposables;
	/**
	 * Runs the tick loop and delayed playback steps. Setting it to null is what ends the loop,
	 * because scheduleTick posts nothing without a handler; hideOverlay and playNextRecord create
	 * a new one.
	 */
	Handler uiHandler;

	Record record;
	View playbackRootView;
	/**
	 * Position of secondaryPlayer at the previous tick; a jump of more than 3 s between ticks,
	 * such as after a seek, forces adjustVolume to run again.
	 */
	float lastElapsedTime;

	/**
	 * The visual player (selfie video, photo effect or virtual selfie); sizeLayoutForVideo checks
	 * its type.
	 */
	Player videoPlayer;
	/**
	 * The backing-track player whose position is checked against the silence ranges and whose
	 * volume adjustVolume sets; replaceWithIframe swaps it when it fails.
	 */
	Player timingPlayer;
	/**
	 * In every branch of startPlayback it points to the same object as timingPlayer; the karaoke
	 * overlay gets it as its audio callback.
	 */
	Player secondaryPlayer;
	/**
	 * Plays the recorded vocal from record.url, with the record's edit effects applied.
	 */
	SuperpoweredAudioIO karaokeOverlay;
	/**
	 * The player whose onPlaying and onPaused callbacks resume and pause the whole controller.
	 */
	Player masterPlayer;

	boolean isPlaying = false;
	/**
	 * Set the first time tickPlayback sends the post; nothing in this class sets it back to false,
	 * so each view instance sends it at most once.
	 */
	boolean ratingPrompted = false;
	boolean mediaReady = false;
	private boolean isEventVote = false;

	int playerWidth;
	int playerHeight;
	/**
	 * True after adjustVolume leaves the music at its full target volume for a silence range,
	 * false after it caps the volume while the vocal is heard.
	 */
	boolean volumeDucked;
	/**
	 * Non-null while the gift sheet exists; its dismiss listener sets it back to null, and
	 * onPlaybackEnded waits to advance while it is set.
	 */
	Dialog giftDialog;

	/**
	 * The one listener given to every player and to the controller; each callback compares the
	 * reporting object by identity with playbackEngine, masterPlayer, timingPlayer or
	 * secondaryPlayer to decide what to do.
	 */
	PlaybackListener playerListener = new PlaybackListener() {
		@Override
		public void onBuffering(Object player) {
			String name = ((Player) player).name();
			AppHelper.logError("IPlayerListener:" + name + " onBuffered");
		}

		@Override
		public void onReady(Object player) {
			String name = ((Player) player).name();
			AppHelper.logError("IPlayerListener:" + name + " onBuffering");
		}

		@Override
		public void onSyncComplete() {
			try {
				// Adds the record's song to the current profile's level settings. A null message
				// shows the add_singlater_success text, otherwise the callback's message is shown;
				// any exception is only printed.
				AppConfig.getCurrentProfile().levelSettings.addSong(activity, record.song, new Playlist.ResultCallback() {
					@Override
					public void onResult(boolean success, String msg) {
						if (msg == null) {
							ToastHelper.showErrorToast(activity, activity.getString(R.string.add_singlater_success));
						} else {
							ToastHelper.showSuccessToast(activity, msg);
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStopped(Object player) {
			String name = ((Player) player).name();
			AppHelper.logError("IPlayerListener:" + name + " onPlayerEnded");
			// Only the controller's own stop counts as the end of playback; a single player
			// stopping is just logged.
			if (player == playbackEngine) {
				onPlaybackEnded();
			}
		}

		@Override
		public void onPlaying(Object player) {
			String name = ((Player) player).name();
			AppHelper.logError("IPlayerListener:" + name + " onStartPlaying");
			// When the master starts, the controller gets a sync window of (5, 300) and is resumed
			// so the other players follow it. A null voteHandler means the countdown was stopped
			// by a pause or has finished. A new handler is made only for an event vote still under
			// 30 s; otherwise startVoteCountdown finds no handler and does nothing.
			if (player == masterPlayer) {
				playbackEngine.setSyncWindow(5, 300);
				playbackEngine.resume();
				if (voteHandler == null) {
					if (isEventVote) {
						if (voteSeconds < 30) voteHandler = new Handler();
					}
					startVoteCountdown();
				}
			}

			// Music volume is applied as soon as the timing track plays and once more 500 ms
			// later. getHandler() is null while the view is detached, and then the second pass is
			// skipped.
			if (player == timingPlayer) {
				adjustVolume();
				if (getHandler() != null) {
					getHandler().postDelayed(new TaggedRunnable("viewPlayback1", new Runnable() {
						@Override
						public void run() {
							adjustVolume();
						}
					}), 500);
				}
			}
		}

		@Override
		public void onTrackToggled(Object player, boolean isPlay) {

		}

		@Override
		public void onPaused(Object player) {
			String name = ((Player) player).name();
			AppHelper.logError("IPlayerListener:" + name + " onPlayerPause");
			// Pausing the master pauses the whole controller. Clearing voteHandler ends the
			// countdown chain: the runnable already posted still counts one more second, then
			// finds no handler.
			if (player == masterPlayer) {
				try {
					if (playbackEngine != null) {
						playbackEngine.pause();
						voteHandler = null;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPositionChanged(Object player, double position) {
			String name = ((Player) player).name();
			AppHelper.logError("IPlayerListener:" + name + " onSeekTo");
		}

		@Override
		public void onFinished() {
			// Opens the record's detail screen through the activity/fragment carrier.
			ActivityFragmentCarrier.openRecordDetail(activity, record);
		}

		@Override
		public void onError(Object player, final String message) {
			// Only errors from the master or secondary player are handled, on the UI thread. For
			// the timing player the CMH banner is hidden and an IFramePlayer fallback is tried; if
			// that is not done, or it returns false, an error dialog is shown.
			if (player == masterPlayer || player == secondaryPlayer) {
				activity.runOnUiThread(new TaggedRunnable("viewPlayback0", new Runnable() {
					@Override
					public void run() {
						boolean errorHandled = false;
						try {
							if (player == timingPlayer) {
								cmhView.setVisibility(View.GONE);
								errorHandled = replaceWithIframe(timingPlayer);
							}
							if (!errorHandled) showErrorDialog(message);
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}));
			}
		}
	};
	/**
	 * Back from the overlay controls shuts down the hosting PlayerActivity.
	 */
	OverlayController.BackListener onPlaybackClosed = new OverlayController.BackListener() {
		@Override
		public void onBack() {
			try {
				((PlayerActivity) activity).shutdown();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Overlay controls of the current master player. It is replaced on each startPlayback and on
	 * the iframe fallback, and handed to the controller with setOverlayView.
	 */
	OverlayController renderer = null;


	/**
	 * Stops the controller first, ignoring any failure including a null engine. With an activity,
	 * it shows a dialog whose dismissal shuts the player activity down; a null message shows
	 * "Internal error!". Without an activity it tears playback down directly.
	 */
	void showErrorDialog(final String message) {
		try {
			playbackEngine.stop();
		} catch (Throwable ignored) {
		}
		if (activity != null) {
			activity.runOnUiThread(new TaggedRunnable("viewPlayback3", new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle("");
						dialog.setMessage(message == null ? "Internal error!" : message);
						dialog.setNegativeButton(activity.getResources().getString(R.string.action_close), null);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								PlayerActivity.getInstance().shutdown();
							}
						});
						dialog.show();
					} catch (Throwable ignored) {
					}
				}
			}));

		} else {
			try {
				stopRecording();
				showOverlay();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Empty hook, called before starting playback and from setMuted.
	 */
	void onPrepare() {
	}

	/**
	 * Swaps a failed timing player for an IFramePlayer that plays record.song.source from 0. A
	 * player that is already an IFramePlayer is not replaced again, so its errors reach the error
	 * dialog. Returns true once the new player is registered, and false on any exception.
	 */
	boolean replaceWithIframe(Player player) {
		AppHelper.logError("playback iframe");
		try {
			if (player instanceof IFramePlayer)
				return false;

			Player newPlayer;
			// The failed player is destroyed and removed from the controller before its
			// replacement is added, so the controller never syncs both.
			player.destroy();
			playbackEngine.removePlayer(player);

			// replace the failed player with an iframe player
			if (overlayActive)
			{
				FrameLayout master = (FrameLayout) findViewById(R.id.master_video);
				FrameLayout overlay = (FrameLayout) findViewById(R.id.overlay_video);
				newPlayer = new IFramePlayer(overlay, activity, playerListener);
				((IFramePlayer) newPlayer).playVideo(record.song.source, 0);
			} else {
				// With no overlay, the iframe fills master_video and becomes the master itself. It
				// gets its own overlay controls, sized in dp from the pixel size chosen earlier by
				// sizeLayout*.
				FrameLayout master = (FrameLayout) findViewById(R.id.master_video);
				newPlayer = new IFramePlayer(master, activity, playerListener);
				((IFramePlayer) newPlayer).createOverlay();
				((IFramePlayer) newPlayer).setScreenSize(
						(int) AppUtils.pxToDp(playerWidth, activity),
						(int) AppUtils.pxToDp(playerHeight, activity)
				);
				((IFramePlayer) newPlayer).playVideo(record.song.source, 0);

				renderer = ((IFramePlayer) newPlayer).getOverlay();
				renderer.setSeekable(true, new OverlayController.SeekListener() {
					@Override
					public void onSeek(float fraction) {
						seekToFraction(fraction);
					}
				});

				overlayActive = false;
				masterPlayer = newPlayer;

				if (renderer != null) {
					renderer.enableSingButtons();
					renderer.setTitleText(record.name);
					renderer.backListener = onPlaybackClosed;
					playbackEngine.setOverlayView(renderer);
				}
			}
			// In both cases the new player is the timing and secondary player and is added with
			// the timing flag, as in startPlayback.
			timingPlayer = newPlayer;
			secondaryPlayer = newPlayer;
			playbackEngine.addPlayer(newPlayer, true);

			// The karaoke overlay is pointed at the new player so the vocal follows the
			// replacement track.
			if (karaokeOverlay != null) karaokeOverlay.setAudioCallback(timingPlayer);

			return true;

		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Reschedules first, so an exception later in this body, which is swallowed, cannot end the
	 * 100 ms loop. The work runs only while the controller is running.
	 */
	void tickPlayback() {
		scheduleTick();
		try {
			if (playbackEngine.isRunning()) {
				float playbackTime = playbackEngine.getElapsedTimeInSeconds();
				float duration = playbackEngine.getDurationInSeconds();

				// Fires once, after 30 s of playback or on the first running tick of a record
				// shorter than 30 s. For example, a 20 s record fires at once, and a 3-minute one
				// when elapsed time reaches 30. The server reply is ignored.
				if (!ratingPrompted && (playbackTime >= 30 || duration < 30)) {
					ratingPrompted = true;
					ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 5, record, new ServerApi2.ActionCallback2() {
						@Override
						public void onActionDone(SessionManager mgr, int code, BaseModel result, String message) {
						}
					});
				}

				onTick(playbackTime, duration);
				// startPlayback clears set_volume0. The first tick past 1.5 s sets it again and
				// pushes the saved vocal_volume to bridge property 12, so this runs once per
				// start.
				if (!AppConfig.getSessionConfig().readFlag("set_volume0")) {
					if (playbackTime > 1.5f) {
						AppHelper.logError("adjust custom volume");
						AppConfig.getSessionConfig().putBoolean(true, "set_volume0");

						BridgeToSuperpowered.setProperty(12, AppConfig.getLocalConfig().readFloat("vocal_volume"));
					}
				}


				// Volume is recomputed when the secondary player jumped more than 3 s since the
				// last tick, or when the silence state disagrees with volumeDucked. For example,
				// volumeDucked true while the vocal resumes (inSilence false) forces a change.
				float[] range = {0, 0};
				boolean inSilence = isInSilence(range);
				boolean changeVolume = Math.abs(secondaryPlayer.getElapsedTimeInSeconds() - lastElapsedTime) > 3;
				if (volumeDucked && !inSilence || !volumeDucked && inSilence)
					changeVolume = true;

				lastElapsedTime = secondaryPlayer.getElapsedTimeInSeconds();

				if (changeVolume)
					adjustVolume();

				// Full music is enabled only inside a silence range wider than 2.5 s. A silence
				// with begin 10 and end 14 becomes the range 10..12.3 (end minus 0.7, then minus
				// 1), which is 2.3 wide, so full music stays off.
				if (range[1] - range[0] > 2.5)
					BridgeToSuperpowered.getInstance().setIsFullMusic(inSilence);
				else
					BridgeToSuperpowered.getInstance().setIsFullMusic(false);

			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Finds the vocal section that holds the timing player's position: the span from the previous
	 * silence's adjusted end to the next silence's begin. Entries are walked in list order. The
	 * range stays 0..0 inside a silence, after the last one, or with no data. For example,
	 * silences [5,10] and [20,30] at time 12 give 9.3..20.
	 */
	void getSilenceRange(float[] range) {
		range[0] = 0;
		range[1] = 0;
		if (timingPlayer == null)
			return;

		// The list comes from session config; the constructor removes it, so ranges from an
		// earlier record do not apply.
		ArrayList<SafeJsonObject> silences = (ArrayList<SafeJsonObject>) AppConfig.getSessionConfig().readValue("silences");
		float time = timingPlayer.getElapsedTimeInSeconds();
		if (silences != null && silences.size() > 0) {
			float prevEnd = 0;
			for (SafeJsonObject silence : silences) {
				float begin = silence.readFloat("begin");
				float end = silence.readFloat("end") - 0.7f;
				if (prevEnd <= time && time < begin) {
					range[0] = prevEnd;
					range[1] = begin;
					break;
				}

				prevEnd = end;
			}
		}
	}

	/**
	 * True while the timing player's position lies in [begin, end - 0.7) of any silence entry; the
	 * optional range receives begin and end - 1 of that entry. With no silence data, only the
	 * first 2 seconds count as silence.
	 */
	boolean isInSilence(float[] range) {
		if (timingPlayer == null)
			return false;

		ArrayList<SafeJsonObject> silences = (ArrayList<SafeJsonObject>) AppConfig.getSessionConfig().readValue("silences");
		float time = timingPlayer.getElapsedTimeInSeconds();
		if (silences != null && silences.size() > 0) {
			for (SafeJsonObject silence : silences) {
				float begin = silence.readFloat("begin");
				float end = silence.readFloat("end") - 0.7f;
				if (time >= begin && time < end) {
					// is silence
					if (range != null) {
						range[0] = begin;
						range[1] = end - 1;
					}
					return true;
				}
			}
			return false;
		} else
			return time < 2;
	}

	/**
	 * Target music volume is DuetInfo.musicVolume times a config factor. When the session
	 * "headset" flag is false, vol_music_unplugged_headset (default 0.9) is used, otherwise
	 * vol_music_plugged_headset (default 1.0), and a stored 0 counts as missing. For example,
	 * musicVolume 0.8 with the flag false gives 0.72. Outside silences the value is capped at
	 * AppConfig.scaleVolume(target).
	 */
	void adjustVolume() {
		try {
			DuetInfo duetInfo = new DuetInfo(record.editEffect);
			float baseVolume = duetInfo.musicVolume;
			double headsetMusicLevel = AppUtils.getFloat(AppConfig.getKConfig(), "vol_music_unplugged_headset", 0.9f);
			if (headsetMusicLevel == 0) headsetMusicLevel = 0.9f;
			double speakerMusicLevel = AppUtils.getFloat(AppConfig.getKConfig(), "vol_music_plugged_headset", 1.0f);
			if (speakerMusicLevel == 0) speakerMusicLevel = 1.0;
			float targetVolume;
			if (!AppConfig.getSessionConfig().readFlag("headset"))
				targetVolume = (float) (baseVolume * headsetMusicLevel);
			else
				targetVolume = (float) (baseVolume * speakerMusicLevel);
			double volumeLimit = AppConfig.scaleVolume(targetVolume);
			float[] silenceRange = {0, 0};
			boolean isSilence = isInSilence(null);
			getSilenceRange(silenceRange);

			boolean setDown = false;

			// If the music is already up and the vocal section ahead is shorter than 3 s, setDown
			// stays false, so the music is not capped for a brief gap. In every other case the
			// volume is capped whenever the position is not in a silence.
			if (volumeDucked && !isSilence && silenceRange[1] - silenceRange[0] < 3)
				;
			else
				setDown = !isSilence;
			if (setDown) {
				if (targetVolume > volumeLimit) targetVolume = (float) volumeLimit;
				volumeDucked = false;
				AppHelper.logError(String.format("set youtube volume DOWN: %.2f at time: %.2f", targetVolume, timingPlayer.getElapsedTimeInSeconds()));
			} else {
				// Past the first 3 s of an already raised state, only the flag update and log are
				// skipped; the full target is still applied below.
				if (volumeDucked && secondaryPlayer.getElapsedTimeInSeconds() > 3)
					;
				else {
					volumeDucked = true;
					AppHelper.logError(String.format("set youtube volume UP: %.2f at time: %.2f", targetVolume, timingPlayer.getElapsedTimeInSeconds()));
				}
			}
			// Only these three player types get a volume; any other timing player keeps its own
			// level.
			if (timingPlayer instanceof IFramePlayer) {
				((IFramePlayer) timingPlayer).setVolume(targetVolume);
			} else if (timingPlayer instanceof DirectLinkPlayer)
				((DirectLinkPlayer) timingPlayer).setVolume(targetVolume);
			else if (timingPlayer instanceof DirectPlayAudio) {
				((DirectPlayAudio) timingPlayer).setVolume(targetVolume);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setMuted(boolean muted) {
		onPrepare();
		adjustVolume();
		if (karaokeOverlay != null)
			karaokeOverlay.setupVolume();
	}

	/**
	 * After 100 ms it moves to the next playlist record, wrapping around. For example, with 3
	 * items and the current at index 2, index becomes 3 and then 0. The layout is re-inflated
	 * because the next record may need the other layout, and setRecord plus startPlayback follow
	 * 250 ms later. With no playlist, or when the record is not in it, the same record starts
	 * again.
	 */
	void playNextRecord() {
		// stopRecording may have cleared uiHandler, so one is created before posting.
		if (uiHandler == null) uiHandler = new Handler();
		uiHandler.postDelayed(new TaggedRunnable("viewPlayback2", new Runnable() {
			@Override
			public void run() {
				try {
					// find the current song in the playlist and play the next item
					boolean autoplay = true;
					if (playlist != null && playlist.size() > 0) {
						int index = playlist.indexOf(record);
						if (index >= 0) {
							index += 1;
							if (index >= playlist.size()) index = 0;
							record = playlist.elementAt(index);
							// change view for new song
							inflateLayout(false);
						} else
							autoplay = false;
					} else
						autoplay = false;

					if (autoplay) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setRecord(record);
								startPlayback();
							}
						}, 250);
					} else
						startPlayback();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}), 100);
	}

	/**
	 * Clears the silence data, discards a stale cached copy of the audio, inflates the layout,
	 * creates the controller, binds the record info or vote panel, registers for EventBus and
	 * starts the tick loop. Playback itself waits for startRecording.
	 */
	public RecordPlaybackView(Activity activity, Record record, boolean isEventVote, Event event, SuccessCallback successCallback) {
		super(activity);

		this.playerActivity = (PlayerActivity) activity;
		this.record = record;
		AppConfig.getSessionConfig().remove("silences");

		// drop the cached file when the remote record is newer
		if (MediaCache.hasCachedFile(record.url)) {
			try {
				long remoteFileDate = record.audioTime;
				String localName = MediaCache.findCachedPathAbove(record.url, MediaCache.maxBufferSize);
				File file = new File(localName);
				long localFileExpired = file.lastModified() / 1000;
				if (remoteFileDate > localFileExpired)
				{
					file.delete();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		this.activity = activity;

		AppHelper.logError("playing record: " + record.getId());
		if (record.url != null)
			AppHelper.logError("playing record URL: " + record.url);
		if (record.selfieUrl != null)
			AppHelper.logError("playing record SelfieURL: " + record.selfieUrl);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		inflateLayout(true);

		// mode and display mode start as MODE_NONE, and contentView null tells bindRecord there is
		// no earlier panel to remove.
		contentView = null;
		mode = MODE_NONE;
		playbackEngine = new PlaybackController(playerListener);
		playbackEngine.setDisplayMode(MODE_NONE);
		uiHandler = new Handler();

		bindRecord(record, isEventVote, event, successCallback);

		// The check avoids a second registration, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// The loop starts before playback does; tickPlayback does nothing until the controller
		// reports it is running.
		scheduleTick();
	}

	@Override
	protected void finalize() throws Throwable {
		AppHelper.logError("----Playback Record released");
		super.finalize();
	}

	public void setActivity(PlayerActivity a) {
		activity = a;
	}

	/**
	 * Remembers whether playback was running, then pauses and stops the tick loop, the countdown
	 * and CMH timers.
	 */
	public void onActivityPaused(Activity a) {
		if (activity == a) {
			wasPlayingBeforePause = playbackEngine.isRunning();
			releaseResources();
		}
	}

	/**
	 * Resumes through hideOverlay only if playback was running at pause; otherwise uiHandler stays
	 * null and the tick loop stays off until something restarts it.
	 */
	public void onActivityResumed(Activity a) {
		if (activity == a) {
			if (wasPlayingBeforePause) {
				wasPlayingBeforePause = false;
				hideOverlay();
			}
		}
	}

	private Handler voteHandler;
	/**
	 * Seconds counted by startVoteCountdown while the countdown runs; at 30 the vote button is
	 * enabled.
	 */
	private int voteSeconds;
	private TextView voteButton, voteHintView;

	@Override
	public int getOptionMenuResourceID() {
		return R.menu.menu_player_playback;
	}

	@Override
	public boolean onOptionItemSelected(int itemId) {
		if (itemId == R.id.action_close_player) {
			PlayerActivity.getInstance().shutdown();
			return true;
		}
		return false;
	}

	/**
	 * Back first closes an open share dialog. If the requested orientation is 0
	 * (SCREEN_ORIENTATION_LANDSCAPE), it returns to portrait instead of leaving; otherwise back is
	 * not consumed.
	 */
	@Override
	public boolean consumesBack() {
		if (recordInfoPanel != null && recordInfoPanel.closeShareDialog()) {
			return true;
		}
		if (activity.getRequestedOrientation() == 0) {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		}
		return false;
	}

	void openEarnBeans() {
		// Opens the earn screen with activity_type 0 and the user's current exps.
		Intent norbezo_intent = new Intent(getContext(), NorbeZoActivity.class);
		norbezo_intent.putExtra("activity_type", 0);
		norbezo_intent.putExtra("exp_value", AppConfig.getCurrentProfile().user.exps);
		getContext().startActivity(norbezo_intent);
	}

	void openPurchaseDiamond() {
		Intent purchase_intent = new Intent(getContext(), PurchaseDiamondActivity.class);
		getContext().startActivity(purchase_intent);
	}

	void onTick(float elapsedTime, float duration) {
	}

	/**
	 * Each run, posted every 1000 ms on voteHandler, adds one second and posts the next run. At 30
	 * it enables the button and clears the handler, so the recursive call then posts nothing. A
	 * cleared handler from a pause ends the chain too, and a later restart continues from the
	 * saved count, for example from 12.
	 */
	void startVoteCountdown() {
		if (voteHandler != null)
			voteHandler.postDelayed(new TaggedRunnable("viewPlayback7", new Runnable() {
				@Override
				public void run() {
					voteSeconds += 1;
					if (voteSeconds >= 30) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								voteButton.setEnabled(true);
								voteHintView.setText(activity.getString(R.string.vote_for_record));
							}
						});
						voteHandler = null;
					}
					startVoteCountdown();
				}
			}), 1000);
	}

	private boolean hasSelfieVideo() {
		return record.hasSelfie();
	}

	/**
	 * Posts one tick 100 ms ahead; with uiHandler null nothing is posted, which is how the loop
	 * ends.
	 */
	void scheduleTick() {
		if (uiHandler != null) {
			uiHandler.postDelayed(new TaggedRunnable("viewPlaybackNextOnTick", new Runnable() {
				@Override
				public void run() {
					tickPlayback();
				}
			}), 100);
		}
	}

	@Subscribe
	public void onEvent(ValueHolder event) {
		if (event.number == 16) {
			try {
				recordInfoPanel.refreshComments();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * play_effect from the record's editEffect JSON; if parsing fails it keeps its previous value,
	 * 0 at first.
	 */
	int playEffectId;

	void inflateLayout(boolean firstTime) {
		try {
			playEffectId = SafeJsonObject.fromJsonString(record.editEffect).readInt("play_effect");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		int layoutId = R.layout.view_player_playback;
		// The selfie layout is used for songs whose type is not 2 that have a play effect, or a
		// selfie on a song that is not a URL.
		if (record.song.type != 2 && (playEffectId > 0 || record.hasSelfie() && !record.song.isUrl())) {
			layoutId = R.layout.view_player_playback_selfie;
		}
		// The first call inflates straight into this view. Later calls replace the playbackRoot
		// child with a fresh inflation set to fill the view (-1 is MATCH_PARENT).
		if (firstTime) {
			LayoutInflater.from(activity).inflate(layoutId, this);
		} else {
			removeView(playbackRootView = findViewById(R.id.playbackRoot));
			addView(playbackRootView = LayoutInflater.from(activity).inflate(layoutId, null));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playbackRootView.getLayoutParams();
			lp.width = -1;
			lp.height = -1;
			playbackRootView.setLayoutParams(lp);
		}
		// backgroundLayer is looked up again because it belongs to the layout just inflated.
		backgroundLayer = (FrameLayout) findViewById(R.id.frame_player_info);
	}

	/**
	 * Rebuilds the playlist from TransferItem entries only, resolving each to a Record. Duplicates
	 * by id, master records and records with type6 other than 0 are skipped. A null argument
	 * leaves an empty list, so playNextRecord then replays the current record.
	 */
	public void setPlaylist(Vector playlist) {
		this.playlist = new Vector<Record>();
		if (playlist == null)
			return;
		for (Object item : playlist) {
			if (item instanceof TransferItem) {
				TransferItem transferItem = (TransferItem) item;
				Record record = transferItem.resolveDetail();
				if (record != null) {
					// add only once
					boolean hasAdded = false;
					for (Record s : this.playlist) {
						if (s.getId() == record.getId())
							hasAdded = true;
					}

					if (!hasAdded && !record.isMaster && record.type6 == 0) {
						this.playlist.add(record);
					}
				}
			}
		}
	}

	/**
	 * Rebinds for normal (non-vote) playback with no event or callback.
	 */
	public void setRecord(Record record) {
		bindRecord(record, false, null, null);
	}

	/**
	 * Stores the record and mode, removes the old content view, then adds either the playback
	 * controls panel or the event vote panel to backgroundLayer. Vote mode needs both event and
	 * record; otherwise only an error toast is shown.
	 */
	public void bindRecord(final Record record, boolean isEventVote, Event event, SuccessCallback successCallback) {
		this.record = record;
		this.isEventVote = isEventVote;
		PlaybackControlsView recordInfo;
		if (contentView != null) {
			backgroundLayer.removeView(contentView);
			contentView = null;
		}
		if (!isEventVote) {
			recordInfo = new PlaybackControlsView(activity, this.record);
			recordInfoPanel = recordInfo;
			this.backgroundLayer.addView(recordInfo);
			recordInfoPanel.setPlayerPlaybackRecord(this);
		} else if (event != null && record != null) {
			// The count restarts at 0 with a fresh handler, so the vote button stays disabled
			// until 30 s of countdown have run.
			voteSeconds = 0;
			voteHandler = new Handler();// so that it can countdown
			View voteView = LayoutInflater.from(activity).inflate(R.layout.event_vote_view, null);
			this.backgroundLayer.addView(voteView);
			voteButton = (TextView) voteView.findViewById(R.id.btn_vote);
			RatingBar rateBar = (RatingBar) voteView.findViewById(R.id.rate_bar_event);
			voteHintView = (TextView) voteView.findViewById(R.id.tv_vote_after_30s);
			// The stars are tinted with the theme's colorPrimary, or 0x5AC7DA when it is not set,
			// across all three layers of the rating bar's progress drawable.
			int[] attrs = new int[]{R.attr.colorPrimary};
			TypedArray ta = activity.obtainStyledAttributes(attrs);
			int color = ta.getColor(0, 0x5AC7DA);
			ta.recycle();
			LayerDrawable stars = (LayerDrawable) rateBar.getProgressDrawable();
			stars.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			stars.getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			stars.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

			voteHintView.setText(activity.getString(R.string.vote_after_30s));

			voteButton.setEnabled(false);
			voteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The rating is truncated to an int; 0 asks the user to rate instead of
					// submitting.
					if ((int) rateBar.getRating() > 0) {
						submitVote(event, record, (int) rateBar.getRating(), successCallback);
					} else {
						ToastHelper.showSuccessToast(activity, activity.getString(R.string.plz_rate_record));
					}
				}
			});
			startVoteCountdown();
		} else
			ToastHelper.showSuccessToast(activity, "Error occurred");
	}

	/**
	 * Asks to confirm the star count, then sends it with the button disabled. A null server
	 * message means success: the player closes and the callback runs. Any other message is shown
	 * and the button is enabled again.
	 */
	private void submitVote(Event event, Record record, int rate, final SuccessCallback successCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.rating);
		builder.setMessage(String.format(activity.getString(R.string.vote_for_song), rate));
		builder.setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				voteButton.setEnabled(false);
				ServerApi2.sendEventStarsRequest(activity, event, record, rate, new ServerApi2.TextCallback() {
					@Override
					public void onMessage(String message) {
						if (message == null) {
							PlayerActivity.getInstance().shutdown();
							successCallback.onSuccess();
						} else {
							ToastHelper.showSuccessToast(activity, message);
							voteButton.setEnabled(true);
							voteHintView.setText(activity.getString(R.string.vote_for_record));
						}
					}
				});
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void startRecording() {
		// Playback starts 200 ms later on a new Handler, so it runs even when uiHandler has been
		// cleared.
		onPrepare();
		new Handler().postDelayed(new TaggedRunnable("viewPlayback4", new Runnable() {
			@Override
			public void run() {
				try {
					startPlayback();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}), 200);

	}

	boolean wasPlayingBeforePause;

	@Override
	public void onCmhClicked() {
		activity.startActivity(new Intent(activity, CreateCMHActivity.class));
	}

	/**
	 * Shows the manager's next request if the view is not detached, otherwise hides the banner;
	 * showCmhMessage calls back here when each message's time is up, which forms the rotation.
	 */
	private void refreshCmhMessage() {
		ShowRequest showRequest = ShowRequestManager.getInstance().getNextRequest();
		if (showRequest != null && !isDetached)
			showCmhMessage(showRequest);
		else
			cmhView.setVisibility(View.GONE);
	}

	/**
	 * Clearing disposables cancels the previous timer, so one message timer runs at a time.
	 * intervalRange(0, 1, ...) emits once, after showInSeconds; for example 8 gives 8000 ms. It
	 * relies on disposables already being created by loadCmhMessages.
	 */
	private void showCmhMessage(ShowRequest showRequest) {
		disposables.clear();
		int duration = showRequest.showInSeconds;
		// refresh the message once it has been shown for its duration
		disposables.add(Observable.intervalRange(0L,
				1L,
				duration * 1000,
				duration * 1000,
				TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Long>() {
					@Override
					public void accept(Long time) throws Exception {
						refreshCmhMessage();
					}
				}));

		cmhView.setVisibility(View.VISIBLE);
		cmhView.bindMessage(activity, showRequest, true);
	}

	private boolean isCmhEnabled() {
		return true;
	}

	/**
	 * Creates the disposable set on first use and cancels any running timer. Requests load only
	 * when the profile can use the feature and the view is not detached; otherwise the banner is
	 * hidden.
	 */
	private void loadCmhMessages() {
		if (disposables == null) {
			disposables = new CompositeDisposable();
		}
		disposables.clear();
		if (AppConfig.getCurrentProfile().canUseFeature() && isCmhEnabled() && !isDetached) {
			ShowRequestManager.getInstance().loadRequests(activity, hasSelfieVideo(), new ShowRequestManager.ShowRequestCallback() {
				@Override
				public void onLoaded(ArrayList<ShowRequest> requests) {
					refreshCmhMessage();
				}

				@Override
				public void onError(String message) {
					Log.d("ViewPlayerPlayback", "onLoadedFail: MessageCMH");
				}
			});
		} else
			cmhView.setVisibility(View.GONE);
	}

	/**
	 * Releases, stops and destroys the controller, then drops it and uiHandler, so the tick loop
	 * ends and startPlayback refuses to run again. CMH timers are cancelled too.
	 */
	@Override
	public void stopRecording() {
		if (playbackEngine != null) {
			playbackEngine.release();
			playbackEngine.stop();
			playbackEngine.destroy();
			playbackEngine = null;
			uiHandler = null;
		}
		if (disposables != null)
			disposables.clear();
	}

	@Override
	public boolean canExit() {

		return false;
	}

	/**
	 * Pauses without destroying. Clearing both handlers stops the tick loop and vote countdown
	 * after their already-posted runs, and hideOverlay can restart them.
	 */
	@Override
	public void releaseResources() {
		if (playbackEngine != null) {
			playbackEngine.pause();
		}
		uiHandler = null;
		voteHandler = null;
		if (disposables != null)
			disposables.clear();
	}

	/**
	 * Full teardown: stops the controller, leaves EventBus, ends the timing player in the way its
	 * type needs, and clears the global active playback reference.
	 */
	@Override
	public void showOverlay() {
		try {
			stopRecording();
			EventBus.getDefault().unregister(this);
			if (timingPlayer instanceof DirectLinkPlayer)
				((DirectLinkPlayer) timingPlayer).destroy();
			else if (timingPlayer instanceof ViewSelfieVideo)
				timingPlayer.stop();
			else if (timingPlayer instanceof IFramePlayer)
				((IFramePlayer) timingPlayer).destroyPlayer();
			timingPlayer = null;
			AppConfig.activePlayback = null;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Re-reads the headset flag into session config, resumes the controller, then restarts the
	 * tick loop, the vote countdown (event vote under 30 s only) and CMH loading.
	 */
	@Override
	public void hideOverlay() {
		AppConfig.getSessionConfig().putBoolean(AppUtils.isFeatureEnabled(activity), "headset");
		if (playbackEngine != null)
			playbackEngine.resume();

		uiHandler = new Handler();
		scheduleTick();
		if (voteHandler == null) {
			if (isEventVote) {
				if (voteSeconds < 30) voteHandler = new Handler();
			}
			startVoteCountdown();
		}
		loadCmhMessages();
	}

	boolean overlayActive;
	public ViewGroup container;
	public Activity activity;
	public PlayerActivity playerActivity;

	/**
	 * Rebuilds every player for the current record, then starts the controller. The visual player
	 * is chosen from the song type, selfie and photo effect, and the backing track from whether
	 * the song is a URL. The controls, seek listener, karaoke overlay callback and CMH banner are
	 * then wired up.
	 */
	void startPlayback() {
		// Cleared before the null check, so the vocal volume is applied again on the first tick
		// past 1.5 s.
		AppConfig.getSessionConfig().putBoolean(false, "set_volume0");
		if (playbackEngine == null)
			return;


		AppHelper.logError("ViewPlayerRecord2: _start()");
		videoPlayer = timingPlayer = secondaryPlayer = null;
		karaokeOverlay = null;

		// remove all views except the master video and the mini player
		ViewGroup root = (ViewGroup) findViewById(R.id.selfie_and_youtube);
		if (root != null) {
			boolean done = false;
			while (!done) {
				done = true;
				for (int i = 0; i < root.getChildCount(); i++) {
					View child = root.getChildAt(i);
					if (child.getId() != R.id.master_video && child.getId() != R.id.mini_youtube) {
						done = false;
						root.removeView(child);
						break;
					}
				}
			}

		}
		((FrameLayout) findViewById(R.id.master_video)).removeAllViews();


		Effect effect = null;
		if (playEffectId > 0) {
			EffectManager mgr = EffectManager.getInstance();
			effect = mgr.findEffectById(playEffectId);
		}

		// Players from an earlier start are destroyed before new ones are added.
		playbackEngine.destroyPlayers();

		// DuetInfo supplies the selfie offset added to record.selfieStart.
		DuetInfo duetInfo = new DuetInfo(record.editEffect);

		playbackEngine.setSong(record);
		playbackEngine.setEventListener(playerListener);
		FrameLayout master = (FrameLayout) findViewById(R.id.master_video);
		// For type 2 songs the visual player is a selfie video, a photo slideshow with the effect,
		// or a virtual selfie. Each is added without the timing flag, and the backing track is
		// always a DirectPlayAudio from song.source added as the timing player.
		if (record.song.type == 2) {
			if (record.hasSelfie()) {
				sizeLayoutForVideo(master);
				DirectVideoPlayer selfiePlayer = new DirectVideoPlayer(getContext(), master, playerListener);
				renderer = selfiePlayer.getControls();
				selfiePlayer.loadVideo(record.selfieUrl);
				selfiePlayer.setStartOffset(record.selfieStart + duetInfo.selfieOffset);
				playbackEngine.addPlayer(selfiePlayer, false);
				playbackEngine.addOptionalPlayer(selfiePlayer);
				masterPlayer = selfiePlayer;
				videoPlayer = selfiePlayer;
			} else if (effect != null && record.recorder.getPhotos().size() > 0) {
				PlayerDirectVideo videoView = new PlayerDirectVideo(getContext(), master, playerListener);
				renderer = videoView.getControls();
				videoView.setup(effect, (float) record.duration, record.recorder, record.featUser);
				videoPlayer = videoView;
				playbackEngine.addPlayer(videoPlayer, false);
				masterPlayer = videoPlayer;
				sizeLayoutForVideo(master);
			} else {
				sizeLayoutToAspect(master);
				VirtualSelfiePlayer videoPlayer = new VirtualSelfiePlayer(getContext(), master, playerListener);
				renderer = videoPlayer.getControls();
				videoPlayer.bindSong(record);
				playbackEngine.addPlayer(videoPlayer, false);
				this.videoPlayer = videoPlayer;
				masterPlayer = videoPlayer;
			}
			// The vocal overlay plays record.url with the record's effect config and the two audio
			// URLs built from the record.
			karaokeOverlay = new SuperpoweredAudioIO(playerListener, null);
			karaokeOverlay.initPlayback(record.url);
			karaokeOverlay.bridgeAudio = record;
			karaokeOverlay.setSongInfo(record.buildVnAudioUrl(), record.buildAudioUrl());
			karaokeOverlay.setEffectsConfig(record.editEffect);

			playbackEngine.addPlayer(karaokeOverlay, false);

			DirectPlayAudio audio = new DirectPlayAudio(getContext(), playerListener);
			audio.loadAudio(record.song.source, true);
			timingPlayer = audio;
			secondaryPlayer = audio;
			playbackEngine.addPlayer(timingPlayer, true);
		} else {
			// load audio first
			karaokeOverlay = new SuperpoweredAudioIO(playerListener, null);
			karaokeOverlay.initPlayback(record.url);
			karaokeOverlay.bridgeAudio = record;
			karaokeOverlay.setSongInfo(record.buildVnAudioUrl(), record.buildAudioUrl());
			karaokeOverlay.setEffectsConfig(record.editEffect);
			playbackEngine.addPlayer(karaokeOverlay, false);
			// A selfie video becomes the master. A URL song gets a DirectPlayAudio track;
			// otherwise the song's own video plays in overlay_video with its controls hidden.
			if (record.hasSelfie()) {
				DirectVideoPlayer selfiePlayer = new DirectVideoPlayer(getContext(), master, playerListener);
				renderer = selfiePlayer.getControls();
				selfiePlayer.loadVideo(record.selfieUrl);
				selfiePlayer.setStartOffset(record.selfieStart + duetInfo.selfieOffset);
				videoPlayer = selfiePlayer;
				playbackEngine.addPlayer(selfiePlayer, false);
				masterPlayer = selfiePlayer;
				sizeLayoutForVideo(master);
				FrameLayout overlay;
				if (record.song.isUrl()) {
					DirectPlayAudio audio = new DirectPlayAudio(getContext(), playerListener);
					audio.loadAudio(record.song.source, true);
					timingPlayer = audio;
					secondaryPlayer = audio;
					playbackEngine.addPlayer(timingPlayer, true);
				} else {
					overlay = (FrameLayout) findViewById(R.id.overlay_video);
					overlayActive = true;
					com.tortefen.mykara.recorder.players.PlayerDirectVideo player2 = new com.tortefen.mykara.recorder.players.PlayerDirectVideo(activity, overlay, playerListener);
					timingPlayer = player2;
					player2.loadSource(record.song.source);
					((com.tortefen.mykara.recorder.players.PlayerDirectVideo) timingPlayer).hideControls();
					playbackEngine.addPlayer(timingPlayer, true);
					secondaryPlayer = timingPlayer;
					// move controls out of the master layout so that they can be seen
					master.removeView(renderer.root);
					ViewGroup selfieAndYoutube = (ViewGroup) findViewById(R.id.selfie_and_youtube);
					selfieAndYoutube.addView(renderer.root);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) renderer.root.getLayoutParams();
					lp.width = playerWidth;
					lp.height = playerHeight;
					renderer.root.setLayoutParams(lp);
				}
			} else if (effect != null && record.recorder.getPhotos().size() > 0) {
				PlayerDirectVideo videoView = new PlayerDirectVideo(getContext(), master, playerListener);
				renderer = videoView.getControls();
				videoView.setup(effect, (float) record.duration, record.recorder, record.featUser);
				videoPlayer = videoView;
				playbackEngine.addPlayer(videoPlayer, false);
				masterPlayer = videoPlayer;
				sizeLayoutForVideo(master);
				FrameLayout overlay;
				if (record.song.isUrl()) {
					DirectPlayAudio audio = new DirectPlayAudio(getContext(), playerListener);
					audio.loadAudio(record.song.source, true);
					timingPlayer = audio;
					secondaryPlayer = audio;
					playbackEngine.addPlayer(timingPlayer, true);
					overlay = (FrameLayout) findViewById(R.id.mini_youtube);
					if (overlay != null) overlay.setVisibility(View.GONE);
					overlayActive = false;
				} else {
					overlay = (FrameLayout) findViewById(R.id.overlay_video);
					overlayActive = true;
					com.tortefen.mykara.recorder.players.PlayerDirectVideo player2 = new com.tortefen.mykara.recorder.players.PlayerDirectVideo(activity, overlay, playerListener);
					timingPlayer = player2;
					player2.loadSource(record.song.source);
					((com.tortefen.mykara.recorder.players.PlayerDirectVideo) timingPlayer).hideControls();
					playbackEngine.addPlayer(timingPlayer, true);
					secondaryPlayer = timingPlayer;
				}
			} else {
				sizeLayoutToAspect(master);
				if (record.song.isUrl()) {
					DirectVideoPlayer videoPlayer = new DirectVideoPlayer(getContext(), master, playerListener);
					renderer = videoPlayer.getControls();
					videoPlayer.loadVideo(record.song.source);
					timingPlayer = videoPlayer;
					secondaryPlayer = videoPlayer;
					playbackEngine.addPlayer(videoPlayer, true);
					masterPlayer = timingPlayer;
				} else {
					FrameLayout overlay = master;
					com.tortefen.mykara.recorder.players.PlayerDirectVideo videoView = new com.tortefen.mykara.recorder.players.PlayerDirectVideo(activity, overlay, playerListener);
					videoView.loadSource(record.song.source);
					renderer = videoView.getControls();
					overlayActive = false;
					timingPlayer = videoView;
					secondaryPlayer = videoView;
					playbackEngine.addPlayer(videoView, true);
					masterPlayer = timingPlayer;
				}
			}
		}

		if (renderer != null) {
			renderer.enableSingButtons();
			renderer.setTitleText(record.name);
			renderer.backListener = onPlaybackClosed;
			playbackEngine.setOverlayView(renderer);
		}
		// The vocal overlay follows the secondary player, which is also the timing player in every
		// branch.
		if (karaokeOverlay != null) karaokeOverlay.setAudioCallback(secondaryPlayer);

		if (renderer != null)
			renderer.setSeekable(true, new OverlayController.SeekListener() {
				@Override
				public void onSeek(float fraction) {
					seekToFraction(fraction);
				}
			});

		playbackEngine.start();
		if (record.isSoundcardEdit())
			BridgeToSuperpowered.getInstance().setUseSoundcard(1);
		// A new CMH banner is made on each start and placed at child index 0 of the controls root,
		// so the controls draw above it; without controls it goes into master_video.
		MSCMHView cmhLayout = (MSCMHView) LayoutInflater.from(getContext()).inflate(R.layout.layout_cmh_cell, master, false);
		cmhView = cmhLayout;
		if (renderer != null)
			renderer.root.addView(cmhLayout, 0);
		else
			master.addView(cmhLayout);
		loadCmhMessages();
	}

	/**
	 * Height is width × 9 / 16 with integer division; a width of 1080 gives 607. The size is kept
	 * for iframe and control sizing.
	 */
	void sizeLayoutToAspect(FrameLayout layout) {
		int width = getWidth();
		int height = width * 9 / 16;
		playerWidth = width;
		playerHeight = height;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		layout.setLayoutParams(lp);
	}

	/**
	 * Starts square, takes 75% with a featured user, and is capped at half the view height. A
	 * PlayerDirectVideo visual player forces it square again; the effect branches set videoPlayer
	 * before calling this. For example, width 1080 with a featured user and view height 1500 gives
	 * 810, then 750.
	 */
	void sizeLayoutForVideo(FrameLayout layout) {
		int width = getWidth();
		int height = width;
		if (record.hasFeatUser())
			height *= 0.75;
		if (height > getHeight() / 2)
			height = getHeight() / 2;
		if (videoPlayer != null && videoPlayer instanceof PlayerDirectVideo)
			height = width;
		playerWidth = width;
		playerHeight = height;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		layout.setLayoutParams(lp);
	}

	void dismissGiftDialog() {
		// Dismissal runs the dialog's listener, which clears giftDialog and runs any pending next
		// record.
		if (giftDialog != null)
			giftDialog.dismiss();
	}

	SendGiftView giftView;
	private PlaybackControlsView recordInfoPanel;

	/**
	 * Price is the item's beans, or its discounted diamond price when that is above 0; the total
	 * is price × quantity. For example, 50 diamonds × 3 = 150 is checked against the user's
	 * diamonds. Type 6 items go to a record-buff confirmation with no balance check here. A short
	 * balance offers to buy or earn more, and a null server message means the gift was sent.
	 */
	void sendGift(final ShopItem2 present, int quantity, UserProfile user, final BaseModel receiver) {
		final SessionManager mgr = AppConfig.getCurrentProfile();
		float price = present.beans;
		if (present.getDiscountedDiamonds() > 0) price = present.getDiscountedDiamonds();
		float totalPrice = price * quantity * 1.0f;
		if (present.type5 == 6) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.dialog_buff_record);
			builder.setMessage(String.format(Locale.US, getContext().getString(R.string.dialog_buff_record_mess), present.name, present.buffDays, present.buffFactor));
			builder.setNegativeButton(R.string.cancel2, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					buyBuffRecord(present, receiver);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (present.getDiscountedDiamonds() > 0) {
			if (mgr.user.diamonds < totalPrice) {
				AppHelper.showDialogOnUiThread((Activity) getContext(), getContext().getString(R.string.not_enough_diamond),
						getContext().getString(R.string.buy_more),
						getContext().getString(R.string.earn_diamonds),
						getContext().getString(R.string.cancel),
						new AppHelper.ButtonCallback() {
							@Override
							public void onButtonClick(int selection) {
								if (selection == 1) {
									openPurchaseDiamond();
									dismissGiftDialog();
								}
							}
						});

				return;
			}
			// The diamond path also refuses a gift to the current user, in addition to the check
			// in giftListener.
			if (user.getId() == AppConfig.getCurrentProfile().user.getId()) {
				ToastHelper.showSuccessToast(((Activity) getContext()), getContext().getString(R.string.cannot_send_a_gift_to_yourself));
				return;
			}
			// The sheet's progress indicator stays visible until the server replies; the reply
			// then hides it, closes the sheet and refreshes comments.
			giftView.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
			ServerApi2.sendPresent(activity, present, quantity, receiver, user, null, new ServerApi2.TextCallback() {
				@Override
				public void onMessage(String message) {
					if (message != null)
						ToastHelper.showSuccessToast((((Activity) getContext())), message);
					else
						ToastHelper.showErrorToast(((Activity) getContext()), getContext().getString(R.string.gift_sent_successfully));
					giftView.findViewById(R.id.progress_indicator).setVisibility(View.GONE);
					dismissGiftDialog();
					recordInfoPanel.refreshComments();
				}
			});
		} else {
			// The bean path checks user.beans against the total; choice 1 opens the earn screen.
			if (mgr.user.beans < totalPrice) {
				AppHelper.showDialogOnUiThread((Activity) getContext(), getContext().getString(R.string.not_enough_beans),
						getContext().getString(R.string.buy_more),
						getContext().getString(R.string.earn_beans),
						getContext().getString(R.string.cancel),
						new AppHelper.ButtonCallback() {
							@Override
							public void onButtonClick(int selection) {
								if (selection == 1) {
									openEarnBeans();
									dismissGiftDialog();
								}
							}
						});

				return;
			}
			giftView.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);
			ServerApi2.sendPresent(activity, present, quantity, receiver, user, null, new ServerApi2.TextCallback() {
				@Override
				public void onMessage(String message) {
					if (message != null)
						ToastHelper.showSuccessToast((((Activity) getContext())), message);
					else
						ToastHelper.showErrorToast(((Activity) getContext()), getContext().getString(R.string.gift_sent_successfully));
					giftView.findViewById(R.id.progress_indicator).setVisibility(View.GONE);
					dismissGiftDialog();
					recordInfoPanel.refreshComments();
				}
			});

		}

	}

	/**
	 * Buffs only work on a Record; any other receiver is ignored. A null description means
	 * success, and the sheet closes either way.
	 */
	private void buyBuffRecord(final ShopItem2 item, BaseModel receiver) {
		if (receiver instanceof Record) {
			giftView.findViewById(R.id.progress_indicator).setVisibility(View.VISIBLE);

			ServerApi2.buffRecord(((Activity) getContext()), item, (Record) receiver, new ServerApi2.StatusCallback() {
				@Override
				public void onResult(int status, String desc) {
					if (desc != null) {
						ToastHelper.showSuccessToast((((Activity) getContext())), desc);
					} else {
						ToastHelper.showErrorToast(((Activity) getContext()), getContext().getString(R.string.buff_record_successfully));
					}
					giftView.findViewById(R.id.progress_indicator).setVisibility(View.GONE);
					dismissGiftDialog();
				}
			});
		}
	}

	private com.google.android.material.bottomsheet.BottomSheetDialog specialMessageDialog;

	/**
	 * Opens the special message dialog; its dismissal clears the field and starts a next record
	 * that was deferred while it was open.
	 */
	@Override
	public void onSpecialMessage() {
		SpecialMessageDialog mdialog = new SpecialMessageDialog(activity, record);
		mdialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				specialMessageDialog = null;
				if (pendingNext) {
					pendingNext = false;
					playNextRecord();
				}
			}
		});
		mdialog.showDialog();
	}

	/**
	 * The sheet is built once and reused, with only the balance refreshed on later opens. Its
	 * dismissal resets giftDialog so the next click builds a new one, and runs any deferred next
	 * record.
	 */
	@Override
	public void onGiftClicked() {
		if (giftDialog == null) {
			giftView = new SendGiftView(activity);
			giftView.setOnSentPresentDelegate(giftListener);
			giftView.setRecord(record);
			giftView.findViewById(R.id.send_gift_cancel).setVisibility(View.GONE);

			giftDialog = new Dialog(activity, R.style.Theme_Bottom_Dialog);
			Window window = giftDialog.getWindow();
			if (window != null) {
				window.getAttributes().windowAnimations = R.style.ShareDialogAnimation;
				window.setGravity(Gravity.BOTTOM);
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
			giftDialog.setTitle(null);
			giftDialog.setContentView(giftView);
			giftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					giftDialog = null;
					if (pendingNext) {
						pendingNext = false;
						playNextRecord();
					}
				}
			});
		} else {
			giftView.refreshBalance();
		}
		giftDialog.show();
	}

	/**
	 * Set when playback ends while a dialog is open; the first dialog dismissal clears it and
	 * calls playNextRecord.
	 */
	boolean pendingNext;
	/**
	 * When true, the end of playback removes this view from container and tears it down instead of
	 * advancing.
	 */
	boolean isDetached = false;
	boolean autoPlayNext = true;

	/**
	 * Runs when the controller stops. A detached view removes itself and tears down; an open gift
	 * or special message dialog defers the next record to its dismissal; otherwise the next record
	 * plays.
	 */
	void onPlaybackEnded() {
		AppHelper.logError("ViewPlayerPlayback Ended");
		AppHelper.logError("ViewPlayerPlayback: preparing to restart");

		if (isDetached) {
			try {
				container.removeView(this);
				container.setVisibility(View.GONE);
				stopRecording();
				showOverlay();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return;
		} else if (giftDialog != null) {
			pendingNext = true;
		}else if(specialMessageDialog != null)
			pendingNext = true;
		else
			playNextRecord();
	}

	float lastSeekFraction = 0;

	/**
	 * Seeks to fraction × duration; for example, 0.25 of a 240 s record is 60 s. Nothing happens
	 * while the controller is stopped or buffering. For iframe or recorder video timing players
	 * the controller is marked pausing, the seek runs after 150 ms and playback resumes after 1500
	 * ms; other players seek at once.
	 */
	void seekToFraction(final float fraction) {
		try {
			if (playbackEngine.isStopped() || playbackEngine.isBuffering())
				return;
			if (timingPlayer != null) {
				if (timingPlayer instanceof IFramePlayer || timingPlayer instanceof com.tortefen.mykara.recorder.players.PlayerDirectVideo) {
					playbackEngine.markPausing();
					uiHandler.postDelayed(new TaggedRunnable("viewPlayback5", new Runnable() {
						@Override
						public void run() {
							try {
								float dura = playbackEngine.getDurationInSeconds();
								float time = fraction * dura;

								playbackEngine.seekToSeconds(time);
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}), 150);
					uiHandler.postDelayed(new TaggedRunnable("viewPlayback6", new Runnable() {
						@Override
						public void run() {
							try {
								playbackEngine.resume();
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}), 1500);
				} else {
					float dura = playbackEngine.getDurationInSeconds();
					float time = fraction * dura;
					playbackEngine.seekToSeconds(time);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Handles the gift sheet's requests: buying diamonds closes the sheet, and a gift to the
	 * current user is refused with a toast before sendGift is reached.
	 */
	SendGiftView.SentPresentDelegate giftListener = new SendGiftView.SentPresentDelegate() {
		@Override
		public void onRequestDiamonds() {
			openPurchaseDiamond();
			dismissGiftDialog();
		}

		@Override
		public void onSendPresent(ShopItem2 present, int quantity, UserProfile user, BaseModel receiver) {
			if (user.getId() == AppConfig.getCurrentProfile().user.getId()) {
				ToastHelper.showSuccessToast((((Activity) getContext())), getContext().getString(R.string.cannot_send_a_gift_to_yourself));
				dismissGiftDialog();
			} else {
				sendGift(present, quantity, user, receiver);
			}
		}

		@Override
		public void dismiss() {
			dismissGiftDialog();
		}
	};
}

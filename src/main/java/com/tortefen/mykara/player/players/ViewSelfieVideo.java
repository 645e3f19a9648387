/*
 * Plays a secondary video next to a master clock and keeps the two aligned.
 * getElapsedTimeInSeconds reports a smoothed time that extrapolates from the last observed
 * position using the wall clock. syncToMaster compares that time with the master time at most
 * about once a second: it seeks ahead when the video is behind, and pauses or seeks when it is
 * ahead. While a correction runs, seekingByPause makes start, pause, isPaused and buffering
 * reports act as if playback continued, and pausedByUser keeps a user pause so the delayed
 * callbacks apply it again. setVideoSource must be called first, and onPrepared then starts
 * playback.
 */
package com.tortefen.mykara.player.players;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import od.VideoPlayer;

import u9.Log2;

import gd.UrlUtil;

public class ViewSelfieVideo extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, VideoPlayer {

	public interface ReadyListener {
		public void onReady(boolean success);
	}

	ReadyListener readyListener;

	/**
	 * Set once onPrepared fires; until then the duration reads 0 and isReady returns false.
	 */
	boolean prepared = false;

	boolean completed;

	/**
	 * True while a sync correction runs; a delayed callback clears it after 1 s or after g ms, and
	 * stopPlayback also clears it.
	 */
	boolean seekingByPause;

	long seekDelay;

	boolean seekRequested = false;

	/**
	 * Wall-clock milliseconds paired with baseTime; zero makes the next getElapsedTimeInSeconds
	 * re-read the player position.
	 */
	long lastSyncTime = 0;

	/**
	 * Wall-clock milliseconds of the last correction, used to allow at most one correction per
	 * second.
	 */
	double lastSyncMillis = 0;

	boolean localSource, buffering;

	boolean pausedByUser = false;

	boolean resumed = false;

	/**
	 * Last known playback time in seconds, the starting point for extrapolation.
	 */
	float baseTime;

	float volume;

	/**
	 * The player passed to onPrepared; it stays null until then, so setVolume before preparation
	 * only stores the value.
	 */
	MediaPlayer mediaPlayer = null;
	public ViewSelfieVideo(Context context) {
		super(context);
	}
	public ViewSelfieVideo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewSelfieVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void clearListener() {

		readyListener = null;
	}

	@Override
	public void destroy() {

	}

	@Override
	public String getErrorString() {
		return null;
	}

	/**
	 * super.getDuration is in milliseconds, so 95500 gives 95.5; before preparation the result is
	 * 0.
	 */
	@Override
	public float getDurationInSeconds() {

		if (prepared) {
			return (float) (super.getDuration() / 1000.0);

		} else {
			return 0;
		}
	}

	/**
	 * Re-bases when either base value is zero. If the position has moved past baseTime, the
	 * position becomes the new base. Otherwise the time is extrapolated from wall time, so a
	 * stalled decoder still reports a rising clock: baseTime 10.0, a position still at 10.0 and
	 * 250 ms since lastSyncTime give 10.25. During a correction the position counts as 0, so
	 * extrapolation is always used then.
	 */
	@Override
	public float getElapsedTimeInSeconds() {

		if (baseTime == 0 || lastSyncTime == 0) {

			baseTime = getCurrentPosition() / 1000f;

			lastSyncTime = System.currentTimeMillis();
		}

		float t = getCurrentPosition() / 1000f;

		if (seekingByPause)
			t = 0;

		if (t > baseTime) {

			baseTime = t;
			lastSyncTime = System.currentTimeMillis();

			return baseTime;

		} else {

			float t2 = baseTime + (System.currentTimeMillis() - lastSyncTime) / 1000f;

			return t2;
		}
	}

	public View getView() {
		return this;
	}

	@Override
	public boolean isCompleted() {

		return completed;
	}

	@Override
	public boolean isLive() {

		return false;
	}

	/**
	 * During a correction the player is deliberately paused, yet this still reports not paused.
	 */
	@Override
	public boolean isPaused() {

		if (seekingByPause)
			return false;

		else
			return !super.isPlaying();
	}

	@Override
	public boolean isRunning() {

		return super.isPlaying();
	}

	/**
	 * Local files are ready once prepared; streams also need more than 3 percent buffered.
	 */
	@Override
	public boolean isReady() {

		if (prepared) {

			if (localSource) {
				return true;
			}

			if (getBufferPercentage() > 3)
				return true;
		}

		return false;
	}

	/**
	 * For example, 50 percent of a 120 s video gives 60 s; before preparation the result is 0.
	 */
	public float getBufferredTimeInSeconds() {
		return getBufferPercentage() * getDurationInSeconds() / 100;
	}

	@Override
	public String name() {
		return "VideoSelfiePlayer";
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		completed = true;
	}

	/**
	 * Notifies the listener, then installs a seek-complete handler that restarts playback unless
	 * the user paused, then starts playing. If the smoothed time is already past 1 s, it seeks
	 * there in milliseconds.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		prepared = true;

		Log2.debug("Selfie onPrepare calls pause");

		mediaPlayer = mp;

		if (readyListener != null) {
			readyListener.onReady(true);
		}

		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {

				if (!pausedByUser) {
					start();
				}
			}
		});

		super.start();

		if (getElapsedTimeInSeconds() > 1) {
			seekTo((int) (getElapsedTimeInSeconds() * 1000));
		}
	}

	@Override
	public void stop() {
		stopPlayback();
	}
	@Override
	public boolean isBufferingNow() {

		if (seekingByPause) {
			Log2.debug("Selfie isSeekingByPausing, no buffering");
			return false;
		}

		return buffering;
	}

	@Override
	public void onVideoSize(int width, int height) {

	}

	@Override
	public void sync(float masterTime) {
		syncToMaster(masterTime);
	}

	/**
	 * During a correction only pausedByUser is set, and the pending callback pauses when the
	 * correction ends. Otherwise the current smoothed time is frozen into baseTime, and
	 * lastSyncTime is zeroed so the next read re-bases on the real position.
	 */
	@Override
	public void pause() {

		if (seekingByPause) {

			pausedByUser = true;
			return;
		}

		seekingByPause = false;

		baseTime = getElapsedTimeInSeconds();

		lastSyncTime = 0;

		pausedByUser = true;

        Log2.debug("Selfie before pause:"+ getElapsedTimeInSeconds());

		Log2.debug("Selfie pause");

		super.pause();
	}

	/**
	 * Setting lastSyncMillis to 500 ms in the past lets the next correction come 500 ms after
	 * resuming instead of a full second. Playback restarts, and completed is cleared, only if the
	 * user had paused.
	 */
	@Override
	public void resume() {

		lastSyncTime = System.currentTimeMillis();
		lastSyncMillis = System.currentTimeMillis() - 500;

		if (pausedByUser) {

			Log2.debug("Selfie resume " +getElapsedTimeInSeconds());

			completed = false;
			super.start();

		}

		pausedByUser = false;
	}

	/**
	 * Resolves the path against UrlUtil.base and keeps the original when that returns null; a path
	 * without "http" is played as a local path. An error calls onReady(false) and returns false,
	 * leaving VideoView's own error handling in place. Info events switch the buffering flag on
	 * and off, and setup exceptions are printed and swallowed.
	 */
	public void setVideoSource(String videoPath, final ReadyListener listener) {

		try {

			String newPath = UrlUtil.resolve(videoPath, UrlUtil.base);

			if (newPath != null) {
                videoPath = newPath;
			}

			buffering = false;
			localSource = videoPath.indexOf("http") == -1;

			if (localSource) {
				setVideoPath(videoPath);

			} else {
				setVideoURI(Uri.parse(videoPath));

			}

			readyListener = listener;

			setOnPreparedListener(this);
			setOnCompletionListener(this);
			setFocusable(true);

			setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {

					if (listener != null) {
						listener.onReady(false);
					}
					return false;
				}

			});

			setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer player, int what, int extra) {

					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						buffering = true;
					}

					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						buffering = false;
					}

					return false;
				}
			});

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignored during a correction, so the seek-complete handler cannot restart playback early.
	 */
	@Override
	public void start() {

		if (seekingByPause)
			return;

		Log2.debugTagged("Selfie", "startPlayback");

		super.start();
	}

	/**
	 * Marks the video completed and ends any correction state before stopping; exceptions are
	 * swallowed.
	 */
	@Override
	public void stopPlayback() {

		try {

			seekingByPause = false;

			Log2.debugTagged("PlayerDirectVideo video", "stopPlayback");
			completed = true;

			super.stopPlayback();

		} catch (Throwable e) {
		}
	}

	public void setVolume(float v) {

		volume = v;

		if (mediaPlayer != null) {
			try {

				mediaPlayer.setVolume(volume, volume);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns early while a correction runs, while the video is not ready or not playing, and when
	 * under 1 s has passed since the last correction. Drift of 0.1 s or less is ignored.
	 */
	public void syncToMaster(float masterTime) {

		if (seekingByPause) {
			return;
		}

		double selfieTime = getElapsedTimeInSeconds();

		Log2.debug(String.format("Selfie clock: master/selfie = %.3f/%.3f", masterTime, (float) selfieTime));

		if (!isReady()) {
			Log2.debug("Selfie is not ready");
			return;
		}

		if (!isPlaying()) {
			Log2.debug("Selfie is not playing");
			return;
		}

		double now = System.currentTimeMillis();

		double dt = (now - lastSyncMillis) / 1000;

		if (dt > 1) {

			double delta = masterTime - getElapsedTimeInSeconds();

			if (Math.abs(delta) > 0.1f) {

				lastSyncMillis = now;

				baseTime = 0;

				// The video is behind the master, so it seeks to masterTime + 1 s and holds the
				// correction state for 1 s. Example: master 30.0 and selfie 29.5 give delta 0.5
				// and a seek to 31000 ms.
				if (delta > 0) {

					Log2.debug(String.format("Selfie Sync seeking forward: %.3f; delta: %.3f", masterTime, delta));

					seekTo((int) ((masterTime + 1) * 1000));

					seekingByPause = true;

					getHandler().postDelayed(new Runnable() {

						@Override
						public void run() {

							seekingByPause = false;

							if (pausedByUser) {
                                pause();
							}
						}
					}, 1000);

					baseTime = masterTime;

					lastSyncTime = System.currentTimeMillis();

					Log2.debug(String.format("Selfie Sync seek now position: %.3f", getElapsedTimeInSeconds()));

				} else if (delta < 0) {

					// Lead over the master in milliseconds; a selfie at 20.6 against a master at
					// 20.0 gives 600.
					int g = (int) (-delta * 1000);

					Log2.debug(String.format("Selfie Sync seeking before: %.3f, getPosition: %.3f", getElapsedTimeInSeconds(), getCurrentPosition() / 1000f));

					lastSyncTime = System.currentTimeMillis();

					seekDelay = System.currentTimeMillis() - lastSyncTime;

					// Pauses the underlying player directly, bypassing the overridden pause, so
					// pausedByUser is left unchanged.
					this.mediaPlayer.pause();

					// Large lag: seek ahead of the master instead of waiting it out
					if (g > 1700) {

						int newSeekTime = (int) (1000 * (masterTime + 1.0));

						// Example: a 2.0 s lead at master 40.0 seeks to 41000 ms; after 1 s
						// playback resumes, or pauses again if the user paused.
						seekTo(newSeekTime);

						baseTime = masterTime;

						lastSyncTime = System.currentTimeMillis();

						seekingByPause = true;

						getHandler().postDelayed(new Runnable() {

							@Override
							public void run() {

								seekingByPause = false;

								if (pausedByUser) {
                                    pause();
								} else {
									start();
								}

							}
						}, 1000);

						Log2.debug(String.format("Selfie Sync seeking backward: %.3f (delta): %.3f player: %s", (masterTime), (-delta), this + ""));

					} else {
						// Small lead: the video stays paused for g ms, then resumes unless the
						// user paused meanwhile. baseTime becomes masterTime - delta, the selfie
						// time at the pause, which is 20.6 in the example above.
						seekingByPause = true;

						baseTime = masterTime - (float) delta;
						lastSyncTime = System.currentTimeMillis();

						getHandler().postDelayed(new Runnable() {

							@Override
							public void run() {

								if (seekingByPause) {

									seekingByPause = false;

									if (pausedByUser) {
                                        pause();
									}

									buffering = false;

									try {
										if (!pausedByUser)
											mediaPlayer.start();
									} catch (Throwable e) {
									}

									Log2.debug(String.format("Selfie Sync seeking resume: %.3f", getElapsedTimeInSeconds()));
								}

								seekingByPause = false;
							}
						}, g);

						Log2.debug(String.format("Selfie Sync seeking backward: %.3f by pause: %.3f player: %s", (masterTime), (-delta), this + ""));
					}
				}
			}

		} else {
			Log2.debug("Selfie sync: skip sync vi sync qua nhieu");
		}
	}
}

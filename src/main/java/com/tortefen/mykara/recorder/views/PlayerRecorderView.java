package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.livekara.liveroom.EffectSettingsPanel;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.edit_upload.RecordUploaderActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.recorder.players.DirectLinkPlayer;
import com.tortefen.mykara.recorder.viewlib.ViewCircleTheme;
import com.tortefen.mykara.recorder.viewlib.ViewRoundedRect;
import com.tortefen.mykara.utils.cropimages.RoundImageView;

import app.duet.DuetInfo;
import app.system.AppUtils;
import app.audio2.AbstractPlayer;
import app.audio2.PcmReader;
import app.audio2.SuperpoweredAudioIO;
import app.selfie.SelfieVideoRecorder;
import app.util.CountingThread;
import app.util.ToastHelper;
import app.model.RecordItem;
import audio.LatencyManager;
import audio.DisplayUtils;
import audio.VolumeWatcher;
import support.CameraConfig;
import app.volume.VideoInfo;
import app.volume.VolumeScaler;
import app.storage.MediaCache;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.HttpResponse;
import app.util2.FileUtils;
import app.config.StoragePaths;
import v9.AppConfig;
import app.playback.DirectPlayAudio;
import app.playback.EmbeddedYoutubePlayer;
import app.playback.PlaybackController;
import app.playback.PlaybackListener;
import app.playback.Player;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.youtube.IFramePlayer;
import app.json.SafeJsonObject;
import app.callbacks.StatusCallback;
import app.lyric.LyricPlayer;
import app.lyric.LyricWord;
import app.avatar2.AvatarBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Besides the RecorderView overrides such as releaseResources, isBusy, showOverlay and
 * hideOverlay, it receives the control panel's callbacks (effect, mic output, mic volume, play
 * toggle); the panel is created in the constructor and handed to the PlaybackController as its
 * overlay view.
 */
public class PlayerRecorderView extends RecorderView implements RecordControlPanel.ControlPanelListener {

    /**
     * In a duet, the master singer's selfie video shown in selfieFrame1, started at song.pitch
     * plus song.speed. Stays null for solo songs and when the master selfie is only shown as a
     * thumbnail.
     */
    DirectLinkPlayer selfiePlayer1;
    /**
     * The second selfie video: the user's own take in playback (selfieFrame2 for duets,
     * selfieFrame1 otherwise) or the song's selfie in edit mode. Its start offset follows the
     * recorded audio and is reset from getRecordAudioStart whenever toTimeOffset shifts the vocal.
     */
    DirectLinkPlayer selfiePlayer2;
    /**
     * Drives every player of the session together. Null until startPlayers or buildRecordPlayers
     * creates it, and again after a restart or showOverlay; finishRecording, stopRecording and
     * showSavingDialog use it without a null check, so they may only run while players exist.
     */
    PlaybackController playbackController;
    /**
     * Progress and lyric highlight colour; assigned only for audio-only songs (sourceType 2) in
     * updateFrameVisibility, one value for duets and another for solos, otherwise left at 0.
     */
    int fillColor;
    /**
     * Set once an error dialog has been shown; isBusy then shuts the activity down on back instead
     * of showing the menu. startRecording() clears it.
     */
    boolean errorShown;
    /**
     * Countdown overlay attached to the activity. While it is non-null, isBusy swallows back
     * presses and onProgressChanged keeps pausing the controller, so the music cannot run under
     * the countdown.
     */
    RecordingOverlay overlayView;
    /**
     * Each panel reference is non-null only while its view is attached to controlsContainer; the
     * show methods use it to toggle and the hide methods clear it after starting the closing
     * animation.
     */
    EffectSettingView effectPanel;
    TimeSyncView lyricsPanel;
    MicOutSettingView micPanel;
    QuitWarningView soundCheckPanel;
    /**
     * Record-mode thresholds for showing the done button: playback must pass completePercent
     * percent of the track and minDuration seconds. prepareRecording resets them to 1 and 5 and
     * then reads overrides from time_to_enable_done_recorder.
     */
    int completePercent;
    int minDuration;
    /**
     * Result of the last silence check in updateVolume: true when the player was inside a silence
     * region and kept the full music level. updateFullMusicFlag compares it with the current
     * silence state to decide when to recompute the volume.
     */
    boolean volumeUp;
    /**
     * Polling counter for resizeRecorder, reset by setupRecorderPlayers; once it reaches 100 the
     * layout is sized even if selfieFrame1 still has no width.
     */
    int resizeAttempts;
    Record song;
    /**
     * Command saved by queueCommand when a prepare method runs while the activity is paused;
     * hideOverlay replays it once and clears it.
     */
    SafeJsonObject commandData;
    /**
     * Non-cancelable saving dialog from showSavingDialog; balanceDone keeps it up for at least
     * 2500 ms counted from balanceDialogStartTime before dismissing it.
     */
    AlertDialog balanceDialog;
    SelfieVideoRecorder selfieCamera;
    long balanceDialogStartTime;
    /**
     * Audio engine I/O. In record mode setupMicPlayer prepares it for live microphone capture and
     * getPcmFilePath later gives the raw take; in playback and edit setupRecordingAudio opens the
     * saved take for playing. Its progress is the vocal start reference for selfie offsets.
     */
    SuperpoweredAudioIO recordAudio;
    /**
     * Guards onPlayStart so a duet hands the master vocal to the engine and starts silence
     * detection once after each prepareRecording or startPlayers, both of which reset it.
     */
    boolean duetStarted;
    /**
     * Loudness normalizer of the latest analyzeLoudness call; each call replaces it.
     */
    VolumeScaler voiceLeveler;
    /**
     * Backing-track player (direct audio, direct video, iframe or embedded player). Its elapsed
     * time feeds the silence checks, and camera sync and the engine's audio callback are pointed
     * at it.
     */
    Player currentPlayer;
    /**
     * Item handed to the preview or upload screen. In playback it is the take being replayed and
     * its title is the take's PCM path; in record mode prepareRecording creates it from the song
     * and finishRecording stores the captured PCM path in title.
     */
    RecordItem uploadRecord;
    /**
     * Frame that receives the camera preview: selfieFrame2 for type-two records, whose first slot
     * shows the master, and selfieFrame1 otherwise.
     */
    FrameLayout cameraFrame;
    /**
     * Must be true for startRecording(int) to do anything; the prepare methods set it only when
     * they are not queued, and prepareRecording clears it when the duet master file is missing.
     */
    boolean songLoaded = false;
    boolean playing = false;
    boolean recordingReady = false;
    /**
     * True only when the speaker-out setting is on and the headset flag is set (main config in the
     * constructor, session config elsewhere); passed to the engine by setupMicPlayer and checked
     * before resuming a recording from the menu.
     */
    boolean headsetMode = false;
    boolean pendingReset = false;
    /**
     * Forwards music-stream volume changes to onSoundLevel, which does nothing here; registered in
     * the constructor, unregistered by releaseResources and showOverlay, and re-registered by
     * hideOverlay.
     */
    VolumeWatcher.VolumeListener headsetListener = new VolumeWatcher.VolumeListener() {
        @Override
        public void onVolumeChanged(int streamType, int volume) {
            if (streamType == AudioManager.STREAM_MUSIC) {
                PlayerRecorderView.this.onSoundLevel(volume / 1.0F);
            }
        }
    };

    /**
     * Countdown overlay events are posted to the UI thread before onRecorderEvent, which changes
     * views and starts players.
     */
    RecordingOverlay.RecordingOverlayListener effectListener = new RecordingOverlay.RecordingOverlayListener() {
        @Override
        public void onOverlayEvent(final int event) {
            PlayerRecorderView.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayerRecorderView.this.onRecorderEvent(event);
                }
            });
        }
    };
    /**
     * Listener shared by the controller and every backing or playback player this view creates.
     * Only onError, onPlaying and onStopped act; the other callbacks are ignored.
     */
    PlaybackListener playerListener = new PlaybackListener() {
        @Override
        public void onError(final Object source, final String message) {
            PlayerRecorderView.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Errors are handled on the UI thread, and anything onPlayerError throws is
                    // printed rather than allowed to escape the posted runnable.
                    try {
                        PlayerRecorderView.this.onPlayerError(source, message);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onPlaying(Object source) {
            // Reapplies the stored mic volume to the engine each time a player starts in record or
            // playback mode, then lets onPlayStart configure the vocal; the volume is recomputed
            // only for the backing track and only when no countdown overlay is up.
            if (isRecordMode() || isPlaybackMode()) {
                PlayerRecorderView.this.setMicVolume(getMicVolume());
            }
            onPlayStart(source);
            if (source == currentPlayer && overlayView == null) {
                PlayerRecorderView.this.updateVolume();
            }
        }

        @Override
        public void onStopped(Object source) {
            // Only the controller or the backing track stopping counts; selfie and lyric players
            // stopping are ignored. onPlayerEnded gets false, so it goes straight to
            // finishRecording unless finishing is already set.
            if (source == playbackController || source == currentPlayer) {
                PlayerRecorderView.this.onPlayerEnded(false);
            }
        }

        @Override
        public void onPaused(Object source) {

        }

        @Override
        public void onSyncComplete() {

        }

        @Override
        public void onPositionChanged(Object source, double positionSeconds) {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onBuffering(Object source) {

        }

        @Override
        public void onReady(Object source) {

        }

        @Override
        public void onTrackToggled(Object source, boolean isVocalied) {

        }
    };
    /**
     * Lyrics report which duet part is singing; swapAvatarPositions moves the active singer's
     * avatar into the big frame.
     */
    LyricPlayer.TurnListener lyricTurnListener = new LyricPlayer.TurnListener() {
        @Override
        public void onSingerChanged(int which) {
            swapAvatarPositions(which);
        }
    };
    float startOffset = 0.0F;
    /**
     * Backing-track position at the last updateFullMusicFlag call, used to spot seeks of more than
     * 3 seconds.
     */
    float lastElapsedSeconds = 0.0F;
    /**
     * When hideOverlay finds it set, it clears it and shows the overlay menu instead of resuming
     * playback.
     */
    boolean pendingMenu = false;
    /**
     * Re-entry guard: finishRecording returns at once while it is set and onPlayerEnded ignores
     * stops. The discard action sets it before tearing down, and balanceDone clears it so the
     * second pass of finishRecording can run.
     */
    boolean finishing = false;
    /**
     * Loudness-balance progress: -1 from buildRecordPlayers until done is pressed, 0 once
     * doneRecordingAndStop starts normalizing, 1 after balanceDone; at 1 finishRecording sets the
     * mic volume to 0.55.
     */
    int balanceStep = -1;
    /**
     * Marks that the first finishRecording call in record mode has already shown the saving
     * dialog, so the next call goes on to save.
     */
    boolean doneStepped = false;
    PlayerActivity activity;
    /**
     * Set when the embedded fallback player is used; hides the progress view in startPlayers and
     * the overlay controls in buildRecordPlayers.
     */
    boolean hideSelfie;
    ViewGroup controlsContainer;
    FrameLayout selfieFrame1;
    FrameLayout selfieFrame2;
    RecordControlPanel selfieController;
    /**
     * Set by the menu's resume action in record mode when players already exist, so the
     * countdown's end resumes the controller instead of starting it from the beginning.
     */
    boolean resumeOnStart;
    /**
     * Working effect settings (mic and music volume, audio start time, effects). Rebuilt from
     * song.editEffect by each prepare method and written back to song.editEffect and the settings
     * file when the session ends.
     */
    DuetInfo effectProperties;
    VolumeWatcher headsetMonitor;
    /**
     * When true, overlay_progress is set GONE and createVideoPlayer builds the embedded player
     * instead of the iframe one; onPlayerError sets it after an iframe failure.
     */
    boolean progressVisible;

    /**
     * mode picks which sub-controls are visible here; the prepare methods set mode again later.
     * Layout children are looked up once and kept in fields.
     */
    public PlayerRecorderView(PlayerActivity activity, int mode) {
        super(activity);
        this.activity = activity;
        this.mode = mode;
        hideSelfie = false;

        activity.getLayoutInflater().inflate(R.layout.view_player_recorder_selfie_duet, this);
        overlayLayer = (FrameLayout) findViewById(R.id.frame_video);
        controlsContainer = (ViewGroup) findViewById(R.id.view_below_player);
        selfieFrame1 = (FrameLayout) controlsContainer.findViewById(R.id.user1_selfie);
        selfieFrame2 = (FrameLayout) controlsContainer.findViewById(R.id.user2_selfie);

        selfieController = new RecordControlPanel(activity, this, mode);
        selfieController.setControlListener(this);
        AppHelper.logError("PlayerRecorder created");

        resumeOnStart = false;
        effectProperties = new DuetInfo(null);
        // The headset flag is read from the main config here, while prepareRecording and
        // onMicOutChanged read it from the session config.
        headsetMode = isHeadsetAvailable() && AppConfig.getConfigBool("headset");

        headsetMonitor = new VolumeWatcher(activity);
        headsetMonitor.registerVolumeObserver(AudioManager.STREAM_MUSIC, headsetListener);

        // Record mode shows the mic-output button and hides time sync; playback and edit do the
        // reverse. The effect button is visible in all three. prepareRecording repeats this block.
        View controlsView = findViewById(R.id.recorder_sub_controls);
        if (mode == MODE_RECORD) {
            controlsView.findViewById(R.id.recorder_control_micout).setVisibility(View.VISIBLE);
            controlsView.findViewById(R.id.recorder_control_timesync_img).setVisibility(View.INVISIBLE);
            controlsView.findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);
        } else if (mode == MODE_PLAYBACK) {
            controlsView.findViewById(R.id.recorder_control_micout).setVisibility(View.INVISIBLE);
            controlsView.findViewById(R.id.recorder_control_timesync_img).setVisibility(View.VISIBLE);
            controlsView.findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);
        } else if (mode == MODE_EDIT) {
            controlsView.findViewById(R.id.recorder_control_micout).setVisibility(View.INVISIBLE);
            controlsView.findViewById(R.id.recorder_control_timesync_img).setVisibility(View.VISIBLE);
            controlsView.findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);
        }
        // Starts with the progress overlay hidden and progressVisible false; startPlayers and
        // onRecorderEvent make it visible again.
        this.progressVisible = false;
        findViewById(R.id.overlay_progress).setVisibility(INVISIBLE);
    }

    /**
     * Turns the engine's score detail JSON into song.point and a feedback string stored in
     * song.localPath, using ranges and weights from the count-point config. The point comes from
     * random draws within configured ranges plus a bonus chosen by the profile's like count. Any
     * failure, including a bound of zero or less given to nextInt, is swallowed and leaves the
     * song as it was at that moment.
     */
    void applySingingScore(Record song, String scoreConfig) {
        try {
            SafeJsonObject soundInfo = SafeJsonObject.fromJsonString(scoreConfig);
            int powerLevel = soundInfo.readInt("energy");
            int smoothVoicePercent = soundInfo.readInt("smooth");
            soundInfo.readInt("duration");
            soundInfo.readInt("energyas");
            int wavePoint = soundInfo.readInt("wavenums");

            SafeJsonObject config = AppConfig.getCountPointConfig();

            int kWaveElementPointMax = config.readNumber("kWaveElementPointMax").intValue();
            int kWaveElementPointMin = config.readNumber("kWaveElementPointMin").intValue();
            int kEnergyWeight = config.readNumber("kEnergyWeight").intValue();
            int kWaveElementWeight = config.readNumber("kWaveElementWeight").intValue();
            int kSmoothWeight = config.readNumber("kSmoothWeight").intValue();

            config.readNumber("kSoundFrequencyBadFrom").intValue();
            int kSoundFrequencyBadTo = config.readNumber("kSoundFrequencyBadTo").intValue();
            int kSoundFrequencyNormalFrom = config.readNumber("kSoundFrequencyNormalFrom").intValue();
            int kSoundFrequencyNormalTo = config.readNumber("kSoundFrequencyNormalTo").intValue();
            config.readNumber("kSoundFrequencyGoodFrom").intValue();
            config.readNumber("kSoundFrequencyGoodTo").intValue();

            int kCountLikedNormal = config.readNumber("kCountLikedNormal").intValue();
            int kCountLikedBad = config.readNumber("kCountLikedBad").intValue();
            int kRandomPointForLikedNormal = config.readNumber("kRandomPointForLikedNormal").intValue();
            int kRandomPointForLikedGood = config.readNumber("kRandomPointForLikedGood").intValue();

            // Wave count is shifted by the configured minimum, clamped into the min–max span and
            // turned into a percentage: with min 10, max 60 and wavenums 35 it becomes 25 and then
            // 25*100/50 = 50. A max equal to min divides by zero and ends in the catch.
            wavePoint = (wavePoint - kWaveElementPointMin);

            if(wavePoint < 0) wavePoint = 0;
            if(wavePoint > kWaveElementPointMax-kWaveElementPointMin) wavePoint = kWaveElementPointMax-kWaveElementPointMin;

            wavePoint = wavePoint*100 /(kWaveElementPointMax-kWaveElementPointMin);

            int score = (powerLevel* kEnergyWeight + wavePoint*kWaveElementWeight + smoothVoicePercent*kSmoothWeight)/10;

            // random base point
            Random rand=new Random();
            int point=0;

            // Base point is drawn uniformly from [kSoundFrequencyNormalFrom,
            // kSoundFrequencyNormalTo); with 75 and 85 it lies between 75 and 84.
            point+= kSoundFrequencyNormalFrom+ rand.nextInt(kSoundFrequencyNormalTo- kSoundFrequencyNormalFrom);

            // Like count picks a tier: at or below kCountLikedBad gets no bonus, at or below
            // kCountLikedNormal gets 0 to kRandomPointForLikedNormal minus 1, and above that 0 to
            // kRandomPointForLikedGood minus 1.
            int type = 0;
            int countPointFromFacebook = (int) AppConfig.getCurrentProfile().user.like;
            if (countPointFromFacebook <= kCountLikedBad) {
                type = -1;
            } else if (countPointFromFacebook <= kCountLikedNormal) {
                type = 0;
            } else {
                type = 1;
            }

            if (type == -1) {
                point += 0;
            } else if (type == 0) {
                point += rand.nextInt(kRandomPointForLikedNormal);
            } else {
                point += rand.nextInt(kRandomPointForLikedGood);
            }

            // Final point is clamped into 70..100; 65 becomes 70 and 112 becomes 100.
            if(point <= 100 ) {
                if(point<70)
                {
                    point = 70;
                }
            } else {
                point = 100;
            }

            song.isFavorite = true;
            song.point = point;

            // One of three strings is picked at random per band: below kSoundFrequencyBadTo the
            // first set, above kSoundFrequencyNormalTo the praising set, otherwise the middle set;
            // the text is kept in song.localPath.
            int detailIndex = rand.nextInt(3);
            if(point<kSoundFrequencyBadTo)
            {
                int[] details={R.string.scoring_not_bad,R.string.scoring_soft, R.string.scoring_try_more};

                String scoreDetails = activity.getString(details[detailIndex]);
                song.localPath = scoreDetails;
            }
            else if(point> kSoundFrequencyNormalTo){
                int[] details={R.string.scoring_very_good, R.string.scoring_great, R.string.scoring_wonderful};

                String scoreDetails = activity.getString(details[detailIndex]);
                song.localPath = scoreDetails;
            }
            else{
                int[] details={R.string.scoring_good, R.string.scoring_good_try,  R.string.scoring_not_good};

                String scoreDetails = activity.getString(details[detailIndex]);
                song.localPath = scoreDetails;
            }

        }catch (Throwable ignored){

        }
    }

    /**
     * Record mode starts at once with countdown value 5; other modes wait 500 ms and call
     * startRecording(0), which for playback and edit starts the players directly. errorShown is
     * cleared first so a new attempt starts without the earlier error.
     */
    @Override
    public void startRecording() {
        errorShown = false;
        if (isRecordingMode()) {
            startRecording(5);
        } else {
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayerRecorderView.this.startRecording(0);
                }
            }, 500L);
        }
    }

    /**
     * Passes one effect parameter to the audio engine; setMicVolume uses fx index 6 on track 0.
     */
    public void sendFxValue(int fxIndex, int trackIndex, float fxValue) {
        BridgeToSuperpowered.getInstance().onFxValue(fxIndex, trackIndex, fxValue);
    }

    /**
     * Stops the players and removes the countdown overlay; failures are printed, including a null
     * controller.
     */
    @Override
    public void stopRecording() {
        try {
            playbackController.stop();
            removeOverlayView();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the backing-track volume from effectProperties.musicVolume. In playback and edit it
     * is multiplied by the headset factor from the K config (0.9 unplugged and 1.0 plugged by
     * default, a configured 0 meaning the default), and outside silence regions capped at
     * AppConfig.scaleVolume of that value. Example: music 0.8 unplugged gives 0.72; if scaleVolume
     * returns 0.5 and the position is not silent the player gets 0.5, inside silence it keeps
     * 0.72. Record mode uses musicVolume as it is.
     */
    void updateVolume() {
        try {
            float vol = effectProperties.musicVolume;
            if(isPlaybackMode() || isEditMode()) {
                double unpunged = AppUtils.getFloat(AppConfig.getKConfig(), "vol_music_unplugged_headset", 0.9F);
                if(unpunged==0.0) unpunged = 0.9F;

                double plugged = AppUtils.getFloat(AppConfig.getKConfig(), "vol_music_plugged_headset", 1.0F);
                if(plugged== 0.0) plugged = 1.0;

                if(!AppConfig.getSessionConfig().readFlag("headset")) {
                    vol *= unpunged;
                } else {
                    vol *= plugged;
                }
                // volumeUp records which branch ran so updateFullMusicFlag can tell when the
                // silence state changes. The log lines need currentPlayer; a null player ends in
                // the catch without setting any volume.
                double maxVolume= AppConfig.scaleVolume(vol);
                if(!PlayerRecorderView.this.isInSilence(null)){
                    if(vol>maxVolume) vol = (float) maxVolume;
                    volumeUp = false;
                    AppHelper.logError(String.format("set youtube volume DOWN: %.2f at time: %.2f", vol, currentPlayer.getElapsedTimeInSeconds()));
                } else {
                    volumeUp = true;
                    AppHelper.logError(String.format("set youtube volume UP: %.2f at time: %.2f", vol, currentPlayer.getElapsedTimeInSeconds()));
                }
            }
            // Only these three player types accept a volume; any other player type is left
            // unchanged.
            if(currentPlayer instanceof IFramePlayer) {
                ((IFramePlayer) currentPlayer).setVolume(vol);
            }else if(currentPlayer instanceof DirectLinkPlayer){
                ((DirectLinkPlayer) currentPlayer).setVolume(vol);
            }else if(currentPlayer instanceof DirectPlayAudio){
                ((DirectPlayAudio) currentPlayer).setVolume(vol);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Suspends the session when the activity goes to the background: the countdown overlay, volume
     * observer, toast and an open panel are dropped and resumeOnStart is cleared. In record mode
     * isBusy is called for its side effects, which unless it stops at a panel or error show the
     * menu, pause, and with a camera release the controller and cancel the camera; other modes
     * simply pause.
     */
    @Override
    public void releaseResources() {
        AppHelper.logError("ViewPlayerRecorder suspending");
        removeOverlayView();
        resumeOnStart = false;
        headsetMonitor.unregisterObserver();
        ToastHelper.dismissToast(activity, "");
        if (effectPanel != null) hideEffectPanel();
        closeOpenPanel();
        if (isRecordingMode()) {
            isBusy();
            AppHelper.logError("ViewPlayerRecorder suspended");
            return;
        }
        if (playbackController != null) {
            playbackController.pause();
        }
        AppHelper.logError("ViewPlayerRecorder suspended");
    }

    /**
     * Builds the action-bar controls with title, done and close buttons, then lays out the selfie
     * and avatar frames. It needs song set, so it runs at the end of the prepare methods.
     */
    void setupMiniControls() {
        LayoutInflater factory = activity.getLayoutInflater();
        containerView = (ViewGroup) factory.inflate(R.layout.view_player_mini_controls, null);

        activity.setActionBarViewContent(containerView);

        // Title: the song name in record mode, or for type-two records their own name when
        // present; the record name in edit mode; the song name whenever that turns out empty. Only
        // MODE_RECORD shows it; other modes show the preview/edit caption.
        String recorderTitle = null;
        if (isRecordMode()) {
            recorderTitle = song.song.name;
            if (song.isTypeTwo()) {
                if (!AppHelper.isEmptyOrNull(song.name)) {
                    recorderTitle = song.name;
                }
            }
        } else if (isEditMode()) {
            recorderTitle = song.name;
        }
        if (AppHelper.isEmptyOrNull(recorderTitle)) {
            recorderTitle = song.song.name;
        }
        if (mode == MODE_RECORD)
            ((TextView) containerView.findViewById(R.id.playercontrol_title)).setText(recorderTitle);
        else
            ((TextView) containerView.findViewById(R.id.playercontrol_title)).setText(activity.getString(R.string.title_preview_edit));

        // Done ends the session: record and playback go through finishRecording, edit saves via
        // menu action 1. Exceptions are printed so a tap cannot crash the activity.
        containerView.findViewById(R.id.playercontrol_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mode == MODE_RECORD || mode == MODE_PLAYBACK)
                        finishRecording(1);
                    else if (mode == MODE_EDIT) {
                        PlayerRecorderView.this.handleMenuAction(1);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Close shuts down at once when the controller reports an error; otherwise it opens the
        // overlay menu, which offers resume only when no selfie camera is running.
        containerView.findViewById(R.id.playercontrol_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (playbackController != null && playbackController.hasError()) {
                        PlayerActivity.getInstance().shutdown();
                        return;
                    }
                    showOverlayMenu(selfieCamera == null);
                } catch (Throwable ignored) {

                }
            }
        });
        // In record mode done starts hidden and onProgressChanged shows it once enough of the song
        // has played; other modes show done and hide close.
        if (mode == MODE_RECORD) {
            containerView.findViewById(R.id.playercontrol_done).setVisibility(View.INVISIBLE);
            containerView.findViewById(R.id.playercontrol_close).setVisibility(VISIBLE);
        } else {
            containerView.findViewById(R.id.playercontrol_done).setVisibility(VISIBLE);
            containerView.findViewById(R.id.playercontrol_close).setVisibility(View.INVISIBLE);
        }
        this.updateFrameVisibility();
    }

    /**
     * Shifts the recorded vocal against the music by offset seconds and returns recordAudio's
     * resulting progress. The candidate is cur - offset and is refused past +5 or -5 seconds: with
     * cur 1.0 and offset -4.5 the candidate 5.5 is refused and the current progress returned; with
     * offset 0.5 the candidate 0.5 goes to setVocalVolume and the selfie offset is realigned.
     * Without recordAudio it returns 0.
     */
    @Override
    public float toTimeOffset(float offset) {
        AbstractPlayer bridge = recordAudio;
        if (bridge != null) {
            float cur = bridge.getProgress();

            float newT = cur - offset;
            if(newT > cur && newT > 5.0F) return recordAudio.getProgress();
            if(newT < cur && newT < -5.0) return recordAudio.getProgress();

            recordAudio.setVocalVolume(newT);
            // The user's selfie video follows the same shift: its base is uploadRecord.level in
            // playback and song.selfieStart otherwise, plus the new audio progress.
            if (isPlaybackMode()) {
                if (selfiePlayer2 != null)
                    selfiePlayer2.setStartOffset(uploadRecord.level + getRecordAudioStart());
            } else {
                if (selfiePlayer2 != null) selfiePlayer2.setStartOffset(song.selfieStart + getRecordAudioStart());
            }
            AppHelper.logError(String.format("adjust: set time adjust=%.2f/%.2f", newT, recordAudio.getProgress()));
            return recordAudio.getProgress();
        }
        return 0.0F;
    }

    /**
     * Chooses what fills the video area: the selfie frame, or for audio-only songs without a
     * camera a decoration and avatar frame. Audio-only songs also get a duet or solo background
     * and fill colour.
     */
    void updateFrameVisibility() {
        boolean duetMode = song.isTypeOne() || song.isTypeTwo();

        if (song.song.sourceType == 2) {
            activity.setBackgroundImage(duetMode ? R.mipmap.bg_mp3recorder_duet : R.mipmap.bg_mp3recorder_solo);
            containerView.setBackgroundColor(Color.TRANSPARENT);
            fillColor = duetMode ? 0xFF83F1F3 : 0xFFAF87FF;
            selfieController.getProgressView().setFillColor(fillColor);
        }
        // For type-two records on devices with camera support, the master having a selfie decides
        // instead of the camera setting.
        boolean cameraEnabled = AppConfig.getConfigBool("camera");
        if (song.isTypeTwo() && CheckMicroActivity.isCameraSupported()) {
            cameraEnabled = song.hasSelfie();
        }
        // Edit mode decides by isCameraEnabled (the record has a selfie) instead of the camera
        // setting; otherwise both branches lay out the same way.
        if (this.mode == MODE_EDIT) {
            if (!isCameraEnabled()) {
                findViewById(R.id.frame_selfie).setVisibility(GONE);
                if (song.song.sourceType == 2) {
                    findViewById(R.id.frame_mp3_decoporate).setVisibility(View.VISIBLE);
                    findViewById(R.id.recorder_sub_controls).setBackgroundColor(0x33000000);
                    if (duetMode) {
                        findViewById(R.id.frame_avatar_1).setVisibility(View.GONE);
                        findViewById(R.id.frame_avatar_2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.frame_avatar_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.frame_avatar_2).setVisibility(View.GONE);
                    }
                    loadAvatars();
                } else {
                    findViewById(R.id.frame_mp3_decoporate).setVisibility(GONE);
                }
            } else {
                findViewById(R.id.frame_mp3_decoporate).setVisibility(GONE);
                findViewById(R.id.frame_selfie).setVisibility(View.VISIBLE);
            }
        } else {
            // Without a camera, audio-only duets show the two-avatar frame and solos the
            // single-avatar frame, then load the avatars; other songs only hide the decoration.
            if (!cameraEnabled) {
                findViewById(R.id.frame_selfie).setVisibility(GONE);
                if (song.song.sourceType == 2) {
                    findViewById(R.id.frame_mp3_decoporate).setVisibility(View.VISIBLE);
                    findViewById(R.id.recorder_sub_controls).setBackgroundColor(0x33000000);
                    if (duetMode) {
                        findViewById(R.id.frame_avatar_1).setVisibility(View.GONE);
                        findViewById(R.id.frame_avatar_2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.frame_avatar_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.frame_avatar_2).setVisibility(View.GONE);
                    }
                    loadAvatars();
                } else {
                    findViewById(R.id.frame_mp3_decoporate).setVisibility(GONE);
                }
            } else {
                findViewById(R.id.frame_mp3_decoporate).setVisibility(GONE);
                findViewById(R.id.frame_selfie).setVisibility(View.VISIBLE);
                // A type-zero record with a camera hides the second user's slot.
                if (song.isTypeZero())
                    this.controlsContainer.findViewById(R.id.user2_selfie_frame).setVisibility(GONE);
            }
        }
    }

    /**
     * Runs on a worker thread: resolves the cached master selfie path if not done yet, asks
     * VideoInfo for a thumbnail and, back on the UI thread, adds the thumbnail image to
     * selfieFrame1 when the file exists. buildRecordPlayers uses it instead of playing the master
     * selfie video when LatencyManager.isRecordingSafe() is true.
     */
    void loadCoverImage() {
        new CountingThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (song.cachedSelfieUrl == null) {
                        String realPath = MediaCache.findCachedPath(song.selfieUrl);
                        song.cachedSelfieUrl = AppUtils.resolveSelfieVideo(realPath);
                    }

                    VideoInfo.getThumbnail(activity, song.resolveSelfieUrl(), 7, new VideoInfo.ThumbnailCallback() {
                        @Override
                        public void onThumbnail(String thumb) {
                            song.thumbnailAlt = thumb;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (FileUtils.fileExists(song.thumbnailAlt)) {
                                            ImageView image = new ImageView(getContext());
                                            image.setImageURI(Uri.fromFile(new File(song.thumbnailAlt)));
                                            image.setScaleType(ImageView.ScaleType.FIT_XY);
                                            selfieFrame1.addView(image);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }

                                }
                            });
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds and starts the players for playback and edit: recordAudio plays the saved take, the
     * backing track and optional lyrics and selfie videos join a new controller, and the engine's
     * soundcard mode is chosen for the song.
     */
    void startPlayers() {
        // Old vocal silence regions are removed so isInSilence does not use a previous song's data
        // before onPlayStart detects new ones.
        AppConfig.getSessionConfig().removeIfPresent("silences2");
        setVisibility(VISIBLE);
        playing = true;
        duetStarted = false;
        findViewById(R.id.overlay_progress).setVisibility(progressVisible ? GONE : VISIBLE);
        // Playback reads the take from uploadRecord.title; edit reads song.url.
        if (uploadRecord != null) {
            setupRecordingAudio(uploadRecord.title);
        } else {
            setupRecordingAudio(song.url);
        }

        recordAudio.setEffectsConfig(song.editEffect);
        playbackController = new PlaybackController(playerListener);
        playbackController.setSong(song);
        playbackController.addPlayer(recordAudio, false);
        // Display mode is MODE_PLAYBACK in playback and MODE_EDIT for every other mode reaching
        // here.
        playbackController.setDisplayMode(isPlaybackMode() ? MODE_PLAYBACK : MODE_EDIT);
        playbackController.setProgressListener(new PlaybackController.ProgressListener() {
            @Override
            public void onProgress(float loadedSeconds, float totalSeconds) {
                PlayerRecorderView.this.dispatchProgress(loadedSeconds, totalSeconds);
            }
        });

        // Audio-only songs play the cached audio (or the source URL when nothing is cached) and
        // add a LyricPlayer drawing on overlayLayer; video songs play an mp4 directly, a cached
        // audio file directly, or else the iframe player. The backing player is added with true,
        // the others with false.
        if (song.song.sourceType == 2) {
            String mp3 = MediaCache.findCachedPath(song.song.source);
            if(mp3==null) mp3 = song.song.source;
            DirectPlayAudio audioPlayer = new DirectPlayAudio(activity, playerListener);
            audioPlayer.loadAudio(mp3, true);
            playbackController.addPlayer(audioPlayer, true);
            currentPlayer = audioPlayer;
            LyricPlayer textView = new LyricPlayer(activity, overlayLayer, song, lyricTurnListener);
            textView.setHighlightColor(fillColor);
            textView.setTrack(song);
            playbackController.addPlayer(textView, false);
        } else if(song.song.sourceType==0){
            if(song.song.isMp4()) {
                currentPlayer = createAudioPlayer(song.song.source, overlayLayer, playerListener);
            } else {
                String mp3 = MediaCache.findCachedPath(song.song.source);
                boolean useIframe = true;
                if(!AppHelper.isEmptyOrNull(mp3)){
                    currentPlayer = createAudioPlayer(mp3, overlayLayer, playerListener);
                    overlayLayer.findViewById(R.id.overlay_controls).bringToFront();
                    useIframe = false;
                }
                if(useIframe){
                    currentPlayer = createVideoPlayer();
                }
            }
            playbackController.addPlayer(currentPlayer, true);
        }

        Player selfie = null;
        Player selfie1 = null;
        if (this.mode == MODE_PLAYBACK) {
            if (song.isTypeTwo()) {
                // song.speed takes the master's audio start time and becomes part of
                // selfiePlayer1's offset below.
                DuetInfo masterInfo = new DuetInfo(song.masterEffect);
                song.speed = masterInfo.audioStartTime;
                // Both duet videos are created only when the master has a selfie and the take has
                // a video; otherwise no selfie plays.
                if (song.hasSelfie() && uploadRecord.hasPath()) {
                    DirectLinkPlayer masterSelfie = (DirectLinkPlayer) createAudioPlayer(song.resolveSelfieUrl(), selfieFrame1, null);
                    selfie = masterSelfie;
                    selfiePlayer1 = masterSelfie;
                    selfie1 = createAudioPlayer(uploadRecord.path, selfieFrame2, null);
                    selfiePlayer2 = (DirectLinkPlayer) selfie1;
                }
            } else if(uploadRecord.hasPath()) {
                selfie = createAudioPlayer(uploadRecord.path, selfieFrame1, null);
                selfiePlayer2 = (DirectLinkPlayer) selfie;
                int w = AppConfig.getSessionConfig().readIntOr("selfieW", 360);
                int h = AppConfig.getSessionConfig().readIntOr("selfieH", 360);
                selfiePlayer2.setOffset(w, h);
            }
        } else if (song.hasSelfie()) {
            selfie = createAudioPlayer(song.resolveSelfieUrl(), selfieFrame1, null);
            selfiePlayer2 = (DirectLinkPlayer) selfie;
        }

        if (selfie != null) {
            playbackController.addPlayer(selfie, false);
        }
        if (selfie1 != null) {
            playbackController.addPlayer(selfie1, false);
        }
        // Start offsets: the master video starts at song.pitch + song.speed; the user's video at
        // its base (uploadRecord.level in playback, song.selfieStart in edit) plus recordAudio's
        // current progress.
        float vocalTime = isPlaybackMode() ? uploadRecord.level : song.selfieStart;

        if (selfiePlayer1 != null) selfiePlayer1.setStartOffset(song.pitch + song.speed);
        if (selfiePlayer2 != null) selfiePlayer2.setStartOffset(vocalTime + getRecordAudioStart());

        if (hideSelfie) {
            selfieController.getProgressView().setVisibility(GONE);
        }
        playbackController.setOverlayView(selfieController);
        playbackController.start();

        // Soundcard mode for type-two records: 3 when the song is tagged and the device soundcard
        // is on, 1 when only tagged, 2 when only the device soundcard is on; solos use 1 when the
        // device soundcard is on. When neither applies nothing is sent. buildRecordPlayers repeats
        // this choice.
        if (song.isTypeTwo()) {
            if (song.isSoundcardTag() && AppConfig.isSoundcardEnabled()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(3);
            } else if (song.isSoundcardTag()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(1);
            } else if (AppConfig.isSoundcardEnabled()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(2);
            }
        } else {
            if (AppConfig.isSoundcardEnabled()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(1);
            }
        }

        if (mode == MODE_EDIT && song.isSoundcardEdit()) {
            AppConfig.isSoundcardEnabled();
        }
    }

    /**
     * Second stage of finishing in record mode, reached after loudness normalization. If the
     * saving dialog has been up for less than 2500 ms it reposts itself for the remainder (900 ms
     * elapsed gives 1600 ms later) and returns. Then it dismisses the dialog, sets balanceStep to
     * 1 and re-enters finishRecording, whose guard passes because finishing was cleared and
     * doneStepped is already set.
     */
    void balanceDone() {
        finishing = false;
        AppHelper.logError("balance_dialog: xu ly xong, dismiss the dialog");
        if (balanceDialog != null) {
            AppHelper.logError("balance_dialog: dialogBalcening != null");
            try {
                long elapsedTime = System.currentTimeMillis() - balanceDialogStartTime;
                AppHelper.logError("balance_dialog: dialogBalcening elapsed: " + elapsedTime);
                if (elapsedTime < 2500L) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            balanceDone();
                        }
                    }, 2500L - elapsedTime);
                    return;
                }
                AppHelper.logError("balance_dialog: now dismiss dialog");
                balanceDialog.dismiss();
                balanceDialog = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        AppHelper.logError("balance_dialog: call doneRecording to take a review");
        balanceStep = 1;
        finishRecording(0);
    }

    /**
     * True when there is no selfie video to show: in playback the take item decides, otherwise the
     * song. The prepare methods open the effect panel automatically in that case.
     */
    boolean hasNoSelfieVideo() {
        if (isPlaybackMode() && uploadRecord != null) return !uploadRecord.hasPath();
        return !song.hasSelfie();
    }

    /**
     * Handles countdown overlay events. Every event re-lays the selfie frames and events up to 1
     * stop the countdown. Event 0 shows this view again and either builds the players for the
     * first time through resizeRecorder or, with players built, removes the overlay and resumes
     * (after the menu's resume) or starts them; if the activity is paused the session is suspended
     * instead.
     */
    void onRecorderEvent(int event) {
        resizeSelfieFrames();
        if (event <= 1 && overlayView != null) overlayView.stopCountdown();
        if (event == 0) {
            setVisibility(View.VISIBLE);
            findViewById(R.id.overlay_progress).setVisibility(progressVisible ? GONE : VISIBLE);
            if(this.playbackController==null){
                resizeRecorder();
            } else {
                removeOverlayView();
                if (PlayerActivity.getInstance().isPaused()) {
                    releaseResources();
                } else {
                    if (resumeOnStart) {
                        resumeOnStart = false;
                        playbackController.resume();
                    } else {
                        playbackController.start();
                    }
                    updateVolume();
                }
            }

        }
    }

    /**
     * Binds the recorder's avatar, plus the featured user's avatar when type6 is 2; type-one and
     * type-two records use the two-avatar frame, others the single one.
     */
    void loadAvatars() {
        ViewGroup avartarLayout;
        RoundImageView avatar1;
        RoundImageView avatar2 = null;
        if (song.isTypeOne() || song.isTypeTwo()) {
            avartarLayout = (ViewGroup) findViewById(R.id.frame_avatar_2);
            avatar1 = (RoundImageView) avartarLayout.findViewById(R.id.avatar1);
            avatar2 = (RoundImageView) avartarLayout.findViewById(R.id.avatar2);

        } else {
            avartarLayout = (ViewGroup) findViewById(R.id.frame_avatar_1);
            avatar1 = (RoundImageView) avartarLayout.findViewById(R.id.avatar);
        }

        AvatarBinder.Companion avatarBinder= AvatarBinder.Companion;
        avatarBinder.loadAccountAvatar(song.recorder, avatar1);
        if (song.type6 == 2 && avatar2 != null) {
            avatarBinder.loadAccountAvatar(song.featUser, avatar2);
        }
    }

    /**
     * Runs an overlay-menu or options action: 6 asks to discard, 7 resumes, 2 asks to restart, 1
     * saves the edited effects and closes. Toasts are dismissed first so they do not cover the
     * dialogs.
     */
    void handleMenuAction(int menuAction) {
        ToastHelper.dismissToasts(activity);
        if (menuAction == 6) {
            if (mode == MODE_EDIT || mode == MODE_PLAYBACK) {
                AlertDialog.Builder nu_b = new AlertDialog.Builder(PlayerRecorderView.this.activity);
                nu_b.setTitle("");
                nu_b.setMessage(PlayerRecorderView.this.activity.getResources().getString(R.string.action_discard_edit_record_confirm));
                nu_b.setNegativeButton(PlayerRecorderView.this.activity.getResources().getString(R.string.action_cancel), null);
                nu_b.setPositiveButton(PlayerRecorderView.this.activity.getResources().getString(R.string.action_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (selfieCamera != null) {
                                selfieCamera.cancel();
                                selfieCamera = null;
                            }
                            // Discarding in playback still goes through finishRecording(2);
                            // discarding in edit closes the player without saving.
                            if (mode == MODE_PLAYBACK) {
                                finishRecording(2);
                            } else {
                                activity.closeFromPlayer();
                                activity.shutdown();
                            }
                        } catch (Throwable t) {
                        }
                    }
                });
                nu_b.show();
            } else {
                AlertDialog.Builder nu_b = new AlertDialog.Builder(PlayerRecorderView.this.activity);
                nu_b.setTitle("");
                nu_b.setMessage(PlayerRecorderView.this.activity.getResources().getString(R.string.action_discard_record_confirm));
                // Cancel keeps the session; when the feature check fails, onHeadsetUnplugged shows
                // the headphone hint and reopens the menu.
                nu_b.setNegativeButton(PlayerRecorderView.this.activity.getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.logError("Dismiss mykara: tap on cancel");
                        if (!AppUtils.isFeatureEnabled(activity)) {
                            PlayerRecorderView.this.onHeadsetUnplugged();
                        }
                    }
                });
                nu_b.setPositiveButton(PlayerRecorderView.this.activity.getResources().getString(R.string.action_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishing is set before release so stop events from the players do not
                        // start finishRecording while the activity closes.
                        finishing = true;
                        if (playbackController != null) playbackController.release();
                        AppHelper.logError("Dismiss mykara: tap on Dismiss");
                        activity.closeFromPlayer();
                        activity.shutdown();
                        AppHelper.logError("Dismiss mykara: tap on Dismiss 2");
                    }
                });
                nu_b.show();
            }
        } else if (menuAction == 7) {
            if (headsetMode && isRecordingMode() && !AppConfig.getSessionConfig().readFlag("headset")) {
                AppHelper.showDialogOnUiThread(activity, "", activity.getString(R.string.recording_with_headset), activity.getString(R.string.ok), null, null);
                return;
            }
            activity.closeFromPlayer();

            if (isRecordingMode()) {
                resumeOnStart = playbackController != null;
                showRecorderOverlay(3);
            } else {
                playbackController.resume();
            }
        } else if (menuAction == 2) {
            AlertDialog.Builder nu_b = new AlertDialog.Builder(PlayerRecorderView.this.activity);
            nu_b.setTitle("");
            nu_b.setMessage(PlayerRecorderView.this.activity.getResources().getString(R.string.action_restart_singing_confirm));
            nu_b.setNegativeButton(PlayerRecorderView.this.activity.getResources().getString(R.string.action_cancel), null);
            nu_b.setPositiveButton(PlayerRecorderView.this.activity.getResources().getString(R.string.action_restart), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (playbackController != null) playbackController.release();

                    if (selfieCamera != null) {
                        selfieCamera.cancel();
                        selfieCamera = null;
                    }
                    activity.closeFromPlayer();
                    if (playbackController != null) {
                        playbackController.stop();
                        playbackController.destroyPlayers();
                    }
                    playbackController = null;
                    clearOverlayViews();
                    activity.showRecordView(song, 3);
                }
            });
            nu_b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!AppUtils.isFeatureEnabled(activity)) {
                        PlayerRecorderView.this.onHeadsetUnplugged();
                    }
                }
            });
            nu_b.show();
        } else if (menuAction == 1) {
            if(effectPanel!=null) effectPanel.saveSettings();
            song.editEffect = effectProperties.toJsonString(false);
            activity.shutdown();
        }
    }

    /**
     * Replaces any existing countdown overlay with a new one and hides this view until the
     * overlay's event 0 shows it again. The overlay's boolean argument is true only for countdown
     * 5, the value used for a first start, while the menu's resume uses 3.
     */
    void showRecorderOverlay(int countdown) {
        if (!AppUtils.isFeatureEnabled(activity)) {
            onHeadsetUnplugged();
        }
        if (overlayView != null) {
            overlayView.release();
            activity.removeOverlay(overlayView);
            overlayView = null;
        }
        setVisibility(View.INVISIBLE);
        overlayView = new RecordingOverlay(activity, countdown == 5);
        overlayView.start(countdown, effectListener);
        activity.addOverlay(overlayView);
    }

    /**
     * Headset changes while players exist close panels and show the overlay menu, which pauses
     * playback. setMuted(true) arrives here.
     */
    void onHeadsetPlugged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.dismissToasts(activity);
            }
        });
        if (playbackController != null) {
            if (effectPanel != null) hideEffectPanel();
            closeOpenPanel();
            showOverlayMenu(false);
        }
    }

    /**
     * Toggles the effect panel: a second call closes it. Mic and lyrics panels are closed first,
     * nothing opens during a call, and the button background takes the action-bar colour while
     * open. The panel grows from 46 dp left of the right edge at the bottom: with width 1080 px
     * and 46 dp = 138 px, pivotX is 942/1080 ≈ 0.87 and pivotY is 1.
     */
    public void showEffectPanel() {
        hideMicPanel();
        hideLyricsPanel();
        if (effectPanel != null) {
            hideEffectPanel();
            return;
        }
        if (activity.inCall) return;
        ((ViewRoundedRect) PlayerRecorderView.this.findViewById(R.id.recorder_control_effect_bg)).setFillColor(AppUtils.getActionBarColor(this.getContext()));
        effectPanel = new EffectSettingView(activity, effectProperties, this);
        controlsContainer.addView(effectPanel);
        float pivotX = (controlsContainer.getWidth() - AppUtils.dpToPx(46.0F, activity)) / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        effectPanel.startAnimation(scaleAnimation);
    }

    /**
     * Shows a headphone recommendation and, with players built, closes a panel and opens the
     * overlay menu, pausing playback. Reached from setMuted(false), the menu dialogs and the
     * feature checks.
     */
    void onHeadsetUnplugged() {
        ToastHelper.showSuccessToast(activity, getResources().getString(R.string.heaphone_recommended));
        if (playbackController != null) {
            if (effectPanel != null) hideEffectPanel();
            closeOpenPanel();
            showOverlayMenu(false);
        }
    }

    /**
     * Toggles the mic-output panel, growing from 46 dp right of the left edge at the bottom. The
     * effect panel is closed first, the lyrics panel is not. The panel starts with the current
     * speaker-out setting and reports changes through onMicOutChanged.
     */
    void showMicPanel() {
        if(activity.inCall) return;
        if (effectPanel != null)
            hideEffectPanel();
        if (micPanel != null) {
            hideMicPanel();
            return;
        }
        ((ViewCircleTheme) PlayerRecorderView.this.findViewById(R.id.recorder_control_micout_bg)).setFillColor(AppUtils.getActionBarColor(this.getContext()));
        boolean headsetMode = this.isHeadsetAvailable();
        MicOutSettingView.MicOutListener listener = new MicOutSettingView.MicOutListener() {
            @Override
            public void onMicOutChanged(boolean headsetMode) {
                PlayerRecorderView.this.onMicOutChanged(headsetMode);
            }

            @Override
            public void onDone() {
                PlayerRecorderView.this.hideMicPanel();
            }
        };
        micPanel = new MicOutSettingView(activity, headsetMode, listener);
        controlsContainer.addView(micPanel);

        float pivotX = AppUtils.dpToPx(46.0F, activity) / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        micPanel.startAnimation(scaleAnimation);
    }

    /**
     * Called when the session's players stop. Ignored while finishing; with alreadyConfirm false
     * it starts finishRecording.
     */
    void onPlayerEnded(boolean alreadyConfirm) {
        AppHelper.logErrorWithTag("ViewPlayerRecorder2", "_onPlayerEnded with error: " + alreadyConfirm);
        if (finishing) return;
        if (!alreadyConfirm) finishRecording(0);
    }

    /**
     * Pauses a running controller and shows a menu of action codes. Record mode with cameraEnabled
     * true offers 7, 2, 6; record mode without it only 2 and 6; edit and playback offer 7, 2, 6.
     * Unused slots stay 0 and the menu is built only when the first slot is set. Callers pass
     * selfieCamera == null as cameraEnabled.
     */
    void showOverlayMenu(boolean cameraEnabled) {
        int[] commands = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (playbackController != null && playbackController.isRunning()) {
            playbackController.markPausing();
        }
        if (mode == MODE_RECORD) {
            if (cameraEnabled) {
                commands[0] = 7;
                commands[1] = 2;
                commands[2] = 6;
            } else {
                commands[0] = 2;
                commands[1] = 6;
            }
        } else if (mode == MODE_EDIT) {
            commands[0] = 7;
            commands[1] = 2;
            commands[2] = 6;
        } else if (this.mode == MODE_PLAYBACK) {
            commands[0] = 7;
            commands[1] = 2;
            commands[2] = 6;
        }

        if (commands[0] != 0) {

            RecordMenuView.MenuActionListener listener = new RecordMenuView.MenuActionListener() {
                @Override
                public void onAction(int menuAction) {
                    handleMenuAction(menuAction);
                }
            };
            RecordMenuView view = new RecordMenuView(activity, commands, listener);
            activity.setOverlayMenu(view);
        }
    }

    /**
     * Handles a player error on the UI thread. An iframe backing player failing for a reason other
     * than DRM is replaced: progressVisible makes createVideoPlayer return the embedded player,
     * which takes the iframe's place in the controller, as engine audio callback and as camera
     * sync target, and the selfie views move back to y 0. Any other error shows a toast and a
     * dialog whose dismissal closes the activity.
     */
    void onPlayerError(Object source, String message) {
        boolean drmBlocked = false;
        if (currentPlayer == source && source instanceof IFramePlayer) {
            drmBlocked = ((IFramePlayer) source).drmBlocked;
        }
        // fall back to the embedded player when the iframe player fails
        if (!drmBlocked && currentPlayer == source && source instanceof IFramePlayer) {
            progressVisible = true;
            ((IFramePlayer) currentPlayer).destroy();
            overlayLayer.findViewById(R.id.overlay_controls).setVisibility(GONE);
            findViewById(R.id.overlay_progress).setVisibility(progressVisible ? GONE : View.VISIBLE);
            playbackController.removePlayer(currentPlayer);
            currentPlayer = createVideoPlayer();
            playbackController.addPlayer(currentPlayer, true);
            recordAudio.setAudioCallback(currentPlayer);
            if (selfieCamera != null) selfieCamera.setSyncPlayer(currentPlayer);
            if (selfiePlayer2 != null && selfiePlayer2 instanceof DirectLinkPlayer)
                selfiePlayer2.getView().setY(0.0F);
            if (selfiePlayer1 != null && selfiePlayer1 instanceof DirectLinkPlayer)
                selfiePlayer1.getView().setY(0.0F);
            return;
        }

        errorShown = true;
        ToastHelper.showSuccessToast(activity, message);
        if (playbackController != null)
            playbackController.markPausing();
        AlertDialog.Builder nu_b = new AlertDialog.Builder(activity);
        nu_b.setTitle(getContext().getString(R.string.error));
        // DRM errors show the player's own message; others show the generic bad-song text.
        nu_b.setMessage(!drmBlocked ? activity.getResources().getString(R.string.error_bad_song) : message);
        nu_b.setNegativeButton(activity.getResources().getString(R.string.close), null);
        nu_b.setCancelable(true);
        nu_b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.closeFromPlayer();
                activity.shutdown();
            }
        });
        nu_b.show();
    }

    /**
     * Toggles the time-sync panel (TimeSyncView), opened from the mic-volume button. The effect
     * panel is closed first and nothing opens during a call.
     */
    public void showEditPanel() {
        if (activity.inCall) return;
        hideEffectPanel();
        if (lyricsPanel != null) {
            hideLyricsPanel();
            return;
        }
        TimeSyncView panel = new TimeSyncView(activity, this);
        controlsContainer.addView(panel);
        float pivotX = AppUtils.dpToPx(46.0F, activity) / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        panel.startAnimation(scaleAnimation);
        lyricsPanel = panel;
    }

    /**
     * Runs when any player reports playing, but only recordAudio matters: the current effects are
     * pushed into the engine. For a type-two record, on the first start the master's semi-raw
     * vocal goes to the engine as voice 1 with song.scale and song.speed, and silence detection on
     * it runs on a new thread, filling silences2 for isInSilence.
     */
    void onPlayStart(Object source) {
        if (source == recordAudio) {
            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "onPlayStart");
            String effectConfig = effectProperties.toJsonString(false);
            recordAudio.setEffectsConfig(effectConfig);
            if (song != null && song.isTypeTwo() && !duetStarted) {
                duetStarted = true;
                song.fallbackUrl = song.semiRawPath();
                if (FileUtils.fileExists(song.fallbackUrl)) {
                    BridgeToSuperpowered.getInstance().setDuetVoice1(song.fallbackUrl, song.scale, 0.1F, song.isSinger());
                    BridgeToSuperpowered.getInstance().setDuetVoice1StartTime(song.speed);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                decodeVoice(null, song.fallbackUrl);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Shows the quiet-voice warning from onProgressChanged. Other panels and any earlier warning
     * are removed first; the panel grows from the bottom-right corner (pivot 1, 1).
     */
    void showSoundCheckPanel() {
        hideMicPanel();
        hideEffectPanel();
        hideLyricsPanel();
        onCancelRequested();
        soundCheckPanel = new QuitWarningView(activity, this);
        controlsContainer.addView(soundCheckPanel);
        float pivotX = (float) controlsContainer.getWidth() / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        soundCheckPanel.startAnimation(scaleAnimation);
    }

    /**
     * Outside record mode progress only refreshes the volume and the full-music flag.
     */
    void onProgressUpdate(float loadedSeconds, float totalSeconds) {
        updateFullMusicFlag();
    }

    /**
     * Prepares MODE_EDIT for a saved record. While the activity is paused only song is set and the
     * call is queued as command 3. Otherwise the cached master selfie is resolved, audio-only
     * songs get lyric timings, the old content view is removed, effects and the soundcard setting
     * come from the saved effect JSON and the controls are rebuilt.
     */
    public void prepareSongForRecording(Record song) {
        System.gc();
        this.song = song;
        if(PlayerActivity.getInstance().isPaused()) {
            queueCommand(3, song, null);
            return;
        }
        songLoaded = true;
        if(song.hasSelfie()){
            song.cachedSelfieUrl = AppUtils.resolveSelfieVideo(MediaCache.findCachedPathAbove(song.selfieUrl, MediaCache.maxBufferSize));
        }

        if (song.song.sourceType == 2) {
            writeLyricTimes(song);
        }

        if (contentView != null) {
            backgroundLayer.removeView(contentView);
            contentView = null;
        }

        effectProperties = new DuetInfo(song.editEffect);
        SafeJsonObject config = SafeJsonObject.fromJsonString(song.editEffect);
        // The soundcard switch is cleared first, so it ends up on only when the saved effect has
        // soundcard set.
        AppConfig.setSoundcardEnabled(false);
        if (config.readFlagOr("soundcard", false)) {
            AppConfig.setSoundcardEnabled(true);
        }

        this.mode = MODE_EDIT;
        setupMiniControls();
        if (hasNoSelfieVideo()) {
            showEffectPanel();
        }
    }

    /**
     * Record-mode progress handler. While the countdown overlay is up it keeps pausing the
     * controller and does nothing else. Then it decides the done button, drives engine properties
     * 7 and 8, and runs the one-time quiet-voice check.
     */
    void onProgressChanged(float loadedSeconds, float totalSeconds) {
        if (overlayView != null) {
            playbackController.markPausing();
            return;
        }
        // While done is hidden, tablet mode shows it at once and record_button_done_always shows
        // it through the UI thread.
        if (containerView.findViewById(R.id.playercontrol_done).getVisibility() == View.INVISIBLE) {
            if (AppConfig.isTabletMode() && containerView.findViewById(R.id.playercontrol_done).getVisibility() != View.VISIBLE) {
                containerView.findViewById(R.id.playercontrol_done).setVisibility(VISIBLE);
            }
            if (AppConfig.getConfigBool("record_button_done_always")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        containerView.findViewById(R.id.playercontrol_done).setVisibility(VISIBLE);
                    }
                });

            }
        }
        // Solo records hide done in the last 2 seconds and show it once past the thresholds: with
        // 200 s total, completePercent 1 and minDuration 5, at 6 s the percentage is 3 and done
        // appears; at 198.5 s the remaining 1.5 s hides it again.
        if (mode == MODE_RECORD && !song.isTypeTwo()) {
            float percent = 100.0F * loadedSeconds / totalSeconds;
            if (totalSeconds - loadedSeconds < 2.0F) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        containerView.findViewById(R.id.playercontrol_done).setVisibility(View.INVISIBLE);
                    }
                });
            } else if (percent > completePercent && loadedSeconds > minDuration) {
                if (containerView.findViewById(R.id.playercontrol_done).getVisibility() == View.INVISIBLE) {
                    Activity act = activity;
                    if (act != null)
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                containerView.findViewById(R.id.playercontrol_done).setVisibility(VISIBLE);
                            }
                        });
                }
            }
        }
        // Properties 7 and 8 are 0 for the first 20 s and set to 1 afterwards. From 50 s, while
        // soundLevelChecking is 0, engine property 2 is compared with quite_warn_threshold: above
        // -30 but below the threshold sets the flag to 1 and shows the sound-check panel, so the
        // warning appears once per recording.
        if (mode == MODE_RECORD) {
            if (loadedSeconds < 20.0F) {
                BridgeToSuperpowered.setProperty(7, 0.0F);
                BridgeToSuperpowered.setProperty(8, 0.0F);
            } else {
                BridgeToSuperpowered.setProperty(7, 1.0F);
                BridgeToSuperpowered.setProperty(8, 1.0F);
                if (loadedSeconds >= 50.0F && AppConfig.getSessionConfig().readInt("soundLevelChecking") == 0) {
                    float loudness = BridgeToSuperpowered.getInstance().getProperty(2);
                    float min_normal_value = AppConfig.getBalanceConfig().readFloat("quite_warn_threshold");

                    if (loudness > -30.0F && loudness < min_normal_value) {
                        AppConfig.getSessionConfig().putInt(1, "soundLevelChecking");
                        showSoundCheckPanel();
                    }
                } else {
                    // This branch runs below 50 s or when the flag is not 0; it sets 7 and 8 back
                    // to 0 whenever the flag is 1, and from 70 s for any other non-zero flag.
                    if (loadedSeconds >= 70.0F || AppConfig.getSessionConfig().readInt("soundLevelChecking") == 1) {
                        BridgeToSuperpowered.setProperty(7, 0.0F);
                        BridgeToSuperpowered.setProperty(8, 0.0F);
                    }
                }
            }
        }
    }

    /**
     * Prepares MODE_PLAYBACK for a finished take: song becomes the take's record and stale vocal
     * silences are removed. While the activity is paused the call is queued as command 2;
     * otherwise effects are loaded from the record and the controls rebuilt.
     */
    public void prepareUploadRecord(RecordItem record) {
        uploadRecord = record;
        song = uploadRecord.record;
        AppConfig.getSessionConfig().removeIfPresent("silences2");
        if(PlayerActivity.getInstance().isPaused()) {
            queueCommand(2, record, null);
            return;
        }

        songLoaded = true;
        if (contentView != null) {
            backgroundLayer.removeView(contentView);
            contentView = null;
        }
        this.effectProperties = new DuetInfo(this.song.editEffect);
        this.mode = MODE_PLAYBACK;
        setupMiniControls();
        if (hasNoSelfieVideo()) {
            showEffectPanel();
        }
    }

    /**
     * For type-two records puts the active part's avatar in the big frame: which 1 makes avatar2
     * big, any other value avatar1. Both avatars are removed from both frames first, so addView
     * never meets one still sitting in the other frame.
     */
    void swapAvatarPositions(int which) {
        AppHelper.logErrorWithTag("ViewPlayerRecorder2", "LyricVoiceTurn changed: " + which);
        if (song.isTypeTwo()) {
            RoundImageView avatar1 = (RoundImageView) findViewById(R.id.frame_avatar_2).findViewById(R.id.avatar1);
            RoundImageView avatar2 = (RoundImageView) findViewById(R.id.frame_avatar_2).findViewById(R.id.avatar2);
            ViewGroup frame1 =  (ViewGroup) findViewById(R.id.frame_avatarimage_big);
            ViewGroup frame2 = ((ViewGroup) findViewById(R.id.frame_avatarimage_small));
            frame1.removeView(avatar1);
            frame1.removeView(avatar2);
            frame2.removeView(avatar1);
            frame2.removeView(avatar2);

            if (which == 1) {
                frame1.addView(avatar2);
                frame2.addView(avatar1);
            } else {
                frame1.addView(avatar1);
                frame2.addView(avatar2);
            }

        }
    }

    /**
     * Prepares MODE_RECORD for a song: resets the quiet-voice flag and headset mode, checks VIP
     * access in the background and, for type-two records, checks the cached master selfie and
     * master raw audio. It chooses default effects, creates the upload item and loads the
     * done-button thresholds. While the activity is paused the rest is deferred by queueing
     * command 1, whose replay runs the whole method again.
     */
    public void prepareRecording(Record song) {
        System.gc();
        AppConfig.getSessionConfig().putInt(0, "soundLevelChecking");
        this.resumeOnStart = false;
        headsetMode = isHeadsetAvailable() && AppConfig.getSessionConfig().readFlag("headset");
        View v = findViewById(R.id.recorder_sub_controls);
        if (mode == MODE_RECORD) {
            v.findViewById(R.id.recorder_control_micout).setVisibility(VISIBLE);
            v.findViewById(R.id.recorder_control_timesync_img).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);

        } else if (mode == MODE_PLAYBACK) {
            v.findViewById(R.id.recorder_control_micout).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.recorder_control_timesync_img).setVisibility(VISIBLE);
            v.findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);
        } else if (mode == MODE_EDIT) {
            v.findViewById(R.id.recorder_control_micout).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.recorder_control_timesync_img).setVisibility(VISIBLE);
            v.findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);
        }

        // Runs asynchronously; a later answer of 1 or 2 sets song.hasVipAccess.
        checkVipPurchase(song);
        duetStarted = false;
        songLoaded = true;
        this.song = song;

        // A master selfie that is not in the cache is dropped from the song; when cached,
        // song.pitch takes selfieStart, which later offsets the master video. song.speed takes the
        // master's audio start time.
        if(song.isTypeTwo()) {
            if (song.hasSelfie()&&CheckMicroActivity.isCameraSupported()) {
                String realPath = MediaCache.findCachedPath(song.selfieUrl);
                if(realPath==null){
                    song.selfieUrl = null;
                    song.cachedSelfieUrl = null;
                } else {
                    song.cachedSelfieUrl = AppUtils.resolveSelfieVideo(realPath);
                    song.pitch = song.selfieStart;
                }

            }

            if(song.song.sourceType==2) {
                writeLyricTimes(song);
            }
            DuetInfo info = new DuetInfo(song.masterEffect);
            song.speed = info.audioStartTime;
        }

        if(PlayerActivity.getInstance().isPaused()) {
            queueCommand(1, song, null);
            return;
        }
        // point is reset to 0 so finishRecording scores this take.
        uploadRecord = new RecordItem(song);
        song.point=0;
        // Singer records get the saved singer effect with auto-tune; type-two records start from
        // the master's effect with audio start time 0, plus the session play_effect when positive,
        // but take the general default if the master used a soundcard this device has switched
        // off; other records use the general default.
        if (song.isSinger()) {
            song.editEffect = getDefaultEditEffectForSingerRecord();
        } else if (song.isTypeTwo()) {
            song.security = Record.defaultSecurityLevel;
            DuetInfo masterInfo = new DuetInfo(song.masterEffect);
            masterInfo.audioStartTime = 0.0F;
            song.editEffect = masterInfo.toJsonString(false);
            if(this.isRecordMode()){
                SafeJsonObject forChorus = SafeJsonObject.fromJsonString(song.editEffect);
                int playEffect = AppConfig.getSessionConfig().readInt("play_effect");
                if(playEffect > 0) {
                    forChorus.putInt(playEffect, "play_effect");
                    song.editEffect =  forChorus.toJsonText();
                }
            }

            SafeJsonObject masterJson = masterInfo.toJson(false);
            if (!AppConfig.isSoundcardEnabled() && masterJson.readFlagOr("soundcard", false)) {
                song.editEffect = getDefaultEditEffect();
            }
        } else {
            song.security = Record.defaultSecurityLevel;
            song.editEffect = getDefaultEditEffect();
        }

        // A type-two record cannot be recorded without the master raw file: songLoaded is cleared
        // and the activity shut down.
        if (song.isTypeTwo()) {
            if (!FileUtils.fileExists(song.fallbackUrl)) {
                songLoaded = false;
                PlayerActivity.getInstance().shutdown();
                AppHelper.logError("cannot locate master raw data");
                return;
            }
        }
        effectProperties = new DuetInfo(song.editEffect);
        mode = MODE_RECORD;

        // Done thresholds default to 5 seconds and 1 percent and are overridden by the plist
        // dictionary entries when present; a value of the wrong type lands in the catch and keeps
        // whatever was read so far.
        minDuration = 5;
        completePercent = 1;
        try {
            NSDictionary timeToEnableDone = (NSDictionary) AppConfig.getKConfig().get("time_to_enable_done_recorder");
            if (timeToEnableDone != null) {
                NSNumber percent = (NSNumber) timeToEnableDone.get("complete_percent");
                if (percent != null) completePercent = percent.intValue();
                NSNumber min = (NSNumber) timeToEnableDone.get("min_duration");
                if (min != null) minDuration = min.intValue();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        setupMiniControls();
    }

    /**
     * Waits for layout before building players: while selfieFrame1 has no width it retries every
     * 20 ms, up to 100 attempts in total (about 2 s). Then it computes the selfie size, re-lays
     * the frames after 10 ms and after 50 ms builds and starts the recording players, removes the
     * countdown, and suspends again if the activity paused meanwhile.
     */
    void resizeRecorder() {
        resizeAttempts++;
        // wait until the selfie frame has been laid out
        if (selfieFrame1.getWidth() == 0 && resizeAttempts < 100) {
            activity.postDelayedOnUi(new Runnable() {
                @Override
                public void run() {
                    resizeRecorder();
                }
            }, 20);
            return;
        }
        AppHelper.logError("resize===============");
        determineSelfieSize();
        activity.postDelayedOnUi(new Runnable() {
            @Override
            public void run() {
                resizeSelfieFrames();
            }
        }, 10);
        activity.postDelayedOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    buildRecordPlayers();
                    removeOverlayView();
                    if (playbackController != null) playbackController.start();
                    updateVolume();
                    if (PlayerActivity.getInstance().isPaused()) releaseResources();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * Ignored before a prepare succeeded or while paused. Record mode sizes the frames and after
     * 100 ms shows the countdown with the given value; playback and edit start their players at
     * once.
     */
    public void startRecording(final int action) {
        if (!songLoaded || PlayerActivity.getInstance().isPaused()) return;
        if (isRecordingMode()) {
            resizeSelfieFrames();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupRecorderPlayers(action);
                }
            }, 100L);
        } else if (mode == MODE_PLAYBACK || mode == MODE_EDIT) {
            startPlayers();
            resizeSelfieFrames();
        }
    }

    /**
     * Normalizes the loudness of the captured PCM in place: when the normalizer produced a
     * different file, the original is deleted and the output moved onto its path, with failures
     * there ignored. For type-two records the mic volume drops to 0.5 and the master vocal is
     * normalized too; on success the song uses that file with scale 0.55 and volume 0. Both paths
     * end in dismissBalanceOnUi.
     */
    void balanceAudioVolume(final String audio) {
        AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "balance audio");
        analyzeLoudness(audio, new ServerApi2.StatusCallback() {
            @Override
            public void onResult(int status, String outFile) {
                if (FileUtils.fileExists(outFile) && audio.compareToIgnoreCase(outFile) != 0) {
                    try {
                        FileUtils.deleteFile(audio);
                        Thread.sleep(100L);
                        FileUtils.moveFile(outFile, audio);
                        AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "balanceVolume: ");
                    } catch (Throwable ignored) {
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (song.isTypeTwo() && FileUtils.fileExists(song.fallbackUrl)) {
                            effectProperties.micVolume = 0.5F;
                            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "balance audio: balance master " + song.fallbackUrl);
                            analyzeLoudness(song.fallbackUrl, new ServerApi2.StatusCallback() {
                                @Override
                                public void onResult(int status, String outFile) {

                                    if (status == 1 && FileUtils.fileExists(outFile)) {
                                        song.fallbackUrl = outFile;
                                        song.scale = 0.55F;
                                        song.volume = 0.0F;
                                    }
                                    AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "balance audio DONE duet");
                                    dismissBalanceOnUi();
                                }
                            });
                        } else {
                            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "balance audio DONE single");
                            dismissBalanceOnUi();
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the volume and the engine's full-music flag in step with silence regions outside
     * record mode; in record mode, or without a backing player, the flag is cleared. The volume is
     * recomputed when the silence state differs from volumeUp or the position jumped by more than
     * 3 s (last 40.0 s, now 44.5 s). The flag is set only inside a silence region longer than 2.2
     * s, whose bounds isInSilence takes from the primary list.
     */
    void updateFullMusicFlag() {
        boolean changed = false;
        if (currentPlayer == null || isRecordMode()) {
            BridgeToSuperpowered.getInstance().setIsFullMusic(false);
            return;
        }
        float[] duration = {0.0F, 0.0F};
        // check if it's in a silence area
        boolean inSilence = isInSilence(duration);
        if (volumeUp && !inSilence || !volumeUp && inSilence) {
            changed = true;
        }
        // position jumped by more than 3 seconds
        if (Math.abs(currentPlayer.getElapsedTimeInSeconds() - lastElapsedSeconds) > 3.0F){
            changed = true;
        }
        lastElapsedSeconds = currentPlayer.getElapsedTimeInSeconds();

        if(changed){
            updateVolume();
        }
        if (duration[1] - duration[0] > 2.2) {
            BridgeToSuperpowered.getInstance().setIsFullMusic(inSilence);
        } else {
            BridgeToSuperpowered.getInstance().setIsFullMusic(false);
        }

    }

    /**
     * Starts a VolumeScaler towards standard_dB, capped by standard_dB_max; a target above -5 dB,
     * 0 for example, becomes -20. The callback gets status 1 and the output path when processing
     * completes.
     */
    void analyzeLoudness(String input, final ServerApi2.StatusCallback callback) {
        double standarddB = AppConfig.getBalanceConfig().readDouble("standard_dB");
        if (standarddB > -5.0)
            standarddB = -20.0;
        double maxAllowdB = AppConfig.getBalanceConfig().readDouble("standard_dB_max");
        voiceLeveler = new VolumeScaler(input, (float) standarddB, true);
        voiceLeveler.setMinDistanceDb(0.0F);
        voiceLeveler.setMaxAllowedDb((float) maxAllowdB);
        voiceLeveler.setCallback(new VolumeScaler.Callback() {
            @Override
            public void onComplete(String outputPath) {
                callback.onResult(1, outputPath);
            }
        });
        voiceLeveler.startProcessing();
    }

    /**
     * Queries the server only for paid records or paid songs; result codes 1 and 2 set
     * song.hasVipAccess, others only log.
     */
    void checkVipPurchase(final Record song) {
        BaseModel baseModel = null;
        if(song.isPaidContent()) baseModel= song;
        else if(song.song.isPaid()) baseModel = song.song;
        if(baseModel!=null) {
            ServerApi2.fetchEntityInfo(activity, baseModel, new ServerApi2.ResultCallback2() {
                @Override
                public void onResult(BaseModel baseModel, int errorCode, String errorMessage) {
                    if (errorCode == 1 || errorCode == 2) {
                        song.hasVipAccess = true;
                        AppHelper.logErrorWithTag("ViewPlayerRecorder2", "the Song is VIP, but user purchased this song");
                    }else{
                        AppHelper.logErrorWithTag("ViewPlayerRecorder2", "the Song is VIP, but user does not buy it yet");
                    }
                }
            });
        }
    }

    /**
     * Picks a camera preview size for a selfie of reducedWidth x reducedHeight. Camera sizes are
     * swapped to portrait, then widths reducedWidth, 360, 480, 288, 240 and 640 are tried in order
     * at the selfie's aspect; the first match is swapped back to camera orientation, else 640x480
     * is returned. Example: selfie 360x640 with a 640x360 camera size gives portrait 360x640,
     * which matches on the first try and returns 640x360.
     */
    Size chooseCameraSize(int reducedWidth, int reducedHeight, List<Camera.Size> cameraSize) {
        ArrayList<Size> sizes = new ArrayList<>();
        for (Camera.Size cameraSizeItem : cameraSize) {
            sizes.add(new Size(cameraSizeItem.height, cameraSizeItem.width));
        }
        int[] approximateSizes = {reducedWidth, 360, 480, 288, 240, 640};
        float reduceRatio = (float) reducedHeight / reducedWidth;

        for (int minWidth : approximateSizes) {
            Size size = findClosestSize(minWidth, (int) (minWidth * reduceRatio), sizes);
            if (size != null) return new Size(size.getHeight(), size.getWidth());
        }

        return new Size(640, 480);
    }

    /**
     * Keeps a portrait size when its aspect is not wider than minWidth/minHeight, its width is
     * below about 1.11 times minWidth (minWidth/width above 0.9, so narrower sizes also pass) and
     * its height reaches minHeight. Sizes are scanned from the end of the list; the narrowest kept
     * size wins, the first kept one on equal widths. Returns null when nothing qualifies.
     */
    Size findClosestSize(int minWidth, int minHeight, List<Size> sizes) {
        List<Size> goodSize = new ArrayList<>();
        float reduceRatio = (float) minWidth / minHeight;
        // find all possible sizes
        for (int i = 0; i < sizes.size(); i++) {
            Size size = sizes.get(sizes.size() - i - 1);
            AppHelper.logError(String.format("camera size: %dx%d", size.getWidth(), size.getHeight()));
            float sizeRatio = (float) size.getWidth() / size.getHeight();
            float approximation = (float) minWidth / size.getWidth();

            if (sizeRatio > reduceRatio || approximation <= 0.9F)
                continue;//not first choice
            if (size.getHeight() < minHeight) continue; //rejected
            goodSize.add(size);

        }

        if (goodSize.size() > 0) {
            int smallestWidth = 0;
            for (int i = 0; i < goodSize.size(); i++) {
                if (goodSize.get(i).getWidth() < goodSize.get(smallestWidth).getWidth())
                    smallestWidth = i;
            }
            return goodSize.get(smallestWidth);
        }
        return null;
    }

    /**
     * Creates recordAudio to play an existing take (playback and edit) with the shared listener;
     * the song is attached for the engine.
     */
    boolean setupRecordingAudio(String outFile) {
        recordAudio = new SuperpoweredAudioIO(playerListener, null);
        recordAudio.bridgeAudio = song;
        recordAudio.initPlayback(outFile);
        return true;
    }

    /**
     * Creates recordAudio for live capture in record mode. Its listener only forwards onPlaying,
     * so engine stop and error events do not reach onPlayerEnded or onPlayerError. The engine is
     * prepared with the measured sample rate and buffer size (512 frames when none was measured)
     * and headset mode, then the effects and current mic volume are applied.
     */
    boolean setupMicPlayer() {
        PlaybackListener listener = new PlaybackListener() {
            @Override
            public void onPlaying(Object source) {
                PlayerRecorderView.this.onPlayStart(source);
            }

            @Override
            public void onError(Object source, String message) {

            }

            @Override
            public void onPaused(Object source) {

            }

            @Override
            public void onSyncComplete() {

            }

            @Override
            public void onPositionChanged(Object source, double positionSeconds) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onBuffering(Object source) {

            }

            @Override
            public void onReady(Object source) {

            }

            @Override
            public void onTrackToggled(Object source, boolean isVocalied) {

            }

            @Override
            public void onStopped(Object source) {

            }
        };
        recordAudio = new SuperpoweredAudioIO(listener, null);
        int buffer = LatencyManager.bufferFrames;
        if (buffer == 0) buffer = 512;

        recordAudio.bridgeAudio = song;
        recordAudio.prepare(LatencyManager.sampleRate, buffer, headsetMode);
        recordAudio.setEffectsConfig(song.editEffect);

        this.setMicVolume(this.getMicVolume());
        return true;

    }

    /**
     * Does nothing unless the camera setting is on. Replaces any previous camera and the frame's
     * children with a full-size SurfaceView, picks a preview size from selfieW/selfieH and stores
     * it as camW/camH, re-lays the frames, and opens and starts recording once the surface reports
     * its size.
     */
    void setupSelfieCamera(FrameLayout frame) {
        boolean hasCam = AppConfig.getConfigBool("camera");
        AppConfig.getConfigBool("camera_front");
        if (hasCam) {
            FileUtils.makeDirs(StoragePaths.cacheDir);

            if (selfieCamera != null) {
                selfieCamera.stop();
                selfieCamera = null;
            }

            frame.removeAllViews();
            SurfaceView surfaceView = new SurfaceView(activity);
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.addView(surfaceView);

            selfieCamera = new SelfieVideoRecorder(surfaceView);

            // chooseCameraSize returns camera orientation, so its width is stored as camH and its
            // height as camW: a 640x480 size gives camW 480 and camH 640.
            Size selfieSize = chooseCameraSize(AppConfig.getSessionConfig().readInt("selfieW"), AppConfig.getSessionConfig().readInt("selfieH"), selfieCamera.getSupportedSizes());
            AppConfig.getSessionConfig().putSafe(selfieSize.getWidth(), "camH");
            AppConfig.getSessionConfig().putSafe(selfieSize.getHeight(), "camW");
            resizeSelfieFrames();
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Each surface change reopens and reconfigures the camera after 100 ms and
                    // starts recording 100 ms later. The crop uses reduceRatio = selfieW/selfieH
                    // and scaledWidth = camW/reduceRatio: selfie 360x640 (0.5625) with camW 480
                    // and camH 640 gives scaledWidth ≈ 853, above 640, so the second call is used
                    // with 640*0.5625/480 = 0.75; MAX_SIZE is 480*640*4 = 1,228,800.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                selfieCamera.openCamera();
                                float reduceRatio = (float) AppConfig.getSessionConfig().readInt("selfieW") / AppConfig.getSessionConfig().readInt("selfieH");

                                int cameraWidth = AppConfig.getSessionConfig().readInt("camW");
                                int cameraHeight = AppConfig.getSessionConfig().readInt("camH");
                                AppHelper.logError(String.format("selfie camera: size = %d/%d", cameraWidth, cameraHeight));
                                float widthF = cameraWidth;
                                float scaledWidth = widthF / reduceRatio;
                                float heightF = cameraHeight;
                                float newVideoRatio = scaledWidth / heightF;
                                int MAX_SIZE = cameraWidth * cameraHeight * 4;

                                selfieCamera.resetConfig();
                                if (scaledWidth <= heightF) {
                                    selfieCamera.configure(cameraHeight, cameraWidth, newVideoRatio, 1.0F, 20, MAX_SIZE, false, 90);
                                } else {
                                    // crop horizontally
                                    selfieCamera.configure(cameraHeight, cameraWidth, 1.0F, heightF * reduceRatio / widthF, 20, MAX_SIZE, false, 90);
                                }

                                selfieCamera.setAudioConfig(1, 1, true);
                                boolean frontCam = AppConfig.getConfigBool("camera_front");
                                selfieCamera.setCameraFacing(frontCam ? CameraConfig.CameraFacing.FRONT : CameraConfig.CameraFacing.BACK);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            SelfieVideoRecorder camera = selfieCamera;
                                            camera.recordingEnabled = true;
                                            camera.start();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }, 100L);

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }, 100L);
                }

                // Losing the surface tears down the whole session through showOverlay.
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    showOverlay();
                }
            });
        }
    }

    @Override
    public void onEffect() {
        showEffectPanel();
    }

    /**
     * Every player built here is a DirectLinkPlayer, and callers cast the result to it. The frame
     * hosts its view; listener is null for selfie videos.
     */
    Player createAudioPlayer(String audioFile, FrameLayout audioFrame, PlaybackListener listener) {
        return new DirectLinkPlayer(activity, audioFrame, audioFile, 1, listener);
    }

    /**
     * Builds the record-mode players after layout: resets the finishing stages and quiet-voice
     * flag, sets up camera and microphone, adds backing track, lyrics, master selfie and camera to
     * a new controller, points camera sync and the engine audio callback at the backing player and
     * chooses the soundcard mode.
     */
    void buildRecordPlayers(){
        balanceStep = -1;
        doneStepped = false;

        AppHelper.logError("resize _setupRecorderPlayers");
        AppConfig.getSessionConfig().removeIfPresent("silences2");
        AppConfig.getSessionConfig().putInt(0, "soundLevelChecking");
        song.duration = 0.0;
        boolean hasCam = AppConfig.getConfigBool("camera");
        // For master records the camera is used only if the song has a selfie and the device
        // supports a camera; the non-short-circuit & evaluates both sides.
        if(song.isMaster) hasCam = song.hasSelfie() & CheckMicroActivity.isCameraSupported();

        if(song.isTypeTwo()) {
            DuetInfo masterInfo = new DuetInfo(song.masterEffect);
            song.speed = masterInfo.audioStartTime;
            // raw PCM: 24-byte header, 4 bytes per sample
            int contentSamples = (FileUtils.getFileSize(song.fallbackUrl) - 24) / 4;
            // Example at a sample rate of 44,100 Hz: a 10,584,024-byte file gives (10,584,024 -
            // 24) / 4 = 2,646,000 samples, which is 60 s.
            song.duration = (double) contentSamples / LatencyManager.sampleRate;
            // When LatencyManager.isRecordingSafe() is true only a thumbnail of the master selfie
            // is shown; otherwise the master video plays in frame 1 while the camera uses frame 2.
            if(song.hasSelfie()) {
                if(LatencyManager.isRecordingSafe()) loadCoverImage();
                else selfiePlayer1 = (DirectLinkPlayer) createAudioPlayer(song.resolveSelfieUrl(), selfieFrame1, null);
            }
            cameraFrame = selfieFrame2;
        } else {
            cameraFrame = selfieFrame1;
        }
        if(hasCam) setupSelfieCamera(cameraFrame);

        playbackController = new PlaybackController(playerListener);
        playbackController.setSong(song);
        playbackController.setDisplayMode(MODE_RECORD);

        setupMicPlayer();
        playbackController.addPlayer(recordAudio, false);

        // Backing-track choice mirrors startPlayers, except that mp4 sources prefer a cached copy
        // and audio-only tracks are loaded with false instead of true.
        if (song.song.sourceType == 2) {
            String mp3 = MediaCache.findCachedPath(song.song.source);
            if(mp3==null) mp3 = song.song.source;
            DirectPlayAudio audioPlayer = new DirectPlayAudio(activity, playerListener);
            audioPlayer.loadAudio(mp3, false);
            playbackController.addPlayer(audioPlayer, true);
            currentPlayer = audioPlayer;
            LyricPlayer lyricPlayer = new LyricPlayer(activity, overlayLayer, song, lyricTurnListener);
            lyricPlayer.setHighlightColor(fillColor);
            lyricPlayer.setTrack(song);
            playbackController.addPlayer(lyricPlayer, false);
        } else if(song.song.sourceType==0){
            if(song.song.isMp4()) {
                String mp4 = MediaCache.findCachedPath(song.song.source);
                if(mp4==null) mp4 = song.song.source;
                currentPlayer = createAudioPlayer(mp4, overlayLayer, playerListener);
                overlayLayer.findViewById(R.id.overlay_controls).bringToFront();
            } else {
                String mp3 = MediaCache.findCachedPath(song.song.source);
                boolean useIframe = true;
                if(!AppHelper.isEmptyOrNull(mp3)){
                    currentPlayer = createAudioPlayer(mp3, overlayLayer, playerListener);
                    overlayLayer.findViewById(R.id.overlay_controls).bringToFront();
                    useIframe = false;
                }
                if(useIframe){
                    currentPlayer = createVideoPlayer();
                }
            }
            playbackController.addPlayer(currentPlayer, true);
            recordAudio.setAudioCallback(currentPlayer);
        }

        // The master selfie starts at song.pitch + song.speed, both set in prepareRecording and
        // above for type-two records.
        if(selfiePlayer1!=null) {
            selfiePlayer1.setStartOffset(song.pitch+song.speed);
            playbackController.addPlayer(selfiePlayer1, false);
        }

        if(selfieCamera!=null){
            playbackController.addPlayer(selfieCamera, false);
        }

        playbackController.setOverlayView(selfieController);
        playbackController.setProgressListener(new PlaybackController.ProgressListener() {
            @Override
            public void onProgress(float loadedSeconds, float totalSeconds) {
                PlayerRecorderView.this.dispatchProgress(loadedSeconds, totalSeconds);
            }
        });

        if(selfieCamera!=null) selfieCamera.setSyncPlayer(currentPlayer);
        recordAudio.setAudioCallback(currentPlayer);

        // An iframe player is started here and resumed 500 ms later; other players start with the
        // controller.
        if (currentPlayer instanceof IFramePlayer) {
            currentPlayer.start();
            PlayerRecorderView.this.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentPlayer.resume();
                }
            }, 500L);
        }

        if(hideSelfie) findViewById(R.id.overlay_controls).setVisibility(GONE);
        if (song.isTypeTwo()) {
            if (song.isSoundcardTag() && AppConfig.isSoundcardEnabled()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(3);
            } else if (song.isSoundcardTag()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(1);
            } else if (AppConfig.isSoundcardEnabled()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(2);
            }
        } else {
            if (AppConfig.isSoundcardEnabled()) {
                BridgeToSuperpowered.getInstance().setUseSoundcard(1);
            }
        }
    }

    /**
     * Play/pause button: ignored during a call, before players exist and while buffering.
     */
    @Override
    public void onPlayToggle() {
        if (PlayerActivity.getInstance().inCall) return;
        if (playbackController == null) return;
        if (playbackController.isBuffering()) return;
        if (playbackController.isPausing()) {
            playbackController.resume();
        } else {
            playbackController.pause();
        }
    }

    /**
     * Returns the backing video player. Normally an IFramePlayer sized to overlayLayer in dp that
     * loads the source 3 s later; after an iframe failure (progressVisible true) an
     * EmbeddedYoutubePlayer with controls style 2, with overlay controls hidden and hideSelfie
     * set.
     */
    Player createVideoPlayer() {
        if (!progressVisible) {
            hideSelfie = false;
            final IFramePlayer player = new IFramePlayer(overlayLayer, activity, playerListener);
            int surfaceViewWidth = overlayLayer.getWidth();
            int surfaceViewHeight = overlayLayer.getHeight();
            AppHelper.logError("createYoutube: w = " + surfaceViewWidth + " h="+surfaceViewHeight);

            // Pixel sizes are converted to dp and truncated; a layer not yet laid out gives 0 x 0.
            player.setScreenSize((int)AppUtils.pxToDp(surfaceViewWidth, activity), (int)AppUtils.pxToDp(surfaceViewHeight, activity));
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    player.playVideo(song.song.source, 0);
                }
            }, 3000L);
            overlayLayer.findViewById(R.id.overlay_controls).bringToFront();
            return player;
        }
        findViewById(R.id.overlay_controls).setVisibility(GONE);
        hideSelfie = true;
        EmbeddedYoutubePlayer player = new EmbeddedYoutubePlayer(overlayLayer, playerListener);
        player.setControlsStyle(2);
        player.loadVideo(song.song.source, 0, false);
        return player;
    }

    @Override
    public void onMicVolume() {
        showEditPanel();
    }

    /**
     * Writes per-line lyric timings to lyrictime.dat in the cache and asks the engine to detect
     * the first voice against them, using semi.wav when present and the cached song audio
     * otherwise. Nothing is written unless both audio and lyrics are cached and parsing yields
     * lines.
     */
    void writeLyricTimes(Record song) {
        FileUtils.removeFile(StoragePaths.cacheDir, "lyrictime.dat");
        String audioPath = MediaCache.findCachedPath(song.url);
        String lyricPath = MediaCache.findCachedPath(song.song.xml);
        if (audioPath != null && lyricPath != null) {
            Vector<Vector<LyricWord>> lines = new Vector<>();
            LyricPlayer.parseLyrics(song, lines);
            if (lines.size() > 0) {
                // per line: start ms, end ms, word count, reserved
                HttpResponse writer = new HttpResponse(2048);
                // The leading count is lines.size(), which includes empty lines even though they
                // write no entry.
                writer.writeInt(lines.size());
                for (int i = 0; i < lines.size(); i++) {
                    Vector<LyricWord> line = lines.elementAt(i);
                    if (line.size() > 0) {
                        LyricWord first = line.firstElement();
                        LyricWord last = line.lastElement();
                        // Times become milliseconds and the end is the last word's start plus 30
                        // ms: a first word at 12.5 s and a last at 15.2 s give 12500 and 15230.
                        int begin = (int) (first.startTime * 1000.0F);
                        int end = (int) ((last.startTime + 0.03) * 1000.0);
                        writer.writeInt(begin);
                        writer.writeInt(end);
                        writer.writeInt(line.size());
                        writer.writeInt(0);
                    }
                }
                String timeFile = StoragePaths.cacheDir + "/lyrictime.dat";
                FileUtils.deleteFile(timeFile);
                FileUtils.writeToFile(writer, StoragePaths.cacheDir, "lyrictime.dat");
                String semiFile = StoragePaths.cacheDir + "/semi.wav";
                if (FileUtils.fileExists(semiFile)) {
                    BridgeToSuperpowered.getInstance().detectVoice1Lyric(semiFile, timeFile);
                } else {
                    BridgeToSuperpowered.getInstance().detectVoice1Lyric(audioPath, timeFile);
                }
            }
        }
    }

    /**
     * Detects silent stretches in a vocal file (skipped in record mode) and stores them under
     * silences2 for isInSilence. A packed level from the engine is split into mid, high and low
     * values, which give the vocal threshold passed with the mid level to detectSilentMap.
     * Failures are printed and logged.
     */
    void decodeVoice(String pt, String voice) {
        AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences0");
        if (isRecordMode()) return;
        AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences1");
        try {
            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences2");
            int powerBits = BridgeToSuperpowered.getInstance().detectVolumeLevel(voice);
            float mean = BridgeToSuperpowered.unpackLevelMid(powerBits);
            float max = BridgeToSuperpowered.unpackLevelHigh(powerBits);
            float env = BridgeToSuperpowered.unpackLevelLow(powerBits);
            float vocalThreshold = AppConfig.computeVolume(mean, max, env);
            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", String.format("max/mean/env/vocalThreshold = %f/%f/%f", max, mean, env, vocalThreshold));
            float[] silences = BridgeToSuperpowered.getInstance().detectSilentMap(voice, mean, vocalThreshold);
            if (silences != null && silences.length > 0) {
                ArrayList<SafeJsonObject> list = new ArrayList<>();
                // The map is flat as [begin0, end0, begin1, end1, ...]; each pair becomes one
                // object and an odd last value is ignored.
                for (int i = 0; i < silences.length / 2; i++) {
                    SafeJsonObject item = new SafeJsonObject();
                    item.putDouble(silences[2 * i], "begin");
                    item.putDouble(silences[2 * i + 1], "end");
                    AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences3: " + item.toJsonText());
                    list.add(item);
                }
                AppConfig.getSessionConfig().putSafe(list, "silences2");
                AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences4: add to silences2");

            }
            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences5");
        } catch (Throwable t) {
            t.printStackTrace();
            AppHelper.logErrorWithTag("ViewPlayerRecorder2_tag", "_detectSilences exception: " + t.getMessage());
        }
    }

    @Override
    public void onMicOutput() {
        showMicPanel();
    }

    /**
     * Picks the selfie video size for recording and stores it as selfieW/selfieH. Type-one and
     * type-two records show a caution banner chosen by the camera setting, source type and screen
     * shape. Sizes come from config (VIP values for paid content), or for type-two records with a
     * master selfie from that video's first frame, and are then scaled down.
     */
    void determineSelfieSize() {
        boolean hasCam = song.isTypeOne() || song.isTypeTwo();

        if (hasCam) {
            if(AppConfig.getConfigBool("camera")) {
                float aspectRatio = DisplayUtils.getScreenHeight() / DisplayUtils.getScreenWidth();
                findViewById(R.id.overlay_duet_caution).setVisibility(VISIBLE);
                // Screens whose height/width is below 1.7 get the shorter caution text at 12 sp.
                if (aspectRatio < 1.7F) {
                    TextView tv = (TextView) findViewById(R.id.overlay_duet_caution);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                    tv.setText(activity.getString(R.string.duet_caution_message1));
                    tv.setMarqueeRepeatLimit(-1);
                }
            } else if(song.song.sourceType == 2) {
                findViewById(R.id.overlay_duet_caution).setVisibility(VISIBLE);
                findViewById(R.id.overlay_duet_caution_noselfie).setVisibility(GONE);
            }else {
                findViewById(R.id.overlay_duet_caution).setVisibility(GONE);
                findViewById(R.id.overlay_duet_caution_noselfie).setVisibility(VISIBLE);
            }
        } else {
            findViewById(R.id.overlay_duet_caution).setVisibility(GONE);
            findViewById(R.id.overlay_duet_caution_noselfie).setVisibility(GONE);
        }
        int selfieWidth = AppConfig.getSelfieWidth(hasCam);
        int selfieHeight = AppConfig.getSelfieHeight(hasCam);

        if(song.isPaidContent() || song.song.isPaid()) {
            selfieWidth = AppConfig.getVipSelfieWidth(hasCam);
            selfieHeight = AppConfig.getVipSelfieHeight(hasCam);
        }
        if (song.isTypeTwo() && song.hasSelfie()) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this.song.resolveSelfieUrl());
                Bitmap snap = retriever.getFrameAtTime();
                int w = snap.getWidth();
                int h = snap.getHeight();
                if (w > 0 && h > 0) {
                    selfieWidth = w;
                    selfieHeight = h;
                }
            } catch (Throwable ignored) {
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // Widths over 360 are scaled to 360 keeping the aspect, then anything above 160*900 =
        // 144,000 pixels is scaled to width 320: 720x1280 becomes 360x640 (230,400 px) and then
        // 320x568, since 640/1.125 is truncated.
        if (selfieWidth > 360) {
            int targetWidth = 360;
            float ratio = selfieWidth / 360.0F;
            selfieHeight /= ratio;
            selfieWidth = targetWidth;
        }
        if ((selfieWidth) * (selfieHeight) > 160 * 900) {
            int targetWidth = 320;
            float ratio = selfieWidth / 320.0F;
            selfieWidth = targetWidth;
            selfieHeight /= ratio;
        }

        AppConfig.getSessionConfig().putInt(selfieWidth, "selfieW");
        AppConfig.getSessionConfig().putInt(selfieHeight, "selfieH");
        AppHelper.logError("resize determineSelfieVideoSize: w=" + selfieWidth + " h=" + selfieHeight);
    }

    @Override
    protected void finalize() throws Throwable {
        AppHelper.logError("----PlayerRecorder released");
        super.finalize();
    }

    /**
     * Closes one open panel per call, preferring effect, then lyrics, then mic; the effect panel
     * first closes its help and stays open if it did. Returns true when a panel was handled, which
     * lets isBusy consume a back press.
     */
    boolean closeOpenPanel() {
        if (effectPanel != null) {
            boolean doneOperation = effectPanel.hideHelp();
            if(!doneOperation) hideEffectPanel();
            return true;
        } else if (lyricsPanel != null) {
            hideLyricsPanel();
            return true;
        } else if (micPanel != null) {
            hideMicPanel();
            return true;
        } else return false;
    }

    /**
     * Builds the default effect JSON for a new take from the saved panel settings, or the panel
     * defaults when none are stored. In record mode the session's play_effect is injected; an
     * audio start time beyond ±2 s is reset and recording mode forces it to 0. The soundcard key
     * is dropped. On any error, or when no settings exist, a default DuetInfo is returned.
     */
    public String getDefaultEditEffect() {
        try {
            SafeJsonObject savedSettings = SafeJsonObject.loadFromStore(AppConfig.dataDir, EffectSettingsPanel.getConfigFileName());
            if (savedSettings == null || savedSettings.toMap().size() == 0)
                savedSettings = EffectSettingsPanel.getSettingsOrDefault();
            if (savedSettings != null) {
                if(this.isRecordMode()){
                    int playEffect = AppConfig.getSessionConfig().readInt("play_effect");
                    savedSettings.putInt(playEffect, "play_effect");
                }
                String settingAsJson = savedSettings.toJsonText();
                DuetInfo duetEffect = new DuetInfo(settingAsJson);
                //if out of range : reset to default settings 0
                if(Math.abs(duetEffect.audioStartTime)>2.0F) duetEffect.audioStartTime = 0.0F;
                if(this.isRecordingMode()) duetEffect.audioStartTime = 0.0F;

                SafeJsonObject json = duetEffect.toJson(true);
                json.removeIfPresent("soundcard");
                return  json.toJsonText();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new DuetInfo(null).toJsonString(true);
    }

    /**
     * Default effect for singer records from effect.def, used only when its first int is 1; a
     * start time beyond ±6 s is reset. Auto-tune is forced on and fx0, fx3 and chorus off, for the
     * fallback default as well.
     */
    String getDefaultEditEffectForSingerRecord() {
        DuetInfo duetEffect = null;
        try {
            DataReader dataReader = FileUtils.readFile(AppConfig.dataDir, "effect.def");
            if (dataReader != null && dataReader.readInt() == 1) {
                String editEffect = dataReader.readString();
                duetEffect = new DuetInfo(editEffect);
                //if out of range : reset to default settings 0
                if(Math.abs(duetEffect.audioStartTime)>6.0F) duetEffect.audioStartTime = 0.0F;
            } else {
                duetEffect = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (duetEffect == null) duetEffect = new DuetInfo(null);
        duetEffect.autoTune = true; //turn on auto tune
        duetEffect.fx0Enabled = false;
        duetEffect.fx3Enabled = false;
        duetEffect.chorusEnabled = false;
        return duetEffect.toJsonString(false);
    }

    @Override
    public DuetInfo getEffectProperties() {
        return effectProperties;
    }

    public float getMicVolume() {
        return effectProperties.micVolume;
    }

    /**
     * Current progress of recordAudio, used as the vocal start for selfie offsets; needs
     * recordAudio to exist.
     */
    float getRecordAudioStart() {
        return recordAudio.getProgress();
    }

    /**
     * Audio start time saved in effect.def (same layout as for singer records), limited to ±2 s; 0
     * when the file is absent, of another version or unreadable. finishRecording applies it to new
     * takes.
     */
    float getSavedAudioStartTime() {
        DuetInfo duetEffect = null;
        try {
            DataReader dataReader = FileUtils.readFile(AppConfig.dataDir, "effect.def");
            if (dataReader != null && dataReader.readInt() == 1) {
                String editEffect = dataReader.readString();
                duetEffect = new DuetInfo(editEffect);
                if(Math.abs(duetEffect.audioStartTime)>2.0F) duetEffect.audioStartTime = 0.0F;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return duetEffect!=null?duetEffect.audioStartTime:0.0F;
    }

    @Override
    public RecordItem getUploadingRecord() {
        return uploadRecord;
    }

    /**
     * Ends the session. In record mode the first call only shows the saving dialog and starts
     * balancing; balanceDone clears finishing and calls again. Outside record and playback it
     * saves effects into the song and shuts down after 125 ms. Otherwise it scores a new take,
     * exports and saves effects, fills duration and volume and, after 100 or 350 ms, opens the
     * preview or the uploader; without the raw audio file it just shuts down.
     */
    void finishRecording(int menuAction) {
        if (finishing) return;
        finishing = true;
        if(isRecordMode() && !doneStepped) {
            showSavingDialog();
            doneStepped = true;
            return;
        }
        AppHelper.logError("---doneRecording: 8");
        if (effectPanel != null)
            effectPanel.saveSettings();
        // After balancing the mic volume is set to 0.55.
        if(isRecordMode() && balanceStep == 1){
            effectProperties.micVolume = 0.55F;
        }

        playbackController.release();
        playbackController.markPausing();
        AppHelper.logErrorWithTag("ViewPlayerRecorder2", "doneRecording 0");
        if (!isRecordMode() && !isPlaybackMode()) {
            AppHelper.logError("Original EFFECT: " + song.editEffect);
            song.editEffect = effectProperties.toJsonString(false);
            AppHelper.logError("Modified EFFECT: " + song.editEffect);
            playbackController.stop();
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlayerActivity.getInstance().shutdown();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }, 125L);
            return;
        }
        // Record mode reads the freshly captured PCM; playback reuses the take path kept in
        // uploadRecord.title.
        String inFile;
        if(isRecordMode()){
            inFile = recordAudio.getPcmFilePath();
        } else {
            inFile = this.uploadRecord.title;
        }
        if(inFile!=null && AppUtils.fileExists(inFile)) {
            AppHelper.logErrorWithTag("ViewPlayerRecorder2", "raw audio:" + inFile + " size = "+ FileUtils.getFileSize(inFile));
            AppHelper.logError("Original EFFECT: " + song.editEffect);
            // Only an unscored recording is scored; stopping recordAudio first makes its score
            // detail available.
            if (isRecordingMode() && song.point==0) {
                recordAudio.stop();
                String soundDetail = recordAudio.scoreDetail;
                applySingingScore(song, soundDetail);
            }
            // New takes get the saved audio start time and level 0.3, the base later used for the
            // take video's offset in playback.
            if(isRecordMode()) {
                effectProperties.audioStartTime = getSavedAudioStartTime();
                uploadRecord.level = 0.3F;
            }
            song.editEffect = effectProperties.exportJson(isRecordMode());
            saveEffectToFile();
            song.duration = PcmReader.durationOf(inFile);

            if(!isPlaybackMode() && !isRecordMode()) {
                song.volume = 1.0F;
            }else {
                song.volume = effectProperties.getMusicLevel();
            }

            AppHelper.logError("Modified EFFECT: " + song.editEffect);
            playbackController.stop();
            uploadRecord.title = inFile;
            boolean forcePreview = AppConfig.getMainConfig().readFlagOr("force_preview", true);
            // When LatencyManager.isRecordingSafe() is true the preview is skipped and the delay
            // is 350 ms, otherwise 100 ms. force_preview defaults to true; with it a new take
            // reopens PlayerActivity with the item, otherwise the activity closes and the uploader
            // starts.
            int delayToNextActivity = LatencyManager.isRecordingSafe() ? 350 : 100;
            if (LatencyManager.isRecordingSafe()) forcePreview = false;

            if (isRecordMode() && forcePreview) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlayerActivity parent = PlayerActivity.getInstance();
                            PlayerActivity.getInstance().closeFromPlayer();
                            PlayerActivity.startWithItem(parent, uploadRecord);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                    }
                }, delayToNextActivity);
            } else {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlayerActivity.getInstance().shutdown();
                            RecordUploaderActivity.start(PlayerActivity.getInstance(), PlayerRecorderView.this.uploadRecord);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }, delayToNextActivity);
            }
        } else {
            // Without a readable take there is nothing to save, so the players stop and the
            // activity closes.
            AppHelper.logErrorWithTag("ViewPlayerRecorder2", "raw audio is null");
            playbackController.stop();
            PlayerActivity.getInstance().shutdown();
        }
    }

    /**
     * Returns the effect panel's speaker-out setting.
     */
    boolean isHeadsetAvailable() {
        return EffectSettingsPanel.isSpeakerOut();
    }

    @Override
    public boolean onOptionItemSelected(int itemId) {
        handleMenuAction(itemId);
        return true;
    }

    /**
     * Playback asks the take's record, other modes the song.
     */
    public boolean isCameraEnabled() {
        if (this.mode == MODE_PLAYBACK) return uploadRecord.record.hasSelfie();
        return song.hasSelfie();
    }

    /**
     * Closes the mic panel: the view is removed, the button background reset to white and the
     * shrinking animation started before the reference is cleared. Does nothing when already
     * closed.
     */
    public void hideMicPanel() {
        if (micPanel == null) return;
        if(micPanel!=null) controlsContainer.removeView(micPanel);
        ((ViewCircleTheme) PlayerRecorderView.this.findViewById(R.id.recorder_control_micout_bg)).setFillColor(Color.WHITE);
        float pivotX = AppUtils.dpToPx(46.0F, activity) / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        micPanel.startAnimation(scaleAnimation);
        micPanel = null;
    }

    /**
     * Closes the effect panel the same way, shrinking towards the point 46 dp left of the right
     * edge used when it opened.
     */
    public void hideEffectPanel() {
        if (effectPanel == null) return;
        if(effectPanel!=null) controlsContainer.removeView(effectPanel);
        ((ViewRoundedRect) PlayerRecorderView.this.findViewById(R.id.recorder_control_effect_bg)).setFillColor(Color.WHITE);
        float pivotX = (controlsContainer.getWidth() - AppUtils.dpToPx(46.0F, activity)) / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        effectPanel.startAnimation(scaleAnimation);
        effectPanel = null;
    }

    /**
     * Tells whether the backing position is inside a silence region of the session's silences
     * list, counted from begin up to 0.3 s before its end: begin 10 and end 15 cover 10 ≤ t <
     * 14.7. Without that list the first 2 s count as silence. When info is given the matching
     * region is copied into it.
     */
    boolean isInSilence(float[] info) {
        if (currentPlayer == null) return false;
        ArrayList<SafeJsonObject> silences = (ArrayList<SafeJsonObject>) AppConfig.getSessionConfig().readValue("silences");
        float elapsedSeconds = currentPlayer.getElapsedTimeInSeconds();
        boolean inSilence = false;
        if (silences != null && silences.size() > 0) {
            for (SafeJsonObject row : silences) {
                float start = row.readFloat("begin");
                float stop = row.readFloat("end");
                if (elapsedSeconds >= start && elapsedSeconds < stop - 0.3F) {
                    inSilence = true;
                    if (info != null) {
                        info[0] = start;
                        info[1] = stop;
                    }
                    break;
                }
            }
        } else {
            if (elapsedSeconds < 2.0F) inSilence = true;
        }

        // Type-two records also need the position inside a master-vocal silence from silences2
        // (end trimmed by 0.7 s) when that list is present; both must hold. Without it the primary
        // result stands.
        if (song != null && song.isTypeTwo()) {
            boolean vocalInSilence = false;
            silences = (ArrayList<SafeJsonObject>) AppConfig.getSessionConfig().readValue("silences2");
            if (silences != null && silences.size() > 0) {
                for (SafeJsonObject row : silences) {
                    float start = row.readFloat("begin");
                    float stop = row.readFloat("end") - 0.7F;
                    if (elapsedSeconds >= start && elapsedSeconds < stop) {
                        vocalInSilence = true;
                        break;
                    }
                }
                return inSilence & vocalInSilence;
            }
        }
        return inSilence;
    }

    /**
     * Removes the quiet-voice warning if it is shown.
     */
    @Override
    public void onCancelRequested() {
        if (soundCheckPanel != null) {
            PlayerRecorderView.this.controlsContainer.removeView(soundCheckPanel);
            soundCheckPanel = null;
        }
    }

    boolean isRecordingMode() {
        return this.mode == MODE_RECORD;
    }

    /**
     * Closes the time-sync panel, and the effect panel with it, with a shrinking animation.
     */
    public void hideLyricsPanel() {
        if (lyricsPanel == null) return;
        hideEffectPanel();
        controlsContainer.removeView(lyricsPanel);

        float pivotX = AppUtils.dpToPx(46.0F, activity) / controlsContainer.getWidth();
        float pivotY = (float) controlsContainer.getHeight() / controlsContainer.getHeight();
        Animation scaleAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        if (lyricsPanel != null) {
            lyricsPanel.startAnimation(scaleAnimation);
            lyricsPanel = null;
        }

    }

    /**
     * Runs balanceDone on the UI thread and prints anything it throws.
     */
    void dismissBalanceOnUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    balanceDone();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Selfie frames depend on this view's size, so they are recomputed after every size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeSelfieFrames();
    }

    /**
     * Stores the new speaker-out choice, recomputes headsetMode with the session headset flag and
     * passes it to the engine's mic output.
     */
    public void onMicOutChanged(boolean headsetMode) {
        EffectSettingsPanel.setSpeakerOut(headsetMode);
        this.headsetMode = isHeadsetAvailable() && AppConfig.getSessionConfig().readFlag("headset");
        BridgeToSuperpowered.getInstance().setMicOut(this.headsetMode);
        this.findViewById(R.id.recorder_sub_controls).findViewById(R.id.recorder_control_effect).setVisibility(View.VISIBLE);
    }

    /**
     * Progress from the controller: record mode goes to onProgressChanged, other modes to
     * onProgressUpdate; nothing happens without an activity.
     */
    public void dispatchProgress(float loadedSeconds, float totalSeconds) {
        if(activity != null) {
            if(this.mode==MODE_RECORD){
                onProgressChanged(loadedSeconds, totalSeconds);
            } else {
                onProgressUpdate(loadedSeconds, totalSeconds);
            }
        }
    }

    /**
     * Back-press handling; true means handled. A countdown overlay or open panel consumes it, a
     * controller error leaves it unhandled and a shown error shuts down. Record mode outside a
     * call shows the menu and pauses, and with a selfie camera also releases the controller and
     * cancels the camera, so that menu offers no resume. Edit and playback ask to discard.
     */
    @Override
    public boolean isBusy() {
        if(overlayView!=null) return true;
        if (this.closeOpenPanel()) return true;
        if (playbackController != null && playbackController.hasError()) return false;
        if (errorShown) {
            PlayerActivity.getInstance().shutdown();
            return true;
        }
        if (this.mode == MODE_RECORD) {
            if (!activity.inCall) {
                this.showOverlayMenu(selfieCamera == null);
                if (playbackController != null) {
                    playbackController.markPausing();
                    if (selfieCamera != null) {
                        try {
                            playbackController.release();
                            if (selfieCamera != null) {
                                selfieCamera.cancel();
                                selfieCamera = null;
                            }
                        } catch (Throwable t) {

                        }
                    }
                }
            }
            return true;
        } else if (this.mode == MODE_EDIT) {
            handleMenuAction(6);
            return true;
        } else if (this.mode == MODE_PLAYBACK) {
            handleMenuAction(6);
            return true;
        } else return false;
    }

    /**
     * First step after the saving dialog: balanceStep 0 and loudness normalization of the captured
     * PCM, which ends in balanceDone.
     */
    void doneRecordingAndStop() {
        AppHelper.logError("---doneRecording: 1");
        balanceStep = 0;
        balanceAudioVolume(recordAudio.getPcmFilePath());
    }

    /**
     * true is handled as a headset plug, false as an unplug.
     */
    @Override
    public void setMuted(boolean muted) {
        if (muted) {
            onHeadsetPlugged();
        } else {
            onHeadsetUnplugged();
        }
    }

    /**
     * Record-mode saving step: pauses, shows a non-cancelable processing dialog and notes its
     * start time for balanceDone. A selfie camera is stopped; when its file has data the item gets
     * it as source after a 2 s delay and balancing follows on the UI thread, otherwise balancing
     * starts at once.
     */
    void showSavingDialog() {
        playbackController.release();
        playbackController.markPausing();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setMessage(activity.getResources().getString(R.string.status_processing_in_progress));
        builder.setCancelable(false);
        balanceDialog = builder.show();
        balanceDialogStartTime = System.currentTimeMillis();
        boolean hasHandledSelfie = false;
        if (selfieCamera != null) {
            selfieCamera.stop();
            String selfieFile = selfieCamera.getOutputFile();
            selfieCamera = null;
            int selfieSize = FileUtils.getFileSize(selfieFile);
            if (selfieSize > 0) {
                AppHelper.logError("Selfie video size: " + selfieSize + " file: " + selfieFile);
                hasHandledSelfie = true;
                notifyAfterDelay(selfieFile, new StatusCallback() {
                    @Override
                    public void onStatus(int ignored, String path) {
                        uploadRecord.setSource(path, 0.0F);
                        PlayerRecorderView.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doneRecordingAndStop();
                            }
                        });
                    }
                });
            }
        }

        if (!hasHandledSelfie) {
            doneRecordingAndStop();
        }
    }

    /**
     * Stores and applies a mic volume; values outside 0..1 are ignored without any change.
     */
    public void setMicVolume(float volume) {
        if(volume >= 0.0F && volume <= 1.0F) {
            effectProperties.micVolume = volume;
            sendFxValue(6, 0, volume);
            AppHelper.logError("set core voluke: " + volume);
        }
    }

    /**
     * Record mode shows the countdown overlay, whose event 0 calls resizeRecorder; other modes
     * show the progress overlay and call resizeRecorder after 100 ms.
     */
    void setupRecorderPlayers(int action) {
        resizeAttempts = 0;
        if (isRecordingMode()) {
            showRecorderOverlay(action);
        } else {
            findViewById(R.id.overlay_progress).setVisibility(progressVisible?GONE:View.VISIBLE);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resizeRecorder();
                }
            }, 100L);
        }
    }

    /**
     * Sets the backing track's volume directly, bypassing the headset and silence rules of
     * updateVolume.
     */
    @Override
    public void setVolume(float volume) {
        if (currentPlayer != null && currentPlayer instanceof IFramePlayer) {
            ((IFramePlayer) currentPlayer).setVolume(volume);
        }else if(currentPlayer != null && currentPlayer instanceof DirectLinkPlayer) {
            ((DirectLinkPlayer) currentPlayer).setVolume(volume);
        }else if(currentPlayer != null && currentPlayer instanceof DirectPlayAudio) {
            ((DirectPlayAudio) currentPlayer).setVolume(volume);
        }
    }

    /**
     * Calls back with status 1 and the file after 2000 ms through a Handler on the calling
     * thread's looper.
     */
    void notifyAfterDelay(final String file, final StatusCallback doneCallback) {
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        doneCallback.onStatus(1, file);
                    }
                }, 2000L);
    }

    /**
     * Tears the session down: control panel paused and dropped, countdown removed, volume observer
     * unregistered, cached semi.wav deleted, and the controller released, stopped and destroyed.
     * surfaceDestroyed of the camera preview calls it.
     */
    @Override
    public void showOverlay() {
        if (selfieController != null) {
            selfieController.pause();
            selfieController = null;
        }

        if (overlayView != null) {
            overlayView.release();
            activity.removeOverlay(overlayView);
            overlayView = null;
        }

        AppHelper.logError("ViewPlayerRecorder released 1");
        headsetMonitor.unregisterObserver();
        ToastHelper.dismissToast(activity, "");
        FileUtils.deleteFile(StoragePaths.cacheDir + "/semi.wav");

        if (playbackController != null) {
            playbackController.release();
            playbackController.stop();
            playbackController.destroy();
            playbackController = null;
        }
        AppHelper.logError("ViewPlayerRecorder released 2");
    }

    /**
     * Saves a prepare call for hideOverlay; only the latest one is kept.
     */
    void queueCommand(int cmd, Object param1, Object param2) {
        commandData = new SafeJsonObject();
        commandData.putSafe(new NSNumber(cmd), "cmd"); //1 = recording, 2 = playback, 3 = edit
        commandData.putSafe(param1, "param1");
        commandData.putSafe(param2, "param2");
    }

    /**
     * Resume hook. A queued command is replayed and nothing else happens: command 1 prepares and
     * starts recording with countdown 5, 3 prepares editing and 2 prepares playback, the last two
     * without starting players. Otherwise the volume observer is re-registered (unregistered
     * first), the feature check runs, and either the pending menu is shown or playback and edit
     * resume.
     */
    @Override
    public void hideOverlay() {
        if(commandData!=null){
            int cmd = commandData.readInt("cmd");
            // param1 is read with readText and cast to the type the command was queued with.
            Object param = commandData.readText("param1");
            if(cmd==1){
                prepareRecording((Record) param);
                startRecording(5);
            } else if(cmd==3){
                prepareSongForRecording((Record) param);
            } else if(cmd==2){
                commandData.readString("param2");
                prepareUploadRecord((RecordItem) param);
            }
            commandData = null;
            return;
        }
        headsetMonitor.unregisterObserver();
        headsetMonitor.registerVolumeObserver(AudioManager.STREAM_MUSIC, headsetListener);
        if (!AppUtils.isFeatureEnabled(activity)) {
            onHeadsetUnplugged();
        }
        if(pendingMenu) {
            pendingMenu = false;
            showOverlayMenu(selfieCamera!=null?false:true);
        } else if(isPlaybackMode() || isEditMode()){
            if(playbackController!=null) playbackController.resume();
        }
    }

    /**
     * Removes every child whose id differs from id. Children are collected first so removal does
     * not shift the indices being iterated; with id 0 every child lacking that id goes, including
     * children with no id.
     */
    void removeChildrenExcept(ViewGroup parent, int id) {
        if(parent==null) return;
        Vector<View> toRemove = new Vector<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getId() != id) toRemove.add(child);
        }
        for (View v : toRemove) {
            parent.removeView(v);
        }
    }

    void removeOverlayView() {
        if (overlayView != null) {
            overlayView.release();
            activity.removeOverlay(overlayView);
            overlayView = null;
        }
    }

    /**
     * Clears player views from the video layer, keeping overlay_controls, and from both selfie
     * frames before a restart.
     */
    void clearOverlayViews() {
        removeChildrenExcept(overlayLayer, R.id.overlay_controls);
        removeChildrenExcept(selfieFrame1, 0);
        removeChildrenExcept(selfieFrame2, 0);
    }

    /**
     * Sizes selfieFrame1 and selfieFrame2 inside frame_selfie. Source sizes come from the session
     * (selfieW/H and camW/H) in record mode, or from the first frame of the selfie video (the take
     * video in playback) otherwise; no video or a read error leaves the layout untouched. Solos
     * get one frame across the width, duets two side-by-side slots, and black covers hide unused
     * space.
     */
    void resizeSelfieFrames() {
        ViewCompat.setElevation(overlayLayer, 0.0F);
        int selfieW;
        int selfieH;
        int videoW;
        int videoH;

        if (isRecordMode()) {
            selfieW = AppConfig.getSessionConfig().readInt("selfieW");
            selfieH = AppConfig.getSessionConfig().readInt("selfieH");
            videoW = AppConfig.getSessionConfig().readInt("camW");
            videoH = AppConfig.getSessionConfig().readInt("camH");
        } else {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                String localVideo = song.resolveSelfieUrl();
                if (isPlaybackMode() && uploadRecord.hasPath()) localVideo = uploadRecord.path;
                if (localVideo == null) return;
                retriever.setDataSource(localVideo);
                Bitmap snap = retriever.getFrameAtTime();
                videoW = snap.getWidth();
                videoH = snap.getHeight();

                selfieW = videoW;
                selfieH = videoH;

            } catch (Throwable t){
                return;
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        // Needs a non-zero source size and a laid-out container; a container width of 0 returns
        // and leaves sizing to a later call such as onSizeChanged.
        if (selfieW != 0 && videoW != 0) {
            View selfies = findViewById(R.id.frame_selfie);
            if(AppConfig.getConfigBool("camera")) selfies.setVisibility(View.VISIBLE);
            int selfieFrameW = selfies.getWidth();
            int selfieFrameH = selfies.getHeight();
            if (selfieFrameW == 0) {
                AppHelper.logError("resizeresizeSelfieFrames selfies.getWidth == 0");
                return;
            }
            // Slot width for duets: container height times source aspect.
            int videoFrameW = selfieFrameH * selfieW / selfieH;
            FrameLayout.LayoutParams frame1Params = (FrameLayout.LayoutParams) selfieFrame1.getLayoutParams();
            FrameLayout.LayoutParams frame2Params = (FrameLayout.LayoutParams) selfieFrame2.getLayoutParams();
            AppHelper.logError(String.format("resize: initialize: w/h=%d/%d selfieW/selfieH=%d/%d", selfieFrameW, selfieFrameH, selfieW, selfieH));
            // Solo: the frame takes the container width at selfie aspect, limited by the container
            // height. With a 1080x900 container and selfie 360x640 the height 1920 is cut to 900
            // and the width becomes 506. The video is then scaled to cover the frame: a 480x640
            // video gives height 506*640/480 = 674, below 900, so it becomes 675x900.
            if (!song.isMaster && !song.isTypeOne() && !song.isTypeTwo()) {
                int frameW = selfies.getWidth();
                int frameH = frameW * selfieH / selfieW;
                if (frameH > selfies.getHeight()) {
                    frameH = selfies.getHeight();
                    frameW = frameH * selfieW / selfieH;
                }
                int scaledVideoH = frameW * videoH / videoW;
                int scaledVideoW;
                if (scaledVideoH < frameH) {
                    scaledVideoW = videoW * frameH / videoH;
                    scaledVideoH = frameH;
                } else {
                    scaledVideoW = frameW;
                }
                // In playback and edit the height is recomputed from the frame aspect; if that
                // falls short the frame size is used.
                if (isPlaybackMode() || isEditMode()) {
                    scaledVideoH = scaledVideoW * frameH / frameW;
                    if (scaledVideoH < frameH) {
                        scaledVideoW = frameW * frameH / frameH;
                        scaledVideoH = frameH;
                    }
                }
                frame1Params.width = scaledVideoW;
                frame1Params.height = scaledVideoH;
                // The video is centred horizontally, (1080 - 675) / 2 = 202. A negative top margin
                // centres taller video vertically, while a positive one becomes 0, aligning
                // shorter video to the top.
                frame1Params.leftMargin = (selfies.getWidth() - scaledVideoW) / 2;
                int topMargin = (frameH - scaledVideoH) / 2;
                frame1Params.topMargin = topMargin > 0 ? 0 : topMargin;
                selfieFrame1.setLayoutParams(frame1Params);
                selfies.setBackgroundColor(Color.BLACK);
                // The black cover fills the container height left below the frame.
                int topHeight = selfies.getHeight() - frameH;
                View blackCover = selfies.findViewById(R.id.frame_selfie_blackcover);
                FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) blackCover.getLayoutParams();
                coverParams.height = topHeight;
                coverParams.width = selfies.getWidth();
                blackCover.setLayoutParams(coverParams);
                AppHelper.logError("resize params: " + frame1Params.toString());
                AppHelper.logError("resize" + String.format("resizeSelfieFrames: videoW/H=%d/%d", selfieW, selfieH));
            } else {
                // Duet: two slots of videoFrameW; when both do not fit, each gets half the width
                // and the height follows the aspect. A 1080x900 container with a 480x640 source
                // gives 675 per slot, 1350 in total, so each becomes 540 wide and 720 high.
                int selfieViewW = videoFrameW * 2;
                int selfieSlotW = controlsContainer.findViewById(R.id.user1_selfie_frame).getWidth();
                if (selfieViewW > selfieFrameW) {
                    videoFrameW = selfieFrameW / 2;
                    selfieFrameH = videoFrameW * selfieH / selfieW;
                }

                // While recording, the camera frame is scaled to cover its slot as in the solo
                // case and the other frame keeps the plain slot size. Type-one and master records
                // have the camera in frame 1, ending at the centre line; others have it in frame
                // 2.
                if (isRecordMode()) {
                    int scaledVideoH = videoFrameW * videoH / videoW;
                    int scaledVideoW;
                    if (scaledVideoH < selfieFrameH) {
                        scaledVideoW = videoW * selfieFrameH / videoH;
                        scaledVideoH = selfieFrameH;
                    } else {
                        scaledVideoW = videoFrameW;
                    }

                    if (song.isTypeOne() || song.isMaster) {
                        frame1Params.width = scaledVideoW;
                        frame1Params.height = scaledVideoH;
                        frame1Params.leftMargin = selfieFrameW / 2 - scaledVideoW;
                        if (scaledVideoH <= selfies.getHeight()) {
                            frame1Params.topMargin = 0;
                        } else {
                            frame1Params.topMargin = (selfies.getHeight() - scaledVideoH) / 2;
                        }
                        selfieFrame1.setLayoutParams(frame1Params);

                        frame2Params.width = videoFrameW;
                        frame2Params.height = selfieFrameH;
                        frame2Params.leftMargin = 0;
                        if (scaledVideoH <= selfies.getHeight()) {
                            frame2Params.topMargin = 0;
                        } else {
                            frame2Params.topMargin = (selfies.getHeight() - selfieFrameH) / 2;
                        }
                        selfieFrame2.setLayoutParams(frame2Params);
                    } else {
                        frame1Params.width = videoFrameW;
                        frame1Params.height = selfieFrameH;
                        frame1Params.leftMargin = selfieFrameW / 2 - videoFrameW;
                        selfieFrame1.setLayoutParams(frame1Params);

                        frame2Params.width = scaledVideoW;
                        frame2Params.height = scaledVideoH;
                        frame2Params.leftMargin = (videoFrameW - scaledVideoW) / 2;
                        if (scaledVideoH <= selfies.getHeight()) {
                            frame2Params.topMargin = 0;
                        } else {
                            frame2Params.topMargin = (selfies.getHeight() - scaledVideoH) / 2;
                        }
                        selfieFrame2.setLayoutParams(frame2Params);
                    }
                } else { //playback & edit mode
                    frame1Params.width = videoFrameW;
                    frame1Params.height = selfieFrameH;
                    frame1Params.leftMargin = selfieFrameW / 2 - videoFrameW;
                    selfieFrame1.setLayoutParams(frame1Params);

                    frame2Params.width = videoFrameW;
                    frame2Params.height = selfieFrameH;
                    frame2Params.leftMargin = 0;
                    frame2Params.topMargin = 0;
                    selfieFrame2.setLayoutParams(frame2Params);
                }

                // When the second slot is wider than the video, a black strip covers the rest of
                // it on the right.
                if (videoFrameW < selfieSlotW) {
                    View blackCrop = controlsContainer.findViewById(R.id.user2_selfie_right_cover);
                    int cropWidth = selfieSlotW - videoFrameW;
                    FrameLayout.LayoutParams cropParams = new FrameLayout.LayoutParams(cropWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                    cropParams.topMargin = 0;
                    cropParams.leftMargin = controlsContainer.findViewById(R.id.user2_selfie_frame).getWidth() - cropWidth;
                    blackCrop.setLayoutParams(cropParams);
                    blackCrop.setVisibility(View.VISIBLE);
                }

                selfies.setBackgroundColor(Color.BLACK);
                int topHeight = selfies.getHeight() - selfieFrameH;
                View blackCover = selfies.findViewById(R.id.frame_selfie_blackcover);
                FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) blackCover.getLayoutParams();
                coverParams.height = topHeight;
                coverParams.width = selfies.getWidth();
                blackCover.setLayoutParams(coverParams);

                AppHelper.logError("resize" + String.format("resizeSelfieFrames: videoW/H=%d/%d", selfieW, selfieH));
                AppHelper.logError("resize" + String.format("resizeSelfieFrames: selfieViewW/selfieViewH=%d/%d", videoFrameW, selfieFrameH));
                // Type-one and master records show the default picture in the second user's slot.
                if (song.isTypeOne() || song.isMaster)
                    controlsContainer.findViewById(R.id.user2_selfie_default).setVisibility(VISIBLE);
                else controlsContainer.findViewById(R.id.user2_selfie_default).setVisibility(GONE);
            }
            findViewById(R.id.youtube_selfie_frame).requestLayout();
            requestLayout();
            return;
        }
        AppHelper.logError("resizeresizeSelfieFrames selfieW == 0");
    }

    /**
     * Writes the full effect JSON to the panel's settings file, which getDefaultEditEffect reads
     * for the next take.
     */
    public void saveEffectToFile() {
        effectProperties.toJson(true).writeFile(AppConfig.dataDir, EffectSettingsPanel.getConfigFileName());
    }

    /**
     * Control-panel callbacks with no action in this view.
     */
    @Override
    public void onMasterVolume() {

    }

    @Override
    public void onRecordTimeSync() {

    }

    @Override
    public void onPlaybackTimeSync() {

    }

    /**
     * No options menu resource is supplied.
     */
    @Override
    public int getOptionMenuResourceID() {
        return 0;
    }

    /**
     * Receives music-stream volume changes from headsetListener; empty here.
     */
    protected void onSoundLevel(float volume) {

    }
}

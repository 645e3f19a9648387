/*
 * Drives the Superpowered karaoke engine either as a recorder, after prepare, or as a player of
 * raw PCM, after initPlayback, and reports through the inherited index state and the
 * PlaybackListener. start moves the work to a background thread, where a remote path is first
 * downloaded into the media cache. startIO then either opens microphone capture into pcm.dat or
 * plays raw PCM, decoding a cached compressed file to raw when needed. Once playback begins, a
 * separate thread measures loudness and silences, sets an extra gain and publishes silence ranges
 * to the session config.
 */
package app.audio2;

import android.os.Handler;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.views.OverlayView;

import com.dd.plist.NSDictionary;
import app.download.DownloadListener;
import app.download.Downloader;
import app.duet.DuetInfo;
import app.config.StoragePaths;
import app.json.SafeJsonObject;
import app.model2.Record;
import app.playback.PlaybackListener;
import app.playback.Player;
import v9.AppConfig;
import app.storage.MediaCache;
import app.system.AppUtils;
import app.util.CountingThread;
import app.util.TaggedRunnable;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.HttpTransfer;
import app.volume.VideoProcessor;
import audio.LatencyManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

/**
 * index holds the state: 1 after initPlayback, 2 after prepare, 5 running, 6 paused, 9 stopping,
 * 10 stopped and 99 failed start, while 3 counts as buffering and 4 as resumable.
 */
public class SuperpoweredAudioIO extends AbstractPlayer implements Player {
    double targetPosition;
    Handler handler;
    String rawPath;
    BridgeToSuperpowered audioEngine;
    /**
     * Set by stopAudioEngine and cleared by start; startRawPlayback checks it so that a decode
     * finishing after a stop does not restart the engine.
     */
    boolean cancelled = false;
    String effectsConfig;
    String errorString;
    boolean ready = false, started, ended;
    String songName, artistName;
    HttpTransfer recorder;
    int sampleRate;
    int bufferSize;
    int channelCount;
    String pcmFileName, cacheDir;
    boolean inputEnabled;
    /**
     * Time of the last accepted seek. It is zero after start, pause, resume or stop, which lets
     * the next playback seek pass the 15-second test in seekToSeconds.
     */
    long lastSeekTime;
    float rawDurationSeconds;
    /**
     * True when the file has a readable WAV header; startIO then plays it directly instead of
     * decoding it.
     */
    boolean isRawPcm;
    /**
     * True only while capturing in the recording branch of startIO; it selects the seek tolerance
     * and whether a score is read on stop.
     */
    boolean recording;
    public String scoreDetail;
    double timeOffset;
    public Record bridgeAudio;
    Player audioCallback;
    /**
     * Set by startIO; isStopped ignores an engine-done signal during the first 12 seconds unless
     * more than 1 second has played.
     */
    long startTimeMillis = 0;
    CountingThread startTask;
    Vector<ByteBuffer> inputBuffers = new Vector<ByteBuffer>(3);
    Vector<ByteBuffer> outputBuffers = new Vector<ByteBuffer>(3);
    boolean bufferingEnabled = false;

    /**
     * The player starts in state 1. The Handler binds to the calling thread's Looper, so
     * downloadAudio later runs on that thread. Old silence ranges are removed so that only this
     * player's analysis ends up in the session.
     */
    public SuperpoweredAudioIO(PlaybackListener playerModel, OverlayView playerListener) {
        super(playerModel, playerListener);
        this.playerListener = playerListener;
        audioEngine = BridgeToSuperpowered.getInstance();
        this.index = 1;
        pcmFileName = "pcm.dat";
        cacheDir = PlayerActivity.getDataPathSecondary();
        timeOffset = -1;
        started = false;
        handler = new Handler();
        AppConfig.getSessionConfig().remove("silences");
    }

    /**
     * Stores the value in the inherited progress field, which getPositionSeconds adds to the
     * position and which seeks pass to syncToClock.
     */
    public void setVocalVolume(float volume) {
        progress = volume;
    }

    /**
     * Runs on its own thread. Superpowered first decodes to audio.raw at the device sample rate,
     * and an output above 5 MiB (5,242,880 bytes) counts as success and plays at once, so any
     * smaller result, short tracks included, goes to the fallback. The fallback converts to
     * audio.wav with VideoProcessor and, on completion, decodes that file to audio.raw. Because
     * one try spans both steps, an exception from the first decode skips the fallback.
     */
    private void decodeM4aToRaw(final String sourcePath) {
        AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: " + sourcePath);
        Thread decoder = new Thread(new TaggedRunnable("audioIODecodeM4a", new Runnable() {
            @Override
            public void run() {
                try {
                    String dummyPath = AppConfig.dataDir + String.format("/audio.raw");


                    AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "trying convert to wave by Superpower first");
                    FileUtils.delete(dummyPath);
                    BridgeToSuperpowered.getInstance().decodeAudioToRaw(sourcePath, dummyPath, LatencyManager.sampleRate);
                    long rawSize = FileUtils.getSize(dummyPath);
                    if (rawSize > 5 * 1024 * 1024) {
                        AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "Superpowered has successfully converted m4a to raw");
                        startRawPlayback(null, dummyPath);
                        return;
                    } else {
                        AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "Superpowered failed to convert m4a to raw");

                    }


                VideoProcessor audioConverter = VideoProcessor.getInstance(PlayerActivity.getInstance());
                audioConverter.setListener(new VideoProcessor.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {

                    }

                    @Override
                    public void onError(String err) {
                        AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: ERROR: " + err);
                    }

                    @Override
                    public void onComplete(String path, float elapsed) {
                        AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: DONE: " + path);
                        // A null path starts no playback, and the error handler above only logs,
                        // so playerModel hears nothing either way.
                        if (path != null) {
                            try {
                                String konvert = AppConfig.dataDir + String.format("/audio.raw");
                                FileUtils.delete(konvert);
                                AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: convert to raw: " + konvert);
                                AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: convert to raw: " + BridgeToSuperpowered.getInstance().decodeAudioToRaw(path, konvert, LatencyManager.sampleRate));
                                startRawPlayback(path, konvert);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }


                });
                String wavPath = AppConfig.dataDir + String.format("/audio.wav");
                FileUtils.delete(wavPath);
                AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: convertAudioToWave" + sourcePath + " -> " + wavPath);
                audioConverter.convert(sourcePath, wavPath);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }));
        decoder.start();
    }

    /**
     * Does nothing once stopAudioEngine has set cancelled. The header fills four ints, of which
     * index 1 is the sample rate and index 2 the channel count. sampleRate is assigned before
     * getRawDurationSeconds because that method divides by the field. The analyzer thread starts
     * even when the header cannot be read.
     */
    private void startRawPlayback(String _sourcePath, String konvert) {
        if (cancelled) {
            return;
        }
        rawPath = konvert;
        int[] _wavInfo = new int[]{0, 0, 0, 0};
        if (AppUtils.readWavInfo(konvert, _wavInfo)) {
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "AudioIO initPlayback: raw data");

            sampleRate = _wavInfo[1];
            channelCount = _wavInfo[2];
            isRawPcm = true;
            rawDurationSeconds = getRawDurationSeconds(rawPath);
            // Playback makes the same startAudioInput call as recording but with false as the
            // first argument, at the buffer size set earlier by startIO.
            audioEngine.createKaraokeCore(sampleRate);
            audioEngine.startAudioInput(false, true, bufferSize, false);
            audioEngine.setPCMFilePath(konvert);
            index = 5;
            applyEffects();
            playerModel.onPlaying(this);
        } else {
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "decodeM4aToRaw: cannot read raw file");
        }
        Thread analyzer = new Thread(new TaggedRunnable("audioIO3", new Runnable() {
            @Override
            public void run() {
                analyzeAudio(null, konvert);
            }
        }));
        analyzer.start();
    }

    public void setEffectsConfig(String effectConfig) {
        this.effectsConfig = effectConfig;
        applyEffects();
    }

    public void setAudioCallback(Player opponent) {
        audioCallback = opponent;
    }

    public void setSongInfo(String artistName, String songName) {
        this.artistName = artistName;
        this.songName = songName;
    }

    /**
     * Multiplies the DuetInfo playback volume by a vocal factor chosen by the session headset
     * flag. Each factor is looked up in the balance config, then in KConfig, then in a fixed
     * default, and zero counts as unset at every step. Example: playback 0.8 with no headset and
     * nothing configured gives 0.8 × 1.2 = 0.96 on effect 6, parameter 0.
     */
    public void setupVolume() {
        float soundPlayback = new DuetInfo(effectsConfig).getPlaybackVolume();
        float volumeUnpluggedHeadset = AppConfig.getBalanceConfig().readFloat("volume_vocal_unplugged_headset");
        if (volumeUnpluggedHeadset == 0) volumeUnpluggedHeadset = AppUtils.getFloat(AppConfig.getKConfig(), "volume_vocal_unplugged_headset", 1.2f);
        if (volumeUnpluggedHeadset == 0) volumeUnpluggedHeadset = 1.2f;
        float volumeWithHeadset = AppConfig.getBalanceConfig().readFloat("volume_vocal_plugged_headset");
        if (volumeWithHeadset == 0) {
            volumeWithHeadset = AppUtils.getFloat(AppConfig.getKConfig(), "volume_vocal_plugged_headset", 1.0f);
            if (volumeWithHeadset == 0) {
                volumeWithHeadset = 1.0f;
            }
        }

        float mult = 1.0f;
        if (!AppConfig.getSessionConfig().readFlag("headset")) {
            AppHelper.logError("setupVolume without headset" + soundPlayback * volumeUnpluggedHeadset);
            mult = volumeUnpluggedHeadset;
        } else {
            AppHelper.logError("setupVolume with headset" + soundPlayback * volumeWithHeadset);
            mult = volumeWithHeadset;
        }
        audioEngine.onFxValue(6, 0, soundPlayback * mult);
    }

    /**
     * Sets cancelled and state 9 first, so a pending decode will not start playback and
     * analyzeAudio skips publishing silences. The score is read after stopRecording but before
     * destroyKaraokeCore, while the core still exists. In playback mode it polls every 50 ms until
     * startTask is null, then destroys the core. Every exception is logged and swallowed, so
     * callers cannot see a failed stop.
     */
    public void stopAudioEngine() {
        try {
            AppHelper.logError("player AudioIOSystemSuperpowered 1");
            if (recorder != null) {
                recorder.cancel();
                recorder = null;
            }
            AppHelper.logError("player AudioIOSystemSuperpowered 2");
            lastSeekTime = 0;
            cancelled = true;
            index = 9;
            AppHelper.logError("player AudioIOSystemSuperpowered 3");
            audioEngine.stopRecording();
            AppHelper.logError("player AudioIOSystemSuperpowered 4");
            if (recording) {
                scoreDetail = audioEngine.getScoreDetail();
            }

            AppHelper.logError("player AudioIOSystemSuperpowered 5");
            if (!recording) {
                AppHelper.logError("player AudioIOSystemSuperpowered 6");
                if (startTask != null) {
                    while (startTask != null) {
                        Thread.sleep(50);
                    }
                }
                AppHelper.logError("player AudioIOSystemSuperpowered 7");
            }
            recording = false;
            AppHelper.logError("player AudioIOSystemSuperpowered 8");
            audioEngine.destroyKaraokeCore();
            AppHelper.logError("player AudioIOSystemSuperpowered 8");
        } catch (Throwable e) {
            e.printStackTrace();
            AppHelper.logError("player AudioIOSystemSuperpowered EXCEPTION: " + e.getMessage());
        }

    }

    /**
     * Sets the playback volume first, then the enable flag and parameters of effects 3, 0 and 2
     * from the same DuetInfo, and the vocal volume last. An exception stops the sequence and
     * leaves the remaining values as they were.
     */
    void applyEffects() {
        try {
            setupVolume();
            DuetInfo cfg = new DuetInfo(effectsConfig);
            audioEngine.onFxEnable(3, cfg.fx3Enabled);
            audioEngine.onFxValue(3, 0, cfg.fx3Param0);
            audioEngine.onFxValue(3, 1, cfg.fx3Param1);
            audioEngine.onFxEnable(0, cfg.fx0Enabled);
            audioEngine.onFxValue(0, 2, cfg.fx0Param2);
            audioEngine.onFxValue(0, 0, cfg.fx0Param0);
            audioEngine.onFxValue(0, 1, cfg.fx0Param1);
            audioEngine.onFxEnable(2, cfg.fx2Enabled);
            audioEngine.onFxValue(2, 0, cfg.fx2Param0);
            audioEngine.onFxValue(2, 1, cfg.fx2Param1);
            audioEngine.onFxValue(2, 2, cfg.fx2Param2);
            // round to a multiple of 0.05
            float value = cfg.volume;
            value = 1000 * value;
            // Example: 0.73 becomes 730, 730 / 50 = 14.6 rounds to 15, and 15 × 50 / 1000 gives
            // 0.75.
            int rounded = Math.round(value / 50);
            rounded *= 50;
            value = rounded;
            value /= 1000;
            setVocalVolume(value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The latency is stored through setVolume from the uncapped buffer size at a fixed 44,100 Hz
     * plus the device latency, and only after that is bufferSize capped at 1024. For 2048 frames
     * and 100 ms this gives about 0.046 + 0.1 = 0.146 s.
     */
    void startIO() {
        startTimeMillis = System.currentTimeMillis();
        AppHelper.logError("audioIO startIO 0123456789");
        recording = false;
        bufferSize = LatencyManager.bufferFrames;
        setVolume((bufferSize / 44100.0f) + LatencyManager.latencyMs / 1000.0f);
        if (bufferSize > 1024) {
            bufferSize = 1024;
        }
        // A null rawPath, as left by prepare, selects recording; any path set by initPlayback
        // selects playback.
        if (rawPath == null) {
            // Old capture output is removed so that getPcmFilePath cannot return a previous take.
            FileUtils.deleteInDir(cacheDir, "pcm.dat");

            recording = true;

            AppHelper.logError("audioIO startIO: creating karaokeCore with sampleRate: " + sampleRate);
            channelCount = 2;
            audioEngine.createKaraokeCore(sampleRate);
            AppHelper.logError("audioIO startIO: created karaokeCore");
            audioEngine.setPCMFilePath(cacheDir + "/" + pcmFileName);
            applyEffects();
            AppHelper.logError("audioIO startIO: _bridgeAudio.startAudioIO");
            boolean hasVocalVolumeEffect = bridgeAudio != null ? bridgeAudio.isTypeTwo() : false;

            if (!audioEngine.startAudioInput(true, inputEnabled, bufferSize, hasVocalVolumeEffect)) {
                AppHelper.logError("audioIO startIO: _bridgeAudio.startAudioIO FAILED");
                // The error is posted to the UI thread after 500 ms when an activity exists, and
                // is otherwise reported on the current thread. State 99 lets start begin again and
                // makes isStopped report true.
                if (PlayerActivity.getInstance() != null) {
                    PlayerActivity.getInstance().postDelayedOnUi(new TaggedRunnable("audioIO", new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (playerModel != null) {
                                    playerModel.onError(SuperpoweredAudioIO.this, "Cannot activate OpenSL for recording, please check Microphone permission.");
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }), 500);
                } else {
                    playerModel.onError(this, "Cannot activate OpenSL for recording, please check Microphone permission.");
                }
                index = 99;
                return;
            } else {
                AppHelper.logError("audioIO startIO: _bridgeAudio.startAudioIO OK");
                // Without a listener the state is not set to running, so isRunning stays false.
                if (playerModel != null) {
                    index = 5;
                    AppHelper.logError("audioIO startIO: Const.STATE_RUNNING");
                    playerModel.onPlaying(this);
                }
            }
        } else {
            AppHelper.logError("audioIO startIO 1111111");
            try {
                // initPlayback found a WAV header, so the file plays directly and is analysed on a
                // separate thread.
                if(isRawPcm) {
                    audioEngine.createKaraokeCore(sampleRate);
                    audioEngine.startAudioInput(false, true, bufferSize, false);
                    AppHelper.logError(String.format("playing pcm: %s; size=%d", rawPath, FileUtils.getSize(rawPath)));
                    audioEngine.setPCMFilePath(rawPath);
                    index = 5;
                    applyEffects();
                    playerModel.onPlaying(this);
                    Thread analyzer = new Thread(new TaggedRunnable("audioIO2", new Runnable() {
                        @Override
                        public void run() {
                            analyzeAudio(null, rawPath);
                        }
                    }));
                    analyzer.start();
                }else {
                    // Otherwise the file must already be in the media cache. With no cached copy,
                    // or one that is too large, nothing starts and the state is left unchanged.
                    String cache = MediaCache.findCachedPath(rawPath);
                    // nếu file m4a mà quá lớn tầm trên 30mb thì bỏ qua
                    if (cache != null && FileUtils.getSize(cache) < 30 * 1024 * 1024) {
                        AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "cache file: " + cache);
                        decodeM4aToRaw(cache);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                if (playerModel != null) {
                    playerModel.onError(this, "Cannot decode audio.");
                }
            }
        }
        // Reached on every path except a failed recording start, which returns early.
        applyCompressor();

    }

    @Override
    public void destroy() {
        stopAudioEngine();
        index = 10;
    }

    @Override
    public boolean isPausing() {
        return index == 6;
    }

    @Override
    protected void finalize() throws Throwable {
        AppHelper.logError("----AudioIOSystemSuperpowered released");
        super.finalize();
    }

    @Override
    public boolean hasError() {
        return ended;
    }

    /**
     * Raw files report the length derived from their size; anything else, a recording included,
     * reports the current position, so the value grows during play.
     */
    @Override
    public float getDurationInSeconds() {
        if (isRawPcm) {
            return rawDurationSeconds;
        }

        return getElapsedTimeInSeconds();
    }

    static int elapsedCounter;

    @Override
    public float getElapsedTimeInSeconds() {
        float pos = (float) getPositionSeconds();
        if (elapsedCounter++ > 10) {
            elapsedCounter = 0;
        }

        return pos;
    }

    @Override
    public String getErrorString() {
        return errorString;
    }

    @Override
    public void setSyncWindow(int totalBufferLen, int halfThreshHoldLen) {

    }

    /**
     * While recording, the engine is resynced whenever the position drifts more than 0.15 s. In
     * playback a seek is accepted when 15 s have passed since the last accepted one or the drift
     * exceeds 0.35 s. For example, a 0.2 s drift 5 s after a seek is rejected, while a 0.5 s drift
     * is applied.
     */
    @Override
    public void seekToSeconds(float position) {
        targetPosition = position;
        if (recording) {
            if (Math.abs(getElapsedTimeInSeconds() - position) > 0.15f) {
                AppHelper.logError("sync syncToClock");

                BridgeToSuperpowered.getInstance().syncToClock(position, getProgress());
                lastSeekTime = System.currentTimeMillis();
            }
        } else {
            boolean canAccept = false;
            if (System.currentTimeMillis() - lastSeekTime > 15000) {
                canAccept = true;
            }
            if (!canAccept) {
                boolean cond = Math.abs(position - getElapsedTimeInSeconds()) > 0.35;
                if (cond) {
                    canAccept = true;
                }
            }
            if (canAccept) {
                BridgeToSuperpowered.getInstance().syncToClock(position, getProgress());
                lastSeekTime = System.currentTimeMillis();
                AppHelper.logError("audioio: seek to: " + position + " state = " + index);

            } else {
                AppHelper.logError("audioio: seek to" + name() + " reject seek");
            }
        }
    }

    @Override
    public boolean isRunning() {
        return index == 5;
    }

    /**
     * Does nothing on low-latency devices, which leaves effect 7 untouched. Otherwise effect 7 is
     * enabled or disabled from the compressor_kara dictionary. Each of the eight keys overrides
     * its parameter only when present, with 65535 marking a missing key.
     */
    void applyCompressor() {
        try {
            if(LatencyManager.isLowLatencyDevice()){
                return;
            }
            NSDictionary cfg = (NSDictionary) AppConfig.getKConfig().objectForKey("compressor_kara");
            boolean enable = AppUtils.getBoolean(cfg, "enable", false);
            audioEngine.onFxEnable(7, enable);

            if (!enable) {
                return;
            }
            // keys[i] sets parameter bypasses[i], so attackSec goes to parameter 2 and wet to
            // parameter 7; both arrays must keep the same length and order.
            int[] bypasses = new int[]{2, 3, 6, 0, 1, 4, 5, 7};
            String[] keys = new String[]{"attackSec", "releaseSec", "hpCutOffHz", "inputGainDb", "outputGainDb", "ratio", "thresholdDb", "wet"};
            for (int i = 0; i < bypasses.length; i++) {
                float v = AppUtils.getFloat(cfg, keys[i], 65535f);
                if (v != 65535f) {
                    audioEngine.onFxValue(7, bypasses[i], v);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isBuffered() {
        return isBusy();
    }

    /**
     * Only the listener is cleared; the engine keeps running until stop or destroy.
     */
    @Override
    public void release() {
        AppHelper.logError("playerListener = null");
        playerModel = null;
    }

    /**
     * A running player turns to state 10 when the engine reports done, but only once 12 s have
     * passed since startIO or more than 1 s has played, so a done flag right after startup is
     * ignored. States 10 and 99 both count as stopped.
     */
    @Override
    public boolean isStopped() {
        if (index == 5) {
            if (audioEngine.isDone()) {
                AppHelper.logError("KaraokeCore ENDED");

                if ((System.currentTimeMillis() - startTimeMillis) > 12000 || audioEngine.getElapsed() > 1) {
                    index = 10;
                }
            }
        }
        if (index == 10 || index == 99) {
            return true;
        }
        return false;
    }

    @Override
    public String name() {
        return "AudioIO [" + index + "]";
    }

    /**
     * States 1, 2 and 3 count as buffering, except state 3 within 1 s of an accepted seek.
     */
    @Override
    public boolean isBuffering() {
        if (index == 3 && lastSeekTime > 0 && (System.currentTimeMillis() - lastSeekTime < 1000)) { // đừng bận tâm về nhứng thằng không an phận khi seek xong vẫn còn buffer
            return false;
        }
        if (index == 3 || index == 1 || index == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a running player (5) moves to paused (6); other states ignore the call. Clearing
     * lastSeekTime lets the first seek after pausing through.
     */
    @Override
    public void pause() {
        lastSeekTime = 0;
        AppHelper.logError("AudioIOSystemSuperpowered pause state = " + index);
        if (index == 5) {
            index = 6;
            audioEngine.pause();
        }
    }

    /**
     * Stores the packed level result on bridgeAudio and sets an extra playback gain on effect 6,
     * parameter 1. That gain is the configured target divided by computeVolumeGain of the playback
     * volume, and never less than 1. For example, a target of 1.5 with a gain of 1.2 gives 1.25,
     * while 0.9 / 1.2 = 0.75 is raised to 1. If bridgeAudio is null the exception is swallowed,
     * and neither the gain nor the silences are set.
     */
    void analyzeAudio(String URI, String outputPath) {
        try {
            int packed = BridgeToSuperpowered.getInstance().detectVolumeLevel(outputPath);
            float mid = BridgeToSuperpowered.unpackLevelMid(packed);
            float high = BridgeToSuperpowered.unpackLevelHigh(packed);
            float low = BridgeToSuperpowered.unpackLevelLow(packed);
            float vol = BridgeToSuperpowered.computeVolumeDb(high, mid, low);
            bridgeAudio.loudness = packed;
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", String.format("max/mean/env/vocalThreshold = %f/%f/%f/%f", high, mid, low, vol));
            // compute expected volume
            float expectedVolume = AppConfig.getAdjustedVolume(mid, high);
            float volumeApplied = computeVolumeGain(new DuetInfo(effectsConfig).getPlaybackVolume());
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", String.format("expected volume BEFORE: extra: %f, normal: %f", expectedVolume, volumeApplied));
            if (volumeApplied > 0) {
                expectedVolume /= volumeApplied;
            }
            if (expectedVolume < 1f) {
                expectedVolume = 1f;
            }
            BridgeToSuperpowered.getInstance().onFxValue(6, 1, expectedVolume);
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "set extra volume for playing:" + expectedVolume);
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", String.format("expected volume AFTER: extra: %f, normal: %f", expectedVolume, volumeApplied));
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "expected volume level as playing: " + AppConfig.getStandardDbPlayback());
            AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "expected volume level max as playing: " + AppConfig.getMaxDbPlayback());

            float[] silences = BridgeToSuperpowered.getInstance().detectSilentMap(outputPath, mid, vol);
            // A player stopped during the scan (state 9 or above) does not publish its ranges.
            if (index >= 9) {
                return;
            }
            if (silences != null && silences.length > 0) {
                ArrayList silenceList = new ArrayList();
                // The array holds begin/end pairs; a trailing odd value is dropped by the integer
                // halving.
                for (int i = 0; i < silences.length / 2; i++) {
                    SafeJsonObject silence = new SafeJsonObject();
                    silence.putDouble(silences[i * 2], "begin");
                    silence.putDouble(silences[i * 2 + 1], "end");
                    AppHelper.logErrorWithTag("AudioIOSystemSuperpowered", "detectSilent: " + silence.toJsonText());
                    silenceList.add(silence);
                }
                AppConfig.getSessionConfig().putSafe(silenceList, "silences");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any partial file, downloads into the cache directory under the URI's cache name,
     * then moves the file into the media cache so startIO can find it by URI. Cancel and pause do
     * nothing, so in those cases playback never starts.
     */
    void downloadAudio(String URI) {
        downloader = Downloader.getInstance();
        final String cachedName = MediaCache.toCacheName(URI);
        final String tmpPath = StoragePaths.cacheDir + "/" + cachedName;
        FileUtils.delete(tmpPath);
        downloader.download(URI, StoragePaths.cacheDir, cachedName, new DownloadListener() {
            @Override
            public void onComplete() {
                try {
                    MediaCache.moveToCache(tmpPath, URI);
                    startIO();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onProgress(float progress) {
                AppHelper.logError(String.format("audio downloading %.2f", progress));
            }
        });
        downloader.start(URI);
    }

    /**
     * Only states 6 and 4 move back to running (5); lastSeekTime is cleared so the next seek is
     * not rejected.
     */
    @Override
    public void resume() {
        lastSeekTime = 0;
        AppHelper.logErrorWithTag("audioio", "prepare resuming with state = " + index);
        if (index == 6 || index == 4) {
            index = 5;
            audioEngine.resume();
            AppHelper.logErrorWithTag("audioio", "state = " + index + " ->resume");
        }
    }

    Downloader downloader;

    /**
     * Works out to engine time plus duration minus the stored latency plus the progress value,
     * since getLatencyOffset returns volume − duration.
     */
    public double getPositionSeconds() {
        double v = audioEngine.getElapsed() - getLatencyOffset() + progress;
        return v;
    }

    // lượng thời gian cần trừ đi để tính vị trí
    public float getLatencyOffset() {
        float offset = -duration + volume;
        return offset;
    }

    /**
     * States up to 2, plus 10 and 99, begin afresh on a background thread with cancelled cleared;
     * any other state, such as paused, is resumed. An http path with no cached copy goes to
     * downloadAudio through the Handler after 10 ms, and the download callback then calls startIO.
     */
    @Override
    public void start() {
        try {
            lastSeekTime = 0;
            if (index == 10 || index == 0 || index == 99 || index <= 2) {
                AppHelper.logErrorWithTag("audioio", "start audio system");
                cancelled = false;
                CountingThread thread = new CountingThread(new TaggedRunnable("audioIOStart", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (rawPath != null && rawPath.indexOf("http") == 0) {
                                String cachedPath = MediaCache.findCachedPath(rawPath);
                                if (cachedPath == null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                downloadAudio(rawPath);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 10);
                                } else {
                                    startIO();
                                }
                            } else {
                                startIO();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }));
                thread.start();
            } else {
                AppHelper.logErrorWithTag("audioio", "resume");
                resume();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Same teardown as destroy; stopAudioEngine swallows its own errors, so state 10 is always set
     * afterwards.
     */
    @Override
    public void stop() {
        try {
            stopAudioEngine();
            index = 10;
        } catch (Throwable e) {

        }

    }

    /**
     * Divides by the sampleRate field rather than the header value, so callers must assign the
     * field first or the division by zero throws. Example: 1,764,040 bytes at 44,100 Hz gives
     * (1,764,040 − 40) / 4 / 44,100 = 10 s. The result is truncated to whole seconds and is 0
     * without a valid header.
     */
    int getRawDurationSeconds(String path) {
        int[] _wavInfo = new int[]{0, 0, 0, 0};
        if (AppUtils.readWavInfo(path, _wavInfo)) {
            AppHelper.logError("AudioIO initPlayback: raw data");
            if (_wavInfo[1] > 0) {
                return (int) (((FileUtils.getSize(path) - 40) / 4) / sampleRate);
            }
        }
        return 0;
    }

    public String getPcmFilePath() {
        if (FileUtils.exists(cacheDir, pcmFileName)) {
            return cacheDir + "/" + pcmFileName;
        }
        return null;
    }

    /**
     * A readable WAV header sets up raw PCM playback at the header's rate. Otherwise the rate and
     * buffer size are zeroed and startIO later looks the path up in the media cache. Either way
     * the state becomes 1, which start accepts.
     */
    public void initPlayback(String wavPath) {
        rawPath = wavPath;
        AppHelper.logError("AudioIO initPlayback: " + wavPath);
        int[] _wavInfo = new int[]{0, 0, 0, 0};
        if (AppUtils.readWavInfo(wavPath, _wavInfo)) {
            AppHelper.logError("AudioIO initPlayback: raw data");

            sampleRate = _wavInfo[1];
            channelCount = _wavInfo[2];
            rawDurationSeconds = getRawDurationSeconds(rawPath);
            isRawPcm = true;
        } else {
            AppHelper.logError("AudioIO initPlayback: not raw data");
            sampleRate = 0;
            bufferSize = 0;
            isRawPcm = false;
        }

        index = 1;
    }

    /**
     * Clearing rawPath makes startIO record, and state 2 lets start run.
     */
    public void prepare(int aSampleRate, int aBufferSize, boolean enableInput) {
        rawPath = null;
        inputEnabled = enableInput;
        sampleRate = aSampleRate;
        bufferSize = aBufferSize;
        index = 2;
    }

    public boolean isBusy() {
        return index > 3;
    }

    /**
     * Inputs below 0 become 0 and inputs above 1 become 0.99. Below 0.5 the gain is linear, 2 ×
     * vol, so 0.25 gives 0.5. From 0.5 up, each 0.005 step is one unit d and the gain is 1 +
     * 0.0003 × d², so 0.75 gives d = 50 and 1.75, while 0.5 gives exactly 1.
     */
    float computeVolumeGain(float vol) {
        if (vol < 0) vol = 0;
        if (vol > 1) vol = 0.99f;
        float expectedVolume;
        if (vol < 0.5) {
            expectedVolume = 2 * vol;
        } else {
            int delta_db = (int) ((vol - 0.5f) * 200f);
            float db_f = (float) (delta_db);
            float k = 1f + (db_f > 0 ? 0.0003f : 0.003f) * db_f * db_f;
            if (delta_db <= -98) {
                expectedVolume = 0;
            } else if (delta_db < 0) {
                expectedVolume = 1f / k;
            } else if (delta_db > 0) {
                expectedVolume = k;
            } else {
                expectedVolume = 1f;
            }
        }
        return expectedVolume;
    }
}

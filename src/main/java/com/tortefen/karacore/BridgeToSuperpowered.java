/*
 * Wraps a native audio engine behind AudioEffectEngine, exposing native calls for karaoke
 * playback, recording, effects, latency detection and offline PCM file processing, plus pure-Java
 * helpers for packed level values and dB gain math. One shared instance is kept in a static field.
 * startKaraoke sets the session flag "jniPlayerAlive" and stopPlayer clears it. startAudioInput
 * refuses to record unless that flag is true. The two interface methods forward effect toggles and
 * values to onFxEnable and onFxValue.
 */
package com.tortefen.karacore;

import app.audio.AudioEffectEngine;
import v9.AppConfig;
import app.util2.AppHelper;

public class BridgeToSuperpowered implements AudioEffectEngine {

    /**
     * Set both by getInstance and by the constructor, so any construction replaces the shared
     * instance.
     */
    static BridgeToSuperpowered instance;

    /**
     * Returns the shared instance of this class, creating it on first use.
     */
    public static BridgeToSuperpowered getInstance() {
        if (instance == null) {
            instance = new BridgeToSuperpowered();
        }


        return instance;
    }

    private BridgeToSuperpowered() {
        instance = this;
    }

    public native static void setProperty(int typeIdx, float value);

    public void startKaraoke(int bufferSize) {
        AppConfig.getSessionConfig().putBoolean(true, "jniPlayerAlive");
        initKaraokeSystem(bufferSize, false);
    }

    public static void stopPlayer() {
        AppConfig.getSessionConfig().putBoolean(false, "jniPlayerAlive");
        setPlayerDestroyed();
    }
    public static native void initSuperpowered(String pathLibs);

    /**
     * Takes the low 10 bits (0..1023) as tenths of a dB and negates them, e.g. packed 255 gives
     * -25.5.
     */
    public static float unpackLevelLow(int packed) {
        return -((packed) & 1023) / 10.0f;
    }

    public static float unpackLevelMid(int packed) {
        // Takes bits 10 to 19, e.g. packed 300 << 10 gives -30.0.
        return -((packed >> 10) & 1023) / 10.0f;
    }

    public static float unpackLevelHigh(int packed) {
        // Takes bits 20 to 29, so bits 30 and 31 are ignored.
        return -((packed >> 20) & 1023) / 10.0f;
    }

    /**
     * Input is capped at 12 dB, so the result never exceeds 10^(12/16), about 5.62, while 0 dB
     * gives 1.0.
     */
    public static float dbToPowerGain16(float desiredDb) {
        if (desiredDb > 12f) {
            desiredDb = 12f;
        }

        return (float) Math.pow(10.0f, desiredDb / 16);
    }
    /**
     * Standard amplitude conversion with the same 12 dB cap, e.g. 12 gives about 3.98 and -20
     * gives 0.1.
     */
    public static float dbToPowerGain20(float desiredDb) {
        if (desiredDb > 12f) {
            desiredDb = 12f;
        }

        return (float) Math.pow(10.0f, desiredDb / 20);
    }
    /**
     * Example: gain -5, actual -20 and target -40 give limit 15 and desired -35. That is 5 above
     * target, so it gains 5 * -0.33 and returns -36.65. Gain -15 with actual -20 gives limit 5,
     * which is raised to 10, so desired is -30. The result is floored at -43.
     */
    public static float computeVolumeDb(float gainDb, float actualDb, float targetDb) {
        float changeGainDb = -0.33f;

        float limit = gainDb - actualDb;
        if (limit < 10)
            limit = 10f;

        float desiredDb = actualDb - limit;

        float diff = desiredDb - targetDb;
        if (diff > 0)
            desiredDb += changeGainDb * diff;

        if (desiredDb < -43)
            desiredDb = -43f;

        return desiredDb;
    }

    public native static void setPlayerDestroyed();

    public native void onFxEnable(int index, boolean onOff);

    public native void onFxValue(int index, int valueIndex, float value);


    public native void setPCMFilePath(String fullPath);

    public native void setMicOut(boolean isSpeakerOut);

    public native void setIsFullMusic(boolean isFullMusic);

    public native void setDuetVoice1(String path, float offsetMilisec, float ilge, boolean balance);

    public native void setDuetVoice1StartTime(float timeSecond);


    public native float getElapsed();

    public native float getProperty(int typeIdx);

    public native void destroyKaraokeCore();

    public native void createKaraokeCore(int bufferFrameCount);

    public native void initKaraokeSystem(int bufferLength, boolean onOff);

    public native void syncToClock(float clockTime, float latency);

    public native byte[] getRealtimeAudioData();

    public native String getScoreDetail();

    public native boolean isDone();

    public native void setUseSoundcard(int usingType);

    public native void resume();

    public native void pause();

    public native int getLatencyValue();

    public native void startLatencyDetector(String path);

    public native void stopLatencyDetector();

    public native boolean detectVoice1Lyric(String lyricSrc, String voice1LyricDest);

    public native int detectVolumeLevel(String path);

    // Audio Operation

    public native float[] detectSilentMap(String fullPath, float minSilentDuration, float silentThreshold);

    public native void stopRecording();
    private native boolean startRecording(boolean enableInput, boolean enableMonitor, int type, boolean playback);

    /**
     * Returns false without calling native code unless the session flag is true, as startKaraoke
     * leaves it and stopPlayer undoes.
     */
    public boolean startAudioInput(boolean enableInput, boolean enableMonitor, int type, boolean playback) {
        if (!AppConfig.getSessionConfig().readFlag("jniPlayerAlive"))
            return false;

        AppHelper.logError("audioCallback: bridgeToSP startAudioIO: enableInput=" + enableInput);
        return startRecording(enableInput, enableMonitor, type, playback);
    }

    public native boolean applyEffect(String finalRecordingWav,String appDirectory,int effectId);
    public native boolean decodeAudioToRaw(String filePath, String destinationPath, int outputSampleRate);

    public native boolean applyVolumeToRawFile(String filePath, String destinationPath,float gain);
    public native boolean applyVolumeToRawFileVocalOnly(String inputFile, String outputFile, float originalGain, float musicGain, float vocalGain);
    public native boolean resampleRawPCM(String filePath, String destinationPath, int outputSampleRate, float speedPercent);
    public native boolean mergePcms(String filePath, float gain1, float delay1, String filePath2, float gain2, float delay2, float masterPercent, String destPcm, int pcmFrameCount);

    public native boolean decryptSelfieVideo(String  selfieVideo, String destPath);

    @Override
    public void setEffectEnable(int effectId, boolean value) {
        onFxEnable(effectId, value);
    }

    @Override
    public void setEffectProperty(int effectId, int propertyId, float value) {
        onFxValue(effectId, propertyId, value);
    }

}

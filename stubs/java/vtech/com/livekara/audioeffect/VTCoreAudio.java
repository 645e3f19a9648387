// Stand-in for the VTech live-room audio engine (not served): the Java side of its native library.
// The native methods are implemented by the project's replacement library (loaded with liveEffect).
package vtech.com.livekara.audioeffect;

import app.audio.AudioEffectEngine;

public class VTCoreAudio implements AudioEffectEngine {

    /** Decodes an audio file (mp3, m4a, wav...) to the engine's .raw PCM at the given rate. */
    public static native boolean decodeAudioToRaw(String srcPath, String dstRawPath, int sampleRate);

    /** Whether the device offers the low-latency AAudio path. */
    public static native boolean isAAudioSupported();

    /**
     * Opens the audio device: plays the given .raw track; with record set, also takes the mic
     * (through the effect chain) for startRecording.
     */
    public native void prepare(int sampleRate, int channelCount, int framesPerBuffer, String playPath, boolean record);

    /** Mixes a recorded vocal .raw file with the given gain into the playback. */
    public native void setVocalInputFile(String vocalPath, float gain);

    /** Writes the processed mic signal to the given file. */
    public native void startRecording(String outputPath);

    /** Sends the processed mic signal to the output (live monitoring). */
    public native void captureVocal();

    public native void stopRecording();

    public native void pause();

    public native void resume();

    /** Plays the track again from its start. */
    public native void restart();

    /** Playback position in seconds. */
    public native float elapsed();

    /** Length of the playback track in seconds. */
    public native float duration();

    /** True once the playback track has played to its end. */
    public native boolean EOF();

    /** Round-trip latency of the device in ms, used to align the vocal with the music. */
    public native void setLatency(int latencyMs);

    /** Takes the input from a USB sound card. */
    public native void setUseSoundCard();

    public native void setEffectEnable(int effectId, boolean value);

    public native void setEffectProperty(int effectId, int propertyId, float value);

    /** Frees the effect chain; the engine is not used afterwards. */
    public native void destroyEffectProcessor();
}

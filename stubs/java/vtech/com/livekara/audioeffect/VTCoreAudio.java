// Stand-in for the VTech live-room audio engine (not served; a second native engine of an outside vendor).
// File work goes to the project's native replacement library (liveEffect, through BridgeToSuperpowered);
// the audio device is stood in for by a clock: "playing" runs the clock over the track's length, and a
// take records the silence of a machine with no microphone (a .raw file of the recorded length).
package vtech.com.livekara.audioeffect;

import app.audio.AudioEffectEngine;
import com.tortefen.karacore.BridgeToSuperpowered;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VTCoreAudio implements AudioEffectEngine {

    private static final int HEADER = 44;

    private int sampleRate = 44100;
    private int channelCount = 2;
    private float trackSeconds;
    private boolean running;
    private boolean paused = true;
    private long startNanos;
    private double offsetSeconds;
    private String recordPath;
    private double recordStart;
    private final boolean[] effectOn = new boolean[16];
    private final float[][] effectValue = new float[16][8];

    /** Decodes an audio file (mp3, m4a, wav...) to the engine's .raw PCM at the given rate. */
    public static boolean decodeAudioToRaw(String srcPath, String dstRawPath, int sampleRate) {
        return BridgeToSuperpowered.getInstance().decodeAudioToRaw(srcPath, dstRawPath, sampleRate);
    }

    /** Whether the device offers the low-latency AAudio path (no audio device here). */
    public static boolean isAAudioSupported() {
        return false;
    }

    /**
     * Opens the audio device: plays the given .raw track; with record set, also takes the mic
     * (through the effect chain) for startRecording.
     */
    public synchronized void prepare(int sampleRate, int channelCount, int framesPerBuffer, String playPath, boolean record) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
        this.channelCount = channelCount > 0 ? channelCount : 2;
        trackSeconds = rawSeconds(playPath);
        offsetSeconds = 0;
        startNanos = System.nanoTime();
        running = true;
        paused = false;
    }

    /** Mixes a recorded vocal .raw file with the given gain into the playback. */
    public synchronized void setVocalInputFile(String vocalPath, float gain) {
        trackSeconds = Math.max(trackSeconds, rawSeconds(vocalPath));
    }

    /** Writes the processed mic signal to the given file. */
    public synchronized void startRecording(String outputPath) {
        recordPath = outputPath;
        recordStart = clock();
    }

    /** Sends the processed mic signal to the output (live monitoring). */
    public void captureVocal() {
    }

    public synchronized void stopRecording() {
        if (recordPath == null) {
            return;
        }
        long frames = (long) (Math.max(0, clock() - recordStart) * sampleRate);
        writeSilence(recordPath, frames);
        recordPath = null;
    }

    public synchronized void pause() {
        if (running && !paused) {
            offsetSeconds = clock();
            paused = true;
        }
    }

    public synchronized void resume() {
        if (running && paused) {
            startNanos = System.nanoTime();
            paused = false;
        }
    }

    /** Closes the audio device: playback ends where it is (the effect chain stays until destroyed). */
    public synchronized void stop() {
        pause();
        running = false;
    }

    /** Plays the track again from its start. */
    public synchronized void restart() {
        offsetSeconds = 0;
        startNanos = System.nanoTime();
        if (recordPath != null) {
            recordStart = 0;
        }
    }

    /** Playback position in seconds. */
    public synchronized float elapsed() {
        double t = clock();
        return (float) (trackSeconds > 0 ? Math.min(t, trackSeconds) : t);
    }

    /** Length of the playback track in seconds. */
    public synchronized float duration() {
        return trackSeconds;
    }

    /** True once the playback track has played to its end. */
    public synchronized boolean EOF() {
        return running && trackSeconds > 0 && clock() >= trackSeconds;
    }

    /** Round-trip latency of the device in ms, used to align the vocal with the music. */
    public void setLatency(int latencyMs) {
    }

    /** Takes the input from a USB sound card. */
    public void setUseSoundCard() {
    }

    public synchronized void setEffectEnable(int effectId, boolean value) {
        if (effectId >= 0 && effectId < effectOn.length) {
            effectOn[effectId] = value;
        }
    }

    public synchronized void setEffectProperty(int effectId, int propertyId, float value) {
        if (effectId >= 0 && effectId < effectValue.length && propertyId >= 0 && propertyId < 8) {
            effectValue[effectId][propertyId] = value;
        }
    }

    /** Frees the effect chain; the engine is not used afterwards. */
    public synchronized void destroyEffectProcessor() {
        stopRecording();
        running = false;
        paused = true;
    }

    private double clock() {
        if (!running) {
            return offsetSeconds;
        }
        return paused ? offsetSeconds : offsetSeconds + (System.nanoTime() - startNanos) / 1e9;
    }

    /** Length in seconds of a .raw file (header: ".raw", header length, rate, channels, bits). */
    private static float rawSeconds(String path) {
        if (path == null) {
            return 0;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] h = new byte[HEADER];
            if (f.length() < HEADER) {
                return 0;
            }
            f.readFully(h);
            int headerLength = le(h, 4), rate = le(h, 8), channels = le(h, 12);
            if (rate <= 0 || channels <= 0 || headerLength < HEADER) {
                return 0;
            }
            return (float) ((f.length() - headerLength) / (2.0 * channels) / rate);
        } catch (IOException e) {
            return 0;
        }
    }

    private void writeSilence(String path, long frames) {
        byte[] h = new byte[HEADER];
        h[0] = '.'; h[1] = 'r'; h[2] = 'a'; h[3] = 'w';
        putLe(h, 4, HEADER);
        putLe(h, 8, sampleRate);
        putLe(h, 12, channelCount);
        putLe(h, 16, 16);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(h);
            byte[] zero = new byte[8192];
            long left = frames * 2L * channelCount;
            while (left > 0) {
                int n = (int) Math.min(zero.length, left);
                out.write(zero, 0, n);
                left -= n;
            }
        } catch (IOException ignored) {
        }
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void putLe(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}

package com.tortefen.mykara.recorder;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device's AAC encoder for tests. This host has no AAC MediaCodec, so the encoder registered
 * here hands the PCM to Debian's ffmpeg (its native AAC encoder, ADTS out) and gives back one raw
 * AAC frame per output buffer, as a device encoder does. A test installs it with {@link #install()}
 * and runs with {@code @Config(shadows = FfmpegAacEncoder.DeviceCodec.class)}.
 */
public final class FfmpegAacEncoder implements ShadowMediaCodec.CodecConfig.Codec {

    /** Registers the encoder for audio/mp4a-latm. */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, new FfmpegAacEncoder()));
    }

    /**
     * MediaCodec as on a device: while no frame is ready (the encoder waits for 1024 samples a
     * channel) dequeueOutputBuffer hands out nothing, instead of an empty buffer.
     */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && info.size == 0) {
                releaseOutputBuffer(index, false);
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            return index;
        }
    }

    private Process ffmpeg;
    private OutputStream pcmIn;
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private long bytesFed, framesOut;
    private int bytesPerFrame;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bitRate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 128000;
        if (ffmpeg != null)
            ffmpeg.destroy();
        frames.clear();
        bytesFed = 0;
        framesOut = 0;
        bytesPerFrame = 1024 * 2 * channels;
        try {
            ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "fatal", "-probesize", "32",
                    "-f", "s16le", "-ar", String.valueOf(rate), "-ac", String.valueOf(channels), "-i", "pipe:0",
                    "-c:a", "aac", "-b:a", String.valueOf(bitRate), "-flush_packets", "1", "-f", "adts", "pipe:1")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pcmIn = ffmpeg.getOutputStream();
        Process own = ffmpeg;
        Thread reader = new Thread(() -> readFrames(own), "ffmpeg-aac");
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(own::destroy));
    }

    /** Splits ffmpeg's ADTS stream into raw frames (headers without CRC: 7 bytes). */
    private void readFrames(Process own) {
        try (DataInputStream in = new DataInputStream(own.getInputStream())) {
            byte[] header = new byte[7];
            while (true) {
                in.readFully(header);
                int length = ((header[3] & 3) << 11) | ((header[4] & 0xff) << 3) | ((header[5] & 0xff) >> 5);
                byte[] frame = new byte[length - 7];
                in.readFully(frame);
                frames.add(frame);
            }
        } catch (IOException end) {
            // ffmpeg ended
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        try {
            byte[] pcm = new byte[in.remaining()];
            in.get(pcm);
            pcmIn.write(pcm);
            pcmIn.flush();
            bytesFed += pcm.length;
            // ffmpeg answers each 1024-sample frame once the next one has come in
            long answered = bytesFed / bytesPerFrame - 1;
            byte[] frame = framesOut < answered ? frames.poll(5, TimeUnit.SECONDS) : frames.poll();
            if (frame != null) {
                out.put(frame);
                framesOut++;
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

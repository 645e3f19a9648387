package com.tortefen.mykara.recorder;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's camera recorder for tests. Robolectric's MediaRecorder writes nothing; on stop()
 * this one has Debian's ffmpeg write the file set with setOutputFile: its test picture (lavfi
 * testsrc) at the video size and frame rate set on the recorder, as long as the recording ran on
 * the app's clock, with a silent AAC track (the machine has no microphone) when an AAC audio
 * encoder was set. A test runs with {@code @Config(shadows = FfmpegMediaRecorder.class)}.
 */
@Implements(MediaRecorder.class)
public class FfmpegMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String seconds = String.valueOf((SystemClock.uptimeMillis() - startedAt) / 1000.0);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + getVideoWidth() + "x" + getVideoHeight() + ":rate=" + getVideoFrameRate() + ":duration=" + seconds));
        if (getAudioEncoder() == MediaRecorder.AudioEncoder.AAC)
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", seconds, "-c:a", "aac"));
        command.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", getOutputPath()));
        try {
            if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
                throw new IllegalStateException("ffmpeg failed: " + command);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

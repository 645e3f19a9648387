/*
 * Drives an android.hardware.Camera preview and a MediaRecorder for a selfie take. openCamera
 * starts the preview; start() unlocks that camera and hands it to a MediaRecorder set up from the
 * configure and setAudioConfig values, then begins writing. pause, resume and stop move the int
 * state through its codes, which the Player status methods read back. Failures are kept as text in
 * error instead of being thrown. Elapsed time is wall-clock millis minus paused spans, unless a
 * sync player supplies it.
 */
package app.selfie;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config.StoragePaths;
import app.playback.Player;
import app.util2.AppHelper;
import support.CameraConfig;

/**
 * Records the selfie video of a take: the camera preview runs in the given SurfaceView and,
 * once started with recordingEnabled, MediaRecorder writes it to selfie.mp4 in the cache folder.
 * As a Player it follows the play/pause of the take; its clock is the sync player's when one is
 * set.
 */
public class SelfieVideoRecorder implements Player {

    final SurfaceView surfaceView;
    Camera camera;
    MediaRecorder recorder;
    /**
     * The facing cameraId() looks for; changing it through setCameraFacing reopens an open
     * preview.
     */
    CameraConfig.CameraFacing facing = CameraConfig.CameraFacing.FRONT;
    /**
     * When set, its elapsed time and duration are reported instead of this recorder's own clock.
     */
    Player syncPlayer;
    /**
     * Path of the last recording; null after cancel or after a stop that failed.
     */
    String outputFile;

    /**
     * start() does nothing while this is false, so play calls on the take write no file.
     */
    public boolean recordingEnabled;

    int videoWidth;
    int videoHeight;
    float scaleX = 1f;
    float scaleY = 1f;
    int frameRate = 20;
    /**
     * Byte limit for the output; 0 or less sets none.
     */
    long maxFileSize;
    boolean mirror;
    /**
     * Degrees used both for the preview's display orientation and for the file's orientation hint.
     */
    int orientation = 90;
    int audioChannels = 1;
    int audioSource = MediaRecorder.AudioSource.MIC;
    boolean audioEnabled;

    /** 0 idle, 3 preparing, 5 recording, 6 paused, 10 stopped. */
    int state;
    String error;
    /**
     * startMillis is set when recording begins, pausedMillis sums the lengths of finished pauses
     * and pauseStart marks the current pause; getElapsedTimeInSeconds combines the three.
     */
    long startMillis;
    long pausedMillis;
    long pauseStart;

    public SelfieVideoRecorder(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Returns the first camera index with the wanted facing, or 0 when none has it, for example a
     * front request on a device with only a back camera.
     */
    int cameraId() {
        int wanted = facing == CameraConfig.CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) return i;
        }
        return 0;
    }

    /**
     * Preview sizes of the camera of the current facing; empty when there is no camera.
     */
    public List<Camera.Size> getSupportedSizes() {
        boolean opened = false;
        try {
            // A camera is opened only when none is open, and only that one is released in finally,
            // so a running preview is left as it was.
            if (camera == null) {
                camera = Camera.open(cameraId());
                opened = true;
            }
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            return sizes != null ? sizes : new ArrayList<Camera.Size>();
        } catch (Throwable t) {
            t.printStackTrace();
            return new ArrayList<Camera.Size>();
        } finally {
            if (opened && camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    public void openCamera() {
        try {
            // Any open camera is released first, so calling this again, as setCameraFacing does,
            // does not open a second camera over the first.
            closeCamera();
            camera = Camera.open(cameraId());
            camera.setDisplayOrientation(orientation);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Throwable t) {
            // The error is stored rather than thrown; start() checks camera afterwards.
            error = "Cannot open camera: " + t.getMessage();
            AppHelper.logError("selfie recorder: " + error);
        }
    }

    void closeCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Throwable ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    public void resetConfig() {
        videoWidth = 0;
        videoHeight = 0;
        scaleX = 1f;
        scaleY = 1f;
        frameRate = 20;
        maxFileSize = 0;
        mirror = false;
        orientation = 90;
    }

    /**
     * Camera picture size, the part of it kept on each axis (1 keeps all), frame rate, largest
     * file in bytes, whether to mirror, and the rotation of the picture in degrees.
     */
    public void configure(int width, int height, float scaleX, float scaleY, int frameRate, int maxFileSize, boolean mirror, int orientation) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.frameRate = frameRate;
        this.maxFileSize = maxFileSize;
        this.mirror = mirror;
        this.orientation = orientation;
    }

    public void setAudioConfig(int channels, int source, boolean enabled) {
        this.audioChannels = channels;
        this.audioSource = source;
        this.audioEnabled = enabled;
    }

    public void setCameraFacing(CameraConfig.CameraFacing facing) {
        if (this.facing == facing) return;
        this.facing = facing;
        // During recording or pause the camera stays as it is; the new facing applies the next
        // time openCamera runs.
        if (camera != null && state != 5 && state != 6) openCamera();
    }

    public void setSyncPlayer(Player player) {
        this.syncPlayer = player;
    }

    public String getOutputFile() {
        return outputFile;
    }

    @Override
    public void start() {
        if (!recordingEnabled || state == 5) return;
        // State 3 makes isBuffering true while the recorder is being prepared.
        state = 3;
        try {
            if (camera == null) openCamera();
            // openCamera swallows its errors, so a still-null camera is turned into an exception
            // that the catch below reports.
            if (camera == null) throw new IllegalStateException(error != null ? error : "no camera");
            outputFile = StoragePaths.cacheDir + "/selfie.mp4";
            // An earlier selfie.mp4 is removed so the new take starts from an empty file.
            new File(outputFile).delete();
            // The preview camera must be unlocked before MediaRecorder.setCamera can use it;
            // releaseRecorder locks it again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            if (audioEnabled) {
                // MediaRecorder needs the sources set before setOutputFormat and the encoders
                // after it, which fixes the order of these calls.
                recorder.setAudioSource(audioSource);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audioEnabled) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioChannels(audioChannels);
            }
            if (videoWidth > 0 && videoHeight > 0) {
                recorder.setVideoSize(videoWidth, videoHeight);
            } else {
                // Without a configured size, the camera's low-quality camcorder profile supplies
                // width and height.
                CamcorderProfile profile = CamcorderProfile.get(cameraId(), CamcorderProfile.QUALITY_LOW);
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            }
            recorder.setVideoFrameRate(frameRate);
            if (maxFileSize > 0) recorder.setMaxFileSize(maxFileSize);
            recorder.setOrientationHint(orientation);
            recorder.setOutputFile(outputFile);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            startMillis = System.currentTimeMillis();
            pausedMillis = 0;
            state = 5;
        } catch (Throwable t) {
            error = "Cannot record selfie: " + t.getMessage();
            AppHelper.logError("selfie recorder: " + error);
            releaseRecorder();
            state = 0;
        }
    }

    void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Throwable ignored) {
            }
            recorder = null;
        }
        if (camera != null) {
            try {
                // Locking takes the camera back from MediaRecorder so it can preview again or be
                // released.
                camera.lock();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Ends the recording and keeps selfie.mp4.
     */
    @Override
    public void stop() {
        // recorder.stop() is called only for a recording or paused take; stop() on an idle
        // recorder still closes the camera and sets state 10.
        if (recorder != null && (state == 5 || state == 6)) {
            try {
                recorder.stop();
            } catch (Throwable t) {
                // nothing usable was written
                error = "Cannot record selfie: " + t.getMessage();
                AppHelper.logError("selfie recorder: " + error);
                if (outputFile != null) new File(outputFile).delete();
                outputFile = null;
            }
        }
        releaseRecorder();
        closeCamera();
        state = 10;
    }

    /**
     * Ends the recording and deletes what it wrote.
     */
    public void cancel() {
        stop();
        // stop() may already have cleared outputFile after a failed stop, hence the null check.
        if (outputFile != null) new File(outputFile).delete();
        outputFile = null;
    }

    @Override
    public void pause() {
        if (state != 5) return;
        // MediaRecorder.pause exists from API 24; on older systems the file keeps recording while
        // state and clock treat the take as paused.
        if (Build.VERSION.SDK_INT >= 24 && recorder != null) {
            try {
                recorder.pause();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        pauseStart = System.currentTimeMillis();
        state = 6;
    }

    @Override
    public void resume() {
        if (state != 6) return;
        if (Build.VERSION.SDK_INT >= 24 && recorder != null) {
            try {
                recorder.resume();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Example: started at 0 ms, paused at 10000 and resumed at 14000 adds 4000 to
        // pausedMillis.
        pausedMillis += System.currentTimeMillis() - pauseStart;
        state = 5;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void destroy() {
        stop();
    }

    @Override
    public boolean hasError() {
        return error != null;
    }

    @Override
    public String getErrorString() {
        return error;
    }

    @Override
    public boolean isBuffered() {
        // True for recording, paused and stopped (5, 6 and 10).
        return state >= 5;
    }

    @Override
    public boolean isBuffering() {
        return state == 3;
    }

    @Override
    public boolean isStopped() {
        return state == 10 || state == 0;
    }

    @Override
    public boolean isRunning() {
        return state == 5;
    }

    @Override
    public boolean isPausing() {
        return state == 6;
    }

    @Override
    public float getElapsedTimeInSeconds() {
        if (syncPlayer != null) return syncPlayer.getElapsedTimeInSeconds();
        if (state != 5 && state != 6) return 0;
        // While paused the clock stops at pauseStart. With startMillis 0, pausedMillis 4000 and
        // now 20000 the result is (20000 - 0 - 4000) / 1000 = 16 seconds.
        long end = state == 6 ? pauseStart : System.currentTimeMillis();
        return (end - startMillis - pausedMillis) / 1000f;
    }

    @Override
    public float getDurationInSeconds() {
        // Without a sync player, a recording's duration so far equals its elapsed time.
        return syncPlayer != null ? syncPlayer.getDurationInSeconds() : getElapsedTimeInSeconds();
    }

    /** A recording cannot seek. */
    @Override
    public void seekToSeconds(float seconds) {
    }

    @Override
    public void setSyncWindow(int state, int durationInMs) {
    }

    @Override
    public String name() {
        return "SelfieVideoRecorder";
    }
}

// Stand-in for the RTMP publishing library's camera streamer (not served): it publishes the front
// camera shown on a SurfaceView plus an audio source. Here there is no camera: it lists no
// preview sizes, and starting opens the connection (which reports to the listener); no video is
// encoded or sent.
package streaming;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import connection.RtmpConnectionListener;
import mixer.AudioMixer;
import rtmp.RtmpConnection;

public class SelfieRtmpStreamer {

    private final RtmpConnection connection;
    private final SurfaceView surface;
    private AudioMixer audioSource;
    private boolean frontCamera = true;
    private boolean prepared;
    private boolean streaming;

    public SelfieRtmpStreamer(RtmpConnection connection, SurfaceView surface, RtmpConnectionListener listener) {
        this.connection = connection;
        this.surface = surface;
        if (connection != null) {
            connection.addListener(listener);
        }
    }

    public void setAudioSource(AudioMixer mixer) {
        this.audioSource = mixer;
    }

    /** Preview sizes of the front camera (none without a camera). */
    public List<Camera.Size> getResolutionsFront() {
        return new ArrayList<>();
    }

    public void setFrontCamera(boolean front) {
        this.frontCamera = front;
    }

    public boolean prepareVideo(int width, int height, float scaleX, float scaleY, int fps, int bitrate,
                                boolean hardwareRotation, int rotation) {
        prepared = true;
        return true;
    }

    public void startStream(String url) {
        if (!prepared || streaming || connection == null) {
            return;
        }
        streaming = true;
        connection.connect(url);
    }

    public void stopStream() {
        if (!streaming) {
            return;
        }
        streaming = false;
        if (audioSource != null) {
            audioSource.stop();
        }
        if (connection != null) {
            connection.close();
        }
    }
}

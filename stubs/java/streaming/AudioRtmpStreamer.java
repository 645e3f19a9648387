// Stand-in for the RTMP publishing library's audio-only streamer (not served): it publishes the
// mixer's audio to the stream URL over the given connection. Here it opens the connection (which
// reports to the listener) and starts/stops the mixer; no audio is encoded or sent.
package streaming;

import connection.RtmpConnectionListener;
import mixer.AudioMixer;
import rtmp.RtmpConnection;

public class AudioRtmpStreamer {

    private final RtmpConnection connection;
    private final AudioMixer mixer;
    private boolean prepared;
    private boolean streaming;

    public AudioRtmpStreamer(RtmpConnection connection, AudioMixer mixer, RtmpConnectionListener listener) {
        this.connection = connection;
        this.mixer = mixer;
        if (connection != null) {
            connection.addListener(listener);
        }
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo, boolean echoCanceler, boolean noiseSuppressor) {
        prepared = mixer == null || mixer.prepare(sampleRate, stereo, echoCanceler, noiseSuppressor);
        return prepared;
    }

    public void startStream(String url) {
        if (!prepared || streaming || connection == null) {
            return;
        }
        streaming = true;
        connection.connect(url);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void stopStream() {
        if (!streaming) {
            return;
        }
        streaming = false;
        if (mixer != null) {
            mixer.stop();
        }
        if (connection != null) {
            connection.close();
        }
    }
}

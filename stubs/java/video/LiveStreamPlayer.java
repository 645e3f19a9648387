// Stand-in for the live stream (RTMP/RTSP) video player library (not served): it keeps the
// surface, the source and the playing state; no stream is fetched or decoded here.
package video;

import android.view.Surface;

public class LiveStreamPlayer {

    private Surface surface;
    private String dataSource;
    private boolean playing;
    private float leftGain = 1f;
    private float rightGain = 1f;
    private OnVideoSizeChangedListener sizeListener;

    /** Told the picture size of the stream (nothing is decoded here, so it is never called). */
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /** Starts playing the data source on the surface. */
    public void start() {
        if (dataSource == null) {
            throw new IllegalStateException("no data source");
        }
        playing = true;
    }

    /** Starts playing, as start() does. */
    public void play() {
        start();
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    /** Audio gain of the stream (amplification, then volume). */
    public void setAudioGain(float gain, float volume) {
        leftGain = gain;
        rightGain = volume;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    /** Frees the player; it is not used afterwards. */
    public void release() {
        playing = false;
        surface = null;
    }
}

// Stand-in for the audio mixer of the RTMP publishing library (not served): it takes the sound
// of the VTCoreAudio engine (music plus effected voice) as the stream's audio source. Here it
// only follows the engine's playback and reports the end of the song; no samples are mixed.
package mixer;

import vtech.com.livekara.audioeffect.VTCoreAudio;

public class AudioMixer {

    /** Told once, off the UI thread, when the song has played to its end (code 0). */
    public interface CompletionListener {
        void onComplete(int completionCode);
    }

    private final VTCoreAudio engine;
    private final CompletionListener listener;
    private volatile boolean running;
    private int sampleRate = 44100;
    private boolean stereo = true;

    public AudioMixer(VTCoreAudio engine, CompletionListener listener) {
        this.engine = engine;
        this.listener = listener;
    }

    public boolean prepare(int sampleRate, boolean stereo, boolean echoCanceler, boolean noiseSuppressor) {
        this.sampleRate = sampleRate;
        this.stereo = stereo;
        return true;
    }

    public synchronized void start() {
        if (running || engine == null) {
            return;
        }
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    if (engine.EOF()) {
                        running = false;
                        if (listener != null) {
                            listener.onComplete(0);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "AudioMixer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
    }
}

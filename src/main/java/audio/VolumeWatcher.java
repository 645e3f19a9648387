/*
 * Reports volume changes for one audio stream by watching system settings. Any change under the
 * settings URI makes the observer re-read the stream volume, and the listener is called only when
 * that value differs from the last one seen. Each watcher registers at most one observer at a
 * time, and unregisterObserver stops notifications.
 */
package audio;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class VolumeWatcher{

    private final Context context;
    private VolumeChangeObserver observer;

    public VolumeWatcher(Context context) {
        this.context = context;
    }

    public void registerVolumeObserver(int streamType, VolumeListener listener) {
        unregisterObserver();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. Change callbacks then run on that thread.
        Handler handler = new Handler();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        observer = new VolumeChangeObserver(handler, audioManager, streamType, listener);
        // Passing true means changes to entries below the settings URI also trigger onChange.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void unregisterObserver() {
        if (observer == null) {
            return;
        }
        context.getContentResolver().unregisterContentObserver(observer);
        observer = null;
    }

    public interface VolumeListener {
        void onVolumeChanged(int streamType, int volume);
    }

    private static class VolumeChangeObserver extends ContentObserver {
        private final AudioManager audioManager;
        private final int streamType;
        private final VolumeListener listener;
        /**
         * Seeded at construction, so the first report is for a change from the volume at
         * registration time.
         */
        private int lastVolume;

        public VolumeChangeObserver(Handler handler, AudioManager audioManager, int streamType, VolumeListener listener) {
            super(handler);
            this.audioManager = audioManager;
            this.streamType = streamType;
            this.listener = listener;
            lastVolume = audioManager.getStreamVolume(streamType);
        }

        @Override
        public void onChange(boolean selfChange) {
            int currentVolume = audioManager.getStreamVolume(streamType);
            // Settings changes that leave this stream's volume the same, such as another stream's
            // volume changing, produce no callback.
            if (currentVolume != lastVolume) {
                lastVolume = currentVolume;
                listener.onVolumeChanged(streamType, currentVolume);
            }
        }
    }
}

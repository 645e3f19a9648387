/*
 * Listens for headset plug broadcasts once register has been called with an activity. It stores
 * the plugged state in the session flag "headset" and reports it to the listener.
 */
package com.tortefen.livekara.liveroom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import v9.AppConfig;

public class MusicIntentReceiver extends BroadcastReceiver {
    public interface HeadsetStateListener {
        void onHeadsetPlugged(boolean plugged);
    }

    public HeadsetStateListener listener;
    final String logTag = "mic_receiver";

    Activity activity;

    /**
     * Unregister reuses this stored activity, and its catch of any Throwable also covers calls
     * made before register.
     */
    public void register(Activity activity) {
        activity.registerReceiver(this, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        this.activity = activity;
    }

    public void unregister() {
        try {
            activity.unregisterReceiver(this);
        } catch (Throwable t) {
            // already unregistered
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra yields -1, which takes the default branch and only logs, leaving the
            // flag and the listener untouched.
            int state = intent.getIntExtra("state", -1); // 0 = disconnected, 1 = connected
            switch (state) {
                case 0:
                    Log.d(logTag, "Headset is unplugged");
                    AppConfig.getSessionConfig().putBoolean(false, "headset");
                    // The listener must be assigned before a broadcast arrives, since it is called
                    // without a null check after the flag is written.
                    listener.onHeadsetPlugged(false);
                    break;
                case 1:
                    Log.d(logTag, "Headset is plugged");
                    AppConfig.getSessionConfig().putBoolean(true, "headset");
                    listener.onHeadsetPlugged(true);
                    break;
                default:
                    Log.d(logTag, "I have no idea what the headset state is");
            }
        }
    }
}

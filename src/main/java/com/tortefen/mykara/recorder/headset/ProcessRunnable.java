package com.tortefen.mykara.recorder.headset;

import v9.AppConfig;

/**
 * Decodes dataDir/semi.wav into songPath, then resumes the flow unless the screen is closing.
 * A failed decode shows the error dialog instead.
 */
class ProcessRunnable implements Runnable
{
    final AudioProcessListener listener;
    ProcessRunnable(AudioProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String rawPath = AppConfig.dataDir + "/semi.wav";

            listener.activity.decodeToRaw(rawPath, listener.songPath);

            if(listener.activity.finishing)
            {
                return;
            }

            listener.activity.runOnUiThread(new ResumeRunnable(this));
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            listener.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(t.getMessage());
                }
            });
        }
    }
}

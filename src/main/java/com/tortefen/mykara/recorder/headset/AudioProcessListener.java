/*
 * Receives VideoProcessor callbacks for the conversion started in startAudioProcess. On completion
 * it starts ProcessRunnable on a new thread to decode into songPath; on error it shows a
 * translated error dialog. Progress is ignored.
 */
package com.tortefen.mykara.recorder.headset;

import app.json.Translator;
import app.volume.VideoProcessor;

class AudioProcessListener implements VideoProcessor.ProgressListener
{
    final CheckMicroActivity activity;
    final String songPath;

    AudioProcessListener(CheckMicroActivity activity, String songPath) {
        this.activity = activity;
        this.songPath = songPath;
    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void onComplete(String path, float duration) {

        new Thread(new ProcessRunnable(this)).start();
    }

    @Override
    public void onError(String inError) {
        String error = Translator.getInstance().translate("Cannot process audio file!");
        activity.showErrorDialog(error);
    }
}

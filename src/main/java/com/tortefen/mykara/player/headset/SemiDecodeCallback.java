/*
 * Listens to the semi file decode. Progress is ignored, and an error shows a translated dialog
 * whose close finishes the activity. onDone converts on a new worker thread into outputPath and
 * then moves on toward the player.
 */
package com.tortefen.mykara.player.headset;

import audio.AudioDecoder;
import shared.Translator;

class SemiDecodeCallback implements AudioDecoder.DecodeListener {
    final CheckMicroActivity activity;
    final String outputPath;

    @Override
    public void onProgress(float progress) {

    }

    @Override
    public void onError(String message) {
        String text = Translator.getInstance().translate("Cannot process audio file!");
        activity.showErrorDialog(text);
    }

    SemiDecodeCallback(CheckMicroActivity activity, String outputPath) {
        this.activity = activity;
        this.outputPath = outputPath;
    }

    @Override
    public void onDone(String path, float totalDuration) {
        new Thread(new SemiDecodeRunnable(this)).start();
    }
}

/*
 * Runs one conversion from sourcePath to targetPath on the VideoProcessor instance and reduces its
 * events to a single boolean for the callback: false on error, true on completion, with progress
 * ignored.
 */
package app.audio2;

import android.content.Context;

import app.util2.FileUtils;
import app.volume.VideoProcessor;

public class AudioConverter {
    String sourcePath;
    String targetPath;
    ConversionCallback listener;
    Context context;
    public interface ConversionCallback {
        public void onFinished(boolean success);
    }

    public AudioConverter(Context context, String sourcePath, String destinationPath,ConversionCallback cb) {
        this.sourcePath = sourcePath;
        this.targetPath = destinationPath;
        // The destination is deleted here, at construction, so an older file at that path is gone
        // even if convertAudio is never called.
        FileUtils.delete(destinationPath);
        listener = cb;
        this.context = context;
    }

    public void convertAudio() {
        VideoProcessor audioConverter = VideoProcessor.getInstance(context);
        audioConverter.setListener(new VideoProcessor.ProgressListener() {
            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onError(String err) {
                listener.onFinished(false);
            }

            @Override
            public void onComplete(String path, float elapsed) {
                listener.onFinished(true);
            }
        });
        audioConverter.convert(sourcePath, targetPath);
    }


}

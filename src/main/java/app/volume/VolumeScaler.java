/*
 * Measures the loudness of a raw audio file through the native BridgeToSuperpowered engine and
 * writes a louder copy when the mean level falls short of a target. The caller builds the scaler
 * with the input path and target dB, sets the limits and callback, then calls startProcessing.
 * That call runs detection and scaling on a new thread and reports the output path, or null,
 * through Callback on that same thread.
 */
package app.volume;

import com.tortefen.karacore.BridgeToSuperpowered;

import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.FileUtils;

public class VolumeScaler {
    /**
     * At the Java default of 0, the threshold check always passes. maxAllowedDb also defaults to 0
     * when its setter is not called.
     */
    float minDistanceDb = 0.0f;
    float expectedDb ;
    float maxAllowedDb;
    String inputPath;
    String outputPath;
    boolean vocalOnly;

    Callback callback;

    float meanDb;
    float maxDb;
    float envDb;

    public VolumeScaler(String inputFile, float dbBase, boolean vocalOnly) {
        this.inputPath = inputFile;
        this.expectedDb = dbBase;
        this.vocalOnly = vocalOnly;
        // These are placeholder levels until processVolume replaces them with measured values.
        this.meanDb = this.maxDb = this.envDb = -50.0f;
    }

    public void setMinDistanceDb(float minDistanceDb) {
        this.minDistanceDb = minDistanceDb;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setMaxAllowedDb(float maxAllowedDb) {
        this.maxAllowedDb = maxAllowedDb;
    }

    private void processVolume(){
        try {
            // The engine returns all three levels packed into one int, which the unpack helpers
            // split into mean, max and env dB.
            int levels = BridgeToSuperpowered.getInstance().detectVolumeLevel(inputPath);
            meanDb = BridgeToSuperpowered.unpackLevelMid(levels);
            maxDb = BridgeToSuperpowered.unpackLevelHigh(levels);
            envDb = BridgeToSuperpowered.unpackLevelLow(levels);
            AppHelper.logErrorWithTag("abcer", String.format("max/mean/env = %f/%f/%f", maxDb, meanDb, envDb));
            scaleVocalVolume();
        }catch (Throwable ex){
            AppHelper.logErrorWithTag("abcer", "processVolume failed: " + ex);
            outputPath = null;
        }
        // This runs even after a failure or when no gain is needed, which leave outputPath null. It
        // may still name a file that the engine did not write.
        callback.onComplete(outputPath);
    }

    void scaleVocalVolume() {
        AppHelper.logErrorWithTag("abcer","scaleVolume vocal only");

        if (FileUtils.fileExists(inputPath)) {
            String jsOutputPath = AppConfig.dataDir;
            outputPath = String.format("%s/%s_scaled.raw", jsOutputPath, "abcer");

            // The old output file is removed first, so the existence check after the engine call
            // reflects this run and not a stale file.
            FileUtils.deleteFile(outputPath);
            // The distance is the gain in dB needed to bring the mean level up to the target. For
            // example, a target of -20 with a mean of -30 gives a distance of 10.
            float distance = expectedDb - meanDb;
            AppHelper.logErrorWithTag("abcer","scaleVolume: distanceDB = "+distance);
            // Gaps smaller than minDistanceDb in either direction skip scaling and leave
            // outputPath null.
            if (Math.abs(distance) >= minDistanceDb) {

                //check maxdDb after applied volume
                float volumeDbToCheckMaxDb = maxDb + distance;
                // The gain is capped so the peak lands on maxAllowedDb. For example, with a max of
                // -5, a distance of 10 and a limit of -3, the peak would reach 5, so the distance
                // becomes -3 - (-5) = 2.
                if (volumeDbToCheckMaxDb > maxAllowedDb) {
                    AppHelper.logErrorWithTag("abcer","scaleVolume: maxDB after applied would be: " + distance);
                    //we have to reduct volume, so that maxDb not greater than this value;
                    distance = maxAllowedDb - maxDb;
                    AppHelper.logErrorWithTag("abcer", "scaleVolume: recalc distance: " + distance);
                }

                float volumeGainWillApplied = BridgeToSuperpowered.dbToPowerGain16(distance);
                AppHelper.logErrorWithTag("abcer","scaleVolume: "+outputPath+" expecteddB: "+expectedDb+" meandB: "+ meanDb);
                AppHelper.logErrorWithTag("abcer","scaleVolume: power = "+volumeGainWillApplied);
                // Any gain below 1 is raised to 1, so this path never makes the file quieter, even
                // when the distance is negative.
                volumeGainWillApplied = volumeGainWillApplied < 1.0f ? 1.0f : volumeGainWillApplied;

                // The threshold passed to the engine comes from all three measured levels, not
                // from envDb alone.
                float fixedEnvDb = AppConfig.computeVolume(meanDb, maxDb, envDb);
                if (fixedEnvDb < -35.0f){

                    float diff = Math.abs(fixedEnvDb - meanDb);
                }
                AppHelper.logErrorWithTag("abcer", String.format("mean/max/env/vocalThreshold = %f/%f/%f/%f", meanDb, maxDb, envDb, fixedEnvDb));
                BridgeToSuperpowered.getInstance().applyVolumeToRawFileVocalOnly(inputPath, outputPath, volumeGainWillApplied, meanDb, fixedEnvDb);
                if (!FileUtils.fileExists(outputPath)) {
                    AppHelper.logErrorWithTag("abcer","scaleVolume: no change on volume");
                }
            } else {
                AppHelper.logErrorWithTag("abcer","scaleVolume: no need because meandB louds enough");
                outputPath = null;
            }
        }else{
            AppHelper.logErrorWithTag("abcer","scaleVolume: raw input file is not existed");
        }
    }

    /**
     * Each call starts its own thread. The catch there also takes anything thrown by the callback,
     * which would otherwise kill the thread silently.
     */
    public void startProcessing(){
        AppHelper.logErrorWithTag("abcer", "start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    processVolume();
                }catch (Throwable ex){
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * onComplete runs on the worker thread, so UI work must be posted to the main thread by the
     * implementer.
     */
    public interface Callback {
        void onComplete(String outputPath);
    }
}

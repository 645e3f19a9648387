/*
 * Keeps process-wide audio latency settings in static fields. A single instance, built from an
 * Activity, loads the saved latency and buffer size from the audio_latency preferences, reads the
 * output sample rate and frames per buffer, and requests the device name asynchronously.
 * setLatency validates and stores a new value. Static helpers estimate latency from available
 * memory to classify the device, and upload measured latency and sync values keyed by a hashed
 * device id. reset clears the instance and device name so the next getInstance rebuilds both.
 */
package audio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Base64;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import java.security.MessageDigest;

import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.HttpResponse;
import app.util2.UrlDownloader;

public class LatencyManager {
    /**
     * Milliseconds; 0 means there is no usable saved value.
     */
    public static float latencyMs;
    /**
     * Filled by the DeviceIdProvider callback. Until that callback runs it stays null, and both
     * upload methods then do nothing.
     */
    public static String deviceModel;
    static LatencyManager instance;
    public static int sampleRate = 44100;
    public static int bufferSize;
    public static int bufferFrames = 512;
    boolean started = false;
    int counter = 0;
    public static int syncValue;
    //Delay in ms
    public static int defaultLatency = 50;
    Activity activity;

    public LatencyManager(final Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences("audio_latency", Context.MODE_PRIVATE);
        latencyMs = pref.getFloat("audio_latency_value", 0);
        // The result arrives through a callback, so deviceModel may still be null when the checks
        // below run.
        DeviceIdProvider.getDeviceName(MainActivity.getInstance(), new DeviceIdProvider.DeviceId(){

            @Override
            public void onResult(String id) {
                deviceModel = id;
            }
        });


        String sampleRateStr = "44100";
        String bufferSizeStr = "512";
        if (android.os.Build.VERSION.SDK_INT >= 17){
            //API 17
            if (android.os.Build.VERSION.SDK_INT >= 23){
                //API 23
                AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

                // Only API 23 and later query AudioManager; every older path keeps 44100 Hz and
                // 512 frames.
                sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                bufferSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            }
            else{
                sampleRateStr = "44100";
                bufferSizeStr = "512";
            }

        }else{
            sampleRateStr = "44100";
            bufferSizeStr = "512";
        }
        // getProperty can return null or non-numeric text, and parseInt then throws. The error is
        // swallowed, and whichever field was not yet parsed keeps its earlier value.
        try {
            sampleRate = Integer.parseInt(sampleRateStr);
            bufferFrames = Integer.parseInt(bufferSizeStr);
        }
        catch (Throwable x){

        }
        // Buffers smaller than 256 frames are raised to 256, so a reported 192 becomes 256.
        if(bufferFrames < 256)
            bufferFrames = 256;
        // For device names containing this substring, the sample rate is pinned to 44100 Hz
        // whatever the system reported.
        if(deviceModel != null && deviceModel.toLowerCase().indexOf("xiaomi") != -1){
            sampleRate = 44100;
            if(bufferFrames < 256)
                bufferFrames = 256;
        }
        // Saved values above 1000 ms are discarded as 0, which then sends the constructor into
        // setupDefaults.
        if(latencyMs > 1000) latencyMs = 0;
        bufferSize  = pref.getInt("audio_buffersize_value", 0);
        // The context must be an Activity; any other Context makes this cast throw.
        activity = (Activity)ctx;

        if(latencyMs <= 0)
            setupDefaults(ctx);

    }

    public static void reset(){
        deviceModel = null;
        instance = null;
    }

    /**
     * Lazily creates one shared instance. Later calls return it unchanged and ignore their
     * argument until reset is called.
     */
    public static LatencyManager getInstance(Activity ctx){
        if(instance== null){
            instance = new LatencyManager(ctx);
        }
        return instance;
    }

    public void setupDefaults(Context ctx){
    }

    public static double estimatedLatency = 0;
    /**
     * Computed once and cached: 50 ms plus a quarter of the available memory above 200 MB. For
     * example, 400 MB gives 50 + 200 / 4 = 100 ms, and 160 MB gives 40 ms. A result of exactly 0
     * is recomputed on every call.
     */
    static double getEstimatedLatency(){
        if(estimatedLatency == 0){
            float availableMemory = AppHelper.getAvailableMemoryMb(BaseApplication.getInstance());
            estimatedLatency = defaultLatency + (availableMemory - 200.f) / 4.f;

        }
        return estimatedLatency;
    }
    /**
     * Produces a URL-safe id from a SHA digest in Base64, with '/', newlines and '=' replaced by
     * 'a', 'b' and 'c'. If hashing fails, the URL-encoded input is returned instead.
     */
    static String hashId(String value) {
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(value.getBytes());
            value = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
            value = value.replace('/', 'a');
            value = value.replace('\n', 'b');
            value = value.replace("=", "c");
            value = value.trim();
            AppHelper.urlEncode(value);
        } catch (Throwable x) {

        }
        return AppHelper.urlEncode(value);
    }
    public static boolean isLowLatencyDevice() {

        // With the default of 50 ms this holds only when available memory is below 220 MB, since
        // 220 MB gives exactly 55.
        return getEstimatedLatency()  < 55;

    }
    public static boolean isRecordingSafe(){
        // Recording counts as safe when the estimate is under 60 ms, or when CheckMicroActivity
        // reports no camera support.
        return getEstimatedLatency() < 60 || !CheckMicroActivity.isCameraSupported();
    }
    boolean isValidLatency(float latency){
        // Truncates before comparing, so 10.9 becomes 10 and is rejected while 599.9 becomes 599
        // and is accepted. The accepted range is 11 to 599.
        int l = (int)latency;
        if(l > 10 && l < 600) return true;
        else return false;
    }
    /**
     * Writes latency and buffer size only when latency is positive. commit writes synchronously,
     * and any exception is swallowed.
     */
    static void saveLatency(){
        try{
            if(latencyMs > 0){

                SharedPreferences prefs = MainActivity.getInstance().getSharedPreferences("audio_latency", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("audio_latency_value", latencyMs);
                editor.putInt("audio_buffersize_value", bufferSize);
                editor.commit();
            }
        }
        catch (Throwable e){

        }
    }


    public void setLatency(float value){

        // An invalid value leaves both the field and the stored preference unchanged.
        if(isValidLatency(value)) {
            latencyMs = value;
            saveLatency();
        }
    }
    public static void uploadLatencySync(int latency, int sync){
        if(deviceModel == null) return;
        String urlTemplate = AppConfig.getConfigString("URLForUpdateSyncLatency", "http://api.example/latency/addSync.php");
        int os = android.os.Build.VERSION.SDK_INT;
        String dev = deviceModel;
        // The hash covers the model name joined with the SDK level, so one model on two OS levels
        // gives two different hashes.
        dev = hashId(dev + os);

        // The configured URL, or the built-in default, receives the hash, the encoded device name,
        // the SDK level, latency and sync as query parameters.
        String finalUrl = String.format("%s?hash=%s&device=%s&os=%d&latency=%d&sync=%d",
                urlTemplate,
                dev,
                AppHelper.urlEncode(deviceModel),
                os,
                latency,
                sync);

        // The request runs asynchronously. Results only go to the log, and nothing is retried.
        new UrlDownloader(finalUrl, new UrlDownloader.TransferCallback() {
            @Override
            public void onError(UrlDownloader downloader, String error) {
                AppHelper.logErrorWithTag("latency and sync update with error: %s",error);
            }

            @Override
            public void onSuccess(UrlDownloader downloader, HttpResponse httpResponse) {
                AppHelper.logError("latency and sync uploaded");
            }

            @Override
            public void onProgress(UrlDownloader downloader, HttpResponse httpResponse, int percent) {

            }
        }).start();

    }
    /**
     * Same flow as uploadLatencySync, but without the sync parameter and with its own
     * configuration key for the URL.
     */
    public static void uploadLatency(int latency){
        if(deviceModel == null) return;
       String urlTemplate = AppConfig.getConfigString("URLForUploadLatency", "http://api.example/latency/addLatency.php");
        int os = android.os.Build.VERSION.SDK_INT;
        String dev = deviceModel;
        dev = hashId(dev + os);

        String finalUrl = String.format("%s?hash=%s&device=%s&os=%d&latency=%d",
                urlTemplate,
                dev,
                AppHelper.urlEncode(deviceModel),
                os,
                latency);

        new UrlDownloader(finalUrl, new UrlDownloader.TransferCallback() {
            @Override
            public void onError(UrlDownloader downloader, String error) {
                AppHelper.logErrorWithTag("latency upload with error: %s",error);
            }

            @Override
            public void onSuccess(UrlDownloader downloader, HttpResponse httpResponse) {
                AppHelper.logError("latency uploaded");
            }

            @Override
            public void onProgress(UrlDownloader downloader, HttpResponse httpResponse, int percent) {

            }
        }).start();

    }


}

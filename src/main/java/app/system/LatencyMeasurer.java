/*
 * Runs an on-screen audio latency test and saves its result. The constructor opens a hosted view,
 * and its attach callback wires up the toggle and save buttons. Toggling starts the native
 * detector on a beep file, and a handler polls its reading every 300 ms for about ten seconds.
 * When polling ends, poll filters the readings into latencyResult. Saving halves that value,
 * stores it through LatencyManager and uploads it; closing the view stops the detector and polling
 * and runs the finish callback once.
 */
package app.system;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.ActivityOfAView;
import com.tortefen.mykara.activity.MainActivity;

import java.util.Vector;

import app.config.AppConfig;
import app.util2.AppHelper;
import app.util2.DataReader;
import app.util2.FileUtils;
import audio.LatencyManager;

public class LatencyMeasurer {
    static {
        // Loads the native liveEffect library once, when the class is initialised, before any
        // instance is built.
        System.loadLibrary("liveEffect");
    }

    public static String LATENCY_KEY = "latency_value";
    ActivityOfAView activity;
    View rootView;
    Button toggleButton;
    TextView valueView;
    /**
     * Accepted detector readings for the current run; startMeasure clears them at the start of
     * each run.
     */
    Vector<Integer> samples = new Vector<>();
    /**
     * True while a run is in progress; the toggle button decides between start and stop on it.
     */
    boolean measuring;
    Handler handler;
    /**
     * Milliseconds of polling in the current run, grown by 300 per poll.
     */
    int elapsed;
    /**
     * Latency kept at twice the shown milliseconds; it is halved for display and when saved.
     */
    int latencyResult;
    /**
     * Runs once when the view closes and is then cleared, so it cannot fire twice.
     */
    Runnable onFinished;

    public LatencyMeasurer(Activity parent) {
        ActivityOfAView.startWithLayout(parent.getResources().getString(R.string.latency_measurement), R.layout.view_latency_measurement, parent, new ActivityOfAView.ResultCallback() {
            @Override
            public void onResult(int code, Object data) {
                // However the view closes, the detector and any pending poll are stopped so
                // nothing keeps running after the screen is gone.
                BridgeToSuperpowered.getInstance().stopLatencyDetector();
                if (handler != null) {
                    handler.removeCallbacks(pollTask);
                    handler = null;
                }
                if (onFinished != null) {
                    onFinished.run();
                    onFinished = null;
                }
            }

            @Override
            public void onAttached(ActivityOfAView activity) {
                bindView(activity);
            }
        });
    }

    /**
     * The finish callback is set after construction; it is only read when the view reports its
     * result.
     */
    public static void start(Activity parent, Runnable onFinish) {
        LatencyMeasurer m = new LatencyMeasurer(parent);
        m.onFinished = onFinish;
    }

    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    void startMeasure() {
        toggleButton.setText(activity.getString(R.string.cancel_button));

        elapsed = 0;
        samples.removeAllElements();
        elapsed = 0;

        // Copies the beep sound from the assets to the app directory on first use, since the
        // detector takes a file path.
        if (!FileUtils.exists(AppConfig.mykaraDir, "beep.wav")) {
            DataReader reader = FileUtils.readAsset("beep.wav");
            FileUtils.writeFile(reader.getBytes(), 0, reader.getLength(), AppConfig.mykaraDir, "beep.wav");
        }
        String filePath = AppConfig.mykaraDir + "/beep.wav";
        // Stopping first means a repeated start never leaves an earlier detector running.
        BridgeToSuperpowered.getInstance().stopLatencyDetector();
        BridgeToSuperpowered.getInstance().startLatencyDetector(filePath);
        handler = new Handler();
        handler.postDelayed(pollTask, 300);
    }

    void stopMeasure() {
        toggleButton.setText(activity.getString(R.string.start_latency_measure));
        BridgeToSuperpowered.getInstance().stopLatencyDetector();
        if (handler != null) {
            handler.removeCallbacks(pollTask);
            handler = null;
        }
    }

    void poll() {
        // Reposting before anything else keeps polling at 300 ms steps; stopMeasure later removes
        // the pending post to end the loop.
        handler.postDelayed(pollTask, 300);
        int v = BridgeToSuperpowered.getInstance().getLatencyValue();
        // Only readings from 10 to 499 count, and the label shows half the raw value, e.g. a
        // reading of 180 shows as 90ms.
        if (v >= 10 && v < 500) {
            valueView.setText((v / 2) + "ms");
            samples.add(v);
        }
        elapsed += 300;
        // The run ends on the 34th poll, when elapsed reaches 10200.
        if (elapsed > 10000) {
            measuring = false;
            stopMeasure();
            // Fewer than three accepted readings is reported as a failed measurement, and
            // latencyResult keeps its earlier value.
            if (samples.size() < 3) {
                Context context = valueView.getContext();
                valueView.setText(context.getString(R.string.latency_failed_measure));
                return;
            }

            // The first accepted reading is discarded before averaging.
            samples.removeElementAt(0);
            AppHelper.logError("---latency----");
            int total = 0;
            for (Integer value : samples) {
                AppHelper.logError("" + value);
                total += value;
            }
            AppHelper.logError("---latency total----" + total);
            int avg = total / samples.size();
            // Accept only samples within a third of the average
            int min = avg - avg / 3;
            int max = avg + avg / 3;
            AppHelper.logError("---latency accept good values----min=" + min + " max=" + max);

            // For an average of 120, min is 80 and max is 160; only readings strictly between them
            // are summed and counted.
            int n = 0;
            int t = 0;
            for (int i = 0; i < samples.size(); i++) {
                Integer iv = samples.elementAt(i);
                if (iv > min && iv < max) {
                    n++;
                    t += iv;
                    AppHelper.logError("" + iv);
                }
            }
            AppHelper.logError("---latency accept good value total: " + t);

            // If no reading falls in the band, the plain average of all kept readings stands.
            if (n > 0) {
                avg = t / n;
            }
            Context context = valueView.getContext();
            String prefix = context.getString(R.string.final_latency_value);
            valueView.setText(prefix + ": " + (avg / 2) + "ms");
            // The filtered result is only held in memory here; the save button is what stores it.
            latencyResult = avg;
        }
    }

    void bindView(Activity parent) {
        // Called from the attach callback, so the views can only be looked up from this point on.
        ActivityOfAView activity = (ActivityOfAView) parent;
        rootView = activity.getContentView();

        measuring = false;
        toggleButton = rootView.findViewById(R.id.button_start_measure_latency);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!measuring) {
                    measuring = true;
                    startMeasure();
                } else {
                    measuring = false;
                    stopMeasure();
                }
            }
        });

        // Starts from the currently stored latency, doubled to match the raw scale of detector
        // readings.
        latencyResult = (int)(LatencyManager.latencyMs * 2);
        valueView = rootView.findViewById(R.id.tvLatencyValue);
        valueView.setText(activity.getString(R.string.final_latency_value)+ ": " + (latencyResult / 2) + "ms");

        this.activity = activity;
        this.activity.setTopBarButtons(activity.getResources().getString(R.string.action_save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halves back to milliseconds, stores the value, closes the view (which triggers
                // the result callback) and uploads the value as an integer.
                float latency = latencyResult / 2;
                LatencyManager.getInstance(MainActivity.getInstance()).setLatency(latency);

                LatencyMeasurer.this.activity.finishWithResult(0, null);
                LatencyManager.uploadLatency((int)latency);
            }
        }, null);
        // Hardware volume keys adjust the music stream while this view is shown.
        this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}

/*
 * Tests the audio-latency screen opened from the More tab. One test runs a measurement, saves it
 * and checks the value in the `audio_latency` preferences and among the server's latency records.
 * The other test writes a value to those preferences before sign-in and checks that the screen
 * shows it. Both tests read and write the key `audio_latency_value`.
 */
package app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.ActivityOfAView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.avatar2.ProfileTabTest;

@RunWith(RobolectricTestRunner.class)
public class LatencyMeasureTest {
    @Test
    public void measuredLatencyIsStoredForTheDevice() throws Exception {
        ProfileTabTest.newUser("lena.latency@example.test", "lena123", "Lena");
        Activity main = ProfileTabTest.main("lena.latency@example.test", "lena123");
        ProfileTabTest.more(main);
        main.findViewById(R.id.lnLatency).performClick();
        // `follow` returns the measurement screen that the click started.
        Activity measure = AppRun.follow(main, 1000);
        assertTrue(measure.getClass().getName(), measure instanceof ActivityOfAView);
        measure.findViewById(R.id.button_start_measure_latency).performClick();
        // the measurement polls the detector for about ten seconds
        AppRun.follow(measure, 11000);
        String shown = ((TextView) measure.findViewById(R.id.tvLatencyValue)).getText().toString();
        // After the run, the label starts with the final-value text, not the in-progress text.
        assertTrue(shown, shown.startsWith(measure.getString(R.string.final_latency_value)));
        // The right button saves the value and closes the screen, which the `isFinishing` check
        // confirms.
        measure.findViewById(R.id.tvRightButton).performClick();
        AppRun.follow(measure, 1500);
        // the detector's round trip (two buffers of 512 frames at 44.1 kHz: 23 ms) is halved
        float stored = RuntimeEnvironment.getApplication().getSharedPreferences("audio_latency", Context.MODE_PRIVATE)
                .getFloat("audio_latency_value", 0);
        assertEquals(11f, stored, 0.01f);
        assertTrue(measure.isFinishing());
        // and reported to the latency service with the device's hash
        boolean reported = false;
        // Checks every stored record, because the store is shared for the whole JVM; the test
        // passes if any record has latency "11" and device "robolectric".
        for (com.google.gson.JsonObject d : AppRun.server.store.latencies.values())
            reported |= "11".equals(d.get("latency").getAsString()) && "robolectric".equals(d.get("device").getAsString());
        assertTrue(AppRun.server.store.latencies.toString(), reported);
    }

    @Test
    public void aSavedLatencyIsShownAfterANewStart() throws Exception {
        // a new start of the app's process, on a phone where 40 ms was saved before
        v9.AppConfig.resetState();
        // `commit` writes synchronously, so the value is on disk before the app starts reading
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("audio_latency", Context.MODE_PRIVATE)
                .edit().putFloat("audio_latency_value", 40f).commit();
        ProfileTabTest.newUser("leo.latency@example.test", "leo123", "Leo");
        Activity main = ProfileTabTest.main("leo.latency@example.test", "leo123");
        ProfileTabTest.more(main);
        main.findViewById(R.id.lnLatency).performClick();
        Activity measure = AppRun.follow(main, 1000);
        String shown = ((TextView) measure.findViewById(R.id.tvLatencyValue)).getText().toString();
        // The saved float 40 is shown as "40ms" after the label and a colon.
        assertEquals(measure.getString(R.string.final_latency_value) + ": 40ms", shown);
    }
}

/*
 * Drives the app's Firebase messaging service with data messages under Robolectric and checks what
 * the user gets. When the process is reported as not in front, the user gets a system
 * notification; when the main screen is in front, the user gets an in-app banner. pushInBackground
 * sets the shadow ActivityManager's process list to a single cached entry for this package,
 * delivers a RemoteMessage made of one payload entry plus a "message" entry, and returns the
 * notification posted with id 0. The background tests replay that notification's tap by starting
 * SplashActivity with its saved intent, following the app to MainActivity, then stepping the main
 * looper until the expected screen or activity starts. Records and events are added to the
 * in-process server's Store under its lock before the user signs in.
 */
package com.tortefen.mykara.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.login.SplashActivity;
import com.tortefen.mykara.recorder.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.avatar2.ProfileTabTest;
import app.json.SafeJsonObject;
import app.model2.Record;
import stubs.server.Store;

/** A push message that arrives while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /** The app goes to the background (its process no longer a foreground one), the message comes; returns the notification it shows. */
    static Notification pushInBackground(String key, String payload, String message) {
        Context app = RuntimeEnvironment.getApplication();
        // The entry is named after the package and lists it as its only package, so it represents
        // this app's own process in the list the ActivityManager reports.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED ranks below every foreground level, so an importance check on this
        // process finds it not in front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process);
        // setProcesses replaces the shadow's whole list, so from here on the list reported for
        // this app holds only the cached entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        // Building the service through Robolectric runs its onCreate and gives it a context; the
        // message is then handed to onMessageReceived directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Two data entries are sent: the payload under the caller's key, which the tests vary to
        // choose the kind of push, and the text under "message", which the record test reads back
        // as the content title.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData(key, payload).addData("message", message).build());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id 0 is fetched, so assertNotNull fails the calling test if
        // the service posted nothing or posted under another id.
        Notification shown = shadowOf(nm).getNotification(0);
        assertNotNull(shown);
        return shown;
    }

    /**
     * A record-gift data message (RInfo) becomes a system notification; tapping it starts the app at Splash
     * with the payload, and the main screen then plays the record the message names (command type 13).
     */
    @Test
    public void recordGiftPushOpensTheRecord() throws Exception {
        // The receiving account is created first; the record below belongs to a seeded account
        // looked up by e-mail, not to the receiver.
        ProfileTabTest.newUser("rita@example.test", "rita123", "Rita");
        Store st = AppRun.server.store;
        Store.Rec rec;
        // The Store is locked while the song and record are added, as the server side may read the
        // same Store concurrently.
        synchronized (st) {
            rec = st.addRecord(st.userByEmail("ben@example.test").id, st.addSong("Star Song", "Vega"), "Star Song", "http://media.example/star.m4a");
        }
        ProfileTabTest.main("rita@example.test", "rita123");

        // The payload is a JSON object holding the new record's id, e.g. {"R_ID":5} for record 5.
        Notification shown = pushInBackground("RInfo", "{\"R_ID\":" + rec.id + "}", "Ben sent a gift to your record");
        assertEquals("Ben sent a gift to your record", shadowOf(shown).getContentTitle().toString());
        // getSavedIntent reads the Intent the PendingIntent wraps without firing it, so the tap
        // can be replayed by building SplashActivity with that Intent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the command as a JSON string in the json_data extra, parsed with
        // SafeJsonObject.
        assertEquals(13, new SafeJsonObject(tap.getStringExtra("json_data")).readInt("type"));

        // followTo runs the splash flow for up to 20 s and stops at MainActivity; the assertion
        // message names the class actually reached if another screen came first.
        Activity next = AppRun.followTo(Robolectric.buildActivity(SplashActivity.class, tap).setup().get(), 20000, MainActivity.class);
        assertTrue(next.getClass().getName(), next instanceof MainActivity);
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) { // the command runs 1.2 s after resume, then fetches the record
            // Each round advances the main looper by 100 ms and sleeps 50 ms of real time for the
            // record fetch. With 40 rounds, the delayed command gets up to 4 s of looper time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            started = shadowOf(next).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // PlayerActivity.pendingData is a static hand-off to the player, and the record in it must
        // carry the song name stored above.
        assertEquals("Star Song", ((Record) PlayerActivity.pendingData).name);
    }

    /** The same message while the main screen is in front is queued there: it slides in as an in-app banner, and a tap on it plays the record. */
    @Test
    public void pushInForegroundShowsInAppBanner() throws Exception {
        ProfileTabTest.newUser("sara@example.test", "sara123", "Sara");
        Store st = AppRun.server.store;
        Store.Rec rec;
        synchronized (st) {
            rec = st.addRecord(st.userByEmail("ben@example.test").id, st.addSong("Sun Song", "Sol"), "Sun Song", "http://media.example/sun.m4a");
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("sara@example.test", "sara123");

        // The process list is left as Robolectric sets it up for this test, so the cached entry
        // from pushInBackground does not apply here. Finding zero notifications confirms the
        // foreground path.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                        .addData("RInfo", "{\"R_ID\":" + rec.id + "}")
                        .addData("message", "Ben sent a gift to your record").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        // The banner is inspected only after the looper has advanced 1.1 s, which gives the queued
        // banner time to slide in.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));

        android.view.View banner = main.findViewById(R.id.frameNotification);
        assertEquals(android.view.View.VISIBLE, banner.getVisibility());
        // describe flattens the banner's view tree into text, so the check passes wherever inside
        // the banner the message is drawn.
        String shown = AppRun.describe(banner, "");
        assertTrue(shown, shown.contains("Ben sent a gift to your record"));
        banner.performClick();
        Intent started = null;
        // Twenty rounds give up to 2 s of looper time, with real-time sleeps for the record fetch,
        // before the player start must appear.
        for (int i = 0; i < 20 && started == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            started = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sun Song", ((Record) PlayerActivity.pendingData).name);
    }

    /** An event's push (E_Info) in the background: its tap starts the app, and the main screen opens that event. */
    @Test
    public void eventPushOpensTheEvent() throws Exception {
        ProfileTabTest.newUser("ezra@example.test", "ezra123", "Ezra");
        Store.Event event;
        synchronized (AppRun.server.store) {
            // addEvent returns the event with its JSON in j; the event's ID is read from there to
            // build the E_Info payload.
            event = AppRun.server.store.addEvent("Winter Gala", false, 0);
        }
        ProfileTabTest.main("ezra@example.test", "ezra123");

        // The payload pairs Type 0 with the event's id, e.g. {"Type":0,"ID":7}; only the tap
        // intent of the returned notification is kept.
        Intent tap = shadowOf(pushInBackground("E_Info", "{\"Type\":0,\"ID\":" + event.j.get("ID").getAsLong() + "}", "Winter Gala has begun").contentIntent).getSavedIntent();
        MainActivity main = (MainActivity) AppRun.followTo(Robolectric.buildActivity(SplashActivity.class, tap).setup().get(), 20000, MainActivity.class);
        AppRun.follow(main, 3000); // the command runs 1.2 s after resume, then fetches the event
        // The fragment in front of MainActivity's switcher must be the event detail, and its
        // flattened view tree must show the event's title.
        androidx.fragment.app.Fragment shown = main.getFragmentSwitcher().getCurrentFragment();
        assertTrue(String.valueOf(shown), shown instanceof app.event3.EventDetailFragment);
        assertTrue(AppRun.describe(shown.getView(), ""), AppRun.describe(shown.getView(), "").contains("Winter Gala"));
    }

    /** A link message (H) whose name and page address hold "&" and "?": its tap carries both whole. */
    @Test
    public void linkPushKeepsNameAndAddress() throws Exception {
        ProfileTabTest.newUser("n70dlia@example.test", "lia123", "Lia");
        ProfileTabTest.main("n70dlia@example.test", "lia123");
        // The page address carries its own query joined by &, so the value would be split if the
        // tap's URI did not encode it.
        String page = AppRun.server.baseUrl() + "files/n70d_help.html?topic=duet&lang=en";
        Notification shown = pushInBackground("H", "{\"N\":\"Tips & Tricks\",\"U\":\"" + page + "\"}", "How to sing a duet?");
        // The tap intent's data is a URI with url and name query parameters; getQueryParameter
        // decodes them, so each is compared with the raw string.
        android.net.Uri link = shadowOf(shown.contentIntent).getSavedIntent().getData();
        assertEquals(page, link.getQueryParameter("url"));
        assertEquals("Tips & Tricks", link.getQueryParameter("name"));
    }
}

package com.tortefen.mykara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.login.LogInActivity;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.json.SafeJsonObject;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private static Fragment open(MainActivity main, int footerId) throws Exception {
        main.findViewById(footerId).performClick();
        AppRun.follow(main, 1500);
        return main.getFragmentSwitcher().getCurrentFragment();
    }

    /**
     * Each footer button opens its tab with that tab's views; the notifications badge counts new duets once;
     * ben's follow shows as a row under notifications;
     * a push command opens its screen; back on a fixed tab asks to exit, and OK logs out.
     * (One test: a second AppRun.signIn in the same JVM, without a logout between, finds the first one's config state.)
     */
    @Test
    public void signedInUserVisitsTabsGetsPushAndExits() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User anna = st.userByEmail("anna@example.test"), ben = st.userByEmail("ben@example.test");
        synchronized (st) {
            st.follow(ben.id, anna.id);
            st.notify(anna.id, ben.id, 2, st.userBrief(ben.id), null);
            st.notify(anna.id, ben.id, 22, st.userBrief(ben.id), null);
            st.notify(anna.id, ben.id, 22, st.userBrief(ben.id), null);
        }
        // with no contest running (no events dot), the badge counts her notices and two new duets, and the next pass, a minute on, counts them no more
        java.util.Map<Long, Store.Event> events;
        synchronized (st) {
            events = new java.util.LinkedHashMap<>(st.events);
            st.events.clear();
        }
        MainActivity main = (MainActivity) AppRun.signIn("anna@example.test", "anna123");
        TextView badge = main.findViewById(R.id.tvNumNoti);
        assertEquals(View.VISIBLE, badge.getVisibility());
        String counted = badge.getText().toString();
        AppRun.idle(61000);
        synchronized (st) {
            st.events.putAll(events);
        }
        assertEquals(counted, badge.getText().toString());

        assertEquals("RecordSuggestFragment", main.getFragmentSwitcher().getCurrentFragment().getClass().getSimpleName());
        assertNotNull(main.findViewById(R.id.tab_song_book_mp3));

        Fragment feed = open(main, R.id.imgFeed);
        assertEquals("FeedFragment", feed.getClass().getSimpleName());
        assertNotNull(feed.getView().findViewById(R.id.pullloadlistview));

        Fragment top = open(main, R.id.imgTopRecord);
        assertEquals("QualeNoFragment", top.getClass().getSimpleName());
        assertNotNull(top.getView().findViewById(R.id.tab_feed_chart));

        Fragment notify = open(main, R.id.flNotify);
        assertEquals("NotifyFragment", notify.getClass().getSimpleName());
        String shown = AppRun.describe(notify.getView(), "");
        assertTrue(shown, shown.contains(ben.p.get("Username").getAsString()));

        Fragment profile = open(main, R.id.imgProfile);
        assertEquals("ProfileFragment", profile.getClass().getSimpleName());
        assertNotNull(profile.getView().findViewById(R.id.tab_recorder));

        // a push command of type 20 opens the sender's profile
        long benId = ben.id;

        SafeJsonObject command = SafeJsonObject.fromJsonString("{\"type\":20,\"ID\":" + benId + ",\"Message\":\"hi\"}");
        assertTrue(main.processCommand(command));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());

        open(main, R.id.imgFeed);
        // the first back hides the launch banner's overlay; the next asks to exit
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.overlay).getVisibility());
        main.onBackPressed();
        AlertDialog exit = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && main.getString(R.string.exit_app_button_ok).equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()))
                exit = (AlertDialog) d;
        assertNotNull(exit);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog hands the click on through a message
        assertTrue(main.isFinishing());
        assertTrue(LogInActivity.isLoginInProgress);
    }
}

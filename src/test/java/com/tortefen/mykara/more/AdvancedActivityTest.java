/*
 * Drives the advanced settings screen through the UI and checks what the test server's store
 * keeps. advanced() is shared with other tests: it needs a signed-in main activity, opens the
 * profile tab's settings and taps the advanced row. The test flips one checkbox, saves with done,
 * reads the user's server-side properties, then relaunches the app to see the box read back as
 * checked.
 */
package com.tortefen.mykara.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** Settings → advanced: a changed setting is kept on the server and shown again after a relaunch. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {
    /** From the profile tab's settings button to the advanced settings screen. */
    public static Activity advanced(Activity main) throws Exception {
        ProfileTabTest.more(main);
        // Clicked on main itself, because the settings view that more() opens lives in the main
        // activity's window.
        main.findViewById(R.id.lnAdvanced).performClick();
        Activity shown = AppRun.follow(main, 1000);
        assertEquals(AdvancedActivity.class, shown.getClass());
        return shown;
    }

    @Test
    public void toggledSettingSurvivesRelaunch() throws Exception {
        Store.User jo = ProfileTabTest.newUser("jo@example.test", "jo1234", "Jo");
        Activity screen = advanced(ProfileTabTest.main("jo@example.test", "jo1234"));
        CheckBox joinRoom = screen.findViewById(R.id.checkbox_push_noti_friend_join_room);
        // A new user starts with this box unchecked, so one click should store true.
        assertFalse(joinRoom.isChecked());
        joinRoom.performClick();
        screen.findViewById(R.id.tvDone).performClick();
        AppRun.follow(screen, 2000);
        // Done closes the screen once the app has handled it, and only then is the store's
        // property read.
        assertTrue(screen.isFinishing());
        assertTrue(jo.p.get("Is_Push_Join_Room").getAsBoolean());

        Activity main = AppRun.followTo(AppRun.launch(), 30000, MainActivity.class); // relaunch with the saved session
        screen = advanced(main);
        // The fresh screen after the relaunch must show the state saved before it.
        assertTrue(((CheckBox) screen.findViewById(R.id.checkbox_push_noti_friend_join_room)).isChecked());
    }
}

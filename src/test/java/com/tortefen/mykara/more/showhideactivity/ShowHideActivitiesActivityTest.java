/*
 * Tests the private activities screen, reached through settings and advanced settings. member()
 * writes subscription properties straight into the store's user record, open() walks from the main
 * screen to this screen, and activityTab() renders the own profile's activity list as text. The
 * first test toggles rows, then checks the key-to-0-or-1 map the server stores and the ticks shown
 * when the screen is reopened. The second test deletes the history and checks the profile after a
 * relaunch.
 */
package com.tortefen.mykara.more.showhideactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.more.AdvancedActivityTest;
import com.tortefen.mykara.recorder.ListenRecordTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import app.feed.RecordedListFragment;
import stubs.server.Store;

/** Settings → advanced → private activities: a member hides all but one kind of activity (the choice is stored), or deletes her activity history. */
@RunWith(RobolectricTestRunner.class)
public class ShowHideActivitiesActivityTest {
    /** Makes the user a member of level 3000 (who may change her activities' privacy). */
    static Store.User member(Store.User u) {
        // Both tests call this before signing in, so the first profile the app loads already
        // carries the membership.
        u.p.addProperty("Is_Subscripted", true);
        u.p.addProperty("Subscripted_Type", 3000);
        // Expiry lies 30 * 86400 = 2,592,000 after Store.now(), that is 30 days counted in
        // seconds, and is formatted by Store.time.
        u.p.addProperty("Subscripted_Expire", Store.time(Store.now() + 30 * 86400L));
        return u;
    }

    /** From the main screen: settings → advanced → private activities. */
    static Activity open(Activity main) throws Exception {
        Activity advanced = AdvancedActivityTest.advanced(main);
        advanced.findViewById(R.id.advanced_private_activity).performClick();
        Activity screen = AppRun.follow(advanced, 1000);
        assertEquals(ShowHideActivitiesActivity.class, screen.getClass());
        return screen;
    }

    /** What the own profile's activity tab shows. */
    static String activityTab(Activity main) throws Exception {
        ProfileTabTest.ownProfile(main);
        // describe turns the fragment's view tree into text, which callers search for a record's
        // title with contains.
        return AppRun.describe(ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), RecordedListFragment.class).getView(), "");
    }

    @Test
    public void memberHidesActivitiesButFollows() throws Exception {
        Store.User ned = member(ProfileTabTest.newUser("ned10@example.test", "ned123", "Ned"));
        Activity main = ProfileTabTest.main("ned10@example.test", "ned123");
        Activity screen = open(main);
        RecyclerView rows = screen.findViewById(R.id.listView);
        // findViewByPosition only returns rows the layout manager has laid out, so every row read
        // here has to be on screen.
        CheckBox all = rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.ac_item_cb);
        assertTrue("everything is shown at first", all.isChecked());
        rows.getLayoutManager().findViewByPosition(1).performClick(); // "show all" off: every kind hidden
        // A short run after each click lets the list rebind before the next row is looked up.
        AppRun.follow(screen, 500);
        rows.getLayoutManager().findViewByPosition(2).performClick(); // "follow" shown again
        AppRun.follow(screen, 500);
        screen.findViewById(R.id.tvDone).performClick();
        AppRun.follow(screen, 2000);
        assertTrue(screen.isFinishing());
        // The stored object is passed as each assertion's message, so a failure prints the whole
        // map.
        JsonObject stored = ned.p.getAsJsonObject("Config_Activites");
        assertEquals(stored.toString(), 0, stored.get("2").getAsInt());
        assertEquals(stored.toString(), 1, stored.get("10").getAsInt());
        assertEquals(stored.toString(), 1, stored.get("43").getAsInt());
        rows = open(main).findViewById(R.id.listView); // opened again in the same session: the saved choice shows
        // Show-all stays off and follow stays on, while row 3 stays off because switching show-all
        // off hid every kind.
        assertFalse(((CheckBox) rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.ac_item_cb)).isChecked());
        assertTrue(((CheckBox) rows.getLayoutManager().findViewByPosition(2).findViewById(R.id.ac_item_cb)).isChecked());
        assertFalse(((CheckBox) rows.getLayoutManager().findViewByPosition(3).findViewById(R.id.ac_item_cb)).isChecked());
    }

    /** A member deletes all her activity history: her activity tab is empty afterwards, her record stays. */
    @Test
    public void memberDeletesAllActivityHistory() throws Exception {
        Store.Rec rec = ListenRecordTest.newRecord("Nia", "Faded Song");
        // The record's owner is found by rec.userId and made a member before signing in with the
        // account that newRecord seeded.
        member(AppRun.server.store.users.get(rec.userId));
        Activity main = ProfileTabTest.main("nia@listen.test", "listen123");
        assertTrue(activityTab(main).contains("Faded Song"));
        Activity screen = open(main);
        RecyclerView rows = screen.findViewById(R.id.listView);
        // Rows past the visible part are not bound, so without this scroll the delete control
        // could not be found.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1); // the delete row ends the list
        AppRun.follow(screen, 500);
        // Only a visible ac_item_deletenow is taken, since other bound rows may carry the same id
        // hidden.
        AppRun.find(screen.getWindow().getDecorView(), TextView.class, v -> v.getId() == R.id.ac_item_deletenow && v.getVisibility() == View.VISIBLE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(screen, 2000);
        // The record itself must stay on the server; only the activity history is removed.
        assertTrue(AppRun.server.store.records.containsKey(rec.id));
        // A fresh launch reloads the activity tab, so the check cannot pass on a list loaded
        // before the delete.
        String tab = activityTab(AppRun.followTo(AppRun.launch(), 30000, MainActivity.class));
        assertFalse(tab, tab.contains("Faded Song"));
    }
}

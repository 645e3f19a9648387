/*
 * Drives another user's profile screen: following and unfollowing, blocking and unblocking through
 * the block list, reporting, keeping the report form's text over an app switch, and recreation.
 * openProfile starts UserProfileActivity the way the app does and returns what follow yields. The
 * lifecycle tests instead build the activity from the started intent with an ActivityController,
 * so they can pause, stop or recreate it. Results are read straight from the test server's store:
 * the following map, the blocked collection and the reports list.
 */
package com.tortefen.mykara.profile.useractivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import blocklist.BlockListFragment;

import app.avatar2.ProfileFragment;
import app.flag.ReportInputFragment;
import app.flag.ReportUserFragment;
import app.avatar2.ProfileTabTest;
import app.model2.UserProfile;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    /** Opens another user's profile from the main screen the way the app does. */
    public static Activity openProfile(Activity main, long userId) throws Exception {
        // Only the id is set, so the title asserted in the tests has to come from what the screen
        // loads from the server.
        UserProfile user = new UserProfile();
        user.setId(userId);
        UserProfileActivity.launch(main, user);
        return AppRun.follow(main, 4000);
    }

    @Test
    public void followAndUnfollowAnotherUser() throws Exception {
        // These two accounts are looked up rather than created, so they must already be in the
        // store when signing in.
        Activity main = ProfileTabTest.main("anna@example.test", "anna123");
        Store st = AppRun.server.store;
        Store.User anna = st.userByEmail("anna@example.test"), ben = st.userByEmail("ben@example.test");
        Activity screen = openProfile(main, ben.id);
        assertTrue(screen.getClass().getName(), screen instanceof UserProfileActivity);
        String title = ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("Ben"));
        // The starting follow state is recorded rather than assumed, so the test works whether or
        // not the account already follows the other.
        boolean before = anna.following.containsKey(ben.id);

        // the header hands taps on its controls to the fragment's onClick (its clickableViews hit test)
        ProfileFragment profile = ProfileTabTest.find(((FragmentActivity) screen).getSupportFragmentManager(), ProfileFragment.class);
        profile.onClick(screen.findViewById(R.id.cbFFollow));
        AppRun.follow(screen, 2000);
        // before != containsKey is true exactly when the follow state has flipped.
        assertTrue(before != anna.following.containsKey(ben.id));
        profile.onClick(screen.findViewById(R.id.cbFFollow));
        AppRun.follow(screen, 2000);
        // After the second toggle the follow state must equal the recorded one again.
        assertFalse(before != anna.following.containsKey(ben.id));
    }

    /** Blocks a user from his profile's menu; the own profile's block list shows him and unblocks him. */
    @Test
    public void blockFromProfileThenUnblockFromBlockList() throws Exception {
        Store.User ivy = ProfileTabTest.newUser("ivy@example.test", "ivy123", "Ivy");
        Store.User hal = ProfileTabTest.newUser("hal@example.test", "hal123", "Hal");
        Activity main = ProfileTabTest.main("ivy@example.test", "ivy123");
        Activity screen = openProfile(main, hal.id);
        // The more button opens a menu holding the block row; the short run lets it appear before
        // lnBlock is looked up.
        screen.findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(screen, 500);
        screen.findViewById(R.id.lnBlock).performClick();
        AppRun.follow(screen, 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(screen, 2000);
        assertTrue(ivy.blocked.contains(hal.id));

        // Finishing the profile screen leaves main, whose own profile tab holds the block list.
        screen.finish();
        ProfileTabTest.ownProfile(main).getView().findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnBlockList).performClick();
        AppRun.follow(main, 3000);
        BlockListFragment list = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), BlockListFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.rv_block_list);
        // Only one user was blocked, so the list must hold exactly one row.
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getLayoutManager().findViewByPosition(0);
        assertEquals("Hal", ((TextView) row.findViewById(R.id.tvFUserName)).getText().toString().trim());
        row.findViewById(R.id.btn_unblock).performClick();
        AppRun.follow(main, 2000);
        assertFalse(ivy.blocked.contains(hal.id));
        // With the last row unblocked, the fragment shows its no-data view.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.lnNoData).getVisibility());
    }

    /** Reports a user from his profile's menu with a reason and the detailed form: the server keeps the report. */
    @Test
    public void reportFromProfileIsStored() throws Exception {
        ProfileTabTest.newUser("max@example.test", "max123", "Max");
        Store.User nia = ProfileTabTest.newUser("nia@example.test", "nia123", "Nia");
        Activity main = ProfileTabTest.main("max@example.test", "max123");
        Activity screen = openProfile(main, nia.id);
        screen.findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(screen, 500);
        screen.findViewById(R.id.lnReport).performClick();
        AppRun.follow(screen, 2000);
        ReportUserFragment reasons = ProfileTabTest.find(((FragmentActivity) screen).getSupportFragmentManager(), ReportUserFragment.class);
        ListView list = reasons.getView().findViewById(R.id.pullloadSong);
        // Each reason row is built with getView and matched by its label; if several rows match,
        // the last one is kept.
        View harassment = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.tvItemReport);
            if (name != null && name.getText().toString().equals("Harassment"))
                harassment = row;
        }
        assertNotNull(harassment);
        harassment.performClick();
        AppRun.follow(screen, 1000);
        ReportInputFragment form = ProfileTabTest.find(((FragmentActivity) screen).getSupportFragmentManager(), ReportInputFragment.class);
        ((EditText) form.getView().findViewById(R.id.txtEmail)).setText("max@example.test");
        ((EditText) form.getView().findViewById(R.id.txtSub)).setText("Rude messages");
        ((EditText) form.getView().findViewById(R.id.txtDescrip)).setText("She keeps sending rude messages.");
        form.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(screen, 2000);
        JsonObject stored = null;
        // Reports are matched by ls_id against the reported user's id; if several match, the last
        // one is kept.
        for (JsonObject r : AppRun.server.store.reports)
            if (r.get("ls_id").getAsLong() == nia.id)
                stored = r;
        assertNotNull(stored);
        assertEquals("Rude messages", stored.get("subject").getAsString());
        assertEquals("She keeps sending rude messages.", stored.get("description").getAsString());
    }

    /** The report form keeps the typed description over a switch to another app. */
    @Test
    public void reportFormKeepsTheDescriptionOverAnAppSwitch() throws Exception {
        ProfileTabTest.newUser("oda@example.test", "oda123", "Oda");
        Store.User pax = ProfileTabTest.newUser("pax@example.test", "pax123", "Pax");
        Activity main = ProfileTabTest.main("oda@example.test", "oda123");
        UserProfile user = new UserProfile();
        user.setId(pax.id);
        UserProfileActivity.launch(main, user);
        // The controller is built from the intent that launch recorded on main, so the test
        // controls the screen's lifecycle.
        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity screen = AppRun.follow(c.get(), 4000);
        screen.findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(screen, 500);
        screen.findViewById(R.id.lnReport).performClick();
        AppRun.follow(screen, 2000);
        ListView list = ProfileTabTest.find(c.get().getSupportFragmentManager(), ReportUserFragment.class).getView().findViewById(R.id.pullloadSong);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.tvItemReport);
            // Every row labelled Harassment is clicked.
            if (name != null && name.getText().toString().equals("Harassment"))
                row.performClick();
        }
        AppRun.follow(screen, 1000);
        ReportInputFragment form = ProfileTabTest.find(c.get().getSupportFragmentManager(), ReportInputFragment.class);
        EditText description = form.getView().findViewById(R.id.txtDescrip);
        description.setText("He copies my profile.");
        // Mimics leaving for another app and coming back: pause, stop, restart, start and resume,
        // in the order Android calls them.
        c.pause().stop().restart().start().resume();
        // The same EditText instance is read again, so this checks that the shown form kept its
        // text over the lifecycle steps.
        assertEquals("He copies my profile.", description.getText().toString());
    }

    /** Recreated by the system (e.g. on rotation), the screen shows the profile once. */
    @Test
    public void recreatedScreenShowsTheProfileOnce() throws Exception {
        ProfileTabTest.newUser("upa7quin@example.test", "quin123", "Quin");
        Store.User rue = ProfileTabTest.newUser("rue@example.test", "rue123", "Rue");
        Activity main = ProfileTabTest.main("upa7quin@example.test", "quin123");
        UserProfile user = new UserProfile();
        user.setId(rue.id);
        UserProfileActivity.launch(main, user);
        ActivityController<UserProfileActivity> c = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppRun.follow(c.get(), 3000);
        // recreate destroys and rebuilds the activity the way a configuration change does. If
        // onCreate added a new ProfileFragment beside the restored one, the count below would be
        // 2.
        c.recreate();
        AppRun.follow(c.get(), 3000);
        int profiles = 0;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            if (f instanceof ProfileFragment)
                profiles++;
        assertEquals(1, profiles);
    }
}

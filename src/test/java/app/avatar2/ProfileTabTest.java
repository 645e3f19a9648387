/*
 * Holds the navigation helpers that other test classes share to get from sign-in to the profile
 * tab, plus tests of that tab. main signs in, passing the language screen when it appears, and
 * asserts MainActivity. newUser starts the stub server and adds an account to its store, and find
 * walks the fragment tree. profileTab, ownProfile, more and accountForm click through screens,
 * each waiting with AppRun.follow. tap and dragUp send touch events so views react as they would
 * to a finger. The tests check the server store and the fragment views afterwards.
 */
package app.avatar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.tortefen.livekara.myroompage.MyRoomPageActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.login.SetLanguageSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.feed.RecordedListAdapter;
import app.feed.RecordedListFragment;
import app.feed.RecordedListFragment2;
import app.feed.UserActivitiesAdapter;
import stubs.server.Store;
import v9.AppConfig;

/** The profile tab of the main screen: the signed-in user's profile, editing the account, the password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    /** Signs in and returns the main screen (through the language choice when the app shows it). */
    public static Activity main(String email, String password) throws Exception {
        // AppRun.signIn returns whatever activity the app opens after sign-in; the overload below
        // takes it on to the main screen.
        return main(AppRun.signIn(email, password));
    }

    /** From the screen the app opens after sign-in to the main screen. */
    public static Activity main(Activity a) throws Exception {
        // When the song-language screen comes first, Done is clicked and up to four seconds are
        // followed to reach the next activity.
        if (a instanceof SetLanguageSongActivity) {
            a.findViewById(R.id.tvDone).performClick();
            a = AppRun.follow(a, 4000);
        }
        // The message is the class name of the screen actually reached, so a wrong landing page
        // shows in the failure.
        assertTrue(a.getClass().getName(), a instanceof MainActivity);
        return a;
    }

    public static Store.User newUser(String email, String password, String name) throws Exception {
        // Makes sure the server is running before its store is used; tests later read the returned
        // user's p profile JSON and password.
        AppRun.server();
        return AppRun.server.store.addUser(email, password, name);
    }

    /** The first shown fragment of the class, searched through the activity's fragments and their children. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        // Depth-first: a fragment is tested before its children, so an outer match wins. A
        // fragment without a view is passed over, yet its children are still searched when it is
        // added.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null)
                return (T) f;
            T in = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (in != null)
                return in;
        }
        // Returns null when nothing matches; callers that assert non-null report that case.
        return null;
    }

    /**
     * Returns the activity in front after up to two seconds of following the click.
     */
    static Activity profileTab(Activity main) throws Exception {
        main.findViewById(R.id.imgProfile).performClick();
        return AppRun.follow(main, 2000);
    }

    /** The profile button of the main screen: the signed-in user's own profile. */
    public static ProfileFragment ownProfile(Activity main) throws Exception {
        // The activity profileTab returns is ignored; the fragment is looked up in main's own
        // manager.
        profileTab(main);
        return find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
    }

    /** The own profile's settings button: the More screen (MoreFragment) of the main screen. */
    public static void more(Activity main) throws Exception {
        // A null from ownProfile, when no profile fragment is shown, throws here.
        ownProfile(main).getView().findViewById(R.id.imgEditAccount).performClick();
        AppRun.follow(main, 1000);
    }

    /** The profile's more menu, then "edit info": the account form. */
    static EditAccountFragment accountForm(Activity main, ProfileFragment profile) throws Exception {
        // Two clicks with waits: the edit entry exists in main's window only after the menu has
        // had half a second, and the form needs 1.5 s more before it can be found.
        profile.getView().findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnEditInfo).performClick();
        AppRun.follow(main, 1500);
        // May return null if the form has not appeared yet; tests assert on it or use it directly.
        return find(((FragmentActivity) main).getSupportFragmentManager(), EditAccountFragment.class);
    }

    /** Fills the change-password form and saves it. */
    static void changePassword(Activity main, ChangePasswordFragment change, String old, String next, String confirm) throws Exception {
        ((EditText) change.getView().findViewById(R.id.oldPass)).setText(old);
        ((EditText) change.getView().findViewById(R.id.newPass)).setText(next);
        ((EditText) change.getView().findViewById(R.id.confirmPass)).setText(confirm);
        // Save is clicked only after all three fields are set; the two-second follow lets the
        // reply reach the store before callers read the password.
        change.getView().findViewById(R.id.btSave).performClick();
        AppRun.follow(main, 2000);
    }

    @Test
    public void profileTabShowsSignedInUser() throws Exception {
        // The account is not created here, so it must already exist in the store.
        ProfileFragment profile = ownProfile(main("anna@example.test", "anna123"));
        String title = ((TextView) profile.getView().findViewById(R.id.tvTitle)).getText().toString();
        // startsWith, because the title may show more after the name.
        assertTrue(title, title.startsWith("Anna"));
    }

    @Test
    public void editedNameIsSavedOnServer() throws Exception {
        Store.User carl = newUser("carl@example.test", "carl123", "Carl");
        Activity main = main("carl@example.test", "carl123");
        ProfileFragment profile = ownProfile(main);
        EditAccountFragment edit = accountForm(main, profile);
        assertNotNull(edit);
        ((EditText) edit.getView().findViewById(R.id.name)).setText("Carla Singer");
        edit.getView().findViewById(R.id.tvDone).performClick();
        // Up to three seconds so the save reaches the store before its Username is read.
        AppRun.follow(main, 3000);
        assertEquals("Carla Singer", carl.p.get("Username").getAsString());
        // The same fragment instance is read, so its header must refresh in place after the form
        // closes.
        String title = ((TextView) profile.getView().findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("Carla Singer"));
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
        Store.User dora = newUser("dora@example.test", "dora123", "Dora");
        Activity main = main("dora@example.test", "dora123");
        EditAccountFragment edit = accountForm(main, ownProfile(main));
        edit.getView().findViewById(R.id.rlChangePass).performClick();
        AppRun.follow(main, 1500);
        ChangePasswordFragment change = find(((FragmentActivity) main).getSupportFragmentManager(), ChangePasswordFragment.class);
        assertNotNull(change);

        // A wrong old password must leave the stored one unchanged.
        changePassword(main, change, "wrong99", "dora456", "dora456");
        assertEquals("dora123", dora.password);
        changePassword(main, change, "dora123", "dora456", "dora457");
        assertEquals("mismatched confirmation is not sent", "dora123", dora.password);
        // The same form instance is reused for all three attempts, each overwriting the fields;
        // only this one has the right old password and a matching confirmation.
        changePassword(main, change, "dora123", "dora456", "dora456");
        assertEquals("dora456", dora.password);
    }

    @Test
    public void unsharedLocationIsHiddenOnServer() throws Exception {
        Store.User olga = newUser("olga10@example.test", "olga123", "Olga");
        Activity main = main("olga10@example.test", "olga123");
        EditAccountFragment edit = accountForm(main, ownProfile(main));
        CheckBox share = edit.getView().findViewById(R.id.btn_share_location);
        // Sharing starts on for a new account, and the click turns it off.
        assertTrue(share.isChecked());
        share.performClick();
        edit.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(main, 3000);
        // Checked both in the server's profile JSON and in the app's current profile, so saving
        // must update both.
        assertTrue(olga.p.get("Location_Off").getAsBoolean());
        assertTrue(AppConfig.getCurrentProfile().user.location.locationOff);
    }

    @Test
    public void myRoomsButtonListsTheRoomsIJoined() throws Exception {
        Store.User tia = newUser("tia@example.test", "tia123", "Tia");
        JsonObject create = new JsonObject(); // Tia opens a room (as the live-room screens do)
        create.addProperty("type", 1);
        create.addProperty("u_id", tia.id);
        create.addProperty("token", tia.token);
        create.addProperty("name", "Tia's stage");
        // The room is created directly through the server, and reply Code 1 is what these tests
        // take as success.
        assertEquals(1, AppRun.server.call("Room.php", create).get("Code").getAsInt());
        Activity main = main("tia@example.test", "tia123");
        ProfileFragment profile = ownProfile(main);
        profile.onClick(profile.getView().findViewById(R.id.btn_my_room));
        Activity rooms = AppRun.follow(main, 3000);
        assertEquals(MyRoomPageActivity.class, rooms.getClass());
        String shown = AppRun.describe(rooms.getWindow().getDecorView(), "");
        // The room made through the server must show on its creator's rooms screen.
        assertTrue(shown, shown.contains("Tia's stage"));
    }

    @Test
    public void editedCaptionShowsAndIsSaved() throws Exception {
        Store.User uma = newUser("uma@example.test", "uma123", "Uma");
        Activity main = main("uma@example.test", "uma123");
        ProfileFragment profile = ownProfile(main);
        TextView caption = profile.getView().findViewById(R.id.tvCaption);
        // The caption click opens an edit dialog, which is the latest dialog Robolectric has
        // recorded.
        profile.onClick(caption);
        AppRun.follow(main, 500);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtCaption)).setText("Singing every night");
        // The OK button gets touch events through the dialog window rather than performClick.
        tap(dialog, dialog.findViewById(R.id.btOk));
        AppRun.follow(main, 2000);
        // The caption is stored as Status on the server and shown back in the same TextView.
        assertEquals("Singing every night", uma.p.get("Status").getAsString());
        assertEquals("Singing every night", caption.getText().toString());
    }

    /** A finger tap (down, up) through the screen (or dialog) at the centre of the view. */
    public static void tap(android.view.Window.Callback a, View v) {
        // Coordinates come from getLocationInWindow, the frame the window's dispatchTouchEvent
        // uses. For example, a 200 by 80 view at (40, 300) is tapped at (140, 340).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Both events share the down time, and the up comes 50 ms later at the same point, so the
        // pair reads as a tap, not a drag.
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags the list up by a finger, times over. */
    public static void dragUp(View list, int times) {
        // Each drag is one gesture of 11 events 20 ms apart at x = 100: a down at j = 0, moves for
        // j = 1 to 9, and an up at j = 10. y starts 10 px above the bottom and rises 30 px per
        // step, so in a 1000 px list it goes from 990 to 690.
        for (int k = 0; k < times; k++) {
            long down = SystemClock.uptimeMillis();
            for (int j = 0; j <= 10; j++)
                list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * j, j == 0 ? MotionEvent.ACTION_DOWN : j < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, list.getHeight() - 10 - 30 * j, 0));
        }
    }

    /** With the header expanded, a tap on a tab falls to the page's list under it, which hands it back to the header; the Duet page lists
     *  the user's duets alone. */
    @Test
    public void tappedTabsOfTheExpandedHeaderSwitchPages() throws Exception {
        // Two records for the user, the second with action 20; the test expects only that one on
        // the Duet page.
        Store.User vic = newUser("vic@example.test", "vic123", "Vic");
        Store st = AppRun.server.store;
        synchronized (st) {
            // Both use the first song in the store's map and a media address made from the store's
            // base and extension.
            st.addRecord(vic.id, st.songs.keySet().iterator().next(), "Vic Solo", st.mediaBase + st.mediaExt);
            st.addRecord(vic.id, st.songs.keySet().iterator().next(), "Vic Duet", st.mediaBase + st.mediaExt).action = 20;
        }
        Activity main = main("vic@example.test", "vic123");
        View page = ownProfile(main).getView();
        ViewPager pager = page.findViewById(R.id.viewpager_profile);
        // The pager starts on page 1; tapping the user tab leads to page 2, and tapping the duet
        // tab leads to page 0.
        assertEquals(1, pager.getCurrentItem());
        tap(main, page.findViewById(R.id.tab_user)); // over the Recorded page's list
        AppRun.follow(main, 1000);
        assertEquals(2, pager.getCurrentItem());
        tap(main, page.findViewById(R.id.tab_duet)); // over the Activity page's list
        AppRun.follow(main, 1000);
        assertEquals(0, pager.getCurrentItem());
        // Reads the page-0 fragment's adapter items rather than the screen, so rows not laid out
        // count too.
        RecordedListFragment2 duetPage = (RecordedListFragment2) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        StringBuilder duets = new StringBuilder();
        // Items whose detail does not resolve add nothing, and each name ends with ';', so one
        // duet gives exactly "Vic Duet;".
        for (TransferItem t : ((RecordedListAdapter) duetPage.recyclerView.getAdapter()).getItems())
            duets.append(t.resolveDetail() != null ? t.resolveDetail().name + ";" : "");
        assertEquals("Vic Duet;", duets.toString());
    }

    /** The Activity tab of 24 records (hers and a followed singer's, in turns), dragged to its end, lays out the oldest record's row
     *  there and shows each record once; the second name line of her own rows names no one else. */
    @Test
    public void activityTabPagesEachRecordOnce() throws Exception {
        // 24 records alternating by k: even k is hers and odd k the followed singer's, 12 each,
        // named Act55 0 to Act55 23 with Act55 0 added first.
        Store.User rae = newUser("rae55@example.test", "rae123", "Rae Five");
        Store.User sol = newUser("sol55@example.test", "sol123", "Sol Five");
        Store st = AppRun.server.store;
        synchronized (st) {
            // Following the other singer puts that singer's records into her Activity tab too.
            st.follow(rae.id, sol.id);
            for (int k = 0; k < 24; k++)
                st.addRecord(k % 2 == 0 ? rae.id : sol.id, st.songs.keySet().iterator().next(), "Act55 " + k, st.mediaBase + st.mediaExt);
        }
        Activity main = main("rae55@example.test", "rae123");
        tap(main, ownProfile(main).getView().findViewById(R.id.tab_user)); // the Activity tab
        AppRun.follow(main, 1000);
        // The list is taken from the RecordedListFragment shown after the tab tap.
        RecyclerView rows = find(((FragmentActivity) main).getSupportFragmentManager(), RecordedListFragment.class).getView().findViewById(R.id.rv_content);
        synchronized (st) { // dragged to its end, the tab asks for the next page, answered once the list is at rest
            dragUp(rows, 30);
            AppRun.follow(main, 1500);
        }
        // After the lock is released, another 1.5 s lets the next page bind, and a second round of
        // 30 drags scrolls to the new end.
        AppRun.follow(main, 1500);
        dragUp(rows, 30);
        // The last laid-out child is the bottom row, which must carry the oldest record's title.
        String end = AppRun.describe(rows.getChildAt(rows.getChildCount() - 1), "");
        assertTrue(end, end.contains("\"Act55 0\""));
        AppRun.follow(main, 1000);
        for (int i = 0; i < rows.getChildCount(); i++) { // a row of her own record bound where another singer's was
            TextView title = rows.getChildAt(i).findViewById(R.id.tvNotifyTitle), second = rows.getChildAt(i).findViewById(R.id.tvFUsernameaction);
            // Rows without this title view are skipped. The check fails only when a row both
            // starts with the localized "you" string and names the other singer on its second
            // line.
            if (title != null)
                assertFalse(title.getText() + " / " + second.getText(), title.getText().toString().startsWith(main.getString(R.string.you)) && second.getText().toString().contains("Sol Five"));
        }
        // Counts the adapter's resolved items rather than the rows: 24 in all and 24 distinct
        // names means every record arrived once and none twice.
        List<String> shown = new ArrayList<>();
        for (TransferItem t : ((UserActivitiesAdapter) rows.getAdapter()).getItems())
            if (t.resolveDetail() != null)
                shown.add(t.resolveDetail().name);
        assertEquals(shown.toString(), 24, shown.size());
        assertEquals(shown.toString(), 24, new HashSet<>(shown).size());
    }

    /** The own profile paused and resumed keeps one chat-badge listener with the chat service. */
    @Test
    public void resumedProfileKeepsOneChatListener() throws Exception {
        Activity main = main("anna@example.test", "anna123");
        ProfileFragment profile = ownProfile(main);
        // The listener collection is a private field of the chat service singleton, so it is read
        // by reflection; renaming that field breaks this test.
        java.lang.reflect.Field observers = app.chat.FirebaseChatService.class.getDeclaredField("conversationObservers");
        observers.setAccessible(true);
        java.util.Collection<?> listeners = (java.util.Collection<?>) observers.get(app.chat.FirebaseChatService.getInstance());
        // The baseline is taken after the profile first resumed, so any listener added then is
        // already counted.
        int before = listeners.size();
        for (int i = 0; i < 3; i++) {
            // Each round caps the fragment at STARTED, which pauses it, then lifts the cap to
            // RESUMED, with commitNow applying both at once. Three rounds would add three
            // listeners if resuming registered one that pausing did not remove.
            profile.getParentFragmentManager().beginTransaction().setMaxLifecycle(profile, androidx.lifecycle.Lifecycle.State.STARTED).commitNow();
            profile.getParentFragmentManager().beginTransaction().setMaxLifecycle(profile, androidx.lifecycle.Lifecycle.State.RESUMED).commitNow();
            AppRun.follow(main, 300);
        }
        assertEquals(before, listeners.size());
    }
}

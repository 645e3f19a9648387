/*
 * Robolectric tests that open the signed-in user's own following and followers lists and check
 * their rows against follow links seeded directly in the stub server's store. Each test seeds
 * users and follows, signs in through ProfileTabTest.main and taps a count view on the own
 * ProfileFragment. It then lets AppRun.follow run the app and reads the resulting rows as text
 * through AppRun.describe. The second test edits the store under its lock before asking the same
 * fragment to reload.
 */
package app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class FriendFinderFragmentTest {
    /** On the own profile tab, tapping the following count lists the followed singers; the followers count, all followers (a second page appended when scrolled to the end). */
    @Test
    public void followingCountListsFollowedSingers() throws Exception {
        Store.User wes = ProfileTabTest.newUser("c11wes@example.test", "wes123", "Wes");
        Store.User xan = ProfileTabTest.newUser("c11xan@example.test", "xan123", "Xan Followed");
        Store.User yul = ProfileTabTest.newUser("c11yulfan@example.test", "yulfan123", "Yul Fan");
        AppRun.server.store.follow(wes.id, xan.id);
        AppRun.server.store.follow(xan.id, wes.id);
        AppRun.server.store.follow(yul.id, wes.id); // not followed back
        // With Xan, Yul and these 20 fans, Wes has 22 followers; the final assertions depend on
        // that total being more than the list loads at first.
        for (int k = 0; k < 20; k++) // 22 followers: a second page
            AppRun.server.store.follow(ProfileTabTest.newUser("c11fan" + k + "@example.test", "fan123", "C11 Fan " + k).id, wes.id);
        Activity main = ProfileTabTest.main("c11wes@example.test", "wes123");
        ProfileFragment own = ProfileTabTest.ownProfile(main);
        // A tap is simulated by passing the count view to onClick; the activity AppRun.follow
        // returns afterwards is where the list fragment is looked for.
        own.onClick(own.getView().findViewById(R.id.countFollowing));
        Activity shown = AppRun.follow(main, 3000);

        FriendFinderFragment list = ProfileTabTest.find(((FragmentActivity) shown).getSupportFragmentManager(), FriendFinderFragment.class);
        // The described view tree is the assert message, so a failure shows what was on screen
        // instead of the list.
        assertNotNull(AppRun.describe(shown.getWindow().getDecorView(), ""), list);
        String rows = AppRun.describe(list.getView(), "");
        assertTrue(rows, rows.contains("Xan Followed"));

        own.onClick(own.getView().findViewById(R.id.countFollower));
        AppRun.follow(main, 3000);
        // The followers rows are read from the fragment the switcher now shows, so they come from
        // the list opened by this second tap and not from the following list found above.
        rows = AppRun.describe(((MainActivity) main).getFragmentSwitcher().getCurrentFragment().getView(), "");
        // Xan follows Wes back and Yul does not; both must be listed, so following back has no
        // effect on the followers list.
        assertTrue(rows, rows.contains("Xan Followed") && rows.contains("Yul Fan"));

        ListView followers = ((MainActivity) main).getFragmentSwitcher().getCurrentFragment().getView().findViewById(R.id.lvPullandLoad);
        followers.setSelection(followers.getCount() - 1); // scrolled to its end, the list appends the next page
        AppRun.follow(main, 3000);
        // The ListView wraps its adapter in a HeaderViewListAdapter, so getWrappedAdapter is
        // needed to reach the FriendsAdapter positions without header or footer rows.
        FriendsAdapter adapter = (FriendsAdapter) ((HeaderViewListAdapter) followers.getAdapter()).getWrappedAdapter();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(adapter.getUser(i).getId());
        // The count of 22 proves the second page was appended, and 22 distinct ids prove no
        // follower was listed twice across the page boundary.
        assertEquals(22, adapter.getCount());
        assertEquals(22, ids.size());
    }

    /** On the own followers list, pulling to refresh reloads the list from its first page: a fan who has unfollowed since is gone. */
    @Test
    public void followersRefreshShowsCurrentFollowers() throws Exception {
        Store.User kit = ProfileTabTest.newUser("g4kit@example.test", "kit123", "Kit");
        Store.User max = null; // the last fan made: Max
        for (String fan : new String[] {"Lou", "Max"}) {
            max = ProfileTabTest.newUser("g4" + fan.toLowerCase() + "@example.test", "fan123", fan + " Fan");
            AppRun.server.store.follow(max.id, kit.id);
        }
        Activity main = ProfileTabTest.main("g4kit@example.test", "kit123");
        ProfileFragment own = ProfileTabTest.ownProfile(main);
        own.onClick(own.getView().findViewById(R.id.countFollower));
        AppRun.follow(main, 3000);
        FriendFinderFragment followers = (FriendFinderFragment) ((MainActivity) main).getFragmentSwitcher().getCurrentFragment();
        String rows = AppRun.describe(followers.getView(), "");
        assertTrue(rows, rows.contains("Lou Fan") && rows.contains("Max Fan"));

        // The following set is edited while holding the store's monitor, the same lock this
        // document takes wherever it changes store collections by hand.
        synchronized (AppRun.server.store) {
            max.following.remove(kit.id); // Max unfollows Kit
        }
        followers.onRefresh(); // what the list calls when pulled down
        AppRun.follow(main, 3000);
        rows = AppRun.describe(followers.getView(), "");
        // Lou still follows Kit, so only Max's row may vanish; that shows the refresh replaced the
        // rows instead of appending to them.
        assertTrue(rows, rows.contains("Lou Fan") && !rows.contains("Max Fan"));
    }
}

/*
 * Opens the assets screen on its fames tab and checks the standing it shows for a user who has one
 * record and no followers. famesTab builds UserAssetActivity with default_tab 1, lets it settle
 * for two seconds and returns the FameListFragment among the host fragment's children, or null if
 * there is none; FameRequestTest reuses it.
 */
package fame;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class FameListTest {

    @org.junit.Before
    public void newProcess() {
        // resetState clears AppConfig before every test so that one test's session does not leak
        // into the next.
        v9.AppConfig.resetState();
    }

    /** The assets screen opened on its fames tab (default_tab 1), as the profile opens it. */
    public static FameListFragment famesTab(Activity main) throws Exception {
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class,
                new Intent(main, UserAssetActivity.class).putExtra("default_tab", 1)).setup().get(), 2000);
        for (Fragment f : ((FragmentActivity) assets).getSupportFragmentManager().findFragmentByTag("userAssetFragment").getChildFragmentManager().getFragments())
            if (f instanceof FameListFragment)
                return (FameListFragment) f;
        // Null when no child fragment is a FameListFragment, so a caller that reads its view fails
        // at once.
        return null;
    }

    /** The fames tab (default_tab 1) lists the fames with the user's standing: one record reaches "Singer", no follower leaves "Star" open. */
    @Test
    public void famesTabShowsTheUsersStanding() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("fame@example.test", "fame123", "Fam");
        st.addRecord(u.id, st.addSong("Fame Song", "Someone"), "Fame take", null);
        RecyclerView list = famesTab(AppRun.signIn("fame@example.test", "fame123")).getView().findViewById(R.id.listView);
        String shown = AppRun.describe(list, "");
        assertTrue(shown, shown.contains("Singer"));
        assertTrue(shown, shown.contains("Star"));
    }
}

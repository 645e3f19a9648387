/*
 * Places the device at given coordinates and checks the nearby-users page reached from find
 * friends. One test puts a mutual friend a few hundred metres away and expects exactly one row for
 * them. The other sets a distance on the filter bar and checks that it is saved and shown again.
 * deviceAt grants location permissions and gives the network provider a last known fix. friends
 * makes two new users follow each other so find friends has someone to show.
 */
package app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import app.avatar2.ProfileTabTest;
import app.util.AppPreferences;
import findfriend.FindFriendsFragment;
import findfriend.FindFriendsFragmentTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {
    /** The device may use its location, and knows it to be here. */
    static void deviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted, so a check for either coarse or fine location passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        // The provider must be enabled and hold a last known location, since Robolectric has no
        // real fix to report.
        slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // A new Location's time is 0; stamping it with the current time makes the fix current.
        here.setTime(System.currentTimeMillis());
        slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Friends (following each other): the find-friends grid, with its header, shows only when there are some. Returns the friend. */
    static Store.User friends(Store.User user, Store.User friend) {
        AppRun.server.store.follow(user.id, friend.id);
        // Both directions are set, which is what friends means here.
        AppRun.server.store.follow(friend.id, user.id);
        return friend;
    }

    /** With the device's location known, find friends → users nearby lists a singer a few hundred metres away, in one row. */
    @Test
    public void listsSingerNearby() throws Exception {
        deviceAt(10.7769, 106.7009);

        Store.User mo = friends(ProfileTabTest.newUser("c11lea@example.test", "lea123", "Lea"), ProfileTabTest.newUser("c11mo@example.test", "mo1234", "Mo Nearby"));
        // About 260 m from the device: 0.0021° of latitude is about 233 m, and 0.0011° of
        // longitude at this latitude is about 120 m.
        mo.p.addProperty("Latitude", 10.7790);
        mo.p.addProperty("Longitude", 106.7020);

        Activity main = ProfileTabTest.main("c11lea@example.test", "lea123");
        FindFriendsFragment find = FindFriendsFragmentTest.findFriends(main);
        android.view.View button = find.getView().findViewById(R.id.btn_user_nearby);
        // Dumps the find-friends view as the failure message if the nearby button is missing.
        assertNotNull(AppRun.describe(find.getView(), ""), button);
        button.performClick();
        Activity shown = AppRun.follow(main, 5000);
        NearbyFragment nearby = ProfileTabTest.find(((FragmentActivity) shown).getSupportFragmentManager(), NearbyFragment.class);
        assertNotNull(AppRun.describe(shown.getWindow().getDecorView(), ""), nearby);
        String list = AppRun.describe(nearby.getView(), "");
        assertTrue(list, list.contains("Mo Nearby"));
        ListView rows = nearby.getView().findViewById(R.id.lvPullandLoad);
        // The ListView wraps its adapter for header views; the wrapped adapter's count leaves the
        // headers out, so 1 means Mo alone.
        assertEquals(list, 1, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount()); // Mo in one row
    }

    /** Elsewhere (far from the other test's singers): a distance of 2.5 km chosen on the filter bar stays 2.5 km when the filter is opened again and closed with done. */
    @Test
    public void chosenDistanceStaysWhenFilterIsClosedAgain() throws Exception {
        deviceAt(48.8566, 2.3522);
        friends(ProfileTabTest.newUser("n68ida@example.test", "ida123", "Ida"), ProfileTabTest.newUser("n68jo@example.test", "jo1234", "Jo Friend"));
        Activity main = ProfileTabTest.main("n68ida@example.test", "ida123");
        FindFriendsFragment find = FindFriendsFragmentTest.findFriends(main);
        find.getView().findViewById(R.id.btn_user_nearby).performClick();
        Activity shown = AppRun.follow(main, 5000);
        NearbyFragment nearby = ProfileTabTest.find(((FragmentActivity) shown).getSupportFragmentManager(), NearbyFragment.class);
        android.view.View root = nearby.getView();
        // Taken before the filter opens, so the same SeekBar is read after reopening.
        android.widget.SeekBar bar = root.findViewById(R.id.sbDistance);
        root.findViewById(R.id.imgDistanceSetting).performClick();
        // The asserts below pair progress 25 with a saved distance of 2.5 km.
        bar.setProgress(25);
        root.findViewById(R.id.tvDone).performClick();
        AppRun.follow(shown, 500);
        assertEquals(2.5f, AppPreferences.getDistance(shown), 0.001f);
        root.findViewById(R.id.imgDistanceSetting).performClick();
        // Reopening shows the saved 2.5 km as progress 25 again, and done must then leave it
        // unchanged.
        assertEquals(25, bar.getProgress());
        root.findViewById(R.id.tvDone).performClick();
        AppRun.follow(shown, 500);
        assertEquals(2.5f, AppPreferences.getDistance(shown), 0.001f);
    }
}

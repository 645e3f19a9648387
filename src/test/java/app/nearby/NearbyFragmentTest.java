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
import findfriend.FindFriendsFragment;
import findfriend.FindFriendsFragmentTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {
    /** With the device's location known, find friends → users nearby lists a singer a few hundred metres away, in one row. */
    @Test
    public void listsSingerNearby() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(10.7769);
        here.setLongitude(106.7009);
        here.setTime(System.currentTimeMillis());
        slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        Store.User lea = ProfileTabTest.newUser("c11lea@example.test", "lea123", "Lea");
        Store.User mo = ProfileTabTest.newUser("c11mo@example.test", "mo1234", "Mo Nearby");
        // friends (following each other): the find-friends grid, with its header, shows only when there are some
        AppRun.server.store.follow(lea.id, mo.id);
        AppRun.server.store.follow(mo.id, lea.id);
        mo.p.addProperty("Latitude", 10.7790);
        mo.p.addProperty("Longitude", 106.7020);

        Activity main = ProfileTabTest.main("c11lea@example.test", "lea123");
        FindFriendsFragment find = FindFriendsFragmentTest.findFriends(main);
        android.view.View button = find.getView().findViewById(R.id.btn_user_nearby);
        assertNotNull(AppRun.describe(find.getView(), ""), button);
        button.performClick();
        Activity shown = AppRun.follow(main, 5000);
        NearbyFragment nearby = ProfileTabTest.find(((FragmentActivity) shown).getSupportFragmentManager(), NearbyFragment.class);
        assertNotNull(AppRun.describe(shown.getWindow().getDecorView(), ""), nearby);
        String list = AppRun.describe(nearby.getView(), "");
        assertTrue(list, list.contains("Mo Nearby"));
        ListView rows = nearby.getView().findViewById(R.id.lvPullandLoad);
        assertEquals(list, 1, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount()); // Mo in one row
    }
}

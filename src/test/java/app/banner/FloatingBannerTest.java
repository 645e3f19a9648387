/*
 * Seeds one floating banner in the stub store pointing at a new record. It then drives the main
 * screen to the top-records tab's first page, finds the banner pager among the popular list's rows
 * and clicks its first child. It alternates main-looper idling with real sleeps until an activity
 * start is recorded, then checks the intent and the record handed to PlayerActivity. The banner is
 * removed in finally, so later tests using the same store do not see it.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.recorder.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.model2.Record;
import stubs.server.Store;

/** The floating banners the top-records tab shows above its popular records. */
@RunWith(RobolectricTestRunner.class)
public class FloatingBannerTest {
    /** A banner whose target is a record (open type 5) shows at the head of the popular list; tapping it plays that record. */
    @Test
    public void recordBannerOpensItsRecord() throws Exception {
        // This user only has to exist to sign in; the record belongs to an account already in the
        // store.
        Store.User quinn = ProfileTabTest.newUser("quinn@example.test", "quinn123", "Quinn");
        Store st = AppRun.server.store;
        Store.User ben = st.userByEmail("ben@example.test");
        JsonObject banner = new JsonObject();
        synchronized (st) {
            // Song and record are added under the store lock, and the record's id becomes the
            // banner's Open_Object.
            Store.Rec rec = st.addRecord(ben.id, st.addSong("Night Song", "Lane"), "Night Song", "http://media.example/night.m4a");
            banner.addProperty("ID", st.newId());
            banner.addProperty("Name", "Night Song");
            banner.addProperty("Image_Banner", "");
            banner.addProperty("Open_Type", 5);
            banner.addProperty("Open_Object", String.valueOf(rec.id));
            banner.addProperty("Place", 1);
            st.floatingBanners.add(banner);
        }
        try {
            MainActivity main = (MainActivity) ProfileTabTest.main("quinn@example.test", "quinn123");
            // Opens the top-records screen, then selects its first tab so page 0 is shown.
            main.findViewById(R.id.imgTopRecord).performClick();
            AppRun.follow(main, 2000);
            Fragment top = main.getFragmentSwitcher().getCurrentFragment();
            ((TabLayout) top.getView().findViewById(R.id.tab_feed_chart)).getTabAt(0).select();
            AppRun.follow(main, 1500);
            ViewPager pager = top.getView().findViewById(R.id.pager_feed_chart);
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
            // page 0 is found by that tag in the top fragment's child manager.
            Fragment popular = top.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
            ListView list = popular.getView().findViewById(R.id.pullloadlistview);

            ViewPager banners = null;
            // The banner pager sits inside a list row, so rows are searched until one holds it.
            for (int i = 0; i < list.getChildCount() && banners == null; i++)
                banners = list.getChildAt(i).findViewById(R.id.bannerViewContent);
            assertNotNull(AppRun.describe(list, ""), banners);
            ((ViewGroup) banners).getChildAt(0).performClick();
            Intent started = null;
            // Up to 20 rounds of 100 ms of looper time plus a 50 ms real sleep, so work on other
            // threads has time to finish before the next check.
            for (int i = 0; i < 20 && started == null; i++) { // after the record is fetched
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
                started = shadowOf(main).getNextStartedActivity();
            }
            assertNotNull(started);
            assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
            // The record handed over through PlayerActivity's static pendingData must be the
            // banner's record.
            assertEquals("Night Song", ((Record) PlayerActivity.pendingData).name);
        } finally {
            // Removed under the lock even when an assertion fails, so the banner does not leak
            // into later tests.
            synchronized (st) {
                st.floatingBanners.remove(banner);
            }
        }
    }
}

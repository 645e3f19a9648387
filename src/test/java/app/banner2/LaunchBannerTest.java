package app.banner2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** The launch banner the main screen shows over its content after sign-in (home banners without a place). */
@RunWith(RobolectricTestRunner.class)
public class LaunchBannerTest {
    /** The launch overlay shows; the user swipes back to the first banner (they turn by themselves) and taps it: the overlay closes. */
    static void tapFirstBanner(MainActivity main) {
        View overlay = main.findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ViewGroup pages = overlay.findViewById(R.id.bannerViewContent);
        assertNotNull(AppRun.describe(overlay, ""), pages);
        ((ViewPager) pages).setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        View first = null;
        for (int i = 0; i < pages.getChildCount(); i++)
            if (pages.getChildAt(i).getLeft() == pages.getScrollX())
                first = pages.getChildAt(i);
        assertNotNull(first);
        first.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** The seeded home banner (no place, open type 2) shows at launch; a tap opens the event it names. */
    @Test
    public void seededHomeBannerOpensItsEvent() throws Exception {
        ProfileTabTest.newUser("yves@example.test", "yves123", "Yves");
        MainActivity main = (MainActivity) ProfileTabTest.main("yves@example.test", "yves123");
        tapFirstBanner(main);
        android.app.Activity event = AppRun.follow(main, 4000);
        assertEquals(com.tortefen.mykara.eventroom.EventRoomActivity.class, event.getClass());
        String eventId = AppRun.server.store.events.values().stream().filter(e -> "Spring Singing Contest".equals(e.j.get("Name").getAsString()))
                .findFirst().get().j.get("ID").getAsString();
        String page = shadowOf((android.webkit.WebView) event.findViewById(R.id.webView)).getLastLoadedUrl(); // the event's information page
        assertTrue(page, page.contains(eventId));
    }
    /** A launch banner whose target is a singer (open type 3) opens that singer's profile and closes the overlay. */
    @Test
    public void launchBannerOpensItsSinger() throws Exception {
        ProfileTabTest.newUser("wendy@example.test", "wendy123", "Wendy");
        Store st = AppRun.server.store;
        Store.User ben = st.userByEmail("ben@example.test");
        JsonObject banner = new JsonObject();
        synchronized (st) {
            banner.addProperty("ID", st.newId());
            banner.addProperty("Image", "");
            banner.addProperty("IP5_Height", 200);
            banner.addProperty("Place_Index", 0);
            banner.addProperty("Open_Type", 3);
            banner.addProperty("Open_Object", String.valueOf(ben.id));
            st.banners.add(0, banner);
        }
        try {
            MainActivity main = (MainActivity) ProfileTabTest.main("wendy@example.test", "wendy123");
            tapFirstBanner(main);
            android.app.Activity profile = AppRun.follow(main, 4000);
            assertEquals(UserProfileActivity.class, profile.getClass());
            String shown = AppRun.describe(profile.getWindow().getDecorView(), "");
            assertTrue(shown, shown.contains("Ben"));
        } finally {
            synchronized (st) {
                st.banners.remove(banner);
            }
        }
    }
}

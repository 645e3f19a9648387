/*
 * Opens the privacy link from a new user's settings page and checks that the privacy fragment's
 * WebView was given a page on the stub server. It then presses the fragment's back button and
 * checks that the fragment is removed while MoreFragment remains.
 */
package app.more;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;

/** Settings → privacy: the server's privacy page opens as a page of the main screen, and back closes it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyFragmentTest {
    @Test
    public void privacyPageShowsAndBackClosesIt() throws Exception {
        ProfileTabTest.newUser("wes@example.test", "wes123", "Wes");
        Activity main = ProfileTabTest.main("wes@example.test", "wes123");
        // Leaves the settings page, a MoreFragment, on screen; back must return to it.
        ProfileTabTest.more(main);
        main.findViewById(R.id.lnPrivacy).performClick();
        AppRun.follow(main, 1000);
        PrivacyFragment privacy = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), PrivacyFragment.class);
        assertNotNull(privacy);
        // The shadow only records the last URL; nothing is fetched.
        String page = shadowOf((WebView) privacy.getView().findViewById(R.id.wvPrivacy)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppRun.server.baseUrl()) && page.contains("privacy"));

        privacy.getView().findViewById(R.id.imgBack).performClick();
        AppRun.follow(main, 1000);
        assertNull(ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), PrivacyFragment.class));
        // Back pops only the privacy page, not the settings under it.
        assertNotNull(ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), MoreFragment.class));
    }
}

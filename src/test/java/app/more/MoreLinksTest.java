/*
 * Checks where the settings page's links lead. settings() signs a new user in, then opens the
 * profile tab and its settings page. The tests click rate, about, terms and share, then check the
 * started intent, the opened activity or the terms fragment's loaded page. Started intents are
 * read from the activity's shadow, so each test clears that queue first.
 */
package app.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.more.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;

/** Settings (profile tab → settings): about, terms and rate. */
@RunWith(RobolectricTestRunner.class)
public class MoreLinksTest {
    /** Signs in, opens the profile tab and its settings page. */
    static Activity settings(String email, String password, String name) throws Exception {
        ProfileTabTest.newUser(email, password, name);
        Activity main = ProfileTabTest.main(email, password);
        // The profile tab comes first, then its edit-account button; each click is followed by a
        // wait before the next view is looked up.
        main.findViewById(R.id.imgProfile).performClick();
        AppRun.follow(main, 2000);
        ProfileFragment profile = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        profile.getView().findViewById(R.id.imgEditAccount).performClick();
        AppRun.follow(main, 1000);
        return main;
    }

    @Test
    public void aboutTermsAndRateOpenTheirPages() throws Exception {
        Activity main = settings("abe10@example.test", "abe123", "Abe");
        // Drops intents started during sign-in, so getNextStartedActivity returns the one this
        // click starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.ln_rate_app).performClick(); // rate: the store page
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends in the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());

        main.findViewById(R.id.lnAbout).performClick();
        Activity about = AppRun.follow(main, 1000);
        assertEquals(AboutActivity.class, about.getClass());
        String name = ((TextView) about.findViewById(R.id.tv_name_app)).getText().toString();
        // Only the start is compared, so text after the app name does not fail the check.
        assertTrue(name, name.startsWith(about.getString(R.string.app_name)));
        about.findViewById(R.id.imgBack).performClick();
        // Back finishes the about screen rather than starting another.
        assertTrue(about.isFinishing());

        main.findViewById(R.id.lnTerm).performClick();
        AppRun.follow(main, 1000);
        TermsFragment terms = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), TermsFragment.class);
        assertNotNull(terms);
        // Robolectric's WebView loads nothing; its shadow only records the last URL, which must
        // point at the stub server's terms page.
        String page = shadowOf((WebView) terms.getView().findViewById(R.id.wvTerms)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppRun.server.baseUrl()) && page.contains("terms"));
        terms.getView().findViewById(R.id.imgBack).performClick();
        AppRun.follow(main, 1000);
        // Back removes the terms fragment from the main screen's manager.
        assertNull(ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), TermsFragment.class));
    }

    /** Settings → share: Facebook's share dialog opens on the store link. */
    @Test
    public void shareOpensFacebooksDialog() throws Exception {
        Activity main = settings("cal10@example.test", "cal123", "Cal");
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // as the manifest grants on a device
        main.findViewById(R.id.ln_share_fb).performClick();
        // Lets work posted by the share click run before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertNotNull(share);
        assertTrue(share.toString(), share.toString().contains("facebook"));
    }
}

/*
 * Gives a new user 42 beans, opens the wallet screen and follows its earn-beans link. It then
 * checks that the guide lists the user's bean count, a level and the missions, including the
 * new-user mission and sign-up.
 */
package app.norbezo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.norbezo.NorbeZoActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** The wallet's "earn beans" link: the guide shows the user's beans and the ways to earn, from the served missions file. */
@RunWith(RobolectricTestRunner.class)
public class EarnGuideTest {
    @Test
    public void earnBeansGuideListsTheMissions() throws Exception {
        Store.User u = ProfileTabTest.newUser("earner@example.test", "earn123", "Earner");
        // Set on the store's user before the main screen opens.
        u.p.addProperty("Beans", 42);
        Activity main = ProfileTabTest.main("earner@example.test", "earn123");
        // The wallet activity is built and set up directly with an intent from the main screen,
        // then passed to AppRun.follow like the other screens.
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class, new Intent(main, UserAssetActivity.class)).setup().get(), 1000);
        assets.findViewById(R.id.tv_earn_bean).performClick();
        Activity guide = AppRun.follow(assets, 1000);
        // The guide's class name is the failure message.
        assertTrue(guide.getClass().getName(), guide instanceof NorbeZoActivity);
        String shown = AppRun.describe(guide.findViewById(R.id.rv_earn_bean), "");
        int beans = (int) AppRun.server.store.num(u.p, "Beans"); // 42 and the day's sign-in reward
        // The count is matched between quotes, so a longer number that merely contains it does not
        // pass.
        assertTrue(shown, beans > 42 && shown.contains("\"" + beans + "\"") && shown.contains("Level 1")); // the user's beans over the levels
        assertTrue(shown, shown.contains(guide.getString(R.string.mission_new_bee)) && shown.contains("Sign up"));
    }
}

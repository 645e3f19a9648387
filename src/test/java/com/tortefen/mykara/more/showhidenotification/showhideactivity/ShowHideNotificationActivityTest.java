/*
 * Tests the notification choices screen for a member and for a non-member through one shared path.
 * untickLikesAndSave signs in, reaches the screen through advanced settings, clicks row 1 and taps
 * done. For the member, the test reads Config_Notification from the store and reopens the screen
 * to check the ticks. For the non-member, it reads the latest alert dialog's message and checks
 * that nothing was stored.
 */
package com.tortefen.mykara.more.showhidenotification.showhideactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.more.AdvancedActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** Settings → advanced → notifications: only members may choose, and the choice is stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShowHideNotificationActivityTest {
    /** Opens the notification choices, unticks "new likes" (the second row) and taps done. */
    private static Activity untickLikesAndSave(String email, String password) throws Exception {
        Activity advanced = AdvancedActivityTest.advanced(ProfileTabTest.main(email, password));
        advanced.findViewById(R.id.advanced_notification_config).performClick();
        Activity screen = AppRun.follow(advanced, 1000);
        assertEquals(ShowHideNotificationActivity.class, screen.getClass());
        RecyclerView rows = screen.findViewById(R.id.listView);
        // Row 1 starts ticked, as the member test's stored 0 afterwards shows, so one click
        // unticks it.
        rows.getLayoutManager().findViewByPosition(1).performClick();
        screen.findViewById(R.id.tvDone).performClick();
        AppRun.follow(screen, 2000);
        return screen;
    }

    @Test
    public void memberChoiceIsStored() throws Exception {
        Store.User rae = ProfileTabTest.newUser("rae@example.test", "rae123", "Rae");
        // These are the same three membership properties that
        // ShowHideActivitiesActivityTest.member sets, written before sign-in.
        rae.p.addProperty("Is_Subscripted", true);
        rae.p.addProperty("Subscripted_Type", 3000);
        rae.p.addProperty("Subscripted_Expire", Store.time(Store.now() + 30 * 86400L));
        untickLikesAndSave("rae@example.test", "rae123");
        assertEquals(1, rae.p.getAsJsonObject("Config_Notification").get("1").getAsInt());
        assertEquals(0, rae.p.getAsJsonObject("Config_Notification").get("2").getAsInt());
        // Built directly with Robolectric rather than through the menus. The session from the
        // sign-in is still in place, so the screen shows the saved choice.
        RecyclerView rows = Robolectric.buildActivity(ShowHideNotificationActivity.class).setup().get().findViewById(R.id.listView); // opened again in the same session
        assertFalse(((CheckBox) rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.ac_item_cb)).isChecked());
        assertTrue(((CheckBox) rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.ac_item_cb)).isChecked());
    }

    @Test
    public void nonMemberIsAskedToUpgradeAndNothingIsStored() throws Exception {
        Store.User quin = ProfileTabTest.newUser("quin@example.test", "quin123", "Quin");
        Activity screen = untickLikesAndSave("quin@example.test", "quin123");
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text comes from the same resource filled with 3000 and 4000, so the check
        // follows the string's wording in any locale.
        assertEquals(screen.getString(R.string.requirement_level_message, 3000, 4000), shadowOf(asked).getMessage().toString());
        // With no Config_Notification on the user, the refused save never reached the server's
        // properties.
        assertFalse(quin.p.has("Config_Notification"));
    }
}

/*
 * Drives the main screen's back handling for a new user. The first back press that reaches the
 * exit question shows only a plain exit dialog, and its negative button keeps the user in the app.
 * The next back press shows a rating dialog whose rate-now button opens the store URL and finishes
 * the screen. Both helpers search the dialogs Robolectric recorded as shown, one by a view id and
 * one by the positive button's text.
 */
package com.tortefen.mykara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import v9.AppConfig;

/** Leaving the main screen: the first time it only asks to exit, a later time it asks for a store rating. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * Returns the first dialog that holds viewId and is still showing, or null; dismissed dialogs
     * stay in the recorded list, which is why isShowing is checked.
     */
    static Dialog shown(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(viewId) != null)
                return d;
        return null;
    }

    /**
     * Picks out the exit question by its positive button's text, which must equal
     * exit_app_button_ok; the null check skips alert dialogs that have no positive button.
     */
    static AlertDialog exitDialog(MainActivity main) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && main.getString(R.string.exit_app_button_ok).equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()))
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void secondExitAsksForRatingAndRateNowOpensTheStore() throws Exception {
        ProfileTabTest.newUser("vera@example.test", "vera123", "Vera");
        MainActivity main = (MainActivity) ProfileTabTest.main("vera@example.test", "vera123");
        main.findViewById(R.id.imgFeed).performClick();
        AppRun.follow(main, 1000);

        // back (after the launch banner's overlay) asks to exit; the user stays
        for (int i = 0; i < 3 && exitDialog(main) == null; i++)
            main.onBackPressed();
        // The loop stops as soon as the exit question appears, so it presses back at most three
        // times; null here means none of the presses reached the question.
        AlertDialog exit = exitDialog(main);
        assertNotNull(exit);
        // On this first exit attempt no rating dialog may show.
        assertNull(shown(R.id.rateme_now));
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so the negative click is handled before the next back press.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the next back asks for a rating instead
        main.onBackPressed();
        Dialog rate = shown(R.id.rateme_now);
        assertNotNull("the rating question shows", rate);
        rate.findViewById(R.id.rateme_now).performClick();
        // Idling lets the rate-now click run. The screen must then have started an ACTION_VIEW
        // intent on exactly AppConfig's store URL and be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppConfig.getPlayStoreUrl(), store.getDataString());
        assertTrue("rating leaves the app", main.isFinishing());
    }
}

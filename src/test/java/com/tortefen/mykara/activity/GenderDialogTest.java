/*
 * Signs a new user into the main screen and finds the showing dialog that holds the girl picture.
 * Its Next button must stay disabled until a picture is clicked. Clicking Next must then close the
 * dialog and store gender 1 on the current profile, with isGenderSet true.
 */
package com.tortefen.mykara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import v9.AppConfig;

/** The gender question the main screen asks a new user who has not given one. */
@RunWith(RobolectricTestRunner.class)
public class GenderDialogTest {
    @Test
    public void newUserPicksGenderBeforeGoingOn() throws Exception {
        ProfileTabTest.newUser("uma5@example.test", "uma123", "Uma");
        MainActivity main = (MainActivity) ProfileTabTest.main("uma5@example.test", "uma123");
        // The question is found by its girl-picture view among the dialogs Robolectric has
        // recorded as shown; the last match wins, and null fails the assertion below.
        Dialog asked = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.imgGenreGirl) != null)
                asked = d;
        assertNotNull("the gender question shows", asked);

        // Next does nothing until a picture is picked
        assertFalse(asked.findViewById(R.id.btnNext).isEnabled());
        asked.findViewById(R.id.imgGenreGirl).performClick();
        assertTrue(asked.findViewById(R.id.btnNext).isEnabled());
        asked.findViewById(R.id.btnNext).performClick();
        // Lets the main screen run for half a second so that work queued by the Next click
        // finishes before the checks.
        AppRun.follow(main, 500);
        assertFalse(asked.isShowing());
        // Picking the girl picture must give gender 1.
        assertEquals(1, AppConfig.getCurrentProfile().user.getGender());
        assertTrue(AppConfig.getCurrentProfile().user.isGenderSet());
    }
}

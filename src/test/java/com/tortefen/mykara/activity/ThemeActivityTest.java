/*
 * Opens the theme picker from the main screen's more menu, picks a theme other than the saved one
 * and confirms it. The picker's result is then handed to the main screen by hand. The main screen
 * must save the theme, finish, and bring up a new MainActivity.
 */
package com.tortefen.mykara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.util.AppPreferences;

/** Settings → theme: the chosen theme is kept and the main screen starts again in it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    @Test
    public void chosenThemeIsKeptAndMainRestarts() throws Exception {
        ProfileTabTest.newUser("sam@example.test", "sam123", "Sam");
        Activity main = ProfileTabTest.main("sam@example.test", "sam123");
        ProfileTabTest.more(main);
        main.findViewById(R.id.lnTheme).performClick();
        Activity themes = AppRun.follow(main, 1000);
        assertEquals(ThemeActivity.class, themes.getClass());
        // Chooses 2 when 5 is already saved and 5 otherwise, so the preference always changes; for
        // example, a saved 3 gives 5.
        int chosen = AppPreferences.getTheme(main) == 5 ? 2 : 5;
        themes.findViewById(chosen == 5 ? R.id.rlTheme5 : R.id.rlTheme2).performClick();
        themes.findViewById(R.id.tvDone).performClick();
        assertTrue(themes.isFinishing());
        // Android hands the picker's answer back to the main screen
        shadowOf(main).receiveResult(themes.getIntent(), shadowOf(themes).getResultCode(), shadowOf(themes).getResultIntent());
        // The activity shown after two seconds must be a fresh MainActivity in the new theme, not
        // the finishing one.
        Activity shown = AppRun.follow(main, 2000);
        assertEquals(chosen, AppPreferences.getTheme(main));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class, shown.getClass());
        assertNotSame(main, shown);
    }
}

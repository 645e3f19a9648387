/*
 * Signs in a seeded account by e-mail through AppRun and checks that the current profile is signed
 * in with that address and that the app reached either the song-language choice or the main
 * screen.
 */
package com.tortefen.mykara.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tortefen.mykara.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    @Test
    public void seededSingerSignsInByEmail() throws Exception {
        Activity next = AppRun.signIn("anna@example.test", "anna123");
        assertTrue(AppConfig.getCurrentProfile().loggedIn);
        assertEquals("anna@example.test", AppConfig.getCurrentProfile().user.email);
        // Either screen passes, so the test does not depend on the account's saved settings.
        assertTrue(next.getClass().getSimpleName(), next instanceof SetLanguageSongActivity
                || next instanceof com.tortefen.mykara.activity.MainActivity);
    }
}

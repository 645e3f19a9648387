/*
 * Checks the launch path of a signed-out user: the first screen is the splash, which must hand
 * over to log-in by itself.
 */
package com.tortefen.mykara.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tortefen.mykara.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void signedOutUserReachesLogIn() throws Exception {
        Activity launcher = AppRun.launch();
        assertEquals(SplashActivity.class, launcher.getClass());
        // The splash moves on without a tap, so the app is given a budget of 30000 to reach
        // log-in.
        Activity shown = AppRun.followTo(launcher, 30000, LogInActivity.class);
        assertEquals(LogInActivity.class, shown.getClass());
    }
}

/*
 * Walks from a signed-in main screen to the help screen and checks its two outputs: the URL its
 * web view last loaded and the mail intent its send button starts. Nothing is asserted about the
 * page's content. The only check on it is that its address lies under the test server's base URL
 * and contains "help".
 */
package com.tortefen.mykara.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;

/** Settings → help: the server's help page shows, and "send" opens a mail to the support address. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackActivityTest {
    @Test
    public void helpPageShowsAndSendOpensMail() throws Exception {
        ProfileTabTest.newUser("vic@example.test", "vic123", "Vic");
        Activity main = ProfileTabTest.main("vic@example.test", "vic123");
        ProfileTabTest.more(main);
        main.findViewById(R.id.lnHelp).performClick();
        Activity help = AppRun.follow(main, 1000);
        assertEquals(HelpFeedbackActivity.class, help.getClass());
        // Robolectric's WebView does not render, so getLastLoadedUrl only gives back the URL that
        // was passed to the view.
        String page = shadowOf((WebView) help.findViewById(R.id.webview1)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AppRun.server.baseUrl()) && page.contains("help"));

        help.findViewById(R.id.btnSend).performClick();
        // getNextStartedActivity takes the intent from the shadow's queue instead of launching a
        // mail app, so its action and recipients can be checked.
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}

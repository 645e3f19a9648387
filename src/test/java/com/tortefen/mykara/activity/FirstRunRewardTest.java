package com.tortefen.mykara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.google.gson.JsonObject;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import app.model2.RewardRegistry;
import app.model2.SessionManager;
import stubs.server.Store;
import v9.AppConfig;

/** The day's first-run reward (rule 1000) the main screen claims when it starts, and the dialog that shows it. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunRewardTest {
    static Dialog rewardDialog(Activity main, long waitMillis) throws Exception {
        for (long t = 0; t <= waitMillis; t += 500) {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.findViewById(R.id.tv_bean_number) != null)
                    return d;
            AppRun.follow(main, 500);
        }
        return null;
    }

    /** A new user's first start claims the reward; the dialog shows what the server gave, and closes. A second start the same day claims nothing. */
    @Test
    public void firstStartOfTheDayShowsTheReward() throws Exception {
        Store.User u = ProfileTabTest.newUser("reward1@example.test", "reward123", "Rewa");
        Activity main = ProfileTabTest.main("reward1@example.test", "reward123");
        Dialog shown = rewardDialog(main, 5000);
        assertNotNull("the reward dialog shows", shown);
        int[] given = u.rewards.get(1000); // exps, beans the server credited today
        assertTrue(given[1] > 0);
        assertEquals("+ " + given[1], ((TextView) shown.findViewById(R.id.tv_bean_number)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.tv_exp)).getText().toString().startsWith("+ " + given[0] + " "));
        assertEquals(View.GONE, shown.findViewById(R.id.frameDiamondNumber).getVisibility()); // no diamonds given
        shown.findViewById(R.id.btn_close).performClick();
        assertFalse(shown.isShowing());

        Activity again = AppRun.followTo(AppRun.launch(), 30000, MainActivity.class); // a new start with the saved session
        assertTrue(again.getClass().getName(), again instanceof MainActivity);
        assertNull(rewardDialog(again, 3000));
        assertEquals(given[1], u.rewards.get(1000)[1]);
    }

    /** A reward rule the stored session lacks joins it as the session's own copy, not as the registry's rule. */
    @Test
    public void aRuleMissingFromTheStoredSessionJoinsAsACopy() throws Exception {
        ProfileTabTest.newUser("reward3@example.test", "reward123", "Rewo");
        Activity main = ProfileTabTest.main("reward3@example.test", "reward123");
        SessionManager session = AppConfig.getCurrentProfile();
        session.items.remove(session.findItemById(1105));
        assertFalse(session.items.isEmpty());
        session.startSession(main, null, null);
        assertNotNull(session.findItemById(1105));
        assertNotSame(RewardRegistry.getInstance().findByType(1105), session.findItemById(1105));
    }

    /** A lucky envelope given with the day's reward shows first; opening it goes to the user's gifts, and the reward dialog follows on return. */
    @Test
    public void envelopeWithTheRewardShowsFirst() throws Exception {
        ProfileTabTest.newUser("reward2@example.test", "reward123", "Rewi");
        Store st = AppRun.server.store;
        JsonObject envelope = st.addShopItem("Red Envelope", 3, 0, 0, 1);
        envelope.addProperty("Sub_Type", 0);
        st.dailyLixi = envelope;
        try {
            Activity main = ProfileTabTest.main("reward2@example.test", "reward123");
            Dialog lixi = null;
            for (int i = 0; i < 10 && lixi == null; i++) {
                for (Dialog d : ShadowDialog.getShownDialogs())
                    if (d.isShowing() && d.findViewById(R.id.tv_lixi_title) != null)
                        lixi = d;
                AppRun.follow(main, 500);
            }
            assertNotNull("the envelope dialog shows", lixi);
            assertEquals("Red Envelope x 1", ((TextView) lixi.findViewById(R.id.tv_lixi_title)).getText().toString());
            assertNull(rewardDialog(main, 0)); // the reward waits behind it
            lixi.findViewById(R.id.btn_open_lixi).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(UserAssetActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(2, started.getIntExtra("default_tab", 0));
            android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            device.callActivityOnPause(main); // to the gifts screen and back
            device.callActivityOnResume(main);
            assertNotNull(rewardDialog(main, 1000));
            assertEquals(1, (int) st.userByEmail("reward2@example.test").items.get(envelope.get("ID").getAsLong()));
        } finally {
            st.dailyLixi = null;
        }
    }
}

/*
 * Checks that opening a lucky envelope credits one prize and that the congratulations dialog names
 * it. The test seeds the server store with a user and one envelope item, then reaches
 * LuckyGiftsActivity through DiamondExchangeTest.exchangeGift. It measures the prize as the change
 * in the user's Diamonds and Exps fields across the open tap.
 */
package lixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.luckygifts.LuckyGiftsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import diamond.DiamondExchangeTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class LuckyEnvelopeTest {

    /**
     * JUnit runs this ahead of every test method, so each test starts after AppConfig.resetState
     * and not from what an earlier test left.
     */
    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
    }

    /** An envelope (type 3, tier 0) in the gifts tab opens the envelope screen; opening it credits one prize, the one the dialog names. */
    @Test
    public void openingAnEnvelopeCreditsOnePrize() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("envelope@example.test", "env123", "Env");
        JsonObject envelope = st.addShopItem("Red Envelope", 3, 0, 0, 1);
        envelope.addProperty("Sub_Type", 0);
        st.giveItem(u.id, envelope.get("ID").getAsLong(), 1);
        Activity open = DiamondExchangeTest.exchangeGift("envelope@example.test", "env123", "Red Envelope");
        assertTrue(open instanceof LuckyGiftsActivity);
        double diamonds = st.num(u.p, "Diamonds"), exps = st.num(u.p, "Exps");
        open.findViewById(R.id.btnLixiOpen).performClick();
        // The 8000 ms lets the open request, the server reply and the dialog run before the store
        // is checked.
        AppRun.follow(open, 8000);
        assertEquals(0, (int) u.items.get(envelope.get("ID").getAsLong()));
        diamonds = st.num(u.p, "Diamonds") - diamonds;
        exps = st.num(u.p, "Exps") - exps;
        // tier 0 holds 5-50 diamonds or 200-5000 exps
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvLixiCongrats);
        // For example, a diamond gain of 20 passes only if the text contains "20" and the exp gain
        // stays below 200. With no diamond gain, the exp gain must be at least 200 and appear in
        // the text. The failure message prints both gains and the dialog text.
        assertTrue(diamonds + " / " + exps + " " + message.getText(), diamonds > 0 ? message.getText().toString().contains(String.valueOf((int) diamonds)) && exps < 200
                : exps >= 200 && message.getText().toString().contains(String.valueOf((int) exps)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLixiTake).performClick();
        AppRun.follow(open, 500);
        assertTrue(open.isFinishing());
    }
}

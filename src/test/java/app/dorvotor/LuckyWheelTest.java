/*
 * Tests the lucky wheel reached by exchanging a wheel gift. The store seeds a type-4 shop item
 * whose Lucky_Items list holds the wheel's slots. It gives the user two of these items, opens the
 * wheel through DiamondExchangeTest.exchangeGift and presses the turn button. The checks read the
 * store's diamond balance and the user's item count, the message in the latest dialog and the turn
 * count on the button. The second test pauses and resumes the activity while the wheel is still
 * turning after the server has drawn.
 */
package app.dorvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.dorvotor.DorvoTorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import diamond.DiamondExchangeTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class LuckyWheelTest {

    @org.junit.Before
    public void newProcess() {
        // Runs before every test so that no test sees AppConfig state left behind by an earlier
        // one.
        v9.AppConfig.resetState();
    }

    /**
     * Builds one wheel slot as JSON with Type, Amount and Percent keys. For example, lucky(0, 50,
     * 100) is a type-0 slot worth 50 with Percent 100.
     */
    static JsonObject lucky(int type, int amount, int percent) {
        JsonObject o = new JsonObject();
        o.addProperty("Type", type);
        o.addProperty("Amount", amount);
        o.addProperty("Percent", percent);
        return o;
    }

    /** A wheel gift (type 4) in the gifts tab opens the wheel; a turn asks the server, which draws and credits the win the dialog names. */
    @Test
    public void aTurnCreditsTheDrawnPresent() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("wheel@example.test", "wheel123", "Whe");
        JsonObject wheel = st.addShopItem("Wheel", 4, 0, 0, 1);
        JsonArray items = new JsonArray();
        // This is the only slot with a non-zero Percent, so every draw lands here, and its amount
        // of 50 is the diamond balance asserted after the turn.
        items.add(lucky(0, 50, 100));
        items.add(lucky(2, 0, 0));
        items.add(lucky(4, 20, 0));
        JsonObject li = new JsonObject();
        li.add("Items", items);
        wheel.add("Lucky_Items", li);
        // Two wheel items are given. One turn uses one, so the item count and the button label
        // both show 1 afterwards.
        st.giveItem(u.id, wheel.get("ID").getAsLong(), 2);
        Activity spin = DiamondExchangeTest.exchangeGift("wheel@example.test", "wheel123", "Wheel");
        assertTrue(spin instanceof DorvoTorActivity);
        spin.findViewById(R.id.btn_next_turn).performClick();
        // The long budget covers both the server round trip and the wheel's spin before the result
        // dialog is read.
        AppRun.follow(spin, 10000);
        assertEquals(50, st.num(u.p, "Diamonds"), 0.001);
        assertEquals(1, (int) u.items.get(wheel.get("ID").getAsLong()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_lucky_present_message);
        // The balance is checked in the store and the message in the dialog, so the win both shown
        // and credited is 50.
        assertTrue(message.getText().toString(), message.getText().toString().contains("50"));
        assertTrue(((TextView) spin.findViewById(R.id.btn_next_turn)).getText().toString().contains("1"));
    }

    /** Leaving the wheel while it spins toward a drawn win and coming back: the spin ends there and the win is shown. */
    @Test
    public void aTurnCutShortByLeavingShowsItsPresentOnReturn() throws Exception {
        // The user is added after the shop item in this test. Only the wheel item given below
        // matters to the draw.
        Store st = AppRun.server().store;
        JsonObject li = new JsonObject(); // a win of 30 diamonds every time, beside a blank
        li.add("Items", new com.google.gson.Gson().toJsonTree(new JsonObject[]{lucky(0, 30, 100), lucky(2, 0, 0)}));
        JsonObject wheel = st.addShopItem("Wheel Back", 4, 0, 0, 1);
        wheel.add("Lucky_Items", li);
        Store.User u = st.addUser("wheelback@example.test", "wheel123", "Whb");
        st.giveItem(u.id, wheel.get("ID").getAsLong(), 2);
        Activity spin = DiamondExchangeTest.exchangeGift("wheelback@example.test", "wheel123", "Wheel Back");
        spin.findViewById(R.id.btn_next_turn).performClick();
        // Polls in 100 ms steps, at most 30 of them, and stops as soon as the store shows the
        // 30-diamond credit. This makes sure the draw is done before the pause.
        for (int i = 0; i < 30 && st.num(u.p, "Diamonds") < 30; i++) // until the server has drawn the win
            AppRun.follow(spin, 100);
        AppRun.follow(spin, 1000); // the wheel is turning
        // The pause goes through the instrumentation. The resume calls Activity's performResume by
        // reflection with a false flag and a reason string, which makes a background-and-return
        // cycle without finishing the activity.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(spin); // away and back
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, spin, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
        AppRun.follow(spin, 10000);
        // The dialog lookup is null-safe, so a wheel that never finishes its spin fails the
        // assertion with its message instead of throwing.
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.tv_lucky_present_message);
        assertTrue("the win is shown", message != null && message.getText().toString().contains("30"));
        // After the interrupted turn, the button must be usable again and show the one turn left
        // out of two.
        assertTrue(spin.findViewById(R.id.btn_next_turn).isEnabled());
        assertTrue(((TextView) spin.findViewById(R.id.btn_next_turn)).getText().toString().contains("1"));
    }
}

/*
 * Tests the gift exchange on the assets screen from start to end. A seeded user holds five of a
 * gift, opens the exchange from the gift's row, lowers the amount by one and continues.
 * exchangeGift signs in, opens UserAssetActivity on the gifts tab, finds the row by its text in
 * the visible tab's list and taps its exchange button, and shownGiftList picks that list.
 * AppConfig is reset before each test.
 */
package diamond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.exchange.diamond.ExchangeDiamondActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class DiamondExchangeTest {

    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
    }

    /** The assets screen's gifts tab (default_tab 2): the row's exchange opens the exchange screen; its continue turns the gifts into diamonds. */
    @Test
    public void exchangingGiftsRaisesTheBalance() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("exchange@example.test", "ex123", "Exa");
        // Ex_Diamonds is set to 3 and five gifts are given, so the screen starts at 5 × 3 = 15.
        JsonObject gift = st.addShopItem("Tulip", 0, 4, 40, 1);
        gift.addProperty("Ex_Diamonds", 3);
        st.giveItem(u.id, gift.get("ID").getAsLong(), 5);
        Activity exchange = exchangeGift("exchange@example.test", "ex123", "Tulip");
        assertTrue(exchange instanceof ExchangeDiamondActivity);
        assertEquals(v9.AppConfig.formatDouble(15), ((TextView) exchange.findViewById(R.id.tv_diamond_result)).getText().toString());
        // One minus lowers the amount to four, which gives 4 × 3 = 12 diamonds and leaves one
        // gift. The expected 12 relies on the new user starting with no diamonds.
        exchange.findViewById(R.id.btn_minus).performClick();
        exchange.findViewById(R.id.continue_view).performClick();
        AppRun.follow(exchange, 1500);
        assertEquals(12, st.num(u.p, "Diamonds"), 0.001);
        assertEquals(1, (int) u.items.get(gift.get("ID").getAsLong()));
        // After a successful exchange the exchange screen finishes itself.
        assertTrue(exchange.isFinishing());
    }

    static RecyclerView shownGiftList(FragmentActivity a) {
        // Checks the children of the userAssetFragment host and takes only the one that has its
        // user-visible hint set and whose view holds rv_present, so a tab that is built but hidden
        // is not taken.
        for (Fragment f : a.getSupportFragmentManager().findFragmentByTag("userAssetFragment").getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().findViewById(R.id.rv_present) != null)
                return f.getView().findViewById(R.id.rv_present);
        throw new AssertionError("no shown gift list");
    }

    /** Signs in, opens the assets screen's gifts tab (default_tab 2) and presses the exchange button of the named gift's row. */
    public static Activity exchangeGift(String email, String password, String gift) throws Exception {
        Activity main = AppRun.signIn(email, password);
        // setup() runs the screen's lifecycle up to resumed, and the follow lets the tab's list
        // load.
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class,
                new Intent(main, UserAssetActivity.class).putExtra("default_tab", 2)).setup().get(), 1500);
        RecyclerView list = shownGiftList((FragmentActivity) assets);
        View row = null;
        // Each row is rendered as text, and the last row that contains the gift's name is kept. A
        // null row fails with the whole list described.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppRun.describe(list.getChildAt(i), "").contains(gift))
                row = list.getChildAt(i);
        assertTrue(AppRun.describe(list, ""), row != null);
        row.findViewById(R.id.tv_exchange).performClick();
        return AppRun.follow(assets, 1500);
    }
}

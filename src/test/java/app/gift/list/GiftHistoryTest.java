/*
 * Robolectric test that a received gift shows up on the gift history screen. sendGift posts a gift
 * request straight to the stub server's Gift.php and requires Code 1 in the answer. The test seeds
 * a giver with diamonds and a shop item, sends three of it, signs in as the receiver, opens the
 * assets screen on tab 2 and follows its history row to GiftHistoryActivity.
 */
package app.gift.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.gifthistory.GiftHistoryActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class GiftHistoryTest {

    @org.junit.Before
    public void newProcess() {
        // Runs before every test, so each starts from AppConfig.resetState rather than from
        // whatever an earlier test left in the shared process.
        v9.AppConfig.resetState();
    }

    /** The giver sends the item to the receiver over the server's Gift.php (as the gift screens do). */
    public static void sendGift(Store.User from, Store.User to, JsonObject item, int quantity) {
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("u_id", from.id);
        send.addProperty("token", from.token);
        send.add("item_id", item.get("ID"));
        send.addProperty("quantity", quantity);
        send.addProperty("f_id", to.id);
        // Code 1 is the only answer accepted; any other code fails the calling test at this line.
        assertEquals(1, AppRun.server.call("Gift.php", send).get("Code").getAsInt());
    }

    /** The gifts tab's history row opens the list of gifts received: who sent how many. */
    @Test
    public void historyListsReceivedGifts() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User giver = st.addUser("gh-giver@example.test", "gh123", "Giverhist");
        Store.User u = st.addUser("gh-to@example.test", "gh123", "Gifted");
        st.setDiamonds(giver.id, 100);
        JsonObject rose = st.addShopItem("Orchid", 0, 2, 20, 1);
        sendGift(giver, u, rose, 3);
        st.giveItem(u.id, rose.get("ID").getAsLong(), 1);
        Activity main = AppRun.signIn("gh-to@example.test", "gh123");
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class,
                new Intent(main, UserAssetActivity.class).putExtra("default_tab", 2)).setup().get(), 1500);
        RecyclerView list = null;
        // Among the child fragments of userAssetFragment, the one that is user-visible and holds
        // rv_present is taken; if none matches, list stays null and the click below throws.
        for (Fragment f : ((FragmentActivity) assets).getSupportFragmentManager().findFragmentByTag("userAssetFragment").getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().findViewById(R.id.rv_present) != null)
                list = f.getView().findViewById(R.id.rv_present);
        list.findViewById(R.id.rl_gift_history_navigator).performClick();
        Activity history = AppRun.follow(assets, 2000);
        assertTrue(history instanceof GiftHistoryActivity);
        String shown = AppRun.describe(history.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("Giverhist"));
        assertTrue(shown, shown.contains("x3"));
        // The history row must name the giver, show the quantity as x3 and show the time as just
        // now followed by a quote.
        assertTrue(shown, shown.contains("just now - \""));
    }
}

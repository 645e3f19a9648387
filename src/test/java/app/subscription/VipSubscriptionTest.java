package app.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.subscription.BuySubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.KaraServer;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class VipSubscriptionTest {

    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
    }

    private static Activity openVip(String email, String password) throws Exception {
        Activity main = AppRun.signIn(email, password);
        return AppRun.follow(Robolectric.buildActivity(BuySubscriptionActivity.class, new Intent(main, BuySubscriptionActivity.class)).setup().get(), 1500);
    }

    /** The buy button of the shown pack (the pager opens on the second one). */
    private static void buyShownPack(Activity a) throws Exception {
        ViewPager pager = a.findViewById(R.id.viewpager_subscript);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((ViewPager.LayoutParams) page.getLayoutParams()).isDecor)
                continue;
            if (page.getLeft() - pager.getScrollX() >= 0 && page.getLeft() - pager.getScrollX() < pager.getWidth() / 2) {
                page.findViewById(R.id.btn_buy).performClick();
                return;
            }
        }
        throw new AssertionError("no shown pack");
    }

    /** "Pay with diamonds" swaps in the diamond packs; buying the month pack takes its diamonds and makes the user VIP. */
    @Test
    public void diamondPackMakesTheUserVip() throws Exception {
        if (AppRun.server == null)
            AppRun.server = KaraServer.start();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("vip@example.test", "vip123", "Vip");
        st.setDiamonds(u.id, 500);
        Activity a = openVip("vip@example.test", "vip123");
        a.findViewById(R.id.tv_purchase_by_diamond).performClick();
        AppRun.follow(a, 500);
        buyShownPack(a);
        AppRun.follow(a, 1500);
        assertEquals(350, st.num(u.p, "Diamonds"), 0.001);
        assertTrue(u.p.get("Is_Subscripted").getAsBoolean());
        assertEquals(2, u.p.get("Subscripted_Type").getAsInt());
    }

    /** A short balance is refused by the server: nothing is taken and the user stays without VIP. */
    @Test
    public void shortBalanceIsRefused() throws Exception {
        if (AppRun.server == null)
            AppRun.server = KaraServer.start();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("vip2@example.test", "vip123", "Vip2");
        st.setDiamonds(u.id, 100);
        Activity a = openVip("vip2@example.test", "vip123");
        a.findViewById(R.id.tv_purchase_by_diamond).performClick();
        AppRun.follow(a, 500);
        buyShownPack(a);
        AppRun.follow(a, 1500);
        assertEquals(100, st.num(u.p, "Diamonds"), 0.001);
        assertFalse(u.p.has("Is_Subscripted") && u.p.get("Is_Subscripted").getAsBoolean());
    }

    /** A store pack the store has not been paid for changes nothing. */
    @Test
    public void unpaidStorePackChangesNothing() throws Exception {
        if (AppRun.server == null)
            AppRun.server = KaraServer.start();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("vip3@example.test", "vip123", "Vip3");
        BillingClient.testReset();
        for (String id : app.billing.SubscriptionDefaults.getInstance().productIds)
            BillingClient.testAddProduct(id, BillingClient.ProductType.INAPP, "$4.99", 4990000);
        Activity a = openVip("vip3@example.test", "vip123");
        buyShownPack(a);
        AppRun.follow(a, 1500);
        assertFalse(u.p.has("Is_Subscripted") && u.p.get("Is_Subscripted").getAsBoolean());
        assertFalse(a.isFinishing());
    }

    /** Once the store is paid for the shown pack (3 months), the server checks the store's receipt and makes the user VIP of that level. */
    @Test
    public void paidStorePackMakesTheUserVip() throws Exception {
        if (AppRun.server == null)
            AppRun.server = KaraServer.start();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("vip4@example.test", "vip123", "Vip4");
        BillingClient.testReset();
        for (String id : app.billing.SubscriptionDefaults.getInstance().productIds) {
            BillingClient.testAddProduct(id, BillingClient.ProductType.INAPP, "$4.99", 4990000);
            BillingClient.testApproveNextPurchase(id);
        }
        Activity a = openVip("vip4@example.test", "vip123");
        buyShownPack(a);
        AppRun.follow(a, 1500);
        assertTrue(u.p.get("Is_Subscripted").getAsBoolean());
        assertEquals(12, u.p.get("Subscripted_Type").getAsInt());
        assertEquals(0, st.num(u.p, "Diamonds"), 0.001);
    }
}

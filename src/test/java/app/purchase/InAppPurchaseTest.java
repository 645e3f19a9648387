/*
 * Buys a diamond pack on the purchase screen's in-app tab against a test BillingClient. Each test
 * resets the billing stub and registers the first configured pack with a price. In the second
 * test, one purchase of that pack is approved before the tap. The stub server's Diamonds value and
 * the screen's balance are then compared with the value read before the tap.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.recyclerview.widget.RecyclerView;

import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /** Each test is a new start of the app's process. */
    @org.junit.Before
    public void newProcess() {
        // Clears AppConfig's static state, such as the in-app product list and current profile,
        // left by an earlier test.
        AppConfig.resetState();
    }

    /** The in-app tab lists the config's packs; buying one while the store has not been paid adds nothing. */
    @Test
    public void inAppPurchaseIsUnpaidByDefault() throws Exception {
        Activity a0 = AppRun.signIn("anna@example.test", "anna123");
        Store st = AppRun.server.store;
        // Empties the billing stub before this test's product is registered.
        BillingClient.testReset();
        // The product is registered under the title of the first configured pack, the one the
        // tab's first row shows.
        String id = AppConfig.inAppProducts.get(0).title;
        BillingClient.testAddProduct(id, BillingClient.ProductType.INAPP, "$0.99", 990000);
        Store.User anna = st.userByEmail("anna@example.test");
        Activity a = AppRun.follow(Robolectric.buildActivity(PurchaseDiamondActivity.class, new Intent(a0, PurchaseDiamondActivity.class)).setup().get(), 1500);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppRun.follow(a, 500);
        RecyclerView list = a.findViewById(R.id.rv_inapp);
        assertTrue(list.getAdapter().getItemCount() > 0);
        // The row shows the price given to the billing stub.
        assertEquals("$0.99", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_cost)).getText().toString());
        double before = st.num(anna.p, "Diamonds");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_cost).performClick();
        AppRun.follow(a, 1500);
        // No approval was set up, so both the store and the screen keep the old balance.
        assertEquals(before, st.num(anna.p, "Diamonds"), 0.001);
        assertEquals(AppConfig.formatDouble(before), ((TextView) a.findViewById(R.id.tv_diamond_number)).getText().toString());
    }

    /** Once the store has been paid (the test approves it), the pack's diamonds reach the server's balance and the screen, once. */
    @Test
    public void paidInAppPurchaseCreditsThePack() throws Exception {
        Activity a0 = AppRun.signIn("anna@example.test", "anna123");
        Store st = AppRun.server.store;
        BillingClient.testReset();
        app.model2.Product pack = AppConfig.inAppProducts.get(0);
        BillingClient.testAddProduct(pack.title, BillingClient.ProductType.INAPP, "$0.99", 990000);
        // Only the next purchase of this product is approved, so the second tap below is not paid.
        BillingClient.testApproveNextPurchase(pack.title);
        Store.User anna = st.userByEmail("anna@example.test");
        Activity a = AppRun.follow(Robolectric.buildActivity(PurchaseDiamondActivity.class, new Intent(a0, PurchaseDiamondActivity.class)).setup().get(), 1500);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppRun.follow(a, 500);
        RecyclerView list = a.findViewById(R.id.rv_inapp);
        double before = st.num(anna.p, "Diamonds");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_cost).performClick();
        AppRun.follow(a, 2000);
        // The pack's configured quantity is added, once.
        assertEquals(before + pack.quantity, st.num(anna.p, "Diamonds"), 0.001);
        assertEquals(AppConfig.formatDouble(before + pack.quantity), ((TextView) a.findViewById(R.id.tv_diamond_number)).getText().toString());
        // a second tap is not paid: nothing more
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_cost).performClick();
        AppRun.follow(a, 1500);
        assertEquals(before + pack.quantity, st.num(anna.p, "Diamonds"), 0.001);
    }
}

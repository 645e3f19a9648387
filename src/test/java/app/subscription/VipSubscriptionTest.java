package app.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.subscription.BuySubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import app.membership.MemberRegisterFragment;
import v9.AppConfig;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class VipSubscriptionTest {

    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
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

    /** Signs in, opens the VIP screen, swaps in the diamond packs when asked, and buys the shown pack. */
    private static Activity buy(String email, boolean withDiamonds) throws Exception {
        Activity main = AppRun.signIn(email, "vip123");
        Activity a = AppRun.follow(Robolectric.buildActivity(BuySubscriptionActivity.class, new Intent(main, BuySubscriptionActivity.class)).setup().get(), 1500);
        if (withDiamonds) {
            a.findViewById(R.id.tv_purchase_by_diamond).performClick();
            AppRun.follow(a, 500);
        }
        buyShownPack(a);
        AppRun.follow(a, 1500);
        return a;
    }

    /** The store offers every VIP pack; when paid, it approves the next purchase of each. */
    private static void storeOffers(boolean paid) {
        BillingClient.testReset();
        for (String id : app.billing.SubscriptionDefaults.getInstance().productIds) {
            BillingClient.testAddProduct(id, BillingClient.ProductType.INAPP, "$4.99", 4990000);
            if (paid)
                BillingClient.testApproveNextPurchase(id);
        }
    }

    /** "Pay with diamonds" swaps in the diamond packs; buying the month pack takes its diamonds and makes the user VIP. */
    @Test
    public void diamondPackMakesTheUserVip() throws Exception {
        Store.User u = ProfileTabTest.newUser("vip@example.test", "vip123", "Vip");
        AppRun.server.store.setDiamonds(u.id, 500);
        buy("vip@example.test", true);
        assertEquals(350, AppRun.server.store.num(u.p, "Diamonds"), 0.001);
        assertTrue(u.p.get("Is_Subscripted").getAsBoolean());
        assertEquals(2, u.p.get("Subscripted_Type").getAsInt());
    }

    /** A short balance is refused by the server: nothing is taken and the user stays without VIP. */
    @Test
    public void shortBalanceIsRefused() throws Exception {
        Store.User u = ProfileTabTest.newUser("vip2@example.test", "vip123", "Vip2");
        AppRun.server.store.setDiamonds(u.id, 100);
        buy("vip2@example.test", true);
        assertEquals(100, AppRun.server.store.num(u.p, "Diamonds"), 0.001);
        assertFalse(u.p.has("Is_Subscripted") && u.p.get("Is_Subscripted").getAsBoolean());
    }

    /** A store pack the store has not been paid for changes nothing. */
    @Test
    public void unpaidStorePackChangesNothing() throws Exception {
        Store.User u = ProfileTabTest.newUser("vip3@example.test", "vip123", "Vip3");
        storeOffers(false);
        Activity a = buy("vip3@example.test", false);
        assertFalse(u.p.has("Is_Subscripted") && u.p.get("Is_Subscripted").getAsBoolean());
        assertFalse(a.isFinishing());
    }

    /** Once the store is paid for the shown pack (3 months), the server checks the store's receipt and makes the user VIP of that level. */
    @Test
    public void paidStorePackMakesTheUserVip() throws Exception {
        Store.User u = ProfileTabTest.newUser("vip4@example.test", "vip123", "Vip4");
        storeOffers(true);
        buy("vip4@example.test", false);
        assertTrue(u.p.get("Is_Subscripted").getAsBoolean());
        assertEquals(12, u.p.get("Subscripted_Type").getAsInt());
        assertEquals(0, AppRun.server.store.num(u.p, "Diamonds"), 0.001);
    }

    /** Membership from the own profile's upgrade section, bought with diamonds, shows at once: the success screen names its level. */
    @Test
    public void membershipBoughtWithDiamondsShowsAtOnce() throws Exception {
        Store.User u = ProfileTabTest.newUser("vip5@example.test", "vip123", "Vip5");
        u.p.addProperty("Gender", 1);
        AppRun.server.store.setDiamonds(u.id, 20000);
        ProfileFragment own = ProfileTabTest.ownProfile(ProfileTabTest.main("vip5@example.test", "vip123"));
        own.onClick(own.getView().findViewById(R.id.section_upgrade_golden_member));
        FragmentActivity hv = (FragmentActivity) AppRun.follow(own.getActivity(), 2000);
        for (Fragment f : hv.getSupportFragmentManager().getFragments())
            if (f instanceof MemberRegisterFragment && ((MemberRegisterFragment) f).tierId == 4000) // the shown tier
                f.getView().findViewById(R.id.register).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // its cost
        AppRun.follow(hv, 2000);
        assertEquals(hv.getString(R.string.hv_congratulation_detail, "Diamond"), ((TextView) hv.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(AppConfig.getCurrentProfile().user.isHvActive()); // what the profile shows
    }
}

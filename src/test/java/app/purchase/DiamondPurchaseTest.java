/*
 * Redeems scratch cards on the purchase screen against the stub server's store. openPurchase signs
 * in and starts the screen, and redeem switches to the card tab, fills the card form and confirms.
 * The tests compare the stored Diamonds, the signed-in profile and the balance text with the value
 * read before. A card the store knows adds its diamonds, while an unknown one is recorded as a
 * refused top-up and listed in the card history.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class DiamondPurchaseTest {

    /** Each test is a new start of the app's process. */
    @org.junit.Before
    public void newProcess() {
        // AppConfig is static, so its current profile would otherwise carry over from an earlier
        // test in the same JVM.
        AppConfig.resetState();
    }

    private Activity openPurchase(String email, String password) throws Exception {
        Activity main = AppRun.signIn(email, password);
        Activity purchase = Robolectric.buildActivity(PurchaseDiamondActivity.class, new Intent(main, PurchaseDiamondActivity.class)).setup().get();
        // setup() runs the activity through create, start and resume before the wait.
        return AppRun.follow(purchase, 1500);
    }

    /** Fills the scratch-card tab (Mobifone, 10k) and confirms. */
    private void redeem(Activity a, String code, String serial) throws Exception {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The scratch-card tab is page 1 of the pager.
        AppRun.follow(a, 300);
        // the scratch-card page (the banking page has its own continue button)
        android.view.View page = a.findViewById(R.id.card_mobi);
        // Climbs from the card_mobi view until its parent is the pager, so page is that tab's root
        // and the lookups below stay within it.
        while (!(page.getParent() instanceof ViewPager))
            page = (android.view.View) page.getParent();
        page.findViewById(R.id.card_mobi).performClick();
        page.findViewById(R.id.card_10).performClick();
        ((EditText) page.findViewById(R.id.edt_serial_number)).setText(serial);
        ((EditText) page.findViewById(R.id.edt_card_code)).setText(code);
        page.findViewById(R.id.continue_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(a, 2000);
    }

    @Test
    public void rightScratchCardAddsDiamonds() throws Exception {
        Activity a = openPurchase("anna@example.test", "anna123");
        Store st = AppRun.server.store;
        Store.User anna = st.userByEmail("anna@example.test");
        double before = st.num(anna.p, "Diamonds");
        // Registers the card the test redeems; the asserts show it is worth 100 diamonds.
        st.addScratchCard(1, "900011112222", "SNT12A", 10000, 100);
        redeem(a, "900011112222", "SNT12A");
        assertEquals(before + 100, st.num(anna.p, "Diamonds"), 0.001);
        // The balance is checked in three places: the store, the app's cached profile and the
        // screen's text, formatted as the app formats it.
        assertEquals(before + 100, AppConfig.getCurrentProfile().user.diamonds, 0.001);
        assertEquals(AppConfig.formatDouble(before + 100), ((TextView) a.findViewById(R.id.tv_diamond_number)).getText().toString());
    }

    @Test
    public void wrongScratchCardIsRefused() throws Exception {
        Activity a = openPurchase("ben@example.test", "ben123");
        Store st = AppRun.server.store;
        Store.User ben = st.userByEmail("ben@example.test");
        double before = st.num(ben.p, "Diamonds");
        // No card with this code and serial has been added to the store.
        redeem(a, "000000000000", "SN9999");
        assertEquals(before, st.num(ben.p, "Diamonds"), 0.001);
        // The last top-up in the store is this attempt, and its Status_Num of 0 is what the test
        // expects for a refusal.
        assertEquals(0, st.topups.get(st.topups.size() - 1).get("Status_Num").getAsInt());
        assertEquals(AppConfig.formatDouble(before), ((TextView) a.findViewById(R.id.tv_diamond_number)).getText().toString());
        // the card tab's history button lists the refused card with the server's reason
        a.findViewById(R.id.imgDone).performClick();
        AppRun.follow(a, 1500);
        String shown = AppRun.describe(a.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("SN9999") && shown.contains("The card code or serial is wrong."));
    }
}

package reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.assets.reward.InfoToRedeemActivity;
import com.tortefen.mykara.assets.reward.RedeemActivity;
import com.tortefen.mykara.assets.reward.success.RedeemSuccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** Redeeming diamonds for a card: the contact details with a 4-digit redeem password, then the card list. */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    /** The redeem entry (InfoToRedeemActivity; nothing in the app starts it, so it is started plainly, as its manifest entry). */
    static Activity openRedeem(Activity main) throws Exception {
        Activity info = Robolectric.buildActivity(InfoToRedeemActivity.class, new Intent(main, InfoToRedeemActivity.class)).setup().get();
        return AppRun.follow(info, 500);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the first card of the card tab and confirms the exchange; returns the screen that follows. */
    static Activity exchangeFirstCard(Activity redeem) throws Exception {
        RecyclerView cards = redeem.findViewById(R.id.rv_reward_item);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1920);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        redeem.findViewById(R.id.continue_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppRun.follow(redeem, 2000);
    }

    /** First time: the details form; the server keeps them with the password, and the card bought costs its diamonds. */
    @Test
    public void detailsThenCardExchange() throws Exception {
        Store.User u = ProfileTabTest.newUser("redeem1@example.test", "redeem1", "Redeem One");
        AppRun.server.store.setDiamonds(u.id, 1000);
        Activity info = openRedeem(ProfileTabTest.main("redeem1@example.test", "redeem1"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.input_info_layout).getVisibility());
        type(info, R.id.edt_phone_number, "0901234567");
        type(info, R.id.edt_address, "1 Main Street");
        type(info, R.id.edt_password, "1234");
        type(info, R.id.edt_password_again, "1234");
        info.findViewById(R.id.continue_view).performClick();
        Activity redeem = AppRun.follow(info, 2000);
        assertTrue(redeem.getClass().getName(), redeem instanceof RedeemActivity);
        JsonObject kept = u.p.getAsJsonObject("Redeem_Info");
        assertEquals("Redeem One", kept.get("Fullname").getAsString());
        assertEquals("1234", kept.get("Password").getAsString());

        Activity done = exchangeFirstCard(redeem);
        assertTrue(done.getClass().getName(), done instanceof RedeemSuccessActivity);
        JsonObject bought = AppRun.server.store.cardPurchases.stream().filter(p -> p.get("User_ID").getAsLong() == u.id).findFirst().get();
        assertEquals("Phone card 10000", bought.get("Name").getAsString());
        assertEquals(900, AppRun.server.store.num(u.p, "Diamonds"), 0.001);

        // a later start of the app (the saved session) asks for the redeem password only
        Activity again = AppRun.followTo(AppRun.launch(), 30000, MainActivity.class);
        assertEquals(View.VISIBLE, openRedeem(again).findViewById(R.id.input_password_layout).getVisibility());
    }

    /**
     * Details already given (read from the profile at sign-in): the password step; a wrong password is
     * refused, the right one opens the cards; a balance whose half is below the card's price offers the top-up.
     */
    @Test
    public void passwordStepAndShortBalance() throws Exception {
        Store.User u = ProfileTabTest.newUser("redeem2@example.test", "redeem2", "Redeem Two");
        JsonObject details = new JsonObject();
        details.addProperty("Fullname", "Redeem Two");
        details.addProperty("Tel", "0907654321");
        details.addProperty("Address", "2 Main Street");
        details.addProperty("Password", "4321");
        u.p.add("Redeem_Info", details);
        AppRun.server.store.setDiamonds(u.id, 150);
        Activity info = openRedeem(ProfileTabTest.main("redeem2@example.test", "redeem2"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.input_password_layout).getVisibility());
        type(info, R.id.edt_input_password, "1111");
        info.findViewById(R.id.continue_view).performClick();
        AppRun.follow(info, 300);
        assertTrue(AppRun.describe(info.getWindow().getDecorView(), "").contains(info.getString(R.string.invalid_password)));
        type(info, R.id.edt_input_password, "4321");
        info.findViewById(R.id.continue_view).performClick();
        Activity redeem = AppRun.follow(info, 2000);
        assertTrue(redeem.getClass().getName(), redeem instanceof RedeemActivity);

        exchangeFirstCard(redeem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity topUp = AppRun.follow(redeem, 1000);
        assertTrue(topUp.getClass().getName(), topUp instanceof PurchaseDiamondActivity);
        assertEquals(150, AppRun.server.store.num(u.p, "Diamonds"), 0.001);
    }
}

package lixi;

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
import com.tortefen.mykara.assets.luckygifts.LuckyGiftsActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.KaraServer;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class LuckyEnvelopeTest {

    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
    }

    /** An envelope (type 3, tier 0) in the gifts tab opens the envelope screen; opening it credits one prize, the one the dialog names. */
    @Test
    public void openingAnEnvelopeCreditsOnePrize() throws Exception {
        if (AppRun.server == null)
            AppRun.server = KaraServer.start();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("envelope@example.test", "env123", "Env");
        JsonObject envelope = st.addShopItem("Red Envelope", 3, 0, 0, 1);
        envelope.addProperty("Sub_Type", 0);
        st.giveItem(u.id, envelope.get("ID").getAsLong(), 1);
        Activity main = AppRun.signIn("envelope@example.test", "env123");
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class,
                new Intent(main, UserAssetActivity.class).putExtra("default_tab", 2)).setup().get(), 1500);
        RecyclerView list = shownGiftList((FragmentActivity) assets);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppRun.describe(list.getChildAt(i), "").contains("Red Envelope"))
                row = list.getChildAt(i);
        assertTrue(AppRun.describe(list, ""), row != null);
        row.findViewById(R.id.tv_exchange).performClick();
        Activity open = AppRun.follow(assets, 1500);
        assertTrue(open instanceof LuckyGiftsActivity);
        double diamonds = st.num(u.p, "Diamonds"), exps = st.num(u.p, "Exps");
        open.findViewById(R.id.btnLixiOpen).performClick();
        AppRun.follow(open, 8000);
        assertEquals(0, (int) u.items.get(envelope.get("ID").getAsLong()));
        diamonds = st.num(u.p, "Diamonds") - diamonds;
        exps = st.num(u.p, "Exps") - exps;
        // tier 0 holds 5-50 diamonds or 200-5000 exps
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvLixiCongrats);
        assertTrue(diamonds + " / " + exps + " " + message.getText(), diamonds > 0 ? message.getText().toString().contains(String.valueOf((int) diamonds)) && exps < 200
                : exps >= 200 && message.getText().toString().contains(String.valueOf((int) exps)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLixiTake).performClick();
        AppRun.follow(open, 500);
        assertTrue(open.isFinishing());
    }

    static RecyclerView shownGiftList(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().findFragmentByTag("userAssetFragment").getChildFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null && f.getView().findViewById(R.id.rv_present) != null)
                return f.getView().findViewById(R.id.rv_present);
        throw new AssertionError("no shown gift list");
    }
}

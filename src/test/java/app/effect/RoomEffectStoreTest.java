/*
 * Covers the room-effect store reached from the create-room form and from inside a hosted room.
 * openStore seeds a user with a diamond balance, signs in, opens CreateRoomActivity and walks Room
 * effects → Buy more. buy then opens an effect's detail, picks the 1-week plan and confirms it.
 * The tests check the outcome in the stub store's subscriptions, diamond balances and the user's
 * Effect_ID_Join, and in the views: status text, button titles, the auto-renew box, the wallet tab
 * and the low-balance prompt.
 */
package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.livekara.create.CreateRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import app.effect2.EffectManagerFragment;
import app.json.JoinRoomTest;
import app.json.RoomHostPhone;
import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RoomEffectStoreTest {

    /** From the room form's Room effects, the user opens the effect store (Buy more). */
    static FragmentActivity openStore(String email, String name, int diamonds) throws Exception {
        Store st = AppRun.server().store;
        // The balance is set right away, so each caller decides whether the purchase can succeed.
        // For example, 50 is enough and 2 is not.
        st.setDiamonds(st.addUser(email, "pw123", name).id, diamonds);
        Activity main = AppRun.signIn(email, "pw123");
        main.startActivity(new Intent(main, CreateRoomActivity.class));
        // The follow returns the CreateRoomActivity started from main. It is cast to
        // FragmentActivity so the tests can reach its fragment manager.
        FragmentActivity create = (FragmentActivity) AppRun.follow(main, 2000);
        // Buy more sits inside the Room effects panel, so the panel must be opened and left to
        // settle before that button can be clicked.
        create.findViewById(R.id.btn_room_effect).performClick();
        AppRun.follow(create, 2000);
        create.findViewById(R.id.effect_buy_more_btn).performClick();
        AppRun.follow(create, 2000);
        return create;
    }

    /** From the room form's effects, the user opens the store, picks Sparkle and the 1-week plan, and confirms. */
    static Activity buySparkle(String email, String name, int diamonds) throws Exception {
        return buy(openStore(email, name, diamonds), "Sparkle");
    }

    /** In the open store, the user picks the named effect and the 1-week plan, and confirms. */
    static Activity buy(Activity create, String effect) throws Exception {
        // Finds the store row whose text matches the effect name. On failure the assertion carries
        // a dump of the whole window.
        View row = RoomHostPhone.row(create.getWindow().getDecorView(), effect);
        assertNotNull(AppRun.describe(create.getWindow().getDecorView(), ""), row);
        row.performClick();
        AppRun.follow(create, 1500);
        // its detail, once the effect's content is in, offers Buy
        assertTrue(AppRun.describe(create.getWindow().getDecorView(), ""), create.findViewById(R.id.ok_button).isShown());
        assertEquals(create.getString(R.string.buy), ((TextView) create.findViewById(R.id.ok_title)).getText().toString());
        // Buy opens the plan dialog, and the latest shown dialog is taken as that dialog.
        create.findViewById(R.id.ok_button).performClick();
        AppRun.follow(create, 1000);
        AlertDialog plans = (AlertDialog) ShadowDialog.getLatestDialog();
        // The 1-week plan must be chosen before OK. Both clicks go to views inside the dialog, not
        // the activity.
        plans.findViewById(R.id.buy_1week).performClick();
        plans.findViewById(R.id.ok_button).performClick();
        // The longer wait lets the purchase request, its reply and any prompt that follows all
        // complete before callers make their checks.
        AppRun.follow(create, 3000);
        return create;
    }

    /** The store's back arrow closes the store, back to Room effects beneath it. */
    @Test
    public void storeBackReturnsToRoomEffects() throws Exception {
        // A zero balance is enough here, because this test only moves between screens.
        FragmentActivity create = openStore("fxback38@example.test", "Ivy", 0);
        FragmentManager fm = create.getSupportFragmentManager();
        ProfileTabTest.find(fm, EffectStoreFragment.class).getView().findViewById(R.id.btn_back).performClick();
        AppRun.follow(create, 1500);
        // After back, the store fragment must be removed from the manager and not just hidden,
        // while the effects fragment beneath it is shown again.
        assertNull(ProfileTabTest.find(fm, EffectStoreFragment.class));
        EffectManagerFragment effects = ProfileTabTest.find(fm, EffectManagerFragment.class);
        assertNotNull(AppRun.describe(create.getWindow().getDecorView(), ""), effects);
        assertTrue(effects.getView().isShown());
    }

    /** Buying a room effect with enough diamonds stores the subscription and takes its weekly price. */
    @Test
    public void buyRoomEffectWithDiamonds() throws Exception {
        // Starts with 50 diamonds. The 1-week Sparkle plan then leaves 45, which is checked below,
        // so the weekly price taken is 5.
        buySparkle("fxbuyer14@example.test", "Fay", 50);
        Store st = AppRun.server.store;
        Store.User fay = st.userByEmail("fxbuyer14@example.test");
        // Takes this user's first subscription, or null if there is none, so the assertNotNull
        // below reports a purchase that never happened.
        JsonObject sub = st.subscriptions.stream().filter(s -> s.get("User_ID").getAsLong() == fay.id).findFirst().orElse(null);
        assertNotNull(sub);
        assertEquals("Sparkle", sub.getAsJsonObject("Effect").get("Name").getAsString());
        // Subscripted_Type 1 is the value this test requires the 1-week plan to store.
        assertEquals(1, sub.get("Subscripted_Type").getAsInt());
        assertEquals(45, (int) st.num(fay.p, "Diamonds"));
    }

    /**
     * A bought effect is owned: the store says so and chooses it for her room entrances; "No effect" in Room effects
     * then clears it; the wallet's effects tab lists it.
     */
    @Test
    public void boughtEffectIsOwnedChosenAndInTheWallet() throws Exception {
        FragmentActivity create = (FragmentActivity) buySparkle("fxowner24@example.test", "Hana", 50);
        // After buying, the detail stays open. Its status reads owned, and the same ok button now
        // offers choose instead of buy.
        assertEquals(create.getString(R.string.effect_owned), ((TextView) create.findViewById(R.id.status)).getText().toString());
        assertTrue(create.findViewById(R.id.ok_button).isShown());
        assertEquals(create.getString(R.string.effect_choose), ((TextView) create.findViewById(R.id.ok_title)).getText().toString());
        create.findViewById(R.id.ok_button).performClick(); // choose
        AppRun.follow(create, 1500);
        Store st = AppRun.server.store;
        // Looks up Sparkle's id by name in the store's effect list so it can be compared with the
        // user's Effect_ID_Join.
        long sparkle = st.effects.stream().filter(e -> "Sparkle".equals(e.get("Name").getAsString())).findFirst().get().get("ID").getAsLong();
        assertEquals(sparkle, st.userByEmail("fxowner24@example.test").p.get("Effect_ID_Join").getAsLong());
        assertEquals(sparkle, AppConfig.getCurrentProfile().user.effectIdJoin); // what the room login sends
        FragmentManager fm = create.getSupportFragmentManager();
        ProfileTabTest.find(fm, EffectStoreFragment.class).getView().findViewById(R.id.btn_back).performClick();
        AppRun.follow(create, 1500);
        View none = AppRun.find(ProfileTabTest.find(fm, EffectManagerFragment.class).getView(), TextView.class,
                t -> create.getString(R.string.effect_no_effect).contentEquals(t.getText()));
        // Climbs from the text view up to the direct child of list1, so the click lands on the
        // list row rather than on the inner label.
        while (((View) none.getParent()).getId() != R.id.list1)
            none = (View) none.getParent();
        none.performClick();
        AppRun.follow(create, 1500);
        // Choosing No effect sets the join effect to 0, both on the server and in the current
        // profile.
        assertEquals(0, st.userByEmail("fxowner24@example.test").p.get("Effect_ID_Join").getAsLong());
        assertEquals(0, AppConfig.getCurrentProfile().user.effectIdJoin);
        // Builds the wallet activity with default_tab 3, which the test expects to be the effects
        // tab, and lets it load.
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class, new Intent(create, UserAssetActivity.class).putExtra("default_tab", 3)).setup().get(), 1500);
        String shown = AppRun.describe(assets.getWindow().getDecorView(), "");
        // The dump of the wallet's view tree is used both as the text to search and as the failure
        // message.
        assertTrue(shown, shown.contains("Sparkle"));
    }

    /** On the owned effect's detail a finger tap on the auto-renew box (not only on its words) sends the change; reopened, box and server agree. */
    @Test
    public void tapOnAutoRenewBoxChangesTheServer() throws Exception {
        FragmentActivity create = (FragmentActivity) buySparkle("fxrenew54@example.test", "Rena", 50);
        Store st = AppRun.server.store;
        long me = st.userByEmail("fxrenew54@example.test").id;
        JsonObject sub = st.subscriptions.stream().filter(s -> s.get("User_ID").getAsLong() == me).findFirst().get();
        // The starting value is read first so the test works whichever auto-renew default the
        // purchase stores.
        boolean before = sub.get("Is_Auto_Renewal").getAsBoolean();
        android.widget.CheckBox box = create.findViewById(R.id.cbAutoRenew);
        assertTrue(AppRun.describe(create.getWindow().getDecorView(), ""), box.isShown());
        assertEquals(before, box.isChecked());
        // A touch tap on the box, rather than performClick, checks that a finger on the box itself
        // sends the change.
        ProfileTabTest.tap(create, box);
        AppRun.follow(create, 1500);
        assertEquals(!before, sub.get("Is_Auto_Renewal").getAsBoolean());
        // The detail is closed and then reopened from its row, so the box's state is shown afresh
        // and must match the server.
        create.findViewById(R.id.cancel_button).performClick(); // close the detail
        AppRun.follow(create, 1500);
        RoomHostPhone.row(create.getWindow().getDecorView(), "Sparkle").performClick();
        AppRun.follow(create, 1500);
        assertEquals(!before, ((android.widget.CheckBox) create.findViewById(R.id.cbAutoRenew)).isChecked());
    }

    /** The host's room → More → Effects → the avatar-frame row's Buy more: the store lists a frame; its detail buys it. */
    @Test
    public void avatarFrameStoreBuysAFrame() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Frida", "");
        Store st = AppRun.server.store;
        // The copy keeps Sparkle's own entry unchanged while the new entry gets a fresh id, a new
        // name and Type 0.
        JsonObject frame = st.effects.get(0).deepCopy(); // Sparkle's prices, as an avatar frame without content
        frame.addProperty("ID", st.newId());
        frame.addProperty("Name", "Gold Frame");
        frame.addProperty("Type", 0);
        frame.remove("Content_SV");
        st.effects.add(frame);
        st.setDiamonds(host.owner.id, 50);
        FragmentActivity inRoom = (FragmentActivity) host.enter(AppRun.signIn(host.owner.email, "pw123"), null);
        JoinRoomTest.roomMenu(inRoom, R.id.btn_effect);
        RecyclerView rows = ProfileTabTest.find(inRoom.getSupportFragmentManager(), EffectManagerFragment.class).getView().findViewById(R.id.listView);
        // Row index 1 of the in-room effect list is taken as the avatar-frame row. Its Buy more
        // opens the store that holds Gold Frame.
        rows.getChildAt(1).findViewById(R.id.effect_buy_more_btn).performClick();
        AppRun.follow(inRoom, 2000);
        buy(inRoom, "Gold Frame");
        assertTrue(st.subscriptions.stream().anyMatch(s -> s.get("User_ID").getAsLong() == host.owner.id
                && s.getAsJsonObject("Effect").get("ID").equals(frame.get("ID"))));
        // The frame reuses Sparkle's prices, so it also takes 5 of the 50 diamonds.
        assertEquals(45, (int) st.num(host.owner.p, "Diamonds"));
    }

    /** With too few diamonds nothing is bought; the prompt offers the diamond store. */
    @Test
    public void shortBalanceOpensDiamondStore() throws Exception {
        // A balance of 2 is less than the 5 the plan costs, so the purchase must be refused.
        Activity create = buySparkle("fxshort14@example.test", "Gus", 2);
        Store st = AppRun.server.store;
        Store.User gus = st.userByEmail("fxshort14@example.test");
        assertTrue(st.subscriptions.stream().noneMatch(s -> s.get("User_ID").getAsLong() == gus.id));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's message must be the not-enough-diamonds string, and its positive button
        // leads to the diamond store.
        assertEquals(create.getString(R.string.error_effect_not_enough_diamonds), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity store = AppRun.follow(create, 1000);
        assertTrue(store.getClass().getName(), store instanceof PurchaseDiamondActivity);
    }
}

/*
 * Robolectric tests that drive the app's special-message flows against the in-process server
 * store: a received message is opened and answered, the list recovers from an offline start, and a
 * message composed from a profile reaches its receiver. The tests seed messages straight into the
 * store through `received`, open the list through `specialMessagesTab`, and then assert on both
 * the screens and the store's JSON objects, which the server updates in place. `AppRun.server()`
 * has to run before `AppRun.server.store` is read, because that field stays null until the
 * server's first start in the JVM.
 */
package app.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.user.UserAssetActivity;
import com.tortefen.mykara.sendspecialmess.CreateSpecialMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.asset.UserPresentFragment2;
import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import com.tortefen.mykara.profile.useractivities.UserProfileActivityTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class SpecialMessageReplyTest {

    @org.junit.Before
    public void newProcess() {
        // Clears the app's static state before each test, so a sign-in left over from an earlier
        // test cannot leak into the next one.
        v9.AppConfig.resetState();
    }

    /** A received special message, opened from the special-messages tab (default_tab 4), is shown; the reply typed under it reaches the server. */
    @Test
    public void replyToAReceivedMessage() throws Exception {
        // Starts the server on first use; later calls return the same instance, so the store may
        // still hold users and messages from earlier tests.
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User from = st.addUser("sm-from@example.test", "sm123", "Smfrom");
        Store.User to = st.addUser("sm-to@example.test", "sm123", "Smto");
        // The returned object is the one the store keeps, so the reply the server writes later can
        // be read back through `msg`.
        JsonObject msg = received(st, from, to, "Happy birthday, Smto!");
        RecyclerView list = specialMessagesTab(AppRun.signIn("sm-to@example.test", "sm123"));
        // `describe` skips hidden views, so this passes only if the sender's name is on a row that
        // is actually shown; the dump doubles as the failure message.
        assertTrue(AppRun.describe(list, ""), AppRun.describe(list, "").contains("Smfrom"));
        // Clicks the last row attached to the list; the tests rely on the newest seeded message
        // being laid out there.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // `follow` builds the activity the click started and returns it once the looper has run.
        Activity open = AppRun.follow((Activity) list.getContext(), 1500);
        assertTrue(open + "\n" + AppRun.describe(list, ""), open instanceof CreateSpecialMessageActivity);
        String shown = AppRun.describe(open.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("Happy birthday, Smto!"));
        // The reply link brings up the reply field, and `IME_ACTION_DONE` submits it the way the
        // keyboard's done key does.
        open.findViewById(R.id.tv_reply_special_mess).performClick();
        EditText reply = open.findViewById(R.id.edt_reply);
        reply.setText("Thank you!");
        reply.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives the request time to reach the server and the callback time to update the screen
        // before the assertions run.
        AppRun.follow(open, 1500);
        // Reads the store's own object, proving the server received the text and not only the
        // screen.
        assertEquals("Thank you!", msg.get("Reply_Message").getAsString());
        assertEquals("Thank you!", ((TextView) open.findViewById(R.id.tv_reply_message)).getText().toString());
    }

    /** Opened while the device is offline, the tab shows its offline view; back online, its retry lists the messages. */
    @Test
    public void retryAfterOpeningOfflineListsTheMessages() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        received(st, st.addUser("sm-off-from@example.test", "sm123", "Smofffrom"),
                st.addUser("sm-off-to@example.test", "sm123", "Smoffto"), "See you on stage, Smoffto!");
        Activity main = AppRun.signIn("sm-off-to@example.test", "sm123");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app sees the device as offline; the saved `NetworkInfo` is
        // put back later for the retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = specialMessagesTab(main);
        View page = list;
        // Walks up from the list to the first ancestor that holds the refresh button, which also
        // holds the offline view and the swipe-refresh layout.
        while (page.findViewById(R.id.btRefresh) == null)
            page = (View) page.getParent();
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_offline).getVisibility());

        // The connection has to be restored before the retry click, or the page would stay in its
        // offline state.
        shadowOf(cm).setActiveNetworkInfo(network);
        page.findViewById(R.id.btRefresh).performClick();
        AppRun.follow((Activity) list.getContext(), 1500);
        assertEquals(View.GONE, page.findViewById(R.id.view_offline).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.srf_user_present).getVisibility());
        assertTrue(AppRun.describe(list, ""), AppRun.describe(list, "").contains("Smofffrom"));
    }

    /** A seen special message from one user to another, stored on the server. */
    static JsonObject received(Store st, Store.User from, Store.User to, String text) {
        // Builds the message in the JSON shape the server serves; `effects.get(0)` needs at least
        // one effect in the store.
        JsonObject msg = new JsonObject();
        msg.addProperty("ID", st.newId());
        msg.add("Effect", st.effects.get(0));
        msg.add("Sender", st.userBrief(from.id));
        msg.add("Receiver", st.userBrief(to.id));
        msg.addProperty("Message", text);
        msg.addProperty("Is_Anonymous", false);
        msg.addProperty("Is_Seen", true);
        msg.addProperty("Created_Time", Store.time(Store.now()));
        // Appending to the store's list is what makes the message visible to the app's next
        // request.
        st.specialMessages.add(msg);
        return msg;
    }

    /** The assets screen at its special-messages tab (default_tab 4): its list. */
    static RecyclerView specialMessagesTab(Activity main) throws Exception {
        // Builds the assets activity directly from the signed-in screen with the tab extra, then
        // lets it load its data for up to 1.5 s of app time.
        Activity assets = AppRun.follow(Robolectric.buildActivity(UserAssetActivity.class,
                new Intent(main, UserAssetActivity.class).putExtra("default_tab", 4)).setup().get(), 1500);
        RecyclerView list = null;
        // The list belongs to a child fragment of the fragment tagged `userAssetFragment`; the
        // method returns null if no `UserPresentFragment2` is there, and the last one found if
        // there are several.
        for (Fragment f : ((FragmentActivity) assets).getSupportFragmentManager().findFragmentByTag("userAssetFragment").getChildFragmentManager().getFragments())
            if (f instanceof UserPresentFragment2)
                list = f.getView().findViewById(R.id.rv_present);
        return list;
    }

    /** A profile's special-message button: the message composed to her (blank text refused, then the paid confirmation) reaches her special messages. */
    @Test
    public void messageSentFromAProfileReachesTheReceiver() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User from = st.addUser("sm-send@example.test", "sm123", "Smsend");
        Store.User to = st.addUser("sm-get@example.test", "sm123", "Smget");
        // Starts the sender with 100 diamonds; the later check for 90 means the send cost 10.
        st.setDiamonds(from.id, 100);
        Activity screen = UserProfileActivityTest.openProfile(AppRun.signIn("sm-send@example.test", "sm123"), to.id);
        // Calls the fragment's click handler directly with the button as its argument.
        ProfileTabTest.find(((FragmentActivity) screen).getSupportFragmentManager(), ProfileFragment.class).onClick(screen.findViewById(R.id.btn_send_special_mess_to_friend));
        Activity compose = AppRun.follow(screen, 1500);
        assertTrue(compose + "", compose instanceof CreateSpecialMessageActivity);
        int before = st.specialMessages.size();
        compose.findViewById(R.id.btn_send_special_mess).performClick();
        AppRun.follow(compose, 500);
        // The first send had blank text, so the store's message count must be unchanged.
        assertEquals(before, st.specialMessages.size());
        ((EditText) compose.findViewById(R.id.edt_special_message)).setText("Sing with me, Smget!");
        compose.findViewById(R.id.btn_send_special_mess).performClick();
        AppRun.follow(compose, 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(compose, 1500);
        assertEquals(90, from.p.get("Diamonds").getAsInt());

        // Signs the sender out so the receiver can sign in on the same device.
        com.tortefen.mykara.chat.ChatConversationTest.signOut(compose); // Smget on this device
        RecyclerView list = specialMessagesTab(AppRun.signIn("sm-get@example.test", "sm123"));
        assertTrue(AppRun.describe(list, ""), AppRun.describe(list, "").contains("Smsend"));
    }
}

/*
 * Reaches room menus through the own profile's My rooms screen or the live rooms' My room tab, and
 * checks effects in the stub server's store. roomCall posts Room.php requests with the user's id
 * and token and requires reply code 1; the tests use it to create rooms. Where My rooms is used,
 * the visitor first enters and leaves the room in the app. The row's more button and the menu
 * icons, picked by tag, then lead to the friend finder or to reporting. inviteNow clicks a finder
 * row's invite button, and sent invites are counted among the store's notes.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.livekara.myroompage.MyRoomPageActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.avatar2.ProfileTabTest;
import app.flag.ReportEmailFragment;
import app.friends.FriendFinderFragment;
import app.json.RoomHostPhone;
import app.avatar2.ProfileFragment;
import stubs.server.Store;

/** The "more" menu of a room row in My rooms: inviting a follower sends the room invite. */
@RunWith(RobolectricTestRunner.class)
public class RoomShareMenuTest {
    /**
     * Only Number and String values are handled; any other type fails the String cast with
     * ClassCastException.
     */
    static JsonObject roomCall(Store.User user, int type, String key, Object value) throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("type", type);
        call.addProperty("u_id", user.id);
        call.addProperty("token", user.token);
        if (value instanceof Number)
            call.addProperty(key, (Number) value);
        else
            call.addProperty(key, (String) value);
        JsonObject reply = AppRun.server.call("Room.php", call);
        // The whole reply is the failure message, so a server error shows its body.
        assertEquals(reply.toString(), 1, reply.get("Code").getAsInt());
        return reply;
    }

    @Test
    public void inviteFriendFromRoomMenuSendsInvite() throws Exception {
        Store.User hana = ProfileTabTest.newUser("h9chana@example.test", "hana123", "Hana");
        Store.User milo = ProfileTabTest.newUser("h9cmilo@example.test", "milo123", "Milo");
        Store.User fern = ProfileTabTest.newUser("h9cfern@example.test", "fern123", "Fern Follower");
        Store st = AppRun.server.store;
        synchronized (st) {
            milo.p.addProperty("Exps", 1_000_000); // past the level that unlocks inviting
            // fern follows milo, which is what puts fern among those milo can invite.
            st.follow(fern.id, milo.id);
        }
        // hana owns the room, and its ID is read from the create reply's Result.
        long roomId = roomCall(hana, 1, "name", "H9C STAGE").get("Result").getAsJsonObject().get("ID").getAsLong();

        Activity main = ProfileTabTest.main("h9cmilo@example.test", "milo123");
        RoomHostPhone stage = new RoomHostPhone();
        stage.roomId = roomId;
        // enter's result goes straight to leave, so the visit is made and ended before My rooms is
        // opened.
        RoomHostPhone.leave(stage.enter(main, null), main); // Milo enters it in the app and leaves
        ProfileFragment profile = ProfileTabTest.ownProfile(main);
        profile.onClick(profile.getView().findViewById(R.id.btn_my_room));
        Activity rooms = AppRun.follow(main, 3000);
        assertEquals(MyRoomPageActivity.class, rooms.getClass());
        // The row is found by the room's name; a null fails with a text dump of the window.
        View row = RoomHostPhone.row(rooms.getWindow().getDecorView(), "H9C STAGE");
        assertNotNull(AppRun.describe(rooms.getWindow().getDecorView(), ""), row);
        row.findViewById(R.id.btn_room_more).performClick();
        AppRun.follow(rooms, 1000);
        // The menu icons share the image_view id and are told apart by their Integer tag. 15 is
        // the one clicked to invite, and isShown skips hidden ones.
        View invite = AppRun.find(rooms.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.image_view && Integer.valueOf(15).equals(v.getTag()) && v.isShown());
        assertNotNull(AppRun.describe(rooms.getWindow().getDecorView(), ""), invite);
        invite.performClick();
        AppRun.follow(rooms, 3000);

        FriendFinderFragment finder = ProfileTabTest.find(((FragmentActivity) rooms).getSupportFragmentManager(), FriendFinderFragment.class);
        assertNotNull(finder);
        inviteNow(finder, "Fern Follower");
        AppRun.follow(rooms, 3000);
        boolean sent = false;
        synchronized (st) {
            for (Store.Note n : st.notes)
                sent |= n.toUser == fern.id && n.fromUser == milo.id && n.type == 40 && n.message.contains("H9C STAGE");
        }
        assertTrue(sent);
    }

    /** The live rooms' My room tab: her room's Invite friends, Invite now sends the invite and closes the list back to the tab; its back arrow (or the device's back) closes it without one. */
    @Test
    public void inviteFromMyRoomTabClosesFinder() throws Exception {
        Store.User iris = ProfileTabTest.newUser("h9diris@example.test", "iris123", "Iris");
        Store.User fern = ProfileTabTest.newUser("h9dfern@example.test", "fern123", "Fern Fan");
        Store st = AppRun.server.store;
        synchronized (st) {
            iris.p.addProperty("Exps", 1_000_000);
            st.follow(fern.id, iris.id);
        }
        roomCall(iris, 1, "name", "H9D STAGE");
        FragmentActivity main = (FragmentActivity) ProfileTabTest.main("h9diris@example.test", "iris123");
        RecyclerView tab = RoomHostPhone.myRooms(main);
        main.onBackPressed(); // closes the launch banner over the main screen
        // She created one room, so row 0 is that room.
        tab.getChildAt(0).findViewById(R.id.invite).performClick();
        AppRun.follow(main, 3000);
        FriendFinderFragment finder = ProfileTabTest.find(main.getSupportFragmentManager(), FriendFinderFragment.class);
        inviteNow(finder, "Fern Fan");
        AppRun.follow(main, 3000);
        int sent = 0;
        synchronized (st) {
            for (Store.Note n : st.notes)
                sent += n.toUser == fern.id && n.fromUser == iris.id && n.type == 40 ? 1 : 0;
        }
        // Exactly one type-40 note from her to the follower, so the invite was sent once.
        assertEquals(1, sent);
        // The finder is gone, and the activity is still running with the tab shown.
        assertNull(ProfileTabTest.find(main.getSupportFragmentManager(), FriendFinderFragment.class));
        assertTrue(!main.isFinishing() && tab.isShown());
        tab.getChildAt(0).findViewById(R.id.invite).performClick();
        AppRun.follow(main, 3000);
        // The second opening is closed with the finder's own back arrow.
        ProfileTabTest.find(main.getSupportFragmentManager(), FriendFinderFragment.class).getView().findViewById(R.id.imgBack).performClick();
        AppRun.follow(main, 2000);
        assertNull(ProfileTabTest.find(main.getSupportFragmentManager(), FriendFinderFragment.class));
        // Every note from her to the follower, of any type, is subtracted from the one counted; 0
        // means closing with the back arrow sent nothing.
        synchronized (st) {
            for (Store.Note n : st.notes)
                sent -= n.toUser == fern.id && n.fromUser == iris.id ? 1 : 0;
        }
        assertEquals(0, sent);
        tab.getChildAt(0).findViewById(R.id.invite).performClick();
        AppRun.follow(main, 3000);
        // The third opening is closed with the device's back instead.
        main.onBackPressed(); // the device's back
        AppRun.follow(main, 2000);
        assertNull(ProfileTabTest.find(main.getSupportFragmentManager(), FriendFinderFragment.class));
        assertTrue(tab.isShown());
    }

    /** Another's room reported from its menu for "Inappropriate stream": the report form keeps the typed description over a switch to another app; recreated by the system (e.g. on rotation), it comes back as its bare page. */
    @Test
    public void roomReportFormOverAnAppSwitchAndARecreation() throws Exception {
        Store.User hana = ProfileTabTest.newUser("h9ehana@example.test", "hana123", "Hana");
        ProfileTabTest.newUser("h9emilo@example.test", "milo123", "Milo");
        RoomHostPhone stage = new RoomHostPhone();
        stage.roomId = roomCall(hana, 1, "name", "H9E STAGE").get("Result").getAsJsonObject().get("ID").getAsLong();
        Activity main = ProfileTabTest.main("h9emilo@example.test", "milo123");
        RoomHostPhone.leave(stage.enter(main, null), main); // Milo enters it in the app and leaves
        ProfileFragment profile = ProfileTabTest.ownProfile(main);
        profile.onClick(profile.getView().findViewById(R.id.btn_my_room));
        Activity rooms = AppRun.follow(main, 3000);
        RoomHostPhone.row(rooms.getWindow().getDecorView(), "H9E STAGE").findViewById(R.id.btn_room_more).performClick();
        AppRun.follow(rooms, 1000);
        // The menu icon tagged 4 leads to the report screen.
        AppRun.find(rooms.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.image_view && Integer.valueOf(4).equals(v.getTag()) && v.isShown()).performClick();
        Activity flag = AppRun.follow(rooms, 2000);
        AppRun.find(flag.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.rlItemReport && "Inappropriate stream".equals(((TextView) v.findViewById(R.id.tvItemReport)).getText().toString())).performClick();
        // The report form's intent is recorded by the shadow but not launched, so Robolectric
        // builds the ActivityFragmentCarrier from it and setup drives it to resumed.
        ActivityController<ActivityFragmentCarrier> c = Robolectric.buildActivity(ActivityFragmentCarrier.class, shadowOf(flag).getNextStartedActivity()).setup();
        AppRun.idle(300);
        assertEquals("Inappropriate stream", ((TextView) c.get().findViewById(R.id.txtSub)).getText().toString());
        TextView description = c.get().findViewById(R.id.txtDescrip);
        description.setText("Shouting at the singers");
        // Leaves and returns without destroying the activity, so the same TextView must keep its
        // text.
        c.pause().stop().restart().start().resume();
        assertEquals("Shouting at the singers", description.getText().toString());

        // recreate destroys and rebuilds the activity, after which only the fragment under
        // carrierFragment is checked, for its type.
        c.recreate();
        AppRun.idle(300);
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("carrierFragment") instanceof ReportEmailFragment);
    }

    /** Taps "Invite now" on the finder's row of the named user (the name shows with a trailing space). */
    static void inviteNow(FriendFinderFragment finder, String name) {
        // The first TextView whose trimmed text equals the name; a null fails with a text dump of
        // the finder.
        View row = AppRun.find(finder.getView(), TextView.class, t -> name.equals(t.getText().toString().trim()));
        assertNotNull(AppRun.describe(finder.getView(), ""), row);
        // Climbs to the list's direct child, the row, so the invite button is looked up only in
        // that row; with no list above, getParent stops being a View and the cast fails.
        while (!(row.getParent() instanceof android.widget.AbsListView))
            row = (View) row.getParent();
        row.findViewById(R.id.btn_invite).performClick();
    }
}

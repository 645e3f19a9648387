package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortefen.livekara.create.CreateRoomActivity;
import com.tortefen.livekara.create.CreateRoomFragment;
import com.tortefen.livekara.create.RoomCoverUploadTest;
import com.tortefen.livekara.liveroom.LiveRoomFragment;
import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import app.effect2.EffectManagerFragment;
import app.melmevan.MelmeVanFragment;
import stubs.server.Store;
import video.LiveStreamPlayer;

@RunWith(RobolectricTestRunner.class)
public class JoinRoomTest {
    RoomHostPhone host;

    /**
     * A locked room (its password sent as the app's form does) refuses a wrong password; the right one opens it, and Ben
     * and the host see each other. When he has left, his My room tab lists it among the rooms he joined.
     */
    @Test
    public void joinLockedRoom() throws Exception {
        host = RoomHostPhone.open("Hana", "1234");
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        Activity refused = host.enter(main, "9999");
        assertTrue(refused.getClass().getName(), !(refused instanceof MyRoomActivity));

        Activity inRoom = host.enter(main, "1234");
        assertTrue(inRoom instanceof MyRoomActivity);
        String members = ((TextView) inRoom.findViewById(R.id.tv_members)).getText().toString();
        assertTrue(members, members.contains("Hana"));
        assertTrue(host.hears("user_join", "\"Ben\""));
        // The host renames her room: Ben's room screen shows the new name.
        host.send("save_settings", "{\"ID\":" + host.roomId + ",\"Name\":\"HANA'S NIGHT ROOM\"}");
        AppRun.follow(inRoom, 1000);
        assertEquals("HANA'S NIGHT ROOM", ((TextView) inRoom.findViewById(R.id.tv_room_name)).getText().toString());
        // Ben leaves: the My room tab lists the room among his recently joined ones.
        RoomHostPhone.leave(inRoom, main);
        RecyclerView tab = RoomHostPhone.myRooms(main);
        assertNotNull(AppRun.describe(tab, ""), RoomHostPhone.row(tab, "HANA'S NIGHT ROOM"));
        host.close();
    }

    /**
     * A comment and a gift sent in the room reach the host and show in the room chat. A gift is paid: with 5 diamonds
     * Gia is refused the Golden Star (20) with the app's dialog; a Rose (1) is charged to her and credited to Iris.
     */
    @Test
    public void commentAndGiftInRoom() throws Exception {
        host = RoomHostPhone.open("Iris", "");
        Store st = AppRun.server.store;
        Store.User gia = st.addUser("gia14@example.test", "gia123", "Gia");
        st.setDiamonds(gia.id, 5);
        Activity inRoom = host.enter(AppRun.signIn("gia14@example.test", "gia123"), null);
        assertTrue(inRoom instanceof MyRoomActivity);
        ((EditText) inRoom.findViewById(R.id.edt_comment)).setText("Lovely voice!");
        inRoom.findViewById(R.id.btn_send_comment).performClick();
        AppRun.follow(inRoom, 1000);
        assertTrue(host.hears("send_comment", "Lovely voice!"));

        chooseGift(inRoom, "Golden Star");
        assertEquals(inRoom.getString(R.string.not_enough_diamond), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseGift(inRoom, "Rose");
        assertTrue(host.hears("send_gift", "\"peer_user_id\""));
        assertEquals(4, (int) st.num(gia.p, "Diamonds"));
        assertEquals(1, (int) st.num(host.owner.p, "Point_Received"));
        String chat = AppRun.describe(inRoom.findViewById(R.id.list_comments), "");
        assertTrue(chat, chat.contains("Lovely voice!") && chat.contains("Gia"));
        host.close();
    }

    /** Ben asks to be the MC from the room menu and the host hears it; when the host goes on air as MC, Ben's room plays her broadcast until his menu closes the player. */
    @Test
    public void mcBroadcastInRoom() throws Exception {
        host = RoomHostPhone.open("Vera", "");
        FragmentActivity inRoom = (FragmentActivity) host.enter(AppRun.signIn("ben@example.test", "ben123"), null);
        roomMenu(inRoom, R.id.become_mc);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mc_camera_off).performClick();
        assertTrue(host.hears("register_mc", "\"Ben\""));

        host.send("register_mc", "{\"ID\":" + host.roomId + "}");
        assertTrue(host.hears("_result", "stream_id"));
        String stream = JsonParser.parseString(host.heard).getAsJsonObject().getAsJsonArray("args").get(2).getAsJsonObject().get("stream_id").getAsString();
        AppRun.follow(inRoom, 1500);
        SurfaceView mc = inRoom.findViewById(R.id.mc_video_surface);
        assertEquals(View.VISIBLE, mc.getVisibility());
        shadowOf(mc).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.TRANSPARENT, 160, 120);
        AppRun.idle(300);
        LiveRoomFragment room = ProfileTabTest.find(inRoom.getSupportFragmentManager(), LiveRoomFragment.class);
        LiveStreamPlayer player = room.getMcLiveStreamPlayer();
        assertTrue(player.isPlaying());
        assertEquals(AppRun.server.store.roomSignalUrl + "/" + stream, player.getDataSource());

        roomMenu(inRoom, R.id.close_mc_player);
        assertNull(room.getMcLiveStreamPlayer());
        assertEquals(View.GONE, mc.getVisibility());
        host.close();
    }

    /**
     * Ben, accepted as the MC by the host, finds "MC off" on his room menu; a tap ends his MC: the members are told
     * the broadcast is off (their players close) and his menu offers "Be the MC" again.
     */
    @Test
    public void mcOffFromSheet() throws Exception {
        host = RoomHostPhone.open("Wren", "");
        RoomHostPhone kim = host.guest("Kim");
        FragmentActivity inRoom = (FragmentActivity) host.enter(AppRun.signIn("ben@example.test", "ben123"), null);
        roomMenu(inRoom, R.id.become_mc);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mc_camera_off).performClick();
        assertTrue(host.hears("register_mc", "\"Ben\""));
        String stream = JsonParser.parseString(host.heard).getAsJsonObject().getAsJsonArray("args").get(2).getAsJsonObject().get("stream_id").getAsString();
        host.send("approve_mc", "{\"ID\":" + host.roomId + ",\"stream_id\":\"" + stream + "\"}");
        assertTrue(kim.hears("has_mc_broadcasting", "\"broadcast_state\":true"));
        AppRun.follow(inRoom, 1000);

        inRoom.findViewById(R.id.btn_more).performClick();
        AppRun.idle(500);
        TextView mcItem = ShadowDialog.getLatestDialog().findViewById(R.id.become_mc_title);
        assertEquals(inRoom.getString(R.string.action_mc_off), mcItem.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.become_mc).performClick();
        AppRun.follow(inRoom, 1500);
        assertTrue(kim.hears("has_mc_broadcasting", "\"broadcast_state\":false"));
        inRoom.findViewById(R.id.btn_more).performClick();
        AppRun.idle(500);
        assertEquals(inRoom.getString(R.string.action_mc), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.become_mc_title)).getText().toString());
        kim.close();
        host.close();
    }

    /**
     * Right after creating her room, the host's room menu opens her room's settings (its form, whose saved changes reach
     * the server, a new name also her room screen), her effects and the room's news board. Settings → Delete, OK deletes
     * her room on the server and closes the room screen; then the live rooms' My room tab, which showed her room (also
     * after Hot → My room), and one opened anew hold no room of hers, only the button creating one.
     */
    @Test
    public void roomMenuScreens() throws Exception {
        Store st = AppRun.server().store;
        Store.User rhea = st.addUser("rhea23@example.test", "pw123", "Rhea");
        st.setDiamonds(rhea.id, 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = AppRun.signIn("rhea23@example.test", "pw123");
        RecyclerView tab = RoomHostPhone.myRooms(main);
        main.startActivity(new Intent(main, CreateRoomActivity.class));
        Activity create = AppRun.follow(main, 2000);
        RoomCoverUploadTest.pickCover(create, "rhea_cover.png");
        ((EditText) create.findViewById(R.id.edt_room_title)).setText("Rhea Room");
        ((EditText) create.findViewById(R.id.edt_room_description)).setText("Evening songs");
        create.findViewById(R.id.btn_create_new_room).performClick();
        AppRun.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        FragmentActivity inRoom = (FragmentActivity) AppRun.follow(create, 4000);

        roomMenu(inRoom, R.id.btn_setting);
        CreateRoomFragment form = ProfileTabTest.find(inRoom.getSupportFragmentManager(), CreateRoomFragment.class);
        assertEquals("RHEA ROOM", ((EditText) form.getView().findViewById(R.id.edt_room_title)).getText().toString());
        // A changed name, description and Check songs, saved (Save, OK), reach the server; the form closes back to the room.
        ((EditText) form.getView().findViewById(R.id.edt_room_title)).setText("Rhea Late Room");
        ((EditText) form.getView().findViewById(R.id.edt_room_description)).setText("Late songs");
        form.getView().findViewById(R.id.btn_switch_room_operate).performClick();
        form.getView().findViewById(R.id.btn_switch_verify_song).performClick();
        form.getView().findViewById(R.id.btn_create_new_room).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(inRoom, 1500);
        JsonObject saved = st.roomJson(st.openRoom(rhea.id));
        assertEquals("Late songs", saved.get("Description").getAsString());
        assertEquals("RHEA LATE ROOM", saved.get("Name").getAsString());
        assertEquals("RHEA LATE ROOM", ((TextView) inRoom.findViewById(R.id.tv_room_name)).getText().toString());
        assertTrue(saved.get("Is_Check_Song").getAsBoolean());
        assertNull(ProfileTabTest.find(inRoom.getSupportFragmentManager(), CreateRoomFragment.class));
        assertTrue(!inRoom.isFinishing());
        roomMenu(inRoom, R.id.btn_effect);
        assertNotNull(ProfileTabTest.find(inRoom.getSupportFragmentManager(), EffectManagerFragment.class));
        roomMenu(inRoom, R.id.btn_news_board);
        assertNotNull(ProfileTabTest.find(inRoom.getSupportFragmentManager(), MelmeVanFragment.class));

        inRoom.onBackPressed();
        AppRun.follow(inRoom, 1000);
        Store.Room room = st.openRoom(rhea.id);
        RoomHostPhone.backTo(main);
        assertEquals("RHEA LATE ROOM", ((TextView) tab.getChildAt(0).findViewById(R.id.tv_room_name)).getText().toString());
        roomMenu(inRoom, R.id.btn_setting);
        form = ProfileTabTest.find(inRoom.getSupportFragmentManager(), CreateRoomFragment.class);
        form.getView().findViewById(R.id.btn_delete_room).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(inRoom, 2000);
        assertEquals(2, st.roomJson(room).get("State").getAsInt());
        assertTrue(inRoom.isFinishing());
        RoomHostPhone.backTo(main);
        main.findViewById(R.id.tab_hot).performClick();
        main.findViewById(R.id.tab_myroom).performClick();
        AppRun.follow(main, 1000);
        assertNotNull(AppRun.describe(tab, ""), tab.getChildAt(0).findViewById(R.id.btn_create_new_room));
        assertNull(AppRun.describe(tab, ""), RoomHostPhone.row(tab, "RHEA LATE ROOM"));
        RecyclerView myRooms = RoomHostPhone.myRooms(main);
        assertNotNull(AppRun.describe(myRooms, ""), myRooms.getChildAt(0).findViewById(R.id.btn_create_new_room));
    }

    /** Opens the room's menu (More) and taps one of its items. */
    public static void roomMenu(Activity inRoom, int item) throws Exception {
        inRoom.findViewById(R.id.btn_more).performClick();
        AppRun.idle(500);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        AppRun.follow(inRoom, 1500);
    }

    /** The room's gift button lists the presents; the one with this name is chosen. */
    static void chooseGift(Activity inRoom, String name) throws Exception {
        inRoom.findViewById(R.id.btn_gift).performClick();
        AppRun.follow(inRoom, 1500);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                list.performItemClick(list.getChildAt(i), i, i);
        AppRun.follow(inRoom, 1500);
    }
}

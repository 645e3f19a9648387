package app.roommate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.json.RoomEntryManager;
import app.json.RoomHostPhone;
import app.liveroom.queue.QueueSongTest;
import app.model2.Room;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class RoommatePanelTest {

    /**
     * Ben's members panel lists the host; the host kicks Ben, whose room closes, and entering it
     * again is refused during the cooldown.
     */
    @Test
    public void membersPanelAndKick() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Lena", "");
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        Activity inRoom = host.enter(main, null);
        assertTrue(inRoom instanceof MyRoomActivity);

        inRoom.findViewById(R.id.btn_members).performClick();
        AppRun.follow(inRoom, 1500);
        String panel = AppRun.describe(inRoom.findViewById(R.id.panel_container), "");
        assertTrue(panel, panel.contains("Lena"));

        long ben = AppRun.server.store.userByEmail("ben@example.test").id;
        host.send("kick_user", "{\"ID\":" + host.roomId + ",\"User\":{\"ID\":" + ben + "}}");
        AppRun.follow(inRoom, 2000);
        assertTrue(inRoom.isFinishing());

        Room room = new Room();
        room.setId(host.roomId);
        RoomEntryManager.getInstance().joinRoom(room, main, null);
        Activity again = AppRun.follow(main, 300);
        assertTrue(again.getClass().getName(), !(again instanceof MyRoomActivity));
        String shown = AppRun.describe(main.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains(main.getString(R.string.you_have_been_kick_out_room)));
        host.close();
    }

    /** The host, signed in to the app in her own room, kicks a member from her members panel. */
    @Test
    public void hostKicksFromPanel() throws Exception {
        RoomHostPhone room = RoomHostPhone.open("Nora", "");
        room.close();
        Activity inRoom = room.enter(AppRun.signIn("nora14@example.test", "pw123"), null);
        assertTrue(inRoom instanceof MyRoomActivity);
        RoomHostPhone guest = room.guest("Pia");
        AppRun.follow(inRoom, 1500);

        kickFromPanel(inRoom, "Pia");
        assertTrue(guest.hears("kick_user", "\"Pia\""));
        guest.close();
    }

    /** A member the host kicks from her members panel leaves the panel. */
    @Test
    public void kickedMemberLeavesThePanel() throws Exception {
        RoomHostPhone room = RoomHostPhone.open("N70aHost", "");
        room.close();
        Activity inRoom = room.enter(AppRun.signIn("n70ahost14@example.test", "pw123"), null);
        RoomHostPhone guest = room.guest("N70aGuest");
        AppRun.follow(inRoom, 1500);

        kickFromPanel(inRoom, "N70aGuest");
        assertTrue(guest.hears("kick_user", "\"N70aGuest\""));
        View panel = inRoom.findViewById(R.id.panel_container);
        assertNull(AppRun.describe(panel, ""), AppRun.find(panel, TextView.class, t -> "N70aGuest".contentEquals(t.getText()) && AppRun.visibleUnder(panel, t)));
        guest.close();
    }

    /**
     * A moderator of the room (Room.php 18) who enters while the host is away runs it: the room is
     * told, he gets the song requests button and kicks a member from his panel.
     */
    @Test
    public void moderatorRunsRoomWhileHostAway() throws Exception {
        RoomHostPhone room = RoomHostPhone.open("Olga", "", "mod_enable", "1");
        room.close();
        Store.User ray = AppRun.server.store.addUser("ray14@example.test", "pw123", "Ray");
        AppRun.server.store.rooms.get(room.roomId).mods.add(ray.id);
        RoomHostPhone guest = room.guest("Sid");
        Activity inRoom = room.enter(AppRun.signIn("ray14@example.test", "pw123"), null);
        assertTrue(inRoom instanceof MyRoomActivity);
        assertTrue(guest.hears("moderator_changed", "\"Ray\""));
        assertTrue(inRoom.findViewById(R.id.btn_requests).isShown());

        kickFromPanel(inRoom, "Sid");
        assertTrue(guest.hears("kick_user", "\"Sid\""));
        guest.close();
    }

    /**
     * The host, back in her room while a moderator runs it, sees him on her singing screen and
     * removes him there (master_kick_mod): the room is told it has no moderator and his card goes.
     */
    @Test
    public void hostRemovesModeratorFromSingingScreen() throws Exception {
        RoomHostPhone room = RoomHostPhone.open("Tia", "", "mod_enable", "1", "song_reg_max", "2");
        room.close();
        RoomHostPhone mod = room.guest("Uma");
        AppRun.server.store.rooms.get(room.roomId).mods.add(mod.owner.id);
        mod.send("user_join", "{\"ID\":" + room.roomId + ",\"User\":{\"ID\":" + mod.owner.id + ",\"Username\":\"Uma\"}}");
        assertTrue(mod.hears("moderator_changed", "\"Uma\""));
        Activity inRoom = room.enter(AppRun.signIn("tia14@example.test", "pw123"), null);
        QueueSongTest.pickSong(inRoom, "Morning Light");
        AppRun.follow(inRoom, 6000);

        View modInfo = inRoom.findViewById(R.id.mod_info);
        assertTrue(AppRun.describe(inRoom.getWindow().getDecorView(), ""), modInfo != null && modInfo.isShown());
        assertEquals("Uma", ((TextView) modInfo.findViewById(R.id.mod_name)).getText().toString());
        modInfo.findViewById(R.id.btn_kick_mod).performClick();
        AppRun.follow(inRoom, 1500);
        assertTrue(mod.hears("moderator_changed", "\"ID\":0"));
        assertFalse(modInfo.isShown());
        mod.close();
    }

    /** Opens the members panel and kicks the member of this name, confirming. */
    static void kickFromPanel(Activity inRoom, String name) throws Exception {
        inRoom.findViewById(R.id.btn_members).performClick();
        AppRun.follow(inRoom, 1500);
        View member = memberCard(inRoom.findViewById(R.id.panel_container), name);
        assertTrue(AppRun.describe(inRoom.findViewById(R.id.panel_container), ""), member != null);
        member.findViewById(R.id.btn_kickout).performClick();
        AppRun.follow(inRoom, 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(inRoom, 1500);
    }

    /** The member's card (the view holding a kick button) showing this name. */
    static View memberCard(View v, String name) {
        TextView shown = AppRun.find(v, TextView.class, t -> name.contentEquals(t.getText()) && cardOf(t) != null);
        return shown == null ? null : cardOf(shown);
    }

    /** The first of v and its parents that holds a kick button, or null. */
    static View cardOf(View v) {
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent())
            if (p.findViewById(R.id.btn_kickout) != null)
                return p;
        return null;
    }
}

package app.roommate.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.json.RoomEntryManager;
import app.json.RoomHostPhone;
import app.model2.Room;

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
}

package app.melmevan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;

@RunWith(RobolectricTestRunner.class)
public class MelmeVanTest {

    /** In the live rooms list, a room's cover opens its news board, where Ben posts a message that stays listed. */
    @Test
    public void newsBoardFromRoomList() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Nell", "");
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        Activity found = RoomHostPhone.searchRooms(main, "NELL'S ROOM");
        View room = RoomHostPhone.row(found.getWindow().getDecorView(), "NELL'S ROOM");
        assertNotNull(room);
        room.findViewById(R.id.img_room_cover).performClick();
        found = AppRun.follow(found, 3000);
        MelmeVanFragment board = ProfileTabTest.find(((FragmentActivity) found).getSupportFragmentManager(), MelmeVanFragment.class);
        assertNotNull(AppRun.describe(found.getWindow().getDecorView(), ""), board);

        ((EditText) board.getView().findViewById(R.id.tvChatEdit)).setText("Open mic at eight");
        board.getView().findViewById(R.id.buttonSend).performClick();
        AppRun.follow(found, 3000);
        String shown = AppRun.describe(board.getView(), "");
        assertTrue(shown, shown.contains("Open mic at eight"));
        host.close();
    }
}

/*
 * Drives the signed-in app through two room news-board paths under Robolectric. One finds a room
 * hosted from a second phone through search, opens its board from the room cover and posts a
 * message that must then appear in the board's views. The other shows a message action sheet in a
 * bare FragmentActivity, recreates that activity and checks the sheet is gone. AppRun supplies
 * sign-in, waits and view dumps, and ProfileTabTest.find locates fragments by class.
 */
package app.melmevan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;
import app.model2.Room;
import app.roomlist.NewsActionSheet;
import kotlin.Unit;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MelmeVanTest {

    /** In the live rooms list, a room's cover opens its news board, where Ben posts a message that stays listed. */
    @Test
    public void newsBoardFromRoomList() throws Exception {
        // Opened before Ben signs in so that Nell's room is already hosted when the search runs;
        // it is closed at the end of the test.
        RoomHostPhone host = RoomHostPhone.open("Nell", "");
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        Activity found = RoomHostPhone.searchRooms(main, "NELL'S ROOM");
        View room = RoomHostPhone.row(found.getWindow().getDecorView(), "NELL'S ROOM");
        assertNotNull(room);
        room.findViewById(R.id.img_room_cover).performClick();
        found = AppRun.follow(found, 3000);
        MelmeVanFragment board = ProfileTabTest.find(((FragmentActivity) found).getSupportFragmentManager(), MelmeVanFragment.class);
        // The dump of the whole window is the failure message, so a missing board shows what was
        // on screen instead.
        assertNotNull(AppRun.describe(found.getWindow().getDecorView(), ""), board);

        ((EditText) board.getView().findViewById(R.id.tvChatEdit)).setText("Open mic at eight");
        board.getView().findViewById(R.id.buttonSend).performClick();
        AppRun.follow(found, 3000);
        String shown = AppRun.describe(board.getView(), "");
        assertTrue(shown, shown.contains("Open mic at eight"));
        host.close();
    }

    /** A message's menu, recreated by the system (its message not kept), closes itself. */
    @Test
    public void recreatedMessageMenuCloses() throws Exception {
        AppRun.signIn("ben@example.test", "ben123");
        Room room = new Room();
        room.host = AppConfig.getCurrentProfile().user;
        NewsMessage message = new NewsMessage();
        message.sender = room.host;
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The Kotlin callback must return Unit, hence Unit.INSTANCE; the sheet is added under the
        // tag "more", which the last assert looks up after the recreate.
        NewsActionSheet.Factory.create(message, room, (which, m) -> Unit.INSTANCE).show(c.get().getSupportFragmentManager(), "more");
        AppRun.idle(100);
        c.recreate();
        AppRun.idle(300);
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("more"));
    }
}

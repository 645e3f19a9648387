package app.json;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JoinRoomTest {
    RoomHostPhone host;

    /** A locked room refuses a wrong password; the right one opens it, and Ben and the host see each other. */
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
        host.close();
    }

    /** A comment and a gift sent in the room reach the host and show in Ben's room chat. */
    @Test
    public void commentAndGiftInRoom() throws Exception {
        host = RoomHostPhone.open("Iris", "");
        Activity inRoom = host.enter(AppRun.signIn("ben@example.test", "ben123"), null);
        assertTrue(inRoom instanceof MyRoomActivity);
        ((EditText) inRoom.findViewById(R.id.edt_comment)).setText("Lovely voice!");
        inRoom.findViewById(R.id.btn_send_comment).performClick();
        AppRun.follow(inRoom, 1000);
        assertTrue(host.hears("send_comment", "Lovely voice!"));

        inRoom.findViewById(R.id.btn_gift).performClick();
        AppRun.follow(inRoom, 1500);
        AlertDialog gifts = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = gifts.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.follow(inRoom, 1500);
        assertTrue(host.hears("send_gift", "\"peer_user_id\""));
        String chat = AppRun.describe(inRoom.findViewById(R.id.list_comments), "");
        assertTrue(chat, chat.contains("Lovely voice!") && chat.contains("Ben"));
        host.close();
    }
}

package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;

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

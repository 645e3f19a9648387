/*
 * Robolectric tests of renewing an expired live room from the My rooms tab. openExpiredRoom puts a
 * host's room into an expired state on the server store, sets her membership and diamonds, signs
 * her in, opens the expired row and accepts the renewal prompt priced at 100. Each test then reads
 * the dialog shown next and checks, in the store, whether the room is open and what her diamond
 * balance is.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class RoomRenewalTest {

    /** The host's room has run out; My rooms shows it expired, she opens it there and is asked to renew it. */
    static Activity openExpiredRoom(RoomHostPhone host, boolean member, int diamonds) throws Exception {
        // Closing her phone first waits, for at most 50 rounds of 200 ms, until the server no
        // longer has her in her room. The store edits below happen only after that.
        host.close();
        Store st = AppRun.server.store;
        host.owner.p.addProperty("Is_Subscripted", member);
        st.setDiamonds(host.owner.id, diamonds);
        // Setting Expired_Time 60 below Store.now() puts the expiry in the past, which the row
        // must show with its expired view.
        st.rooms.get(host.roomId).j.addProperty("Expired_Time", Store.now() - 60);
        Activity main = ProfileTabTest.main(host.owner.email, "pw123");
        // Row 0 of the My room list is the user's own room.
        View own = RoomHostPhone.myRooms(main).getChildAt(0);
        assertTrue(own.findViewById(R.id.view_room_expired).isShown());
        own.findViewById(R.id.btnJoin).performClick();
        AppRun.follow(main, 1500);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt quotes a price of 100. The callers' numbers follow from it: 150 − 100 leaves
        // 50, and 20 is short.
        assertEquals(main.getString(R.string.liveroom_expired_alert_mess, "100"), message(ask));
        // Following the main screen after OK lets the next dialog appear; callers read it as the
        // latest dialog.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(main, 2000);
        return main;
    }

    /** A member renews her expired room: the renewal is paid and the room is open again. */
    @Test
    public void memberRenewsExpiredRoom() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Rita", "");
        // As a member with 150 diamonds, she is charged the renewal of 100, so 50 are left.
        Activity main = openExpiredRoom(host, true, 150);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.liveroom_renew_succeded), message(done));
        Store st = AppRun.server.store;
        assertTrue(st.isOpen(st.rooms.get(host.roomId)));
        assertEquals(50, (int) st.num(host.owner.p, "Diamonds"));
    }

    /** A member short of the renewal's diamonds is told so; the room stays expired. */
    @Test
    public void renewalShortOfDiamonds() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Tara", "");
        // 20 diamonds are fewer than the 100 needed, so nothing is charged and the room stays
        // closed.
        Activity main = openExpiredRoom(host, true, 20);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlg_not_enough_diamond_msg), message(prompt));
        Store st = AppRun.server.store;
        assertTrue(!st.isOpen(st.rooms.get(host.roomId)));
        assertEquals(20, (int) st.num(host.owner.p, "Diamonds"));
    }

    /** Without membership the renewal is not sent; the host is asked to become a member. */
    @Test
    public void renewalNeedsMembership() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Sana", "");
        // With no membership, her 150 diamonds are enough but are never charged.
        Activity main = openExpiredRoom(host, false, 150);
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.upgrade_golden_menber_to_renewal_live_room), message(upgrade));
        Store st = AppRun.server.store;
        assertTrue(!st.isOpen(st.rooms.get(host.roomId)));
        assertEquals(150, (int) st.num(host.owner.p, "Diamonds"));
    }

    /**
     * The message is read from the standard android.R.id.message view of the dialog.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

package songrequest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.json.RoomHostPhone;

@RunWith(RobolectricTestRunner.class)
public class SongRequestFragmentTest {

    /**
     * The host, signed in to the app in her own room that checks songs, opens the song requests,
     * sees a guest's request and approves it: the guest's turn starts.
     */
    @Test
    public void hostApprovesRequestInApp() throws Exception {
        RoomHostPhone room = RoomHostPhone.open("Mira", "", "is_check_song", "1");
        room.close();
        Activity inRoom = room.enter(AppRun.signIn("mira14@example.test", "pw123"), null);
        assertTrue(inRoom instanceof MyRoomActivity);
        assertTrue(inRoom.findViewById(R.id.btn_requests).isShown());

        RoomHostPhone guest = room.guest("Otto");
        guest.send("turn_register", "{\"ID\":" + room.roomId + ",\"Song\":{\"ID\":1,\"Name\":\"Evening Rain\"}}");
        AppRun.follow(inRoom, 2000);
        inRoom.findViewById(R.id.btn_requests).performClick();
        AppRun.follow(inRoom, 1500);
        View request = RoomHostPhone.row(inRoom.getWindow().getDecorView(), "Evening Rain");
        assertNotNull(AppRun.describe(inRoom.getWindow().getDecorView(), ""), request);
        request.findViewById(R.id.btn_approve).performClick();
        AppRun.follow(inRoom, 1500);

        assertTrue(guest.hears("turn_approve", "\"Is_Accept\":true"));
        assertTrue(guest.hears("begin_your_turn", "Turn_ID"));
        guest.close();
    }
}

/*
 * Robolectric tests of a live room's song-request screen: a host approving a guest's request, and
 * the screen surviving recreation. RoomHostPhone opens a room with song checking switched on, and
 * the signed-in app then enters it. A second RoomHostPhone plays the guest: it sends turn_register
 * and then checks which messages the host's approval produces.
 */
package songrequest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.json.RoomHostPhone;
import v9.AppConfig;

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
        // This waits so that the request reaches the app before the request list is opened.
        AppRun.follow(inRoom, 2000);
        inRoom.findViewById(R.id.btn_requests).performClick();
        AppRun.follow(inRoom, 1500);
        View request = RoomHostPhone.row(inRoom.getWindow().getDecorView(), "Evening Rain");
        // On failure, the whole window is dumped to show what the list held instead.
        assertNotNull(AppRun.describe(inRoom.getWindow().getDecorView(), ""), request);
        request.findViewById(R.id.btn_approve).performClick();
        AppRun.follow(inRoom, 1500);

        // Approval reaches the guest as turn_approve with Is_Accept true, followed by
        // begin_your_turn carrying a Turn_ID.
        assertTrue(guest.hears("turn_approve", "\"Is_Accept\":true"));
        assertTrue(guest.hears("begin_your_turn", "Turn_ID"));
        guest.close();
    }

    /** The song requests, recreated by the system (the room's controller not kept), come back as their bare page. */
    @Test
    public void recreatedRequestsShowBarePage() throws Exception {
        RoomHostPhone room = RoomHostPhone.open("Rhea", "", "is_check_song", "1");
        room.close();
        Activity inRoom = room.enter(AppRun.signIn("rhea14@example.test", "pw123"), null);
        ActivityFragmentCarrier.launch(inRoom, SongRequestFragment.Companion.newInstance(AppConfig.getLiveRoomController()));
        // Robolectric records started intents without starting them, so the carrier activity is
        // built by hand from the intent that launch queued.
        ActivityController<ActivityFragmentCarrier> c = Robolectric.buildActivity(ActivityFragmentCarrier.class, shadowOf(inRoom).getNextStartedActivity()).setup();
        // This destroys and rebuilds the activity as a configuration change would, so the fragment
        // is restored by the fragment manager rather than by newInstance with the controller.
        c.recreate();
        AppRun.idle(300);
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("carrierFragment") instanceof SongRequestFragment);
    }
}

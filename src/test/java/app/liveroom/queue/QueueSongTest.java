package app.liveroom.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;

@RunWith(RobolectricTestRunner.class)
public class QueueSongTest {

    /**
     * Ben picks a song in a room whose host checks songs; the host approves it from her phone, Ben's
     * turn starts on his singing screen, and ending it tells the room.
     */
    @Test
    public void queueSongAndSingTurn() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Jade", "", "is_check_song", "1", "song_reg_max", "2");
        Activity inRoom = host.enter(AppRun.signIn("ben@example.test", "ben123"), null);
        assertTrue(inRoom instanceof MyRoomActivity);

        pickSong(inRoom, "Morning Light");
        AppRun.follow(inRoom, 6000);

        assertTrue(host.hears("turn_register", "Morning Light"));
        String turnId = com.google.gson.JsonParser.parseString(host.heard).getAsJsonObject()
                .getAsJsonArray("args").get(2).getAsJsonObject().get("ID").getAsString();
        // The queue ("Request a song") opened again closes on back, and is closed for the singing screen when the turn starts.
        FragmentManager screens = ((FragmentActivity) inRoom).getSupportFragmentManager();
        inRoom.findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 1000);
        inRoom.onBackPressed();
        AppRun.follow(inRoom, 1000);
        assertNull(ProfileTabTest.find(screens, OrderSongFragment.class));
        inRoom.findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 1000);
        host.send("turn_approve", "{\"ID\":" + host.roomId + ",\"Turn\":{\"ID\":\"" + turnId + "\"},\"Is_Accept\":1}");
        assertTrue(host.hears("turn_started", turnId));
        AppRun.follow(inRoom, 3000);

        ViewGroup singing = inRoom.findViewById(R.id.room_mode_container);
        assertEquals(View.VISIBLE, singing.getVisibility());
        assertTrue(singing.getChildCount() > 0);
        assertNull(ProfileTabTest.find(screens, OrderSongFragment.class));

        inRoom.findViewById(R.id.btn_end_turn).performClick();
        AppRun.follow(inRoom, 1000);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(inRoom, 2000);
        assertTrue(host.hears("turn_ended", turnId));
        host.close();
    }

    /**
     * In a room that allows selfies Ben chooses to sing with the camera: the turn goes to the room
     * as a selfie turn and, when it starts, his camera window shows over the room.
     */
    @Test
    public void selfieTurn() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Kira", "", "is_selfie", "1", "song_reg_max", "2");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity inRoom = host.enter(AppRun.signIn("ben@example.test", "ben123"), null);
        pickSong(inRoom, "Morning Light");
        AppRun.follow(inRoom, 1000);
        ListView choices = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
                choices = ((AlertDialog) d).getListView();
        assertEquals(inRoom.getString(R.string.g_sing_with_camera), ((TextView) choices.getChildAt(0)).getText().toString());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        AppRun.follow(inRoom, 6000);

        assertTrue(host.hears("turn_started", "\"Is_Selfie\":true"));
        AppRun.follow(inRoom, 3000);
        assertEquals(View.VISIBLE, inRoom.findViewById(R.id.frameSelfie).getVisibility());
        host.close();
    }

    /** Opens the room's song picker and taps sing on the song of this name. */
    public static void pickSong(Activity inRoom, String name) throws Exception {
        inRoom.findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 1000);
        inRoom.findViewById(R.id.btn_select_song).performClick();
        AppRun.follow(inRoom, 3000);
        View song = RoomHostPhone.row(inRoom.getWindow().getDecorView(), name);
        assertNotNull(AppRun.describe(inRoom.getWindow().getDecorView(), ""), song);
        song.findViewById(R.id.btn_sing).performClick();
    }
}

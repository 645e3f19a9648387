package app.roomlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.livekara.liveroom.MyRoomActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.json.RoomHostPhone;
import app.model2.Room;
import app.model2.UserProfile;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RoomListTest {

    /**
     * From the song book's live rooms, the room search finds an open room, not "temporarily closed" while its host is
     * in it; its row's enter button joins it
     * (the cover opens the room's news board instead). Its row counts who is in the room: 2 while Ben is in it, 1 when he has left.
     */
    @Test
    public void roomListOpensRoom() throws Exception {
        RoomHostPhone host = RoomHostPhone.open("Kira", "");
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        Activity found = RoomHostPhone.searchRooms(main, "KIRA'S ROOM");
        View room = RoomHostPhone.row(found.getWindow().getDecorView(), "KIRA'S ROOM");
        assertNotNull(AppRun.describe(found.getWindow().getDecorView(), ""), room);
        assertFalse(room.findViewById(R.id.view_room_temporarily_close).isShown()); // its host is in it (Is_Master_On)

        room.findViewById(R.id.buttonMelmevan).performClick();
        Activity inRoom = AppRun.follow(found, 4000);
        assertTrue(inRoom.getClass().getName(), inRoom instanceof MyRoomActivity);
        inRoom = AppRun.follow(inRoom, 3000);
        String members = ((TextView) inRoom.findViewById(R.id.tv_members)).getText().toString();
        assertTrue(members, members.contains("Kira"));
        assertTrue(host.hears("user_join", "\"Ben\""));
        assertEquals("2", joining(found));
        RoomHostPhone.leave(inRoom, found);
        assertEquals("1", joining(found));
        host.close();
    }

    /** A room list whose rows do nothing when tapped. */
    static RoomAdapter adapter() {
        return new RoomAdapter(new RoomAdapter.Listener() {
            public void onRoomShare(Room room) {}
            public void onAccountClick(UserProfile account) {}
            public void onRoomClick(Room room) {}
            public void onRoomEnter(Room room) {}
        });
    }

    /** Appending a page of two rooms tells the list of two inserted rows, after the rows it held. */
    @Test
    public void appendedPageIsReportedWhole() {
        RoomAdapter adapter = adapter();
        adapter.setRooms(Arrays.asList(new Room()));
        int[] inserted = new int[2];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] += itemCount;
            }
        });
        adapter.appendRooms(Arrays.asList(new Room(), new Room()));
        assertEquals(1, inserted[0]);
        assertEquals(2, inserted[1]);
    }

    /** The loading row after the rooms is drawn as a spinning loading row, not as a welcome cell. */
    @Test
    public void loadingRowShowsTheLoadingLayout() {
        RoomAdapter adapter = adapter();
        Room room = new Room();
        room.setId(7);
        adapter.setRooms(Arrays.asList(room));
        adapter.addLoadingItem();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1)).itemView;
        assertTrue(AppRun.describe(row, ""), ((ViewGroup) row).getChildAt(0) instanceof ProgressBar);
    }

    /** Rooms listed while no chat service exists (as after signing out): no host's online state is asked, and nothing throws. */
    @Test
    public void roomsListedWithoutChatService() {
        app.chat.FirebaseChatService.release();
        Room room = new Room();
        room.host = new UserProfile();
        adapter().setRooms(Arrays.asList(room));
    }

    /** The search screen searches again; its room row's count of who is in the room. */
    static String joining(Activity found) throws Exception {
        ((EditText) found.findViewById(R.id.edt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.follow(found, 2000);
        View room = RoomHostPhone.row(found.getWindow().getDecorView(), "KIRA'S ROOM");
        return ((TextView) room.findViewById(R.id.tv_count_joining)).getText().toString();
    }
}

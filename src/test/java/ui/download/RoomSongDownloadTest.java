package ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.json.RoomHostPhone;
import app.liveroom.queue.QueueSongTest;
import app.model2.Song;
import app.storage.MediaCache;
import app.zalsatra.SongActionListener;
import app.zalsatra.SongListAdapter;
import stubs.server.Store;

/** A song picked in a live room's song list (app.zalsatra) is downloaded first (DirectDownloadDialog). */
@RunWith(RobolectricTestRunner.class)
public class RoomSongDownloadTest {

    /** The download dialog shown for this song (it stays in the shown list once dismissed). */
    static Dialog downloadOf(String song) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.title);
            if (d.findViewById(R.id.cancel_button) != null && title != null && song.contentEquals(title.getText()))
                return d;
        }
        return null;
    }

    /** A room song list whose rows do nothing when tapped. */
    static SongListAdapter adapter() {
        return new SongListAdapter(new SongActionListener() {
            public void onRegisterSong(Song song) {}
            public void onSingSong(Song song) {}
        });
    }

    /** Songs added to the room's empty song list get the sing-with row at their head. */
    @Test
    public void songsAddedToAnEmptyListGetTheSingWithRowFirst() {
        SongListAdapter adapter = adapter();
        adapter.addSongs(Arrays.asList(new Song()));
        assertEquals(2, adapter.getItemViewType(0));
    }

    /** The list is told of the loading row added after the songs and of its removal. */
    @Test
    public void theLoadingRowIsReportedWhenAddedAndRemoved() {
        SongListAdapter adapter = adapter();
        adapter.addSongs(Arrays.asList(new Song()));
        int[] changes = {-1, -1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                changes[0] = positionStart;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                changes[1] = positionStart;
            }
        });
        int songs = adapter.getItemCount();
        adapter.addLoadingItem();
        adapter.removeLoadingItem();
        assertEquals(songs, changes[0]);
        assertEquals(songs, changes[1]);
    }

    @Test
    public void aPickedSongIsDownloadedBeforeItsTurnAndAnUnreachableOneIsReported() throws Exception {
        Store st = AppRun.server().store;
        long fresh = st.addSong("Fresh Song", "Tester");
        long lostId = st.addSong("Lost Song", "Tester", "http://127.0.0.1:9/lost_song.wav", st.mediaBase + "_lyrics.json", 20);
        // the most played songs head the room's list
        st.songs.get(fresh).addProperty("Play", 1e9);
        st.songs.get(lostId).addProperty("Play", 1e9 + 1);
        st.addUser("dlsinger@example.test", "dl123", "Dlsinger");
        RoomHostPhone host = RoomHostPhone.open("Dlhost", "", "song_reg_max", "2");
        Activity inRoom = host.enter(AppRun.signIn("dlsinger@example.test", "dl123"), null);
        inRoom.findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 1000);
        inRoom.findViewById(R.id.btn_select_song).performClick();
        AppRun.follow(inRoom, 3000);

        // a song whose source is on a host that cannot be reached: the dialog closes with the app's error, no turn
        View lost = RoomHostPhone.row(inRoom.getWindow().getDecorView(), "Lost Song");
        assertNotNull(AppRun.describe(inRoom.getWindow().getDecorView(), ""), lost);
        lost.findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 1000);
        Dialog failed = downloadOf("Lost Song");
        assertNotNull(failed);
        assertFalse(failed.isShowing());
        String error = inRoom.getString(R.string.server_error_common);
        String shown = AppRun.describe(inRoom.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains(error));
        assertFalse(shown, shown.contains("Lost Song - Dlsinger"));

        // a song the phone does not have yet: downloaded into the media cache, then its turn is registered
        String source = st.songs.get(fresh).get("Source").getAsString();
        RoomHostPhone.row(inRoom.getWindow().getDecorView(), "Fresh Song").findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 8000);
        assertNotNull(downloadOf("Fresh Song"));
        assertTrue(MediaCache.hasCachedFile(source));
        // the room (its host checks no songs) starts the turn at once
        assertEquals(inRoom.getString(R.string.room_turn_now, "Fresh Song - Dlsinger"), ((TextView) inRoom.findViewById(R.id.tv_queue)).getText().toString());
        host.close();
    }

    @Test
    public void aPickedVideoSongIsDownloadedAndBecomesATurn() throws Exception {
        Store st = AppRun.server().store;
        // the server's karaoke video song, at the head of the room's list
        com.google.gson.JsonObject clip = st.songs.values().stream().filter(s -> s.get("Source").getAsString().endsWith(".mp4")).findFirst().get();
        clip.addProperty("Play", 2e9);
        st.addUser("vidsinger@example.test", "vid123", "Vidsinger");
        RoomHostPhone host = RoomHostPhone.open("Vidhost", "", "song_reg_max", "2");
        Activity inRoom = host.enter(AppRun.signIn("vidsinger@example.test", "vid123"), null);
        QueueSongTest.pickSong(inRoom, "Video Star");
        AppRun.follow(inRoom, 8000);
        assertNotNull(downloadOf("Video Star"));
        assertTrue(MediaCache.hasCachedFile(clip.get("Source").getAsString()));
        assertEquals(inRoom.getString(R.string.room_turn_now, "Video Star - Vidsinger"), ((TextView) inRoom.findViewById(R.id.tv_queue)).getText().toString());
        host.close();
    }

    @Test
    public void theNewestRecentSongIsKeptWhenTheSongListReloadsTheRecents() throws Exception {
        AppRun.server().store.addUser("recsinger@example.test", "rec123", "Recsinger");
        RoomHostPhone host = RoomHostPhone.open("Rechost", "", "song_reg_max", "2");
        Activity inRoom = host.enter(AppRun.signIn("recsinger@example.test", "rec123"), null);
        // more songs played than the 100 kept, the newest last
        app.model2.SessionManager me = v9.AppConfig.getCurrentProfile();
        for (int i = 0; i <= 100; i++) {
            app.model2.Song played = new app.model2.Song();
            played.name = "Played " + i;
            played.source = "http://127.0.0.1:9/played_" + i + ".mp3";
            me.saveRecent(played);
        }
        // the room's song list reloads them from the file
        inRoom.findViewById(R.id.btn_sing).performClick();
        AppRun.follow(inRoom, 1000);
        inRoom.findViewById(R.id.btn_select_song).performClick();
        AppRun.follow(inRoom, 3000);
        assertEquals(100, me.getRecents().size());
        assertEquals("Played 100", me.getRecents().get(0).name);
        host.close();
    }
}

/*
 * Exercises the like check box on record rows in the home lists against the stub server's store.
 * Each test seeds users, a follow and a singer's record under the store's lock, signs in and opens
 * the feed. It finds the record's row by title through likeBox and then reads or clicks that row's
 * box. The record's likes map is the server-side check: a click must add or remove the signed-in
 * user's id. The first test unlikes from the top-records list, so the state must also carry over
 * between the two lists.
 */
package app.dialog2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.qualeno.HomeContentTest;
import stubs.server.Store;

/** The like box of a record row in the home lists (top records, feed) sends the like and the unlike. */
@RunWith(RobolectricTestRunner.class)
public class ToggleSongTaskTest {
    /** The like box of the shown row of this record. */
    static CheckBox likeBox(ListView list, String name) {
        // Only rows currently laid out as children of the ListView are searched, not every adapter
        // item, so a record outside the visible rows gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvFNamerecord);
            // Rows without a title view are skipped by the null check; contentEquals compares the
            // name against the CharSequence directly without converting it to a String first.
            if (title != null && name.contentEquals(title.getText()))
                return list.getChildAt(i).findViewById(R.id.ckFlike);
        }
        // Callers pass null into assertNotNull together with a text dump of the list, so a missing
        // row fails with the list's contents in the message.
        return null;
    }

    /** Liking in the feed stores the like; unticking the same record on the popular page takes it back. */
    @Test
    public void likeFromFeedUnlikeFromTopRecords() throws Exception {
        Store.User vic = ProfileTabTest.newUser("h9cvic@example.test", "vic123", "Vic");
        Store.User singer = ProfileTabTest.newUser("h9csinger@example.test", "sing123", "Sola");
        Store st = AppRun.server.store;
        Store.Rec rec;
        // The store is shared with the stub server, so the follow, song and record are created
        // while holding its lock.
        synchronized (st) {
            st.follow(vic.id, singer.id);
            rec = st.addRecord(singer.id, st.addSong("Toggle Tune", "Flip"), "Toggle Tune", "http://media.example/toggle.m4a");
            // The very high play count is what lets this record rank onto page 0 of the
            // top-records list, which the test reads below.
            rec.plays = 50_000_000;
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("h9cvic@example.test", "vic123");

        ListView feed = HomeContentTest.open(main, R.id.imgFeed).getView().findViewById(R.id.pullloadlistview);
        CheckBox like = likeBox(feed, "Toggle Tune");
        assertNotNull(AppRun.describe(feed, ""), like);
        assertFalse(like.isChecked());
        like.performClick();
        // Gives the like request and its reply time to run before the store and the row are
        // checked.
        AppRun.follow(main, 2000);
        assertTrue(rec.likes.containsKey(vic.id));
        // The box is looked up again rather than reused, because the list may rebind its rows
        // after the reply.
        assertTrue(likeBox(feed, "Toggle Tune").isChecked());

        // Opens the top-records tab and takes its page 0. The box found there must already show
        // the like made from the feed.
        ListView popular = HomeContentTest.page(main, HomeContentTest.open(main, R.id.imgTopRecord), 0);
        like = likeBox(popular, "Toggle Tune");
        assertNotNull(AppRun.describe(popular, ""), like);
        assertTrue(like.isChecked());
        like.performClick();
        // Waits again so the unlike has reached the store before the likes map is checked.
        AppRun.follow(main, 2000);
        assertFalse(rec.likes.containsKey(vic.id));
        assertFalse(likeBox(popular, "Toggle Tune").isChecked());
    }

    /** A record the user liked before shows its like box ticked in the feed. */
    @Test
    public void aLikedRecordShowsTickedInTheFeed() throws Exception {
        Store.User fan = ProfileTabTest.newUser("h9cfan@example.test", "fan123", "Fan");
        Store.User singer = ProfileTabTest.newUser("h9csinger2@example.test", "sing123", "Solo");
        Store st = AppRun.server.store;
        synchronized (st) {
            st.follow(fan.id, singer.id);
            // The like is written straight into the record's likes map before sign-in, so a ticked
            // box can only come from data the server sends with the feed.
            st.addRecord(singer.id, st.addSong("Liked Tune", "Flip"), "Liked Tune", "http://media.example/liked.m4a").likes.put(fan.id, Store.now());
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("h9cfan@example.test", "fan123");
        ListView feed = HomeContentTest.open(main, R.id.imgFeed).getView().findViewById(R.id.pullloadlistview);
        CheckBox like = likeBox(feed, "Liked Tune");
        assertNotNull(AppRun.describe(feed, ""), like);
        assertTrue(like.isChecked());
    }
}

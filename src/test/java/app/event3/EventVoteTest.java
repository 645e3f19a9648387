/*
 * Robolectric test of voting: it adds a contest holding one of anna's records, opens it as ben
 * through EventRegisterTest.openEvent, and reads the stub store's votes and voted maps after each
 * of two vote clicks.
 */
package app.event3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class EventVoteTest {
    /** Vote counts one vote for another singer's entry; past the event's Vote_Max the server refuses. */
    @Test
    public void voteForEntryUpToLimit() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.Event ev = st.addEvent("Summer Duel", true, 1);
        long anna = st.userByEmail("anna@example.test").id;
        // Takes any record of anna's; get() throws if she has none.
        Store.Rec entry = st.records.values().stream().filter(r -> r.userId == anna).findFirst().get();
        ev.records.add(entry.id);

        Activity detail = EventRegisterTest.openEvent("ben@example.test", "ben123", "Summer Duel");
        detail.findViewById(R.id.btnVote).performClick();
        AppRun.idle(1500);
        assertEquals(1, (int) ev.votes.getOrDefault(entry.id, 0));
        // A counted vote also starts PlayerActivity.
        android.content.Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.tortefen.mykara.recorder.PlayerActivity.class.getName(), player.getComponent().getClassName());

        // The second vote leaves both the entry's count and Ben's voted total at 1.
        detail.findViewById(R.id.btnVote).performClick();
        AppRun.idle(1500);
        assertEquals(1, (int) ev.votes.getOrDefault(entry.id, 0));
        assertEquals(1, (int) ev.voted.get(st.userByEmail("ben@example.test").id));
    }
}

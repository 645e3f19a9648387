package app.event3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.notifications.ActivityEventDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Event;
import app.model2.ServerApi2;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class EventVoteTest {
    /** Signs in, gets the named contest from the app's event list and opens its detail screen. */
    static Activity openEvent(String email, String password, String name) throws Exception {
        Activity main = AppRun.signIn(email, password);
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        Event ev = events.get().stream().filter(e -> name.equals(e.name)).findFirst().orElse(null);
        assertNotNull(ev);
        ActivityEventDetail.start(ev, false, main);
        return AppRun.follow(main, 3000);
    }

    /** Lets the looper and the app's threads run without following started activities (the player). */
    static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Vote counts one vote for another singer's entry; past the event's Vote_Max the server refuses. */
    @Test
    public void voteForEntryUpToLimit() throws Exception {
        AppRun.launch();
        Store st = AppRun.server.store;
        Store.Event ev = st.addEvent("Summer Duel", true, 1);
        long anna = st.userByEmail("anna@example.test").id;
        Store.Rec entry = st.records.values().stream().filter(r -> r.userId == anna).findFirst().get();
        ev.records.add(entry.id);

        Activity detail = openEvent("ben@example.test", "ben123", "Summer Duel");
        detail.findViewById(R.id.btnVote).performClick();
        settle(1500);
        assertEquals(1, (int) ev.votes.getOrDefault(entry.id, 0));
        android.content.Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.tortefen.mykara.recorder.PlayerActivity.class.getName(), player.getComponent().getClassName());

        detail.findViewById(R.id.btnVote).performClick();
        settle(1500);
        assertEquals(1, (int) ev.votes.getOrDefault(entry.id, 0));
        assertEquals(1, (int) ev.voted.get(st.userByEmail("ben@example.test").id));
    }
}

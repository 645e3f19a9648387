package app.event2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.eventroom.EventRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Event;
import app.model2.ServerApi2;

@RunWith(RobolectricTestRunner.class)
public class EventRoomTest {
    /** The seeded (old-style) contest opens the event room; its vote button opens the vote page. */
    @Test
    public void eventRoomOpensAndVotePageShows() throws Exception {
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        Event ev = events.get().stream().filter(e -> "Spring Singing Contest".equals(e.name)).findFirst().orElse(null);
        assertNotNull(ev);
        EventRoomActivity.Companion.openEvent(main, ev, false);
        Activity room = AppRun.follow(main, 3000);
        assertTrue(room instanceof EventRoomActivity);
        room.findViewById(com.tortefen.mykara.R.id.btn_vote).performClick();
        AppRun.follow(room, 2000);
        VoteFragment vote = null;
        for (Fragment f : ((FragmentActivity) room).getSupportFragmentManager().getFragments())
            if (f instanceof VoteFragment) vote = (VoteFragment) f;
        assertNotNull(vote);
        WebView web = vote.getView().findViewById(com.tortefen.mykara.R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/vote.php"));
    }
}

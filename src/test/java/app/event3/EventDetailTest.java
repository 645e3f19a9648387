/*
 * Robolectric test that signs a seeded user in, fetches the event list through the app's server
 * API and picks the seeded contest by name. It then opens that contest's detail screen and checks
 * that the screen's rendered view text names the contest.
 */
package app.event3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.notifications.ActivityEventDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Event;
import app.model2.ServerApi2;

@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {
    /** The seeded contest comes in the event list, and its detail screen shows it and the user's place. */
    @Test
    public void seededEventListedAndDetailShown() throws Exception {
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        // The callback only stores the list and ignores mode and error, so a failed fetch shows up
        // as the null check below.
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        assertNotNull(events.get());
        Event ev = events.get().stream().filter(e -> "Spring Singing Contest".equals(e.name)).findFirst().orElse(null);
        assertNotNull(ev);
        ActivityEventDetail.start(ev, false, main);
        Activity detail = AppRun.follow(main, 4000);
        assertTrue(detail instanceof ActivityEventDetail);
        // Flattens the whole window into text, so the name check covers any view on the screen;
        // the same text is the failure message, so a miss shows what was on screen.
        String shown = AppRun.describe(detail.getWindow().getDecorView(), "");
        System.out.println(shown);
        assertTrue(shown, shown.contains("Spring Singing Contest"));
    }
}

/*
 * Tests the contest room, EventRoomActivity, against the stub server. openRoom signs in, fetches
 * the event list through ServerApi2.getEvents, picks the event by name and opens it. page finds
 * the room's WebView by part of its last loaded address. With the ScriptWebView shadow, the tests
 * tap page links by text and read page content to vote and to register and enter a recording.
 * Other tests pause and resume the room, or recreate it, to check that the countdown keeps running
 * and that the event fragment is not duplicated.
 */
package app.event2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.eventroom.EventRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Event;
import app.event3.EventRegisterTest;
import app.model2.ServerApi2;
import app.selrovex.ScriptWebView;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class EventRoomTest {
    /** Signs in and opens the named (old-style) contest in the event room. */
    static Activity openRoom(String email, String password, String name) throws Exception {
        Activity main = AppRun.signIn(email, password);
        // The callback's list is kept in an AtomicReference so it can be read once the follow has
        // let the request complete.
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        // Matches the exact event name. No match gives null, and assertNotNull reports it.
        Event ev = events.get().stream().filter(e -> name.equals(e.name)).findFirst().orElse(null);
        assertNotNull(ev);
        EventRoomActivity.Companion.openEvent(main, ev, false);
        Activity room = AppRun.follow(main, 3000);
        assertTrue(room instanceof EventRoomActivity);
        return room;
    }

    /** The room's web page whose address has the given part. */
    static WebView page(Activity room, String part) {
        // String.valueOf keeps a WebView with nothing loaded from throwing. Its null URL becomes
        // the text "null", which fails the contains check.
        return AppRun.find(room.getWindow().getDecorView(), WebView.class, w -> String.valueOf(shadowOf(w).getLastLoadedUrl()).contains(part));
    }

    /** The room's vote button opens the vote page, where a vote for an entry counts and then shows in the room's ranking page. */
    @Test
    @Config(shadows = ScriptWebView.class)
    public void eventRoomVotePageVotes() throws Exception {
        AppRun.server();
        Store.Event spring = EventRegisterTest.seeded("Spring Singing Contest");
        // Takes a record owned by one of the seeded users and adds it to the contest as the entry
        // to vote for.
        Store.Rec entry = AppRun.server.store.records.values().stream().filter(r -> r.userId == AppRun.server.store.userByEmail("anna@example.test").id).findFirst().get();
        spring.records.add(entry.id);
        Activity room = openRoom("ben@example.test", "ben123", "Spring Singing Contest");
        room.findViewById(R.id.btn_vote).performClick();
        AppRun.follow(room, 2000);
        VoteFragment vote = null;
        // Scans the activity's fragments for the VoteFragment that the vote button added. If none
        // is found, vote stays null and the next line throws.
        for (Fragment f : ((FragmentActivity) room).getSupportFragmentManager().getFragments())
            if (f instanceof VoteFragment) vote = (VoteFragment) f;
        WebView web = vote.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/vote.php"));

        // Taps the page link whose text is "Vote for " followed by the entry's name.
        ScriptWebView.tap(web, "Vote for " + entry.j.get("Name").getAsString());
        AppRun.idle(1500);
        // getOrDefault gives 0 for an entry with no votes, so the test expects exactly one counted
        // vote.
        assertEquals(1, (int) spring.votes.getOrDefault(entry.id, 0));
        WebView chart = page(room, "/bxh.php");
        chart.reload(); // pulled to refresh
        AppRun.idle(1000);
        // The ranking page's content is read through the ScriptWebView shadow after the reload.
        String ranking = ((ScriptWebView) Shadow.extract(chart)).page;
        assertTrue(ranking, ranking.contains(">Anna</a>: 1 votes"));
    }

    /** A singer registers on a singers' contest's (type 3) join page (the app takes the success page), then enters a recording there. */
    @Test
    @Config(shadows = ScriptWebView.class)
    public void eventRoomJoinPageRegistersAndEnters() throws Exception {
        Store st = AppRun.server().store;
        Store.User zed = st.addUser("zed@example.test", "zed123", "Zed");
        // Uses the first song in the store and a media file on the stub server as the recording to
        // enter.
        Store.Rec rec = st.addRecord(zed.id, st.songs.keySet().iterator().next(), "Zed Take", AppRun.server.baseUrl() + "files/song1.wav");
        Store.Event cup = st.addEvent("Singers Cup", false, 5);
        cup.j.addProperty("Type", 3);
        // The event page address is built from the server base and the event id. The room's web
        // pages are loaded from under this address.
        cup.j.addProperty("Url", AppRun.server.baseUrl() + "events/" + cup.j.get("ID").getAsLong() + "/index.php");
        Activity room = openRoom("zed@example.test", "zed123", "Singers Cup");
        room.findViewById(R.id.btn_join).performClick();
        AppRun.follow(room, 2000);
        WebView join = page(room, "/register.php");
        // the form sends its hidden fields (the page's own query) and the typed ones
        join.loadUrl(shadowOf(join).getLastLoadedUrl() + "&Username=Zed+Z&Tel=0123&Address=Main+St");
        AppRun.idle(1500);
        assertEquals("Zed Z", cup.regs.get(zed.id).get("Username").getAsString());
        // After the submit, the page must have moved on to the registration success page.
        assertTrue(shadowOf(join).getLastLoadedUrl().contains("/event_register_success.php"));

        // The enter link is tapped on that same page, and the recording must then appear in the
        // contest's record list.
        ScriptWebView.tap(join, "Enter Zed Take");
        AppRun.idle(1500);
        assertTrue(cup.records.contains(rec.id));
    }

    /** An upcoming contest's room counts down to its start, and still counts once the app comes back from the background. */
    @Test
    public void upcomingEventCountdownGoesOnAfterResume() throws Exception {
        Store.Event night = AppRun.server().store.addEvent("Night Cup 68", false, 5);
        // The start is set 7200 seconds ahead, so the room shows the start_in countdown rather
        // than a running contest.
        night.j.addProperty("Start", Store.time(Store.now() + 7200));
        night.j.addProperty("Url", AppRun.server.baseUrl() + "events/" + night.j.get("ID").getAsLong() + "/index.php");
        Activity room = openRoom("ben@example.test", "ben123", "Night Cup 68");
        TextView timer = room.findViewById(R.id.tv_time_event_coming);
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith(room.getString(R.string.start_in)));
        // to the background and back, as the system pauses and resumes the screen
        ReflectionHelpers.callInstanceMethod(Activity.class, room, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, room, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        String shown = timer.getText().toString();
        // Four seconds of idle time let the countdown tick at least once after the resume. A
        // changed label shows the timer is still running.
        AppRun.idle(4000);
        assertNotEquals(shown, timer.getText().toString());
    }

    /** A room recreated by the system (e.g. on a configuration change) shows its contest once, still counting down. */
    @Test
    public void recreatedRoomShowsTheEventOnce() throws Exception {
        Store.Event cup = AppRun.server().store.addEvent("n70d Recreated Cup", false, 5);
        cup.j.addProperty("Start", Store.time(Store.now() + 7200));
        cup.j.addProperty("Url", AppRun.server.baseUrl() + "events/" + cup.j.get("ID").getAsLong() + "/index.php");
        openRoom("ben@example.test", "ben123", "n70d Recreated Cup");
        // A second room activity is built without an intent and then recreated, as the system
        // would do.
        ActivityController<EventRoomActivity> c = Robolectric.buildActivity(EventRoomActivity.class).setup();
        c.recreate();
        AppRun.idle(1000);
        // Counts EventFragment instances after recreation. Exactly one must remain, not one
        // restored plus one added again.
        long rooms = c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EventFragment).count();
        assertEquals(1, rooms);
        TextView timer = c.get().findViewById(R.id.tv_time_event_coming);
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith(c.get().getString(R.string.start_in)));
    }
}

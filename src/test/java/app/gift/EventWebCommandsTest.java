/*
 * Robolectric tests of the new-style contest screen, where an event opens as a web page whose
 * links drive native actions. newStyle seeds such an event in the stub server's store. Each test
 * signs in, fetches the event list through ServerApi2.getEvents, opens the matching event through
 * EventRoomActivity, and taps page links through the ScriptWebView shadow. Results are checked in
 * the store (votes, entered records) and on screen (fragments and notices). enter is shared by the
 * entry steps: it taps the page link, clicks the named row in the recording picker and returns the
 * picker.
 */
package app.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.event3.EventRegisterFragment;
import app.model2.Event;
import app.model2.ServerApi2;
import app.selrovex.ScriptWebView;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class EventWebCommandsTest {
    /** A new-style contest of the server, its page at events/<id>/index.php. */
    public static Store.Event newStyle(String name) throws Exception {
        // The two properties added to the event's JSON mark it new-style and point its Url at the
        // stub server's events/<id>/index.php, using the ID the store assigned.
        Store.Event ev = AppRun.server().store.addEvent(name, true, 3);
        ev.j.addProperty("Is_New_Style", true);
        ev.j.addProperty("Url", AppRun.server.baseUrl() + "events/" + ev.j.get("ID").getAsLong() + "/index.php");
        return ev;
    }

    /** A new-style contest opens its web page; the page's vote link counts a vote, its register link opens the form. */
    @Test
    @Config(shadows = ScriptWebView.class)
    public void newStyleEventPageCommands() throws Exception {
        Store.Event gala = newStyle("Autumn Gala");
        Store st = AppRun.server.store;
        // The first of Anna's records in the store becomes the gala's entry, so Ben has something
        // to vote on; get throws if she has none.
        Store.Rec entry = st.records.values().stream().filter(r -> r.userId == st.userByEmail("anna@example.test").id).findFirst().get();
        gala.records.add(entry.id);

        Activity main = AppRun.signIn("ben@example.test", "ben123");
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        // getEvents answers through a callback, so the list is published through an
        // AtomicReference and is read only after AppRun.follow has given the request time to
        // finish.
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        Event ev = events.get().stream().filter(e -> "Autumn Gala".equals(e.name)).findFirst().get();
        EventRoomActivity.Companion.openEvent(main, ev, false);
        Activity web = AppRun.follow(main, 3000);
        assertTrue(web instanceof ActivityEventWeb);
        WebView page = web.findViewById(R.id.webView);
        // The loaded URL is the assert message, so a failure shows which page the WebView opened.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/index.php"));

        ScriptWebView.tap(page, "Vote");
        AppRun.follow(web, 1500);
        // One tap must count exactly one vote for the entry; getOrDefault makes a missing key read
        // as 0, so the assert fails instead of throwing.
        assertEquals(1, (int) gala.votes.getOrDefault(entry.id, 0));

        ScriptWebView.tap(page, "Register");
        AppRun.follow(web, 1500);
        boolean form = false;
        // The register form is a fragment added to the web activity, so every fragment in its
        // manager is checked rather than a new activity.
        for (Fragment f : ((FragmentActivity) web).getSupportFragmentManager().getFragments())
            form |= f instanceof EventRegisterFragment;
        assertTrue(form);
    }

    /**
     * Registering on the new-style page, then "Enter a recording": the picker lists her recordings and the one tapped becomes her entry;
     * entering another one puts it in its place, and entering that one again is refused.
     */
    @Test
    @Config(shadows = ScriptWebView.class)
    public void registerThenEnterRecordingOnNewStylePage() throws Exception {
        Store.Event maple = newStyle("Maple Gala");
        Store st = AppRun.server.store;
        Store.User gil = st.addUser("gil28@example.test", "gil123", "Gil");
        // Both recordings use the first song in the store and the stub server's song1.wav; only
        // their titles, which the picker rows are matched by, differ.
        Store.Rec rec = st.addRecord(gil.id, st.songs.keySet().iterator().next(), "Gil Entry", AppRun.server.baseUrl() + "files/song1.wav");
        Store.Rec second = st.addRecord(gil.id, st.songs.keySet().iterator().next(), "Gil Second", AppRun.server.baseUrl() + "files/song1.wav");

        Activity main = AppRun.signIn("gil28@example.test", "gil123");
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        EventRoomActivity.Companion.openEvent(main, events.get().stream().filter(e -> "Maple Gala".equals(e.name)).findFirst().get(), false);
        Activity web = AppRun.follow(main, 3000);
        WebView page = web.findViewById(R.id.webView);
        ScriptWebView.tap(page, "Register");
        AppRun.follow(web, 1500);
        EventRegisterFragment reg = (EventRegisterFragment) ((FragmentActivity) web).getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EventRegisterFragment).findFirst().get();
        // The same text goes into every EditText the form holds, so none of its fields is left
        // empty before tvDone is clicked.
        AppRun.find(reg.getView(), EditText.class, field -> { field.setText("Gil Singer"); return false; }); // name, tel, address
        reg.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(web, 2000);

        // The first entry registers the recording: the event must hold it, the picker must be
        // finishing, the page must show its title and the success notice must be on screen.
        Activity picker = enter(web, page, "Gil Entry");
        assertTrue(maple.records.contains(rec.id));
        assertTrue(picker.isFinishing());
        assertTrue(((ScriptWebView) Shadow.extract(page)).page.contains("Gil Entry"));
        assertTrue(AppRun.describe(web.getWindow().getDecorView(), "").contains(web.getString(R.string.noti_events_register_record_success)));

        // Entering a second recording replaces the first, so the record list becomes exactly
        // [second]; entering that one again shows the already-entered notice and leaves the list
        // unchanged.
        enter(web, page, "Gil Second");
        assertTrue(AppRun.describe(web.getWindow().getDecorView(), "").contains(web.getString(R.string.noti_events_update_record_success)));
        assertEquals(List.of(second.id), maple.records);
        enter(web, page, "Gil Second");
        assertTrue(AppRun.describe(web.getWindow().getDecorView(), "").contains(web.getString(R.string.noti_events_update_record_already)));
        assertEquals(List.of(second.id), maple.records);
    }

    /** Taps the page's "Enter a recording" and, in the picker it opens, the row of the named recording. */
    static Activity enter(Activity web, WebView page, String name) throws Exception {
        ScriptWebView.tap(page, "Enter a recording");
        Activity picker = AppRun.follow(web, 2000);
        ListView list = picker.findViewById(R.id.pullloadlistview);
        // The picker's list must be visible on screen, not only present, before its rows are read.
        assertTrue(AppRun.visibleUnder(picker.getWindow().getDecorView(), list));
        // Starting at getHeaderViewsCount skips header rows; each row is built from the adapter
        // with no view to reuse, so rows that are not laid out can still be matched, and only the
        // first row containing the name is clicked.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppRun.describe(row, "").contains(name)) {
                row.performClick();
                AppRun.follow(picker, 2000);
                return picker;
            }
        }
        // Reaching here means no row matched, so the test fails naming the recording.
        throw new AssertionError(name + " is not in the picker");
    }
}

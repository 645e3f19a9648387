/*
 * Robolectric tests for joining contests: each signs in against the stub server, opens a contest's
 * detail screen through openEvent, drives its buttons and forms, then checks the stub store's
 * registrations, records and medal users rather than only the UI. Tests that need their own users
 * or events call AppRun.server() and add them to the store before signing in, since openEvent
 * reads the event list at that moment. top and agree reach the newest fragment and the newest
 * alert dialog, which is how each step finds the screen a click produced.
 */
package app.event3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.notifications.ActivityEventDetail;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Event;
import app.model2.ServerApi2;
import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class EventRegisterTest {
    /** Signs in, gets the named contest from the app's event list and opens its detail screen. */
    static Activity openEvent(String email, String password, String name) throws Exception {
        Activity main = AppRun.signIn(email, password);
        AtomicReference<Vector<Event>> events = new AtomicReference<>();
        // The callback only captures the list; follow runs the pending work so the list is set
        // before it is searched.
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        // events.get() is used without a null check, so a failed fetch ends in a
        // NullPointerException rather than an assertion message.
        Event ev = events.get().stream().filter(e -> name.equals(e.name)).findFirst().orElse(null);
        assertNotNull(ev);
        ActivityEventDetail.start(ev, false, main);
        // Returns the activity that follow reports after the start, which callers use as the
        // detail screen.
        return AppRun.follow(main, 3000);
    }

    /**
     * Returns the last fragment in the support fragment manager's list, taken as the screen on
     * top; the activity must be a FragmentActivity with at least one fragment, or the cast or
     * get(-1) throws.
     */
    static Fragment top(Activity a) {
        List<Fragment> fs = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    /**
     * Looks the event up in the stub server's store by its Name property, so assertions see
     * server-side state such as regs, records and medalUsers; the first match wins on duplicates,
     * and get() throws NoSuchElementException when no event has that name.
     */
    public static Store.Event seeded(String name) {
        return AppRun.server.store.events.values().stream().filter(e -> name.equals(e.j.get("Name").getAsString())).findFirst().get();
    }

    /** Join opens the registration form; an empty name is refused, a filled form registers the user. */
    @Test
    public void registerForSeededEvent() throws Exception {
        Activity detail = openEvent("ben@example.test", "ben123", "Spring Singing Contest");
        detail.findViewById(R.id.btnJoin).performClick();
        Activity form = AppRun.follow(detail, 1500);
        EventRegisterFragment reg = (EventRegisterFragment) top(form);
        // Ben's server id keys the event's regs map, so it tells whether a registration reached
        // the server.
        long ben = AppRun.server.store.userByEmail("ben@example.test").id;

        // The first send leaves only the name empty, so the refusal can be tied to that one field.
        reg.adapter.nameInput.setText("");
        reg.adapter.telInput.setText("0123456789");
        reg.adapter.addressInput.setText("1 Main Street");
        reg.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 1500);
        assertFalse(seeded("Spring Singing Contest").regs.containsKey(ben));

        // Phone and address keep their earlier values, so only the name differs on the second
        // send.
        reg.adapter.nameInput.setText("Ben Singer");
        reg.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 2000);
        assertTrue(seeded("Spring Singing Contest").regs.containsKey(ben));
        assertEquals("Ben Singer", seeded("Spring Singing Contest").regs.get(ben).get("Username").getAsString());
    }

    /** A connected singer not yet registered taps a listed action first; it is kept and the form then registers. */
    @Test
    public void firstActionBeforeRegistrationIsKept() throws Exception {
        // Starts the stub server first so the new event exists before sign-in fetches the event
        // list.
        AppRun.server();
        Store.Event cup = AppRun.server.store.addEvent("Share Cup", false, 0);
        // Actions is stored as a JSON string holding one action of type 7; it becomes
        // event.actions.get(0) on the client and is checked through hasRecordOfType(7) below.
        cup.j.addProperty("Actions", "[{\"type\":7}]");
        Activity detail = openEvent("ben@example.test", "ben123", "Share Cup");
        detail.findViewById(R.id.btnJoin).performClick();
        Activity form = AppRun.follow(detail, 1500);
        EventRegisterFragment reg = (EventRegisterFragment) top(form);
        long ben = AppRun.server.store.userByEmail("ben@example.test").id;

        reg.registration.fbIdentifier = "ben.fb";
        // The action is tapped before the form is filled or sent, which is the order this test
        // covers.
        reg.onItemClicked(EventRegisterFragment.event.actions.get(0));
        reg.adapter.nameInput.setText("Ben Singer");
        reg.adapter.telInput.setText("0123456789");
        reg.adapter.addressInput.setText("1 Main Street");
        reg.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 2000);
        assertTrue(reg.hasRecordOfType(7));
        // Both the kept action and the server-side registration must hold after the single send.
        assertTrue(cup.regs.containsKey(ben));
    }

    /** A registered singer whose entry came without its saved registration still opens the form from the bell. */
    @Test
    public void formOpensForEntryWithoutRegistration() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User dan = st.addUser("dan14@example.test", "dan123", "Dan");
        // The registration is written straight into the store with only ID and Username, making
        // Dan registered on the server without phone or address.
        JsonObject reg = new JsonObject();
        reg.addProperty("ID", dan.id);
        reg.addProperty("Username", "Dan");
        seeded("Spring Singing Contest").regs.put(dan.id, reg);

        Activity detail = openEvent("dan14@example.test", "dan123", "Spring Singing Contest");
        // Clears the client's saved registration for this contest in the current profile; get()
        // throws if the profile's event list lacks the contest.
        AppConfig.getCurrentProfile().eventList.stream().filter(c -> "Spring Singing Contest".equals(c.event.name)).findFirst().get().register = null;
        detail.findViewById(R.id.img_notify).performClick();
        assertTrue(top(AppRun.follow(detail, 1500)) instanceof EventRegisterFragment);
    }

    /** A registered singer whose entry came without its saved registration sends the form; the new details are saved. */
    @Test
    public void formSendsForEntryWithoutRegistration() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User dan = st.addUser("dan15@example.test", "dan123", "Dan");
        JsonObject reg = new JsonObject();
        reg.addProperty("ID", dan.id);
        reg.addProperty("Username", "Dan");
        seeded("Spring Singing Contest").regs.put(dan.id, reg);

        Activity detail = openEvent("dan15@example.test", "dan123", "Spring Singing Contest");
        // Same state as the previous test: registered on the server, with no saved registration on
        // the client.
        AppConfig.getCurrentProfile().eventList.stream().filter(c -> "Spring Singing Contest".equals(c.event.name)).findFirst().get().register = null;
        detail.findViewById(R.id.img_notify).performClick();
        Activity form = AppRun.follow(detail, 1500);
        EventRegisterFragment f = (EventRegisterFragment) top(form);
        f.adapter.nameInput.setText("Dan Singer");
        f.adapter.telInput.setText("0123456789");
        f.adapter.addressInput.setText("1 Main Street");
        f.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 2000);
        // Username changes from Dan to the typed name, showing the send updated the existing
        // server registration.
        assertEquals("Dan Singer", seeded("Spring Singing Contest").regs.get(dan.id).get("Username").getAsString());
    }

    /** A registered singer enters a public recording (made event-visible on "yes"); the join button then offers to change it, and it shows in the ranking. */
    @Test
    public void enterRecordingAndSeeItRanked() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User dan = st.addUser("dan13@example.test", "dan123", "Dan");
        // Uses the first song in the store and a file served by the stub server, so the entry has
        // a reachable URL.
        Store.Rec rec = st.addRecord(dan.id, st.songs.keySet().iterator().next(), "Dan's Entry", AppRun.server.baseUrl() + "files/song1.wav");
        rec.j.addProperty("Security", 0); // private: entering it asks to make it public
        JsonObject reg = new JsonObject();
        reg.addProperty("ID", dan.id);
        reg.addProperty("Username", "Dan");
        seeded("Spring Singing Contest").regs.put(dan.id, reg);

        Activity detail = openEvent("dan13@example.test", "dan123", "Spring Singing Contest");
        // For a singer already in regs, join opens the recording picker instead of the
        // registration form.
        detail.findViewById(R.id.btnJoin).performClick();
        Activity picker = AppRun.follow(detail, 2000);
        RegisterEventsFragment f = (RegisterEventsFragment) top(picker);
        ListView list = f.getView().findViewById(R.id.pullloadlistview);
        // Builds the first data row from the adapter, skipping header views, and clicks it; the
        // row need not be laid out on screen.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        // Accepts the dialog asking to make the private recording public.
        agree();
        AppRun.follow(picker, 2000);
        assertTrue(seeded("Spring Singing Contest").records.contains(rec.id));
        assertEquals(detail.getString(R.string.noti_reg_rec_change), ((TextView) detail.findViewById(R.id.btnJoin)).getText().toString());

        // Switches the detail screen to its ranking table before lvChart is read.
        detail.findViewById(R.id.radioTable).performClick();
        AppRun.follow(detail, 2000);
        String chart = AppRun.describe(detail.findViewById(R.id.lvChart), "");
        assertTrue(chart, chart.contains("Dan's Entry"));
    }

    /** A medal contest asks for the medal join first: refused while the singer's points are short, then it opens the form. */
    @Test
    public void medalJoinNeedsPoints() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User eve = st.addUser("eve13@example.test", "eve123", "Eve");
        // Five points against the 10 set below, so the first agree must be refused.
        eve.p.addProperty("Point_Received", 5);
        Store.Event cup = st.addEvent("Medal Cup", true, 3);
        cup.j.addProperty("Medal_Point_Joinable", 10);
        // The link points under the stub server's events/<id>/ path so the stub handles it; its
        // %d, %s and %d placeholders are left for the app to fill.
        cup.j.addProperty("Medal_Join_Link", AppRun.server.baseUrl() + "events/" + cup.j.get("ID").getAsLong() + "/danhvong.php?u=%d&t=%s&e=%d");

        Activity detail = openEvent("eve13@example.test", "eve123", "Medal Cup");
        detail.findViewById(R.id.btnJoin).performClick();
        Activity join = AppRun.follow(detail, 2000);
        EventMedalJoinFragment medal = (EventMedalJoinFragment) top(join);
        medal.getView().findViewById(R.id.btnAgree).performClick();
        agree();
        AppRun.follow(join, 1500);
        assertFalse(cup.medalUsers.contains(eve.id));

        // Twenty points clears the 10 needed; the same fragment is clicked again for the retry.
        eve.p.addProperty("Point_Received", 20);
        medal.getView().findViewById(R.id.btnAgree).performClick();
        agree();
        Activity form = AppRun.follow(join, 2000);
        assertTrue(cup.medalUsers.contains(eve.id));
        assertTrue(top(form) instanceof EventRegisterFragment);
    }

    /** The medal join screen recreated by the system (its event not kept) comes back as its bare page. */
    @Test
    public void recreatedMedalJoinShowsBarePage() throws Exception {
        Activity main = AppRun.signIn("ben@example.test", "ben123");
        // Launching only records a started intent, which Robolectric then builds and sets up as
        // the carrier activity.
        ActivityFragmentCarrier.launch(main, EventMedalJoinFragment.newInstance(new Event(), null));
        ActivityController<ActivityFragmentCarrier> c = Robolectric.buildActivity(ActivityFragmentCarrier.class, shadowOf(main).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the activity, so the fragment comes back through the
        // fragment manager's restore path.
        c.recreate();
        assertTrue(top(c.get()) instanceof EventMedalJoinFragment);
    }

    /** On an ended contest the top singer shares their prize as a PNG, handed over as a content URI. */
    @Test
    public void endedEventSharesRankPicture() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User fay = st.addUser("fay13@example.test", "fay123", "Fay");
        // Fay gets 1,000,000 Exps; the first-prize label checked below depends on her ranking
        // first in this contest.
        st.add(fay.p, "Exps", 1_000_000);
        Store.Event cup = st.addEvent("Winter Cup", true, 3);
        // End is set an hour before now, so the contest counts as ended.
        cup.j.addProperty("End", Store.time(Store.now() - 3600));

        Activity detail = openEvent("fay13@example.test", "fay123", "Winter Cup");
        android.widget.TextView share = detail.findViewById(R.id.btnEventEx);
        assertTrue(share.isEnabled());
        assertTrue(share.getText().toString().startsWith(detail.getString(R.string.you_won_first_prize)));
        share.performClick();
        android.content.Intent sent = null;
        // Polls up to 40 rounds, each advancing the main looper 100 ms and sleeping 50 ms so work
        // on other threads also gets real time; sent stays null if no activity starts.
        for (int i = 0; i < 40 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            sent = shadowOf(detail).getNextStartedActivity();
        }
        assertEquals("image/png", sent.getType());
        android.net.Uri png = sent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        // The URI's last path segment must name a non-empty file in the external cache directory.
        assertTrue(new java.io.File(detail.getExternalCacheDir(), png.getLastPathSegment()).length() > 0);
    }

    /**
     * Clicks the positive button of the most recently shown AlertDialog; reduce keeps the last
     * match, and get() throws if none was shown. Earlier dialogs stay in the shown list, so the
     * newest must be the intended one.
     */
    static void agree() {
        AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).reduce((a, b) -> b).get();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}

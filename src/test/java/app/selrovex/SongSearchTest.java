package app.selrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import app.avatar2.ProfileTabTest;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import stubs.server.Store;
import v9.AppConfig;

/** Search from the song book: the server's matches, the search history, the empty-query rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp", shadows = NoScriptWebView.class)
public class SongSearchTest {

    @Before
    public void newProcess() {
        // each test is a new app process: the config the last one loaded is gone with its files
        AppConfig.configLoaded = false;
    }

    public static ListAdapter rows(AbsListView list) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Follows the app until the screen shows the given text (or time runs out). */
    public static Activity until(Activity a, Predicate<String> shown, long maxMillis) throws Exception {
        for (long t = 0; t < maxMillis; t += 300) {
            a = AppRun.follow(a, 300);
            if (shown.test(screen(a)))
                return a;
        }
        System.out.println("SCREEN " + a.getClass().getName() + "\n" + screen(a));
        return a;
    }

    public static String screen(Activity a) {
        return AppRun.describe(a.getWindow().getDecorView(), "");
    }

    /** The shown list row that holds a text view with exactly this text. */
    public static View row(View v, String text) {
        TextView shown = AppRun.find(v, TextView.class, t -> AppRun.visibleUnder(v, t) && text.contentEquals(t.getText()) && rowOf(t) != null);
        return shown == null ? null : rowOf(shown);
    }

    /** The first clickable parent of v up to its list row (AbsListView child), else that row; null outside a list. */
    static View rowOf(View v) {
        View r = v, clickable = null;
        while (r.getParent() instanceof View && !(r.getParent() instanceof AbsListView)) {
            r = (View) r.getParent();
            if (clickable == null && r.hasOnClickListeners())
                clickable = r;
        }
        return r.getParent() instanceof AbsListView ? (clickable != null ? clickable : r) : null;
    }

    static Activity songBook() throws Exception {
        // as AppRun.signIn, waiting for each screen rather than a fixed time (the machine may be slow)
        Activity login = until(AppRun.launch(), s -> s.contains("tvSignin"), 20000);
        login.findViewById(R.id.tvSignin).performClick();
        Activity form = until(login, s -> s.contains("btSignIn"), 5000);
        ((TextView) form.findViewById(R.id.etEmail)).setText("anna@example.test");
        ((TextView) form.findViewById(R.id.etPassword)).setText("anna123");
        form.findViewById(R.id.btSignIn).performClick();
        Activity main = until(form, s -> s.contains("Morning Light"), 20000);
        // the sign-in may start the main screen once more: take the one that stays
        main = AppRun.follow(main, 2000);
        return until(main, s -> s.contains("Morning Light"), 20000);
    }

    /** Opens the search panel of the song book tab, types the words and presses the search key. */
    static View search(Activity main, String words) {
        View book = (View) main.findViewById(R.id.suggest_content_frame).getParent();
        book.findViewById(R.id.search_view).performClick();
        AutoCompleteTextView input = book.findViewById(R.id.autoSearch);
        input.setText(words);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return book;
    }

    @Test
    public void searchShowsTheServersMatchesAndKeepsHistory() throws Exception {
        Activity main = songBook();
        View book = search(main, "Paper");
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        main = until(main, s -> row(results, "Paper Boats") != null, 15000);
        assertNotNull(screen(main), row(results, "Paper Boats"));
        assertEquals(null, row(results, "Morning Light"));
        // without a script engine (NoScriptWebView) the video site's section fails and says so
        assertTrue(screen(main), screen(main).contains(main.getString(R.string.err_yt_search)));

        // clearing the field shows the words searched before; picking them searches again
        book.findViewById(R.id.imgCleartext).performClick();
        AbsListView history = book.findViewById(R.id.lvHistory);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("Paper", history.getAdapter().getItem(0));
        assertEquals(0, rows(results).getCount());
        history.performItemClick(history.getChildAt(0), 0, 0);
        main = until(main, s -> row(results, "Paper Boats") != null, 15000);
        assertNotNull(screen(main), row(results, "Paper Boats"));
    }

    @Test
    public void moreRowOpensTheFullListOfMatches() throws Exception {
        Activity main = songBook();
        View book = search(main, "n");
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        main = until(main, s -> row(results, "…") != null, 15000);
        // a section shows three matches and a "more" row
        assertNotNull(screen(main), row(results, "City Nights"));
        assertEquals(null, row(results, "Summer Road"));
        row(results, "…").performClick();
        main = until(main, s -> s.contains("lvPullandLoadRecord") && s.contains("Summer Road"), 8000);
        View all = main.findViewById(R.id.lvPullandLoadRecord);
        assertNotNull(screen(main), all);
        for (String song : new String[]{"City Nights", "Evergreen", "Morning Light", "River Song", "Summer Road"})
            assertNotNull(screen(main), row(all, song));
        assertEquals(null, row(all, "Paper Boats"));
    }

    @Test
    public void duetMoreRowOpensAllMatchingRecords() throws Exception {
        Activity main = songBook();
        Store st = AppRun.server.store;
        Store.User u = st.addUser("duetto@example.test", "duetto123", "Duetto");
        long song = st.songs.keySet().iterator().next();
        for (String name : new String[]{"Duetto Uno", "Duetto Due", "Duetto Tre", "Duetto Quattro"})
            st.addRecord(u.id, song, name, "http://127.0.0.1/files/song1.mp3");
        View book = search(main, "duetto");
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        main = until(main, s -> row(results, "\u2026") != null, 15000);
        assertNotNull(screen(main), row(results, "\u2026"));
        row(results, "\u2026").performClick();
        main = until(main, s -> s.contains("lvPullandLoadRecord") && s.contains("Duetto Uno"), 8000);
        View all = main.findViewById(R.id.lvPullandLoadRecord);
        for (String name : new String[]{"Duetto Uno", "Duetto Due", "Duetto Tre", "Duetto Quattro"})
            assertNotNull(screen(main), row(all, name));
    }

    @Test
    public void whereTheConfigListsTheUsersPlaceSearchAddsTheMp3SongsAndTheirFullList() throws Exception {
        // the config's spm3 list names the place Mp3land: a user located there gets the mp3 section
        Store.User u = ProfileTabTest.newUser("mpthree@example.test", "mp3123", "Mpthree");
        u.p.addProperty("Latitude", 10.5);
        u.p.addProperty("Longitude", 20.5);
        u.p.addProperty("Country_Name", "Mp3land");
        Activity main = until(ProfileTabTest.main(u.email, u.password), s -> s.contains("Morning Light"), 20000);
        View book = search(main, "n");
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        String mp3 = main.getString(R.string.mp3_cap);
        main = until(main, s -> s.contains(mp3), 15000);
        assertTrue(screen(main), screen(main).contains(mp3));
        // the section's "more" row (the last one) opens the list of all matching songs
        View more = null;
        for (int i = 0; i < results.getChildCount(); i++)
            if (row(results.getChildAt(i), "\u2026") != null)
                more = row(results.getChildAt(i), "\u2026");
        assertNotNull(screen(main), more);
        more.performClick();
        main = until(main, s -> s.contains("lvPullandLoadRecord") && s.contains("Summer Road"), 8000);
        View all = main.findViewById(R.id.lvPullandLoadRecord);
        for (String song : new String[]{"City Nights", "Evergreen", "Morning Light", "River Song", "Summer Road"})
            assertNotNull(screen(main), row(all, song));
        assertEquals(null, row(all, "Paper Boats"));
        assertNotNull("an mp3 row", row(all, "Summer Road").findViewById(R.id.tv_downloaded));
    }

    @Test
    public void searchWithoutMatchesSaysNothingWasFound() throws Exception {
        Activity main = songBook();
        View book = search(main, "qqzzx");
        View none = book.findViewById(R.id.lnViewSearch).findViewById(R.id.lnNoresult);
        main = until(main, s -> none.getVisibility() == View.VISIBLE, 15000);
        assertEquals(screen(main), View.VISIBLE, none.getVisibility());
        assertEquals(0, rows(book.findViewById(R.id.lvSearchSong)).getCount());
    }

    @Test
    public void emptySearchIsRefused() throws Exception {
        Activity main = songBook();
        View book = search(main, "   ");
        String message = main.getString(R.string.input_search_text_mess);
        main = until(main, s -> s.contains(message), 3000);
        assertTrue(screen(main), screen(main).contains(message));
        AbsListView results = book.findViewById(R.id.lvSearchSong);
        assertTrue(results.getAdapter() == null || rows(results).getCount() == 0);
    }

    @Test
    public void aPlaceListedBeforeAnotherStillMatches() throws Exception {
        // the user's place first in the spm3 list, another place after it
        Store.User u = ProfileTabTest.newUser("mpfirst@example.test", "mp3123", "Mpfirst");
        u.p.addProperty("Latitude", 10.5);
        u.p.addProperty("Longitude", 20.5);
        u.p.addProperty("Country_Name", "Mp3land");
        ProfileTabTest.main(u.email, u.password);
        NSDictionary here = new NSDictionary(), other = new NSDictionary();
        here.put("Location", "mp3land");
        other.put("Location", "elsewhere");
        AppConfig.mainConfig.putSafe(new NSArray(here, other), "spm3");
        assertTrue(AppConfig.matchesCountryList("spm3"));
    }

}

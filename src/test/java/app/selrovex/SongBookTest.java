/*
 * Signs in through SongSearchTest.songBook and checks the song book tab against the stub server's
 * store: the songs browsed, the duet tab's records and who joined one, picking a song through the
 * sing-type screen to the mic check, sing later reaching both the server and the favourites view,
 * and paging of the song list. Tests add users, records and songs straight to AppRun.server.store
 * before opening screens. Each test then polls with until, which follows the app in 300 ms steps
 * until the screen text passes a predicate or the time runs out. Because until does not fail on a
 * timeout, each wait is followed by an assertion. Store contents carry over between tests of a
 * run, so counts use lower bounds or are read from the store.
 */
package app.selrovex;

import static app.selrovex.SongSearchTest.row;
import static app.selrovex.SongSearchTest.rows;
import static app.selrovex.SongSearchTest.screen;
import static app.selrovex.SongSearchTest.songBook;
import static app.selrovex.SongSearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import stubs.server.Store;
import v9.AppConfig;

/** The song book tab: browse, search, sing later / favourites and picking a song to sing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class SongBookTest {

    @Before
    public void newProcess() {
        // each test is a new app process: the config the last one loaded is gone with its files
        AppConfig.configLoaded = false;
    }

    @Test
    public void browseShowsTheServersSongs() throws Exception {
        Activity main = songBook();
        String s = screen(main);
        assertTrue(s, main instanceof com.tortefen.mykara.activity.MainActivity);
        int shown = 0; // (other tests of the run add songs, which may come first)
        // Counts each store song that is visible as a list row, matched by its exact Name text.
        for (com.google.gson.JsonObject song : AppRun.server.store.songs.values())
            if (row(main.getWindow().getDecorView(), song.get("Name").getAsString()) != null)
                shown++;
        assertTrue(s, shown >= 6);
    }

    @Test
    public void duetTabShowsTheServersRecordsAndWhoSangWithOne() throws Exception {
        // Called before AppRun.server.store is read, so the store can be filled before the app
        // starts.
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User rita = st.addUser("rita6@example.test", "rita123", "Rita");
        // Any store song will do: the first key is taken, and the joined record reuses it through
        // take.songId.
        Store.Rec take = st.addRecord(rita.id, st.songs.keySet().iterator().next(), "Rita Duet Take", "http://127.0.0.1/files/song1.mp3");
        Store.User lenduo = st.addUser("lenduo@example.test", "lenduo123", "Lenduo");
        // Setting masterId to Rita's record id makes Lenduo's record a join of it, which the
        // sang-with list is expected to show as "Lenduo sang".
        st.addRecord(lenduo.id, take.songId, "Lenduo Joined", "http://127.0.0.1/files/song1.mp3").masterId = take.id;
        Activity main = songBook();
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tab_song_book_mp3)).getTabAt(1).select();
        String hot = main.getString(R.string.hot_duet);
        // Waiting for the heading text and the record title together means the duet page's data
        // has arrived, not only that the tab was selected.
        main = until(main, s -> s.contains(hot) && s.contains("Rita Duet Take"), 8000);
        // Index 1 is the second tab, the one selected above.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager_song_book)).getCurrentItem());
        assertNotNull(screen(main), row(main.getWindow().getDecorView(), "Rita Duet Take"));
        // the record's "sang with" list (DuetListAdapter) shows who sang with it
        row(main.getWindow().getDecorView(), "Rita Duet Take").performClick();
        main = until(main, s -> s.contains("Lenduo sang"), 8000);
        // The record list's own text is checked, so the name must appear in that list rather than
        // anywhere on the screen.
        assertTrue(screen(main), SangListTest.list(main).contains("Lenduo sang"));
    }

    @Test
    public void pickSongOpensSingTypeThenRecording() throws Exception {
        Activity main = songBook();
        row(main.getWindow().getDecorView(), "River Song").performClick();
        // The sing-type screen is recognised by its solo button's id showing up in the described
        // screen text.
        Activity singType = until(main, s -> s.contains("img_sing_solo"), 8000);
        singType.findViewById(R.id.img_sing_solo).performClick();
        // Returns the activity in front after 2 s, expected to be the mic check.
        Activity recording = AppRun.follow(singType, 2000);
        assertEquals(CheckMicroActivity.class, recording.getClass());
        // The static pendingSong holds the song the recording will use.
        assertEquals("River Song", CheckMicroActivity.pendingSong.song.name);
    }

    @Test
    public void singLaterThenShownInFavourites() throws Exception {
        Activity main = songBook();
        row(main.getWindow().getDecorView(), "Evergreen").performClick();
        Activity singType = until(main, s -> s.contains("ln_sheet_singlater"), 8000);
        singType.findViewById(R.id.ln_sheet_singlater).performClick();
        String added = main.getString(R.string.add_singlater_success);
        // The success message showing means the sing-later request was answered.
        singType = until(singType, s -> s.contains(added), 8000);
        Store.User anna = AppRun.server.store.userByEmail("anna@example.test");
        // Looks up Evergreen's id by scanning the songs for its Name, because ids are the store's
        // keys.
        long evergreen = AppRun.server.store.songs.entrySet().stream()
                .filter(e -> e.getValue().get("Name").getAsString().equals("Evergreen")).findFirst().get().getKey();
        // Checks the server side: anna's singLater holds the song.
        assertTrue(anna.singLater.contains(evergreen));
        // Finishing the sing-type screen brings the main activity back before its favourites view
        // is clicked.
        singType.finish();
        main.findViewById(R.id.favorite_view).performClick();
        Activity favourites = until(main, s -> s.contains("Evergreen") && s.contains("viewswitcher_favorite"), 8000);
        assertNotNull(screen(favourites), row(favourites.getWindow().getDecorView(), "Evergreen"));
    }

    @Test
    public void loadMoreFetchesTheNextPageUntilTheServerSaysNoMore() throws Exception {
        AppRun.server();
        // Adds 25 songs when the store has fewer than 25, so that the list needs more than one
        // page.
        if (AppRun.server.store.songs.size() < 25)
            for (int k = 1; k <= 25; k++)
                AppRun.server.store.addSong(String.format("Zz Tune %02d", k), "Test Band");
        // Read after the adding, so this is the full count the list should reach once more songs
        // are loaded.
        int all = AppRun.server.store.songs.size();
        Activity main = songBook();
        View first = row(main.getWindow().getDecorView(), "City Nights");
        View v = first;
        // Climbs from a known row to the song list by its id, because the tab holds other lists.
        while (v.getId() != R.id.lvPullandLoad)
            v = (View) v.getParent();
        AbsListView list = (AbsListView) v;
        // The wrapped adapter leaves out header and footer views. With a PAGE of 20, for example,
        // it holds 21 rows.
        assertEquals(1 + Store.PAGE, rows(list).getCount()); // title row and the first page
        HeaderViewListAdapter wrapper = (HeaderViewListAdapter) list.getAdapter();
        // The footer is the wrapper's last position, after all data rows. Its view is taken from
        // the adapter and clicked to ask for the next page.
        View footer = wrapper.getView(wrapper.getCount() - 1, null, list);
        footer.performClick();
        AppRun.follow(main, 3000);
        // One load brings the count to the title row plus every store song, so this page holds all
        // the rest.
        assertEquals(1 + all, rows(list).getCount());
        footer.performClick(); // "Next" was false: loading more is off, nothing is asked
        AppRun.follow(main, 1500);
        assertEquals(1 + all, rows(list).getCount());
    }
}

/*
 * Robolectric tests of the favourite songs screen, checked both on screen and in the stub server's
 * store. The favourites helper seeds a user's kept songs in the store, signs in and opens the
 * screen; the tests then swipe-delete a row, search, and page through the tabs. The page helper
 * finds a tab's list by its fragment_type, and songId maps a song name to its store key so that
 * store-side assertions can follow the UI ones.
 */
package app.selrovex;

import static app.selrovex.SongSearchTest.row;
import static app.selrovex.SongSearchTest.screen;
import static app.selrovex.SongSearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.avatar2.ProfileTabTest;
import app.model2.SessionManager;
import pager.FragmentPagerItem;
import pager.FragmentPagerItemAdapter;
import pager.FragmentPagerItems;
import stubs.server.Store;
import v9.AppConfig;

/** The favourite songs screen: a song kept for later is listed, and a swipe deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class FavoriteSongsTest {

    /**
     * Clears AppConfig.configLoaded before each test, so no test starts with the flag a previous
     * test left set.
     */
    @Before
    public void newProcess() {
        AppConfig.configLoaded = false;
    }

    /**
     * Scans the store's songs for the first whose Name matches exactly; get() throws
     * NoSuchElementException if no song has that name.
     */
    static long songId(String name) {
        return AppRun.server.store.songs.entrySet().stream()
                .filter(e -> e.getValue().get("Name").getAsString().equals(name)).findFirst().get().getKey();
    }

    /** The user keeps River Song and Summer Road, signs in and opens the favourite songs screen from the song book. */
    static Activity favourites(Store.User u) throws Exception {
        // Both songs are added to the store before signing in, so the screen opened afterwards
        // lists them.
        u.singLater.add(songId("River Song"));
        u.singLater.add(songId("Summer Road"));
        Activity main = until(ProfileTabTest.main(u.email, u.password), s -> s.contains("favorite_view"), 20000);
        main.findViewById(R.id.favorite_view).performClick();
        // Returns once the screen shows the favourites switcher and the Summer Road row; waiting
        // only for the switcher could return before the list is filled.
        return until(main, s -> s.contains("Summer Road") && s.contains("viewswitcher_favorite"), 8000);
    }

    /** A finger drag over the list from one point to another, in the list's coordinates. */
    static void drag(ListView list, float x0, float y, float x1) {
        // All events share one down time. Ten moves step x evenly 10 ms apart at fixed y, then the
        // up event lands at x1 at 120 ms. For a list 400 wide, x0=360 and x1=40 give steps of -32
        // px, so move 5 is at x=200.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int k = 1; k <= 10; k++)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * k, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void swipeDeletesAFavouriteHereAndOnTheServer() throws Exception {
        Store.User u = ProfileTabTest.newUser("favsw@example.test", "fav123", "Favsw");
        Activity favourites = favourites(u);
        View summer = row(favourites.getWindow().getDecorView(), "Summer Road");
        assertNotNull(screen(favourites), summer);
        // Climbs from the matched view to the list's direct child, so that getTop below is in the
        // list's own coordinates and the drag lands on this row.
        while (!(summer.getParent() instanceof ListView))
            summer = (View) summer.getParent();
        ListView list = (ListView) summer.getParent();

        float y = summer.getTop() + summer.getHeight() / 2f;
        // A right-to-left swipe, from 90% to 10% of the list's width, along the row's vertical
        // middle.
        drag(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.1f);
        favourites = AppRun.follow(favourites, 1000);
        String deleteLabel = favourites.getString(R.string.sheet_delete);
        View swiped = summer;
        // The delete label is looked for only inside the swiped row and only where it is visible,
        // so a hidden copy of the label elsewhere cannot match.
        View delete = AppRun.find(swiped, android.widget.TextView.class, t -> AppRun.visibleUnder(swiped, t) && deleteLabel.contentEquals(t.getText()));
        assertNotNull(screen(favourites), delete);
        delete.performClick();
        favourites = AppRun.follow(favourites, 2000);

        assertNull(screen(favourites), row(favourites.getWindow().getDecorView(), "Summer Road"));
        assertNotNull(row(favourites.getWindow().getDecorView(), "River Song"));
        // The server's kept set must lose the swiped song and keep the other one.
        assertFalse(u.singLater.contains(songId("Summer Road")));
        assertTrue(u.singLater.contains(songId("River Song")));
    }

    @Test
    public void searchInFavouritesLooksOnlyThroughTheKeptSongs() throws Exception {
        Store.User u = ProfileTabTest.newUser("favls@example.test", "fav123", "Favls");
        Activity favourites = favourites(u);
        favourites.findViewById(R.id.imgDone).performClick();
        AutoCompleteTextView input = favourites.findViewById(R.id.autoSearch);
        input.setText("ROAD");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = favourites.findViewById(R.id.lvSearchSong);
        // Waits up to 5 s for the search results list to show the matching row.
        favourites = until(favourites, s -> row(results, "Summer Road") != null, 5000);
        assertNotNull(screen(favourites), row(results, "Summer Road"));
        // River Song is kept, but its name lacks ROAD; Paper Boats is not kept.
        assertNull(row(results, "River Song"));
        assertNull(row(results, "Paper Boats"));
    }

    @Test
    public void thePurchasedPageListsTheServersAssets() throws Exception {
        // the config's VipS opens the third page: the songs of the user's assets (Song.php 9)
        Store.User u = ProfileTabTest.newUser("favvip@example.test", "fav123", "Favvip");
        // A fresh song with no records, kept by this user only.
        u.singLater.add(AppRun.server.store.addSong("Kept Only", "Tester"));
        Activity favourites = favourites(u);
        ViewPager pager = favourites.findViewById(R.id.pager_favorite_song);
        // Three pages, the third titled with the purchased string.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(favourites.getString(R.string.purchased), pager.getAdapter().getPageTitle(2).toString());
        ((TabLayout) favourites.findViewById(R.id.tab_favorite_song)).getTabAt(2).select();
        // In these tests the purchased page is fragment_type 7 and the first page is 5.
        View purchased = page(favourites, 7);
        favourites = until(favourites, s -> row(purchased, "Morning Light") != null, 8000);
        assertNotNull(screen(favourites), row(purchased, "Morning Light"));
        // a kept song that is no asset (nobody sang it) is on the first page only
        assertNull(row(purchased, "Kept Only"));
        assertNotNull(row(page(favourites, 5), "Kept Only"));
    }

    /** A fresh session, before its start, loads the count of kept songs from the server. */
    @Test
    public void aFreshSessionLoadsTheKeptSongsCount() throws Exception {
        Store.User u = ProfileTabTest.newUser("favlvl@example.test", "fav123", "Favlvl");
        u.singLater.add(songId("River Song"));
        Activity main = ProfileTabTest.main(u.email, u.password);
        // A SessionManager that was never started; loadLevelSettings has to fetch the total
        // itself.
        SessionManager fresh = new SessionManager();
        fresh.loadLevelSettings(main);
        AppRun.follow(main, 1000);
        // One kept song, River Song, so the total is 1.
        assertEquals(1, fresh.levelSettings.total);
    }

    @Test
    public void aPagerItemsWidthIsThePagesWidth() {
        // the favourites pages are pager items; one built at half width is laid out at half width
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // One page item created at width 0.5; the adapter must report exactly 0.5, because the
        // delta is 0.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(host.getSupportFragmentManager(),
                FragmentPagerItems.create(host).add(FragmentPagerItem.create("Half", 0.5f, SelroVexFragment.class)).create());
        assertEquals(0.5f, adapter.getPageWidth(0), 0f);
    }

    /** The view of the favourites page of this fragment_type (the pages are the screen's child fragments). */
    static View page(Activity favourites, int type) {
        // Looks one level down, among each fragment's child fragments, and returns the view of the
        // first SelroVexFragment whose fragment_type argument matches.
        for (Fragment host : ((FragmentActivity) favourites).getSupportFragmentManager().getFragments())
            for (Fragment f : host.getChildFragmentManager().getFragments())
                if (f instanceof SelroVexFragment && f.getArguments().getInt("fragment_type") == type)
                    return f.getView();
        // No page of that type is attached yet.
        return null;
    }
}

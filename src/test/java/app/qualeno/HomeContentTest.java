package app.qualeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.recorder.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.avatar2.ProfileTabTest;
import app.avatar2.TransferItem;
import app.model2.Record;
import stubs.server.Store;

/** The feed and top-records tabs of the main screen, filled from seeded records. */
@RunWith(RobolectricTestRunner.class)
public class HomeContentTest {
    public static Fragment open(MainActivity main, int footerId) throws Exception {
        main.findViewById(footerId).performClick();
        AppRun.follow(main, 2500);
        return main.getFragmentSwitcher().getCurrentFragment();
    }

    /** The first shown row of the list, as text. */
    static String firstRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.tvFNamerecord) != null)
                return AppRun.describe(list.getChildAt(i), "");
        throw new AssertionError("no record row in\n" + AppRun.describe(list, ""));
    }

    /**
     * A followed singer's new record shows in the feed (worded as sung) under the suggested singers, and its cover plays it;
     * pulled down after one more, the feed holds one row per record;
     * the top-records tab lists it first as the most popular and as the newest; New, scrolled to its end, lists each record once, down to the oldest.
     */
    @Test
    public void feedAndTopRecordsShowSeededRecords() throws Exception {
        Store.User pia = ProfileTabTest.newUser("pia@example.test", "pia123", "Pia");
        Store st = AppRun.server.store;
        Store.User ben = st.userByEmail("ben@example.test");
        Store.User newt = ProfileTabTest.newUser("newt55@example.test", "newt123", "Newt Five");
        synchronized (st) {
            st.follow(pia.id, ben.id);
            for (int k = 0; k < 21; k++) // New holds more than a page
                st.addRecord(newt.id, st.songs.keySet().iterator().next(), "New55 " + k, "http://media.example/new55.m4a");
            Store.Rec rec = st.addRecord(ben.id, st.addSong("Blue Moon", "Rodgers"), "Blue Moon", "http://media.example/blue.m4a");
            rec.plays = 100_000;
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("pia@example.test", "pia123");

        Fragment feed = open(main, R.id.imgFeed);
        ListView feedList = feed.getView().findViewById(R.id.pullloadlistview);
        String suggested = AppRun.describe(feed.getView().findViewById(R.id.ln_user_suggest_container), "");
        boolean known = false; // suggested singers are the server's users (which ones depends on the run's other users)
        synchronized (st) {
            for (Store.User u : st.users.values())
                known |= suggested.contains("\"" + u.p.get("Username").getAsString() + "\"");
        }
        assertTrue(suggested, known);
        String row = firstRow(feedList);
        assertTrue(row, row.contains("Blue Moon") && row.contains("Ben") && !row.contains("liked this"));
        for (int i = 0; i < feedList.getChildCount(); i++)
            if (feedList.getChildAt(i).findViewById(R.id.tvFNamerecord) != null)
                feedList.getChildAt(i).findViewById(R.id.imgFThumbnailrecord).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Blue Moon", ((Record) PlayerActivity.pendingData).name);

        int moons = Collections.frequency(names(feedList), "Blue Moon"); // other tests' records may share the name
        synchronized (st) { // Ben posts one more and Pia pulls the feed down: one row per record
            st.addRecord(ben.id, st.addSong("Blue Moon Reprise", "Rodgers"), "Blue Moon Reprise", "http://media.example/reprise.m4a");
        }
        long down = SystemClock.uptimeMillis();
        for (int k = 0; k <= 10; k++)
            feedList.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * k, k == 0 ? MotionEvent.ACTION_DOWN : k < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, 10 + 60 * k, 0));
        AppRun.follow(main, 2500);
        List<String> names = names(feedList);
        assertEquals(names.toString(), moons, Collections.frequency(names, "Blue Moon"));
        assertEquals("Blue Moon Reprise", names.get(0));

        Fragment top = open(main, R.id.imgTopRecord);
        for (int page : new int[]{0, 2}) {
            row = firstRow(page(main, top, page));
            assertTrue(page + ": " + row, row.contains("Blue Moon"));
        }
        ListView news = page(main, top, 2); // scrolled past its first page, New lists each record once, down to the oldest
        for (int n = 0; n != news.getCount(); ) {
            n = news.getCount();
            news.setSelection(n - 1);
            AppRun.follow(main, 1500);
        }
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < news.getAdapter().getCount(); i++)
            if (news.getAdapter().getItem(i) instanceof TransferItem && ((TransferItem) news.getAdapter().getItem(i)).resolveDetail() != null)
                ids.add(((TransferItem) news.getAdapter().getItem(i)).resolveDetail().getId());
        synchronized (st) {
            List<Store.Rec> all = st.visibleRecords(pia);
            assertEquals(ids.toString(), all.size(), new HashSet<>(ids).size());
            assertEquals(ids.toString(), all.size(), ids.size());
            assertTrue(ids.toString(), ids.contains(all.stream().mapToLong(r -> r.id).min().getAsLong()));
        }
    }

    /** Selects a page of the top-records tab (0 popular, 1 most watched, 2 new) and returns its list. */
    public static ListView page(MainActivity main, Fragment top, int page) throws Exception {
        TabLayout tabs = top.getView().findViewById(R.id.tab_feed_chart);
        ViewPager pager = top.getView().findViewById(R.id.pager_feed_chart);
        tabs.getTabAt(page).select();
        AppRun.follow(main, 1500);
        Fragment shown = top.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        return shown.getView().findViewById(R.id.pullloadlistview);
    }

    /** The names of the records a list holds, in its order. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof TransferItem && ((TransferItem) list.getAdapter().getItem(i)).resolveDetail() != null)
                names.add(((TransferItem) list.getAdapter().getItem(i)).resolveDetail().name);
        return names;
    }

    /** Scrolled to its end, "Popular" loads more two seconds later; a screen closed meanwhile loads nothing and does not crash. */
    @Test
    public void popularClosedBeforeItsLoadMoreDoesNotCrash() throws Exception {
        Store.User rae = ProfileTabTest.newUser("rae5@example.test", "rae123", "Rae");
        Store st = AppRun.server.store;
        synchronized (st) {
            for (int k = 0; k < 21; k++) // more than a page
                st.addRecord(rae.id, st.songs.keySet().iterator().next(), "Rae5 " + k, "http://media.example/rae5.m4a");
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("rae5@example.test", "rae123");
        ListView popular = page(main, open(main, R.id.imgTopRecord), 0);
        popular.setSelection(popular.getCount() - 1);
        AppRun.idle(500);
        Instrumentation device = InstrumentationRegistry.getInstrumentation(); // the main screen is closed
        device.callActivityOnPause(main);
        device.callActivityOnStop(main);
        device.callActivityOnDestroy(main);
        AppRun.idle(2500);
    }

    /** "Most watched" lists the more played record first; "Popular" the more shared one. */
    @Test
    public void mostWatchedOrdersByPlays() throws Exception {
        ProfileTabTest.newUser("quinn5@example.test", "quinn123", "Quinn");
        Store st = AppRun.server.store;
        long ben = st.userByEmail("ben@example.test").id;
        synchronized (st) {
            st.addRecord(ben, st.addSong("Loud Song", "Echo"), "Loud Song", "http://media.example/loud.m4a").shares = 1000; // popular: 3000
            st.addRecord(ben, st.addSong("Quiet Song", "Hush"), "Quiet Song", "http://media.example/quiet.m4a").plays = 2000; // popular: 2000
        }
        MainActivity main = (MainActivity) ProfileTabTest.main("quinn5@example.test", "quinn123");
        Fragment top = open(main, R.id.imgTopRecord);
        List<String> popular = names(page(main, top, 0)), watched = names(page(main, top, 1));
        assertTrue(popular.toString(), popular.contains("Quiet Song") && popular.indexOf("Loud Song") < popular.indexOf("Quiet Song"));
        assertTrue(watched.toString(), watched.contains("Loud Song") && watched.indexOf("Quiet Song") < watched.indexOf("Loud Song"));
    }
}

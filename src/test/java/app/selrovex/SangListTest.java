/*
 * Drives the sing-type screen's sang list under Robolectric. Two users' records of one song go
 * into the stub server's store with different play counts, and the list is opened and checked for
 * order. Then the sort menu's newest row is tapped and the order is checked to flip. The list's
 * text comes from AppRun.describe over the record list view, and tapMenuRow clicks a menu row
 * through its list so the list's item listener runs.
 */
package app.selrovex;

import static app.selrovex.SongSearchTest.screen;
import static app.selrovex.SongSearchTest.until;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;
import ui.singtype.SingTypeTest;
import v9.AppConfig;

/** The records sung of a song (the sing-type screen's "sang" list) and its sort sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class SangListTest {

    @Before
    public void newProcess() {
        // Makes the next start load the app config again, since an earlier test in the run may
        // already have loaded it.
        AppConfig.configLoaded = false;
    }

    static String list(Activity a) {
        // The record list as text. Callers compare the indexOf of titles in it to check the order
        // of rows.
        return AppRun.describe(a.findViewById(R.id.lvPullandLoadRecord), "");
    }

    @Test
    public void sangListsTheSongsRecordsMostPlayedFirstAndSortsByNewest() throws Exception {
        Store.User a = ProfileTabTest.newUser("sanga@example.test", "sang123", "Sanga");
        Store st = AppRun.server.store;
        Store.User b = st.addUser("sangb@example.test", "sang123", "Sangb");
        long song = FavoriteSongsTest.songId("City Nights");
        // Old Hit has 50 plays against New Take's 1, so the first order puts Old Hit above New
        // Take, and sorting by newest must put New Take, added later, above it.
        st.addRecord(a.id, song, "Old Hit", "http://127.0.0.1/files/song1.mp3").plays = 50;
        st.addRecord(b.id, song, "New Take", "http://127.0.0.1/files/song1.mp3").plays = 1;

        Activity screen = SingTypeTest.singType("sangl@example.test", "City Nights");
        screen.findViewById(R.id.ln_sheet_sang).performClick();
        screen = until(screen, s -> s.contains("Old Hit") && s.contains("New Take"), 8000);
        String shown = list(screen);
        // Both titles must be present. An indexOf of -1 for Old Hit fails the >= 0 test, and a
        // missing New Take gives -1, which fails the < comparison.
        assertTrue(screen(screen), shown.indexOf("Old Hit") >= 0 && shown.indexOf("Old Hit") < shown.indexOf("New Take"));
        assertTrue(screen(screen), shown.contains("Sanga sang"));

        screen.findViewById(R.id.imgDone).performClick();
        // The short follow lets the bottom menu lay out before tapMenuRow searches the window for
        // its row.
        screen = AppRun.follow(screen, 500);
        tapMenuRow(screen, screen.getString(R.string.order_new));
        // The predicate needs an effectively final copy of the activity, because screen is
        // reassigned by until.
        Activity sorted = screen;
        screen = until(screen, s -> list(sorted).indexOf("New Take") >= 0 && list(sorted).indexOf("New Take") < list(sorted).indexOf("Old Hit"), 8000);
        shown = list(screen);
        assertTrue(screen(screen), shown.indexOf("New Take") >= 0 && shown.indexOf("New Take") < shown.indexOf("Old Hit"));
        // A single tap on the newest row gives a count of 1.
        assertTrue(AppConfig.getOrderRecordedCount() == 1);
    }

    /** Taps the row of the bottom menu (DialogPlus, drawn into the activity's window) that shows the text. */
    static void tapMenuRow(Activity activity, String text) {
        View row = SongSearchTest.row(activity.getWindow().getDecorView(), text);
        assertTrue(screen(activity), row != null);
        // Climbs from the text view to the list's direct child, because getPositionForView and
        // performItemClick take that row view.
        while (!(row.getParent() instanceof AbsListView))
            row = (View) row.getParent();
        AbsListView menu = (AbsListView) row.getParent();
        int pos = menu.getPositionForView(row);
        // Unlike a plain click on the row, this calls the list's item click listener with the
        // row's position and id.
        menu.performItemClick(row, pos, menu.getItemIdAtPosition(pos));
    }
}

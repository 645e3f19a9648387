/*
 * Robolectric tests that pin and unpin the owner's record from its menu on the own profile, in the
 * activity tab and in the records tab. tapRecordRow finds the record's row in a tab's rv_content
 * by the text AppRun.describe gives and taps it to open the menu. tapGridEntry then picks the menu
 * grid's cell by its label. The tests check the Store record's Pin_Idx, and the records-tab test
 * also checks each laid-out row against the adapter's record after the pin.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.feed.RecordedListAdapter;
import app.feed.RecordedListFragment;
import app.feed.RecordedListFragment2;
import app.model2.Record;
import stubs.server.Store;

/** A record's menu reached from the own profile's record list (ShareMenuHelper.showSongMenuWithHeader). */
@RunWith(RobolectricTestRunner.class)
public class RecordMenuTest {
    /** Taps the row of the record `name` in a tab of the own profile (its activity tab RecordedListFragment, its records tab RecordedListFragment2): its menu opens; returns the tab's list. */
    static RecyclerView tapRecordRow(Activity main, Class<? extends Fragment> tab, String name) throws Exception {
        // Fragments of another type, or with no view yet, give a null list and are skipped.
        for (Fragment list : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            RecyclerView rv = tab.isInstance(list) && list.getView() != null ? list.getView().findViewById(R.id.rv_content) : null;
            for (int k = 0; rv != null && k < rv.getChildCount(); k++)
                if (AppRun.describe(rv.getChildAt(k), "").contains(name)) {
                    rv.getChildAt(k).performClick();
                    AppRun.follow(main, 1000);
                    return rv;
                }
        }
        throw new AssertionError("no row " + name + "\n" + ListenRecordTest.shown(main));
    }

    /** Taps the menu grid's entry showing `text`. */
    static void tapGridEntry(Activity main, String text) throws Exception {
        for (AbsListView grid : ListenRecordTest.findAll(main.getWindow().getDecorView(), AbsListView.class))
            for (int k = 0; k < grid.getChildCount(); k++) {
                View cell = grid.getChildAt(k);
                // The label must appear wrapped in double quotes in the describe output, so text
                // that merely contains it elsewhere does not match.
                if (AppRun.describe(cell, "").contains("\"" + text + "\"")) {
                    int pos = grid.getPositionForView(cell);
                    // Goes through the list's item click, so the grid's item click listener gets
                    // the cell's position and id.
                    grid.performItemClick(cell, pos, grid.getItemIdAtPosition(pos));
                    AppRun.follow(main, 2000);
                    return;
                }
            }
        throw new AssertionError("no menu entry " + text + "\n" + ListenRecordTest.shown(main));
    }

    @Test
    public void ownRecordIsPinnedAndUnpinnedFromItsMenu() throws Exception {
        Store.Rec rec = ListenRecordTest.newRecord("Pim", "Pinned Dawn");
        Activity main = ProfileTabTest.main("pim@listen.test", "listen123");
        ProfileTabTest.ownProfile(main);
        tapRecordRow(main, RecordedListFragment.class, "Pinned Dawn");
        tapGridEntry(main, main.getString(R.string.sheet_pin));
        // Pinning sets Pin_Idx to 1 in the Store; unpinning sets it back to 0.
        assertEquals(1, rec.j.get("Pin_Idx").getAsInt());
        tapRecordRow(main, RecordedListFragment.class, "Pinned Dawn");
        tapGridEntry(main, main.getString(R.string.sheet_unpin));
        assertEquals(0, rec.j.get("Pin_Idx").getAsInt());
    }

    @Test
    public void ownRecordIsPinnedFromTheRecordsTab() throws Exception {
        Store.Rec rec = ListenRecordTest.newRecord("Rue", "Pinned Dusk");
        // A newer record of the same song and file, listed above the target until the pin moves
        // it.
        AppRun.server.store.addRecord(rec.userId, rec.songId, "Later Dusk", rec.j.get("Url").getAsString()); // newer: above it until the pin
        Activity main = ProfileTabTest.main("rue@listen.test", "listen123");
        // Drags the profile's pager before the records tab's rows are looked up.
        ProfileTabTest.dragUp(ProfileTabTest.ownProfile(main).getView().findViewById(R.id.viewpager_profile), 2);
        AppRun.follow(main, 1000);
        RecyclerView rows = tapRecordRow(main, RecordedListFragment2.class, "Pinned Dusk");
        tapGridEntry(main, main.getString(R.string.sheet_pin));
        assertEquals(1, rec.j.get("Pin_Idx").getAsInt());
        // After the pin reorders the list, every laid-out child must show the name of the adapter
        // item at its layout position; items whose detail resolves to null are skipped.
        for (int k = 0; k < rows.getChildCount(); k++) { // each row laid out shows the adapter's record at its place
            Record r = ((RecordedListAdapter) rows.getAdapter()).getItems().get(rows.getChildLayoutPosition(rows.getChildAt(k))).resolveDetail();
            assertTrue(AppRun.describe(rows.getChildAt(k), ""), r == null || AppRun.describe(rows.getChildAt(k), "").contains("\"" + r.name + "\""));
        }
        // Unpins again at the end of the test.
        tapRecordRow(main, RecordedListFragment2.class, "Pinned Dusk");
        tapGridEntry(main, main.getString(R.string.sheet_unpin));
    }
}

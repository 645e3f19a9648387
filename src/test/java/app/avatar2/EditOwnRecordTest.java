package app.avatar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.selrovex.SongSearchTest;
import stubs.server.Store;

/** Profile → my records → a record's menu → edit: the new title and caption are stored by the server; "Delete record" deletes it there. */
@RunWith(RobolectricTestRunner.class)
public class EditOwnRecordTest {
    /** The shown view holding exactly this text, climbed up to the item of its list (RecyclerView or AbsListView). */
    static View item(View v, String text) {
        TextView shown = AppRun.find(v, TextView.class, t -> AppRun.visibleUnder(v, t) && text.contentEquals(t.getText()) && itemOf(t) != null);
        return shown == null ? null : itemOf(shown);
    }

    /** The list item (RecyclerView or AbsListView child) holding v, or null. */
    static View itemOf(View v) {
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AbsListView))
            v = (View) v.getParent();
        return v.getParent() instanceof View ? v : null;
    }

    /** A new user with one uploaded solo record named after its song (`song` take). */
    static Store.Rec take(String email, String password, String username, String song) throws Exception {
        Store.User u = ProfileTabTest.newUser(email, password, username);
        Store st = AppRun.server.store;
        return st.addRecord(u.id, st.addSong(song, "Tester"), song + " take", st.mediaBase + st.mediaExt);
    }

    /** Her profile (main) → Recorded tab → the record's menu → Edit: the record's form. */
    static Activity editor(Activity main, String name) throws Exception {
        main.findViewById(R.id.tab_recorder).performClick();
        AppRun.follow(main, 2000);
        View row = item(main.getWindow().getDecorView(), name);
        assertNotNull(SongSearchTest.screen(main), row);
        row.performClick();
        AppRun.follow(main, 1000);
        View edit = item(main.getWindow().getDecorView(), main.getString(R.string.sheet_edit)); // the record's menu (DialogPlus grid)
        AbsListView menu = (AbsListView) edit.getParent();
        int pos = menu.getPositionForView(edit);
        menu.performItemClick(edit, pos, menu.getItemIdAtPosition(pos));
        return AppRun.follow(main, 2000);
    }

    @Test
    public void editedTitleAndCaptionAreStored() throws Exception {
        Store.Rec rec = take("ivy10@example.test", "ivy123", "Ivy", "Ivy Tune");
        Activity editor = editor(ProfileTabTest.profileTab(ProfileTabTest.main("ivy10@example.test", "ivy123")), "Ivy Tune take");
        EditText name = editor.findViewById(R.id.edtNameRecord);
        assertEquals("Ivy Tune take", name.getText().toString());
        name.setText("   "); // a blank title is refused and nothing is sent
        editor.findViewById(R.id.tvDone).performClick();
        AppRun.follow(editor, 1000);
        assertEquals("Ivy Tune take", rec.j.get("Name").getAsString());
        assertTrue(!editor.isFinishing());
        name.setText("Ivy Tune, live");
        ((EditText) editor.findViewById(R.id.edtCaption)).setText("My best so far");
        editor.findViewById(R.id.tvDone).performClick();
        AppRun.follow(editor, 2000);
        assertEquals("Ivy Tune, live", rec.j.get("Name").getAsString());
        assertEquals("My best so far", rec.j.get("Caption").getAsString());
        assertTrue(editor.isFinishing());
    }

    /** Edit → "Delete record" → the question's "Delete record": the server no longer holds the record, her profile says so and drops its row (issue 64). */
    @Test
    public void deletedRecordLeavesTheServer() throws Exception {
        Store.Rec rec = take("dot64@example.test", "dot123", "Dot", "Dot Tune");
        Activity main = ProfileTabTest.profileTab(ProfileTabTest.main("dot64@example.test", "dot123"));
        Activity editor = editor(main, "Dot Tune take");
        editor.findViewById(R.id.tvDeleteRecord).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.pf_delete_record), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(editor, 2000);
        assertTrue(editor.isFinishing());
        assertFalse(AppRun.server.store.records.containsKey(rec.id));
        AppRun.follow(main, 500);
        assertTrue(SongSearchTest.screen(main), SongSearchTest.screen(main).contains(main.getString(R.string.delete_record_success)));
        assertNull(item(main.getWindow().getDecorView(), "Dot Tune take"));
    }
}

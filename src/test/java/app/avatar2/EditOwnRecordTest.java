package app.avatar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.selrovex.SongSearchTest;
import stubs.server.Store;

/** Profile → my records → a record's menu → edit: the new title and caption are stored by the server. */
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

    @Test
    public void editedTitleAndCaptionAreStored() throws Exception {
        Store.User ivy = ProfileTabTest.newUser("ivy10@example.test", "ivy123", "Ivy");
        Store st = AppRun.server.store;
        Store.Rec rec = st.addRecord(ivy.id, st.addSong("Ivy Tune", "Tester"), "Ivy Tune take", st.mediaBase + st.mediaExt);
        Activity main = ProfileTabTest.profileTab(ProfileTabTest.main("ivy10@example.test", "ivy123"));
        main.findViewById(R.id.tab_recorder).performClick();
        AppRun.follow(main, 2000);
        View row = item(main.getWindow().getDecorView(), "Ivy Tune take");
        assertNotNull(SongSearchTest.screen(main), row);
        row.performClick();
        AppRun.follow(main, 1000);
        View edit = item(main.getWindow().getDecorView(), main.getString(R.string.sheet_edit)); // the record's menu (DialogPlus grid)
        AbsListView menu = (AbsListView) edit.getParent();
        int pos = menu.getPositionForView(edit);
        menu.performItemClick(edit, pos, menu.getItemIdAtPosition(pos));
        Activity editor = AppRun.follow(main, 2000);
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
}

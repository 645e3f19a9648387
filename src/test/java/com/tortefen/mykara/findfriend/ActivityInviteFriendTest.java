/*
 * Tests inviting a follower to a duet and holds the shared row helper. The test gives Jo a record
 * and Kim as a follower in the store, signs in as Jo and opens ActivityInviteFriend with a Record
 * built by hand. It picks Kim's row, taps done, types the message into the focused field of the
 * dialog and confirms. It then searches the store's notes for one from Jo to Kim carrying that
 * message, and the invite screen must be finishing. The row helper is public because other tests,
 * such as ChatMessageTest, use it to find list rows by their text.
 */
package com.tortefen.mykara.findfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.view.ViewGroup;

import app.avatar2.ProfileTabTest;
import app.model2.Record;
import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivityInviteFriendTest {
    /** A singer invites a follower to sing her record as a duet, with a message: the follower is notified. */
    @Test
    public void invitesFollowerToDuet() throws Exception {
        Store.User jo = ProfileTabTest.newUser("c11jo@example.test", "jo1234", "Jo");
        // The same experience boost that ChatConversationTest.singer gives, raising Jo past the
        // level the feature checks.
        jo.p.addProperty("Exps", 1_000_000);
        Store.User kim = ProfileTabTest.newUser("c11kim@example.test", "kim123", "Kim");
        Store st = AppRun.server.store;
        // The follow is recorded in the store so that Kim is listed on the invite screen.
        st.follow(kim.id, jo.id);
        Store.Rec rec = st.addRecord(jo.id, st.addSong("Islands", "Rogers"), "Islands", "http://media.example/jo.m4a");
        Activity main = ProfileTabTest.main("c11jo@example.test", "jo1234");

        Record record = new Record();
        record.setId(rec.id);
        record.name = "Islands";
        // The recorder is the signed-in profile's user, so the record counts as Jo's own.
        record.recorder = AppConfig.getCurrentProfile().user;
        ActivityInviteFriend.start(main, record); // as the record's share menu (invite to duet) does
        Activity invite = AppRun.follow(main, 4000);
        assertTrue(invite.getClass().getName(), invite instanceof ActivityInviteFriend);
        View kimRow = row(invite.getWindow().getDecorView(), "Kim");
        // The assertion message is the whole screen's description, shown when Kim's row is
        // missing.
        assertTrue(AppRun.describe(invite.getWindow().getDecorView(), ""), kimRow != null);
        kimRow.performClick();
        AppRun.follow(invite, 500);
        invite.findViewById(R.id.tvDone).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.content).getRootView().findFocus()).setText("Sing with me?");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(invite, 2000);

        Store.Note note = null;
        // If several notes match, the last one wins; if none match, note stays null and the check
        // below throws.
        for (Store.Note n : st.notes)
            if (n.toUser == kim.id && n.fromUser == jo.id)
                note = n;
        assertEquals("Sing with me?", note.message);
        assertTrue(invite.isFinishing());
    }

    /** The innermost shown row of a list that holds the text. */
    public static View row(View v, String text) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                // Depth comes first: a match deeper down is returned before this level's own child
                // is considered, so a row of a nested list wins over an outer row.
                View found = row(child, text);
                if (found != null)
                    return found;
                // A child is returned only when its parent is an AbsListView or RecyclerView; for
                // ListView > LinearLayout > TextView "Kim", nothing inside the LinearLayout
                // qualifies, so the LinearLayout itself is returned at the ListView level.
                if ((g instanceof android.widget.AbsListView || g instanceof RecyclerView) && AppRun.describe(child, "").contains(text))
                    return child;
            }
        }
        // null when no shown list child holds the text.
        return null;
    }
}

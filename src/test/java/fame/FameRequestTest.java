/*
 * Sends a self-made fame request through the fames tab's form and checks what the server keeps,
 * and that too few points received blocks the request. Each test makes a user with
 * ProfileTabTest.newUser, signs in, opens the fames tab with FameListTest.famesTab, then opens the
 * form with openForm, which taps the request row and finds FameRequestFragment. The server's
 * selfFames map, keyed by user id, shows whether anything was sent.
 */
package fame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** A self-made fame: the fames tab's self-request row opens the form; the typed title and colours go to the server. */
@RunWith(RobolectricTestRunner.class)
public class FameRequestTest {

    @org.junit.Before
    public void newProcess() {
        v9.AppConfig.resetState();
    }

    @Test
    public void selfMadeFameIsSentWithItsColoursAndWaitsForApproval() throws Exception {
        Store.User u = ProfileTabTest.newUser("famereq@example.test", "famereq", "Fame Req");
        // 3000 points received is enough for the request to go through, while the second test
        // keeps the new user's value and gets the requirement notice.
        u.p.addProperty("Point_Received", 3000);
        FameListFragment tab = FameListTest.famesTab(AppRun.signIn("famereq@example.test", "famereq"));
        RecyclerView list = tab.getView().findViewById(R.id.listView);
        View v = openForm(tab);
        Activity assets = tab.requireActivity();

        // fewer than 5 characters: a warning, nothing sent
        ((EditText) v.findViewById(R.id.fameTextEdit)).setText("Abc");
        v.findViewById(R.id.btnCreateFame).performClick();
        AppRun.follow(assets, 300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String rule = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(rule, rule.contains("5") && rule.contains("120")); // the rule, both bounds
        assertFalse(AppRun.server.store.selfFames.containsKey(u.id));
        // The warning is dismissed before the valid attempt.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) v.findViewById(R.id.fameTextEdit)).setText("Karaoke King");
        ((ViewGroup) v.findViewById(R.id.lnSpecialChars)).getChildAt(12).performClick(); // the heart
        // bgcolor2 and fontcolor2 each pick a second colour swatch, and their values are checked
        // in the stored request below.
        v.findViewById(R.id.bgcolor2).performClick();
        v.findViewById(R.id.fontcolor2).performClick();
        v.findViewById(R.id.btnCreateFame).performClick();
        AppRun.follow(assets, 2000);

        JsonObject kept = AppRun.server.store.selfFames.get(u.id);
        assertNotNull(kept);
        // The chosen character is expected at both ends of the typed title.
        assertEquals("\u2764Karaoke King\u2764", kept.get("Title").getAsString());
        // Colours are checked by prefix, so anything the app appends after those values still
        // passes.
        assertTrue(kept.get("Title_Color").getAsString(), kept.get("Title_Color").getAsString().startsWith("10,210,101,1"));
        assertTrue(kept.get("Title_Bg_Color").getAsString(), kept.get("Title_Bg_Color").getAsString().startsWith("200,97,255,1"));
        // back on the list (reloaded on success): the title, waiting for approval
        String shown = AppRun.describe(list, "");
        assertTrue(shown, shown.contains("\u2764Karaoke King\u2764"));
        // The list's description names the btnWaitApprove view, which shows the request is
        // pending.
        assertTrue(shown, shown.contains("#btnWaitApprove"));
    }

    /** The fames tab's self-request row: the request form. */
    static View openForm(FameListFragment tab) throws Exception {
        ((RecyclerView) tab.getView().findViewById(R.id.listView)).findViewById(R.id.btnRequestFame).performClick();
        // Half a second lets the form fragment be added before ProfileTabTest.find looks for it in
        // the activity's fragment manager.
        Activity assets = AppRun.follow(tab.requireActivity(), 500);
        return ProfileTabTest.find(((androidx.fragment.app.FragmentActivity) assets).getSupportFragmentManager(), FameRequestFragment.class).getView();
    }

    /** Below 3000 points received the form shows the requirement notice and sends nothing. */
    @Test
    public void fewPointsShowTheRequirementOnly() throws Exception {
        Store.User u = ProfileTabTest.newUser("famelow@example.test", "famelow", "Fame Low");
        FameListFragment tab = FameListTest.famesTab(AppRun.signIn("famelow@example.test", "famelow"));
        View v = openForm(tab);
        ((EditText) v.findViewById(R.id.fameTextEdit)).setText("Karaoke Queen");
        v.findViewById(R.id.btnCreateFame).performClick();
        AppRun.follow(tab.requireActivity(), 500);
        // The notice must name the 3000 requirement, and nothing may be stored for the user.
        android.widget.TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(notice.getText().toString(), notice.getText().toString().contains("3000"));
        assertFalse(AppRun.server.store.selfFames.containsKey(u.id));
    }
}

/*
 * Books shout-outs through the create screen against the stub server's store. writeShoutOut walks
 * from the main screen through writing a community message to a laid-out list of time slots, and
 * post presses post and confirms the dialog. The tests then read the store's show requests and the
 * user's Diamonds property to see what was booked and spent. top takes the newest fragment as the
 * current page, and idle runs queued main-looper work after each click so dialogs and pages exist
 * before they are read.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.cmh.CreateCMHActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class CmhBookingTest {
    /**
     * Writes a shout-out, picks the first time slot and posts it: refused while the diamonds
     * balance is short, booked (balance drops by the slot's price) once it is enough.
     */
    @Test
    public void slotBookedOnlyWithEnoughDiamonds() throws Exception {
        Activity main = AppRun.signIn("anna@example.test", "anna123");
        Store st = AppRun.server.store;
        Store.User anna = st.userByEmail("anna@example.test");
        int before = st.showRequests.size();
        // 2 diamonds is below the first slot's price of 5 (the later drop from 100 to 95), so the
        // first post must be refused.
        st.setDiamonds(anna.id, 2);
        Activity cmh = writeShoutOut(main, "Happy birthday, Ben!");
        View slots = top(cmh).getView();
        RecyclerView rv = slots.findViewById(R.id.rv_content);
        View firstSlot = null;
        // Rows without parent_view are skipped, and the loop keeps the first row that has one; if
        // none does, firstSlot stays null and the click below throws.
        for (int i = 0; i < rv.getChildCount() && firstSlot == null; i++)
            firstSlot = rv.getChildAt(i).findViewById(R.id.parent_view);
        firstSlot.performClick();
        idle();

        post(slots, cmh);
        // Counted against the size at the start, since the shared store may already hold requests.
        assertEquals(0, st.showRequests.size() - before);
        assertEquals(2.0, anna.p.get("Diamonds").getAsDouble(), 0.01);

        // The same slots page is posted again; only the balance has changed.
        st.setDiamonds(anna.id, 100);
        post(slots, cmh);
        assertEquals(1, st.showRequests.size() - before);
        assertEquals("Happy birthday, Ben!", st.showRequests.get(st.showRequests.size() - 1).get("Message").getAsString());
        // 100 - 95: the first slot costs 5.
        assertEquals(95.0, anna.p.get("Diamonds").getAsDouble(), 0.01);

        // the booking shows in the shout-out history (a pending request shows its date and viewers)
        cmh.startActivity(new Intent(cmh, com.tortefen.mykara.cmh.history.CMHHistoryActivity.class));
        Activity history = AppRun.follow(cmh, 2000);
        RecyclerView list = history.findViewById(R.id.rv_content);
        // A RecyclerView creates its row views only when laid out, so measuring and laying it out
        // at 1080×1920 gives describe the history rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        String shown = AppRun.describe(list, "");
        assertTrue(shown, shown.contains("#tv_cmh_time") && shown.contains("0 viewers"));
    }

    /** One free shout-out and the first two slots (5 and 6 diamonds) picked: the confirmation spends 6. */
    @Test
    public void confirmationSpendsThePriceOfTheSlotsPastTheFreeOnes() throws Exception {
        Store st = AppRun.server().store;
        st.addUser("freecmh@example.test", "free123", "Freecmh").p.addProperty("CMH_Frees", 1);
        Activity main = AppRun.signIn("freecmh@example.test", "free123");
        Activity cmh = writeShoutOut(main, "Two slots");
        View slots = top(cmh).getView();
        RecyclerView rv = slots.findViewById(R.id.rv_content);
        int picked = 0;
        for (int i = 0; i < rv.getChildCount() && picked < 2; i++) {
            View slot = rv.getChildAt(i).findViewById(R.id.parent_view);
            if (slot != null) {
                slot.performClick();
                idle();
                picked++;
            }
        }
        slots.findViewById(R.id.bntPostMessage).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Of the 5 + 6 = 11 picked, the asserted text charges 6.0 beside 1 free shout-out, so the
        // 5 is not charged.
        assertEquals(String.format(cmh.getString(R.string.cmh_you_will_use_free_send_spend), 1, 6.0), message.getText().toString());
    }

    /** Writes a shout-out for the community and goes on to the time slots, laid out; returns the screen. */
    static Activity writeShoutOut(Activity main, String text) throws Exception {
        main.startActivity(new Intent(main, CreateCMHActivity.class));
        Activity cmh = AppRun.follow(main, 1500);
        // Opens a dialog of recipients; choosing the community in it leads to the message editor,
        // which then becomes the top fragment.
        top(cmh).getView().findViewById(R.id.btn_write_cmh_message).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_cmh_community).performClick();
        idle();
        View edit = top(cmh).getView();
        ((EditText) edit.findViewById(R.id.edt_cmh_message)).setText(text);
        edit.findViewById(R.id.tvDone).performClick();
        AppRun.follow(cmh, 2000);
        RecyclerView rv = top(cmh).getView().findViewById(R.id.rv_content);
        // Laid out here so the slot rows exist when callers look for their parent_view children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return cmh;
    }

    /** Post, then OK in the confirmation dialog. */
    static void post(View slots, Activity cmh) throws Exception {
        slots.findViewById(R.id.bntPostMessage).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(cmh, 2000);
    }

    static Fragment top(Activity a) {
        List<Fragment> fs = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the current page; an empty list
        // makes this throw.
        return fs.get(fs.size() - 1);
    }

    static void idle() {
        // Runs the tasks queued on Robolectric's main looper, so work posted by a click is done
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the room-creation form through the add-moderator dialog. The test searches for a user,
 * picks him and confirms, then fills the form, adds a cover with `RoomCoverUploadTest.pickCover`
 * and creates the room. Finally it checks that the store's room for this owner lists exactly that
 * user as its moderator.
 */
package com.tortefen.livekara.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.json.RoomHostPhone;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class AddModDialogTest {

    /**
     * On the new room's form the owner turns off free singing and turns moderators on, finds Quinn in the add-moderator
     * dialog and picks him; he shows on the form, and creating the room stores him as its
     * moderator (Room.php 18).
     */
    @Test
    public void addModeratorWhenCreatingRoom() throws Exception {
        Store st = AppRun.server().store;
        Store.User moe = st.addUser("modhost14@example.test", "pw123", "Moe");
        st.setDiamonds(moe.id, 1000);
        Store.User quinn = st.addUser("quinn14@example.test", "pw123", "Quinn");
        quinn.p.addProperty("Latitude", 10.8);
        quinn.p.addProperty("Longitude", 106.7);
        // Granting the camera permission up front lets `pickCover`'s camera button open the photo
        // sheet instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        Activity main = AppRun.signIn("modhost14@example.test", "pw123");
        main.startActivity(new Intent(main, CreateRoomActivity.class));
        Activity create = AppRun.follow(main, 2000);

        create.findViewById(R.id.btn_switch_room_operate).performClick();
        create.findViewById(R.id.btn_switch_mod_room).performClick();
        AppRun.follow(create, 500);
        ViewGroup mods = create.findViewById(R.id.mode_container);
        // The last child of the mode container opens the dialog fragment tagged `add_mod`.
        mods.getChildAt(mods.getChildCount() - 1).performClick();
        AppRun.follow(create, 1000);
        // `requireView` throws if the dialog fragment has no view yet, so the earlier `follow` has
        // to give it time to show.
        View dialog = ((DialogFragment) ((FragmentActivity) create).getSupportFragmentManager().findFragmentByTag("add_mod")).requireView();
        EditText search = dialog.findViewById(R.id.edt_search_mod);
        search.setText("Quinn");
        // `IME_ACTION_SEARCH` starts the search the same way the keyboard's search key does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.follow(create, 2000);
        View row = RoomHostPhone.row(dialog, "Quinn");
        // On failure the message is a dump of the dialog's shown views.
        assertNotNull(AppRun.describe(dialog, ""), row);
        row.performClick();
        // Picking the row only selects the user; the select button applies the choice to the form.
        dialog.findViewById(R.id.btn_select).performClick();
        AppRun.follow(create, 2000);
        String form = AppRun.describe(mods, "");
        assertTrue(form, form.contains("Quinn"));

        RoomCoverUploadTest.pickCover(create, "moe_cover.png");
        ((EditText) create.findViewById(R.id.edt_room_title)).setText("Moe's Room");
        ((EditText) create.findViewById(R.id.edt_room_description)).setText("With a moderator");
        create.findViewById(R.id.btn_create_new_room).performClick();
        // Uses `idle` instead of `follow` so the app stays on the creation screen while its
        // confirmation dialog is clicked.
        AppRun.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        AppRun.follow(create, 4000);
        // `orElseThrow` fails the test if the server stored no room for this owner.
        Store.Room room = st.rooms.values().stream().filter(r -> r.owner == moe.id).findFirst().orElseThrow();
        // The list must hold exactly the picked user's id, with nothing before or after it.
        assertEquals(Arrays.asList(quinn.id), room.mods);
    }
}

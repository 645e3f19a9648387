package app.avatar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.tortefen.livekara.myroompage.MyRoomPageActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.login.SetLanguageSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.KaraServer;
import stubs.server.Store;
import v9.AppConfig;

/** The profile tab of the main screen: the signed-in user's profile, editing the account, the password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    /** Signs in and returns the main screen (through the language choice when the app shows it). */
    public static Activity main(String email, String password) throws Exception {
        Activity a = AppRun.signIn(email, password);
        if (a instanceof SetLanguageSongActivity) {
            a.findViewById(R.id.tvDone).performClick();
            a = AppRun.follow(a, 4000);
        }
        assertTrue(a.getClass().getName(), a instanceof MainActivity);
        return a;
    }

    public static Store.User newUser(String email, String password, String name) throws Exception {
        if (AppRun.server == null)
            AppRun.server = KaraServer.start();
        return AppRun.server.store.addUser(email, password, name);
    }

    /** The first shown fragment of the class, searched through the activity's fragments and their children. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null)
                return (T) f;
            T in = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (in != null)
                return in;
        }
        return null;
    }

    static Activity profileTab(Activity main) throws Exception {
        main.findViewById(R.id.imgProfile).performClick();
        return AppRun.follow(main, 2000);
    }

    @Test
    public void profileTabShowsSignedInUser() throws Exception {
        Activity main = profileTab(main("anna@example.test", "anna123"));
        ProfileFragment profile = find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        String title = ((TextView) profile.getView().findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("Anna"));
    }

    @Test
    public void editedNameIsSavedOnServer() throws Exception {
        Store.User carl = newUser("carl@example.test", "carl123", "Carl");
        Activity main = profileTab(main("carl@example.test", "carl123"));
        ProfileFragment profile = find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        profile.getView().findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnEditInfo).performClick();
        AppRun.follow(main, 1500);
        EditAccountFragment edit = find(((FragmentActivity) main).getSupportFragmentManager(), EditAccountFragment.class);
        assertNotNull(edit);
        ((EditText) edit.getView().findViewById(R.id.name)).setText("Carla Singer");
        edit.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(main, 3000);
        assertEquals("Carla Singer", carl.p.get("Username").getAsString());
        String title = ((TextView) profile.getView().findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("Carla Singer"));
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
        Store.User dora = newUser("dora@example.test", "dora123", "Dora");
        Activity main = profileTab(main("dora@example.test", "dora123"));
        ProfileFragment profile = find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        profile.getView().findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnEditInfo).performClick();
        AppRun.follow(main, 1500);
        EditAccountFragment edit = find(((FragmentActivity) main).getSupportFragmentManager(), EditAccountFragment.class);
        edit.getView().findViewById(R.id.rlChangePass).performClick();
        AppRun.follow(main, 1500);
        ChangePasswordFragment change = find(((FragmentActivity) main).getSupportFragmentManager(), ChangePasswordFragment.class);
        assertNotNull(change);

        ((EditText) change.getView().findViewById(R.id.oldPass)).setText("wrong99");
        ((EditText) change.getView().findViewById(R.id.newPass)).setText("dora456");
        ((EditText) change.getView().findViewById(R.id.confirmPass)).setText("dora456");
        change.getView().findViewById(R.id.btSave).performClick();
        AppRun.follow(main, 2000);
        assertEquals("dora123", dora.password);

        ((EditText) change.getView().findViewById(R.id.oldPass)).setText("dora123");
        ((EditText) change.getView().findViewById(R.id.confirmPass)).setText("dora457");
        change.getView().findViewById(R.id.btSave).performClick();
        AppRun.follow(main, 1000);
        assertEquals("mismatched confirmation is not sent", "dora123", dora.password);

        ((EditText) change.getView().findViewById(R.id.confirmPass)).setText("dora456");
        change.getView().findViewById(R.id.btSave).performClick();
        AppRun.follow(main, 2000);
        assertEquals("dora456", dora.password);
    }

    @Test
    public void unsharedLocationIsHiddenOnServer() throws Exception {
        Store.User olga = newUser("olga10@example.test", "olga123", "Olga");
        Activity main = profileTab(main("olga10@example.test", "olga123"));
        ProfileFragment profile = find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        profile.getView().findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnEditInfo).performClick();
        AppRun.follow(main, 1500);
        EditAccountFragment edit = find(((FragmentActivity) main).getSupportFragmentManager(), EditAccountFragment.class);
        CheckBox share = edit.getView().findViewById(R.id.btn_share_location);
        assertTrue(share.isChecked());
        share.performClick();
        edit.getView().findViewById(R.id.tvDone).performClick();
        AppRun.follow(main, 3000);
        assertTrue(olga.p.get("Location_Off").getAsBoolean());
        assertTrue(AppConfig.getCurrentProfile().user.location.locationOff);
    }

    @Test
    public void myRoomsButtonListsTheRoomsIJoined() throws Exception {
        Store.User tia = newUser("tia@example.test", "tia123", "Tia");
        Activity main = profileTab(main("tia@example.test", "tia123"));
        JsonObject create = new JsonObject(); // Tia opens a room (as the live-room screens do)
        create.addProperty("type", 1);
        create.addProperty("u_id", tia.id);
        create.addProperty("token", tia.token);
        create.addProperty("name", "Tia's stage");
        assertEquals(1, AppRun.server.call("Room.php", create).get("Code").getAsInt());
        ProfileFragment profile = find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        profile.onClick(profile.getView().findViewById(R.id.btn_my_room));
        Activity rooms = AppRun.follow(main, 3000);
        assertEquals(MyRoomPageActivity.class, rooms.getClass());
        String shown = AppRun.describe(rooms.getWindow().getDecorView(), "");
        assertTrue(shown, shown.contains("Tia's stage"));
    }

    @Test
    public void editedCaptionShowsAndIsSaved() throws Exception {
        Store.User uma = newUser("uma@example.test", "uma123", "Uma");
        Activity main = profileTab(main("uma@example.test", "uma123"));
        ProfileFragment profile = find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        TextView caption = profile.getView().findViewById(R.id.tvCaption);
        profile.onClick(caption);
        AppRun.follow(main, 500);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtCaption)).setText("Singing every night");
        dialog.findViewById(R.id.btOk).performClick();
        AppRun.follow(main, 2000);
        assertEquals("Singing every night", uma.p.get("Status").getAsString());
        assertEquals("Singing every night", caption.getText().toString());
    }
}

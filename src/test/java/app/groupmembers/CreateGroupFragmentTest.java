/*
 * Robolectric tests of creating a group chat, adding a member and loading a group's members across
 * pages, driven from the chat inbox against the stub server's store. createGroup is the shared
 * path: it opens the inbox, taps its add button, names the group, waits for the followed list and
 * ticks the member, then taps create and returns the screen shown after. groupOf finds the stored
 * group by its admin's id, and each test checks the store or the app's profile against what the
 * screens did. Each creating user gets an Exps value of 1,000,000 before signing in.
 */
package app.groupmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.chat.ActivityChatConversation;
import com.tortefen.mykara.chat.ChatConversationTest;
import com.tortefen.mykara.chat.ActivityRecents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupFragmentTest {
    /** The list row that shows the text, tapped as the user does. */
    static void tapRow(ListView list, String text) {
        // Only children currently laid out are searched, so the row must be on screen; every row
        // whose text contains the given text is clicked, not just the first.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppRun.describe(list.getChildAt(i), "").contains(text))
                list.getChildAt(i).performClick();
    }

    /** From the inbox's add button: names the group, ticks the followed member, creates; returns the screen shown after. */
    static Activity createGroup(String email, String password, String name, String member) throws Exception {
        Activity inbox = ChatConversationTest.inbox(email, password);
        inbox.findViewById(R.id.imgDone).performClick();
        AppRun.follow(inbox, 3000);
        CreateGroupFragment create = ProfileTabTest.find(((FragmentActivity) inbox).getSupportFragmentManager(), CreateGroupFragment.class);
        View root = create.getView();
        ((EditText) root.findViewById(R.id.edtGroupName)).setText(name);
        ListView members = root.findViewById(R.id.list_members);
        // Polls up to 10 more times, 500 each, until the member's name appears; the assert then
        // uses the list text as its message, so a timeout shows what was loaded.
        for (int i = 0; i < 10 && !AppRun.describe(members, "").contains(member); i++)
            AppRun.follow(inbox, 500); // the followed list comes from the server: a busy machine needs longer
        String rows = AppRun.describe(members, "");
        assertTrue(rows, rows.contains(member));
        tapRow(members, member);
        root.findViewById(R.id.btnCreate).performClick();
        return AppRun.follow(inbox, 4000);
    }

    /**
     * Returns the first group in the store's iteration order whose admin id matches, or null when
     * there is none; tests use null to prove no group was stored.
     */
    static Store.Group groupOf(long admin) {
        for (Store.Group g : AppRun.server.store.groups.values())
            if (g.admin == admin)
                return g;
        return null;
    }

    /** Creating a group with a followed singer: the server holds the group and its member, and the group's chat opens. */
    @Test
    public void createsGroupWithFollowedSinger() throws Exception {
        Store.User hal = ProfileTabTest.newUser("c11hal@example.test", "hal123", "Hal");
        hal.p.addProperty("Exps", 1_000_000);
        Store.User ivy = ProfileTabTest.newUser("c11ivy@example.test", "ivy123", "Ivy");
        AppRun.server.store.follow(hal.id, ivy.id);
        Activity chat = createGroup("c11hal@example.test", "hal123", "Duet night", "Ivy");

        Store.Group group = groupOf(hal.id);
        assertEquals("Duet night", group.j.get("Name").getAsString());
        assertTrue(group.members.toString(), group.members.contains(ivy.id));
        // The class name is the message, so a failure names the screen that opened instead of the
        // chat.
        assertTrue(chat.getClass().getName(), chat instanceof ActivityChatConversation);
    }

    /** In the group chat: menu → members → add, tick another followed singer, add: the server adds the member. */
    @Test
    public void addsMemberToGroup() throws Exception {
        Store.User nia = ProfileTabTest.newUser("c11nia@example.test", "nia123", "Nia");
        nia.p.addProperty("Exps", 1_000_000);
        Store.User oli = ProfileTabTest.newUser("c11oli@example.test", "oli123", "Oli");
        Store.User pam = ProfileTabTest.newUser("c11pam@example.test", "pam123", "Pam");
        AppRun.server.store.follow(nia.id, oli.id);
        AppRun.server.store.follow(nia.id, pam.id);
        Activity chat = createGroup("c11nia@example.test", "nia123", "Choir", "Oli");
        FragmentActivity screen = (FragmentActivity) chat;

        // imgDone opens the chat's menu panel, its vViewAddMember opens the members screen, and
        // that screen's imgDone opens the add screen.
        chat.findViewById(R.id.imgDone).performClick();
        AppRun.follow(chat, 2000);
        GroupChatPropertiesFragment props = ProfileTabTest.find(screen.getSupportFragmentManager(), GroupChatPropertiesFragment.class);
        props.getView().findViewById(R.id.vViewAddMember).performClick();
        AppRun.follow(chat, 2000);
        GroupMembersFragment members = ProfileTabTest.find(screen.getSupportFragmentManager(), GroupMembersFragment.class);
        members.getView().findViewById(R.id.imgDone).performClick();
        AppRun.follow(chat, 3000);
        AddMemberFragment add = ProfileTabTest.find(screen.getSupportFragmentManager(), AddMemberFragment.class);
        // Only Pam is ticked; Oli is already a member from creation.
        tapRow(add.getView().findViewById(R.id.list_members), "Pam");
        add.getView().findViewById(R.id.btnAddMember).performClick();
        AppRun.follow(chat, 3000);

        assertTrue(groupOf(nia.id).members.toString(), groupOf(nia.id).members.contains(pam.id));
    }

    /** A group of more than one page of members: opening its chat again from the inbox loads every page. */
    @Test
    public void groupChatLoadsEveryMemberPage() throws Exception {
        Store.User ray = ProfileTabTest.newUser("n70cray@example.test", "ray123", "n70cRay");
        ray.p.addProperty("Exps", 1_000_000);
        AppRun.server.store.follow(ray.id, ProfileTabTest.newUser("n70csue@example.test", "sue123", "n70cSue").id);
        Activity chat = createGroup("n70cray@example.test", "ray123", "n70c crowd", "n70cSue");
        Store.Group group = groupOf(ray.id);
        // Store.PAGE members are added straight to the store on top of those made at creation, so
        // the group exceeds one server page.
        for (int i = 0; i < Store.PAGE; i++)
            group.members.add(ProfileTabTest.newUser("n70cm" + i + "@example.test", "m123", "n70cM" + i).id);

        // Backing out and reopening the group through the profile's chat button and the inbox
        // makes the app load the group again instead of reusing what creation left.
        chat.findViewById(R.id.imgBack).performClick();
        ProfileFragment own = ProfileTabTest.ownProfile(MainActivity.getInstance());
        own.onClick(own.getView().findViewById(R.id.chat_me_frame));
        Activity inbox = AppRun.follow(MainActivity.getInstance(), 4000);
        tapRow(inbox.findViewById(R.id.chat_recent_listview), "n70c crowd");
        AppRun.follow(inbox, 4000);

        // The app's copy of the group in the current profile must hold as many members as the
        // store, which only holds if every page was requested.
        assertEquals(group.members.size(), AppConfig.getCurrentProfile().findGroupById(group.id).getMembers().size());
    }

    /** A group without a name is refused before any request: the error dialog shows and the server has no group. */
    @Test
    public void groupWithoutNameIsRefused() throws Exception {
        Store.User quin = ProfileTabTest.newUser("c11quin@example.test", "quin123", "Quin");
        quin.p.addProperty("Exps", 1_000_000);
        Store.User rae = ProfileTabTest.newUser("c11rae@example.test", "rae123", "Rae");
        AppRun.server.store.follow(quin.id, rae.id);
        // A name of only spaces must be treated as empty; the screen shown after must still be the
        // inbox activity.
        Activity shown = createGroup("c11quin@example.test", "quin123", "   ", "Rae");

        assertTrue(shown.getClass().getName(), shown instanceof ActivityRecents);
        TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter a group name.", message.getText().toString());
        // groupOf gives null, so the server stored no group for Quin.
        assertEquals(null, groupOf(quin.id));
    }
}

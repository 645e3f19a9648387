/*
 * Robolectric tests of group administration: appointing and removing members, pinning a message,
 * leaving, turning off free adding, removing the group and listing a large group. groupChat sets
 * up each case with an admin given a high Exps value, a member the admin follows and their group
 * made through CreateGroupFragmentTest.createGroup. properties opens the chat's menu panel, and
 * confirm presses the positive button of the latest dialog. Tests that switch to the member sign
 * the admin out through ChatConversationTest.signOut, then reopen the group from the member's
 * inbox. Outcomes are read from the stub server's store, the Firebase conversation tree, and
 * dialogs and views on screen.
 */
package app.groupmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.avatar2.ProfileTabTest;
import chat.sheet.MemberActionSheet;
import com.tortefen.mykara.chat.ChatMessageTest;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class GroupMembersFragmentTest {
    /** An admin (past the chat level) who follows the member, with a group of the two made through the inbox; returns its chat. */
    static Activity groupChat(String admin, String member, String group) throws Exception {
        Store.User a = ProfileTabTest.newUser("c11" + admin.toLowerCase() + "@example.test", admin.toLowerCase() + "123", admin);
        a.p.addProperty("Exps", 1_000_000);
        Store.User m = ProfileTabTest.newUser("c11" + member.toLowerCase() + "@example.test", member.toLowerCase() + "123", member);
        AppRun.server.store.follow(a.id, m.id);
        // The follow made just above is what puts the member in the create screen's followed list
        // that createGroup waits for.
        return CreateGroupFragmentTest.createGroup("c11" + admin.toLowerCase() + "@example.test", admin.toLowerCase() + "123", group, member);
    }

    /** The chat's menu button: the group's properties. */
    static GroupChatPropertiesFragment properties(Activity chat) throws Exception {
        chat.findViewById(R.id.imgDone).performClick();
        AppRun.follow(chat, 2000);
        return ProfileTabTest.find(((FragmentActivity) chat).getSupportFragmentManager(), GroupChatPropertiesFragment.class);
    }

    /**
     * Presses the positive button of the most recent dialog; the appoint, remove and delete-group
     * steps each need it.
     */
    static void confirm() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Admin: members → tap a member → appoint as moderator, then → remove from the group; the server follows both, and the removed member is told so. */
    @Test
    public void adminAppointsModeratorAndRemovesMember() throws Exception {
        Activity chat = groupChat("Sol", "Tom", "Sol's band");
        FragmentActivity screen = (FragmentActivity) chat;
        Store.User tom = AppRun.server.store.userByEmail("c11tom@example.test");
        properties(chat).getView().findViewById(R.id.vViewAddMember).performClick();
        AppRun.follow(chat, 3000);
        GroupMembersFragment members = ProfileTabTest.find(screen.getSupportFragmentManager(), GroupMembersFragment.class);

        ListView list = members.getView().findViewById(R.id.listMembers);
        // Tapping Tom's row opens a MemberActionSheet; the same list view is tapped again later,
        // so it must still show Tom after the appoint.
        CreateGroupFragmentTest.tapRow(list, "Tom");
        AppRun.follow(chat, 500);
        MemberActionSheet sheet = ProfileTabTest.find(screen.getSupportFragmentManager(), MemberActionSheet.class);
        sheet.getView().findViewById(R.id.appointMod).performClick();
        confirm();
        AppRun.follow(chat, 2000);
        Store.Group group = CreateGroupFragmentTest.groupOf(AppRun.server.store.userByEmail("c11sol@example.test").id);
        assertTrue(group.mods.toString(), group.mods.contains(tom.id));

        CreateGroupFragmentTest.tapRow(list, "Tom");
        AppRun.follow(chat, 500);
        sheet = ProfileTabTest.find(screen.getSupportFragmentManager(), MemberActionSheet.class);
        sheet.getView().findViewById(R.id.removeFromGroup).performClick();
        confirm();
        AppRun.follow(chat, 2000);
        assertTrue(group.members.toString(), !group.members.contains(tom.id));
        // Both the store and the on-screen list must have dropped Tom; the list text is the
        // message.
        assertTrue(AppRun.describe(list, ""), !AppRun.describe(list, "").contains("Tom"));

        // Tom, removed, taps the group in his inbox: he is told he is no longer a member, and no chat opens
        com.tortefen.mykara.chat.ChatConversationTest.signOut(chat);
        Activity inbox = com.tortefen.mykara.chat.ChatConversationTest.inbox("c11tom@example.test", "tom123");
        CreateGroupFragmentTest.tapRow(inbox.findViewById(R.id.chat_recent_listview), "Sol's band");
        Activity shown = AppRun.follow(inbox, 3000);
        // Tapping the group must leave the inbox in front, with the not-a-member question as the
        // latest dialog.
        assertEquals(inbox, shown);
        android.widget.TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(inbox.getString(R.string.gc_youare_not_member_ask), message.getText().toString());
    }

    /** The admin long-presses a line in the group chat and pins it: the pin bar shows it, and each member's conversation holds the pin. */
    @Test
    public void adminPinsMessage() throws Exception {
        Activity chat = groupChat("Wyn", "Xia", "Pinboard");
        ((android.widget.EditText) chat.findViewById(R.id.tvChatEdit)).setText("Rehearsal at six");
        chat.findViewById(R.id.buttonSend).performClick();
        AppRun.follow(chat, 2000);
        // A long press on the message body opens its popup, and the pin item is matched by its
        // localized text.
        ChatMessageTest.row(chat, "Rehearsal at six").findViewById(R.id.chat_content_frame).performLongClick();
        ChatMessageTest.tapPopupItem(chat.getString(R.string.chat_menu_pin));
        AppRun.follow(chat, 1000);

        View pin = chat.findViewById(R.id.chat_pin_frame);
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertTrue(AppRun.describe(pin, ""), AppRun.describe(pin, "").contains("Rehearsal at six"));
        Store.Group group = CreateGroupFragmentTest.groupOf(AppRun.server.store.userByEmail("c11wyn@example.test").id);
        long xia = AppRun.server.store.userByEmail("c11xia@example.test").id;
        final Object[] stored = new Object[1];
        // Reads Xia's conversation entry for group_<id> once; the listener only stores the value,
        // and AppRun.follow gives the read time to arrive before the check.
        app.chat.FirebaseChatService.getInstance().getConversationRef().child("user_conversation").child("" + xia)
                .child("group_" + group.id).child("pin_message").addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        stored[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        AppRun.follow(chat, 300);
        // Any non-null pin_message under Xia shows the pin was written to the member's
        // conversation as well as shown to the admin.
        assertTrue(String.valueOf(stored[0]), stored[0] != null);
    }

    /** A member opens the group from the inbox, leaves it refusing to be added back: the server drops the member and re-adding is ignored. */
    @Test
    public void memberLeavesGroup() throws Exception {
        Activity adminChat = groupChat("Yul", "Zed", "Leavers");
        com.tortefen.mykara.chat.ChatConversationTest.signOut(adminChat);
        Store.User zed = AppRun.server.store.userByEmail("c11zed@example.test");
        Activity inbox = com.tortefen.mykara.chat.ChatConversationTest.inbox("c11zed@example.test", "zed123");
        CreateGroupFragmentTest.tapRow(inbox.findViewById(R.id.chat_recent_listview), "Leavers");
        Activity chat = AppRun.follow(inbox, 4000);
        properties(chat).getView().findViewById(R.id.leaveGroupFrame).performClick();
        android.app.Dialog leave = ShadowAlertDialog.getLatestDialog();
        ((android.widget.CheckBox) leave.findViewById(R.id.cbPreventAdding)).setChecked(true);
        leave.findViewById(R.id.buttonLeave).performClick();
        AppRun.follow(chat, 3000);

        Store.Group group = CreateGroupFragmentTest.groupOf(AppRun.server.store.userByEmail("c11yul@example.test").id);
        assertTrue(group.members.toString(), !group.members.contains(zed.id));
        assertTrue(group.refused.toString(), group.refused.contains(zed.id));
        assertTrue(chat.isFinishing());
    }

    /** A member has the group chat open when the admin's device removes them: the removal notice shows at once and sending stops. */
    @Test
    public void memberRemovedWhileChatOpen() throws Exception {
        Activity adminChat = groupChat("Kai", "Lux", "Open door");
        com.tortefen.mykara.chat.ChatConversationTest.signOut(adminChat);
        Store.User lux = AppRun.server.store.userByEmail("c11lux@example.test");
        Activity inbox = com.tortefen.mykara.chat.ChatConversationTest.inbox("c11lux@example.test", "lux123");
        CreateGroupFragmentTest.tapRow(inbox.findViewById(R.id.chat_recent_listview), "Open door");
        Activity chat = AppRun.follow(inbox, 4000);
        // The send buttons start visible, so the GONE checked later shows the removal hid them.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sendButtonsFrame).getVisibility());

        // the admin's device: the server drops Lux, and the admin's app marks Lux's conversation as kicked
        Store.Group group = CreateGroupFragmentTest.groupOf(AppRun.server.store.userByEmail("c11kai@example.test").id);
        // The member set is edited while holding the store's monitor; the loadKickedStatus
        // callback is empty because only Lux's open chat is checked afterwards.
        synchronized (AppRun.server.store) {
            group.members.remove(lux.id);
        }
        app.chat.FirebaseChatService.getInstance().loadKickedStatus(lux.id, "group_" + group.id, (status, message) -> { });
        AppRun.follow(chat, 1000);

        android.widget.TextView notice = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(chat.getString(R.string.chat_user_kicked), notice.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.sendButtonsFrame).getVisibility());
    }

    /** The admin unticks "freely add members": the server keeps it, and the member's members screen offers no add button. */
    @Test
    public void adminTurnsOffFreeAdding() throws Exception {
        Activity adminChat = groupChat("Dov", "Elm", "Closed circle");
        android.widget.CheckBox free = properties(adminChat).getView().findViewById(R.id.cbFreelyAddMember);
        // Free adding starts ticked on a new group; one click unticks it, and the store's
        // preventAdd must then be true.
        assertTrue(free.isChecked());
        free.performClick();
        AppRun.follow(adminChat, 2000);
        assertTrue(CreateGroupFragmentTest.groupOf(AppRun.server.store.userByEmail("c11dov@example.test").id).preventAdd);

        com.tortefen.mykara.chat.ChatConversationTest.signOut(adminChat);
        Activity inbox = com.tortefen.mykara.chat.ChatConversationTest.inbox("c11elm@example.test", "elm123");
        CreateGroupFragmentTest.tapRow(inbox.findViewById(R.id.chat_recent_listview), "Closed circle");
        Activity chat = AppRun.follow(inbox, 4000);
        properties(chat).getView().findViewById(R.id.vViewAddMember).performClick();
        AppRun.follow(chat, 3000);
        GroupMembersFragment members = ProfileTabTest.find(((FragmentActivity) chat).getSupportFragmentManager(), GroupMembersFragment.class);
        // The add button must not be VISIBLE for the member; either INVISIBLE or GONE passes.
        assertTrue(members.getView().findViewById(R.id.imgDone).getVisibility() != View.VISIBLE);
    }

    /**
     * Admin: properties → remove group → confirm: the server no longer has the group and the chat closes; once
     * it is destroyed, its properties panel no longer listens for events.
     */
    @Test
    public void adminRemovesGroup() throws Exception {
        Activity chat = groupChat("Uri", "Val", "Short lived");
        long uri = AppRun.server.store.userByEmail("c11uri@example.test").id;
        GroupChatPropertiesFragment panel = properties(chat);
        panel.getView().findViewById(R.id.removeGroupFrame).performClick();
        confirm();
        AppRun.follow(chat, 3000);
        assertEquals(null, CreateGroupFragmentTest.groupOf(uri));
        assertTrue(chat.isFinishing());
        // isFinishing alone does not run onDestroy, so it is driven through Instrumentation before
        // checking the panel left the default EventBus.
        new android.app.Instrumentation().callActivityOnDestroy(chat);
        assertTrue(!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(panel));
    }

    /** A group of more members than one server page: the members screen lists every member once, across the pages. */
    @Test
    public void largeGroupListsAllMembers() throws Exception {
        Activity chat = groupChat("Choirmaster", "Choirmate", "Big choir");
        Store.Group group = CreateGroupFragmentTest.groupOf(AppRun.server.store.userByEmail("c11choirmaster@example.test").id);
        // The 22 added members, plus at least Choirmate, give more than one server page; each add
        // holds the store's lock.
        for (int k = 0; k < 22; k++) {
            Store.User u = ProfileTabTest.newUser("g4choir" + k + "@example.test", "choir123", "Choir Singer " + k);
            synchronized (AppRun.server.store) {
                group.members.add(u.id);
            }
        }
        properties(chat).getView().findViewById(R.id.vViewAddMember).performClick();
        AppRun.follow(chat, 3000);
        GroupMembersFragment members = ProfileTabTest.find(((FragmentActivity) chat).getSupportFragmentManager(), GroupMembersFragment.class);

        ListView list = members.getView().findViewById(R.id.listMembers);
        java.util.List<Long> shown = new java.util.ArrayList<>();
        // Only items that are UserProfile are collected, so header or other row types are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof app.model2.UserProfile)
                shown.add(((app.model2.UserProfile) list.getAdapter().getItem(i)).getId());
        assertEquals(new java.util.HashSet<>(group.members), new java.util.HashSet<>(shown));
        // Equal sets show every member is listed, and equal sizes show none is listed twice across
        // pages.
        assertEquals(group.members.size(), shown.size());
    }
}

package com.tortefen.mykara.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import app.model2.UserProfile;
import app.more.MoreFragment;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {
    /** A singer past the chat level, for chat tests. */
    static Store.User singer(String email, String password, String name) throws Exception {
        Store.User u = ProfileTabTest.newUser(email, password, name);
        u.p.addProperty("Exps", 1_000_000);
        return u;
    }

    /** Signs in, opens the peer's profile and taps its chat button: the conversation screen. */
    static Activity openChat(String email, String password, long peerId) throws Exception {
        Activity main = ProfileTabTest.main(email, password);
        UserProfile peer = new UserProfile();
        peer.setId(peerId);
        UserProfileActivity.launch(main, peer);
        Activity profile = AppRun.follow(main, 4000);
        // the header hands taps on its controls to the fragment's onClick (its clickableViews hit test)
        ProfileTabTest.find(((FragmentActivity) profile).getSupportFragmentManager(), ProfileFragment.class)
                .onClick(profile.findViewById(R.id.chat_me_frame));
        Activity chat = AppRun.follow(profile, 4000);
        assertTrue(chat.getClass().getName(), chat instanceof ActivityChatConversation);
        return chat;
    }

    static void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.tvChatEdit)).setText(text);
        chat.findViewById(R.id.buttonSend).performClick();
        AppRun.follow(chat, 3000);
    }

    /** Signs out through the settings screen, as the user does before another one signs in on this device. */
    public static void signOut(Activity shown) throws Exception {
        ActivityFragmentCarrier.openFragment(shown, new MoreFragment()); // as ProfileFragment's settings button
        Activity more = AppRun.follow(shown, 1000);
        more.findViewById(R.id.lnSignOut).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(more, 3000);
    }

    /** Signs in and opens the inbox from the own profile tab's chat button. */
    public static Activity inbox(String email, String password) throws Exception {
        Activity main = ProfileTabTest.main(email, password);
        ProfileFragment own = ProfileTabTest.ownProfile(main);
        own.onClick(own.getView().findViewById(R.id.chat_me_frame));
        Activity inbox = AppRun.follow(main, 4000);
        assertTrue(inbox.getClass().getName(), inbox instanceof ActivityRecents);
        return inbox;
    }

    static String shown(Activity a) {
        return AppRun.describe(a.getWindow().getDecorView(), "");
    }

    /** A singer (past the chat level) opens Ben's profile, taps chat, sends a text: it shows and is stored in the database. */
    @Test
    public void sentTextIsStoredAndShown() throws Exception {
        singer("c11eve@example.test", "eve123", "Eve");
        Activity chat = openChat("c11eve@example.test", "eve123", AppRun.server.store.userByEmail("ben@example.test").id);
        send(chat, "Hello Ben, duet tonight?");

        final String[] tree = new String[1];
        FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                tree[0] = String.valueOf(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppRun.follow(chat, 500);
        assertTrue(tree[0], tree[0].contains("Hello Ben, duet tonight?"));
        assertTrue(shown(chat), shown(chat).contains("Hello Ben, duet tonight?"));
    }

    /** Fay writes to Gus; Gus signs in, opens his inbox from his profile tab, sees Fay's line and opens it. */
    @Test
    public void peerSeesMessageInInboxAndConversation() throws Exception {
        singer("c11fay@example.test", "fay123", "Fay");
        Store.User gus = singer("c11gus@example.test", "gus123", "Gus");
        Activity fayChat = openChat("c11fay@example.test", "fay123", gus.id);
        send(fayChat, "Gus, see you at eight");
        signOut(fayChat);

        Activity inbox = inbox("c11gus@example.test", "gus123");
        String list = shown(inbox);
        assertTrue(list, list.contains("Fay") && list.contains("Gus, see you at eight"));

        ListView recents = inbox.findViewById(R.id.chat_recent_listview);
        recents.getChildAt(0).performClick();
        Activity chat = AppRun.follow(inbox, 4000);
        assertTrue(chat.getClass().getName(), chat instanceof ActivityChatConversation);
        assertTrue(shown(chat), shown(chat).contains("Gus, see you at eight"));
    }

    /** A singer whom the peer has blocked sees the blocked notice on opening the chat, and the send controls go. */
    @Test
    public void blockedByPeerCannotSend() throws Exception {
        Store.User sam = singer("c11sam@example.test", "sam123", "Sam");
        Store.User tia = singer("c11tia@example.test", "tia123", "Tia");
        synchronized (AppRun.server.store) {
            sam.blocked.add(tia.id);
        }
        Activity chat = openChat("c11tia@example.test", "tia123", sam.id);

        android.widget.TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(chat.getString(R.string.you_are_blocked_cannot_chat), message.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.sendButtonsFrame).getVisibility());
    }

    /** Long-pressing a conversation in the inbox and choosing delete removes it from the list. */
    @Test
    public void deletedConversationLeavesInbox() throws Exception {
        singer("c11uma@example.test", "uma123", "Uma");
        Store.User vic = singer("c11vic@example.test", "vic123", "Vic");
        Activity umaChat = openChat("c11uma@example.test", "uma123", vic.id);
        send(umaChat, "Hi Vic");
        signOut(umaChat);

        Activity inbox = inbox("c11vic@example.test", "vic123");
        assertTrue(shown(inbox), shown(inbox).contains("Hi Vic"));
        ListView recents = inbox.findViewById(R.id.chat_recent_listview);
        recents.getChildAt(0).performLongClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AppRun.follow(inbox, 3000);
        assertTrue(shown(inbox), !shown(inbox).contains("Hi Vic"));
    }
}

/*
 * Drives the chat screen through Robolectric against the stub server and checks both what the
 * conversation list shows and what the Firebase database holds: a peer's message arriving live,
 * copy and delete from the message menu, image and recording messages, the photo viewer's save,
 * and deleting a chat from its properties. Each test makes two singers with
 * ChatConversationTest.singer, signs in as the first and opens the chat with openChat, acts on
 * views, then calls AppRun.follow before it asserts. The helpers are shared: storedMessages reads
 * the conversation's node through the activity's own conversation reference, and openSentPhoto
 * chains the image button, the gallery menu, pickImage and a tap on the sent thumbnail.
 */
package com.tortefen.mykara.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import app.avatar2.AvatarUploadTest;
import app.chat.ChatMessage;
import app.chat.ConversationHistory;
import app.chat.NtpClock;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {
    /** The row of the conversation list that shows the text. */
    public static View row(Activity chat, String text) {
        // Only rows the ListView has laid out are searched, since getChildCount counts laid-out
        // children; the first child whose described subtree contains the text is returned.
        ListView list = chat.findViewById(R.id.chat_listview);
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppRun.describe(list.getChildAt(i), "").contains(text))
                return list.getChildAt(i);
        // The failure message carries the whole list's description, so a missing line shows what
        // was on screen instead.
        throw new AssertionError(text + " not in\n" + AppRun.describe(list, ""));
    }

    /** Taps the item with the label in the popup window that is showing (the message menu). */
    public static void tapPopupItem(String label) {
        // Every window root registered with WindowManagerGlobal is searched, not just the
        // activity's, because the message menu is drawn in a separate popup window.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Roots are tried from the last name back to the first; the first TextView whose text
        // equals the label is clicked and the search ends.
        for (int w = names.length - 1; w >= 0; w--) {
            View found = AppRun.find(windows.getRootView(names[w]), android.widget.TextView.class, t -> label.contentEquals(t.getText()));
            // AppRun.find gives null when the root holds no matching TextView, so the loop moves
            // on to the next root.
            if (found != null) {
                found.performClick();
                return;
            }
        }
        // Reached only when none of the roots holds a TextView with this label.
        throw new AssertionError("no popup item " + label);
    }

    /** Ana's conversation with Bo is open; Bo's device writes a message into their conversation: it shows at once. */
    @Test
    public void peerMessageArrivesInOpenConversation() throws Exception {
        // Both users are made singers, so both are past the chat level.
        ChatConversationTest.singer("c11ana@example.test", "ana123", "Ana");
        Store.User bo = ChatConversationTest.singer("c11bo@example.test", "bo1234", "Bo");
        Activity chat = ChatConversationTest.openChat("c11ana@example.test", "ana123", bo.id);
        // Ana's own line goes out first; the assertion below needs this line and Bo's reply to be
        // on screen together.
        ChatConversationTest.send(chat, "Bo, are you there?");

        // Bo's device: his message, built as his app builds it, pushed under the conversation with its time as priority
        ChatMessage reply = ConversationHistory.createMessage(NtpClock.currentServerTime(), "Yes, here!", 0, (int) bo.id);
        ((ActivityChatConversation) chat).conversation.getDatabaseRef().push().setValue(reply.toMap(), reply.getTime(), null);
        // Bo's message reaches the screen only through the database, and the follow call gives it
        // that time before the screen is read.
        AppRun.follow(chat, 1000);

        String shown = ChatConversationTest.shown(chat);
        // Both the sender's line and the peer's line must show in the one conversation.
        assertTrue(shown, shown.contains("Bo, are you there?") && shown.contains("Yes, here!"));
    }

    /** Long-press on a sent line: copy puts its text on the clipboard; delete marks it hidden in the database. */
    @Test
    public void copyAndDeleteMessage() throws Exception {
        ChatConversationTest.singer("c11cai@example.test", "cai123", "Cai");
        Store.User dan = ChatConversationTest.singer("c11dan@example.test", "dan123", "Dan");
        Activity chat = ChatConversationTest.openChat("c11cai@example.test", "cai123", dan.id);
        ChatConversationTest.send(chat, "Keep this line");

        // The long press goes to chat_content_frame inside the row rather than to the row itself;
        // that frame is what opens the message menu.
        row(chat, "Keep this line").findViewById(R.id.chat_content_frame).performLongClick();
        // The label comes from the app's string resource, so the test keeps matching if the
        // wording changes.
        tapPopupItem(chat.getString(R.string.chat_menu_copy));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item must carry exactly the message text.
        assertEquals("Keep this line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(chat, "Keep this line").findViewById(R.id.chat_content_frame).performLongClick();
        // The second long press opens the menu again, this time choosing delete.
        tapPopupItem(chat.getString(R.string.chat_menu_delete));
        AppRun.follow(chat, 1000);
        // String.valueOf prints the stored map in key=value form, so a hidden message appears as
        // my_message_hidden=1.
        String stored = String.valueOf(storedMessages(chat));
        assertTrue(stored, stored.contains("my_message_hidden=1"));
        // Besides the flag in the database, the line must also leave the screen.
        assertTrue(ChatConversationTest.shown(chat), !ChatConversationTest.shown(chat).contains("Keep this line"));
    }

    /** Image button → gallery: the picture is uploaded, sent as an image message; tapping it opens the photo viewer. */
    @Test
    public void sentImageOpensInPhotoViewer() throws Exception {
        ChatConversationTest.singer("c11eli@example.test", "eli123", "Eli");
        Store.User flo = ChatConversationTest.singer("c11flo@example.test", "flo123", "Flo");
        Activity chat = ChatConversationTest.openChat("c11eli@example.test", "eli123", flo.id);
        // openSentPhoto sends the picture and taps it, returning the viewer's overlay.
        View overlay = openSentPhoto(chat);

        String value = String.valueOf(storedMessages(chat));
        // type=1 marks an image message; the literal matches /files/ with a backslash before each
        // slash, the form in which the stored text holds the uploaded file's address.
        assertTrue(value, value.contains("type=1") && value.contains("\\/files\\/")); // an image message with the uploaded file's address
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay must contain the photo view, not merely be visible.
        assertTrue(AppRun.describe(overlay, ""), overlay.findViewById(R.id.photo) != null);
    }

    /** Save in the photo viewer on a device whose gallery refuses the write (no storage permission): the photo is not marked saved. */
    @Test
    public void refusedGallerySaveIsNotMarkedSaved() throws Exception {
        ChatConversationTest.singer("c11kit@example.test", "kit123", "Kit");
        Store.User lev = ChatConversationTest.singer("c11lev@example.test", "lev123", "Lev");
        // The photo is sent and opened before the refusing provider is registered, so the upload
        // goes through normally and only the later save meets the refusal.
        View overlay = openSentPhoto(ChatConversationTest.openChat("c11kit@example.test", "kit123", lev.id));
        // Registers a MediaStore provider whose insert throws SecurityException, so any write into
        // the gallery fails; query gives null, and delete and update report zero rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("no storage permission"); }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        View save = overlay.findViewById(R.id.buttonSave);
        // The save button must be visible, or the click below would prove nothing.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // After the refused write the button is still enabled, which is what the test takes as not
        // marked saved.
        assertTrue(save.isEnabled());
    }

    /** Image button → gallery → a picture, then a tap on the sent picture: the photo viewer's overlay. */
    static View openSentPhoto(Activity chat) throws Exception {
        // The image button opens a menu whose lnFromLib entry is looked up in the chat window's
        // decor view.
        chat.findViewById(R.id.buttonSendImage).performClick();
        AppRun.follow(chat, 500);
        View menu = chat.getWindow().getDecorView().findViewById(R.id.lnFromLib);
        menu.performClick();
        // The follow call returns the activity that the gallery entry started, which is the
        // picker.
        Activity picker = AppRun.follow(chat, 1000);
        pickImage(chat, picker);
        // The longer wait covers the upload and the sending of the image message.
        AppRun.follow(chat, 4000);

        ListView list = chat.findViewById(R.id.chat_listview);
        View photo = null;
        // The loop stops at the first laid-out row that holds a thumb_frame; if no row holds one,
        // photo stays null and the click throws, failing the test.
        for (int i = 0; i < list.getChildCount() && photo == null; i++)
            photo = list.getChildAt(i).findViewById(R.id.thumb_frame);
        photo.performClick();
        AppRun.follow(chat, 1000);
        // The overlay is taken from the chat activity itself, so the viewer is shown over the
        // chat.
        return chat.findViewById(R.id.viewOverlay);
    }

    /** Record button → own recordings → tap a take: it is sent as a recording message carrying the take's id. */
    @Test
    public void sentRecordingIsStored() throws Exception {
        Store.User gil = ChatConversationTest.singer("c11gil@example.test", "gil123", "Gil");
        Store.User hana = ChatConversationTest.singer("c11hana@example.test", "hana123", "Hana");
        Store st = AppRun.server.store;
        // The take uses the first key of the store's song map and a file address on the stub
        // server; take.id is what the message must carry.
        Store.Rec take = st.addRecord(gil.id, st.songs.keySet().iterator().next(), "Gil's Take", AppRun.server.baseUrl() + "files/song1.wav");
        Activity chat = ChatConversationTest.openChat("c11gil@example.test", "gil123", hana.id);
        chat.findViewById(R.id.buttonSendRecord).performClick();
        Activity records = AppRun.follow(chat, 3000);
        // The record button must open exactly ActivityMyRecorded, not a subclass.
        assertEquals(ActivityMyRecorded.class, records.getClass());
        // Uses the shared row helper, which returns the innermost shown list child whose
        // description holds the text.
        View rowView = com.tortefen.mykara.findfriend.ActivityInviteFriendTest.row(records.getWindow().getDecorView(), "Gil's Take");
        rowView.performClick();
        // A tap on a take finishes the picker at once, and this is checked before any follow call
        // runs.
        assertTrue(records.isFinishing());
        AppRun.follow(chat, 2000);

        String value = String.valueOf(storedMessages(chat));
        // type=4 marks a recording message; the take's id must sit in the file_url field as a
        // quoted JSON string.
        assertTrue(value, value.contains("type=4") && value.contains("\"file_url\":\"" + take.id + "\""));
    }

    /** Menu → properties (private chat) → delete → confirm: the chat closes, and reopened later it no longer shows the old lines. */
    @Test
    public void deletedFromPropertiesStartsEmpty() throws Exception {
        ChatConversationTest.singer("c11ida@example.test", "ida123", "Ida");
        Store.User jon = ChatConversationTest.singer("c11jon@example.test", "jon123", "Jon");
        Activity chat = ChatConversationTest.openChat("c11ida@example.test", "ida123", jon.id);
        ChatConversationTest.send(chat, "Old line to forget");
        // imgDone opens the private chat properties inside the chat activity, which is why the
        // fragment is looked up in its manager.
        chat.findViewById(R.id.imgDone).performClick();
        AppRun.follow(chat, 1000);
        app.groupmembers.PrivateChatPropertiesFragment props = app.avatar2.ProfileTabTest.find(
                ((androidx.fragment.app.FragmentActivity) chat).getSupportFragmentManager(), app.groupmembers.PrivateChatPropertiesFragment.class);
        // removeGroupFrame asks for confirmation, and the positive button of the latest dialog
        // confirms it.
        props.getView().findViewById(R.id.removeGroupFrame).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(chat, 2000);
        // Confirming closes the chat screen.
        assertTrue(chat.isFinishing());

        // Sign-out comes first because openChat signs in again as Ida before reopening the chat
        // with Jon.
        ChatConversationTest.signOut(chat);
        Activity again = ChatConversationTest.openChat("c11ida@example.test", "ida123", jon.id);
        // The old line must not reappear in the fresh chat.
        assertTrue(ChatConversationTest.shown(again), !ChatConversationTest.shown(again).contains("Old line to forget"));
    }

    /** The conversation's messages as the database holds them. */
    static Object storedMessages(Activity chat) throws Exception {
        // A one-element array lets the anonymous listener hand its value back to this method.
        final Object[] stored = new Object[1];
        ((ActivityChatConversation) chat).conversation.getDatabaseRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Holds the node's value as the database returns it; for an empty node this is
                // null.
                stored[0] = snapshot.getValue();
            }

            // A cancelled read leaves the slot null.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Without this follow call the listener would not have run yet and null would be returned.
        AppRun.follow(chat, 300);
        return stored[0];
    }

    /** Answers the image picker's gallery request with a picture file; the picker hands its path back to the chat. */
    static void pickImage(Activity chat, Activity picker) throws Exception {
        // A 64 by 48 ARGB picture is written as PNG at quality 100 into the picker's cache
        // directory, so a real file backs the returned Uri.
        java.io.File png = new java.io.File(picker.getCacheDir(), "chat.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(new android.content.Intent(android.content.Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        AppRun.follow(picker, 300);
        // deliverResult carries the picker's outcome back to the chat, which then uploads and
        // sends the picture.
        AvatarUploadTest.deliverResult(chat, picker);
    }
}

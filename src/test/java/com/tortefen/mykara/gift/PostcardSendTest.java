/*
 * Walks the postcard flow end to end against the in-process server. A sender with experience
 * points and free postcards picks a category, a card and a friend; the test then checks the stored
 * postcard and the friend's notification. The record to send is handed over through
 * CommentTracker, and each screen is reached by following the one before it. clickItem taps a list
 * or grid item through performItemClick, using the child view, position and id the adapter
 * reports. After the send, the device signs out and signs in as the friend, whose notification
 * list must hold a card row that starts ShowCardActivity.
 */
package com.tortefen.mykara.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.chat.ChatConversationTest;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.findfriend.ActivityInviteFriendTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.avatar2.ProfileTabTest;
import app.comment.CommentTracker;
import app.model2.Record;
import stubs.server.Store;
import v9.AppConfig;

/** A postcard for a record: category, card, the card screen (served background), a friend picked; the friend sees it. */
@RunWith(RobolectricTestRunner.class)
public class PostcardSendTest {

    static void clickItem(AdapterView<?> list, int position) {
        // getChildAt takes an on-screen child index, which equals the adapter position only while
        // the list shows its first row; the test uses position 0.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void postcardReachesTheFriend() throws Exception {
        Store.User lia = ProfileTabTest.newUser("pclia@example.test", "lia123", "Lia");
        // Exps and Free_Post_Card are written into the sender's server-side profile before
        // sign-in, so the profile the app loads includes them.
        lia.p.addProperty("Exps", 1_000_000);
        lia.p.addProperty("Free_Post_Card", 2);
        Store.User tom = ProfileTabTest.newUser("pctom@example.test", "tom123", "Tom");
        Store st = AppRun.server.store;
        st.follow(lia.id, tom.id); // the picker lists whom the sender follows
        Store.Rec rec = st.addRecord(lia.id, st.addSong("Postcard Song", "Someone"), "Postcard Song", "http://media.example/lia.m4a");
        Activity main = ProfileTabTest.main("pclia@example.test", "lia123");

        // the record the user picked last (CommentTracker); nothing in the app starts CategoryActivity,
        // so the chain's head is started plainly, as its manifest entry
        Record record = new Record();
        record.setId(rec.id);
        record.name = "Postcard Song";
        record.recorder = AppConfig.getCurrentProfile().user;
        // track must run before CategoryActivity is built, so the record is already the tracked
        // one when the chain starts.
        CommentTracker.getInstance().track(record);
        // setup() runs create, start and resume; the category screen is then followed for up to 1
        // s before its list is clicked.
        Activity categories = AppRun.follow(Robolectric.buildActivity(CategoryActivity.class, new Intent(main, CategoryActivity.class)).setup().get(), 1000);
        clickItem((AdapterView<?>) categories.findViewById(R.id.listView), 0); // "Birthday", a category without sub-categories
        Activity cards = AppRun.follow(categories, 1000);
        assertTrue(cards.getClass().getName(), cards instanceof ListCardActivity);
        // The first card in the grid is opened, and the card screen is given up to 3 s to appear.
        clickItem((AdapterView<?>) cards.findViewById(R.id.mGridView), 0);
        Activity view = AppRun.follow(cards, 3000);
        assertTrue(view.getClass().getName(), view instanceof ViewCardActivity);
        String shown = AppRun.describe(view.getWindow().getDecorView(), "");
        // The whole decor view is flattened, so the card's wish text and the record's name can
        // both be found in one string.
        assertTrue(shown, shown.contains("Happy birthday!") && shown.contains("Postcard Song"));

        view.findViewById(R.id.imgDone).performClick();
        Activity picker = AppRun.follow(view, 3000);
        assertTrue(picker.getClass().getName(), picker instanceof ActivityInviteFriend);
        // row finds the picker row whose text holds the friend's name; the row is listed only
        // because of the follow added to the Store.
        ActivityInviteFriendTest.row(picker.getWindow().getDecorView(), "Tom").performClick();
        AppRun.follow(picker, 500);
        picker.findViewById(R.id.tvDone).performClick();
        // After tvDone, the card screen is followed for up to 3 s so the send can reach the Store
        // before its postcards are read.
        AppRun.follow(view, 3000);

        JsonObject sent = null;
        // Every postcard is scanned and the last one whose receiver ID is the friend's is kept; if
        // none matches, sent stays null and the next assertion fails.
        for (JsonObject p : st.postcards)
            if (p.getAsJsonObject("Receiver").get("ID").getAsLong() == tom.id)
                sent = p;
        assertNotNull("no postcard for Tom", sent);
        assertEquals("Happy birthday!", sent.get("Wish_Content").getAsString());
        assertEquals("Postcard Song", sent.get("Song_Display_Name").getAsString());

        // Tom (Lia signs out on this device): the notification row opens the card
        ChatConversationTest.signOut(view);
        MainActivity tomMain = (MainActivity) ProfileTabTest.main("pctom@example.test", "tom123");
        // flNotify opens the notifications fragment in MainActivity's switcher, whose list is read
        // after up to 2 s.
        tomMain.findViewById(R.id.flNotify).performClick();
        AppRun.follow(tomMain, 2000);
        View notify = tomMain.getFragmentSwitcher().getCurrentFragment().getView();
        ListView list = notify.findViewById(R.id.pullAndLoadCom);
        View row = ActivityInviteFriendTest.row(list, "Birthday card 1"); // the card row (the record itself came as a share too)
        assertNotNull(AppRun.describe(list, ""), row);
        // The click is made on the row's lnCell child, and the next activity started from the
        // friend's main screen must be ShowCardActivity.
        row.findViewById(R.id.lnCell).performClick();
        Intent started = shadowOf(tomMain).getNextStartedActivity();
        assertEquals(ShowCardActivity.class.getName(), started.getComponent().getClassName());
    }
}

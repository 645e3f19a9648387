/*
 * Robolectric tests of listening to another singer's record in the player: opening it from the
 * popular list, likes, comments (posting, editing, deleting, being blocked, reporting), gifts,
 * sharing, record reports, playing to the end and event voting. Each test seeds its own users and
 * record in the stub server's store under fresh names, opens the player through openRecord as a
 * listener would, then taps views and checks both the screen, through the text AppRun.describe
 * makes of the view tree, and the store. AppRun.follow runs the app for a span and returns the
 * activity then shown, which is how every step reaches the next screen. openRecord also keeps the
 * Record it found in opened, which the share test reads.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import app.avatar2.ProfileTabTest;
import app.model2.Record;
import app.model2.ServerApi2;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class ListenRecordTest {
    /**
     * Set by openRecord to the Record the list returned, so the share test can build the expected
     * link from the same object the player was started with.
     */
    static Record opened;

    /** A new singer with a new record of the seeded song "Morning Light", with a caption. */
    public static Store.Rec newRecord(String singer, String name) throws Exception {
        // The email is the lowercased name plus @listen.test, so each singer name must be unique
        // among the tests sharing the store.
        ProfileTabTest.newUser(singer.toLowerCase() + "@listen.test", "listen123", singer);
        Store st = AppRun.server.store;
        // Borrows the song ID and media URL of the seeded "Morning Light" record, so the new
        // record plays the same media; get() throws if that seed is missing.
        Store.Rec seeded = st.records.values().stream().filter(r -> r.j.get("Name").getAsString().startsWith("Morning Light")).findFirst().get();
        Store.Rec r = st.addRecord(st.userByEmail(singer.toLowerCase() + "@listen.test").id, seeded.songId, name, seeded.j.get("Url").getAsString());
        // The caption is the text opensRecordAndShowsTitleAndSinger looks for, the record name
        // followed by ", sung at dawn".
        r.j.addProperty("Caption", name + ", sung at dawn");
        return r;
    }

    /** A new listener of a level that may comment. */
    static Store.User newListener(String name) throws Exception {
        Store.User u = ProfileTabTest.newUser(name.toLowerCase() + "@listen.test", "listen123", name);
        // The new user gets 5000 Exps through the store so their level may comment, as the
        // method's note says.
        AppRun.server.store.add(u.p, "Exps", 5000);
        return u;
    }

    /** Signs in, finds the record in the popular list (the top records tab) and opens it the way the lists do. */
    static PlayerActivity openRecord(Store.User listener, Store.Rec rec) throws Exception {
        Activity main = ProfileTabTest.main(listener.email, listener.password);
        // One-element arrays let the callback lambda write results that the loop then reads.
        final Record[] found = new Record[1];
        // page[0] is the offset of the next page; page[1] stays 1 while another page may follow.
        final long[] page = {0, 1}; // offset, more
        // Stops once the record turns up or no pages are left.
        while (found[0] == null && page[1] != 0) { // the list's pages, as the user scrolls it (records played by other tests come first)
            final CountDownLatch done = new CountDownLatch(1);
            // The callback runs when the stub server's answer reaches the app; the latch tells the
            // loop it has run.
            ServerApi2.fetchRecords(main, page[0], (records, next, more, error) -> {
                for (Record r : records != null ? records : new Vector<Record>())
                    if (r.getId() == rec.id)
                        found[0] = r;
                page[0] = next;
                // An empty or failed page ends paging even when more is reported, so the loop
                // cannot keep asking for the same nothing.
                page[1] = more && records != null && !records.isEmpty() ? 1 : 0;
                done.countDown();
            });
            // Runs the app in 100 ms steps, up to 100 of them, about 10 s, until the callback has
            // run.
            for (int i = 0; i < 100 && done.getCount() > 0; i++)
                AppRun.follow(main, 100);
            // If the callback never came, paging gives up and the assertion below reports the
            // record as missing.
            if (done.getCount() > 0)
                break;
        }
        assertNotNull("record in the popular list", found[0]);
        opened = found[0];
        // Starts the player the way the app's lists do, with no extra argument.
        PlayerActivity.startWithRecord(main, found[0], null);
        Activity player = AppRun.follow(main, 3000);
        assertTrue(player.getClass().getName(), player instanceof PlayerActivity);
        return (PlayerActivity) player;
    }

    static app.feedback.PullExpandableListView list(Activity player) {
        // The player's comment list; only a visible one counts.
        return find(player.getWindow().getDecorView(), app.feedback.PullExpandableListView.class);
    }

    /** Scrolls the player's comment list as a user does until a row holding the view `id` shows. */
    static View scrollTo(Activity player, int id) throws Exception {
        app.feedback.PullExpandableListView list = list(player);
        // Moves the selection one row at a time, which makes the list build the rows near it as
        // scrolling does, and stops as soon as the view exists in the window.
        for (int i = 0; i < list.getCount() && player.findViewById(id) == null; i++) {
            list.setSelection(i);
            AppRun.follow(player, 200);
        }
        // Null when no row held the view after every position was tried.
        return player.findViewById(id);
    }

    /** Scrolls until a comment row showing `text` is on screen and returns that row. */
    static View commentRow(Activity player, String text) throws Exception {
        app.feedback.PullExpandableListView list = list(player);
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            AppRun.follow(player, 200);
            // Only the rows currently built are checked; the text is matched in quotes, so it must
            // be a view's whole text, e.g. "Frist!" does not match a row reading "Frist! again".
            for (int k = 0; k < list.getChildCount(); k++)
                if (AppRun.describe(list.getChildAt(k), "").contains("\"" + text + "\""))
                    return list.getChildAt(k);
        }
        return null;
    }

    /** What the player shows while the user scrolls its list from top to bottom. */
    static String shownScrolling(Activity player) throws Exception {
        app.feedback.PullExpandableListView list = list(player);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            AppRun.follow(player, 200);
            // The whole window is appended at each position, so shared views repeat; callers only
            // check whether a text is contained.
            sb.append(shown(player));
        }
        return sb.toString();
    }

    /** Taps the row of the bottom menu (DialogPlus, drawn into the activity's window) that shows `text`; returns the screen then shown. */
    static Activity tapMenuRow(Activity activity, String text) throws Exception {
        // The bottom menu is drawn into the activity's own window, so its rows are searched among
        // every visible ListView there.
        for (ListView menu : findAll(activity.getWindow().getDecorView(), ListView.class))
            for (int k = 0; k < menu.getChildCount(); k++) {
                View row = menu.getChildAt(k);
                if (AppRun.describe(row, "").contains("\"" + text + "\"")) {
                    int pos = menu.getPositionForView(row);
                    // performItemClick with the row's position and item ID runs the list's item
                    // listener, as a tap on the row would.
                    menu.performItemClick(row, pos, menu.getItemIdAtPosition(pos));
                    return AppRun.follow(activity, 1000);
                }
            }
        // The failure message carries the window's view tree, showing which rows were there.
        throw new AssertionError("no menu row " + text + "\n" + shown(activity));
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // Only views that are visible qualify.
        return AppRun.find(v, cls, t -> t.getVisibility() == View.VISIBLE);
    }

    static <T> java.util.List<T> findAll(View v, Class<T> cls) {
        // Collects depth-first, a view before its children, so matches come in tree order.
        java.util.List<T> out = new java.util.ArrayList<>();
        if (v.getVisibility() == View.VISIBLE && cls.isInstance(v))
            out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(findAll(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    static String shown(Activity a) {
        return AppRun.describe(a.getWindow().getDecorView(), "");
    }

    /** Types `text` into the comment editor the player opened and posts it. */
    static AlertDialog postInEditor(Activity player, String text) throws Exception {
        // The comment editor is taken as the latest AlertDialog, so the caller must have opened it
        // just before.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_comment)).setText(text);
        // Posts and waits 3000 ms so the request to the stub server and the list's refresh are
        // done before callers check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(player, 3000);
        // The editor is returned so a caller can tell it apart from a dialog the post opens
        // afterwards.
        return dialog;
    }

    /** A comment of this user on the record, as the server holds one. */
    static Store.Comment seedComment(Store.Rec rec, Store.User from, String text) {
        Store.Comment c = new Store.Comment();
        // A fresh store ID and the server's current time make the comment look like one posted
        // through the app.
        c.id = AppRun.server.store.newId();
        c.recordId = rec.id;
        c.userId = from.id;
        c.time = Store.now();
        c.text = text;
        AppRun.server.store.comments.put(c.id, c);
        return c;
    }

    static Store.Comment stored(Store.Rec rec, String text) {
        // The first comment on this record with exactly this text, or null when there is none.
        for (Store.Comment c : AppRun.server.store.comments.values())
            if (c.recordId == rec.id && text.equals(c.text))
                return c;
        return null;
    }

    @Test
    public void opensRecordAndShowsTitleAndSinger() throws Exception {
        Store.Rec rec = newRecord("Cora", "Dawn Chorus");
        PlayerActivity player = openRecord(newListener("Dave"), rec);
        String shown = shownScrolling(player);
        // The caption and the singer's name may sit in rows further down, so the text of the whole
        // scroll is checked.
        assertTrue(shown, shown.contains("Dawn Chorus, sung at dawn"));
        assertTrue(shown, shown.contains("Cora"));
    }

    @Test
    public void likeIsCountedByTheServer() throws Exception {
        Store.Rec rec = newRecord("Edda", "Evening Bells");
        Store.User fay = newListener("Fay");
        PlayerActivity player = openRecord(fay, rec);
        player.findViewById(R.id.button_player_interact_record_like).performClick();
        AppRun.follow(player, 3000);
        // The like is checked in the store: the record's likes must hold the listener's ID.
        assertTrue(shown(player), rec.likes.containsKey(fay.id));
    }

    @Test
    public void postedCommentShowsAndIsStored() throws Exception {
        Store.Rec rec = newRecord("Gus", "Green Hills");
        PlayerActivity player = openRecord(newListener("Hana"), rec);
        // The send view sits in a list row that may be off screen, so it is scrolled into view
        // before the click.
        scrollTo(player, R.id.view_playback_comment_send).performClick();
        postInEditor(player, "Lovely voice!");
        // The comment must reach the store and also show as a row in the player's list.
        assertNotNull("stored", stored(rec, "Lovely voice!"));
        assertNotNull(shownScrolling(player), commentRow(player, "Lovely voice!"));
    }

    /** The own comment's menu edits it (the editor starts with its text) and deletes it. */
    @Test
    public void ownCommentIsEditedThenDeleted() throws Exception {
        Store.Rec rec = newRecord("Ida", "Iron Road");
        Store.User jo = newListener("Jo");
        // Seeded before the player opens, so the comment is in the list's first load.
        Store.Comment c = seedComment(rec, jo, "Frist!");
        PlayerActivity player = openRecord(jo, rec);

        // imgFMore is the row's menu button; the menu needs a short follow to appear.
        commentRow(player, "Frist!").findViewById(R.id.imgFMore).performClick();
        AppRun.follow(player, 300);
        tapMenuRow(player, player.getString(R.string.sheet_comment_edit));
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The editor must open with the comment's current text.
        assertEquals("Frist!", ((EditText) editor.findViewById(R.id.edt_comment)).getText().toString());
        postInEditor(player, "First!");
        // The seeded Store.Comment object itself now has the new text, so the edit changed the
        // existing comment instead of adding one.
        assertEquals("First!", c.text);
        assertNotNull(commentRow(player, "First!"));

        commentRow(player, "First!").findViewById(R.id.imgFMore).performClick();
        AppRun.follow(player, 300);
        tapMenuRow(player, player.getString(R.string.sheet_comment_delete));
        AppRun.follow(player, 2000);
        // Delete is checked both in the store, by the comment's ID, and in the list.
        assertFalse(AppRun.server.store.comments.containsKey(c.id));
        assertTrue(commentRow(player, "First!") == null);
    }

    /** A singer who blocked the listener: the app asks the server first, shows the blocked message and sends nothing. */
    @Test
    public void aSingerWhoBlockedYouGetsNoComment() throws Exception {
        Store.Rec rec = newRecord("Kai", "Kite Song");
        Store.User lea = newListener("Lea");
        PlayerActivity player = openRecord(lea, rec);
        // The block is added after the player opened, so only a check made at posting time can
        // catch it.
        AppRun.server.store.users.get(rec.userId).blocked.add(lea.id); // while she listens
        scrollTo(player, R.id.view_playback_comment_send).performClick();
        AlertDialog editor = postInEditor(player, "Let me in");
        assertTrue(stored(rec, "Let me in") == null);
        android.app.Dialog shownDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one showing the blocked message, not the editor
        // postInEditor returned.
        assertTrue(shownDialog.isShowing() && shownDialog != editor);
        assertEquals(player.getString(R.string.you_are_blocked_cannot_comment),
                ((TextView) shownDialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Opens the gift sheet from the player, picks the first gift (Rose, 1 diamond) and presses send. */
    static void sendFirstGift(PlayerActivity player) throws Exception {
        player.findViewById(R.id.button_player_interact_record_gift).performClick();
        AppRun.follow(player, 2000);
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View cell = sheet.findViewById(R.id.present_value_text);
        // Climbs from the value text to the nearest ancestor with a click listener, the gift cell
        // itself.
        while (!cell.hasOnClickListeners())
            cell = (View) cell.getParent();
        cell.performClick();
        sheet.findViewById(R.id.send_gift_send_bt).performClick();
        AppRun.follow(player, 2000);
    }

    /** The gift is the record's: the player's gifts row shows it. */
    @Test
    public void giftWithEnoughDiamondsLowersTheBalance() throws Exception {
        Store.Rec rec = newRecord("Max", "Mill Pond");
        Store.User ned = newListener("Ned");
        // 100 diamonds cover the first gift, so the send goes through.
        AppRun.server.store.setDiamonds(ned.id, 100);
        PlayerActivity player = openRecord(ned, rec);
        sendFirstGift(player);
        // ned.p is read after the send, and the balance must have dropped below the 100 set
        // before.
        double left = ned.p.get("Diamonds").getAsDouble();
        assertTrue("diamonds left " + left, left < 100);
        // The gifts row opens the gift list, which must show the sent Rose once.
        String shown = shown(tapRowOf(player, R.id.gifted_samples));
        assertTrue(shown, shown.contains("\"Rose\"") && shown.contains("\"x 1\""));
    }

    @Test
    public void giftWithTooFewDiamondsOpensThePurchaseScreen() throws Exception {
        Store.Rec rec = newRecord("Ola", "Old Oak");
        Store.User pia = newListener("Pia");
        // No diamonds are given to this listener; the last check confirms the balance is still 0
        // after the refused gift.
        PlayerActivity player = openRecord(pia, rec);
        sendFirstGift(player);
        // The latest AlertDialog is the too-few-diamonds prompt, whose positive button leads to
        // the purchase screen.
        AlertDialog shortDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shortDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity next = AppRun.follow(player, 1000);
        assertTrue(next.getClass().getName(), next instanceof com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity);
        assertTrue(pia.p.get("Diamonds").getAsDouble() == 0);
    }

    /** The share sheet's "more" row hands the record's link to the system chooser. */
    @Test
    public void shareMoreOpensTheSystemChooserWithTheLink() throws Exception {
        Store.Rec rec = newRecord("Quin", "Quiet Bay");
        PlayerActivity player = openRecord(newListener("Rosa"), rec);
        player.findViewById(R.id.button_player_interact_record_share).performClick();
        AppRun.follow(player, 300);
        // lnMore is the share sheet's more row, found in the player's window.
        player.getWindow().getDecorView().findViewById(R.id.lnMore).performClick();
        // Robolectric records started intents instead of opening them, so the chooser is read as
        // the next started intent.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(player).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        // The expected link is built from the Record kept in opened, the one the player was
        // started with, with no second argument.
        assertEquals(v9.AppConfig.buildSocialShareUrl(opened, null), send.getStringExtra(android.content.Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).startsWith(AppRun.server.baseUrl() + "pages/share.html?id="));
    }

    /** The player's report button lists the record reasons; Send does nothing before a reason is chosen, then stores the report. */
    @Test
    public void reportRecordWithAReason() throws Exception {
        Store.Rec rec = newRecord("Sam", "Salt Wind");
        Store.User tia = newListener("Tia");
        PlayerActivity player = openRecord(tia, rec);
        player.findViewById(R.id.button_player_interact_record_report).performClick();
        Activity flag = AppRun.follow(player, 2000);
        String shown = shown(flag);
        // Record reasons must include Spam and leave out the stream reason.
        assertTrue(shown, shown.contains("\"Spam\"") && !shown.contains("Inappropriate stream"));
        int before = AppRun.server.store.reports.size();
        // Send with no reason picked must not add a report.
        flag.findViewById(R.id.tvDone).performClick();
        AppRun.follow(flag, 1000);
        assertEquals(before, AppRun.server.store.reports.size());

        ListView reasons = find(flag.getWindow().getDecorView(), ListView.class);
        // Taps the clickable area rlItemReport of the row showing Spam.
        for (int k = 0; k < reasons.getChildCount(); k++)
            if (AppRun.describe(reasons.getChildAt(k), "").contains("\"Spam\""))
                ProfileTabTest.tap(flag, reasons.getChildAt(k).findViewById(R.id.rlItemReport));
        AppRun.idle(200); // the tap's click runs on the looper
        flag.findViewById(R.id.tvDone).performClick();
        AppRun.follow(flag, 2000);
        // The newest report is the last one in the store's list.
        com.google.gson.JsonObject report = AppRun.server.store.reports.get(AppRun.server.store.reports.size() - 1);
        // ls_id holds the reported record's ID and Reporter the listener's ID.
        assertEquals(rec.id, report.get("ls_id").getAsLong());
        assertEquals(tia.id, report.get("Reporter").getAsLong());
        assertTrue(flag.isFinishing());
    }

    /** The record's report screen, recreated by the system (e.g. on rotation), comes back as its bare page, not with a room's reasons. */
    @Test
    public void recordReportScreenOverARecreation() throws Exception {
        PlayerActivity player = openRecord(newListener("Una"), newRecord("Ode", "Open Road"));
        player.findViewById(R.id.button_player_interact_record_report).performClick();
        AppRun.idle(300);
        // The report screen's intent is taken from the player and started in its own controller,
        // so the test can recreate it as the system would.
        org.robolectric.android.controller.ActivityController<com.tortefen.mykara.utils.ActivityFragmentCarrier> c = org.robolectric.Robolectric.buildActivity(
                com.tortefen.mykara.utils.ActivityFragmentCarrier.class, org.robolectric.Shadows.shadowOf(player).getNextStartedActivity()).setup();
        AppRun.follow(c.get(), 2000);
        assertTrue(shown(c.get()), shown(c.get()).contains("\"Spam\""));

        // recreate destroys the activity and builds it again from its saved state.
        c.recreate();
        AppRun.follow(c.get(), 2000);
        // After recreation the fragment under the carrierFragment tag must still be the record's
        // report page.
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("carrierFragment") instanceof app.flag.FlagFragment);
        assertFalse(shown(c.get()), shown(c.get()).contains("Inappropriate stream"));
    }

    /** Left alone, the record plays to its end (the seeded song lasts 20 s): then the overlay offers play again. */
    @Test
    public void playsToTheEnd() throws Exception {
        Store.Rec rec = newRecord("Uma", "Under Stars");
        PlayerActivity player = openRecord(newListener("Vic"), rec);
        // overlay_play shows while stopped and overlay_pause while playing.
        View play = player.findViewById(R.id.overlay_play), pause = player.findViewById(R.id.overlay_pause);
        boolean playing = false;
        long started = 0;
        // At most 60 one-second steps; the loop ends once playback has been seen and the play
        // button shows again.
        for (int i = 0; i < 60 && !(playing && play.getVisibility() == View.VISIBLE); i++) {
            AppRun.follow(player, 1000);
            // The start time is taken at the first step that shows pause.
            if (!playing && pause.getVisibility() == View.VISIBLE)
                started = System.currentTimeMillis();
            playing |= pause.getVisibility() == View.VISIBLE;
        }
        assertTrue("was playing", playing);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, pause.getVisibility());
        long played = System.currentTimeMillis() - started;
        // The span is measured on the wall clock; more than 15000 ms of the 20 s song shows it
        // played most of the way instead of stopping early.
        assertTrue("stopped after " + played + " ms", played > 15000);
    }

    /** Event voting mode: the contest's vote button opens an entry; after 30 s the listener rates it with stars. */
    @Test
    public void eventVoteRatesTheEntryWithStars() throws Exception {
        Store.Rec rec = newRecord("Wes", "Wild Geese");
        Store.User xia = newListener("Xia");
        Store.Event ev = AppRun.server.store.addEvent("Star Night", true, 1);
        // Adds the record to the event so that the event's vote button can open it.
        ev.records.add(rec.id);
        Activity main = ProfileTabTest.main(xia.email, xia.password);
        java.util.concurrent.atomic.AtomicReference<Vector<app.model2.Event>> events = new java.util.concurrent.atomic.AtomicReference<>();
        // The events are fetched through the app's API so the detail screen gets an Event as the
        // app parses it.
        ServerApi2.getEvents(main, (list, mode, error) -> events.set(list));
        AppRun.follow(main, 2000);
        com.tortefen.mykara.notifications.ActivityEventDetail.start(events.get().stream().filter(e -> "Star Night".equals(e.name)).findFirst().get(), false, main);
        Activity detail = AppRun.follow(main, 3000);
        detail.findViewById(R.id.btnVote).performClick();
        Activity player = AppRun.follow(detail, 3000);
        assertTrue(player.getClass().getName(), player instanceof PlayerActivity);

        TextView vote = player.findViewById(R.id.btn_vote);
        // Voting is disabled at first and enabled after 30 s of listening, so 31000 ms are run
        // before checking it again.
        assertFalse(vote.isEnabled());
        AppRun.follow(player, 31000);
        assertTrue(vote.isEnabled());
        ((android.widget.RatingBar) player.findViewById(R.id.rate_bar_event)).setRating(4);
        vote.performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.follow(player, 2000);
        // The store keeps a list of star ratings per record; one vote of 4 makes it [4].
        assertEquals(java.util.Arrays.asList(4), ev.stars.get(rec.id));
        assertTrue(player.isFinishing());
    }

    /** Another's comment is flagged from its menu: a reason, then the report form, which refuses an empty description. */
    @Test
    public void reportAnotherListenersComment() throws Exception {
        Store.Rec rec = newRecord("Yan", "Yellow Sea");
        Store.User zoe = newListener("Zoe"), abe = newListener("Abe");
        Store.Comment c = seedComment(rec, abe, "Buy cheap diamonds here");
        PlayerActivity player = openRecord(zoe, rec);
        commentRow(player, c.text).findViewById(R.id.imgFMore).performClick();
        AppRun.follow(player, 300);
        Activity reasons = tapMenuRow(player, player.getString(R.string.sheet_comment_flag));
        ListView list = find(reasons.getWindow().getDecorView(), ListView.class);
        View row = null;
        // Keeps the last row showing a reason text; any reason leads to the form.
        for (int k = 0; k < list.getChildCount(); k++)
            if (list.getChildAt(k).findViewById(R.id.tvItemReport) != null)
                row = list.getChildAt(k);
        assertNotNull(shown(reasons), row);
        row.performClick();
        Activity form = AppRun.follow(reasons, 2000);
        int before = AppRun.server.store.reports.size();
        // Send with an empty description adds no report and shows the flag_content_null message.
        form.findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 300);
        assertEquals(before, AppRun.server.store.reports.size());
        assertTrue(shown(form), shown(form).contains(form.getString(R.string.flag_content_null)));

        ((EditText) form.findViewById(R.id.txtDescrip)).setText("Spam in the comments");
        form.findViewById(R.id.tvDone).performClick();
        AppRun.follow(form, 2000);
        // Exactly one report is added, at index before, and it names the comment and the reporting
        // listener.
        assertEquals(before + 1, AppRun.server.store.reports.size());
        com.google.gson.JsonObject report = AppRun.server.store.reports.get(before);
        assertEquals(c.id, report.get("ls_id").getAsLong());
        assertEquals(zoe.id, report.get("Reporter").getAsLong());
    }

    /** The comment report form keeps the typed description over a switch to another app; recreated by the system (e.g. on rotation), it comes back as its bare page. */
    @Test
    public void commentReportFormOverAnAppSwitchAndARecreation() throws Exception {
        Activity main = ProfileTabTest.main(newListener("Tor").email, "listen123");
        app.model2.ReportReason spam = new app.model2.ReportReason();
        spam.reasonText = "Spam";
        // The form is opened directly with an empty comment, an empty record and a Spam reason,
        // without going through the player.
        com.tortefen.mykara.utils.ActivityFragmentCarrier.showFragment(main, app.feedback.ReportFragment.newInstance(new app.model2.Comment(), new Record(), spam));
        // Built in its own controller from the started intent so its lifecycle can be driven step
        // by step.
        org.robolectric.android.controller.ActivityController<com.tortefen.mykara.utils.ActivityFragmentCarrier> c = org.robolectric.Robolectric.buildActivity(
                com.tortefen.mykara.utils.ActivityFragmentCarrier.class, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).setup();
        EditText description = c.get().findViewById(R.id.txtDescrip);
        description.setText("Spam in the comments");
        // Pausing through resuming stands for switching to another app and back; the typed
        // description must survive it.
        c.pause().stop().restart().start().resume();
        assertEquals("Spam in the comments", description.getText().toString());

        c.recreate();
        AppRun.idle(300);
        // After recreation the fragment under the carrierFragment tag must still be the report
        // form.
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("carrierFragment") instanceof app.feedback.ReportFragment);
    }

    /** A gift of 3 microphones from Dan on the record. */
    static void seedGift(Store.Rec rec, Store.User from) {
        Store st = AppRun.server.store;
        Store.Donation d = new Store.Donation();
        d.id = st.newId();
        d.from = from.id;
        d.to = rec.userId;
        d.recordId = rec.id;
        // The gift is the shop's Microphone item; get() throws if the shop has none.
        d.itemId = st.shopItems.values().stream().filter(x -> "Microphone".equals(x.get("Name").getAsString())).findFirst().get().get("ID").getAsLong();
        d.quantity = 3;
        // 15 diamonds for 3 items, the amount the singer's donor row is expected to show.
        d.diamonds = 15;
        d.time = Store.now();
        st.donations.add(d);
    }

    /** Taps the row of the comment list holding the view `id` (the gifted row). */
    static Activity tapRowOf(Activity player, int id) throws Exception {
        View row = scrollTo(player, id);
        // The clickable row is the nearest ancestor with a click listener.
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        return AppRun.follow(player, 2000);
    }

    /** The gifted row shows the record's gifts; tapping it opens the list of gifts with their counts. */
    @Test
    public void giftedRowOpensTheListOfGifts() throws Exception {
        Store.Rec rec = newRecord("Bea", "Blue Lake");
        Store.User cal = newListener("Cal");
        seedGift(rec, newListener("Dan"));
        PlayerActivity player = openRecord(cal, rec);
        String shown = shown(tapRowOf(player, R.id.gifted_samples));
        // The list shows the item's name and its count as "x 3".
        assertTrue(shown, shown.contains("\"Microphone\"") && shown.contains("\"x 3\""));
    }

    /** The singer on the own record sees the donors instead; tapping the row opens their gift history. */
    @Test
    public void singerSeesDonorsOfTheOwnRecord() throws Exception {
        Store.Rec rec = newRecord("Eli", "Echo Hall");
        seedGift(rec, newListener("Flo"));
        Store.User eli = AppRun.server.store.users.get(rec.userId);
        PlayerActivity player = openRecord(eli, rec);
        // giftedfan_sample0 is the first donor in the singer's own view of the gifts row.
        View donor = scrollTo(player, R.id.giftedfan_sample0);
        assertEquals(View.VISIBLE, donor.getVisibility());
        assertTrue(shown(player), AppRun.describe(donor, "").contains("15"));
        Activity history = tapRowOf(player, R.id.giftedfan_sample0);
        // The class must match exactly, not merely be a subclass.
        assertEquals(com.tortefen.mykara.assets.gifthistory.GiftHistoryActivity.class, history.getClass());
    }
}

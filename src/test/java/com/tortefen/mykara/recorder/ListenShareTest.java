/*
 * Robolectric tests that drive the record player through its comment menu, share sheet and video
 * overlay. Records, listeners and comments are seeded in the stub server's Store with helpers from
 * ListenRecordTest, and each test then checks the Store or the views. After each click the test
 * calls AppRun.follow before looking for the next view, because menus, sheets and newly started
 * activities appear only after that call; where a screen opens, its return value is used as the
 * new activity. The PlayingVideo shadow makes the VideoView's position advance with the uptime
 * clock, so the overlay clock has something to show.
 */
package com.tortefen.mykara.recorder;

import static com.tortefen.mykara.recorder.ListenRecordTest.commentRow;
import static com.tortefen.mykara.recorder.ListenRecordTest.newListener;
import static com.tortefen.mykara.recorder.ListenRecordTest.newRecord;
import static com.tortefen.mykara.recorder.ListenRecordTest.openRecord;
import static com.tortefen.mykara.recorder.ListenRecordTest.postInEditor;
import static com.tortefen.mykara.recorder.ListenRecordTest.seedComment;
import static com.tortefen.mykara.recorder.ListenRecordTest.shown;
import static com.tortefen.mykara.recorder.ListenRecordTest.tapMenuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import app.model2.Record;
import stubs.server.Store;

/** The player's share sheet, comment replies and the overlay's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenShareTest.PlayingVideo.class)
public class ListenShareTest {
    /** Reply from another's comment menu: the reply is stored under that comment and shows in the list. */
    @Test
    public void replyToACommentIsStoredUnderIt() throws Exception {
        Store.Rec rec = newRecord("Gia", "Gold Field");
        Store.User hal = newListener("Hal");
        Store.Comment c = seedComment(rec, newListener("Ivy"), "Which key is this in?");
        PlayerActivity player = openRecord(hal, rec);
        // The menu icon on the seeded comment's row opens its menu; the reply entry can only be
        // found by tapMenuRow after the follow below.
        commentRow(player, c.text).findViewById(R.id.imgFMore).performClick();
        AppRun.follow(player, 300);
        tapMenuRow(player, player.getString(R.string.sheet_comment_reply));
        postInEditor(player, "G major");
        Store.Comment reply = ListenRecordTest.stored(rec, "G major");
        assertNotNull("stored", reply);
        // The reply is linked to the comment whose menu was used, through parentId.
        assertEquals(c.id, reply.parentId);
        assertNotNull(shown(player), commentRow(player, "G major"));
    }

    /** Replies are one level deep: a reply to a reply (its group opened by a tap) is stored under the top comment. */
    @Test
    public void replyToAReplyGoesUnderTheTopComment() throws Exception {
        Store.Rec rec = newRecord("Kay", "Kelp Forest");
        Store.Comment top = seedComment(rec, newListener("Lin"), "Lovely harmonies");
        Store.Comment first = seedComment(rec, newListener("Moe"), "Agreed, the bridge too");
        // Makes first a reply to top directly in the Store before the player loads, so it is
        // listed inside top's group.
        first.parentId = top.id;
        PlayerActivity player = openRecord(newListener("Noa"), rec);
        View row = commentRow(player, top.text);
        app.feedback.PullExpandableListView list = ListenRecordTest.list(player);
        // performItemClick needs the row's adapter position and id; tapping top's row opens its
        // group, so first's row exists for commentRow.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        AppRun.follow(player, 1000);
        commentRow(player, first.text).findViewById(R.id.imgFMore).performClick();
        AppRun.follow(player, 300);
        tapMenuRow(player, player.getString(R.string.sheet_comment_reply));
        postInEditor(player, "Thanks both");
        // The menu was opened on first, yet the stored parentId must be top's id, so replies never
        // nest deeper than one level.
        assertEquals(top.id, ListenRecordTest.stored(rec, "Thanks both").parentId);
    }

    /** The share sheet's postcard row: pick a friend, the record goes to them as a postcard. */
    @Test
    public void postcardSendsTheRecordToAFriend() throws Exception {
        Store.Rec rec = newRecord("Jan", "June Rain");
        Store.User kit = newListener("Kit"), lou = newListener("Lou");
        // The follow is set up in both directions before the player opens; the invite screen is
        // then expected to list Lou.
        AppRun.server.store.follow(kit.id, lou.id);
        AppRun.server.store.follow(lou.id, kit.id);
        PlayerActivity player = openRecord(kit, rec);
        player.findViewById(R.id.button_player_interact_record_share).performClick();
        AppRun.follow(player, 300);
        player.getWindow().getDecorView().findViewById(R.id.lnPostcard).performClick();
        Activity invite = AppRun.follow(player, 3000);
        assertTrue(invite.getClass().getName(), invite instanceof ActivityInviteFriend);
        View louRow = com.tortefen.mykara.findfriend.ActivityInviteFriendTest.row(invite.getWindow().getDecorView(), "Lou");
        assertNotNull(shown(invite), louRow);
        louRow.performClick();
        AppRun.follow(invite, 500);
        invite.findViewById(R.id.tvDone).performClick();
        AppRun.follow(invite, 2000);
        // Scans every note and keeps the last one from Kit to Lou with type 18.
        Store.Note note = null;
        for (Store.Note n : AppRun.server.store.notes)
            if (n.toUser == lou.id && n.fromUser == kit.id && n.type == 18)
                note = n;
        assertNotNull("no postcard note", note);
        // The note's entry JSON carries the shared record's id under "ID".
        assertEquals(rec.id, note.entry.get("ID").getAsLong());
        assertTrue(invite.isFinishing());
    }

    /** The singer's own private take: the postcard row asks to make it public first, and "Public" saves that before friends are chosen. */
    @Test
    public void postcardOfAPrivateTakeMakesItPublicFirst() throws Exception {
        Store.Rec rec = newRecord("Ona", "Open Sky");
        // Sets the Store record's Security before the app fetches it; the confirm dialog checked
        // below depends on this starting level.
        rec.j.addProperty("Security", Record.publicSecurityLevel); // (0: the app's private level)
        Store.User ona = AppRun.server.store.users.get(rec.userId);
        AppRun.server.store.add(ona.p, "Exps", 5000);
        Activity main = app.avatar2.ProfileTabTest.main(ona.email, ona.password);
        Record own = new Record();
        // Builds the app's Record from the JSON the Store returns for ona, so the player gets the
        // owner's view of the take.
        own.parseFrom(new app.json.SafeJsonObject(AppRun.server.store.recordJson(rec, ona).toString()));
        PlayerActivity.startWithRecord(main, own, null); // as the profile's record list opens it
        Activity player = AppRun.follow(main, 3000);
        player.findViewById(R.id.button_player_interact_record_share).performClick();
        AppRun.follow(player, 300);
        player.getWindow().getDecorView().findViewById(R.id.lnPostcard).performClick();
        AppRun.follow(player, 300);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.confirm_public_record), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Activity invite = AppRun.follow(player, 3000);
        // Tapping the positive button saves Record.defaultSecurityLevel in the Store before the
        // invite screen is reached.
        assertEquals(Record.defaultSecurityLevel, rec.j.get("Security").getAsInt());
        assertTrue(invite.getClass().getName(), invite instanceof ActivityInviteFriend);
    }

    /** A video that plays on (Robolectric's VideoView keeps its position where it was put): the device's clock while started. */
    @Implements(VideoView.class)
    public static class PlayingVideo extends ShadowVideoView {
        /**
         * Uptime in milliseconds when playback began, or -1 while paused or never started.
         */
        private long since = -1;
        /**
         * Position in milliseconds at the moment since was set, or the frozen position while
         * paused.
         */
        private int at;

        @Implementation
        protected void start() {
            // since is set only when it is not already running, so a second start keeps counting
            // from the first.
            super.start();
            if (since < 0)
                since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // Reads the position before since is cleared; with the order swapped, the time played
            // since the last start would be lost.
            at = getCurrentPosition();
            since = -1;
            super.pause();
        }

        @Implementation
        protected void seekTo(int ms) {
            // A seek while playing restarts the clock from now: seeking to 5000 and waiting 2000
            // ms gives 7000.
            at = ms;
            if (since >= 0)
                since = SystemClock.uptimeMillis();
            super.seekTo(ms);
        }

        @Implementation
        protected int getCurrentPosition() {
            // Example: at 3000, since 10000, uptime 12500 gives 3000 + 2500 = 5500; paused, it
            // gives 3000.
            return since < 0 ? at : at + (int) (SystemClock.uptimeMillis() - since);
        }
    }

    /** While the record plays, the overlay's clock moves on from 0:00 and shows the length. */
    @Test
    public void overlayClockRunsWhilePlaying() throws Exception {
        Store.Rec rec = newRecord("Mia", "Moon Gate");
        PlayerActivity player = openRecord(newListener("Nat"), rec);
        TextView position = player.findViewById(R.id.overlay_progress_position);
        TextView duration = player.findViewById(R.id.overlay_progress_duration);
        View pause = player.findViewById(R.id.overlay_pause);
        String seen = "";
        // Twenty steps, each logging the pause button's visibility and position/duration text; the
        // whole log is the failure message.
        for (int i = 0; i < 20; i++) {
            AppRun.follow(player, 1000);
            seen += pause.getVisibility() + " " + position.getText() + "/" + duration.getText() + "; ";
        }
        // Somewhere in the log the position must be 0:03 to 0:09 while the duration is 0:10 to
        // 0:29.
        assertTrue(seen, seen.matches(".*0:0[3-9]/0:[12][0-9].*"));
        // the listener stops it (else it plays on, its lyrics scrolling, into the next test)
        pause.performClick();
        AppRun.follow(player, 1000);
    }
}

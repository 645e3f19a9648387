/*
 * Drives a recorded take through the upload form against the in-process test server and checks
 * what the server keeps. uploadTake builds on RecordTakeTest's recording helpers, taps save and
 * then upload, and returns while the upload is still running. uploadedUrl then lets the upload
 * finish and finds the record by its title through storedRecord. The tests read the stored audio
 * and the selfie video with the ffprobe and ffmpeg command-line tools through AppRun.run, so those
 * tools must be on the path. The duet tests seed a singer and a friend who follow each other
 * before recording, and the S3 test swaps a static executor and puts it back afterwards.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.util.concurrent.MoreExecutors;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.views.InviteFriendsForDuetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

import app.model2.UserProfile;
import app.storage.MediaCache;
import stubs.server.Store;

/**
 * Robolectric puts these three shadow classes in place for every test in the class.
 * FfmpegAacEncoder.install() is still called before each recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FfmpegAacEncoder.DeviceCodec.class, FfmpegMediaRecorder.class, RecordCoverTest.FileImageDecoder.class})
public class RecordUploadTest {
    /** Records a take, opens the upload form from the good-job screen and submits it with this title. */
    static Activity uploadTake(String song, String title) throws Exception {
        // Called before RecordTakeTest records the take, as every recording test here does.
        FfmpegAacEncoder.install();
        Activity uploader = RecordTakeTest.recordTake(song);
        // Save on the good-job screen brings in the upload form, and the one-second follow lets it
        // appear before the title field is looked up.
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 1000);
        ((EditText) uploader.findViewById(R.id.edtNameRecord)).setText(title);
        // Upload is only tapped, not awaited. Callers follow the activity afterwards for as long
        // as the upload, or its refusal, needs.
        uploader.findViewById(R.id.button_upload_record).performClick();
        return uploader;
    }

    // Scans the server's records for the first whose Name equals the title exactly, skipping
    // records that have no Name. Null means nothing was stored, and callers turn that into a
    // failed assertion.
    static Store.Rec storedRecord(String title) {
        for (Store.Rec r : AppRun.server.store.records.values())
            if (r.j.has("Name") && r.j.get("Name").getAsString().equals(title))
                return r;
        return null;
    }

    /** Uploads a take (uploadTake, then lets the upload run): the address of its record on the server. */
    static String uploadedUrl(Activity uploader, String title) throws Exception {
        // Following for thirty seconds gives the encode and the upload time to finish before the
        // store is searched.
        AppRun.follow(uploader, 30000);
        Store.Rec stored = storedRecord(title);
        // The failure message gives the number of records the server does hold, which tells a
        // wrong title apart from no upload at all.
        assertNotNull("no record on the server: " + AppRun.server.store.records.size(), stored);
        return stored.j.get("Url").getAsString();
    }

    @Test
    public void uploadedTakeIsStoredOnServer() throws Exception {
        Activity uploader = uploadTake("Upload Song", "My first take");
        String url = uploadedUrl(uploader, "My first take");
        // On the local server the Url holds a /files/ path, and the file name after its last slash
        // is resolved in the server's file area.
        assertTrue(url, url.contains("/files/"));
        // the take the server keeps is an AAC .m4a that a player decodes from start to end
        File m4a = AppRun.server.file(url.substring(url.lastIndexOf('/') + 1)).toFile();
        // With nw=1, ffprobe prints one key=value line per requested entry and no section
        // wrappers, so the checks below are plain substring and regex tests.
        String probe = AppRun.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,channels,sample_rate:format=format_name,duration",
                "-of", "default=nw=1", m4a.getPath());
        assertTrue(probe, probe.contains("codec_name=aac") && probe.contains("sample_rate=44100") && probe.contains("format_name=mov,mp4"));
        // The (?s) flag lets .* span lines, so the number after duration= is captured wherever it
        // appears. Requiring more than one second rules out an empty or cut-off take.
        double seconds = Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        assertTrue(probe, seconds > 1);
        // A full decode to ffmpeg's null output at error level prints nothing unless some part
        // fails to decode, so an empty string means the whole file decodes.
        assertEquals("", AppRun.run("ffmpeg", "-v", "error", "-i", m4a.getPath(), "-f", "null", "-"));
        // Every packet size must be a positive integer with no leading zero, so no zero-length
        // packet is stored.
        assertTrue(java.util.Arrays.stream(AppRun.run("ffprobe", "-v", "error", "-show_entries", "packet=size", "-of", "csv=p=0", m4a.getPath()).trim().split("\\s+")).allMatch(size -> size.matches("[1-9][0-9]*")));
        // the done screen
        assertEquals(View.VISIBLE, uploader.findViewById(R.id.done_layout).getVisibility());
        // shown in place of the form (which turns invisible), with its done button's word in the bar
        assertTrue(AppRun.visibleUnder(uploader.getWindow().getDecorView(), uploader.findViewById(R.id.done_action)));
        // The bar's label must be the done action's string.
        assertEquals(uploader.getString(R.string.action_done), ((android.widget.TextView) uploader.findViewById(R.id.done_tvt)).getText().toString());
    }

    @Test
    public void takeUploadedOverS3IsServedAtItsHttpsUrl() throws Exception {
        // The finally block sets this flag back to false, so tests that run later upload to the
        // files area again.
        AppRun.server().store.audioOverS3 = true;
        // the quickest network: S3's transfer pool runs each transfer at once, so it ends before TransferUtility.upload returns
        Field transfers = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferThreadPool").getDeclaredField("executorMainTask");
        transfers.setAccessible(true);
        Object pool = transfers.get(null);
        // A direct executor service runs each submitted task on the calling thread, so a transfer
        // completes inside the call that submits it.
        transfers.set(null, MoreExecutors.newDirectExecutorService());
        try {
            String url = uploadedUrl(uploadTake("S3 Song", "My S3 take"), "My S3 take");
            // Over S3 the record's Url is an https address on the records.localhost host, with a
            // port after the colon, instead of a /files/ path.
            assertTrue(url, url.startsWith("https://records.localhost:"));
            // the address answers with the take itself (the .m4a the app moved into its cache after the upload)
            byte[] take = java.nio.file.Files.readAllBytes(new File(MediaCache.findCachedPath(url)).toPath());
            try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                assertArrayEquals(take, in.readAllBytes());
            }
        } finally {
            // The flag and the pool are both restored even when an assertion fails, because the
            // pool is static and shared by later tests.
            AppRun.server.store.audioOverS3 = false;
            transfers.set(null, pool);
        }
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        // A title made only of spaces is expected to be refused, as an empty one would be.
        Activity uploader = uploadTake("Untitled Song", "   ");
        // The count is taken before the follow, so any record the upload stored during the follow
        // would show as a difference.
        int records = AppRun.server.store.records.size();
        AppRun.follow(uploader, 3000);
        // describe renders the whole window as text, so the refusal message is found wherever it
        // is shown.
        String screen = AppRun.describe(uploader.getWindow().getDecorView(), "");
        assertTrue(screen, screen.contains(uploader.getString(R.string.invalid_record_title)));
        // The form stays visible instead of giving way to the done screen.
        assertEquals(View.VISIBLE, uploader.findViewById(R.id.form_edit_record).getVisibility());
        assertEquals(records, AppRun.server.store.records.size());
    }

    @Test
    public void duetTakeInvitesTheChosenFriend() throws Exception {
        AppRun.server();
        // a singer of level 2 (inviting needs it) and a friend (they follow each other)
        Store st = AppRun.server.store;
        Store.User singer = st.addUser("duetsinger@example.test", "duet123", "Duet Singer");
        // Five hundred Exps is what lifts this singer to the level that inviting needs. The test
        // below seeds none, and its invite is refused.
        st.add(singer.p, "Exps", 500);
        Store.User friend = st.addUser("duetfriend@example.test", "duet123", "Duet Friend");
        // The two follows, one each way, make them friends, so the friend appears in the invite
        // list.
        st.follow(singer.id, friend.id);
        st.follow(friend.id, singer.id);
        FfmpegAacEncoder.install();
        // a duet is started as the sing-type screen starts it: a copy of the record with type 1
        Activity uploader = RecordTakeTest.recordTake("duetsinger@example.test", "duet123", "Duet Song", 1);
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 2000);
        ((EditText) uploader.findViewById(R.id.edtNameRecord1)).setText("Our duet");
        friendRow(uploader, friend.id).performClick();
        uploader.findViewById(R.id.button_upload_record).performClick();
        AppRun.follow(uploader, 500);
        // With a friend chosen, upload opens a dialog whose view is a text field, and the text
        // typed there must become the invite's message.
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(message).getView()).setText("Sing with me");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.follow(uploader, 30000);
        assertNotNull(storedRecord("Our duet"));
        Store.Note invite = null;
        // Goes through every note and keeps the last one from the singer to the friend with type
        // 21. The checks on its message and on its entry's Name tie it to this upload.
        for (Store.Note n : st.notes)
            if (n.toUser == friend.id && n.fromUser == singer.id && n.type == 21)
                invite = n;
        assertNotNull("no duet invite", invite);
        assertEquals("Sing with me", invite.message);
        assertEquals("Our duet", invite.entry.get("Name").getAsString());
    }

    /** The row of this friend in the duet form's invite list. */
    static View friendRow(Activity uploader, long friendId) {
        ListView friends = uploader.findViewById(R.id.select_duet_friend_list);
        // Only rows the list has laid out are its children, so the friend must be on screen. Rows
        // are matched by the UserProfile set as their tag.
        for (int i = 0; i < friends.getChildCount(); i++)
            if (friends.getChildAt(i).getTag() instanceof UserProfile && ((UserProfile) friends.getChildAt(i).getTag()).getId() == friendId)
                return friends.getChildAt(i);
        // If no row matches, the failure shows the list as text.
        throw new AssertionError(AppRun.describe(friends, ""));
    }

    @Test
    public void singerBelowTheLevelCannotInviteToTheDuet() throws Exception {
        // Seeded like the duet test but with no Exps, so this singer stays below the level that
        // inviting needs.
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User singer = st.addUser("newsinger@example.test", "new123", "New Singer");
        Store.User friend = st.addUser("newfriend@example.test", "new123", "New Friend");
        st.follow(singer.id, friend.id);
        st.follow(friend.id, singer.id);
        FfmpegAacEncoder.install();
        Activity uploader = RecordTakeTest.recordTake("newsinger@example.test", "new123", "Lonely Duet", 1);
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 2000);
        friendRow(uploader, friend.id).performClick();
        AppRun.follow(uploader, 300);
        String screen = AppRun.describe(uploader.getWindow().getDecorView(), "");
        // The screen must show the app's function-disabled message, and the tap must leave no
        // friend selected.
        assertTrue(screen, screen.contains(v9.AppConfig.getFunctionDisabledMessage()));
        assertEquals(0, ((InviteFriendsForDuetView) uploader.findViewById(R.id.select_duet_friend_list)).getSelectedFriends().size());
    }

    @Test
    public void selfieTakeIsStoredWithItsVideo() throws Exception {
        AppRun.server().store.addUser("selfie.singer@example.test", "selfie123", "Selfie Singer");
        // the phone's front camera, which the singer allows
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FfmpegAacEncoder.install();
        // a new duet (its selfie is rendered to the duet's size before the upload), the camera turned on at the mic check
        Activity check = RecordTakeTest.micCheck("selfie.singer@example.test", "selfie123", "Selfie Song", 1);
        // cam_toggle turns the camera on, and a second of idling lets that settle before recording
        // starts.
        check.findViewById(R.id.cam_toggle).performClick();
        AppRun.idle(1000);
        check.findViewById(R.id.buttonNormal).performClick();
        Activity recorder = AppRun.followTo(check, 5000, PlayerActivity.class);
        // the display hands the recorder's camera view its surface
        SurfaceView camera = null;
        // Polls up to 50 times, idling 100 ms between tries, for a SurfaceView whose parent is the
        // user1_selfie container.
        for (int i = 0; i < 50 && camera == null; i++, AppRun.idle(100))
            camera = AppRun.find(recorder.getWindow().getDecorView(), SurfaceView.class, v -> ((View) v.getParent()).getId() == R.id.user1_selfie);
        assertNotNull(AppRun.describe(recorder.getWindow().getDecorView(), ""), camera);
        // The fake surface holder's surfaceChanged is fired by hand with the view's own size; this
        // is how the display hands over the surface.
        shadowOf(camera).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.TRANSPARENT, camera.getWidth(), camera.getHeight());
        // The recorder is followed for 15 s, then doneFrom taps done, previews the take and taps
        // done again.
        Activity uploader = RecordTakeTest.doneFrom(AppRun.follow(recorder, 15000));
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 1000);
        ((EditText) uploader.findViewById(R.id.edtNameRecord1)).setText("My selfie duet");
        uploader.findViewById(R.id.button_upload_record).performClick();
        AppRun.follow(uploader, 30000);
        Store.Rec stored = storedRecord("My selfie duet");
        assertNotNull("no record on the server: " + AppRun.server.store.records.size(), stored);
        // the record's selfie url serves a video that ffprobe reads
        String video = stored.j.get("Selfie_Url").getAsString();
        // The served video is copied to a temporary .mp4 so that ffprobe can read it from disk.
        File served = File.createTempFile("selfie", ".mp4");
        try (java.io.InputStream in = new java.net.URL(video).openStream()) {
            java.nio.file.Files.copy(in, served.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        String width = AppRun.run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=width", "-of", "csv=p=0", served.getPath());
        // A positive integer width means ffprobe found a video stream with a real frame size.
        assertTrue(video + ": " + width, width.matches("[1-9][0-9]*"));
    }
}

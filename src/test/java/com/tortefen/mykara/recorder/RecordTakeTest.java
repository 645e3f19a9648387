package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.edit_upload.RecordUploaderActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.json.SafeJsonObject;
import app.model.RecordItem;
import app.model2.Record;
import app.model2.Song;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RecordTakeTest {
    /**
     * Signs in, opens the mic check for a solo record of a seeded song (built the way the
     * sing-type screen builds it), records until the done button is tapped, previews the take
     * and taps done again: returns the screen the app opens then.
     */
    static Activity recordTake(String songName) throws Exception {
        return recordTake("anna@example.test", "anna123", songName, 0);
    }

    /** The same for this singer, with the record's sing type (type6: 0 solo, 1 a new duet). */
    static Activity recordTake(String email, String password, String songName, int type6) throws Exception {
        return takeFrom(micCheck(email, password, songName, type6));
    }

    /** Signs in and opens the mic check of this singer's record of a newly seeded song (its sing type type6): the check screen. */
    static Activity micCheck(String email, String password, String songName, int type6) throws Exception {
        Activity main = AppRun.signIn(email, password);
        Record rec = recordOf(songName);
        rec.type6 = type6;
        // the backing track plays as a media file of the seeded length; the mic is allowed
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CheckMicroActivity.launchRecord(rec, main, null);
        return AppRun.follow(main, 1000);
    }

    /** The signed-in user's record of a newly seeded song, built the way the sing-type screen builds it. */
    static Record recordOf(String songName) throws Exception {
        long songId = AppRun.server.store.addSong(songName, "Tester");
        Song song = new Song();
        song.parseFrom(new SafeJsonObject(AppRun.server.store.songs.get(songId).toString()));
        Record rec = new Record();
        rec.recorder = AppConfig.getCurrentProfile().user;
        rec.name = song.name;
        rec.song = song;
        return rec;
    }

    /** From the mic check: records until the done button is tapped, previews the take, taps done again; returns the screen shown then. */
    static Activity takeFrom(Activity check) throws Exception {
        check.findViewById(R.id.buttonNormal).performClick();
        return doneFrom(AppRun.follow(check, 25000));
    }

    /** From the recording screen: taps done, previews the take, taps done again; returns the screen shown then. */
    static Activity doneFrom(Activity recorder) throws Exception {
        assertTrue(recorder.getClass().getName(), recorder instanceof PlayerActivity);
        recorder.findViewById(R.id.playercontrol_done).performClick();
        Activity preview = AppRun.follow(recorder, 15000);
        // a busy machine may still be leveling the take (a selfie take waits 2 s more for the camera file)
        for (int i = 0; i < 30 && preview.findViewById(R.id.playercontrol_done) == null; i++)
            preview = AppRun.follow(preview, 1000);
        preview.findViewById(R.id.playercontrol_done).performClick();
        return AppRun.follow(preview, 15000);
    }

    @Test
    public void soloTakeOfSeededSongReachesUploader() throws Exception {
        Activity next = recordTake("Take Song");
        assertTrue(next.getClass().getName(), next instanceof RecordUploaderActivity);
        assertNotNull(next.findViewById(R.id.button_save_record));
        // the take is scored by the served scoring config; the first panel counts up to the point, then says its verdict
        Record take = ((RecordItem) AppConfig.getSessionValue("uploadingRecord")).record;
        assertTrue(String.valueOf(take.point), take.point >= 70 && take.point <= 100);
        AppRun.idle(2500);
        assertEquals(take.localPath, ((TextView) next.findViewById(R.id.tv_congratulation_msg)).getText().toString());
        assertEquals(View.VISIBLE, next.findViewById(R.id.button_save_record).getVisibility());
    }

    @Test
    public void withoutMicPermissionTheCheckScreenAsksForIt() throws Exception {
        Activity main = AppRun.signIn("anna@example.test", "anna123");
        CheckMicroActivity.launchRecord(recordOf("Ask Song"), main, null);
        Activity check = AppRun.follow(main, 1000);
        check.findViewById(R.id.buttonNormal).performClick();
        Activity after = AppRun.follow(check, 2000);
        assertTrue(after.getClass().getName(), after instanceof CheckMicroActivity);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A paid performance's selfie takes the config's paid width and height (a duet's: 300 x 360 here). */
    @Test
    public void paidTakeKeepsThePaidSelfieWidth() throws Exception {
        Activity check = micCheck("anna@example.test", "anna123", "Paid Song", 1);
        CheckMicroActivity.pendingSong.price = 5;
        SafeJsonObject upload = AppConfig.getUploadConfig(), selfie = upload.readObject("selfie"), size = selfie.readObject("selfie_size");
        size.putInt(300, "duet_w_vip");
        selfie.putSafe(size, "selfie_size");
        upload.putSafe(selfie, "selfie");
        AppConfig.getMainConfig().putSafe(upload, "upload_config");
        check.findViewById(R.id.buttonNormal).performClick();
        AppRun.followTo(check, 5000, PlayerActivity.class);
        // the recorder sizes the selfie once its countdown is over
        for (int i = 0; i < 30 && AppConfig.getSessionConfig().readInt("selfieW") == 0; i++)
            AppRun.idle(1000);
        assertEquals(300, AppConfig.getSessionConfig().readInt("selfieW"));
        assertEquals(360, AppConfig.getSessionConfig().readInt("selfieH"));
    }

    /** Back while the take is being prepared, then yes: the preparation's one-second timer is no longer posted. */
    @Test
    public void leavingThePreparationStopsItsTimer() throws Exception {
        Activity check = micCheck("anna@example.test", "anna123", "Leave Song", 0);
        check.findViewById(R.id.buttonNormal).performClick();
        Object prepare = field(check, "prepareTask");
        Handler handler = (Handler) field(prepare, "handler");
        check.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(handler.hasCallbacks((Runnable) field(prepare, "timerTask")));
    }

    /** The value of the object's field of that name (the screen's and the preparation's own state). */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

/*
 * Robolectric tests for a playback effect chosen on the mic check screen: one records a new duet
 * with it and checks that the uploaded record's settings name the effect, the other picks an
 * effect above the singer's VIP level and expects an upgrade prompt instead of a recording.
 * checkWithEffect seeds the effect and a singer on the stub server and opens the check screen, and
 * thumb finds the effect's cell in that screen's strip by its title. The recording test installs
 * the ffmpeg-backed AAC encoder first, and the class's shadows stand in for MediaCodec,
 * MediaRecorder and image decoding on the way to the upload.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.edit_upload.RecordUploaderActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.model2.Record;
import app.model2.UserProfile;
import stubs.server.Store;

/** The playback effect a singer picks on the mic check (HeadsetEffectPanel) and the take made with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FfmpegAacEncoder.DeviceCodec.class, FfmpegMediaRecorder.class, RecordCoverTest.FileImageDecoder.class})
public class EffectTakeTest {

    /**
     * Seeds a duet playback effect (group 9) of this VIP level on the server and a singer with a photo
     * (a real effect needs one), who signs in and opens the mic check of a new duet: the check screen.
     */
    static Activity checkWithEffect(String email, String effect, int vipLevel) throws Exception {
        // Builds the effect as the stub server lists it: type 9 (duet playback), level 0, the VIP
        // level from the argument; its demo URL and demo name come from the effect name, e.g.
        // "Stars" gives files/Stars_demo.zip and "Stars_demo".
        Store st = AppRun.server().store;
        JsonObject fx = new JsonObject();
        fx.addProperty("ID", st.newId());
        fx.addProperty("Name", effect);
        fx.addProperty("Type", 9);
        fx.addProperty("Level", 0);
        fx.addProperty("HV_Level", vipLevel);
        fx.addProperty("Thumbnail", "");
        fx.addProperty("Demo_Path", AppRun.server.baseUrl() + "files/" + effect + "_demo.zip");
        fx.addProperty("Demo_SV", effect + "_demo");
        st.effects.add(fx);
        // The effect needs the singer to have a photo, so the seeded user gets an avatar URL on
        // the stub server.
        st.addUser(email, "fx123", "Fxa").p.addProperty("Avatar", AppRun.server.baseUrl() + "files/avatar_anna.png");
        Activity main = AppRun.signIn(email, "fx123");
        Record rec = RecordTakeTest.recordOf(effect + " Song");
        // type6 = 1 makes the record a new duet, whose effects the strip lists.
        rec.type6 = 1;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CheckMicroActivity.launchRecord(rec, main, null);
        // After up to 1000 ms, the activity AppRun.follow returns is the check screen the callers
        // work on.
        return AppRun.follow(main, 1000);
    }

    /** The effect's thumbnail in the check screen's strip. */
    static View thumb(ViewGroup strip, String effect) {
        // Compares each cell's title text with the effect name; null when none matches, which the
        // caller's assertNotNull reports along with the strip's view tree.
        for (int i = 0; i < strip.getChildCount(); i++)
            if (effect.contentEquals(((TextView) strip.getChildAt(i).findViewById(R.id.title)).getText()))
                return strip.getChildAt(i);
        return null;
    }

    @Test
    public void aPlaybackEffectPickedOnTheCheckScreenGoesIntoTheTake() throws Exception {
        FfmpegAacEncoder.install();
        Activity check = checkWithEffect("fx.take@example.test", "Stars", 0);
        Store st = AppRun.server.store;
        // The effect just seeded is the last one in the store's list, so its ID is the one the
        // take must carry.
        long fxId = st.effects.get(st.effects.size() - 1).get("ID").getAsLong();

        // the strip: "no effect" first and highlighted, then the effects of a new duet
        ViewGroup strip = check.findViewById(R.id.listEffects);
        View stars = thumb(strip, "Stars");
        assertNotNull(AppRun.describe(strip, ""), stars);
        stars.performClick();
        // Picking an effect moves the highlight frame: the picked cell shows it and the first
        // cell, "no effect", hides it.
        assertEquals(View.VISIBLE, stars.findViewById(R.id.imgHilightFrame).getVisibility());
        assertEquals(View.INVISIBLE, strip.getChildAt(0).findViewById(R.id.imgHilightFrame).getVisibility());

        // RecordTakeTest.takeFrom records a take on the check screen and returns the screen that
        // follows, which must be the uploader.
        Activity uploader = RecordTakeTest.takeFrom(check);
        assertTrue(uploader.getClass().getName() + AppRun.describe(uploader.getWindow().getDecorView(), ""), uploader instanceof RecordUploaderActivity);
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 1000);
        // a new duet's form (its name field edtNameRecord1), sent without invitations
        ((EditText) uploader.findViewById(R.id.edtNameRecord1)).setText("Stars take");
        uploader.findViewById(R.id.button_upload_record).performClick();
        // The long wait covers encoding through the ffmpeg encoder and the upload to the stub
        // server.
        AppRun.follow(uploader, 30000);

        // the uploaded take's settings name the effect its playback shows
        Store.Rec stored = RecordUploadTest.storedRecord("Stars take");
        assertNotNull(stored);
        // Edit_Effect is a JSON string inside the record's JSON, parsed again to read play_effect.
        JsonObject effect = JsonParser.parseString(stored.j.get("Edit_Effect").getAsString()).getAsJsonObject();
        assertEquals(fxId, effect.get("play_effect").getAsLong());
    }

    @Test
    public void anEffectAboveTheSingersVipLevelAsksForTheUpgradeInsteadOfRecording() throws Exception {
        // The effect asks for VIP level 2, above the new singer's level, so pressing record after
        // choosing it must be refused.
        Activity check = checkWithEffect("fx.vip@example.test", "Crown", 2);
        thumb(check.findViewById(R.id.listEffects), "Crown").performClick();
        check.findViewById(R.id.buttonNormal).performClick();
        Activity after = AppRun.follow(check, 3000);
        // Still being on CheckMicroActivity after the wait shows that recording did not start.
        assertTrue(after.getClass().getName(), after instanceof CheckMicroActivity);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text is built from the same string resource and level formatting the app
        // uses, so the check does not depend on the locale.
        assertEquals(check.getString(R.string.need_upgrade_for_playback_effect, UserProfile.formatLevel(2)),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    }
}

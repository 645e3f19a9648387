/*
 * Robolectric tests that take a singer's own record from its edit screen into the editor and back,
 * checking the editor's effect panel and that an edited voice level reaches the stored record.
 * editScreen seeds a user, a song and a record on the stub server, signs in and opens the edit
 * fragment on that record. editorFrom then clicks through the mic check to the player in edit
 * mode. Both helpers use AppRun.follow to run the app and take the activity then shown, so they
 * must be called in that order, each acting on the screen the previous one left.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.recorder.views.EffectSettingView;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.avatar2.EditRecordFragment;
import app.avatar2.ProfileTabTest;
import app.json.SafeJsonObject;
import app.model2.Record;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class EditRecordTest {
    /** A new singer's seeded record, opened from its menu's "edit" (ShareMenuHelper): the edit screen. */
    static Activity editScreen(String email, String name, String title) throws Exception {
        // Each call needs an email not used before, since every test seeds its own singer in the
        // shared stub store; the same password signs that singer in below.
        Store.User singer = ProfileTabTest.newUser(email, "edit123", name);
        Store st = AppRun.server.store;
        // The record is named after the title and the singer's name, e.g. title "Level Song" and
        // name "Rob" give "Level Song (Rob)", the name the save test later finds it by; its media
        // URL joins the store's media base and extension.
        Store.Rec rec = st.addRecord(singer.id, st.addSong(title, "Tester"), title + " (" + name + ")", st.mediaBase + st.mediaExt);
        Activity main = ProfileTabTest.main(email, "edit123");
        Record record = new Record();
        // The app-side Record is parsed from the JSON the stub store renders for this record
        // rather than filled in by hand.
        record.parseFrom(new SafeJsonObject(st.recordJson(rec, singer).toString()));
        // Every MediaPlayer in the test reports a 20000 ms duration and no preparation delay (the
        // second argument), so the players have media of known length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // The mic check needs RECORD_AUDIO; granting it up front keeps a permission prompt from
        // halting the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityFragmentCarrier.openFragment(main, EditRecordFragment.newInstance(record, main));
        // The activity AppRun.follow returns after up to 2000 ms is what callers treat as the edit
        // screen.
        return AppRun.follow(main, 2000);
    }

    /** The edit screen's audio control: through the mic check (edit mode) to the editor. */
    static Activity editorFrom(Activity edit) throws Exception {
        // rlControl is the edit screen's audio control; clicking it starts the mic check.
        edit.findViewById(R.id.rlControl).performClick();
        Activity check = AppRun.follow(edit, 1500);
        assertTrue(check.getClass().getName(), check instanceof CheckMicroActivity);
        // The long wait covers the mic check's own steps before it hands over to the editor; if it
        // stalls, the class check below fails with the class actually shown.
        Activity editor = AppRun.follow(check, 25000);
        assertTrue(editor.getClass().getName(), editor instanceof PlayerActivity);
        return editor;
    }

    @Test
    public void ownRecordReopensInTheEditorWithItsEffects() throws Exception {
        Activity editor = editorFrom(editScreen("rita.edit@example.test", "Rita", "Edit Song"));
        // On failure the message is the whole view tree, so a missing visible EffectSettingView
        // shows what the editor drew instead.
        assertTrue(AppRun.describe(editor.getWindow().getDecorView(), ""), AppRun.find(editor.getWindow().getDecorView(), EffectSettingView.class, e -> e.getVisibility() == View.VISIBLE) != null);
        // the editor (PlayerActivity, edit mode) on the own take
        assertEquals(editor.getString(R.string.title_preview_edit), ((TextView) editor.findViewById(R.id.playercontrol_title)).getText().toString());
    }

    @Test
    public void anEditedVoiceLevelIsSavedWithTheRecord() throws Exception {
        Activity edit = editScreen("rob.edit@example.test", "Rob", "Level Song");
        Activity editor = editorFrom(edit);
        // the user drags the voice slider to 0.30 and leaves the editor with done
        SeekBar voice = editor.findViewById(R.id.seekBar_volume);
        // The test's own note takes 300 as 0.30, so the saved value is expected to be 300/1000
        // within the 0.01 tolerance below.
        voice.setProgress(300);
        // setProgress does not end a drag, so onStopTrackingTouch is called by hand on the
        // registered listener, as releasing the slider would.
        shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
        editor.findViewById(R.id.playercontrol_done).performClick();
        AppRun.follow(editor, 2000);
        // The editor must close on done; the edit screen under it stays open and is used next.
        assertTrue(editor.isFinishing());
        // back on the edit screen, its done saves the record with the edited settings
        edit.findViewById(R.id.tvDone).performClick();
        AppRun.follow(edit, 3000);
        Store.Rec stored = RecordUploadTest.storedRecord("Level Song (Rob)");
        // Edit_Effect is held as a JSON string inside the record's JSON, so it is parsed a second
        // time to read its fields.
        JsonObject effect = JsonParser.parseString(stored.j.get("Edit_Effect").getAsString()).getAsJsonObject();
        // mg is the field the voice level is saved in.
        assertEquals(0.30, effect.get("mg").getAsDouble(), 0.01);
    }
}

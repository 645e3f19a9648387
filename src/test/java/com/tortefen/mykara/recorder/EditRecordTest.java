package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
    static boolean has(View v, Class<?> cls) {
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE)
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), cls))
                    return true;
        return false;
    }

    @Test
    public void ownRecordReopensInTheEditorWithItsEffects() throws Exception {
        Store.User rita = ProfileTabTest.newUser("rita.edit@example.test", "rita123", "Rita");
        Store st = AppRun.server.store;
        Store.Rec rec = st.addRecord(rita.id, st.addSong("Edit Song", "Tester"), "Edit Song (Rita)", st.mediaBase + st.mediaExt);
        Activity main = ProfileTabTest.main("rita.edit@example.test", "rita123");
        Record record = new Record();
        record.parseFrom(new SafeJsonObject(st.recordJson(rec, rita).toString()));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the record's menu "edit" (ShareMenuHelper), then its audio control
        ActivityFragmentCarrier.openFragment(main, EditRecordFragment.newInstance(record, main));
        Activity edit = AppRun.follow(main, 2000);
        edit.findViewById(R.id.rlControl).performClick();
        Activity check = AppRun.follow(edit, 1500);
        assertTrue(check.getClass().getName(), check instanceof CheckMicroActivity);
        Activity editor = AppRun.follow(check, 25000);
        assertTrue(editor.getClass().getName(), editor instanceof PlayerActivity);
        assertTrue(AppRun.describe(editor.getWindow().getDecorView(), ""), has(editor.getWindow().getDecorView(), EffectSettingView.class));
        // the editor (PlayerActivity, edit mode) on the own take
        assertEquals(editor.getString(R.string.title_preview_edit), ((TextView) editor.findViewById(R.id.playercontrol_title)).getText().toString());
    }
}

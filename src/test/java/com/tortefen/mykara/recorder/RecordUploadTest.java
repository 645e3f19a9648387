package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {
    @Test
    public void uploadedTakeIsStoredOnServer() throws Exception {
        // the device's AAC encoder: buffers of a device's size; this host has no AAC codec, so its frames are the input bytes
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        Activity uploader = RecordTakeTest.recordTake("Upload Song");
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 1000);
        ((EditText) uploader.findViewById(R.id.edtNameRecord)).setText("My first take");
        uploader.findViewById(R.id.button_upload_record).performClick();
        AppRun.follow(uploader, 30000);
        Store.Rec stored = null;
        for (Store.Rec r : AppRun.server.store.records.values())
            if (r.j.has("Name") && r.j.get("Name").getAsString().equals("My first take"))
                stored = r;
        assertNotNull("no record on the server: " + AppRun.server.store.records.size(), stored);
        assertTrue(stored.j.toString(), stored.j.has("Url") && stored.j.get("Url").getAsString().contains("/files/"));
    }
}

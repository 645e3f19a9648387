/*
 * Robolectric test that uploads a new take and shares it through the Facebook SDK. The saved take
 * is private, so the share first asks to make it public. The test confirms that dialog, answers
 * the SDK's share activity with a posted result built through NativeProtocol, and then checks the
 * Store. The record must become public with Post_Type 1, and the server must have scraped a link
 * on its own base URL.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tortefen.mykara.recorder.RecordUploadTest.storedRecord;
import static com.tortefen.mykara.recorder.RecordUploadTest.uploadTake;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.facebook.internal.NativeProtocol;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import app.model2.Record;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FfmpegAacEncoder.DeviceCodec.class, FfmpegMediaRecorder.class, RecordCoverTest.FileImageDecoder.class})
public class RecordShareTest {
    @Test
    public void uploadedTakeSharedOnFacebookIsPosted() throws Exception {
        Activity uploader = uploadTake("Share Song", "Shared take");
        // Leaves time for the upload to finish before the Store is searched.
        AppRun.follow(uploader, 30000);
        Store.Rec stored = storedRecord("Shared take");
        assertNotNull(stored);
        // (Robolectric grants no manifest permission by itself; the SDK checks INTERNET before showing its dialog)
        shadowOf(uploader.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        uploader.findViewById(R.id.facebook_share_layout).performClick();
        AppRun.idle(500);
        // the take was saved private: sharing asks to make it public first
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(3000);
        // The SDK's share screen is the next activity started for a result from the uploader.
        ShadowActivity.IntentForResult share = shadowOf(uploader).getNextStartedActivityForResult();
        assertNotNull("no Facebook share dialog", share);
        // Facebook's share dialog answers that the link was posted
        Bundle posted = new Bundle();
        posted.putString("post_id", "100_200");
        // Wraps the post_id bundle in the protocol result intent the SDK reads for the request it
        // started.
        shadowOf(uploader).receiveResult(share.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share.intent, posted, null));
        AppRun.idle(3000);
        // After the reply, the Store record holds the default security level and Post_Type 1.
        assertEquals(Record.defaultSecurityLevel, stored.j.get("Security").getAsInt());
        assertEquals(1, stored.j.get("Post_Type").getAsInt());
        // At least one scraped link must start with the stub server's base URL.
        assertTrue(AppRun.server.store.scraped.toString(), AppRun.server.store.scraped.stream().anyMatch(l -> l.startsWith(AppRun.server.baseUrl())));
    }

}

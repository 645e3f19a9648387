/*
 * Robolectric test of giving a new take a cover picture from the library. It records a take, opens
 * the picker from the upload form and writes a JPEG. The gallery's and the cropper's results are
 * then handed back by hand, along the chain gallery to picker, cropper to picker, and picker to
 * upload form. Finally it uploads the take and compares the stored thumbnail's size with the
 * JPEG's. startedForResult and to find the intents each result must answer.
 */
package com.tortefen.mykara.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tortefen.mykara.recorder.RecordUploadTest.storedRecord;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.Store;

/**
 * The configured shadows stand in for audio encoding, recording and the file decode used to show
 * the cover.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FfmpegAacEncoder.DeviceCodec.class, FfmpegMediaRecorder.class, RecordCoverTest.FileImageDecoder.class})
public class RecordCoverTest {
    /**
     * The form shows the cover with ImageView.setImageURI(file): ImageDecoder's API 35 file decode
     * nCreate(FileDescriptor, long, boolean, Source) has no legacy Robolectric shadow (the decoder comes back null,
     * and the shadow's own file decode is unsupported); this reads the file and hands it to the shadow's byte decode.
     */
    @Implements(value = android.graphics.ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Reads every byte still readable from the descriptor and passes the whole array, offset 0
         * and full length, to the shadow's byte decode.
         */
        @Implementation(minSdk = 31)
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean preferAnimation,
                android.graphics.ImageDecoder.Source src) throws java.io.IOException {
            byte[] data = new java.io.FileInputStream(fd).readAllBytes();
            return ShadowImageDecoder.nCreate(data, 0, data.length, preferAnimation, src);
        }
    }

    /** An activity started for a result (the app's starts so far) that matches. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, java.util.function.Predicate<Intent> which) {
        // Pops started-for-result intents one by one until one matches; those skipped are
        // consumed, so a later call on the same activity cannot find them. It throws once none are
        // left.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; )
            if (which.test(r.intent))
                return r;
        throw new AssertionError("not started");
    }

    static java.util.function.Predicate<Intent> to(Class<?> screen) {
        // Matches only explicit intents naming that class; an implicit intent such as ACTION_PICK
        // has no component and never matches.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void coverPickedFromTheLibraryIsUploadedWithTheTake() throws Exception {
        // Installed before recording, so the take can be encoded.
        FfmpegAacEncoder.install();
        Activity uploader = RecordTakeTest.recordTake("Cover Song");
        uploader.findViewById(R.id.button_save_record).performClick();
        AppRun.follow(uploader, 1000);
        ((EditText) uploader.findViewById(R.id.edtNameRecord)).setText("Take with a cover");
        uploader.findViewById(R.id.recordThumbSection).performClick();
        AppRun.follow(uploader, 300);
        uploader.getWindow().getDecorView().findViewById(R.id.lnFromLib).performClick();
        // the picker opens the gallery; the gallery hands back a picture of the device
        Activity picker = AppRun.follow(uploader, 500);
        assertTrue(picker.getClass().getName(), picker instanceof ImagePickerActivity);
        // (the latest start comes first)
        ShadowActivity.IntentForResult gallery = startedForResult(picker, i -> Intent.ACTION_PICK.equals(i.getAction()));
        ShadowActivity.IntentForResult toPicker = startedForResult(uploader, to(ImagePickerActivity.class));
        File photo = new File(picker.getCacheDir(), "cover.jpg");
        // A 750 by 562 blue picture, written as JPEG at quality 90, stands for the gallery's
        // photo.
        Bitmap image = Bitmap.createBitmap(750, 562, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The file's length is kept to be compared with what the server stores after upload.
        long photoSize = photo.length();
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the cropper answers, the picker returns the cropped picture to the upload form
        Activity crop = AppRun.follow(picker, 500);
        // Hands the cropper's result code and intent back to the picker, as if the cropper had
        // finished.
        shadowOf(picker).receiveResult(startedForResult(picker, to(crop.getClass())).intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(picker.isFinishing());
        // Then forwards the picker's own result to the upload form, using the intent the form
        // started it with.
        shadowOf(uploader).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        uploader.findViewById(R.id.button_upload_record).performClick();
        AppRun.follow(uploader, 30000);
        Store.Rec stored = storedRecord("Take with a cover");
        assertNotNull(stored);
        String cover = stored.j.get("Thumbnail").getAsString();
        // The thumbnail URL's last path segment names the file on the stub server; its length must
        // equal the written JPEG's.
        assertEquals(photoSize, AppRun.server.file(cover.substring(cover.lastIndexOf('/') + 1)).toFile().length());
    }

}

package com.tortefen.livekara.create;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class RoomCoverUploadTest {
    /** The cover picked for a new room goes up over S3 (UploadHelper.uploadLiveRoomImage) and the server serves it back. */
    @Test
    public void newRoomCoverIsUploadedOverS3() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User hal = st.addUser("hal8@example.test", "hal123", "Hal");
        st.setDiamonds(hal.id, 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        Activity main = AppRun.signIn("hal8@example.test", "hal123");
        main.startActivity(new Intent(main, CreateRoomActivity.class));
        Activity create = AppRun.follow(main, 2000);
        File cover = pickCover(create, "hal_cover.png");
        ((EditText) create.findViewById(R.id.edt_room_title)).setText("Cover Room");
        ((EditText) create.findViewById(R.id.edt_room_description)).setText("A room with a cover");
        create.findViewById(R.id.btn_create_new_room).performClick();
        AppRun.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        AppRun.follow(create, 4000);
        Store.Room room = st.rooms.values().stream().filter(r -> r.owner == hal.id).findFirst().orElseThrow();
        // the object the SDK PUT (path-style, bucket/key) is kept and served back
        String object = "example-bucket/background/liveroom_" + room.id + ".jpg";
        for (int i = 0; i < 100 && !Files.isRegularFile(AppRun.server.file("s3/" + object)); i++)
            AppRun.idle(100);
        assertTrue(object, Files.isRegularFile(AppRun.server.file("s3/" + object)));
        try (InputStream in = new URL(AppRun.server.baseUrl() + object).openStream()) {
            assertArrayEquals(Files.readAllBytes(cover.toPath()), in.readAllBytes());
        }
    }

    /** On the room form, the user picks a cover image from the library (a small PNG made here). */
    public static File pickCover(Activity create, String name) throws Exception {
        create.findViewById(R.id.btn_camera).performClick();
        AppRun.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.lnFromLib).performClick();
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        File cover = new File(create.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            android.graphics.Bitmap.createBitmap(80, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        return cover;
    }
}

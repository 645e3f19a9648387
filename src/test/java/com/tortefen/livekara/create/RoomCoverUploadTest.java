/*
 * Tests a room's cover image from pick to display. One test creates a room with a cover from My
 * rooms, checks that the upload is stored and served back byte for byte, sees the room listed with
 * its cover and joins it. Another test checks the camera permission request that comes before the
 * photo sheet. `pickCover` is shared with other tests: it goes from the camera button to the photo
 * sheet and the library option, then answers the picker with a PNG it generates.
 */
package com.tortefen.livekara.create;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.livekara.liveroom.MyRoomActivity;

import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import app.avatar2.ProfileTabTest;
import app.json.RoomHostPhone;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class RoomCoverUploadTest {
    /**
     * A member creates her room from My rooms with a cover: the cover goes up over S3 (UploadHelper.uploadLiveRoomImage)
     * and the server serves it back; back from her new room, My rooms shows it with its cover, and from there she enters it.
     */
    @Test
    public void newRoomFromMyRooms() throws Exception {
        AppRun.server();
        Store st = AppRun.server.store;
        Store.User hal = st.addUser("hal8@example.test", "hal123", "Hal");
        hal.p.addProperty("Is_Subscripted", true);
        st.setDiamonds(hal.id, 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        Activity main = ProfileTabTest.main("hal8@example.test", "hal123");
        // The create button is taken from inside the My rooms list, so the room starts from that
        // screen.
        RecyclerView myRooms = RoomHostPhone.myRooms(main);
        myRooms.findViewById(R.id.btn_create_new_room).performClick();
        Activity create = AppRun.follow(main, 2000);
        File cover = pickCover(create, "hal_cover.png");
        ((EditText) create.findViewById(R.id.edt_room_title)).setText("Cover Room");
        ((EditText) create.findViewById(R.id.edt_room_description)).setText("A room with a cover");
        create.findViewById(R.id.btn_create_new_room).performClick();
        // Only idles, so the confirmation dialog on the creation screen can be clicked before a
        // newly started screen is followed.
        AppRun.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // `follow` returns the room screen the app opens after creation.
        Activity inRoom = AppRun.follow(create, 4000);
        Store.Room room = st.rooms.values().stream().filter(r -> r.owner == hal.id).findFirst().orElseThrow();
        // the object the SDK PUT (path-style, bucket/key) is kept and served back
        String object = "example-bucket/background/liveroom_" + room.id + ".jpg";
        // The upload runs off the main thread and may finish after the room opens, so the test
        // polls up to 100 times, with 100 ms of app time per poll, for about 10 s in all.
        for (int i = 0; i < 100 && !Files.isRegularFile(AppRun.server.file("s3/" + object)); i++)
            AppRun.idle(100);
        assertTrue(object, Files.isRegularFile(AppRun.server.file("s3/" + object)));
        // Fetches the object over HTTP at the server's base URL; its bytes must match the PNG that
        // was picked.
        try (InputStream in = new URL(AppRun.server.baseUrl() + object).openStream()) {
            assertArrayEquals(Files.readAllBytes(cover.toPath()), in.readAllBytes());
        }

        inRoom.finish(); // back to the main screen
        // Brings the main screen back to the front so the My rooms list reflects the new room.
        RoomHostPhone.backTo(main);
        View own = myRooms.getChildAt(0);
        // The title typed as "Cover Room" is shown upper-cased.
        assertEquals("COVER ROOM", ((TextView) own.findViewById(R.id.tv_room_name)).getText().toString());
        // A non-null drawable means the cover image was loaded into the row.
        assertNotNull(((ImageView) own.findViewById(R.id.img_room_cover)).getDrawable());
        own.findViewById(R.id.btnJoin).performClick();
        assertTrue(AppRun.follow(main, 3000) instanceof MyRoomActivity);
    }

    /** Without the camera permission, the cover button asks for it; once it is granted, the photo sheet opens. */
    @Test
    public void coverSheetOpensOnceCameraIsGranted() throws Exception {
        AppRun.server().store.addUser("n70b_cover@example.test", "n70b123", "N70b Cover");
        // Only INTERNET is granted, so the camera button has to request CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Activity main = AppRun.signIn("n70b_cover@example.test", "n70b123");
        main.startActivity(new Intent(main, CreateRoomActivity.class));
        Activity create = AppRun.follow(main, 2000);
        create.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(create).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered to the activity by hand, after the grant is recorded,
        // so the activity sees the permission as granted.
        create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.idle(1000);
        assertNotNull(ShadowDialog.getLatestDialog());
        // The sheet is identified by its library option.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lnFromLib));
    }

    /** On the room form, the user picks a cover image from the library (a small PNG made here). */
    public static File pickCover(Activity create, String name) throws Exception {
        // Expects CAMERA to be granted already; otherwise the click requests the permission and no
        // sheet opens.
        create.findViewById(R.id.btn_camera).performClick();
        AppRun.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.lnFromLib).performClick();
        // The library option starts an activity for a result; capturing its intent lets the test
        // answer it.
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        File cover = new File(create.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // Writes an 80×40 blank ARGB bitmap as PNG to the cache directory; the quality
            // argument has no effect for PNG.
            android.graphics.Bitmap.createBitmap(80, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns `RESULT_OK` with the file's `Uri`, as a gallery picker would, and this reaches
        // the activity's result handler.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        return cover;
    }
}

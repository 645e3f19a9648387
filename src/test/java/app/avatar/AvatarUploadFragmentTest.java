/*
 * A Robolectric test that walks the profile screens to the album fragment, adds three gallery
 * pictures, and sends them. It then checks the stub server's store for the saved photo list,
 * fetches each photo's address, and looks for each thumbnail in the server's S3 file area. Each
 * click is followed by AppRun.follow with a wait in milliseconds, which gives the next screen time
 * to open.
 */
package app.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import app.avatar2.AvatarUploadTest;
import app.avatar2.EditAccountFragment;
import app.avatar2.ProfileFragment;
import app.avatar2.ProfileTabTest;
import stubs.server.Store;

/** Profile → edit info → photos: pictures from the gallery go up (S3), each under its own name, and the album is stored. */
@RunWith(RobolectricTestRunner.class)
public class AvatarUploadFragmentTest {
    @Test
    public void galleryPhotoIsUploadedIntoTheAlbum() throws Exception {
        // The user is created on the stub server first so that the sign-in works. pia is kept so
        // the test can read her stored profile data later.
        Store.User pia = ProfileTabTest.newUser("pia10@example.test", "pia123", "Pia");
        Activity main = ProfileTabTest.main("pia10@example.test", "pia123");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.imgProfile).performClick();
        AppRun.follow(main, 2000);
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // The more button lives inside ProfileFragment's view, so the fragment is found through
        // the support FragmentManager first.
        ProfileTabTest.find(fm, ProfileFragment.class).getView().findViewById(R.id.btn_profile_more).performClick();
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnEditInfo).performClick();
        AppRun.follow(main, 1500);
        ProfileTabTest.find(fm, EditAccountFragment.class).getView().findViewById(R.id.choosePhoto).performClick();
        AppRun.follow(main, 1500);
        AvatarUploadFragment album = ProfileTabTest.find(fm, AvatarUploadFragment.class);
        assertNotNull(album);
        for (int k = 0; k < 3; k++) { // pictures sent together (their uploads follow each other within a second or two)
            album.getView().findViewById(R.id.avatar_add).performClick();
            AppRun.follow(main, 500);
            main.findViewById(R.id.lnFromLib).performClick();
            // The activity returned by follow is passed on as the picker; pickFromGallery asserts
            // that it is the ImagePickerActivity.
            AvatarUploadTest.pickFromGallery(main, AppRun.follow(main, 1000));
            AppRun.follow(main, 500);
        }
        album.getView().findViewById(R.id.btn_send).performClick();
        // This polls at most 30 times at 500 ms each, and stops as soon as the stored profile has
        // a Photos entry.
        for (int i = 0; i < 30 && !pia.p.has("Photos"); i++)
            AppRun.follow(main, 500);
        JsonArray photos = pia.p.getAsJsonArray("Photos");
        // Putting the entries into a HashSet collapses duplicates, so three separately named
        // photos give a size of 3. The failure message shows the whole array.
        assertEquals(String.valueOf(photos), 3, new java.util.HashSet<>(photos.asList()).size()); // each stored under its own name
        for (int k = 0; k < 3; k++) {
            String photo = photos.get(k).getAsString();
            try (InputStream in = new URL(photo).openStream()) {
                assertTrue(photo, in.readAllBytes().length > 0); // the uploaded picture is served at its address
            }
            // The S3 key is taken from the bucket name onward, with every "a.jpg" replaced.
            // Example: a photo ending in example-bucket/p1a.jpg is looked up as
            // s3/example-bucket/p1a_thumb.jpg.
            String thumb = photo.substring(photo.indexOf("example-bucket/")).replace("a.jpg", "a_thumb.jpg"); // its thumbnail is named after it
            assertTrue(thumb, Files.isRegularFile(AppRun.server.file("s3/" + thumb)));
        }
    }
}

package app.avatar2;

// PENDING (profile helper, issues 4 and 10): the picker → crop → upload chain runs, but the upload
// (UploadHelper.uploadAvatar → S3Uploader.uploadFile) goes to the default S3 service, whose keys are
// the config's AES-hidden AAK/ASK: with none here, S3Uploader's set-up fails (decryptAes(null)) and
// the upload never ends. Needs a decision on an S3 stand-in. Move the sign-up test into
// com.tortefen.mykara.login.AccountJobsTest when it can pass.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.tortefen.mykara.AppRun;
import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.Store;
import v9.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {
    /** Hands the finished activity's result back to the activity that started it, as Android does. */
    public static void deliverResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Answers the image picker's gallery request with a picture file, then lets the cropper hand it back. */
    public static void pickFromGallery(Activity caller, Activity picker) throws Exception {
        assertEquals(ImagePickerActivity.class, picker.getClass());
        File png = new File(picker.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Activity crop = AppRun.follow(picker, 500);
        assertEquals(CropImageActivity.class, crop.getClass());
        deliverResult(picker, crop);
        assertTrue(picker.isFinishing());
        deliverResult(caller, picker);
    }

    /** A new user signs in and picks an avatar: profile → avatar → gallery → crop, until the app has the server's answer. */
    static Store.User newAvatarFromGallery(String email, String password, String name) throws Exception {
        Store.User user = ProfileTabTest.newUser(email, password, name);
        Activity main = ProfileTabTest.profileTab(ProfileTabTest.main(email, password));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProfileFragment profile = ProfileTabTest.find(((FragmentActivity) main).getSupportFragmentManager(), ProfileFragment.class);
        profile.onClick(profile.getView().findViewById(R.id.avatar_lv));
        AppRun.follow(main, 500);
        main.findViewById(R.id.lnFromLib).performClick();
        pickFromGallery(main, AppRun.follow(main, 1000));
        // until the app has the server's answer (the server saves the avatar before it answers)
        for (int i = 0; i < 20 && android.text.TextUtils.isEmpty(AppConfig.getCurrentProfile().user.getAvatar()); i++)
            AppRun.follow(main, 500);
        return user;
    }

    /** Profile → avatar → gallery → crop: the picture goes up (S3) and becomes the user's avatar. */
    @Test
    public void avatarFromGalleryIsUploadedAndSaved() throws Exception {
        Store.User kim = newAvatarFromGallery("kim@example.test", "kim123", "Kim");
        String avatar = kim.p.get("Avatar").getAsString();
        try (java.io.InputStream in = new java.net.URL(avatar).openStream()) {
            assertTrue(avatar, in.readAllBytes().length > 0); // the uploaded picture is served at the avatar's address
        }
        assertEquals(avatar, AppConfig.getCurrentProfile().user.getAvatar());
    }

    /** On a quick network the picture's upload ends before S3's upload call returns: it still becomes the avatar. */
    @Test
    public void avatarUploadedAtOnceIsSaved() throws Exception {
        // S3's transfer pool runs each transfer at once, so it ends before TransferUtility.upload returns
        java.lang.reflect.Field transfers = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferThreadPool").getDeclaredField("executorMainTask");
        transfers.setAccessible(true);
        Object pool = transfers.get(null);
        transfers.set(null, new java.util.concurrent.AbstractExecutorService() {
            public void execute(Runnable r) { r.run(); }
            public void shutdown() { }
            public java.util.List<Runnable> shutdownNow() { return java.util.List.of(); }
            public boolean isShutdown() { return false; }
            public boolean isTerminated() { return false; }
            public boolean awaitTermination(long timeout, java.util.concurrent.TimeUnit unit) { return true; }
        });
        try {
            Store.User liv = newAvatarFromGallery("liv.quick@example.test", "liv123", "Liv");
            String avatar = liv.p.get("Avatar").getAsString();
            assertTrue("avatar saved on the server", !avatar.isEmpty());
            assertEquals(avatar, AppConfig.getCurrentProfile().user.getAvatar());
        } finally {
            transfers.set(null, pool);
        }
    }
}

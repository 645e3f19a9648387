/*
 * Runs a picker that has no screen of its own and returns an image path to its caller. It starts
 * the gallery or the camera, optionally crops the image with the CropImage library, and returns
 * the result. onCreate reads the picker type, mode, aspect ratio and output size from the
 * launching intent. onActivityResult routes each returned image: in CROP mode the source file goes
 * to startCrop, and the crop result then goes to returnResult; otherwise the source path goes
 * straight to returnResult. Camera use first passes through a permission request whose answer
 * resumes takePicture. Instance state saving keeps the URI, mode and paths so the flow can
 * continue if the activity is recreated while another app is in front.
 */
package com.tortefen.mykara.utils.cropimages;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tortefen.mykara.BaseApplication;

import app.util.ToastHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import v9.AppConfig;
import app.util2.FileUtils;

public class ImagePickerActivity extends FragmentActivity {
    /**
     * Absolute path of the temp file the camera writes into. It is saved and restored so the
     * camera result can still find it after recreation.
     */
    String capturingPath;
    String[] permissions = new String[]{
            Manifest.permission.CAMERA};

    public static class PickerResult {
        private String croppedImagePath;

        private String originalImagePath;

        /**
         * Reads the extras written by returnResult. A null intent leaves both paths null.
         */
        public PickerResult(Intent intent) {
            if (intent != null) {
                croppedImagePath = intent.getStringExtra("cropped_image_path");
                originalImagePath = intent.getStringExtra("original_image_path");
            }
        }

        public String getCroppedImagePath() {
            return croppedImagePath;
        }
    }

    public enum PickerMode {
        CROP, ORIGINAL
    }

    private Uri imageUri;
    private String croppedPath;
    private String originalPath;
    private ImagePickerActivity.PickerMode pickerMode;

    /**
     * These defaults apply only without a launching intent. onCreate replaces them, with 1024 when
     * the extras are absent.
     */
    int outputWidth = 400;
    int outputHeight = 400;

    int aspectX = 1;
    int aspectY = 1;

    /**
     * Only non-null values are added. The result is always RESULT_OK, and the activity finishes.
     */
    private void returnResult() {
        Intent intent = new Intent();
        if (croppedPath != null) {
            intent.putExtra("cropped_image_path", croppedPath);
        }
        if (originalPath != null) {
            intent.putExtra("original_image_path", originalPath);
        }
        if (imageUri != null) {
            intent.putExtra("original_image_uri", imageUri);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Decodes the whole image behind a content URI and re-saves it as a JPEG through saveBitmap.
     * It returns null when the URI has no authority, the stream cannot be opened, or saving fails
     * (for example when decoding yields no bitmap).
     */
    public static String getImagePathFromUri(final Context context, Uri uri) {
        String imagePath = null;
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // decode stream
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                imagePath = saveBitmap(context, bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imagePath;
    }

    /**
     * With no cursor the URI path itself is used. Otherwise the DATA column of the first row is
     * returned, or null if that column is absent, which leads the caller to copy the image
     * instead.
     */
    private String getFilePathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return idx >= 0 ? cursor.getString(idx) : null;
            } finally {
                cursor.close();
            }
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // 4050 is the gallery request code handled in onActivityResult.
        startActivityForResult(intent, 4050);
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, permissions, 1003);
    }

    /**
     * Set when a permission request interrupts a capture, so onRequestPermissionsResult knows to
     * retry takePicture after a grant.
     */
    boolean pendingCapture = false;
    private void takePicture() {
        try {
            for (int i = 0; i < permissions.length; i++) {
                // The first missing permission triggers one request for the whole array and stops
                // here.
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                    pendingCapture = true;
                    return;
                }
            }

            String pattern = "yyyyMMddHHmmssSSS";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            String date = simpleDateFormat.format(Calendar.getInstance().getTime());
            // The name is "andG_" plus a millisecond timestamp; createTempFile also appends its
            // own random part, so names do not collide.
            String fileName = "andG_" + date;
            try {
                File cameraFile = File.createTempFile(fileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                capturingPath = cameraFile.getAbsolutePath();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        imageUri = FileProvider.getUriForFile(this, BaseApplication.getInstance().getPackageName() + ".provider", cameraFile);
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable e) {
                        imageUri = Uri.fromFile(cameraFile);
                    }
                } else {
                    imageUri = Uri.fromFile(cameraFile);
                }
                // EXTRA_OUTPUT makes the camera write the full image into cameraFile, which is why
                // the 4051 result takes its path from capturingPath rather than from the returned
                // data.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                cameraIntent.putExtra("return-data", true);
                startActivityForResult(cameraIntent, 4051);
            } catch (Throwable e) {
                e.printStackTrace();
                finish();
            }
        } catch (ActivityNotFoundException e) {
            Log.d("ImagePickerActivity", "cannot take picture", e);
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under a random UUID name in AppConfig.dataDir. It
     * returns that path, or null on any error.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        try {
            UUID uuid = UUID.randomUUID();
            String path = AppConfig.dataDir + "/" + uuid + ".jpg";
            FileUtils.prepareFile(path);
            File file = new File(path);
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return path;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    void startCrop() {
        // The crop result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE and is handled at the top
        // of onActivityResult.
        CropImage.activity(Uri.fromFile(new File(originalPath))).setAspectRatio(aspectX, aspectY).setRequestedSize(outputWidth, outputHeight).start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a user cancel, ends the activity. A crop error is logged
        // first.
        if (resultCode != RESULT_OK) {

            // cancelled or failed
            if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.v("ImagePicker", CropImage.getActivityResult(data).getError().getLocalizedMessage());
            }

            finish();

            return;
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                // The cropped file's path becomes croppedPath, and returnResult sends it back
                // together with originalPath and imageUri.
                croppedPath = result.getUri().getPath();
                returnResult();
                return;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

        Log.e("ImagePickerActivity", "RESULT_OK");
        // Only OK results of the picker's own request codes get here, because crop results have
        // already returned above.
        switch (requestCode) {
            case 4050:
                try {
                    imageUri = data.getData();
                    // Uses the real file path when the DATA column provides one; otherwise the
                    // image is copied into the data directory.
                    originalPath = getFilePathFromUri(imageUri);
                    if (originalPath == null) {
                        originalPath = getImagePathFromUri(this, imageUri);
                    }
                    if (pickerMode == ImagePickerActivity.PickerMode.CROP) {
                        startCrop();
                    } else {
                        returnResult();
                    }
                } catch (Exception e) {
                    Log.e("ImagePickerActivity",
                            "Error while creating temp file", e);
                    // Even after an error the caller gets RESULT_OK, with whatever paths were set
                    // so far.
                    returnResult();
                }
                break;
            case 4051:
                // The camera has already written the image to capturingPath through EXTRA_OUTPUT.
                originalPath = capturingPath;
                if (pickerMode == ImagePickerActivity.PickerMode.CROP) {
                    startCrop();
                } else {
                    returnResult();
                }
                break;
            case 4052:
                Log.e("ImagePickerActivity", "REQUEST_CODE_CROP_IMAGE");
                returnResult();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The picker is launched only on a fresh start. After recreation the earlier request's
        // result is still delivered, so launching again would open a second picker.
        if (intent != null && savedInstanceState == null) {
            int type = intent.getIntExtra(
                    "EXTRA_TYPE_PICKER", -1);

            // 1 = gallery, 2 = camera
            if (type == 1) {
                pickFromGallery();
            } else if (type == 2) {
                takePicture();
            }
        }
        if (intent != null) {
            // Without a "mode" extra pickerMode is null, which is not CROP, so images are returned
            // uncropped.
            pickerMode = (PickerMode) intent.getSerializableExtra("mode");
            aspectX = intent.getIntExtra(
                    "aspectX", 1);
            aspectY = intent.getIntExtra(
                    "aspectY", 1);
            // The extra keys are outputX and outputY, and they feed the requested crop size.
            outputWidth = intent.getIntExtra(
                    "outputX", 1024);
            outputHeight = intent.getIntExtra(
                    "outputY", 1024);
        }
        if (savedInstanceState != null) {
            // Restored here in onCreate; the other fields are restored in onRestoreInstanceState.
            capturingPath = savedInstanceState.getString("KEY_CAPTURING_PATH");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1003 matches requestCameraPermission. The CAMERA check is read again here rather than
        // from grantResults, and a denial shows a toast and finishes.
        if (requestCode == 1003) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ToastHelper.showSuccessToast(this, "Camera permission denied.");
                finish();
            } else {
                if(pendingCapture) {
                    pendingCapture = false;
                    takePicture();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the values written by onSaveInstanceState. The saved mode replaces the one
        // onCreate read from the intent.
        imageUri = savedInstanceState.getParcelable("KEY_URI_IMAGE");
        pickerMode =  (PickerMode) savedInstanceState.getSerializable("mode");
        croppedPath = savedInstanceState.getString("KEY_CROPPED_PATH");
        originalPath = savedInstanceState.getString("KEY_ORIGINAL_PATH");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything the result handling needs, because the system may destroy this activity
        // while the camera, gallery or cropper is in front.
        outState.putParcelable("KEY_URI_IMAGE", imageUri);
        outState.putSerializable("mode", pickerMode);
        outState.putString("KEY_CROPPED_PATH", croppedPath);
        outState.putString("KEY_ORIGINAL_PATH", originalPath);
        outState.putString("KEY_CAPTURING_PATH", capturingPath);
    }
}

/*
 * Creates an account from email, nickname, password and an optional birthday and avatar, then
 * hands the new user to the song-language screen. onClick validates the form and the nickname,
 * then doSignUp sends a UserProfile through the current profile's signUp to signUpCallback. A null
 * error in onReject keeps the returned user in pendingUser. It then either uploads the picked
 * avatar first or goes straight to onSignUpSuccess, which saves the login state and the account.
 * The avatar comes from ImagePickerActivity, opened from a bottom menu once camera permission is
 * held, and its cropped path is kept in avatarPath; the birthday comes from a date picker and is
 * kept only when isBirthdayValid accepts it.
 */
package com.tortefen.mykara.login;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;
import com.tortefen.mykara.utils.cropimages.RoundImageView;

import v9.AppConfig;

import app.imageloader.ImageLoaderUtil;

import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;


import app.net.UploadHelper;
import app.net.UploadListener;

import app.system.AppUtils;

import app.util.AppPreferences;
import app.util.CountingThread;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util2.FileUtils;
import app.util2.HttpResponse;

import imaging.QrCodeGenerator;

import app.account.UserAccount;

public class SignupWithEmailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImage;
    private TextView titleText, birthdayText;
    private EditText emailField, nicknameField, passwordField, verifyPasswordField;
    private RoundImageView avatarImage;
    private Button signUpButton;

    /**
     * Set only after a picked date passes isBirthdayValid; doSignUp sends the birthday text only
     * when it is true.
     */
    private boolean birthdaySet = false;
    /**
     * Filled in initViews from the camera and front-camera system features; the camera menu entry
     * checks it before launching the picker.
     */
    boolean hasCamera = false;
    /**
     * Path of the last cropped avatar from onActivityResult; when it is empty, onReject skips the
     * upload.
     */
    private String avatarPath = "";
    /**
     * The user returned by signUp. onReject sets it and onSignUpSuccess reads it to build the
     * saved account, so it must be non-null before onSignUpSuccess runs.
     */
    UserProfile pendingUser;

    private String logTag = "=======" + SignupWithEmailActivity.class.getSimpleName();

    private boolean validateEmailFormat(String email, String message) {
        if (TextHelper.isValidEmail(email)) {
            return true;
        }
        ToastHelper.showSuccessToast(this, message);
        return false;
    }

    private boolean checkNotEmpty(String target, String message) {
        if (target.length() == 0) {
            ToastHelper.showSuccessToast(this, message);
            return false;
        }
        return true;
    }

    /**
     * The checks short-circuit in order, so only the first failure shows a toast: the four empty
     * checks, then the password match, then the email format last. An empty verify field already
     * shows the not-match message.
     */
    private boolean validateSignUpForm(String email, String nickname,
                                       String password, String verifyPassword) {
        return checkNotEmpty(email, getResources().getString(R.string.email_invalid))
                && checkNotEmpty(nickname, getResources().getString(R.string.nickname_invalid))
                && checkNotEmpty(password, getResources().getString(R.string.password_invalid))
                && checkNotEmpty(verifyPassword, getResources().getString(R.string.password_verify_not_match))
                && passwordsMatch(password, verifyPassword, getResources().getString(R.string.password_verify_not_match))
                && validateEmailFormat(email, getResources().getString(R.string.email_invalid));
    }

    /**
     * Accepts a time strictly after 1900-01-01 and strictly before the current moment, compared in
     * milliseconds; a date picked for tomorrow is rejected.
     */
    private boolean isBirthdayValid(Calendar cal) {
        long minimum_birthday = TimeFormatter.parseDate("1900-01-01", "yyyy-MM-dd");
        long current_birthday = System.currentTimeMillis();
        return (minimum_birthday < cal.getTimeInMillis() && current_birthday > cal.getTimeInMillis());
    }

    private boolean passwordsMatch(String password, String verifyPass, String message) {
        if (password.equals(verifyPass)) {
            return true;
        }
        ToastHelper.showSuccessToast(this, message);
        return false;
    }

    /**
     * The password text goes into displayName, the nickname passes through
     * AppUtils.normalizeVietnamese into username, and the level goes into type2. onClick always
     * passes an empty path, so setAvatar is skipped here and the avatar is sent afterwards by
     * uploadAvatar.
     */
    private void doSignUp(String path) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String nickname = nicknameField.getText().toString();

        UserProfile user = new UserProfile();
        user.email = email;
        user.displayName = password;
        user.username = AppUtils.normalizeVietnamese(nickname);
        if (!TextUtils.isEmpty(path)) {
            user.setAvatar(path);
        }
        user.type2 = UserProfile.LEVEL_ONE;

        // The birthday text is the yyyy-MM-dd string written by updateBirthdayText.
        if (birthdaySet) {
            user.birthdayFull = birthdayText.getText().toString();
        }

        AppConfig.getCurrentProfile().signUp(this, user, signUpCallback);
    }

    /**
     * onSuccess and onError are empty, so only onReject acts. A null error there marks the sign-up
     * as accepted.
     */
    ServerApi2.AuthCallback signUpCallback = new ServerApi2.AuthCallback() {
        @Override
        public void onReject(final UserProfile user, final String error) {
            if (error == null) {
                pendingUser = user;
                // With a picked avatar the flow continues in uploadAvatar, which calls
                // onSignUpSuccess when it ends; without one it completes at once.
                if (!TextUtils.isEmpty(avatarPath)) {
                    uploadAvatar(avatarPath);
                } else {
                    onSignUpSuccess();
                }

            } else {
                // On failure the dialog is closed, pendingUser is cleared and the error is shown,
                // leaving the form for another attempt.
                dismissProgressDialog();
                pendingUser = null;
                ToastHelper.showSuccessToast(SignupWithEmailActivity.this, error);
            }
        }

        @Override
        public void onSuccess(SessionManager session, String error) {
        }

        @Override
        public void onError(UserProfile user, String error) {
        }
    };

    /**
     * Runs on a CountingThread rather than the UI thread. The picked image is re-encoded as PNG,
     * written into mykaraDir as avatar.jpg, and that file is uploaded. Both upload outcomes end in
     * onSignUpSuccess, so the account is saved even when the avatar fails. A Throwable caught
     * around the upload call ends the flow with a toast instead.
     */
    private void uploadAvatar(final String path) {
        new CountingThread(new Runnable() {
            @Override
            public void run() {
                // HttpResponse serves here as the byte buffer that FileUtils.saveToFile writes
                // out.
                HttpResponse rsp = new HttpResponse(100);
                rsp.write(encodeAvatarPng(path));

                FileUtils.saveToFile(rsp, app.config.AppConfig.mykaraDir, "avatar.jpg");
                // newPath must match the directory and name passed to saveToFile just above;
                // mykaraDir comes from app.config.AppConfig, not the imported v9.AppConfig.
                final String newPath = app.config.AppConfig.mykaraDir + "/avatar.jpg";

                try {
                    UploadHelper.uploadAvatar(AppConfig.getCurrentProfile(), newPath,
                            new UploadListener() {
                                @Override
                                public void onProgress(int serial, long uploaded, long total) {

                                }

                                @Override
                                public void onSuccess(int serial, final String newAvatarPath) {
                                    // The thumbnail is made and sent on its own thread from the
                                    // same local file, without waiting for it.
                                    uploadThumbnail(newPath);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // updateAvatar runs on the UI thread with the server
                                            // path from the upload; onSignUpSuccess follows
                                            // whatever error it reports.
                                            ServerApi2.updateAvatar(AppConfig.getCurrentProfile(),
                                                    newAvatarPath, new ServerApi2.DataCallback() {
                                                        @Override
                                                        public void onData(SessionManager session, int code, Object json, final String error) {
                                                            onSignUpSuccess();
                                                        }
                                                    });
                                        }
                                    });
                                }

                                @Override
                                public void onError(int serial, final String error) {
                                    ToastHelper.showSuccessToast(SignupWithEmailActivity.this, error);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed upload still completes the sign-up, without
                                            // an avatar, after the error toast.
                                            dismissProgressDialog();
                                            onSignUpSuccess();
                                        }
                                    });
                                }
                            });
                } catch (final Throwable e) {
                    ToastHelper.showSuccessToast(SignupWithEmailActivity.this, e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Closes the soft keyboard using the window token of the focused view, or of a fresh view when
     * nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Decodes the file at path into a Bitmap and compresses it as PNG; PNG is lossless, so the
     * quality value 100 has no effect.
     */
    private byte[] encodeAvatarPng(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private void initViews() {
        backImage = findViewById(R.id.imgBack);
        titleText = findViewById(R.id.tvTitle);
        avatarImage = findViewById(R.id.ivAvatar);
        emailField = findViewById(R.id.etEmail);
        nicknameField = findViewById(R.id.etNickName);
        passwordField = findViewById(R.id.etPassword);
        verifyPasswordField = findViewById(R.id.etVerifyPassword);
        birthdayText = findViewById(R.id.tv_your_birth_day);
        signUpButton = findViewById(R.id.btSignUp);

        signUpButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        backImage.setOnClickListener(this);
        // True when either a back or a front camera feature is reported.
        hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

        titleText.setText(getResources().getString(R.string.su_signup));
        titleText.setAllCaps(true);

        backImage.setOnClickListener(this);

        progressDialog = new LoadingDialog(this);

        emailField.setFocusable(true);
        emailField.requestFocus();
        KeyboardUtils.showKeyboard(emailField);
        birthdayText.setOnClickListener(this);
        // A null key listener keeps the birthday field from taking typed input; only the date
        // picker fills it, through updateBirthdayText.
        birthdayText.setKeyListener(null);
    }

    String[] cameraPermissions = {Manifest.permission.CAMERA};

    private void requestCameraPermission() {
        // Request code 1003 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, cameraPermissions, 1003);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted result for 1003 opens the image menu; a denial leaves the screen
        // as it was.
        if (requestCode == 1003 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showImageSourceDialog(1);
        }
    }

    /**
     * Shared with the date picker's listener. Each pick overwrites its year, month and day, while
     * the time of day stays as it was when the calendar was created.
     */
    Calendar birthCalendar = Calendar.getInstance();

    private void showBirthdayPicker() {
        Calendar.getInstance().get(Calendar.YEAR);
        // Without a stored birthday the picker opens on 1 January 1980; Calendar months start at
        // 0, so 0 is January.
        int year = 1980;
        int month = 0;
        int day = 1;

        // A birthday already shown is parsed back so the picker reopens on it; for example
        // 1995-07-14 gives year 1995, month 6 and day 14.
        if (!TextUtils.isEmpty(birthdayText.getText().toString())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date date = sdf.parse(birthdayText.getText().toString());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DATE);
            } catch (ParseException e) {
                e.printStackTrace();
                year = 1980;
            }
        }

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, monthOfYear);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The picked date is shown only if updateBirthdayText accepts it; a rejected pick
                // still stays in birthCalendar.
                updateBirthdayText();
            }

        };

        new DatePickerDialog(this, dateSetListener, year, month, day).show();
    }

    /**
     * Shows a bottom DialogPlus sheet with camera, library and cancel entries. The chosen source
     * opens ImagePickerActivity in crop mode with requestCode, which onActivityResult matches as
     * 1.
     */
    private void showImageSourceDialog(final int requestCode) {
        ViewHolder page = new ViewHolder(R.layout.menu_take_photo_gift);
        final DialogPlus menu = DialogPlus.newDialog(this).setContentHolder(page).setGravity(Gravity.BOTTOM).setCancelable(false).setExpanded(true).create();

        menu.findViewById(R.id.lnFromCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts 100 ms later on a Handler, so menu.dismiss() below runs first.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (hasCamera) {
                            Intent intent = new Intent(SignupWithEmailActivity.this, ImagePickerActivity.class);
                            // Picker type 2 is used for the camera entry and 1 for the library
                            // entry; only the camera entry also asks for a 400 by 400 output.
                            intent.putExtra("EXTRA_TYPE_PICKER", 2);
                            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
                            intent.putExtra("outputX", 400);
                            intent.putExtra("outputY", 400);
                            startActivityForResult(intent, requestCode);
                        } else {
                            // Without any camera feature, the camera entry only shows this toast.
                            ToastHelper.showSuccessToast(SignupWithEmailActivity.this, "Your device doesn't have a camera!");
                        }
                    }
                }, 100);
                menu.dismiss();
            }
        });
        menu.findViewById(R.id.lnFromLib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(SignupWithEmailActivity.this, ImagePickerActivity.class);
                        intent.putExtra("EXTRA_TYPE_PICKER", 1);
                        intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
                        startActivityForResult(intent, requestCode);
                    }
                }, 100);
                menu.dismiss();
            }
        });

        menu.findViewById(R.id.lnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        menu.show();
    }

    private void updateBirthdayText() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // A date outside the accepted range leaves both the text and birthdaySet unchanged and
        // shows birth_invalid.
        if (isBirthdayValid(birthCalendar)) {
            birthdaySet = true;
            birthdayText.setText(sdf.format(birthCalendar.getTime()));
        } else {
            ToastHelper.showSuccessToast(this, getString(R.string.birth_invalid));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from showImageSourceDialog; a cancelled pick keeps any earlier
        // avatar.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ImagePickerActivity.PickerResult r = new ImagePickerActivity.PickerResult(data);
                String path = r.getCroppedImagePath();

                // The cropped image is previewed at once but uploaded only after the account is
                // created.
                ImageLoaderUtil.show(avatarImage, this, path);
                avatarPath = path;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;

            case R.id.ivAvatar:
                hideKeyboard(this);
                // Camera permission must be held before the menu opens, for either source. Without
                // it the permission is requested, and onRequestPermissionsResult opens the menu
                // once it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog(1);
                } else {
                    requestCameraPermission();
                }

                break;
            case R.id.tv_your_birth_day:
                showBirthdayPicker();
                break;

            case R.id.btSignUp:
                if (validateSignUpForm(emailField.getText().toString(), nicknameField.getText().toString(),
                        passwordField.getText().toString(), verifyPasswordField.getText().toString())) {
                    Log.d(logTag, "leng: " + nicknameField.getText().toString().length());
                    // Beyond being non-empty, the nickname may not begin with a space and may have
                    // at most 20 characters, so a 21-character nickname shows nickname_too_long.
                    if (nicknameField.getText().toString().startsWith(" ")) {
                        ToastHelper.showSuccessToast(this, getResources().getString(R.string.nickname_invalid));
                    } else if (nicknameField.getText().toString().length() > 20) {
                        ToastHelper.showSuccessToast(this, getResources().getString(R.string.nickname_too_long));
                    } else {
                        if (NetworkUtils.isConnected(this)) {
                            // releaseProgressDialog runs before the request is sent; doSignUp gets
                            // an empty path because the avatar is sent after the sign-up.
                            releaseProgressDialog();
                            doSignUp("");
                        } else {
                            ToastHelper.showSuccessToast(this, getResources().getString(R.string.internet_offline));
                        }

                    }

                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_email);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keyboard opened on the email field in initViews is hidden when the screen is
        // destroyed.
        KeyboardUtils.hideKeyboard(emailField);
    }

    /**
     * Ends each successful path. It closes the dialog, stores the login state and the account
     * built from pendingUser, then replaces this screen with the song-language picker.
     */
    void onSignUpSuccess() {
        dismissProgressDialog();
        AppPreferences.setLoginState(SignupWithEmailActivity.this, "yes_login");
        UserAccount au = new UserAccount(pendingUser.email, pendingUser.identifier, pendingUser.displayName, pendingUser.type2, pendingUser.username);
        AppPreferences.saveAccount(SignupWithEmailActivity.this, au);
        finish();
        startActivity(new Intent(SignupWithEmailActivity.this, SetLanguageSongActivity.class));
    }

    /**
     * Scales the uploaded avatar file to 120 by 120 into avatar_me_thumb.jpg and uploads it
     * against the current user's avatar, but only when scaling returns true. Its result is never
     * reported: the listener is empty and any Throwable is dropped, so the sign-up does not wait
     * on it.
     */
    void uploadThumbnail(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String newPath = app.config.AppConfig.mykaraDir + "/avatar_me_thumb.jpg";
                    if (QrCodeGenerator.scaleImage(path, newPath, 120, 120)) {
                        UploadHelper.uploadAvatarThumb(AppConfig.getCurrentProfile(),
                                AppConfig.getCurrentProfile().user.getAvatar(), newPath,
                                new UploadListener() {
                                    @Override
                                    public void onProgress(int serial, long uploaded, long total) {

                                    }

                                    @Override
                                    public void onSuccess(int serial, String newAvatarPath) {

                                    }

                                    @Override
                                    public void onError(int serial, String error) {

                                    }
                                });
                    }
                } catch (Throwable e) {
                }
            }
        }).start();
    }
}

/*
 * Signs a user in with email and password and routes them to the next screen. onClick checks the
 * fields through validateCredentials, then the network and the loading dialog. doSignIn then hands
 * a UserProfile to the current profile's signIn with loginCallback. That callback acts only in
 * onError. A null error saves the login state and account, then opens MainActivity when the user
 * already has a language code, or SetLanguageSongActivity otherwise; a non-null error is shown as
 * a toast.
 */
package com.tortefen.mykara.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;

import v9.AppConfig;

import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;

import app.util.AppPreferences;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.ToastHelper;

import java.util.regex.Pattern;

import app.account.UserAccount;

public class SignInWithEmailActivity extends BaseActivity implements View.OnClickListener {

    public static final Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}("
                    + "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private TextView forgotPasswordText, titleText;
    private ImageView backImage;
    private Button signInButton;
    private EditText emailField, passwordField;
    private LoadingDialog loadingDialog;

    /**
     * Returns false and shows the given message when TextHelper.isValidEmail rejects the address.
     */
    private boolean validateEmail(String email, String message) {
        if (TextHelper.isValidEmail(email)) {
            return true;
        }
        ToastHelper.showSuccessToast(this, message);
        return false;
    }

    private boolean checkNotEmpty(String target, String msg) {
        if (target.length() == 0) {
            ToastHelper.showSuccessToast(this, msg);
            return false;
        }

        return true;
    }

    /**
     * The checks short-circuit left to right, so only the first failure shows a toast: an empty
     * email gives email_invalid, an empty password gives password_invalid, and only a filled but
     * malformed email reaches the fixed English message.
     */
    private boolean validateCredentials(String email, String password) {
        return checkNotEmpty(email, getResources().getString(R.string.email_invalid))
                && checkNotEmpty(password, getResources().getString(R.string.password_invalid))
                && validateEmail(email, "Email Address is incorrect, try again.");
    }

    private void doSignIn() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // The password text goes into displayName and UserProfile.LEVEL_ONE into type2; signIn
        // receives these fields.
        final UserProfile user = new UserProfile();
        user.email = email;
        user.displayName = password;
        user.type2 = UserProfile.LEVEL_ONE;

        // signIn reports back later through loginCallback. The selected_tab value below is written
        // at once, before and regardless of the outcome, and apply() saves it in the background.
        AppConfig.getCurrentProfile().signIn(this, user, loginCallback);
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pre.edit();
        editor.putInt("selected_tab", 1);
        editor.apply();
    }

    private void initViews() {
        forgotPasswordText = findViewById(R.id.tvForgot);
        backImage = findViewById(R.id.imgBack);
        titleText = findViewById(R.id.tvTitle);
        emailField = findViewById(R.id.etEmail);
        passwordField = findViewById(R.id.etPassword);
        signInButton = findViewById(R.id.btSignIn);
        signInButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        backImage.setOnClickListener(this);

        // The underline span covers the whole forgot-password string, from 0 to its length.
        SpannableString content = new SpannableString(getResources().getString(R.string.si_forgot_your_password));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPasswordText.setText(content);

        titleText.setText(getResources().getString(R.string.si_signin));
        titleText.setAllCaps(true);
        forgotPasswordText.setOnClickListener(this);
        backImage.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);

        // Focus goes to the email field and the soft keyboard opens on it as soon as the screen is
        // built; onDestroy hides it again.
        emailField.setFocusable(true);
        emailField.requestFocus();
        KeyboardUtils.showKeyboard(emailField);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSignIn:
                // Validation runs first and shows its own toast on failure; the network and dialog
                // checks follow only for valid input.
                if (validateCredentials(emailField.getText().toString(), passwordField.getText().toString())) {
                    if (NetworkUtils.isConnected(this)) {
                        if (!loadingDialog.isShowing()) {
                            if (loadingDialog != null) {
                                // doSignIn runs only when no loading dialog is already showing, so
                                // a second tap while a request is in flight does nothing.
                                loadingDialog = loadingDialog.showNewLoading(false);
                                doSignIn();
                            }
                        }
                    } else {
                        ToastHelper.showSuccessToast(this, getResources().getString(R.string.internet_offline));
                    }
                }
                break;
            case R.id.tvForgot:
                // Forgot-password opens on top of this screen, which stays on the back stack.
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;

            case R.id.imgBack:
                finish();
                break;
        }
    }

    /**
     * onReject and onSuccess are empty, so this screen reacts to the signIn result only through
     * onError.
     */
    ServerApi2.AuthCallback loginCallback = new ServerApi2.AuthCallback() {
        @Override
        public void onReject(UserProfile user, String error) {
        }

        @Override
        public void onSuccess(SessionManager session, String error) {
        }

        @Override
        public void onError(final UserProfile user, final String error) {
            // The dialog is closed first on both outcomes.
            if (loadingDialog.isShowing() && loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (error == null) {
                AppPreferences.setLoginState(SignInWithEmailActivity.this, "yes_login");
                // The saved account is built from the profile passed to the callback, not from the
                // typed fields.
                UserAccount au = new UserAccount(user.email, user.identifier, user.displayName, user.type2, user.username);
                AppPreferences.saveAccount(SignInWithEmailActivity.this, au);

                String languageCode = user.languageCode;
                // A user with a stored language code goes straight to MainActivity; CLEAR_TASK
                // together with NEW_TASK empties the task, so back does not return to the login
                // screens.
                if (languageCode != null && languageCode.length() != 0) {
                    Intent i = new Intent(SignInWithEmailActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    // Without a language code the user picks one first; this screen finishes in
                    // both branches.
                    startActivity(new Intent(SignInWithEmailActivity.this, SetLanguageSongActivity.class));
                }
                finish();
            } else {
                ToastHelper.showSuccessToast(SignInWithEmailActivity.this, error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardUtils.hideKeyboard(emailField);
    }
}

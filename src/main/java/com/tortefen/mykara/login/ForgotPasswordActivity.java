/*
 * Collects an email address and asks the server to send a password reset. A click on the submit
 * button runs the input checks, then the network check, then sendResetRequest, which shows a
 * loading dialog until the server callback returns. On success the form panel is replaced by the
 * confirmation panel; on failure the server's message is shown as a toast.
 */
package com.tortefen.mykara.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.model2.ServerApi2;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.ToastHelper;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private Button btForgot;
    private ImageView imgBack;
    private EditText etEmail;
    private LinearLayout lnForm, lnResetDone;
    private LoadingDialog loadingDialog;

    private boolean validateEmail(String email, String err_msg) {
        if (TextHelper.isValidEmail(email)) {
            return true;
        } else {
            ToastHelper.showSuccessToast(this, err_msg);
            return false;
        }
    }

    /**
     * Only a zero length fails here; whitespace-only input passes and is left to validateEmail.
     */
    private boolean checkNotEmpty(String string, String err_msg) {
        if (string.length() == 0) {
            ToastHelper.showSuccessToast(this, err_msg);
            return false;
        } else {
            return true;
        }
    }

    private void sendResetRequest(){
        // showNewLoading returns the dialog that is actually showing, and the field is replaced
        // with it so the callback dismisses that same dialog.
        loadingDialog = loadingDialog.showNewLoading(false);
        ServerApi2.resetPassword(etEmail.getText().toString(), new ServerApi2.CredentialCallback() {
            @Override
            public void onPair( String result, String errMsg) {
                if( loadingDialog != null && loadingDialog.isShowing() ) {
                    loadingDialog.dismiss();
                }

                // A null error message is the success signal, and the form panel is swapped for
                // the done panel.
                if( errMsg == null ) {
                    lnResetDone.setVisibility(View.VISIBLE);
                    lnForm.setVisibility(View.GONE);
                } else {
                    ToastHelper.showSuccessToast(ForgotPasswordActivity.this, errMsg);
                }

            }
        });
    }

    private void initViews() {
        // loading dialog
        loadingDialog = new LoadingDialog(this);

        imgBack = findViewById(R.id.imgBack);
        tvTitle = findViewById(R.id.tvTitle);
        etEmail = findViewById(R.id.etEmail);
        btForgot = findViewById(R.id.btForgot);
        lnForm = findViewById(R.id.lnForm);
        lnResetDone = findViewById(R.id.lnResetDone);
        tvTitle.setText(getResources().getString(R.string.fp_forgot_password));
        tvTitle.setAllCaps(true);
        btForgot.setOnClickListener(this);
        imgBack.setOnClickListener(this);

        // Focuses the email field and opens the keyboard on arrival; onDestroy hides the keyboard
        // again.
        etEmail.setFocusable(true);
        etEmail.requestFocus();
        KeyboardUtils.showKeyboard(etEmail);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btForgot) {
            // The && short-circuits, so an empty field produces one toast and never reaches the
            // format check; both checks use the same message.
            if (checkNotEmpty(etEmail.getText().toString(), getResources().getString(R.string.email_invalid))
                    && validateEmail(etEmail.getText().toString(), getResources().getString(R.string.email_invalid))) {
                // An offline device gets a toast, and no request is sent.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    sendResetRequest();
                }
                else
                    ToastHelper.showSuccessToast(ForgotPasswordActivity.this, getResources().getString(R.string.internet_offline));
            }

        } else if( id == R.id.imgBack)
            finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView( R.layout.activity_forget );

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardUtils.hideKeyboard(etEmail);
    }


}

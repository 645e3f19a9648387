/*
 * Lets the user change the account password using three text fields: old, new and confirmation.
 * onCreateView binds the views, and each field gets a clear icon that appears while the field has
 * text. A single onClick handles save, back and the three clear icons. Saving goes ahead only when
 * every field is non-empty and the new and confirmation texts match exactly. It then calls
 * ServerApi2.changePassword for the current profile, and the callback either returns to the
 * previous tab or shows the server's error text.
 */
package app.avatar2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.model2.ServerApi2;
import app.model2.SessionManager;
import v9.AppConfig;
import app.util.KeyboardUtils;
import app.util.ToastHelper;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    /**
     * Set only in onAttach, and only when the host is a MainActivity; the server callback, onClick
     * and onViewCreated all call through it.
     */
    private MainActivity mainActivity;
    private EditText oldPassword, newPassword, confirmPassword;
    private ImageView clearOldIcon, clearNewIcon, clearConfirmIcon;
    private Button saveButton;

    /**
     * A null error counts as success and goes back to the previous tab; any non-null error string
     * is shown as a toast unchanged. The session, count and object arguments are not read.
     */
    private void requestPasswordChange(final String oldPwd, final String newPwd) {
        ServerApi2.changePassword(AppConfig.getCurrentProfile(), oldPwd, newPwd, new ServerApi2.DataCallback() {
            @Override
            public void onData(SessionManager session, int count, Object o, String error) {
                if (error == null) {
                    mainActivity.showPreviousTab();
                } else
                    ToastHelper.showSuccessToast(mainActivity, error);
            }
        });
    }

    /**
     * Called from onCreateView, so the fields and icons exist before onViewCreated sets the title
     * and schedules the field reset.
     */
    private void bindViews(View view) {
        confirmPassword = view.findViewById(R.id.confirmPass);
        oldPassword = view.findViewById(R.id.oldPass);
        newPassword = view.findViewById(R.id.newPass);
        saveButton = view.findViewById(R.id.btSave);
        // The save button and the three clear icons share this fragment as their click listener,
        // and onClick tells them apart by view id.
        saveButton.setOnClickListener(this);

        clearOldIcon = view.findViewById(R.id.imgCleartext);
        clearNewIcon = view.findViewById(R.id.imgCleartext1);
        clearConfirmIcon = view.findViewById(R.id.imgCleartext2);

        clearOldIcon.setOnClickListener(this);
        clearNewIcon.setOnClickListener(this);
        clearConfirmIcon.setOnClickListener(this);

        oldPassword.addTextChangedListener(new TextWatcher() {
            // count is the number of characters just inserted. The clear icon shows after typing
            // or pasting and stays while the field has text; it hides once the field is empty. The
            // other two watchers work the same way.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    clearOldIcon.setVisibility(View.VISIBLE);
                else
                    clearOldIcon.setVisibility(View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        newPassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    clearNewIcon.setVisibility(View.VISIBLE);
                else
                    clearNewIcon.setVisibility(View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        confirmPassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0)
                    clearConfirmIcon.setVisibility(View.VISIBLE);
                else
                    clearConfirmIcon.setVisibility(View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Posting runs the focus request and keyboard call on a later turn of the current thread's
        // looper, after onCreateView has returned the view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                oldPassword.setFocusable(true);
                oldPassword.requestFocus();
                KeyboardUtils.showKeyboard(oldPassword);
            }
        });
    }

    /**
     * Returns false and shows the message only when the text has length 0, so text made only of
     * spaces passes. In onClick the three calls are joined with &&, so only the first empty field
     * raises a toast: with old "abc", new "" and confirm "", one toast appears and confirm is
     * never checked.
     */
    private boolean validateNotEmpty(String text, String message) {
        boolean result = true;

        if (text.length() == 0) {
            result = false;
            ToastHelper.showSuccessToast(mainActivity, message);
        }

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSave:
                if (validateNotEmpty(oldPassword.getText().toString(), getResources().getString(R.string.password_must_not_be_a_null_value)) && validateNotEmpty(newPassword.getText().toString(), getResources().getString(R.string.password_must_not_be_a_null_value)) && validateNotEmpty(confirmPassword.getText().toString(), getResources().getString(R.string.password_must_not_be_a_null_value))) {
                    // The comparison is exact and case-sensitive, so "Abc1" against "abc1" counts
                    // as a mismatch and no request is sent.
                    if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                        // Mật khẩu xác nhận không đúng!
                        ToastHelper.showSuccessToast(mainActivity, getResources().getString(R.string.verify_password_incorrent));
                    } else {
                        requestPasswordChange(oldPassword.getText().toString(), newPassword.getText().toString());
                    }
                }

                break;

            case R.id.imgBack:
                mainActivity.showPreviousTab();
                break;

            // Setting empty text fires this field's watcher with length 0, which hides the
            // matching clear icon; the other two clear cases work the same way.
            case R.id.imgCleartext:
                oldPassword.setText("");
                break;

            case R.id.imgCleartext1:
                newPassword.setText("");
                break;

            case R.id.imgCleartext2:
                confirmPassword.setText("");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = null;
        rootView = inflater.inflate(R.layout.fragment_change_password, null);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the soft keyboard that bindViews opened on the old-password field once the
        // fragment leaves its host activity.
        KeyboardUtils.hideKeyboard(oldPassword);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(mainActivity.getString(R.string.change_password));
        // imgBack is not declared here and comes from the base class; routing it to onClick makes
        // the back icon return to the previous tab.
        imgBack.setOnClickListener(this);

        // After 200 ms all three fields are emptied, and through their watchers every clear icon
        // is hidden as well.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                oldPassword.setText("");
                newPassword.setText("");
                confirmPassword.setText("");
            }
        }, 200);
    }
}

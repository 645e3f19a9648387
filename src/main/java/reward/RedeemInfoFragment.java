/*
 * Gate before the redeem screen, with two modes chosen from the stored profile password. With no
 * password it collects full name, phone, address and a four-character password entered twice,
 * sends them through ServerApi2.updateProfile and opens RedeemActivity on success. With a password
 * it asks for it and opens RedeemActivity when it matches the stored one. onCreateView picks the
 * mode and shows one of the two layouts, and the continue button runs checkInput for whichever
 * mode is active.
 */
package reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.reward.RedeemActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.util.NetworkUtils;
import app.util.ToastHelper;

import app.model2.ServerApi2;
import app.model2.UserProfile2;

import v9.AppConfig;

public class RedeemInfoFragment extends BaseFragment implements View.OnClickListener {
    private final String tag = this.getClass().getSimpleName();
    private View rootView;
    private RelativeLayout inputInfoLayout;
    private EditText fullNameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private RelativeLayout passwordLayout;
    private EditText inputPasswordEdit;
    private RelativeLayout continueView;
    /**
     * True shows the info form and false the password prompt; onCreateView sets it from
     * hasPassword after bindViews has run.
     */
    private boolean isInfoMode = true;

    /**
     * True only when the profile has recorder data with a non-empty password; null data or a null
     * or empty password counts as none.
     */
    private boolean hasPassword()
    {
        UserProfile2 user = AppConfig.getCurrentProfile().recorderData;
        if (user == null)
            return false;
        Log.d(tag, "checkPasswordAvailable: " + AppConfig.getCurrentProfile().recorderData.fullname);
        Log.d(tag, "checkPasswordAvailable: " + AppConfig.getCurrentProfile().recorderData.tel);
        Log.d(tag, "checkPasswordAvailable: " + AppConfig.getCurrentProfile().recorderData.address);
        if (AppConfig.getCurrentProfile().recorderData.password == null || AppConfig.getCurrentProfile().recorderData.password.length() == 0)
            return false;
        return true;
    }

    private void bindViews(View rootView)
    {
        inputInfoLayout = rootView.findViewById(R.id.input_info_layout);
        passwordLayout = rootView.findViewById(R.id.input_password_layout);
        fullNameEdit = rootView.findViewById(R.id.edt_full_name);
        phoneEdit = rootView.findViewById(R.id.edt_phone_number);
        addressEdit = rootView.findViewById(R.id.edt_address);
        passwordEdit = rootView.findViewById(R.id.edt_password);
        passwordAgainEdit = rootView.findViewById(R.id.edt_password_again);
        inputPasswordEdit = rootView.findViewById(R.id.edt_input_password);
        continueView = rootView.findViewById(R.id.continue_view);
        continueView.setOnClickListener(this);
        // bindViews runs before onCreateView sets isInfoMode, so on first creation this still sees
        // the initial true.
        if (isInfoMode)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    fullNameEdit.setText(AppConfig.getCurrentProfile().user.username);
                }
            };
            // After 200 ms the name field is filled with the account username, replacing whatever
            // it holds at that moment.
            handler.postDelayed(r, 200);
        }
    }

    private void checkInput() {
        if (isInfoMode) {
            Log.d(tag, "checkInput: edtFullName: " + fullNameEdit.getText());
            // The checks stop at the first failure and show a toast for it, and submitInfo runs
            // only when all pass; the trimmed password must be exactly 4 characters ('1234'
            // passes, '12345' fails), and the confirmation must equal it untrimmed.
            if (fullNameEdit.getText().toString().trim().equals(""))
                ToastHelper.showSuccessToast(activity, getString(R.string.your_name_require));
            else if (phoneEdit.getText().toString().trim().equals(""))
                ToastHelper.showSuccessToast(activity, getString(R.string.phone_require));
            else if (addressEdit.getText().toString().trim().equals(""))
                ToastHelper.showSuccessToast(activity, getString(R.string.adress_require));
            else if (passwordEdit.getText().toString().trim().equals(""))
                ToastHelper.showSuccessToast(activity, getString(R.string.password_require));
            else if (passwordEdit.getText().toString().trim().length() != 4)
                ToastHelper.showSuccessToast(activity, getString(R.string.password_length_4_require));
            else if (!passwordAgainEdit.getText().toString().equals(passwordEdit.getText().toString()))
                ToastHelper.showSuccessToast(activity, getString(R.string.re_password_not_correct));
            else
                submitInfo();
        } else {
            // Password mode: empty input gets a toast, and the untrimmed input must equal the
            // stored password exactly before RedeemActivity replaces this activity.
            if (inputPasswordEdit.getText().toString().trim().equals(""))
                ToastHelper.showSuccessToast(activity, getString(R.string.password_require));
            else if (!inputPasswordEdit.getText().toString().equals(AppConfig.getCurrentProfile().recorderData.password))
                ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.invalid_password));
            else {
                startActivity(new Intent(activity, RedeemActivity.class));
                activity.finish();
            }
        }
    }

    private void submitInfo()
    {
        final UserProfile2 userProfile;
        userProfile = new UserProfile2();
        // Values are sent untrimmed, as typed.
        userProfile.fullname = fullNameEdit.getText().toString();
        userProfile.tel = phoneEdit.getText().toString();
        userProfile.address = addressEdit.getText().toString();
        userProfile.password = passwordEdit.getText().toString();

        // Without a network only a toast is shown and nothing is sent.
        if (NetworkUtils.isNetworkAvailable(getActivity()))
        {
            ServerApi2.updateProfile(userProfile, new ServerApi2.TextCallback() {
                @Override
                public void onMessage(String message)
                {
                    // A non-null message is shown as the error; null means the update went
                    // through, and the flow moves on to RedeemActivity.
                    if (message != null)
                        ToastHelper.showSuccessToast(activity, message);
                    else {
                        Intent intent = new Intent(activity, RedeemActivity.class);
                        startActivity(intent);
                        activity.finish();
                    }
                }
            });
        }
        else
        {
            ToastHelper.showSuccessToast(getActivity(), getString(R.string.message_network_error));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the toasts, intents and finish calls in this fragment.
        activity = (Activity) context;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.continue_view) {
            checkInput();
        } else if (id == R.id.imgBack) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView: ");

        rootView = inflater.inflate(R.layout.fragment_input_info, null);
        bindViews(rootView);

        isInfoMode = !hasPassword();

        // Only one of the two layouts is visible, matching the mode checkInput will run.
        if (isInfoMode) {
            inputInfoLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.GONE);
        } else {
            inputInfoLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(tag, "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);

        setTitle(getResources().getString(R.string.input_info).toUpperCase());
        imgBack.setOnClickListener(this);
    }
}

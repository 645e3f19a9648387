/*
 * Lets the user pick a song language and saves it to the server before opening the main screen.
 * The adapter is filled from AppConfig.getLanguageList() and reports each pick through
 * onLanguageSelected, which only records it in selectedLanguage. The done button's onClick sends
 * that code, or "en" when nothing was picked, through ServerApi2.loadByLanguageCode. On a null
 * error it replaces this screen with MainActivity.
 */
package com.tortefen.mykara.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;

import v9.AppConfig;

import app.model2.ServerApi2;
import app.model2.SessionManager;

import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

public class SetLanguageSongActivity extends BaseActivity implements View.OnClickListener,
        LanguageSongAdapter.OnLanguageSelectedListener {

    private Activity activity = this;
    private ListView languageList;
    private TextView titleText, doneText;
    private ImageView backImage;
    private LanguageSongAdapter languageAdapter;
    private String selectedLanguage = "";
    private LoadingDialog loadingDialog;

    private void initViews() {
        languageList = findViewById(R.id.lvLanguage);
        backImage = findViewById(R.id.imgBack);
        titleText = findViewById(R.id.tvTitle);
        doneText = findViewById(R.id.tvDone);

        // The back arrow is hidden, so the done button is the only way onward from the header.
        backImage.setVisibility(View.GONE);
        doneText.setVisibility(View.VISIBLE);
        doneText.setOnClickListener(this);
        titleText.setText(getResources().getString(R.string.set_language_song));
        doneText.setText(getString(R.string.set_done));

        languageAdapter = new LanguageSongAdapter(this);
        languageAdapter.setSelectionListener(this);
        languageList.setAdapter(languageAdapter);
        languageAdapter.addLanguages(AppConfig.getLanguageList());

        loadingDialog = new LoadingDialog(activity);
    }

    @Override
    public void onClick(View view) {
        // Without a connection nothing is sent and only the offline toast is shown.
        if (NetworkUtils.isConnected(activity)) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                // showNewLoading returns the dialog now on screen, and the field is replaced with
                // it so that the callback dismisses that same dialog.
                loadingDialog = loadingDialog.showNewLoading(false);
            }

            ServerApi2.loadByLanguageCode(AppConfig.getCurrentProfile(),
                    TextUtils.isEmpty(selectedLanguage) ? "en" : selectedLanguage,
                    new ServerApi2.DataCallback() {
                        @Override
                        public void onData(SessionManager session, int code, Object response, final String error) {
                            // The dialog is closed on both outcomes before the result is handled.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            if (error == null) {
                                // This screen is finished and MainActivity started with
                                // FLAG_ACTIVITY_CLEAR_TOP, which brings an existing MainActivity
                                // in the task to the top instead of stacking a second one.
                                finish();
                                startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            } else {
                                // The server's error text is shown as a toast, and the user stays
                                // here to try again.
                                ToastHelper.showSuccessToast(activity, error);
                            }
                        }
                    });
        } else {
            ToastHelper.showSuccessToast(activity, getResources().getString(R.string.internet_offline));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_language);
        initViews();
    }

    @Override
    public void onLanguageSelected(String language) {
        selectedLanguage = language;
    }
}

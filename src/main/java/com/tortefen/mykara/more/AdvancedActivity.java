/*
 * Edits advanced settings: initViews fills the checkboxes from local config keys and from the
 * current profile's user flags, and wires rows to other screens and to cache deletion. Checkbox
 * changes take effect only when the Done label is tapped. saveSettings then writes the scoring
 * flag to the config file, sends the three profile flags to the server through
 * ServerApi2.updateSettings, and stores the YouTube choice. The screen closes itself after a save
 * only when the server reports status 1. initViews has to run after setContentView because every
 * step looks up views.
 */
package com.tortefen.mykara.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.more.showhideactivity.ShowHideActivitiesActivity;
import com.tortefen.mykara.more.showhidenotification.showhideactivity.ShowHideNotificationActivity;

import com.dd.plist.NSNumber;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.FileUtils;

import java.io.File;

public class AdvancedActivity extends BaseActivity {
    /**
     * Assigned in initViews and read back in saveSettings and submitAdvancedSettings, so they are
     * null until onCreate has run.
     */
    AppCompatCheckBox scoringEnable, youtubeIframeEnable, showMessageCmh, showSpecialGift, pushNotiFriendJoinRoom;

    /**
     * Scoring is written to the config file first, whatever the network state. The server call
     * only starts the request, and the YouTube flag is stored right away, before any reply and
     * even when offline. The YouTube checkbox means "use iframe", so it is inverted: checked gives
     * native YouTube disabled.
     */
    private void saveSettings() {
        this.saveScoringEnabled(scoringEnable.isChecked());
        this.submitAdvancedSettings();
        AppConfig.setNativeYoutubeEnabled(!youtubeIframeEnable.isChecked());
    }

    private void submitAdvancedSettings() {
        // When offline, only the error toast is shown and the screen stays open, but the scoring
        // and YouTube values saved by saveSettings remain applied.
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            this.releaseProgressDialog();
            // Only the three server-side flags are set on this new profile object before it is
            // sent.
            UserProfile userProfile = new UserProfile();
            userProfile.pushJoinRoom = pushNotiFriendJoinRoom.isChecked();
            userProfile.showSpecialMessage = showSpecialGift.isChecked();
            userProfile.showCmh = showMessageCmh.isChecked();
            ServerApi2.updateSettings(this, userProfile, new ServerApi2.StatusCallback() {
                @Override
                public void onResult(int status, String error) {
                    dismissProgressDialog();
                    // Status 1 counts as success: show a toast and close the screen. Any other
                    // status with a null error gives no feedback and keeps the screen open.
                    if (status == 1) {
                        ToastHelper.showSuccessToast(AdvancedActivity.this, getString(R.string.message_succeed));
                        finish();
                    } else if (error != null) {
                        ToastHelper.showErrorToast(AdvancedActivity.this, error);
                    }
                }
            });
        } else {
            ToastHelper.showErrorToast(AdvancedActivity.this, getString(R.string.no_internet_connection));
        }
    }

    /**
     * The dialog cannot be cancelled, and both buttons set showMessageCmh back to checked. A
     * non-VIP user therefore cannot turn it off here. The positive button also opens the member
     * registration screen.
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedActivity.this);
        builder.setTitle(R.string.upgrade_golden_member);
        builder.setMessage(R.string.upgrade_golden_member_close_cmh_des);
        builder.setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showMessageCmh.setChecked(true);
            }
        });
        builder.setPositiveButton(R.string.upgrade_account, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showMessageCmh.setChecked(true);
                ActivityDangkyHoivien.openRegistration(AdvancedActivity.this);
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes every plain file under folder and recurses into subfolders. The folders themselves
     * are left in place. An exception is printed and stops the remaining entries of that folder
     * only; each recursive call has its own try.
     */
    void deleteFilesIn(String folder) {
        for (String dir : new String[]{folder}) {
            try {
                for (File f : FileUtils.listFiles(dir)) {
                    if (f.isFile()) f.delete();
                    else if (f.isDirectory()) deleteFilesIn(f.getAbsolutePath());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the button value 1 runs the cleanup; any other value does nothing. The success toast is
     * shown before deletion starts, so it appears even if some deletes fail.
     */
    void confirmClearTempFiles() {
        AppHelper.showDialogOnUiThread(this, "", getString(R.string.clear_temp_files), getString(R.string.sheet_delete), getString(R.string.cancel), new AppHelper.ButtonCallback() {
            @Override
            public void onButtonClick(int button) {
                if (button == 1) {
                    ToastHelper.showSuccessToast(AdvancedActivity.this, getString(R.string.advanced_delete_tmp_files_success));
                    // Example result: <external storage>/Android/data/<package name>/files/cache.
                    // The package name comes from MainActivity.getInstance(), so that instance
                    // must exist when the button is tapped.
                    String cacheDir = Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.getInstance().getPackageName() + "/files/cache";
                    deleteFilesIn(cacheDir);
                    AppConfig.saveConfigFile();
                }
            }
        });
    }

    void initViews() {
        // A missing key counts as "not disabled". Example: no scoring_disable entry gives disabled
        // = false, so the scoring box starts checked.
        boolean disabled = (AppConfig.getConfigRaw("scoring_disable") != null) ? AppConfig.getConfigBool("scoring_disable") : false;
        scoringEnable = findViewById(R.id.advanced_scoring_enable_toggle);
        scoringEnable.setChecked(!disabled);
        youtubeIframeEnable = findViewById(R.id.advanced_youtubeiframe_enable);
        // Inverted mapping: native YouTube enabled leaves the iframe box unchecked.
        youtubeIframeEnable.setChecked(!AppConfig.isNativeYoutubeEnabled());
        this.findViewById(R.id.advanced_delete_temp_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearTempFiles();
            }
        });

        // These three flags come from the current profile's user and require a loaded profile.
        // They are the same fields that submitAdvancedSettings sends back.
        boolean isShow = AppConfig.getCurrentProfile().user.showSpecialMessage;
        showSpecialGift = findViewById(R.id.checkbox_advanced_show_special_gift);
        showSpecialGift.setChecked(isShow);

        showMessageCmh = findViewById(R.id.checkbox_advanced_show_message_cmh);
        showMessageCmh.setChecked(AppConfig.getCurrentProfile().user.showCmh);
        showMessageCmh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When isVipUser() is false, a tap still toggles the box, but the upgrade dialog
                // then forces it back to checked.
                if (!AppConfig.getCurrentProfile().isVipUser()) {
                    showUpgradeDialog();
                }
            }
        });
        this.findViewById(R.id.advanced_show_message_cmh);

        pushNotiFriendJoinRoom = findViewById(R.id.checkbox_push_noti_friend_join_room);
        pushNotiFriendJoinRoom.setChecked(AppConfig.getCurrentProfile().user.pushJoinRoom);
        // These rows only open other screens and change nothing here.
        this.findViewById(R.id.advanced_private_activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShowHideActivities();
            }
        });
        this.findViewById(R.id.advanced_notification_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationConfig();
            }
        });
    }

    void openShowHideActivities() {
        ShowHideActivitiesActivity.start(this);
    }

    void openNotificationConfig() {
        ShowHideNotificationActivity.start(this);
    }

    /**
     * Stores the inverse under scoring_disable: enabled = true writes NSNumber(false). The config
     * file is saved right away.
     */
    void saveScoringEnabled(boolean enabled) {
        AppHelper.logError("Scoring enable: " + enabled);
        AppConfig.saveConfigValue(new NSNumber(!enabled), "scoring_disable");
        AppConfig.saveConfigFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        // Views must be inflated before initViews looks them up.
        this.initViews();

        this.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.more_advanced));

        // The Done label is shown only on this screen. It is the single path that runs
        // saveSettings.
        TextView doneText = findViewById(R.id.tvDone);
        doneText.setVisibility(View.VISIBLE);
        doneText.setText(getString(R.string.action_done));
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }
}

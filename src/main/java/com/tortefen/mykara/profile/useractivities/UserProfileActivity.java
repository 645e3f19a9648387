/*
 * Opens a user's profile. A launch method stores the user in a static field, writes the
 * showSendPostcard session flag and starts the screen. The screen then refreshes that user's info
 * from the server and afterwards adds the profile fragment. The flag is set back to false on back
 * and on destroy, so a true value does not outlive this screen.
 */
package com.tortefen.mykara.profile.useractivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.avatar2.ProfileFragment;
import v9.AppConfig;
import app.util.ToastHelper;

import app.model2.UserProfile;
import app.model2.ServerApi2;
import app.model2.BaseModel;

public class UserProfileActivity extends BaseActivity {
    /**
     * Shared by all instances and read when the profile fragment is built. The next launch
     * overwrites it.
     */
    static UserProfile profileUser;

    public static void launch(Activity act, UserProfile user) {
        // Without a network the screen is not started and only a toast is shown. launchWithFlag
        // has no such check.
        if (!isNetworkAvailable(act)) {
            ToastHelper.showSuccessToast(act, act.getString(R.string.message_network_error));
            return;
        }
        Intent intent = new Intent(act, UserProfileActivity.class);
        profileUser = user;
        AppConfig.getSessionConfig().putBoolean(false, "showSendPostcard");
        act.startActivity(intent);
    }

    public static void launchWithFlag(Activity act, UserProfile user, final boolean showSendPostcard) {
        Intent intent = new Intent(act, UserProfileActivity.class);
        profileUser = user;
        AppConfig.getSessionConfig().putBoolean(showSendPostcard, "showSendPostcard");

        act.startActivity(intent);
    }

    void showProfileFragment() {
        dismissProgressDialog();
        // Built from the static profileUser, so it shows whichever user the last launch stored.
        final ProfileFragment fragment = ProfileFragment.newInstance(profileUser);
        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment, "myFragmentTag");
        // The answer may come after the screen stopped; the profile is still added.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        AppConfig.getSessionConfig().putBoolean(false, "showSendPostcard");
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recreated by the system, the saved fragments are not restored: the profile fragment is
        // added again, only from this callback, after the user info refresh.
        super.onCreate(null);
        releaseProgressDialog();

        // The profile fragment is added only when this callback runs. Its item and filter
        // arguments are not used.
        ServerApi2.refreshUserInfo(this, profileUser, new ServerApi2.ItemListCallback3() {
            @Override
            public void onItemList(BaseModel item, String filter) {
                showProfileFragment();
            }
        });
    }

    @Override
    public void onDestroy() {
        AppConfig.getSessionConfig().putBoolean(false, "showSendPostcard");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}

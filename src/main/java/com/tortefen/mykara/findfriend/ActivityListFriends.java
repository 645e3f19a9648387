/*
 * Shows the user's followers or followed accounts in a FriendFinderFragment and opens the profile
 * of an account the fragment reports. The list type travels both as an Intent extra and in a
 * static field. onCreate prefers the extra, falls back to the static value, and maps the result to
 * the fragment mode and the toolbar title.
 */
package com.tortefen.mykara.findfriend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import java.util.Vector;

import app.model2.UserProfile;
import app.friends.AccountsCallback;
import app.friends.FriendFinderFragment;

public class ActivityListFriends extends BaseActivity {

    public static void start(Activity activity, int selmode) {
        Intent starter = new Intent(activity, ActivityListFriends.class);
        // Written both to the extra and to the static field; onCreate reads the extra first.
        starter.putExtra("listType", selmode);
        listType = selmode;
        activity.startActivity(starter);
    }

    FriendFinderFragment friendListFragment;

    static int listType;

    void openFriend(UserProfile account) {
        ActivityFragmentCarrier.showUserProfile(this, account);
    }

    @Override
    public void onBackPressed() {

        // The fragment handles the back press first, and the activity closes only when it returns
        // false.
        if (friendListFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        listType = getIntent().getIntExtra("listType", listType);

        // 0 means followers and any other value means following. The fragment gets mode 102 for
        // followers and mode 100 otherwise.
        String title = listType == 0 ? getString(R.string.followers) : getString(R.string.following);

        setToolbarTitle(title);

        friendListFragment = new FriendFinderFragment();

        friendListFragment.configure(listType == 0 ? 102 : 100,
                new AccountsCallback() {
                    @Override
                    public void onAccountsLoaded(Vector<UserProfile> accounts) {
                        // Only the first reported account is opened, and a null or empty list is
                        // ignored.
                        if (accounts != null && accounts.size() > 0) {
                            openFriend(accounts.firstElement());
                        }
                    }
                }
        );

        if (friendListFragment != null) {
            Fragment newFragment = friendListFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Uses replace rather than add, so a fragment already in the content container is
            // swapped out instead of stacked.
            transaction.replace(android.R.id.content, newFragment, "myFragmentTag");

            transaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

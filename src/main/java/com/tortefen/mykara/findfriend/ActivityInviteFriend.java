/*
 * Lets the user pick friends in a FriendFinderFragment, then acts on the selection according to a
 * static mode. start sets mode 101, which asks for a message and posts the selected Record to the
 * chosen users. startWithCallback sets mode 103, which sends the Record as a postcard, charges
 * diamonds for recipients beyond the free postcard allowance, and then reports the users to the
 * given callback. Mode 104 invites the users to a Room. The item, mode and callback travel from
 * the launchers to onCreate through static fields. Back navigation and a successful message post
 * both clear the item.
 */
package com.tortefen.mykara.findfriend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.assets.purchasediamond.PurchaseDiamondActivity;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;

import app.util.ToastHelper;

import app.model2.BaseModel;
import app.model2.Record;
import app.model2.Postcard;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.friends.AccountsCallback;
import app.friends.FriendFinderFragment;

import app.callbacks.StatusCallback;

import java.util.ArrayList;
import java.util.Vector;

import com.dd.plist.NSNumber;

public class ActivityInviteFriend extends BaseActivity {


    /**
     * Does nothing when AppConfig.checkLevelOrShowDialog returns false. The callback is reset to
     * null so that a caller from an earlier startWithCallback is not notified.
     */
    public static void start(Activity activity, Record selItem) {
        if (!AppConfig.checkLevelOrShowDialog(activity))
            return;

        Intent starter = new Intent(activity, ActivityInviteFriend.class);
        selectedItem = selItem;
        mode = 101;
        selectionCallback = null;

        activity.startActivity(starter);
    }

    /**
     * The callback receives the recipients after a successful send in sendRecord.
     */
    public static void startWithCallback(Activity activity, Record selItem, AccountsCallback callback) {
        if (!AppConfig.checkLevelOrShowDialog(activity))
            return;

        Intent starter = new Intent(activity, ActivityInviteFriend.class);
        selectedItem = selItem;
        mode = 103;
        selectionCallback = callback;

        activity.startActivity(starter);
    }

    FriendFinderFragment friendListFragment;

    private Context activityContext;

    /**
     * Typed as BaseModel so that it can hold either a Record, read through getSelectedItem, or a
     * Room, cast in sendDuetRequest.
     */
    static BaseModel selectedItem;

    /**
     * The selection from mode 101, kept until the message dialog completes and sendWithMessage
     * reads it.
     */
    Vector<UserProfile> selectedFriends;

    /**
     * Converts each selected user's id into an NSNumber list for ServerApi2.postFeatures. The UI
     * work in the reply is posted with runOnUiThread. On success the static item is cleared and
     * the activity finishes; on error it stays open and shows the error.
     */
    void sendWithMessage(String message) {

        releaseProgressDialog();

        Vector<NSNumber> userList = new Vector<>(selectedFriends.size());
        for (UserProfile user : selectedFriends) {
            userList.addElement(new NSNumber(user.getId()));
        }

        ServerApi2.postFeatures(this, userList, getSelectedItem(), message, new ServerApi2.ObjectCallback() {
            @Override
            public void onObject(Object object, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (error == null) {
                            selectedItem = null;
                            ToastHelper.showErrorToast(MainActivity.getInstance(), getString(R.string.message_succeed));
                            finish();
                        } else ToastHelper.showErrorToast(MainActivity.getInstance(), error);
                    }
                });
            }
        });
    }

    /**
     * Copies the selection into an ArrayList for ServerApi.inviteFriendsToRoom, which requires
     * selectedItem to be a Room. On success the activity waits 1500 ms with the toast visible
     * before dismissing the progress dialog and finishing. On error it dismisses the dialog at
     * once and stays open.
     */
    void sendDuetRequest(Vector<UserProfile> accounts) {

        ArrayList<UserProfile> users = new ArrayList<>();
        users.addAll(accounts);

        releaseProgressDialog();

        StatusCallback callback = new StatusCallback() {
            @Override
            public void onStatus(int status, final String error) {
                if (error != null) {
                    dismissProgressDialog();
                    ToastHelper.showSuccessToast(ActivityInviteFriend.this, error);
                } else {
                    ToastHelper.showErrorToast(ActivityInviteFriend.this, getString(R.string.success));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            finish();
                        }
                    }, 1500);
                }
            }
        };

        ServerApi.inviteFriendsToRoom(this, (Room) selectedItem, users, callback);
    }

    /**
     * Returns null when the selected item is not a Record, such as a Room.
     */
    Record getSelectedItem() {
        if (selectedItem instanceof Record) {
            return (Record) selectedItem;
        }
        return null;
    }

    /**
     * Asks for an optional message in a single-line field. Cancel only closes the dialog, and
     * nothing is sent.
     */
    void showMessageDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.duet_message));

        // Set up the input
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.requestFocus();
        alertDialogBuilder.setView(input);

        // Set up the buttons
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String postMessage = input.getText().toString();
                // Empty input is replaced with the default duet message, so the post always
                // carries text.
                if (postMessage.length() == 0) {
                    postMessage = getString(R.string.duet_message_default);
                }
                sendWithMessage(postMessage);
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // create dialog box
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Requests a visible soft keyboard so the focused field can be typed into at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * The values 101, 103 and 104 choose the action taken on the picked friends. The mode also
     * sets the toolbar title and decides whether onResume refreshes the free count.
     */
    static int mode;

    static AccountsCallback selectionCallback;

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. Only when it does not consume it are the static
        // hand-off fields cleared and the activity closed.
        if (friendListFragment.handleBackPressed())
            return;

        selectedItem = null;
        selectionCallback = null;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        activityContext = this;

        String title = getString(R.string.duet_select_friend_short);
        if (mode == 103) {
            title = getString(R.string.choose_a_friend);
        }

        setToolbarTitle(title);

        friendListFragment = new FriendFinderFragment();

        // The fragment is configured with the same mode and reports the chosen accounts back here,
        // where the mode picks the action.
        friendListFragment.configure(mode,
                new AccountsCallback() {
                    @Override
                    public void onAccountsLoaded(Vector<UserProfile> accounts) {
                        if (mode == 101) {
                            selectedFriends = accounts;
                            // In mode 101 an empty selection only shows a hint and keeps the
                            // picker open.
                            if (selectedFriends.size() == 0) {
                                ToastHelper.showSuccessToast(ActivityInviteFriend.this, getString(R.string.duet_not_select_friend));
                                return;
                            }
                            showMessageDialog();
                        } else if (mode == 103) {

                            confirmSend(accounts);
                        } else if (mode == 104) {
                            sendDuetRequest(accounts);
                        }
                    }
                }
        );

        if (friendListFragment != null) {
            Fragment newFragment = friendListFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(android.R.id.content, newFragment, "myFragmentTag");

            transaction.commit();
        }
    }

    /**
     * Posts a Postcard with feature type 18 that carries the recipients, the selected Record and
     * the current user as sender. On success it finishes and then hands the recipients to
     * selectionCallback, as set by startWithCallback. On error it only shows the error and stays
     * open.
     */
    private void sendRecord(final Vector<UserProfile> users) {

        releaseProgressDialog();

        Postcard postcard = new Postcard();
        postcard.recipients = users;
        postcard.record = getSelectedItem();
        postcard.sender = AppConfig.getCurrentProfile().user;

        ServerApi2.sendPostObject(
                (Activity) activityContext, AppConfig.getCurrentProfile(),
                18, postcard, new ServerApi2.ActionCallback2() {
                    @Override
                    public void onActionDone(SessionManager session, int featureType, BaseModel result, String error) {
                        if (error == null) {
                            ToastHelper.showErrorToast(
                                    ActivityInviteFriend.this,
                                    MainActivity.getInstance().getResources().getString(R.string.message_succeed));

                            dismissProgressDialog();
                            finish();

                            selectionCallback.onAccountsLoaded(users);
                        } else {
                            ToastHelper.showSuccessToast(ActivityInviteFriend.this, error);
                            dismissProgressDialog();
                        }
                    }
                }
        );
    }

    private void confirmSend(final Vector<UserProfile> users) {
        // Each recipient not covered by a free postcard costs one diamond. For example, 5 users
        // with 2 free postcards need 3 diamonds: with 3 or more diamonds a confirmation dialog
        // appears, and with fewer the diamond dialog opens. With 2 users and 3 free postcards the
        // count is -1, so the record is sent without asking.
        int requiredCount = users.size() - AppConfig.getCurrentProfile().user.freePostCard;
        if (requiredCount > 0) {
            if (requiredCount <= AppConfig.getCurrentProfile().user.diamonds) {
                // Use alert dialog here
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);

                View dialogView = ((Activity) activityContext).getLayoutInflater().inflate(R.layout.dialog_title, null);
                alertDialogBuilder.setView(dialogView);

                TextView title = dialogView.findViewById(R.id.dialog_title);
                // The format string takes the record's name, the recipient count and the diamonds
                // needed, in that order.
                title.setText(String.format(getString(R.string.send_record_confirm_diamond), getSelectedItem().name, users.size(), requiredCount));
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendRecord(users);
                        dialog.dismiss();
                    }
                });

                androidx.appcompat.app.AlertDialog alert = alertDialogBuilder.create();
                alert.show();

            } else {
                showDiamondDialog(getSelectedItem(), users.size());
            }
        } else {
            sendRecord(users);
        }
    }

    /**
     * Kept as a field so the custom buttons in showDiamondDialog, which are plain views rather
     * than dialog buttons, can dismiss it.
     */
    private androidx.appcompat.app.AlertDialog dialog;

    /**
     * Shown when the user lacks diamonds. Its buttons open the registration screen or the diamond
     * purchase screen, and nothing is sent from here.
     */
    private void showDiamondDialog(Record item, int num) {
        // use alert dialog here
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);

        View dialogView = ((Activity) activityContext).getLayoutInflater().inflate(R.layout.dialog_send_song_diamond, null);
        alertDialogBuilder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        title.setText(String.format(getString(R.string.send_song_diamond), item.name, num));

        View divider = dialogView.findViewById(R.id.divider);
        View upgradeGolden = dialogView.findViewById(R.id.btn_upgrade_golden);
        View purchaseDiamond = dialogView.findViewById(R.id.btn_purchase_diamond);
        View cancel = dialogView.findViewById(R.id.btn_cancel);

        // Users with an active subscription are not offered the upgrade, so that button and its
        // divider are hidden.
        if (AppConfig.getCurrentProfile().user.isSubscriptionActive()) {
            divider.setVisibility(View.GONE);
            upgradeGolden.setVisibility(View.GONE);
        }

        dialog = alertDialogBuilder.create();

        upgradeGolden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                ActivityDangkyHoivien.openRegistration(ActivityInviteFriend.this);
            }
        });

        purchaseDiamond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                Intent starter = new Intent(ActivityInviteFriend.this, PurchaseDiamondActivity.class);
                ActivityInviteFriend.this.startActivity(starter);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In mode 103 the fragment refreshes its free postcard count on every resume. This
        // includes returning from the registration or purchase screens opened by
        // showDiamondDialog.
        if (mode == 103) {
            friendListFragment.updateFreePostCount();
        }
    }
}

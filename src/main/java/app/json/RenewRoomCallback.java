/*
 * Handles the server reply to a room renewal started by RoomEntryManager.renewRoom. Each reply
 * first dismisses the manager's progress dialog. A true result opens a dialog offering the diamond
 * store. A false result posts a ValueHolder on the default EventBus and shows a renewal-succeeded
 * message. An error shows the server message as a toast.
 */
package app.json;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;

import org.greenrobot.eventbus.EventBus;

import app.event.ValueHolder;
import app.model2.ServerApi;

class RenewRoomCallback implements ServerApi.ObjectCallback {

    /**
     * Owner of the shared progress dialog, and the route to the diamond store and toast helpers.
     */
    final RoomEntryManager roomEntryManager;
    final Activity activity;

    RenewRoomCallback(RoomEntryManager roomEntryManager, Activity activity) {
        this.roomEntryManager = roomEntryManager;
        this.activity = activity;
    }

    @Override
    public void onSuccess(int code, Object obj) {

        roomEntryManager.dismissProgress();

        // obj is cast straight to boolean: true means the renewal was refused for lack of
        // diamonds, false means it went through.
        if ((boolean) obj) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dlg_not_enough_diamond_title)
                    .setMessage(R.string.dlg_not_enough_diamond_msg)
                    .setPositiveButton(R.string.earn_diamond, new EarnDiamondListener(this))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            // Posted before the success dialog so EventBus subscribers learn of the renewal at
            // once, whether or not the user closes the dialog.
            EventBus.getDefault().post(new ValueHolder(55, null));

            new AlertDialog.Builder(activity)
                    .setMessage(R.string.liveroom_renew_succeded)
                    .setPositiveButton(R.string.ok, new DismissListener(this))
                    .show();
        }
    }


    @Override
    public void onError(int code, String message) {

        roomEntryManager.dismissProgress();

        roomEntryManager.showToast(activity, message);
    }
}

/*
 * Click handler for the not-enough-diamonds dialog that sends the user to the diamond purchase
 * screen through the manager and activity held by the renewal callback.
 */
package app.json;

import android.content.DialogInterface;

class EarnDiamondListener implements DialogInterface.OnClickListener {
    final RenewRoomCallback renewRoomCallback;

    EarnDiamondListener(RenewRoomCallback renewRoomCallback) {
        this.renewRoomCallback = renewRoomCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Uses the activity captured by RenewRoomCallback, so the store opens from the screen
        // where renewal was requested.
        renewRoomCallback.roomEntryManager.openDiamondStore(renewRoomCallback.activity);
    }
}

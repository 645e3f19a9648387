/*
 * Click handler for the OK button of the room-renewed dialog: it keeps the renewal callback but
 * does nothing on click, so pressing the button only closes the dialog.
 */
package app.json;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final RenewRoomCallback renewRoomCallback;

    DismissListener(RenewRoomCallback renewRoomCallback) {
        this.renewRoomCallback = renewRoomCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

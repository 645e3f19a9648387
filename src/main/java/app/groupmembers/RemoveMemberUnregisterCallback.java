/*
 * Waits for the kicked-status lookup that follows a removal and, whatever code or message arrives,
 * runs SuccessRunnable on the fragment activity's UI thread.
 */
package app.groupmembers;

import app.callbacks.StatusCallback;
class RemoveMemberUnregisterCallback implements StatusCallback {
    final RemoveMemberCallback removeCallback;

    RemoveMemberUnregisterCallback(RemoveMemberCallback removeCallback) {
        this.removeCallback = removeCallback;
    }

    @Override
    public void onStatus(int responseCode, final String message) {
        removeCallback.fragment.activity.runOnUiThread(new SuccessRunnable(this));
    }
}

/*
 * Finishes a member removal on the UI thread: it hides the spinner, redraws the tabs and lists
 * from the already trimmed members list, shows a success toast, and sends notice 14 through the
 * fragment's notifier.
 */
package app.groupmembers;

import com.tortefen.mykara.R;

import app.util.ToastHelper;

class SuccessRunnable implements Runnable {
    final RemoveMemberUnregisterCallback unregisterCallback;

    SuccessRunnable(RemoveMemberUnregisterCallback unregisterCallback) {
        this.unregisterCallback = unregisterCallback;
    }

    @Override
    public void run() {
        try {
            unregisterCallback.removeCallback.fragment.hideLoading();
            unregisterCallback.removeCallback.fragment.refreshViews();
            ToastHelper.showSuccessToast(unregisterCallback.removeCallback.fragment.activity, unregisterCallback.removeCallback.fragment.getString(R.string.success));
            // notice 14: member kicked from the group
            unregisterCallback.removeCallback.fragment.notifier.sendNotice(unregisterCallback.removeCallback.member.username, 14, null);
        } catch (Throwable e) {
            // If any step throws, for example getString once the fragment is detached, the spinner
            // is still hidden and the error is only printed.
            unregisterCallback.removeCallback.fragment.hideLoading();
            e.printStackTrace();
        }
    }
}

/*
 * Runs on the handler thread after a profile refresh. It shows the error as a toast if there is
 * one, otherwise opens the profile stored in the callback; any throwable is caught and printed.
 */
package app.banner;

import app.util.ToastHelper;

import com.tortefen.mykara.profile.useractivities.UserProfileActivity;

class UserProfileOpenRunnable implements Runnable {
    final UserProfileOpenCallback callback;
    final String error;

    UserProfileOpenRunnable(UserProfileOpenCallback cb, String e) {
        callback = cb;
        error = e;
    }

    @Override
    public void run() {
        try {
            if(error != null) {
                ToastHelper.showSuccessToast(callback.activity, error);
                return;
            }
            UserProfileActivity.launch(callback.activity, callback.item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

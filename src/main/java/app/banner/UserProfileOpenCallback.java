/*
 * Receives the result of a user-profile refresh and posts a UserProfileOpenRunnable to the stored
 * handler, so the toast or profile screen opens on that handler's thread; with no handler, nothing
 * happens.
 */
package app.banner;

import android.app.Activity;
import android.os.Handler;

import app.model2.BaseModel;
import app.model2.ServerApi2;
import app.model2.UserProfile;

class UserProfileOpenCallback implements ServerApi2.ItemListCallback3 {
    final Handler handler;
    final Activity activity;
    final UserProfile item;

    UserProfileOpenCallback(Handler hl, Activity act, UserProfile profile) {
        handler = hl;
        activity = act;
        item = profile;
    }

    @Override
    public void onItemList(BaseModel result, String error) {
        if(handler == null)
            return;

        handler.post(new UserProfileOpenRunnable(this, error));
    }
}

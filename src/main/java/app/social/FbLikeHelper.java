package app.social;

import android.app.Activity;

/**
 * Facebook-like helper of the event screen; the screen only creates it for its activity.
 */
public class FbLikeHelper {
    private final Activity activity;

    public FbLikeHelper(Activity activity) {
        this.activity = activity;
    }
}

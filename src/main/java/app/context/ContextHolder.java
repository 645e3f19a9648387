/*
 * Pairs an Android Context with a Config in two final fields, as an ActivityReward.
 */
package app.context;

import android.content.Context;

import reward.ActivityReward;

public final class ContextHolder implements ActivityReward {
    public final Context context;
    public final Config config;

    public ContextHolder(Context context, Config config) {
        this.context = context;
        this.config = config;
    }
}

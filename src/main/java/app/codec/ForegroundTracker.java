package app.codec;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import v9.AppConfig;

/**
 * Activity lifecycle callbacks registered by the Application; they keep AppConfig.isForeground
 * true while one of the app's activities is resumed. Subclasses override what they need.
 */
public abstract class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppConfig.isForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppConfig.isForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Adapts Crashlytics' event-logger interface to a Firebase AnalyticsConnector, so that each event
 * Crashlytics logs is forwarded with its name and parameters under the fixed origin "clx".
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

public class FirebaseEventBridge implements AnalyticsEventLogger {
    private final AnalyticsConnector analytics;

    public FirebaseEventBridge(AnalyticsConnector analytics) {
        this.analytics = analytics;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        this.analytics.logEvent("clx", name, params);
    }
}

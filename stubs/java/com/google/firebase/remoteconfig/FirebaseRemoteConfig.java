// Stand-in for Firebase Remote Config (not served): no remote values, so reads give the defaults the app sets.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(values);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /**
     * Always false, because nothing is fetched; in Firebase it is true when fetched values were
     * newly activated.
     */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        final Object v;
        synchronized (defaults) {
            v = defaults.get(key);
        }
        return new FirebaseRemoteConfigValue() {
            public long asLong() {
                if (v instanceof Number) return ((Number) v).longValue();
                if (v != null) {
                    try {
                        return Long.parseLong(v.toString().trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                return DEFAULT_VALUE_FOR_LONG;
            }

            public int getSource() {
                return v == null ? VALUE_SOURCE_STATIC : VALUE_SOURCE_DEFAULT;
            }
        };
    }
}

// Stand-in for Firebase Remote Config's value (not served): a value read from the defaults the app sets, or none.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    long asLong();

    int getSource();
}

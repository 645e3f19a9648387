// Stand-in for Firebase Realtime Database (not served): writes kept until the client goes offline.
package com.google.firebase.database;

import java.util.Map;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setValue(Object value) {
        ref.db.addDisconnectWrite(ref.path, value, false);
    }

    public void updateChildren(Map<String, Object> update) {
        ref.db.addDisconnectWrite(ref.path, update, true);
    }

    public void removeValue() {
        ref.db.addDisconnectWrite(ref.path, null, false);
    }

    public void cancel() {
        ref.db.cancelDisconnectWrites(ref.path);
    }
}

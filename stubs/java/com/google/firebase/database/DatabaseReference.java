// Stand-in for Firebase Realtime Database (not served): a location in the shared in-memory tree, the members the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, Collections.unmodifiableList(new ArrayList<>(path)));
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            for (char c : new char[]{'.', '#', '$', '[', ']'}) {
                if (s.indexOf(c) >= 0) throw new DatabaseException("Invalid Firebase Database path: " + path);
            }
            out.add(s);
        }
        return out;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> p = new ArrayList<>(path);
        p.addAll(split(pathString));
        return new DatabaseReference(db, p);
    }

    public DatabaseReference push() {
        return child(db.nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(db, new ArrayList<>());
    }

    public FirebaseDatabase getDatabase() {
        return db;
    }

    /**
     * Returns nothing here, while the Firebase SDK's setValue, updateChildren and removeValue
     * without a listener return a Task<Void>.
     */
    public void setValue(Object value) {
        db.write(this, value, false, false, null, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(this, value, false, false, null, listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        db.write(this, value, false, true, priority, listener);
    }

    public void setPriority(Object priority) {
        db.setPriority(this, priority, null);
    }

    public void updateChildren(Map<String, Object> update) {
        db.write(this, update, true, false, null, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        db.write(this, update, true, false, null, listener);
    }

    public void removeValue() {
        db.write(this, null, false, false, null, null);
    }

    public void removeValue(CompletionListener listener) {
        db.write(this, null, false, false, null, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path) && ((DatabaseReference) o).db == db;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "mem://database/" + String.join("/", path);
    }
}

// Stand-in for Firebase Realtime Database (not served): one in-memory database tree per run, shared by every user of that run.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Node root = new Node();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> disconnectWrites = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastRandChars = new int[12];
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    /**
     * Empty body, since there is no connection to restore here; Firebase reconnects a client that
     * went offline.
     */
    public void goOnline() {
    }

    /** Runs the writes kept with onDisconnect(), as the server does when the client drops. */
    public void goOffline() {
        List<Object[]> writes;
        synchronized (this) {
            writes = new ArrayList<>(disconnectWrites);
            disconnectWrites.clear();
        }
        for (Object[] w : writes) {
            write((DatabaseReference) w[0], w[1], (Boolean) w[2], false, null, null);
        }
    }

    /**
     * For the test host: the app's process ended and a new one starts. The old client's listeners
     * go with its connection, and the server runs its onDisconnect writes; the data stays.
     */
    public void clientProcessEnded() {
        synchronized (this) {
            for (Registration r : registrations) r.active = false;
            registrations.clear();
        }
        goOffline();
    }

    synchronized void addDisconnectWrite(List<String> path, Object value, boolean merge) {
        disconnectWrites.add(new Object[]{new DatabaseReference(this, path), value, merge});
    }

    synchronized void cancelDisconnectWrites(List<String> path) {
        for (Iterator<Object[]> it = disconnectWrites.iterator(); it.hasNext(); ) {
            List<String> p = ((DatabaseReference) it.next()[0]).path;
            if (p.size() >= path.size() && p.subList(0, path.size()).equals(path)) it.remove();
        }
    }

    /** Firebase's push id: 8 chars of time then 12 random chars, increasing within the same millisecond. */
    synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean duplicateTime = now == lastPushTime;
        lastPushTime = now;
        char[] timeChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now = now / 64;
        }
        StringBuilder id = new StringBuilder(new String(timeChars));
        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) lastRandChars[i] = random.nextInt(64);
        } else {
            int i;
            for (i = 11; i >= 0 && lastRandChars[i] == 63; i--) lastRandChars[i] = 0;
            if (i >= 0) lastRandChars[i]++;
        }
        for (int i = 0; i < 12; i++) id.append(PUSH_CHARS.charAt(lastRandChars[i]));
        return id.toString();
    }

    // ---- writes ----

    void write(DatabaseReference ref, Object value, boolean merge, boolean withPriority, Object priority, DatabaseReference.CompletionListener listener) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Node newRoot = root.copy();
            if (merge) {
                if (value != null) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        List<String> p = new ArrayList<>(ref.path);
                        p.addAll(DatabaseReference.split(String.valueOf(e.getKey())));
                        newRoot = put(newRoot, p, Node.fromValue(e.getValue()), false, null);
                    }
                }
            } else {
                newRoot = put(newRoot, ref.path, Node.fromValue(value), withPriority, priority);
            }
            root = newRoot;
            collectEvents(events);
        }
        post(events);
        // The completion listener always gets a null error here, because no write is ever refused;
        // Firebase passes a DatabaseError when the server rejects the write, for example under its
        // security rules.
        if (listener != null) post(Collections.singletonList(() -> listener.onComplete(null, ref)));
    }

    void setPriority(DatabaseReference ref, Object priority, DatabaseReference.CompletionListener listener) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Node newRoot = root.copy();
            Node n = newRoot;
            for (String k : ref.path) {
                n = n == null ? null : n.child(k);
            }
            if (n != null && !n.isEmpty()) {
                n.priority = priority == null ? null : Node.normalize(priority);
                root = newRoot;
                collectEvents(events);
            }
        }
        post(events);
        if (listener != null) post(Collections.singletonList(() -> listener.onComplete(null, ref)));
    }

    /** Places node at path in the tree (already a private copy) and prunes nodes left empty. */
    private static Node put(Node tree, List<String> path, Node node, boolean withPriority, Object priority) {
        if (withPriority && !node.isEmpty()) node.priority = priority == null ? null : Node.normalize(priority);
        if (path.isEmpty()) return node;
        List<Node> chain = new ArrayList<>();
        Node n = tree;
        chain.add(n);
        for (int i = 0; i < path.size() - 1; i++) {
            Node c = n.child(path.get(i));
            if (c == null || c.value != null) {
                c = new Node();
                if (n.children == null) n.children = new HashMap<>();
                n.value = null;
                n.children.put(path.get(i), c);
            }
            n = c;
            chain.add(n);
        }
        if (n.children == null) n.children = new HashMap<>();
        n.value = null;
        String last = path.get(path.size() - 1);
        if (node.isEmpty()) n.children.remove(last);
        else n.children.put(last, node);
        for (int i = chain.size() - 1; i > 0; i--) {
            if (chain.get(i).isEmpty()) chain.get(i - 1).children.remove(path.get(i - 1));
        }
        return tree;
    }

    // ---- listeners ----

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Node last;
        boolean active = true;

        Registration(Query query, ValueEventListener v, ChildEventListener c) {
            this.query = query;
            this.valueListener = v;
            this.childListener = c;
        }
    }

    /**
     * No listener ever gets onCancelled here; Firebase calls it when the server refuses or drops
     * the listen, for example for missing read permission.
     */
    void register(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Registration r = new Registration(query, valueListener, childListener);
            Node view = query.view(root);
            if (valueListener != null) {
                if (once) r.active = false;
                events.add(valueEvent(r, view));
            } else {
                childEvents(r, new Node(), view, events);
            }
            r.last = view;
            if (!once) registrations.add(r);
        }
        post(events);
    }

    synchronized void unregister(Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.valueListener == listener || r.childListener == listener) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void collectEvents(List<Runnable> events) {
        for (Registration r : registrations) {
            Node view = r.query.view(root);
            if (view.equals(r.last)) continue;
            if (r.valueListener != null) {
                events.add(valueEvent(r, view));
            } else {
                childEvents(r, r.last, view, events);
            }
            r.last = view;
        }
    }

    private Runnable valueEvent(Registration r, Node view) {
        DataSnapshot snap = new DataSnapshot(r.query.getRef(), view, r.query.orderBy);
        if (r.active) return () -> {
            if (r.active) r.valueListener.onDataChange(snap);
        };
        return () -> r.valueListener.onDataChange(snap);
    }

    private void childEvents(Registration r, Node before, Node after, List<Runnable> events) {
        DatabaseReference ref = r.query.getRef();
        List<String> oldKeys = sortedKeys(r.query, before);
        List<String> newKeys = sortedKeys(r.query, after);
        for (String k : oldKeys) {
            if (!newKeys.contains(k)) {
                DataSnapshot s = new DataSnapshot(ref.child(k), before.child(k), Query.BY_KEY);
                events.add(() -> {
                    if (r.active) r.childListener.onChildRemoved(s);
                });
            }
        }
        List<String> oldCommon = new ArrayList<>(oldKeys);
        oldCommon.retainAll(newKeys);
        List<String> newCommon = new ArrayList<>(newKeys);
        newCommon.retainAll(oldKeys);
        for (int i = 0; i < newKeys.size(); i++) {
            String k = newKeys.get(i);
            String prev = i == 0 ? null : newKeys.get(i - 1);
            DataSnapshot s = new DataSnapshot(ref.child(k), after.child(k), Query.BY_KEY);
            if (!oldKeys.contains(k)) {
                events.add(() -> {
                    if (r.active) r.childListener.onChildAdded(s, prev);
                });
            } else if (!after.child(k).equals(before.child(k))) {
                events.add(() -> {
                    if (r.active) r.childListener.onChildChanged(s, prev);
                });
                if (oldCommon.indexOf(k) != newCommon.indexOf(k)) {
                    events.add(() -> {
                        if (r.active) r.childListener.onChildMoved(s, prev);
                    });
                }
            }
        }
    }

    private static List<String> sortedKeys(Query q, Node n) {
        List<String> keys = new ArrayList<>();
        if (n == null || n.children == null) return keys;
        List<Map.Entry<String, Node>> entries = new ArrayList<>(n.children.entrySet());
        Collections.sort(entries, q.comparator());
        for (Map.Entry<String, Node> e : entries) keys.add(e.getKey());
        return keys;
    }

    /** Callbacks run on the main thread, after the call that caused them, as Firebase delivers them. */
    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        Looper main = Looper.getMainLooper();
        // With no main looper, as on a plain JVM test host, callbacks run at once on the calling
        // thread, before write or register returns; Firebase always delivers them later on the
        // main thread.
        if (main == null) {
            for (Runnable r : events) r.run();
            return;
        }
        Handler handler = new Handler(main);
        for (Runnable r : events) handler.post(r);
    }
}

// Stand-in for Firebase Realtime Database (not served): a location read with ordering and limits, the members the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    static final int BY_KEY = 0, BY_PRIORITY = 1, BY_VALUE = 2;

    final FirebaseDatabase db;
    final List<String> path;
    int orderBy = BY_KEY;
    boolean filtered;
    Object startValue;
    boolean hasStart;
    int limitFirst;
    int limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.filtered = filtered;
        q.startValue = startValue;
        q.hasStart = hasStart;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * A second orderBy call simply replaces the first here; Firebase throws
     * IllegalArgumentException when the query already has an ordering.
     */
    public Query orderByKey() {
        Query q = copy();
        q.orderBy = BY_KEY;
        q.filtered = true;
        return q;
    }

    public Query orderByPriority() {
        Query q = copy();
        q.orderBy = BY_PRIORITY;
        q.filtered = true;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.orderBy = BY_VALUE;
        q.filtered = true;
        return q;
    }

    /**
     * A limit set earlier is kept, and view applies both limits in turn; Firebase throws
     * IllegalArgumentException when the query already has a limit.
     */
    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        Query q = copy();
        q.limitLast = limit;
        q.filtered = true;
        return q;
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        Query q = copy();
        q.limitFirst = limit;
        q.filtered = true;
        return q;
    }

    /**
     * A second startAt replaces the first here, where Firebase throws because a start point was
     * already set.
     */
    public Query startAt(String value) {
        Query q = copy();
        q.startValue = value;
        q.hasStart = true;
        q.filtered = true;
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.startValue = Node.normalize(value);
        q.hasStart = true;
        q.filtered = true;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    // ---- reading ----

    Comparator<Map.Entry<String, Node>> comparator() {
        return (a, b) -> compareEntries(orderBy, a.getKey(), a.getValue(), b.getKey(), b.getValue());
    }

    /** The data this query sees: the node at its path, its children filtered when it has a window. */
    Node view(Node root) {
        Node node = root;
        for (String k : path) {
            node = node == null ? null : node.child(k);
        }
        if (node == null) return new Node();
        if (!filtered || node.children == null) return node.copy();
        List<Map.Entry<String, Node>> entries = new ArrayList<>(node.children.entrySet());
        Collections.sort(entries, comparator());
        List<Map.Entry<String, Node>> kept = new ArrayList<>();
        for (Map.Entry<String, Node> e : entries) {
            if (hasStart && compareIndex(e.getKey(), e.getValue(), startValue) < 0) continue;
            kept.add(e);
        }
        if (limitFirst > 0 && kept.size() > limitFirst) kept = kept.subList(0, limitFirst);
        if (limitLast > 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        Node v = new Node();
        v.priority = node.priority;
        v.children = new HashMap<>();
        for (Map.Entry<String, Node> e : kept) v.children.put(e.getKey(), e.getValue().copy());
        return v;
    }

    private int compareIndex(String key, Node node, Object start) {
        switch (orderBy) {
            case BY_PRIORITY:
                return compareLeaves(node.priority, start);
            case BY_VALUE:
                return compareLeaves(indexValue(node), start);
            default:
                return compareKeys(key, String.valueOf(start));
        }
    }

    static int compareEntries(int orderBy, String ka, Node a, String kb, Node b) {
        int c = 0;
        if (orderBy == BY_PRIORITY) {
            c = compareLeaves(a.priority, b.priority);
        } else if (orderBy == BY_VALUE) {
            c = compareLeaves(indexValue(a), indexValue(b));
        }
        return c != 0 ? c : compareKeys(ka, kb);
    }

    private static Object indexValue(Node n) {
        return n.value != null ? n.value : (n.isEmpty() ? null : n);
    }

    /** null, false, true, numbers, strings, objects (objects compare equal). */
    static int compareLeaves(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return ((Boolean) o) ? 2 : 1;
        if (o instanceof Number) return 3;
        if (o instanceof String) return 4;
        return 5;
    }

    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String s) {
        try {
            if (s.length() > 1 && (s.startsWith("0") || s.startsWith("-0"))) return null;
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

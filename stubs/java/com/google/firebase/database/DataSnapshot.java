// Stand-in for Firebase Realtime Database (not served): an immutable copy of the data at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Node node;
    private final int orderBy;

    DataSnapshot(DatabaseReference ref, Node node, int orderBy) {
        this.ref = ref;
        this.node = node == null ? new Node() : node;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return !node.isEmpty();
    }

    public Object getValue() {
        return node.export();
    }

    public Object getPriority() {
        return node.priority;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Node n = node;
        for (String k : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            n = n == null ? null : n.child(k);
        }
        return new DataSnapshot(childRef, n == null ? new Node() : n, Query.BY_KEY);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node.children != null && !node.children.isEmpty();
    }

    public long getChildrenCount() {
        return node.children == null ? 0 : node.children.size();
    }

    /** The children in the order of the query that produced this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (node.children == null) return list;
        List<Map.Entry<String, Node>> entries = new ArrayList<>(node.children.entrySet());
        Collections.sort(entries, (a, b) -> Query.compareEntries(orderBy, a.getKey(), a.getValue(), b.getKey(), b.getValue()));
        for (Map.Entry<String, Node> e : entries) {
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), Query.BY_KEY));
        }
        return list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}

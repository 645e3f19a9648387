// Stand-in for Firebase Realtime Database (not served): one node of the in-memory database tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Node {
    Object value;                 // leaf value: String, Long, Double or Boolean
    Map<String, Node> children;   // inner node
    Object priority;

    boolean isEmpty() {
        return value == null && (children == null || children.isEmpty());
    }

    Node child(String key) {
        return children == null ? null : children.get(key);
    }

    /** The plain Java value Firebase hands out: a leaf, a HashMap of children, or null. */
    Object export() {
        if (value != null) return value;
        if (children == null || children.isEmpty()) return null;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Node> e : children.entrySet()) {
            Object v = e.getValue().export();
            if (v != null) map.put(e.getKey(), v);
        }
        return map;
    }

    Node copy() {
        Node n = new Node();
        n.value = value;
        n.priority = priority;
        if (children != null) {
            n.children = new HashMap<>();
            for (Map.Entry<String, Node> e : children.entrySet()) n.children.put(e.getKey(), e.getValue().copy());
        }
        return n;
    }

    static Node fromValue(Object v) {
        Node n = new Node();
        if (v == null || v == org.json.JSONObject.NULL) return n;
        if (v instanceof org.json.JSONObject) {
            Map<String, Object> map = new HashMap<>();
            org.json.JSONObject json = (org.json.JSONObject) v;
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json.opt(key));
            }
            return fromValue(map);
        }
        if (v instanceof org.json.JSONArray) {
            List<Object> list = new ArrayList<>();
            org.json.JSONArray array = (org.json.JSONArray) v;
            for (int i = 0; i < array.length(); i++) list.add(array.opt(i));
            return fromValue(list);
        }
        if (v instanceof Map) {
            n.children = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (".priority".equals(key)) {
                    n.priority = normalize(e.getValue());
                    continue;
                }
                Node c = fromValue(e.getValue());
                if (!c.isEmpty()) n.children.put(key, c);
            }
        } else if (v instanceof List) {
            n.children = new HashMap<>();
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                Node c = fromValue(list.get(i));
                if (!c.isEmpty()) n.children.put(String.valueOf(i), c);
            }
        } else if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) v) list.add(o);
            return fromValue(list);
        } else {
            n.value = normalize(v);
        }
        return n;
    }

    /** Numbers come back as Long when whole, else Double; other leaves as they are. */
    static Object normalize(Object v) {
        if (v instanceof Number) {
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) return (long) d;
                return d;
            }
            return ((Number) v).longValue();
        }
        if (v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Character) return String.valueOf(v);
        // Any other class fails here, unlike Firebase, which writes a plain Java object by mapping
        // its public getters and fields to children.
        throw new DatabaseException("Failed to parse value of type " + v.getClass().getName());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Node)) return false;
        Node n = (Node) o;
        Map<String, Node> a = children == null ? new HashMap<>() : children;
        Map<String, Node> b = n.children == null ? new HashMap<>() : n.children;
        return Objects.equals(value, n.value) && Objects.equals(priority, n.priority) && a.equals(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, priority);
    }
}

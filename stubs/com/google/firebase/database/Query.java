/*
 * Stand-in for com.google.firebase.database.Query (see FirebaseDatabase): a location, optionally
 * ordered by a child, that listeners attach to.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final List<String> orderBy;

    Query(FirebaseDatabase db, List<String> path, List<String> orderBy) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, FirebaseDatabase.split(path));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        return db.listen(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        return db.listen(this, listener, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener, true);
    }

    /** The children of value in query order: by key, or by the ordering child, then by key. */
    List<Map.Entry<String, Object>> sort(Object value) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (value instanceof Map) children.addAll(((Map<String, Object>) value).entrySet());
        children.sort((a, b) -> {
            int c = orderBy == null ? 0 : compare(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        return children;
    }

    /** Whether a child's new value may move it: its order value changed. */
    boolean reorders(Object before, Object after) {
        return orderBy != null && compare(orderValue(before), orderValue(after)) != 0;
    }

    private Object orderValue(Object child) {
        for (String key : orderBy) child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        return child;
    }

    // Missing values first, then false, true, numbers, strings and objects.
    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }
}

/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which no
 * registry here serves: one in-memory database for the whole process. Writes apply at once and
 * return a finished Task; listeners hear of them on the main thread, as the real client's do.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    // Push keys sort in the order they were made: their characters ascend in ASCII.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private final SecureRandom random = new SecureRandom();
    private final List<Registration> registrations = new ArrayList<>();
    // Null or a map that is never changed once stored: a write copies the maps on its path.
    private Object root;
    private long lastPush;
    private int pushSeq;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    /** Writes each value at base plus its key's relative path ("" for base); null deletes. */
    synchronized Task<Void> write(List<String> base, Map<String, Object> values) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(e.getKey()));
            root = put(root, path, 0, normalize(e.getValue(), now));
        }
        for (Registration r : registrations) r.refresh();
        return Tasks.forResult(null);
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        HashMap<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Maps and objects become HashMaps without empty or null children, whole numbers Longs. */
    private static Object normalize(Object value, long now) {
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value)) return now;
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Any other object is stored as its bean properties, as the real client maps it.
        HashMap<String, Object> bean = new HashMap<>();
        for (Method getter : value.getClass().getMethods())
            if (getter.getName().matches("get[A-Z].*") && getter.getParameterCount() == 0 && getter.getDeclaringClass() != Object.class) {
                try {
                    bean.put(Character.toLowerCase(getter.getName().charAt(3)) + getter.getName().substring(4), getter.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Cannot read " + getter);
                }
            }
        return normalize(bean, now);
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) map.put(e.getKey(), copy(e.getValue()));
        return map;
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushSeq = now == lastPush ? pushSeq + 1 : 0;
        lastPush = now;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) (now >>> (6 * i)) & 63));
        for (int i = 3; i >= 0; i--) key.append(PUSH_CHARS.charAt((pushSeq >>> (6 * i)) & 63));
        for (int i = 0; i < 8; i++) key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        return key.toString();
    }

    synchronized <T> T listen(Query query, T listener, boolean value) {
        Registration r = new Registration(query, listener, value);
        registrations.add(r);
        r.refresh();
        return listener;
    }

    synchronized void unlisten(Query query, Object listener, boolean value) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.value == value && r.query.path.equals(query.path)) {
                r.removed = true;
                it.remove();
            }
        }
    }

    /** One listener on one query; it remembers the value it was last told of. */
    private final class Registration {
        final Query query;
        final Object listener;
        final boolean value;
        volatile boolean removed;
        boolean told;
        Object last;

        Registration(Query query, Object listener, boolean value) {
            this.query = query;
            this.listener = listener;
            this.value = value;
        }

        void refresh() {
            Object now = get(query.path);
            if (told && Objects.equals(now, last)) return;
            List<Runnable> events = new ArrayList<>();
            if (value) {
                DataSnapshot snapshot = new DataSnapshot(query.getRef(), now);
                events.add(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            } else {
                childEvents((ChildEventListener) listener, now, events);
            }
            told = true;
            last = now;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Runnable event : events) if (!removed) event.run();
            });
        }

        /**
         * Walks the new order from the top, so that each event's previous child name is right for
         * a reader that has applied the events before it. Children whose order value is unchanged
         * keep their order among themselves, so only added and reordered ones need placing.
         */
        private void childEvents(ChildEventListener l, Object now, List<Runnable> events) {
            Map<?, ?> before = last instanceof Map ? (Map<?, ?>) last : new HashMap<>();
            Map<?, ?> after = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
            for (Map.Entry<String, Object> e : query.sort(last)) {
                DataSnapshot gone = snapshot(e.getKey(), e.getValue());
                if (!after.containsKey(e.getKey())) events.add(() -> l.onChildRemoved(gone));
            }
            String previous = null;
            for (Map.Entry<String, Object> e : query.sort(now)) {
                String prev = previous;
                Object old = before.get(e.getKey());
                DataSnapshot snapshot = snapshot(e.getKey(), e.getValue());
                if (old == null) events.add(() -> l.onChildAdded(snapshot, prev));
                else {
                    if (query.reorders(old, e.getValue())) events.add(() -> l.onChildMoved(snapshot, prev));
                    if (!old.equals(e.getValue())) events.add(() -> l.onChildChanged(snapshot, prev));
                }
                previous = e.getKey();
            }
        }

        private DataSnapshot snapshot(String key, Object value) {
            return new DataSnapshot(query.getRef().child(key), value);
        }
    }
}

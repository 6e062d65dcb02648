// Stand-in for Firebase Realtime Database's FirebaseDatabase: a small in-memory replacement
// written for this project, not the real library. One tree per process, no server: setValue
// stores a value and the child listeners of every node whose direct children changed are told,
// synchronously, in order (events raised while events are delivered are queued behind them).
package com.google.firebase.database;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Stored values: null, TreeMap (never empty), ArrayList, String, Number, Boolean; never mutated once stored. */
    private Object root;
    private final Map<String, List<ChildEventListener>> listeners = new HashMap<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private boolean delivering;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // ---- the tree ----

    void set(List<String> path, Object value) {
        synchronized (this) {
            Map<String, Map<String, Object>> before = new HashMap<>();
            for (String key : listeners.keySet())
                before.put(key, children(valueAt(key)));
            root = setAt(root, path, 0, convert(value));
            for (Map.Entry<String, List<ChildEventListener>> e : listeners.entrySet())
                queueChanges(e.getKey(), before.get(e.getKey()), children(valueAt(e.getKey())),
                        new ArrayList<>(e.getValue()));
        }
        deliver();
    }

    void addListener(List<String> path, ChildEventListener listener) {
        synchronized (this) {
            String key = String.join("/", path);
            listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
            queueChanges(key, Collections.emptyMap(), children(valueAt(key)),
                    Collections.singletonList(listener));
        }
        deliver();
    }

    synchronized void removeListener(List<String> path, ChildEventListener listener) {
        String key = String.join("/", path);
        List<ChildEventListener> list = listeners.get(key);
        if (list != null) {
            list.removeIf(l -> l == listener);
            if (list.isEmpty())
                listeners.remove(key);
        }
    }

    private synchronized boolean isRegistered(String key, ChildEventListener listener) {
        List<ChildEventListener> list = listeners.get(key);
        return list != null && list.contains(listener);
    }

    private Object valueAt(String key) {
        Object node = root;
        if (key.isEmpty())
            return node;
        for (String part : key.split("/")) {
            Object child = children(node).get(part);
            if (child == null)
                return null;
            node = child;
        }
        return node;
    }

    /** The direct children of a stored value, in key order (a list's children are "0", "1", ...). */
    private static Map<String, Object> children(Object node) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                result.put((String) e.getKey(), e.getValue());
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) != null)
                    result.put(String.valueOf(i), list.get(i));
        }
        return result;
    }

    /** A new tree with value put at path (copy on write); null or an emptied map removes the node. */
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size())
            return value;
        TreeMap<String, Object> map = new TreeMap<>(children(node));
        String part = path.get(index);
        Object child = setAt(map.get(part), path, index + 1, value);
        if (child == null)
            map.remove(part);
        else
            map.put(part, child);
        return map.isEmpty() ? null : map;
    }

    /** Stores values the way the database sees them: maps and lists converted, null entries dropped. */
    private static Object convert(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number)
            return value;
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(e.getValue());
                if (child != null)
                    map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value)
                list.add(convert(item));
            while (!list.isEmpty() && list.get(list.size() - 1) == null)
                list.remove(list.size() - 1);
            return list.isEmpty() ? null : list;
        }
        return String.valueOf(value);
    }

    /** A caller's own copy of a stored value: HashMap for maps, ArrayList for lists. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(copy(item));
            return list;
        }
        return value;
    }

    // ---- events ----

    private void queueChanges(String key, Map<String, Object> before, Map<String, Object> after,
                              List<ChildEventListener> targets) {
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                for (ChildEventListener l : targets)
                    events.add(() -> { if (isRegistered(key, l)) l.onChildRemoved(snapshot); });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String previousName = previous;
            previous = e.getKey();
            boolean added = !before.containsKey(e.getKey());
            if (!added && Objects.equals(before.get(e.getKey()), e.getValue()))
                continue;
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            for (ChildEventListener l : targets) {
                if (added)
                    events.add(() -> { if (isRegistered(key, l)) l.onChildAdded(snapshot, previousName); });
                else
                    events.add(() -> { if (isRegistered(key, l)) l.onChildChanged(snapshot, previousName); });
            }
        }
    }

    /** Runs queued events in order; a call made while they run leaves its events to that run. */
    private void deliver() {
        synchronized (this) {
            if (delivering)
                return;
            delivering = true;
        }
        try {
            while (true) {
                Runnable event;
                synchronized (this) {
                    event = events.poll();
                    if (event == null) {
                        delivering = false;
                        return;
                    }
                }
                event.run();
            }
        } catch (RuntimeException | Error e) {
            synchronized (this) {
                delivering = false;
            }
            throw e;
        }
    }
}

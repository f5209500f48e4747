/*
 * Stand-in for Firebase Realtime Database (not served here): a path in the in-memory tree. Values
 * are stored as Firebase stores them (beans as maps of their getters, leaving out @Exclude ones),
 * and results are delivered later on the main thread, as Firebase delivers them. With
 * -Ddatabase.rules=read-only the rules refuse every write, and its task fails as Firebase fails it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> segments = new ArrayList<>(Arrays.asList(path));
        for (String s : pathString.split("/")) if (!s.isEmpty()) segments.add(s);
        return new DatabaseReference(database, segments.toArray(new String[0]));
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        if ("read-only".equals(System.getProperty("database.rules"))) {
            MAIN.post(() -> done.setException(new Exception("Firebase Database error: Permission denied")));
            return done.getTask();
        }
        Object stored = toStored(value);
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.length - 1; i++) node = childMap(node, path[i]);
            if (stored == null) node.remove(path[path.length - 1]);
            else node.put(path[path.length - 1], stored);
        }
        MAIN.post(() -> done.setResult(null));
        return done.getTask();
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value;
        synchronized (database) {
            value = database.root;
            for (String segment : path) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(segment) : null;
            }
        }
        DataSnapshot snapshot = new DataSnapshot(value);
        // Only onDataChange is ever called here; Firebase calls onCancelled when a read is
        // refused.
        MAIN.post(() -> listener.onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childMap(Map<String, Object> node, String key) {
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            child = new LinkedHashMap<String, Object>();
            node.put(key, child);
        }
        return (Map<String, Object>) child;
    }

    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            return map;
        }
        // Only public getters and boolean is-methods become keys here, so public fields are left
        // out and a List is stored as a map of its getters; Firebase also writes public fields and
        // keeps a List as a list.
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                    || m.isAnnotationPresent(Exclude.class)) continue;
            String key;
            if (name.startsWith("get") && name.length() > 3) key = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) key = name.substring(2);
            else continue;
            try {
                map.put(Character.toLowerCase(key.charAt(0)) + key.substring(1), toStored(m.invoke(value)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}

/*
 * Stand-in for Firebase Realtime Database (not served here): the value read at a path, mapped
 * onto a bean through its setters as Firebase does.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Map)) {
            throw new IllegalStateException("Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if (!name.startsWith("set") || name.length() < 4 || m.getParameterCount() != 1) continue;
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                Object v = ((Map<?, ?>) value).get(key);
                // Only setters that already match the value's type run, so primitive setters and
                // public fields stay unset; Firebase converts such values and fills both.
                if (v != null && m.getParameterTypes()[0].isInstance(v)) m.invoke(bean, v);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't convert to " + type.getName(), e);
        }
    }
}

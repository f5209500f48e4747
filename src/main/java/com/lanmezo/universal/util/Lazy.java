package com.lanmezo.universal.util;

/**
 * A value made by init() on the first get(); set() replaces it (and counts as made).
 */
public abstract class Lazy<T> {

    private boolean initialized;
    private T value;

    protected abstract T init();

    public synchronized T get() {
        if (!initialized) {
            value = init();
            initialized = true;
        }
        return value;
    }

    public synchronized void set(T value) {
        this.value = value;
        initialized = true;
    }
}

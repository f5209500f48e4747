/*
 * Both fields are public and written in place, so one instance can be reused across measure
 * passes. The no-argument constructor leaves both sides at 0.
 */
package net.midanex.sdk.util;

/**
 * A mutable width and height, in pixels.
 */
public class Dimension {

    public int width;
    public int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

package net.midanex.sdk.util;

/**
 * How a picture is scaled into a view.
 */
public enum ScaleType {
    /**
     * Whole picture inside the view, keeping its aspect ratio
     */
    FIT
}

package com.lanmezo.universal.permission;

import java.util.Arrays;

/**
 * Posted by PermissionsActivity with the permissions it asked for and whether all were granted.
 */
public final class PermissionsEvent {
    private final String[] permissions;
    private final boolean granted;

    PermissionsEvent(String[] permissions, boolean granted) {
        this.permissions = permissions;
        this.granted = granted;
    }

    public boolean granted() {
        return granted;
    }

    @Override
    public String toString() {
        return "PermissionsEvent{permissions=" + Arrays.toString(permissions) + ", granted=" + granted + "}";
    }
}

package com.lanmezo.universal.internal.dto;

/**
 * A user's presence; the backend knows it by the ordinal.
 */
public enum PresenceState {
    OFFLINE,
    ONLINE
}

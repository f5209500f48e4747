package com.lanmezo.universal.internal.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a call's bars can hold, each known to the backend by its key.
 */
public enum CallButton {
    AUDIO_SOURCE("audio-source"),
    ERASE("erase"),
    FLASH("flash"),
    GEOLOCATION("geolocation"),
    HANGUP("hangup"),
    MESSAGES("messages"),
    MICRO("micro"),
    RECORDING_PAUSE_RESUME("recording-pause-resume"),
    SAVE_MEDIA("save-media"),
    SCREENCAST("screencast"),
    SHARE_MEDIA("share-media"),
    SHARE_PHOTO("share-photo"),
    SHARE_PICTURE("share-picture"),
    SHARE_STOP("share-stop"),
    SNAPSHOT("snapshot"),
    VIDEO("video"),
    VIDEO_PAUSE_RESUME("video-pause-resume"),
    VIDEO_SOURCE("video-source");

    public final String key;

    CallButton(String key) {
        this.key = key;
    }

    /** The button of the key, or null for an unknown key. */
    public static CallButton parse(String key) {
        for (CallButton button : values()) {
            if (button.key.equals(key)) return button;
        }
        return null;
    }

    /** The buttons of the known keys, in order; null for null keys. */
    public static CallButton[] valuesOf(String[] keys) {
        if (keys == null) return null;
        final List<CallButton> buttons = new ArrayList<>();
        for (String key : keys) {
            final CallButton button = parse(key);
            if (button != null) buttons.add(button);
        }
        return buttons.toArray(new CallButton[0]);
    }
}

package com.lanmezo.universal.internal.ui;

/**
 * What a screenshare sends: the screen itself or a picture.
 */
public enum ScreenshareMode {
    SCREEN,
    PICTURE
}

package com.lanmezo.universal.internal.model;

/**
 * The actions the parties of a call send each other over the data channel.
 */
public enum DataChannelAction {
    STARTED_PICTURE,
    STOPPED_PICTURE,
    DRAW2,
    DROP2,
    POINTER2
}

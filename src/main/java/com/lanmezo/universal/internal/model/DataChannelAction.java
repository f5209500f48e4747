package com.lanmezo.universal.internal.model;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Rtcc;

/**
 * The actions the parties of a call send each other over the data channel, to the remote of the
 * current call, as "NAME:data" (for the pointer actions, data is X then Y in 4 hex digits each,
 * then the participant ids).
 */
public enum DataChannelAction {
    STARTED_PICTURE,
    STOPPED_PICTURE,
    DRAW2,
    DROP2,
    POINTER2,
    POINTER,
    DROP,
    DRAW,
    ERASE;

    private static final String SEPARATOR = ":";

    /**
     * The action of a received message and its data, or null when the message names none.
     */
    public static DataChannelAction parse(String message) {
        int at = message.indexOf(SEPARATOR);
        String name = at < 0 ? message : message.substring(0, at);
        for (DataChannelAction action : values()) {
            if (action.name().equals(name)) {
                return action;
            }
        }
        return null;
    }

    public static String data(String message) {
        int at = message.indexOf(SEPARATOR);
        return at < 0 ? "" : message.substring(at + 1);
    }

    public void send() {
        send(Rtcc.instance().dataChannel(), name());
    }

    public void send(DataChannelModule dataChannel, int x, int y, int participantId, int participantIdFallback) {
        send(dataChannel, String.format("%s%s%04x%04x%d,%d", name(), SEPARATOR, x, y, participantId, participantIdFallback));
    }

    private static void send(DataChannelModule dataChannel, String message) {
        Call call = Rtcc.instance().call().get();
        if (dataChannel == null || call == null) {
            return;
        }
        dataChannel.send(message.getBytes(), 0, call.key());
    }
}

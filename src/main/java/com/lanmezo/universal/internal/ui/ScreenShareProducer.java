package com.lanmezo.universal.internal.ui;

import net.midanex.sdk.ScreenshareProducer;

/**
 * A producer that shares the device's screen: the call's screenshare producer of that kind.
 */
public interface ScreenShareProducer extends ScreenshareProducer {
}

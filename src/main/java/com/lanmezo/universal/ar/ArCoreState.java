package com.lanmezo.universal.ar;

/**
 * Whether the device can run AR; an AR module without ARCore support answers UNSUPPORTED.
 */
public enum ArCoreState {
    UNSUPPORTED
}

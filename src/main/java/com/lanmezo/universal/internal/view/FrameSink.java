package com.lanmezo.universal.internal.view;

/**
 * The view showing the remote video, which a local thumbnail floats over.
 */
public interface FrameSink {
}

package net.midanex.sdk;

/**
 * A source of the video that a call sends, such as a camera view.
 */
public interface VideoProducer {
}

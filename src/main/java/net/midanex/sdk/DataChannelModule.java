package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

/**
 * Messages between connected users, outside of calls.
 */
public class DataChannelModule {

	@NonNull
	private final Rtcc rtcc;

	DataChannelModule(@NonNull Rtcc rtcc) {
		this.rtcc = rtcc;
	}

	/**
	 * Acknowledges a received message to its sender
	 */
	public void ack(int id) {
		Jni.nDataChannelAck(id);
	}

	/**
	 * Sends data to the user of the given uid
	 */
	public void send(@NonNull byte[] data, int flags, @NonNull String uid) {
		Jni.nDataChannelSend(data, flags, uid);
	}

	/**
	 * Internal Notification from native indicating a received message
	 */
	void received(int id, @Nullable String uid, @Nullable byte[] payload) {
		rtcc.bus.post(new DataChannelOutOfBandEvent(this, id, uid, payload));
	}
}

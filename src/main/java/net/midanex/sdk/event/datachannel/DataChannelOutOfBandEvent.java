package net.midanex.sdk.event.datachannel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.DataChannelModule;

/**
 * Posted when a message arrives on the data channel outside of a call.
 */
public class DataChannelOutOfBandEvent {

	@NonNull
	private final DataChannelModule dataChannel;

	private final int id;

	@Nullable
	private final String uid;

	@Nullable
	private final byte[] payload;

	public DataChannelOutOfBandEvent(@NonNull DataChannelModule dataChannel, int id, @Nullable String uid, @Nullable byte[] payload) {
		this.dataChannel = dataChannel;
		this.id = id;
		this.uid = uid;
		this.payload = payload;
	}

	/**
	 * Acknowledges the message of the given id to its sender
	 */
	public void ack(int id) {
		dataChannel.ack(id);
	}

	public int id() {
		return id;
	}

	@Nullable
	public byte[] payload() {
		return payload;
	}

	/**
	 * The sender's uid
	 */
	@Nullable
	public String uid() {
		return uid;
	}
}

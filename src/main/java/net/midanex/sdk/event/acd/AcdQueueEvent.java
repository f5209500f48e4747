package net.midanex.sdk.event.acd;

import android.support.annotation.NonNull;

import net.midanex.sdk.AcdModule;

/**
 * Posted when the ACD request moves in the queue.
 */
public class AcdQueueEvent {

	@NonNull
	private final AcdModule.Request request;

	public AcdQueueEvent(@NonNull AcdModule.Request request) {
		this.request = request;
	}

	@NonNull
	public AcdModule.Request request() {
		return request;
	}
}

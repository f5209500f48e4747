package net.midanex.sdk.event.acd;

import android.support.annotation.NonNull;

import net.midanex.sdk.AcdModule;

/**
 * Posted when the ACD request is ready: an agent takes it.
 */
public class AcdReadyEvent {

	@NonNull
	private final AcdModule.Request request;

	public AcdReadyEvent(@NonNull AcdModule.Request request) {
		this.request = request;
	}

	@NonNull
	public AcdModule.Request request() {
		return request;
	}
}

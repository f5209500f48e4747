package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

/**
 * Base of the events about a call.
 */
public class CallEvent {

	@NonNull
	protected final Call call;

	public CallEvent(@NonNull Call call) {
		this.call = call;
	}

	@NonNull
	public Call call() {
		return call;
	}
}

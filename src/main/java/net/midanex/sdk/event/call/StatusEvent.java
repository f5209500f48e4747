/*
 * Carries the call and the status it moved to. The status is stored once at construction, so it
 * stays this change's value whatever the call's status becomes later.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

/**
 * Posted each time a call's status changes.
 */
public class StatusEvent extends CallEvent {

	@NonNull
	private final Call.Status status;

	public StatusEvent(@NonNull Call call, @NonNull Call.Status status) {
		super(call);
		this.status = status;
	}

	@NonNull
	public Call.Status status() {
		return status;
	}
}

package net.midanex.sdk.event.util;

import android.support.annotation.NonNull;

/**
 * Wraps an event that no handler took when it was posted.
 */
public class DeadEvent<T> {

	@NonNull
	private final T event;

	public DeadEvent(@NonNull T event) {
		this.event = event;
	}

	@NonNull
	public T event() {
		return event;
	}
}

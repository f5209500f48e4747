/*
 * Carries only the new User.Status, NOT_REGISTERED or REGISTERED. It names no user, because it
 * always concerns the connected one.
 */
package net.midanex.sdk.event.presence;

import android.support.annotation.NonNull;

import net.midanex.sdk.User;

/**
 * Posted when the connected user's registration changes.
 */
public class RegistrationEvent {

	@NonNull
	private final User.Status status;

	public RegistrationEvent(@NonNull User.Status status) {
		this.status = status;
	}

	@NonNull
	public User.Status status() {
		return status;
	}
}

/*
 * Builds a NullPointerException with the given message and returns it without throwing it, so the
 * caller must throw it.
 */
package net.midanex.sdk.internal;

import android.support.annotation.NonNull;

public final class RtccExceptions {

	private RtccExceptions() {
	}

	@NonNull
	public static NullPointerException newNullPointerException(@NonNull String message) {
		return new NullPointerException(message);
	}
}

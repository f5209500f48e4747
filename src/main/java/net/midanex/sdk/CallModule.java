package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Creates the calls and holds the current one, from creation until it has ended.
 */
public class CallModule {

	@NonNull
	private final Rtcc rtcc;

	@Nullable
	private Call call;

	@NonNull
	private final Logger log = Logger.get(Logger.Internal.CALL);

	CallModule(@NonNull Rtcc rtcc) {
		this.rtcc = rtcc;
	}

	/**
	 * Calls the given user or meeting point as the given type (CALL_OUTBOUND, or CONFERENCE_HOST or
	 * CONFERENCE_ATTENDEE for a meeting point); the call is started once the native side has
	 * created it. Returns null when not connected or while another call is held.
	 */
	@Nullable
	public Call create(@NonNull String key, @NonNull Call.Type type, @Nullable Call.Parameters parameters) {
		if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return null;
		if (call != null) {
			log.w("create(%s) refused, a call is held: %s", key, call);
			return null;
		}
		call = new Call(rtcc, this, Call.Native.JNI, key, type, parameters);
		Jni.nCreateCall(key);
		return call;
	}

	/**
	 * The current call, null if none
	 */
	@Nullable
	public Call get() {
		return call;
	}

	/**
	 * Internal Notification from native indicating an incoming call from the user of the given
	 * key; null while another call is held
	 */
	@Nullable
	Call incoming(int id, @NonNull String key) {
		if (call != null) return null;
		call = new Call(rtcc, this, Call.Native.JNI, id, key);
		return call;
	}

	/**
	 * Called by the ending call
	 */
	void reset() {
		call = null;
	}
}

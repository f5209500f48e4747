package net.midanex.sdk.internal;

import android.support.annotation.NonNull;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;

/**
 * State checks of the API methods: each returns true when the state is one of the given ones,
 * otherwise logs why and returns false.
 */
public final class Preconditions {

	private Preconditions() {
	}

	public static boolean enforceCallStatus(@NonNull Logger log, @NonNull Call call, @NonNull Call.Status... statuses) {
		return enforce(log, "call", call.status(), statuses);
	}

	public static boolean enforceRtccStatus(@NonNull Logger log, @NonNull Rtcc rtcc, @NonNull Rtcc.Status... statuses) {
		return enforce(log, "rtcc", rtcc.status(), statuses);
	}

	private static boolean enforce(Logger log, String name, Object status, Object[] statuses) {
		if (Arrays.asList(statuses).contains(status)) return true;
		log.w("%s status is %s, expected one of %s", name, status, Arrays.toString(statuses));
		return false;
	}
}

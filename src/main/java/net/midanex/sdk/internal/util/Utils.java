package net.midanex.sdk.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import net.midanex.sdk.Jni;

/**
 * Network helpers for the native side, and, as {@code Rtcc.utils()}, its tunables.
 */
public final class Utils {

	public enum NetworkType {
		UNKNOWN("unknown"),
		MOBILE("mobile"),
		WIFI("wifi");

		/**
		 * as passed to the native side
		 */
		@NonNull
		public final String value;

		NetworkType(@NonNull String value) {
			this.value = value;
		}
	}

	/**
	 * Time in seconds without media after which the native side ends the call with the remote as
	 * dead party
	 */
	public void setDeadPartyTimeout(int seconds) {
		Jni.nSetDeadPartyTimeout(seconds);
	}

	@NonNull
	public static String networkCarrier(@NonNull Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = manager != null ? manager.getNetworkOperatorName() : null;
		return carrier != null ? carrier : "";
	}

	/**
	 * Type of the active network, UNKNOWN when none is connected
	 */
	@NonNull
	@SuppressWarnings("deprecation")
	public static NetworkType networkType(@NonNull Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return NetworkType.UNKNOWN;
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NetworkType.WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NetworkType.MOBILE;
			default:
				return NetworkType.UNKNOWN;
		}
	}
}

package net.midanex.sdk.internal;

import android.support.annotation.Nullable;

public final class Constants {

	private Constants() {
	}

	/**
	 * The call status codes of the native side
	 */
	public enum CallStatus {
		RINGING(28960),
		PROCEEDING(29008),
		/**
		 * active, the remote type follows as ACTIVE_WEBRTC or ACTIVE_DRIVER
		 */
		ACTIVE(28976),
		ACTIVE_WEBRTC(28977),
		ACTIVE_DRIVER(28978),
		ENDED_REMOTE(28992),
		ENDED_LOCAL(28993),
		ENDED_DEAD_PARTY(28994);

		public final int code;

		CallStatus(int code) {
			this.code = code;
		}

		/**
		 * The status of the given code, null if unknown
		 */
		@Nullable
		public static CallStatus valueOf(int code) {
			for (CallStatus status : values()) {
				if (status.code == code) return status;
			}
			return null;
		}
	}
}

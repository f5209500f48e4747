package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * Audio of a call.
 */
public class AudioModule {

	/**
	 * The native side of the call's audio
	 */
	interface Native {

		boolean isRecorderMuted(int callId);

		@NonNull
		Native JNI = new Native() {
			@Override
			public boolean isRecorderMuted(int callId) {
				return Jni.nIsRecorderMuted(callId);
			}
		};
	}

	@NonNull
	private final Call call;

	@NonNull
	private final Native nativeInterface;

	AudioModule(@NonNull Rtcc rtcc, @NonNull Call call, @NonNull Native nativeInterface) {
		this.call = call;
		this.nativeInterface = nativeInterface;
	}

	/**
	 * True while the local microphone is muted
	 */
	public boolean isRecorderMuted() {
		return nativeInterface.isRecorderMuted(call.id());
	}

	void teardown() {
	}
}

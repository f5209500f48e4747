package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Conference side of a call: the local participant and the recording.
 */
public class ConferenceModule {

	/**
	 * The native side of the conference
	 */
	interface Native {

		void startRecording(int callId, @NonNull String uri, int mode);

		@NonNull
		Native JNI = new Native() {
			@Override
			public void startRecording(int callId, @NonNull String uri, int mode) {
				Jni.nStartRecording(callId, uri, mode);
			}
		};
	}

	@NonNull
	private final RecordingModule recordingModule;

	@Nullable
	private Participant myself;

	ConferenceModule(@NonNull Rtcc rtcc, @NonNull Call call, @NonNull Native nativeInterface) {
		this.recordingModule = new RecordingModule(rtcc, call, nativeInterface);
	}

	/**
	 * The local participant, null until the conference is joined
	 */
	@Nullable
	public Participant myself() {
		return myself;
	}

	@NonNull
	public RecordingModule recording() {
		return recordingModule;
	}

	void teardown() {
		myself = null;
	}

	/**
	 * Internal Notification from native indicating the local participant's id once joined
	 */
	void joined(int participantId) {
		myself = new Participant(participantId);
	}
}

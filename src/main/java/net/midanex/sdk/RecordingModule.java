package net.midanex.sdk;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Recording of a conference, into a file named by the native side's uri.
 */
public class RecordingModule {

	public enum Mode {
		AUDIO_ONLY,
		AUDIO_AND_VIDEO
	}

	@NonNull
	private final Rtcc rtcc;

	@NonNull
	private final Call call;

	@NonNull
	private final ConferenceModule.Native nativeInterface;

	private boolean started;

	private boolean paused;

	@NonNull
	private final Logger log = Logger.get(Logger.Internal.CALL);

	RecordingModule(@NonNull Rtcc rtcc, @NonNull Call call, @NonNull ConferenceModule.Native nativeInterface) {
		this.rtcc = rtcc;
		this.call = call;
		this.nativeInterface = nativeInterface;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Starts recording the active conference; a {@link RecordingEvent} follows.
	 */
	public void start(@NonNull String uri, @NonNull Mode mode) {
		if (!Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) return;
		nativeInterface.startRecording(call.id(), uri, mode.ordinal());
	}

	/**
	 * Internal Notification from native indicating the recording's state
	 */
	void update(boolean started, boolean paused) {
		this.started = started;
		this.paused = paused;
		rtcc.bus.post(new RecordingEvent(call, started && !paused));
	}
}

package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

/**
 * Posted when the recording of a conference starts or stops.
 */
public class RecordingEvent extends CallEvent {

	private final boolean recording;

	public RecordingEvent(@NonNull Call call, boolean recording) {
		super(call);
		this.recording = recording;
	}

	public boolean isRecording() {
		return recording;
	}
}

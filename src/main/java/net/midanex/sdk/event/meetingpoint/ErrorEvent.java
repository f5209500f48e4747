/*
 * Pairs the meeting point whose request failed with a text describing the failure. Both values are
 * set once in the constructor and only read back through the accessors.
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;

import net.midanex.sdk.MeetingPointModule.MeetingPoint;

/**
 * Posted when a request on a meeting point fails.
 */
public class ErrorEvent {

	@NonNull
	private final MeetingPoint meetingPoint;

	@NonNull
	private final String message;

	public ErrorEvent(@NonNull MeetingPoint meetingPoint, @NonNull String message) {
		this.meetingPoint = meetingPoint;
		this.message = message;
	}

	@NonNull
	public MeetingPoint meetingPoint() {
		return meetingPoint;
	}

	@NonNull
	public String message() {
		return message;
	}
}

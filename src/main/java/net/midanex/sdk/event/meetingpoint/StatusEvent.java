/*
 * Holds the meeting point and the status it changed to, both fixed at construction. The status is
 * a separate value, so a handler sees this change's status even if the meeting point has changed
 * again since.
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;

import net.midanex.sdk.MeetingPointModule.MeetingPoint;

/**
 * Posted when a meeting point's status changes.
 */
public class StatusEvent {

	@NonNull
	private final MeetingPoint meetingPoint;

	@NonNull
	private final MeetingPoint.Status status;

	public StatusEvent(@NonNull MeetingPoint meetingPoint, @NonNull MeetingPoint.Status status) {
		this.meetingPoint = meetingPoint;
		this.status = status;
	}

	@NonNull
	public MeetingPoint meetingPoint() {
		return meetingPoint;
	}

	@NonNull
	public MeetingPoint.Status status() {
		return status;
	}
}

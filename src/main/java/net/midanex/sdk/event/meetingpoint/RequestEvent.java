package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.MeetingPointModule.MeetingPoint;

/**
 * Posted when a user asks to join a hosted meeting point, invites to one, or accepts a join.
 */
public class RequestEvent {

	public enum Type {
		JOIN,
		INVITE,
		ACCEPT
	}

	@NonNull
	private final MeetingPoint meetingPoint;

	@NonNull
	private final Type type;

	@Nullable
	private final String uid;

	public RequestEvent(@NonNull MeetingPoint meetingPoint, @NonNull Type type, @Nullable String uid) {
		this.meetingPoint = meetingPoint;
		this.type = type;
		this.uid = uid;
	}

	@NonNull
	public MeetingPoint meetingPoint() {
		return meetingPoint;
	}

	@NonNull
	public Type type() {
		return type;
	}

	/**
	 * The requesting user's uid
	 */
	@Nullable
	public String uid() {
		return uid;
	}

	@NonNull
	@Override
	public String toString() {
		return "RequestEvent{type=" + type + ", uid=" + uid + '}';
	}
}

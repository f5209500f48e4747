package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;

/**
 * Meeting points: conferences known by an id, hosted by one user and joined by others.
 */
public class MeetingPointModule {

	public static class MeetingPoint {

		public enum Status {
			HOSTED
		}

		@NonNull
		private final Rtcc rtcc;

		@NonNull
		final String id;

		private final boolean host;

		MeetingPoint(@NonNull Rtcc rtcc, @NonNull String id, boolean host) {
			this.rtcc = rtcc;
			this.id = id;
			this.host = host;
		}

		/**
		 * Lets the user of the given uid in
		 */
		public void accept(@NonNull String uid) {
			Jni.nMeetingPointAccept(this, uid);
		}

		/**
		 * Opens the meeting point, as its host
		 */
		public void host() {
			Jni.nMeetingPointHost(this);
		}

		public String id() {
			return id;
		}

		public boolean isAttendee() {
			return !host;
		}

		public boolean isHost() {
			return host;
		}

		/**
		 * Asks the host to let this user in
		 */
		public void join() {
			Jni.nMeetingPointJoin(this);
		}

		/**
		 * Asks for the pending requests, each then posted as a {@link RequestEvent}
		 */
		public void list() {
			Jni.nMeetingPointList(this);
		}

		/**
		 * Internal Notification from native indicating a failed request
		 */
		void error(@NonNull String message) {
			rtcc.bus.post(new ErrorEvent(this, message));
		}

		/**
		 * Internal Notification from native indicating a request of another user
		 */
		void request(@NonNull RequestEvent.Type type, @Nullable String uid) {
			rtcc.bus.post(new RequestEvent(this, type, uid));
		}

		/**
		 * Internal Notification from native indicating the meeting point's status
		 */
		void updateStatus(@NonNull Status status) {
			rtcc.bus.post(new StatusEvent(this, status));
		}
	}

	@NonNull
	private final Rtcc rtcc;

	MeetingPointModule(@NonNull Rtcc rtcc) {
		this.rtcc = rtcc;
	}

	@NonNull
	public MeetingPoint asAttendee(@NonNull String id) {
		return new MeetingPoint(rtcc, id, false);
	}

	@NonNull
	public MeetingPoint asHost(@NonNull String id) {
		return new MeetingPoint(rtcc, id, true);
	}
}

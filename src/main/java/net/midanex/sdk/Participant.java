package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * A party of a call: the remote of a plain call, or a member of a conference.
 */
public class Participant {

	private final int id;

	Participant(int id) {
		this.id = id;
	}

	/**
	 * The remote of a plain call, with the call's id
	 */
	@NonNull
	static Participant createRemote(@NonNull Rtcc rtcc, @NonNull Call call, @NonNull String key) {
		return new Participant(call.id());
	}

	public int id() {
		return id;
	}

	void teardown() {
	}
}

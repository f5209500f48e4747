package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.Call;

/**
 * Posted when the remote of a call is given a SIP identifier.
 */
public class SipEvent extends CallEvent {

	@Nullable
	private final String sipId;

	public SipEvent(@NonNull Call call, @Nullable String sipId) {
		super(call);
		this.sipId = sipId;
	}

	@Nullable
	public String sipId() {
		return sipId;
	}
}

package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * Fetches the decoded frames of a call from the native side for its video and screenshare
 * modules; no caller reads frames yet, so it holds nothing.
 */
class FrameFetcher {

	FrameFetcher(@NonNull Call call) {
	}

	void teardown() {
	}
}

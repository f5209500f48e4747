package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * The call's source of decoded frames from the native side, which its video and screenshare
 * modules are built on; it holds no state, so its teardown has nothing to release.
 */
class FrameFetcher {

	FrameFetcher(@NonNull Call call) {
	}

	void teardown() {
	}
}

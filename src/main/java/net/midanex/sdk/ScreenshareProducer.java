package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * A source of the frames that a call shares, pushed into the given sink while started.
 */
public interface ScreenshareProducer {

	boolean isStarted();

	void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink);

	void onStart();

	void onStop();

	void onUnbind();
}

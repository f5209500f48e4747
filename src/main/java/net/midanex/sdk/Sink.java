package net.midanex.sdk;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

/**
 * Where a call's producers put their frames.
 */
public abstract class Sink {

	@NonNull
	final Call call;

	/**
	 * False once the call has ended
	 */
	volatile boolean open = true;

	Sink(@NonNull Rtcc rtcc, @NonNull Call call) {
		this.call = call;
	}

	/**
	 * The factor that brings a width x height frame down to maxPixels, keeping its ratio. Example:
	 * 4000x3000 to 2073600 gives 0.4157.
	 */
	public static double scalingFactor(int width, int height, int maxPixels) {
		return Math.sqrt((double) maxPixels / ((double) width * height));
	}

	void teardown() {
		open = false;
	}

	public static class Video extends Sink {

		Video(@NonNull Rtcc rtcc, @NonNull Call call) {
			super(rtcc, call);
		}
	}

	public static class Screenshare extends Sink {

		Screenshare(@NonNull Rtcc rtcc, @NonNull Call call) {
			super(rtcc, call);
		}

		/**
		 * Pushes a frame to share, false if it was not taken: the call has ended or is not
		 * sharing.
		 */
		public boolean push(@NonNull Bitmap frame) {
			return open && call.screenshare().isSending() && call.screenshareModule.nativeInterface.push(call.id(), frame);
		}
	}
}

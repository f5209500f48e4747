package net.midanex.sdk;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Screen sharing of a call: the frames pushed into its {@link Sink.Screenshare}, and the remote's
 * pointer over them.
 */
public class ScreenshareModule {

	public enum Profile {
		HD_1080
	}

	/**
	 * Receives the remote's pointer, x and y as fractions of the shared frame
	 */
	public interface PointerReceiver {

		void onPointer(float x, float y, int type);
	}

	/**
	 * The native side of the call's screenshare
	 */
	interface Native {

		/**
		 * Hands a frame to the encoder, false if it was not taken
		 */
		boolean push(int callId, @NonNull Bitmap frame);

		@NonNull
		Native JNI = new Native() {
			@Override
			public boolean push(int callId, @NonNull Bitmap frame) {
				return Jni.nPushScreenshareFrame(callId, frame);
			}
		};
	}

	@NonNull
	private final Call call;

	@NonNull
	final Native nativeInterface;

	private boolean sending;

	private boolean receiving;

	@Nullable
	private ScreenshareProducer producer;

	@Nullable
	private PointerReceiver pointerReceiver;

	ScreenshareModule(@NonNull Rtcc rtcc, @NonNull Call call, @NonNull Native nativeInterface, @NonNull FrameFetcher frameFetcher) {
		this.call = call;
		this.nativeInterface = nativeInterface;
	}

	public boolean isReceiving() {
		return receiving;
	}

	public boolean isSending() {
		return sending;
	}

	/**
	 * The producer of the shared frames, null if none
	 */
	@Nullable
	public ScreenshareProducer producer() {
		return producer;
	}

	public void pointerReceiver(@Nullable PointerReceiver pointerReceiver) {
		this.pointerReceiver = pointerReceiver;
	}

	public void releasePointerReceiver() {
		this.pointerReceiver = null;
	}

	/**
	 * Stops and unbinds the producer, if any
	 */
	public void releaseProducer() {
		if (producer == null) return;
		if (producer.isStarted()) producer.onStop();
		producer.onUnbind();
		producer = null;
	}

	/**
	 * Starts sharing; the native side confirms through {@link #update(boolean, boolean)}.
	 */
	public void start() {
		if (sending) return;
		call.nativeInterface.control(Call.Control.STARTSHARE, call.id());
	}

	void teardown() {
		releaseProducer();
		releasePointerReceiver();
		sending = false;
		receiving = false;
	}

	/**
	 * Internal Notification from native indicating the remote's pointer
	 */
	void pointer(float x, float y, int type) {
		if (pointerReceiver != null) pointerReceiver.onPointer(x, y, type);
	}

	/**
	 * Internal Notification from native indicating whether a screenshare is sent and received
	 */
	void update(boolean sending, boolean receiving) {
		this.sending = sending;
		this.receiving = receiving;
	}
}

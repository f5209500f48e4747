package net.midanex.sdk;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Video of a call: whether it is sent and received, and from which producer.
 */
public class VideoModule {

	/**
	 * Capture sizes, as the long (high) and short (low) side in pixels; SD and MD are the
	 * usecases' profiles (sd, md)
	 */
	public enum Profile {
		VGA(640, 480),
		SD(320, 240),
		MD(640, 480);

		public final int high;
		public final int low;

		Profile(int high, int low) {
			this.high = high;
			this.low = low;
		}
	}

	/**
	 * A camera of the device. FRONT and BACK are null when the device has no such camera.
	 */
	public static class CameraSource implements Parcelable {

		@Nullable
		public static final CameraSource FRONT = find(Camera.CameraInfo.CAMERA_FACING_FRONT);

		@Nullable
		public static final CameraSource BACK = find(Camera.CameraInfo.CAMERA_FACING_BACK);

		/**
		 * Camera id, as for Camera.open
		 */
		public final int id;

		/**
		 * Camera.CameraInfo facing
		 */
		public final int facing;

		/**
		 * Angle of the camera's image against the device's natural orientation
		 */
		public final int orientation;

		private CameraSource(int id, @NonNull Camera.CameraInfo info) {
			this.id = id;
			this.facing = info.facing;
			this.orientation = info.orientation;
		}

		/**
		 * The camera of the lowest id, null when the device has none
		 */
		@Nullable
		public static CameraSource getFirstAvailable() {
			if (BACK == null || FRONT != null && FRONT.id < BACK.id) return FRONT;
			return BACK;
		}

		public boolean isBack() {
			return facing == Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		public boolean isFront() {
			return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		@Nullable
		private static CameraSource find(int facing) {
			for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(id, info);
				if (info.facing == facing) return new CameraSource(id, info);
			}
			return null;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(@NonNull Parcel dest, int flags) {
			dest.writeInt(facing);
		}

		/**
		 * Reads back FRONT or BACK
		 */
		public static final Creator<CameraSource> CREATOR = new Creator<CameraSource>() {
			@Override
			public CameraSource createFromParcel(Parcel source) {
				return source.readInt() == Camera.CameraInfo.CAMERA_FACING_FRONT ? FRONT : BACK;
			}

			@Override
			public CameraSource[] newArray(int size) {
				return new CameraSource[size];
			}
		};
	}

	@NonNull
	private final Call call;

	private boolean sending;

	private boolean receiving;

	@Nullable
	private VideoProducer producer;

	VideoModule(@NonNull Rtcc rtcc, @NonNull Call call, @NonNull FrameFetcher frameFetcher) {
		this.call = call;
	}

	public boolean isReceiving() {
		return receiving;
	}

	public boolean isSending() {
		return sending;
	}

	/**
	 * The producer of the sent video, null if none
	 */
	@Nullable
	public VideoProducer producer() {
		return producer;
	}

	/**
	 * Sets the producer of the sent video, such as the call screen's camera
	 */
	public void producer(@Nullable VideoProducer producer) {
		this.producer = producer;
	}

	public void releaseProducer() {
		producer = null;
	}

	/**
	 * Stops sending video; the native side confirms through {@link #update(boolean, boolean)}.
	 */
	public void stop() {
		if (!sending) return;
		call.nativeInterface.control(Call.Control.STOPVIDEO, call.id());
	}

	void teardown() {
		releaseProducer();
		sending = false;
		receiving = false;
	}

	/**
	 * Internal Notification from native indicating whether video is sent and received
	 */
	void update(boolean sending, boolean receiving) {
		this.sending = sending;
		this.receiving = receiving;
	}
}

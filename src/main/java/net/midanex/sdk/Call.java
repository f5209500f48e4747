package net.midanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

@SuppressWarnings("WeakerAccess")
public class Call {

	/**
	 * Describes the current call status
	 */
	public enum Status {
		/**
		 * Call is not yet created
		 */
		CREATING,
		/**
		 * Call is being notified by the remote.
		 */
		RINGING,
		/**
		 * A call has been issued, but the remote is not yet signalled.
		 */
		PROCEEDING,
		/**
		 * Media has been received or sent.
		 */
		ACTIVE,
		/**
		 * Call has been ended or canceled for whatever reason.
		 */
		ENDED,
	}

	/**
	 * Describes the different call types
	 */
	public enum Type {
		/**
		 * Not yet assigned
		 */
		UNKNOWN,
		/**
		 * outgoing call
		 */
		CALL_OUTBOUND,
		/**
		 * incoming call
		 */
		CALL_INBOUND,
		/**
		 * conference as host
		 */
		CONFERENCE_HOST,
		/**
		 * conference as attendee
		 */
		CONFERENCE_ATTENDEE
	}

	/**
	 * Describes the different call end reasons
	 */
	public enum EndReason {
		/**
		 * the call has been ended due to a local action.
		 * example: {@link Call#deny()} or {@link Call#hangup()}
		 */
		LOCAL,
		/**
		 * the call has been ended due to a remote action.
		 */
		REMOTE,
		DEAD_PARTY,
		UNEXPECTED,
	}

	/**
	 * Describes the different call remote types
	 */
	public enum RemoteType {
		/**
		 * not yet assigned
		 */
		UNKNOWN,
		/**
		 * remote is WebRTC client
		 */
		WEBRTC,
		/**
		 * remote is Driver
		 */
		DRIVER
	}
	/**
	 * Invalid identifier used when a call has no id assigned.
	 */
	public static final int UNDEFINED_ID = -1;

	public static class Parameters {

		public static final boolean DEFAULT_AUDIO = true;

		public static final boolean DEFAULT_CAMERA_AUTOFOCUS = true;

		@NonNull
		public static final String DEFAULT_CAMERA_EFFECT = "none";

		public static final boolean DEFAULT_CAMERA_FLASH = false;

		public static final boolean DEFAULT_CAMERA_STABILIZATION = true;

		public static final float DEFAULT_CAMERA_ZOOM = 0f;

		/**
		 * Unique User Identifier Type: Internal User Identifier
		 */
		public static final int UID_TYPE_INTERNAL = 0;

		/**
		 * Unique User Identifier Type: External User Identifier
		 */
		public static final int UID_TYPE_EXTERNAL = 1;

		public static final int DEFAULT_UID_TYPE = UID_TYPE_INTERNAL;

		public static final boolean DEFAULT_VIDEO = true;

		public static final int DEFAULT_VIDEO_FRAMERATE = 30;

		@NonNull
		public static final VideoModule.Profile DEFAULT_VIDEO_PROFILE = VideoModule.Profile.VGA;

		@NonNull
		public static final VideoModule.CameraSource DEFAULT_CAMERA_SOURCE = VideoModule.CameraSource.BACK != null ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.getFirstAvailable();

		@NonNull
		public static final ScreenshareModule.Profile DEFAULT_SHARE_PROFILE = ScreenshareModule.Profile.HD_1080;

		/**
		 * Every value lives in this Bundle. Absent keys fall back to the DEFAULT_ constants at
		 * read time, so defaults are never stored.
		 */
		@NonNull private final Bundle data = new Bundle();

		/**
		 * All fields with default values
		 */
		public Parameters() {
		}

		/**
		 * Copies the values of the given parameters, if any
		 */
		public Parameters(@Nullable Parameters that) {
			// Bundle.putAll copies entries shallowly, so a nested extras Bundle stays shared
			// between both Parameters.
			if (that != null) this.data.putAll(that.data);
		}

		/**
		 * Request audio to be enabled
		 * @param audio if true audio is requested to be enabled, otherwise disabled
		 * @return this
		 */
		@NonNull
		public Parameters audio(boolean audio) {
			data.putBoolean(KEY_AUDIO, audio);
			return this;
		}

		public boolean audio() {
			return data.getBoolean(KEY_AUDIO, DEFAULT_AUDIO);
		}

		@NonNull
		public Parameters cameraAutofocus(boolean autofocus) {
			data.putBoolean(KEY_CAMERA_AUTOFOCUS, autofocus);
			return this;
		}

		public boolean cameraAutofocus() {
			return data.getBoolean(KEY_CAMERA_AUTOFOCUS, DEFAULT_CAMERA_AUTOFOCUS);
		}

		@NonNull
		public Parameters cameraEffect(@NonNull String effect) {
			data.putString(KEY_CAMERA_EFFECT, effect);
			return this;
		}

		@NonNull
		public String cameraEffect() {
			String effect = data.getString(KEY_CAMERA_EFFECT);
			return effect != null ? effect : DEFAULT_CAMERA_EFFECT;
		}

		@NonNull
		public Parameters cameraFlash(boolean flash) {
			data.putBoolean(KEY_CAMERA_FLASH, flash);
			return this;
		}

		public boolean cameraFlash() {
			return data.getBoolean(KEY_CAMERA_FLASH, DEFAULT_CAMERA_FLASH);
		}

		@NonNull
		public Parameters cameraSource(@NonNull VideoModule.CameraSource source) {
			data.putParcelable(KEY_CAMERA_SOURCE, source);
			return this;
		}

		@NonNull
		public VideoModule.CameraSource cameraSource() {
			VideoModule.CameraSource source = data.getParcelable(KEY_CAMERA_SOURCE);
			return source != null ? source : DEFAULT_CAMERA_SOURCE;
		}

		@NonNull
		public Parameters cameraStabilization(boolean stabilization) {
			data.putBoolean(KEY_CAMERA_STABILIZATION, stabilization);
			return this;
		}

		public boolean cameraStabilization() {
			return data.getBoolean(KEY_CAMERA_STABILIZATION, DEFAULT_CAMERA_STABILIZATION);
		}

		@NonNull
		public Parameters cameraZoom(float zoom) {
			data.putFloat(KEY_CAMERA_ZOOM, zoom);
			return this;
		}

		public float cameraZoom() {
			return data.getFloat(KEY_CAMERA_ZOOM, DEFAULT_CAMERA_ZOOM);
		}

		/**
		 * Extra values, created on first access
		 */
		@NonNull
		public Bundle extras() {
			// Extras sit under "extras", apart from the KEY_ constants. The returned Bundle is the
			// stored one, so edits made by the caller land directly in these parameters.
			Bundle extras = data.getBundle("extras");
			if (extras == null) {
				extras = new Bundle();
				data.putBundle("extras", extras);
			}
			return extras;
		}

		/**
		 * Request ScreenShare Profile to be updated
		 * @param profile profile to be updated
		 * @return this
		 */
		@NonNull
		public Parameters shareProfile(@NonNull ScreenshareModule.Profile profile) {
			data.putSerializable(KEY_SHARE_PROFILE, profile);
			return this;
		}

		@NonNull
		public ScreenshareModule.Profile shareProfile() {
			// The key is read back with a cast, so anything but a ScreenshareModule.Profile stored
			// under it throws ClassCastException.
			ScreenshareModule.Profile profile = (ScreenshareModule.Profile) data.get(KEY_SHARE_PROFILE);
			return profile != null ? profile : DEFAULT_SHARE_PROFILE;
		}

		/**
		 * The User ID can be an unique internal user identifier OR an external user identifier.
		 *
		 * @param uidType {@link #UID_TYPE_INTERNAL} or {@link #UID_TYPE_EXTERNAL}
		 * @return this
		 */
		@NonNull
		public Parameters uidType(int uidType) {
			data.putInt(KEY_UID_TYPE, uidType);
			return this;
		}

		/**
		 * The User ID can be an unique internal user identifier OR an external user identifier.
		 */
		public int uidType() {
			return data.getInt(KEY_UID_TYPE, DEFAULT_UID_TYPE);
		}

		/**
		 * Request video to be enabled
		 * @param video if true video is requested to be enabled, otherwise disabled
		 * @return this
		 */
		@NonNull
		public Parameters video(boolean video) {
			data.putBoolean(KEY_VIDEO, video);
			return this;
		}

		/**
		 * Returns true if video is to be enabled
		 * @return true if video is to be enabled
		 */
		public boolean video() {
			return data.getBoolean(KEY_VIDEO, DEFAULT_VIDEO);
		}

		/**
		 * Request video framerate to be updated
		 * @param videoFramerate video framerate to be updated
		 * @return this
		 */
		@NonNull
		public Parameters videoFramerate(int videoFramerate) {
			data.putInt(KEY_VIDEO_FRAMERATE, videoFramerate);
			return this;
		}

		/**
		 * Returns the requested video framerate
		 * @return requested video framerate
		 */
		public int videoFramerate() {
			return data.getInt(KEY_VIDEO_FRAMERATE, DEFAULT_VIDEO_FRAMERATE);
		}

		/**
		 * Request Video Profile to be updated
		 * @param profile profile to be updated
		 * @return this
		 */
		@NonNull
		public Parameters videoProfile(@NonNull VideoModule.Profile profile) {
			data.putSerializable(KEY_VIDEO_PROFILE, profile);
			return this;
		}

		@NonNull
		public VideoModule.Profile videoProfile() {
			VideoModule.Profile profile = (VideoModule.Profile) data.get(KEY_VIDEO_PROFILE);
			return profile != null ? profile : DEFAULT_VIDEO_PROFILE;
		}

		@NonNull
		@Override
		public String toString() {
			return data.toString();
		}

		@NonNull
		private static String KEY_AUDIO = "audio";

		@NonNull
		private static String KEY_CAMERA_AUTOFOCUS = "camera.autofocus";

		@NonNull
		private static String KEY_CAMERA_EFFECT = "camera.effect";

		@NonNull
		private static String KEY_CAMERA_FLASH = "camera.flash";

		@NonNull
		private static String KEY_CAMERA_SOURCE = "camera.source";

		@NonNull
		private static String KEY_CAMERA_STABILIZATION = "camera.stabilization";

		@NonNull
		private static String KEY_CAMERA_ZOOM = "camera.zoom";

		@NonNull
		private static String KEY_SHARE_PROFILE = "share.profile";

		@NonNull
		private static String KEY_UID_TYPE = "uid.type";

		@NonNull
		private static String KEY_VIDEO = "video";

		@NonNull
		private static String KEY_VIDEO_FRAMERATE = "video.framerate";

		@NonNull
		private static String KEY_VIDEO_PROFILE = "video.profile";
	}

	/**
	 * Interface representing the underlying native method(s) used by this call.
	 */
	interface Native {

		/**
		 * Native Method to be used to issue controls on the native side
		 * @param control control to be issued to the native side
 		 */
		void control(@NonNull Control control, int id);

		/**
		 * Executor Service that is being used for all native calls
		 * @return executorService
		 */
		@NonNull
		ExecutorService executor();

		/**
		 * Native Method to be used to update the call statistics
		 * @param stats bag of stats to be updated
		 */
		void getStats(@NonNull Stats stats);

		@NonNull
		QualityIndicator qualityIndicator();

		/**
		 * Native Method to be used to set the network info
		 * @param type network type to be set on the native side
		 * @param carrier network carrier to be set on the native side
		 */
		void setNetworkInfo(@NonNull String type, @NonNull String carrier);

		/**
		 * The {@link Native} through {@link Jni native} method(s)
		 */
		@NonNull
		Native JNI = new Native() {

			@NonNull
			private final ExecutorService executorService = Executors.newSingleThreadExecutor();

			@Override
			public void control(@NonNull final Control control, final int id) {
				// The control is only queued; this returns before the native side has seen it.
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						Jni.nSendCallControl(control.value, id);
					}
				});
			}

			@NonNull
			@Override
			public ExecutorService executor() {
				return executorService;
			}

			@Override
			public void getStats(@NonNull Stats stats) {
				// Unlike control(), stats are fetched synchronously on the caller's thread.
				Jni.nGetCallStats(stats);
			}

			@NonNull
			@Override
			public QualityIndicator qualityIndicator() {
				return Jni.nGetCallQualityIndicator();
			}

			@Override
			public void setNetworkInfo(@NonNull String type, @NonNull String carrier) {
				Jni.nSetNetworkInfo(type, carrier);
			}
		};
	}

	/**
	 * Common Stats holder
	 */
	public static class Stats {
		public int cpu;
		public float videoGrabRate;
		public float videoRateIn;
		public float videoRateOut;
		public int videoHeightIn;
		public int videoHeightOut;
		public int videoJitterIn;
		public int videoWidthIn;
		public int videoWidthOut;
		public long audioPacketMissed;
		public long audioPacketLossIn;
		public long videoPacketLossIn;
		public long videoIpThroughputIn;
		public long videoIpThroughputOut;
		public long timestamp;
	}

	public static class QualityIndicator {

		public final int local;
		public final int remote;

		private QualityIndicator(int local, int remote) {
			this.local = local;
			this.remote = remote;
		}

		@NonNull
		public static QualityIndicator create(int local, int remote) {
			return new QualityIndicator(local, remote);
		}
	}

	public static class StatsHistory {

		public static abstract class Entry {

			public final int timestamp;

			Entry(int timestamp) {
				this.timestamp = timestamp;
			}
		}

		public static class Fps extends Entry {

			public final int gfps;
			public final int sfps;
			public final int rfps;

			public Fps(int timestamp, int gfps, int sfps, int rfps) {
				super(timestamp);

				this.gfps = gfps;
				this.sfps = sfps;
				this.rfps = rfps;
			}
		}

		public static class Nqi extends Entry {

			public final int localAudio;
			public final int localVideo;
			public final int remoteAudio;
			public final int remoteVideo;

			public Nqi(int timestamp, int localAudio, int localVideo, int remoteAudio, int remoteVideo) {
				super(timestamp);

				this.localAudio = localAudio;
				this.localVideo = localVideo;
				this.remoteAudio = remoteAudio;
				this.remoteVideo = remoteVideo;
			}
		}

		/**
		 * 100 is only the initial capacity, not a cap. entries() returns this live list, not a
		 * copy.
		 */
		final List<Entry> entries = new ArrayList<>(100);

		@NonNull
		public List<Entry> entries() {
			return entries;
		}

		public void add(Entry entry) {
			this.entries.add(entry);
		}

		void addFps(int timestamp, int gfps, int sfps, int rfps) {
			add(new Fps(timestamp, gfps, sfps, rfps));
		}

		void addNqi(int timestamp, int localAudio, int localVideo, int remoteAudio, int remoteVideo) {
			add(new Nqi(timestamp, localAudio, localVideo, remoteAudio, remoteVideo));
		}
	}

	/**
	 * Common Traffic holder
	 */
	public static class Traffic {

		public final long rx;
		public final long tx;

		@NonNull
		public static String bytes2size(long bytes) {
			// Zero and negative counts, including TrafficStats.UNSUPPORTED (-1), print "0"; log10
			// below needs a positive value.
			if (bytes <= 0) return "0";
			final String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
			// This is the number of whole 1024 steps. For example, 1_500_000 bytes gives 6.18 /
			// 3.01 = 2.05, truncated to 2, and 1_500_000 / 1_048_576 = 1.43, printed as "1.4 MB".
			// Long.MAX_VALUE reaches index 6, the last unit.
			final int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024.d));
			return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}

		/**
		 * Traffic of this application since boot
		 */
		public Traffic() {
			// These counters cover every socket of this app's uid since boot, not only this call.
			int uid = Process.myUid();
			this.rx = TrafficStats.getUidRxBytes(uid);
			this.tx = TrafficStats.getUidTxBytes(uid);
		}

		/**
		 * Traffic of this application since the given reference
		 */
		public Traffic(@NonNull Traffic that) {
			int uid = Process.myUid();
			// Difference from the reference. For example, 5_000_000 bytes received now minus
			// 3_000_000 at creation gives 2_000_000.
			this.rx = TrafficStats.getUidRxBytes(uid) - that.rx;
			this.tx = TrafficStats.getUidTxBytes(uid) - that.tx;
		}

		@NonNull
		@Override
		public String toString() {
			return "Traffic{" +
					"rx=" + bytes2size(rx) +
					", tx=" + bytes2size(tx) +
					'}';
		}
	}

	/**
	 * The parent {@link Rtcc} instance used by this Call.
	 */
	@NonNull
	private final Rtcc rtcc;

	/**
	 * The {@link CallModule} used to create this object.
	 */
	@NonNull
	final CallModule callModule;

	/**
	 * The underlying native method(s) {@link Native} used by this call.
	 */
	@NonNull
	final Native nativeInterface;

	/**
	 * the call's status.
	 */
	@NonNull
	Status status;

	/**
	 * The call's assigned id.
	 *
	 */
	int id = UNDEFINED_ID;

	/**
	 * the call's type.
	 */
	@NonNull
	Type type;

	/**
	 * The call's parameters (as requested by accept(), if type is incoming).
	 */
	@NonNull
	Parameters parameters;

	/**
	 * The call's associated key.
	 */
	String key;

	/**
	 * The call's second party sip identifier.
	 */
	@Nullable
	String sipId;

	/**
	 * The call's remote type
	 */
	@NonNull
	private RemoteType remoteType;

	@Nullable
	private EndReason endReason;

	/**
	 * traffic at time of call creation
	 */
	@NonNull
	private Traffic referenceTraffic = new Traffic();

	/**
	 * traffic of the call, set once it has ended
	 */
	@Nullable
	private Traffic traffic;

	/**
	 * the call's participant on the second leg
	 */
	@Nullable
	private Participant participant;

	/**
	 * the call's surface renderer capabilities
	 */
	@NonNull
	final Sink.Video videoSink;

	/**
	 * the call's surface renderer capabilities
	 */
	@NonNull
	final Sink.Screenshare screenshareSink;

	/**
	 * the call's frame fetching capabilities
	 */
	@NonNull
	final FrameFetcher frameFetcher;

	/**
	 * the call's open audio channel
	 */
	@NonNull
	final AudioModule audioModule;

	/**
	 * the call's open video channel
	 */
	@NonNull
	final VideoModule videoModule;

	/**
	 * the call's conference module
	 */
	@NonNull
	final ConferenceModule conferenceModule;

	/**
	 * the call's screenshare module
	 */
	@NonNull
	final ScreenshareModule screenshareModule;

	/**
	 * Elapsed realtime timestamps of call creation, activation and end
	 */
	private final long startTimestamp;
	private long activeTimestamp;
	private long endTimestamp;

	@Nullable
	private BroadcastReceiver connectivityReceiver;

	/**
	 * true once a local hangup or deny has been requested
	 */
	private boolean hasRequestedHangup;

	/**
	 * logger
	 */
	@NonNull
	private final Logger log = Logger.get(Logger.Internal.CALL);

	/**
	 * Creates a new Call with status {@link Status#CREATING} using the provided modules, sinks and fetcher.
	 */
	Call(@NonNull Rtcc rtcc, @NonNull CallModule callModule, @NonNull AudioModule audioModule,
		 @NonNull VideoModule videoModule, @NonNull ScreenshareModule screenshareModule, @NonNull ConferenceModule conferenceModule,
		 @NonNull Sink.Video videoSink, @NonNull Sink.Screenshare screenshareSink, @NonNull FrameFetcher frameFetcher,
		 @NonNull Native nativeInterface) {
		// Unlike the other constructors, this one posts no StatusEvent and leaves id as
		// UNDEFINED_ID.
		this.startTimestamp = SystemClock.elapsedRealtime();

		this.status = Status.CREATING;
		this.remoteType = RemoteType.UNKNOWN;
		this.type = Type.UNKNOWN;
		this.parameters = new Parameters();
		this.rtcc = rtcc;
		this.callModule = callModule;
		this.audioModule = audioModule;
		this.videoModule = videoModule;
		this.screenshareModule = screenshareModule;
		this.conferenceModule = conferenceModule;
		this.videoSink = videoSink;
		this.screenshareSink = screenshareSink;
		this.frameFetcher = frameFetcher;
		this.nativeInterface = nativeInterface;
	}

	/**
	 * Creates a new Call with status {@link Status#CREATING}. Use this constructor when you receive a new incoming call for the given remote.
	 */
	Call(@NonNull Rtcc rtcc, @NonNull CallModule callModule, @NonNull Native nativeInterface, int id, @NonNull String key) {
		this.startTimestamp = SystemClock.elapsedRealtime();

		this.status = Status.CREATING;
		this.remoteType = RemoteType.UNKNOWN;
		this.parameters = new Parameters();
		// The id is already known here, and inbound calls are not started by created(); they wait
		// for accept().
		this.type = Type.CALL_INBOUND;
		this.rtcc = rtcc;
		this.callModule = callModule;
		this.nativeInterface = nativeInterface;
		this.key = key;
		this.id = id;
		this.videoSink = new Sink.Video(rtcc, this);
		this.screenshareSink = new Sink.Screenshare(rtcc, this);
		this.frameFetcher = new FrameFetcher(this);
		this.videoModule = new VideoModule(rtcc, this, frameFetcher);
		this.screenshareModule = new ScreenshareModule(rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
		this.audioModule = new AudioModule(rtcc, this, AudioModule.Native.JNI);
		this.conferenceModule = new ConferenceModule(rtcc, this, ConferenceModule.Native.JNI);

		// call status event
		rtcc.bus.post(new StatusEvent(this, status));
	}

	/**
	 * Creates a new Call with status {@link Status#CREATING}. Use this constructor when creating a new outgoing call
	 */
	Call(@NonNull Rtcc rtcc, @NonNull CallModule callModule, @NonNull Native nativeInterface, @NonNull String key, @NonNull Type type, @Nullable Parameters parameters) {
		this.startTimestamp = SystemClock.elapsedRealtime();

		this.status = Status.CREATING;
		this.remoteType = RemoteType.UNKNOWN;
		this.rtcc = rtcc;
		this.callModule = callModule;
		this.nativeInterface = nativeInterface;
		this.key = key;
		// A null argument yields all defaults. id stays UNDEFINED_ID until created() supplies it.
		this.parameters = new Parameters(parameters);
		this.type = type;
		this.videoSink = new Sink.Video(rtcc, this);
		this.screenshareSink = new Sink.Screenshare(rtcc, this);
		this.frameFetcher = new FrameFetcher(this);
		this.videoModule = new VideoModule(rtcc, this, frameFetcher);
		this.screenshareModule = new ScreenshareModule(rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
		this.audioModule = new AudioModule(rtcc, this, AudioModule.Native.JNI);
		this.conferenceModule = new ConferenceModule(rtcc, this, ConferenceModule.Native.JNI);

		// call status event
		rtcc.bus.post(new StatusEvent(this, status));
	}


	/**
	 * Logs connectivity changes while the call is active
	 */
	private void registerConnectivityReceiver() {
		// Both active codes may be reported; the receiver is registered once.
		if (connectivityReceiver != null) {
			return;
		}
		this.connectivityReceiver = new BroadcastReceiver() {

			private int lastType = getCurrentType();

			private int getCurrentType() {
				ConnectivityManager manager = (ConnectivityManager) rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// -1 stands for "no active network".
				return info != null ? info.getType() : -1;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// Only connected or connecting networks are logged and recorded; disconnections
				// are ignored.
				if (info != null && info.isConnectedOrConnecting()) {
					log.d(info.toString());
					lastType = info.getType();
				}
			}
		};

		rtcc.context().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Accepts the call with {@link Status#RINGING RINGING} status for this remote/session.
	 * The call status will be updated according to the underlying session response.
	 * <p>
	 * When successful, call status will be changed to {@link Status#ACTIVE ACTIVE}.
	 */
	public void accept() {
		if (log.d()) log.d("accept()");
		// Accepting with default Parameters requests video, so START is sent.
		_accept(new Parameters());
	}

	/**
	 * Time in milliseconds the call has been active, 0 if it never was
	 */
	public long activeDuration() {
		// 0 means no active code ever arrived.
		if (activeTimestamp == 0) return 0;
		// For example, active at 10_000 ms and ended at 70_000 ms gives 60_000 ms. While not
		// ended, it is measured against the current elapsed realtime.
		return (endTimestamp != 0 ? endTimestamp : SystemClock.elapsedRealtime()) - activeTimestamp;
	}

	/**
	 * Audio module of this call.
	 *
	 * @return call's audio module
	 */
	@NonNull
	public AudioModule audio() {
		return audioModule;
	}

	/**
	 * Conferencing module exposing additional APIs for conferencing. See conferencing documentation.
	 *
	 * @return call's conference module
	 */
	@NonNull
	public ConferenceModule conference() {
		return conferenceModule;
	}

	/**
	 * Internal Notification from native indicating the current call's identifier and key
	 */
	void created(int id, int cookie, @NonNull String key) {
		// Only honoured while CREATING. A later or repeated notification is rejected by the
		// precondition and changes nothing.
		if (!Preconditions.enforceCallStatus(log, this, Status.CREATING)) return;

		this.id = id;
		this.key = key;

		// an attendee with cookie 0xFFFF is handled as a plain outgoing call
		if (type == Type.CONFERENCE_ATTENDEE && cookie == 0XFFFF) {
			type = Type.CALL_OUTBOUND;
		}

		// outside of conferences, create the remote participant
		if (!isConference()) {
			// This runs after the attendee-to-outbound rewrite above, so such a call also gets a
			// remote participant.
			participant = Participant.createRemote(rtcc, this, key);
		}

		/**
		 * In case hangup has been requested before call creation succeeded
		 */
		if (hasRequestedHangup) {
			// hangup() ran while id was UNDEFINED_ID and could not address the call. STOP is sent
			// here with the new id, and the call is not started.
			log.d("Call created, but hangup was requested before");
			nativeInterface.control(Control.STOP, id);
			return;
		}

		/**
		 * Outgoing calls and conferences are started right away
		 */
		if (type == Type.CALL_OUTBOUND || type == Type.CONFERENCE_ATTENDEE || type == Type.CONFERENCE_HOST) {
			// Inbound calls are not started here; they wait in RINGING until accept() calls
			// startInternal().
			startInternal();
		}
	}

	/**
	 * Denies the call with {@link Status#RINGING RINGING} status for this remote/session.
	 * The call status will be updated according to the underlying session response.
	 * <p>
	 * When successful, call will be ended.
	 */
	public void deny() {
		log.d("deny()");
		/**
		 * In case rtcc is not connected return immediately
		 */
		if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) return;

		/**
		 * In case of call status is not in {@link Status#RINGING RINGING} state
		 */
		if (!Preconditions.enforceCallStatus(log, this, Status.RINGING)) return;

		/**
		 * Request call stop
		 */
		hasRequestedHangup = true;
		nativeInterface.control(Control.STOP, id);
	}

	/**
	 * Time in milliseconds since the call was created
	 */
	public long duration() {
		// This includes time before activation. For example, created at 5_000 ms, active at 10_000
		// ms and ended at 70_000 ms gives 65_000 ms, against 60_000 ms for activeDuration().
		return (endTimestamp != 0 ? endTimestamp : SystemClock.elapsedRealtime()) - startTimestamp;
	}

	/**
	 * Internal Notification from native indicating the current call's has terminated
	 */
	void end() {

		// teardown any participant left
		if (participant != null) {
			// Nulling the participant makes participant() return null for the rest of the call's
			// life.
			participant.teardown();
			participant = null;
		}

		// unregister the connectivity receiver
		if (connectivityReceiver != null) {
			// Android throws IllegalArgumentException when unregistering a receiver that is not
			// registered, so this only runs if the call reached an active code.
			rtcc.context().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		// teardown modules
		conferenceModule.teardown();
		videoModule.teardown();
		screenshareModule.teardown();
		audioModule.teardown();

		// teardown sinks
		videoSink.teardown();
		screenshareSink.teardown();
		// The frame fetcher goes last; the video and screenshare modules were built on it and are
		// torn down above.
		frameFetcher.teardown();

		// notify call module to reset current call
		this.callModule.reset();
	}

	@Nullable
	public EndReason endReason() {
		return endReason;
	}

	/**
	 * Ends the call. The call status will be updated according to the underlying session. When successful,
	 * call will be ended.
	 */
	public void hangup() {
		log.d("hangup()");
		/**
		 * In case rtcc is not connected return immediately
		 */
		if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) return;

		/**
		 * In case of call status is invalid
		 */
		if (!Preconditions.enforceCallStatus(log, this, Status.CREATING, Status.PROCEEDING, Status.RINGING, Status.ACTIVE)) return;

		// This is set before the id check, so both the deferred stop in created() and the
		// immediate stop below end with EndReason.LOCAL on code 28993.
		hasRequestedHangup = true;

		// Without an id, no control can be sent. The flag alone makes created() send STOP once the
		// id is known.
		if (id == UNDEFINED_ID) {
			log.d("Call not yet created, requesting hangup on next status");
			return;
		}

		nativeInterface.control(Control.STOP, id);
	}

	public int id() {
		return id;
	}

	/**
	 * Returns true if this call is a conference
	 *
	 * @return true if this call is a conference
	 */
	public boolean isConference() {
		return type == Type.CONFERENCE_HOST || type == Type.CONFERENCE_ATTENDEE;
	}

	@Nullable
	public String key() {
		return key;
	}

	@NonNull
	public Parameters parameters() {
		return parameters;
	}

	@Nullable
	public Participant participant() {
		return participant;
	}

	/**
	 * Method to be used to retrieve the call's current quality indicator
	 *
	 * @return the current call's quality indicator, or null if the call is not active
	 */
	@Nullable
	public QualityIndicator qualityIndicator() {
		// Returns null outside ACTIVE without touching the native side.
		if (!Preconditions.enforceCallStatus(log, this, Status.ACTIVE)) return null;
		return nativeInterface.qualityIndicator();
	}

	@NonNull
	public RemoteType remoteType() {
		return remoteType;
	}

	/**
	 * The parent {@link Rtcc} instance used by this call.
	 *
	 * @return the parent {@link Rtcc} instance
	 */
	@NonNull
	public Rtcc rtcc() {
		return rtcc;
	}

	/**
	 * ScreenShare module exposing additional APIs for screen sharing. You can start and stop a screen share
	 * session and if applicable, customize it according to the network capabilities and the remote
	 * device form factor.
	 *
	 * @return call's screenshare module
	 */
	@NonNull
	public ScreenshareModule screenshare() {
		return screenshareModule;
	}

	@Nullable
	public String sipId() {
		return sipId;
	}

	/**
	 * Method to be used to retrieve the call's current {@link Stats statistics}
	 *
	 * @return the current call's statistics
	 */
	@NonNull
	public Stats stats() {
		Stats stats = new Stats();
		// Wall-clock time in ms, set before the native side fills in the other fields.
		stats.timestamp = System.currentTimeMillis();
		nativeInterface.getStats(stats);
		return stats;
	}

	@NonNull
	public Status status() {
		return status;
	}

	@NonNull
	@Override
	public String toString() {
		return "Call{" +
				"id=" + id +
				", key='" + key + '\'' +
				", status=" + status +
				", type=" + type +
				", sipId='" + sipId + '\'' +
				", remoteType=" + remoteType +
				", endReason=" + endReason +
				", traffic=" + traffic() +
				", duration=" + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(duration())) +
				", activeDuration=" + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(activeDuration())) +
				'}';
	}

	/**
	 * Traffic of the call, measured up to now while it is not ended
	 */
	@NonNull
	public Traffic traffic() {
		// Before the end, each call re-reads TrafficStats against the creation snapshot.
		return traffic != null ? traffic : new Traffic(referenceTraffic);
	}

	@NonNull
	public Type type() {
		return type;
	}

	/**
	 * Internal Notification from native indicating the current call's remote has an associated SIP identifier
	 */
	void updateSipId(String sipId) {
		// The event is posted even when the id is unchanged or null.
		this.sipId = sipId;

		// notify inbound sip event
		rtcc.bus.post(new SipEvent(this, this.sipId));
	}

	/**
	 * Internal Notification from native indicating a status update on the current call
	 */
	void updateStatus(final int status) {
		if (log.d()) log.d("updateStatus(status=%s)", Constants.CallStatus.valueOf(status));
		Status newStatus = null;

		// Codes not listed below are logged and return before any state change or event. 28976
		// changes nothing and waits for 28977 or 28978.
		switch (status) {
			case 28960:
				newStatus = Status.RINGING;
				break;
			case 29008:
				newStatus = Status.PROCEEDING;
				break;
			case 28976:
				log.d("Waiting for secondary ACTIVE callback");
				break;
			case 28977:
			case 28978:
				if (status == Constants.CallStatus.ACTIVE_WEBRTC.code) {
					this.remoteType = RemoteType.WEBRTC;
				}
				if (status == Constants.CallStatus.ACTIVE_DRIVER.code) {
					this.remoteType = RemoteType.DRIVER;
				}
				newStatus = Status.ACTIVE;
				// activeDuration() treats 0 as "never active", so this is the only place that
				// makes it count.
				activeTimestamp = SystemClock.elapsedRealtime();

				// make sure we are aware of network changes
				updateNetworkInfo();
				// The receiver is only registered once the call is active. end() unregisters it
				// only if this point was reached.
				registerConnectivityReceiver();
				break;
			case 28992:
			case 28993:
			case 28994:
				newStatus = Status.ENDED;
				switch (status) {
					case 28992:
						endReason = EndReason.REMOTE;
						break;
					case 28993:
						// 28993 counts as LOCAL only when hangup() or deny() has set
						// hasRequestedHangup; otherwise the same code is reported as UNEXPECTED.
						endReason = hasRequestedHangup ? EndReason.LOCAL : EndReason.UNEXPECTED;
						break;
					case 28994:
						endReason = EndReason.DEAD_PARTY;
						break;
					default:
						endReason = EndReason.UNEXPECTED;
						break;
				}
				// A non-zero endTimestamp is what stops duration() and activeDuration() reading
				// the live clock, so it must be set before the call is logged and torn down.
				endTimestamp = SystemClock.elapsedRealtime();
				// Traffic is frozen here as the difference from referenceTraffic; from now on
				// traffic() returns this fixed value instead of measuring again.
				this.traffic = new Traffic(referenceTraffic);
				// This is logged before status is assigned below, so the logged status is still
				// the previous one.
				log.i(this.toString());
				// end() tears down modules, sinks and the participant, and resets the call module,
				// before the ENDED event is posted. Listeners of that event see a call that is
				// already torn down.
				end();
				break;
			default:
				log.i("updateStatus(status=%s) Unknown status", status);
				return;
		}

		// nothing to notify if no new status
		if (newStatus == null || newStatus == this.status) {
			return;
		}

		// update and notify call status event
		this.status = newStatus;
		rtcc.bus.post(new StatusEvent(this, newStatus));
	}

	/**
	 * Video module exposing additional APIs and mechanisms for videocalls.
	 * You can start and stop a videocall session and if applicable, customize it according to the
	 * network capabilities and the remote device form factor.
	 *
	 * @return call's video module
	 */
	@NonNull
	public VideoModule video() {
		return videoModule;
	}

	/**
	 * Accepts the ringing call with the provided parameters
	 */
	public void accept(@NonNull Parameters parameters) {
		if (log.d()) log.d("accept(parameters=%s)", parameters);
		// The annotation is not enforced at runtime. Null throws here, while wrong states only log
		// and return.
		if (parameters == null) {
			throw RtccExceptions.newNullPointerException("[parameters] must not be null");
		}
		_accept(parameters);
	}

	/**
	 * Accepts the ringing call with a copy of the provided {@link Parameters} and starts it.
	 *
	 * @param parameters local issued parameters
	 */
	private void _accept(@NonNull Parameters parameters) {
		/**
		 * In case we are not connected return immediately
		 */
		if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;

		/**
		 * In case the call is not in the right status,
		 */
		if (!Preconditions.enforceCallStatus(log, this, Status.RINGING)) return;

		// A copy is taken so that changes the caller makes afterwards do not affect this call.
		// Unlike hangup() and deny(), accepting requires CONNECTED and rejects NETWORK_LOST.
		this.parameters = new Parameters(parameters);

		/**
		 * Hook the internal request
		 */
		startInternal();
	}

	/**
	 * Internal request for starting calls. It selects the proper control (START, STARTNOVIDEO) according
	 * to whether the local parameters request video.
	 */
	private void startInternal() {
		// video() defaults to true when it was never set, so only an explicit video(false) selects
		// STARTNOVIDEO.
		if (parameters.video()) {
			/**
			 * Call start request with local video
			 **/
			nativeInterface.control(Control.START, id);
		} else {
			/**
			 * Call start request without local video
			 **/
			nativeInterface.control(Control.STARTNOVIDEO, id);
		}
	}

	/**
	 * Passes the current network type and carrier to the native side
	 */
	private void updateNetworkInfo() {
		// This runs on each active code. Later connectivity changes are only logged by the
		// receiver and not passed to the native side.
		final String type = Utils.networkType(rtcc.context()).value;
		final String carrier = Utils.networkCarrier(rtcc.context());

		log.i("updateNetworkInfo(type:%s, carrier:%s)", type, carrier);

		nativeInterface.setNetworkInfo(type, carrier);
	}

	enum Control {

		START(0x4100),
		STARTNOVIDEO(0x41F0),
		STOP(0x4200),
		STARTVIDEO(0x4300),
		STOPVIDEO(0x4400),
		JOIN(0x4500),
		SWITCH(0x4600),
		PROFILESD(0x4700),
		PROFILEMD(0x4800),
		PROFILEHD(0x4900),
		LOCKPROFILE(0x4980),
		UNLOCKPROFILE(0x4990),
		HOLD(0x4A00),
		RESUME(0x4B00),
		STARTSHARE(0x4C00),
		STOPSHARE(0x4D00),
		STOPRECORD(0x4E1B),
		PAUSERECORD(0x4E1C),
		RESUMERECORD(0x4E1D),
		BOOKMARK(0x4E1E);

		/**
		 * This value is passed unchanged to the native side by Native.JNI.control().
		 */
		private final int value;

		Control(int value) {
			this.value = value;
		}
	}
}

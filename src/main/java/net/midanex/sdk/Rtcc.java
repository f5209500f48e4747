package net.midanex.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

/**
 * The SDK's entry point: connects one user at a time and holds the modules. Status changes are
 * posted on the {@link #bus()} as {@link Status}, failures as {@link Error}.
 */
public final class Rtcc {

	public enum Status {
		IDLE,
		CONNECTING,
		CONNECTED,
		NETWORK_LOST,
		DISCONNECTING
	}

	public enum Error {
		BAD_CREDENTIALS,
		NETWORK_ERROR,
		NETWORK_LOST,
		/**
		 * the connection is closed, also after {@link #disconnect()}
		 */
		DISCONNECTED
	}

	@Nullable
	static Rtcc instance;

	public static synchronized void init(@NonNull Context context) {
		if (instance == null) instance = new Rtcc(context.getApplicationContext());
	}

	/**
	 * The instance made by {@link #init(Context)}, null before
	 */
	public static Rtcc instance() {
		return instance;
	}

	@NonNull
	final EventBus bus = new EventBus();

	@NonNull
	private final Context context;

	@NonNull
	private final CallModule callModule = new CallModule(this);

	@NonNull
	private final AcdModule acdModule = new AcdModule(this);

	@NonNull
	private final DataChannelModule dataChannelModule = new DataChannelModule(this);

	@NonNull
	private final MeetingPointModule meetingPointModule = new MeetingPointModule(this);

	@NonNull
	private final PresenceModule presenceModule = new PresenceModule();

	@NonNull
	private final Utils utils = new Utils();

	@NonNull
	private Status status = Status.IDLE;

	@Nullable
	private User user;

	@NonNull
	private final Logger log = Logger.get("RTCC");

	private Rtcc(@NonNull Context context) {
		this.context = context;
	}

	@NonNull
	public AcdModule acd() {
		return acdModule;
	}

	@NonNull
	public EventBus bus() {
		return bus;
	}

	@NonNull
	public CallModule call() {
		return callModule;
	}

	/**
	 * Connects the built user; CONNECTED and the user's registration follow on the bus.
	 */
	public void connect(@NonNull User.Builder<?, ?> builder) {
		if (!Preconditions.enforceRtccStatus(log, this, Status.IDLE)) return;
		user = builder.build();
		updateStatus(Status.CONNECTING);
		Jni.nConnect(user);
	}

	@NonNull
	public Context context() {
		return context;
	}

	@NonNull
	public DataChannelModule dataChannel() {
		return dataChannelModule;
	}

	/**
	 * Ends the connection and its call; IDLE and {@link Error#DISCONNECTED} follow on the bus.
	 */
	public void disconnect() {
		if (!Preconditions.enforceRtccStatus(log, this, Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST)) return;
		updateStatus(Status.DISCONNECTING);
		Jni.nDisconnect();
	}

	@NonNull
	public MeetingPointModule meetingPoint() {
		return meetingPointModule;
	}

	@NonNull
	public PresenceModule presence() {
		return presenceModule;
	}

	@NonNull
	public Status status() {
		return status;
	}

	/**
	 * The connected user, null while IDLE
	 */
	@Nullable
	public User user() {
		return user;
	}

	@NonNull
	public Utils utils() {
		return utils;
	}

	/**
	 * Internal Notification from native indicating the connection status
	 */
	void updateStatus(@NonNull Status status) {
		if (status == this.status) return;
		this.status = status;
		if (status == Status.IDLE) user = null;
		bus.post(status);
		if (status == Status.IDLE) bus.post(Error.DISCONNECTED);
	}

	/**
	 * Internal Notification from native indicating the connected user's registration
	 */
	void updateRegistration(@NonNull User.Status status) {
		if (user == null || user.status == status) return;
		user.status = status;
		bus.post(new RegistrationEvent(status));
	}
}

package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Automatic call distribution: queues a request for an agent, who then calls.
 */
public class AcdModule {

	public static class Request {

		boolean cancelled;
		boolean ready;
		int index;
		int length;

		/**
		 * Position in the queue, from 1
		 */
		public int index() {
			return index;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * True once an agent takes the request
		 */
		public boolean isReady() {
			return ready;
		}

		/**
		 * Length of the queue
		 */
		public int length() {
			return length;
		}
	}

	@NonNull
	private final Rtcc rtcc;

	@Nullable
	private Request request;

	@NonNull
	private final Logger log = Logger.get("ACD");

	AcdModule(@NonNull Rtcc rtcc) {
		this.rtcc = rtcc;
	}

	/**
	 * Cancels the current request, if any
	 */
	public void cancel() {
		if (request == null || request.cancelled) return;
		request.cancelled = true;
		Jni.nAcdCancel();
	}

	/**
	 * The last request, null if none was made
	 */
	@Nullable
	public Request get() {
		return request;
	}

	/**
	 * Queues a request for an agent whose attributes match value on the bits of mask. False when
	 * not connected.
	 */
	public boolean request(long mask, long value) {
		if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return false;
		request = new Request();
		Jni.nAcdRequest(mask, value);
		return true;
	}

	/**
	 * Internal Notification from native indicating the request's place in the queue
	 */
	void updateQueue(int index, int length) {
		if (request == null || request.cancelled) return;
		request.index = index;
		request.length = length;
		rtcc.bus.post(new AcdQueueEvent(request));
	}

	/**
	 * Internal Notification from native indicating an agent took the request
	 */
	void ready() {
		if (request == null || request.cancelled) return;
		request.ready = true;
		rtcc.bus.post(new AcdReadyEvent(request));
	}
}

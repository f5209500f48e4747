/*
 * Runs a queue of Step objects one at a time and tracks the whole run as IDLE, ACTIVE or ENDED.
 * Every queue advance and interruption is posted to the main looper through executor, so step
 * transitions happen on the main thread in posted order. A finishing step calls next with any
 * follow-up steps; these are appended, the finished head is dropped and the new head started, and
 * an empty queue ends the run. It also binds ScenarioService for the current step and forwards
 * connection callbacks only while that step is ACTIVE. Each status change is posted on the SDK
 * bus.
 */
package com.lanmezo.universal.scenario;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;

public class Scenario {

	private static final Logger logger = Logger.get("Scenario");

	public static boolean ignoreAndFilterInbandDatachannel = false;

	public enum Status {
		IDLE,
		ACTIVE,
		ENDED,
	}

	@SuppressWarnings("WeakerAccess")
	public final class StatusEvent {

		private final Status status;

		private StatusEvent(Status status) {
			super();
			this.status = status;
		}

		public Scenario scenario() {
			return Scenario.this;
		}

		public Status status() {
			return status;
		}
	}

	/**
	 * Because work is posted rather than run inline, a step that calls next from inside its own
	 * run returns before the following step starts. This avoids nested transitions.
	 */
	private final Executor executor = new Executor() {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable runnable) {
			handler.post(runnable);
		}
	};

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder is cast to LocalBinder, so this connection only works with the in-process
			// ScenarioService.
			service = ((ScenarioService.LocalBinder)binder).getService();
			logger.d("onServiceConnected(%s@%s)", service.getClass().getName(), Integer.toHexString(service.hashCode()));

			Step step = steps.peek();
			if (step != null && step.is(Step.State.ACTIVE)) {
				step.onServiceConnected(service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			logger.d("onServiceDisconnected()");
			service = null;

			Step step = steps.peek();
			if (step != null && step.is(Step.State.ACTIVE)) {
				step.onServiceDisconnected();
			}
		}
	};

	private Status status = Status.IDLE;
	private final Queue<Step> steps = new LinkedList<>();

	ScenarioService service;

	private Scenario(Step step) {
		super();
		steps.add(step);
	}

	/**
	 * An IDLE scenario ends at once. For an ACTIVE head the step is asked to interrupt, and by
	 * default it fails. Failing posts next, which drops that head and starts the following queued
	 * step, if any.
	 */
	private void interruptFromExecutor() {
		switch (status) {
			case IDLE:
				status(Status.ENDED);
				break;
			case ACTIVE:
				Step step = steps.peek();
				if (step == null) {
					status(Status.ENDED);
					break;
				}

				switch (step.state()) {
					case IDLE:
					case SUCCESS:
					case FAILURE:
						status(Status.ENDED);
						break;
					case ACTIVE:
						step._interrupt();
						break;
				}
				break;
		}
	}

	private void nextFromExecutor(Step...steps) {
		// Follow-up steps are appended behind the current head even when the scenario is not
		// ACTIVE.
		if (steps != null && steps.length != 0) {
			this.steps.addAll(Arrays.asList(steps));
		}

		if (status != Status.ACTIVE) {
			return;
		}

		Step step = this.steps.peek();
		if (step == null) {
			status(Status.ENDED);
			return;
		}

		// An ACTIVE head is left alone, because it calls next again itself when it finishes. A
		// finished head is removed and another pass is posted, so consecutive finished steps are
		// skipped one pass at a time.
		switch (step.state()) {
			case IDLE:
				step._start(this);
				break;
			case SUCCESS:
			case FAILURE:
				this.steps.poll();
				next();
				break;
		}
	}

	public static Scenario with(Step step) {
		return new Scenario(step);
	}

	/**
	 * When a service is already bound, the active head gets onServiceConnected immediately instead
	 * of a second binding.
	 */
	void bindService() {
		if (service != null) {
			Step step = steps.peek();
			if (step != null && step.is(Step.State.ACTIVE)) {
				step.onServiceConnected(service);
			}
			return;
		}

		Context context = Universal.context();
		context.bindService(new Intent(context, ScenarioService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void interrupt() {
		logger.d("interrupt()");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				interruptFromExecutor();
			}
		});
	}

	public boolean is(Status status) {
		return this.status == status;
	}

	void next(final Step...steps) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				nextFromExecutor(steps);
			}
		});
	}

	public void resume() {
		logger.d("resume()");

		Step step = step();
		if (step == null) {
			return;
		}

		step._resume();
	}

	public ScenarioService service() {
		return service;
	}

	void start() {
		logger.d("start()");

		// Only the first call from IDLE has any effect. Status becomes ACTIVE before next is
		// posted, because nextFromExecutor does nothing unless the scenario is ACTIVE.
		if (status != Status.IDLE) {
			return;
		}

		status(Status.ACTIVE);

		UniversalLoadingActivity.start(Universal.context());

		next();
	}

	public Status status() {
		return status;
	}

	public Step step() {
		return steps.peek();
	}

	void unbindService() {
		// With nothing bound, the active head is still told it is disconnected, so steps get a
		// matching callback either way.
		if (service == null) {
			Step step = steps.peek();
			if (step != null && step.is(Step.State.ACTIVE)) {
				step.onServiceDisconnected();
			}

			return;
		}

		// An explicit unbind does not trigger the connection's onServiceDisconnected, so service
		// is cleared here directly.
		Universal.context().unbindService(connection);
		service = null;
	}

	private void status(Status status) {
		logger.d("status(%s)", status);

		this.status = status;

		Rtcc.instance().bus().post(new Scenario.StatusEvent(status));

		// Ending the scenario releases any binding a step left open.
		if (status == Status.ENDED && service != null) {
			logger.e("Service is still bound but scenario is now ended... Forgot to call #unbind() ?");
			unbindService();
		}
	}
}

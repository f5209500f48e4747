/*
 * Base class for one unit of work in a Scenario. A step moves once from IDLE to ACTIVE and then to
 * SUCCESS or FAILURE, and each change is posted on the SDK bus as a StateEvent. The scenario
 * drives it through _start, _interrupt and _resume. Subclasses implement onBind, run and onUnbind,
 * then end with success or failure, optionally passing follow-up steps that the scenario queues
 * behind them. Service helpers go through the owning scenario, so a step reaches ScenarioService
 * only after it has been started.
 */
package com.lanmezo.universal.scenario;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.CallSuper;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.Utils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;

public abstract class Step {

	public interface WithSession {
		Session session();
	}

	public enum State {
		IDLE,
		ACTIVE,
		SUCCESS,
		FAILURE
	}

	private static final Logger logger = Logger.get("Step");

	public final class StateEvent {
		private final State state;

		private StateEvent(State state) {
			super();
			this.state = state;
		}

		public State state() {
			return state;
		}

		public Step step() {
			return Step.this;
		}
	}

	/*
	 * To help differentiate several instances of same step
	 * and help debug when using log
	 */
	private final String tag = getClass().getName() + "@" + Integer.toHexString(hashCode());

	private State state = State.IDLE;
	private Scenario scenario;

	protected Step() {
		super();
	}

	/**
	 * Only an ACTIVE step can finish, so a second success or failure call is ignored. The order
	 * is: set and publish the state, run onUnbind, then tell the scenario to advance with the
	 * given follow-ups.
	 */
	private void finish(boolean success, Step...steps) {
		if (state != State.ACTIVE) {
			return;
		}

		state(success ? State.SUCCESS : State.FAILURE);

		logger.d("onUnbind(%s)", tag);
		onUnbind();

		if (scenario != null) {
			scenario.next(steps);
		}
	}

	@CallSuper
	void _interrupt() {
		if (!is(State.ACTIVE)) {
			return;
		}

		logger.d("interrupt(%s)", tag);
		interrupt();
	}

	@CallSuper
	void _resume() {
		if (!is(State.ACTIVE)) {
			return;
		}

		logger.d("resume(%s)", tag);
		resume();
	}

	@CallSuper
	void _start(Scenario scenario) {
		if (state != State.IDLE) {
			return;
		}

		this.scenario = scenario;

		logger.d("onBind(%s)", tag);
		onBind(scenario);

		state(State.ACTIVE);

		logger.d("run(%s)", tag);
		run();
	}

	protected final void bindService() {
		logger.d("bindService(%s)", tag);

		if (scenario == null) {
			return;
		}

		// An already bound service is handed straight to this step without going through Scenario.
		ScenarioService service = scenario.service();
		if (service != null) {
			onServiceConnected(service);
			return;
		}

		scenario.bindService();
	}

	@CallSuper
	protected void interrupt() {
		if (isServiceBound()) {
			unbindService();
		}

		finish(false);
	}

	public boolean is(State state) {
		return (this.state == state);
	}

	protected final boolean isServiceBound() {
		return (scenario != null && scenario.service() != null);
	}

	protected abstract void onBind(Scenario scenario);

	public void onServiceConnected(ScenarioService service) {}

	public void onServiceDisconnected() {}

	protected abstract void onUnbind();

	protected boolean networkExpected() {
		Context context = Universal.context();

		if (!Utils.isNetworkAvailable(context)) {
			toastConnectionError(Rtcc.Error.NETWORK_ERROR);
			return false;
		}

		return true;
	}

	/**
	 * The default resume only brings the loading screen forward again.
	 */
	protected void resume() {
		UniversalLoadingActivity.start(Universal.context());
	}

	protected abstract void run();

	public Scenario scenario() {
		return scenario;
	}

	public State state() {
		return state;
	}

	protected final void success(Step...steps) {
		logger.d("success(%s)", tag);

		finish(true, steps);
	}

	protected void toastConnectionError(Rtcc.Error error) {

		switch (error) {
			case BAD_CREDENTIALS:
				Utils.safeToast(
					Universal.context(),
					Toast.LENGTH_LONG,
					(R.string.universal_connection_error_authentication),
					0
				);
				break;
			case NETWORK_ERROR:
				Utils.safeToast(
					Universal.context(),
					Toast.LENGTH_LONG,
					(R.string.universal_connection_error_network),
					0
				);
				break;
			case NETWORK_LOST:
				Utils.safeToast(
					Universal.context(),
					Toast.LENGTH_LONG,
					(R.string.universal_connection_error_unavailable)
				);
				break;
			default:
				break;
		}

	}

	protected final void unbindService() {
		logger.d("unbindService(%s)", tag);

		if (scenario == null) {
			return;
		}

		// Without a bound service the step still gets its onServiceDisconnected callback.
		if (scenario.service() == null) {
			onServiceDisconnected();
			return;
		}

		scenario.unbindService();
	}

	protected final void updateServiceNotification() {
		if (scenario == null) {
			return;
		}

		ScenarioService service = scenario.service();
		if (service != null) {
			service.updateNotification();
		}
	}

	private void state(State state) {
		logger.d("state(%s, %s)", tag, state);

		// State is stored before the event is posted, so a subscriber calling state() on the step
		// sees the new value.
		this.state = state;
		Rtcc.instance().bus().post(new StateEvent(state));
	}

	protected final void failure(String reason) {
		logger.e(reason);
		logger.e("failure(%s)", tag);
		// The reason is only logged; no follow-up steps are queued.
		finish(false);
	}

	protected final void failure(Step...steps) {
		logger.e("failure(%s)", tag);
		finish(false, steps);
	}
}

/*
 * Hosts the scenario notification and gives bound steps an in-process handle through LocalBinder.
 * On creation it registers on the SDK bus, so every Step.StateEvent refreshes the notification; on
 * destruction it unregisters before tearing the notification down. A tap on the notification
 * action arrives as a start command with ACTION_STOP and interrupts the current scenario.
 */
package com.lanmezo.universal.scenario;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Keep;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

/**
 * Foreground service showing the scenario notification while a scenario step is bound to it.
 */
public class ScenarioService extends Service {

	private static final String TAG = "ScenarioService";
	private static final String ACTION_STOP = "ScenarioService.STOP";

	static PendingIntent stop(Context context) {
		Intent intent = new Intent(context, ScenarioService.class);
		intent.setAction(ACTION_STOP);

		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	final class LocalBinder extends Binder {
		ScenarioService getService() {
			return ScenarioService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private ScenarioNotification notification;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate() called");

		Rtcc.instance().bus().register(this);

		notification = new ScenarioNotification(this);
		// This must follow the constructor, which only prepares the builder. onCreate creates the
		// channel and pending intents and makes the first startForeground call.
		notification.onCreate(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy() called");

		Rtcc.instance().bus().unregister(this);

		notification.onDestroy(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");

		// Interruption is posted to the main looper by Scenario, so this returns before the
		// scenario reacts.
		if (ACTION_STOP.equals(intent.getAction())) {
			Universal.scenario().interrupt();
		}

		// Each start command is released right away. The service keeps running while steps keep it
		// bound, and START_NOT_STICKY keeps the system from restarting it after it is killed.
		stopSelfResult(startId);

		return Service.START_NOT_STICKY;
	}

	@Keep @Event
	public void onStepStateEvent(Step.StateEvent event) {
		updateNotification();
	}

	public void updateNotification() {
		notification.update(this);
	}
}

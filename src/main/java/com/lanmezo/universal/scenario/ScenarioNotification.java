/*
 * Builds and refreshes the foreground notification of ScenarioService from the scenario's current
 * step and the SDK call. Each update sets title, text, icons, tap target and progress from whether
 * that step is a CallStep while the SDK holds a call. It then reposts the notification through
 * startForeground under the same id and lets Updater decide whether periodic refreshes continue.
 * The builder and its one action are created once and mutated on every update. onCreate must run
 * before the first update, because it prepares the pending intents, the large icon and, on Oreo
 * and later, the channel the builder names.
 */
package com.lanmezo.universal.scenario;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.Feature;
import com.lanmezo.universal.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Utils;

class ScenarioNotification {

	/**
	 * Refreshes the notification periodically so its traffic figures stay current. This runs only
	 * while traffic display is enabled and a call exists.
	 */
	private static class Updater {

		private Timer refreshTimer;
		private TimerTask refreshTimerTask;

		private void start(final ScenarioService service) {
			// Starting is idempotent: a running timer is kept, so repeated updates never stack
			// timers.
			if (refreshTimer != null || refreshTimerTask != null) {
				return;
			}

			// The task holds the service weakly so the timer does not keep a destroyed service
			// alive. Once the service has been collected, the task stops the timer itself.
			final WeakReference<ScenarioService> reference = new WeakReference<>(service);
			refreshTimerTask = new TimerTask() {
				@Override
				public void run() {
					final ScenarioService service = reference.get();
					if (service != null) {
						service.updateNotification();
					} else {
						stop();
					}
				}
			};

			// The first refresh comes after 5 seconds and then repeats every 5 seconds at a fixed
			// rate. It runs on the Timer's own thread, not the main thread.
			long period = TimeUnit.SECONDS.toMillis(5);
			refreshTimer = new Timer("UniversalNotificationTimer");
			refreshTimer.scheduleAtFixedRate(refreshTimerTask, period, period);
		}

		private void stop() {
			if (refreshTimerTask != null) {
				refreshTimerTask.cancel();
				refreshTimerTask = null;
			}

			if (refreshTimer != null) {
				refreshTimer.cancel();
				// purge drops the cancelled task from the timer's queue. The fields are nulled so
				// a later start can create a fresh timer.
				refreshTimer.purge();
				refreshTimer = null;
			}
		}

		public void check(ScenarioService service) {
			// Boolean.TRUE.equals treats an unset setting as false.
			if (Boolean.TRUE.equals(Universal.settings().networkTraffic().get()) &&
				Rtcc.instance().call().get() != null) {
				start(service);
			} else {
				stop();
			}
		}
	}

	private final NotificationCompat.Builder builder;
	private final NotificationCompat.Action action;
	private PendingIntent pendingIntentLoading;
	private PendingIntent pendingIntentCall;
	private Bitmap largeIcon;

	private final Updater updater = new Updater();

	ScenarioNotification(ScenarioService service) {
		// The action is built with a null step, so it starts as abort with the clear icon until
		// update switches it to hang up. Tapping it sends ACTION_STOP to the service.
		this.action = new NotificationCompat.Action(
			getNotificationActionIcon(null),
			getNotificationActionTitle(service, null),
			ScenarioService.stop(service)
		);

		this.builder = new NotificationCompat.Builder(service, getNotificationChannelId(service))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_CALL)
			.setColor(ContextCompat.getColor(service, R.color.universal_colorNotification))
			.setUsesChronometer(true)
			.setOngoing(true)
			.setAutoCancel(false)
			.addAction(action)
			.setLocalOnly(true)
			.setOnlyAlertOnce(true);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createNotificationChannel(Context context) {
		if (!Utils.hasOreo()) {
			return;
		}

		String id = getNotificationChannelId(context);
		CharSequence name = context.getText(R.string.universal_service_notification_channel_name);

		// Low importance gives the channel's notifications no sound.
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel = new NotificationChannel(
			id,
			name,
			importance
		);

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(channel);
	}

	private static @DrawableRes int getNotificationActionIcon(Step step) {
		return isInCall(step)
			? R.drawable.universal_ic_call_end_red_24dp
			: R.drawable.universal_ic_clear_24dp;
	}

	private static CharSequence getNotificationActionTitle(Context context, Step step) {
		return isInCall(step)
			? context.getText(R.string.universal_notification_action_hangup)
			: context.getText(R.string.universal_notification_action_abort);
	}

	private static @NonNull String getNotificationChannelId(Context context) {
		return context.getString(R.string.universal_service_notification_channel_id);
	}

	@SuppressWarnings("deprecation")
	@Nullable
	private static CharSequence getNotificationContentInfo() {
		// Before Nougat the traffic text goes into content info. From Nougat on,
		// getNotificationSubText carries it instead, so it appears in exactly one place.
		return Utils.hasNougat() ? null : getTrafficValues();
	}

	private PendingIntent getNotificationContentIntent(Step step) {
		return isInCall(step) ? pendingIntentCall : pendingIntentLoading;
	}

	private static CharSequence getNotificationContentText(Context context, Step step) {
		return isInCall(step) ? context.getText(R.string.universal_notification_text_active) : null;
	}

	private static CharSequence getNotificationContentTitle(Context context, Step step) {
		return isInCall(step)
			? context.getText(R.string.universal_notification_title_active)
			: context.getText(R.string.universal_notification_title_connecting);
	}

	private Bitmap getNotificationLargeIcon() {
		return largeIcon;
	}

	private static @DrawableRes int getNotificationSmallIcon(Step step) {
		return isInCall(step)
			? R.drawable.universal_ic_voice_chat_24dp
			: R.drawable.universal_ic_wifi_tethering_24dp;
	}

	@Nullable
	private static CharSequence getNotificationSubText() {
		return Utils.hasNougat() ? getTrafficValues() : null;
	}

	@Nullable
	private static CharSequence getTrafficValues() {
		if (!Boolean.TRUE.equals(Universal.settings().networkTraffic().get())) {
			return null;
		}

		Call call = Rtcc.instance().call().get();
		if (call == null || call.status() != Call.Status.ACTIVE) {
			return null;
		}

		Call.Traffic traffic = call.traffic();
		// Received bytes come first and sent bytes second, each formatted by bytes2size.
		return String.format("\u2b07%s  \u2b06%s",
			Call.Traffic.bytes2size(traffic.rx),
			Call.Traffic.bytes2size(traffic.tx)
		);
	}

	private static boolean isInCall(Step step) {
		if (!(step instanceof CallStep)) {
			return false;
		}

		// Being on a CallStep is not enough: the SDK must also hold a call. A call step that is
		// still connecting therefore keeps the connecting look.
		return Rtcc.instance().call().get() != null;
	}

	private static boolean isIndeterminate(Step step) {
		// While not in a call the progress bar spins indeterminately. During a call,
		// setProgress(0, 0, false) removes the bar.
		return !isInCall(step);
	}

	private static void updateAction(ScenarioService service,
									 NotificationCompat.Builder builder,
									 NotificationCompat.Action action, Step step) {

		// mActions is the builder's own action list, so changing it changes the buttons in the
		// next build.
		ArrayList<NotificationCompat.Action> actions = builder.mActions;

		// While the SDK disconnects, the button is removed. On a later update under another status
		// the list is empty again, so the same action object is re-added.
		if (Rtcc.instance().status() == Rtcc.Status.DISCONNECTING) {
			actions.clear();
			return;
		}

		// The shared action is edited in place, so the builder that already holds it picks up the
		// new title and icon. It is re-added only when the list is empty, which avoids duplicate
		// buttons.
		action.title = getNotificationActionTitle(service, step);
		action.icon = getNotificationActionIcon(step);

		if (actions.isEmpty()) {
			builder.addAction(action);
		}
	}

	/**
	 * Both PendingIntents use request code 0 and FLAG_IMMUTABLE. The loading intent is null when the
	 * feature is off or no intent exists, and tapping then opens nothing.
	 */
	void onCreate(ScenarioService service) {
		Intent intent = UniversalLoadingActivity.intent(service);

		pendingIntentLoading = (Feature.LOADING_ACTIVITY.isEnabled(service) && intent != null)
			? PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE)
			: null;

		pendingIntentCall = PendingIntent.getActivity(service, 0, CallActivity.intent(service), PendingIntent.FLAG_IMMUTABLE);

		// The large icon is set only below Nougat and stays null from Nougat on.
		largeIcon = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			? UiUtils.applicationBitmapIcon(service)
			: null;

		if (Utils.hasOreo()) {
			createNotificationChannel(service);
		}

		update(service);
	}

	void onDestroy(ScenarioService service) {
		// The timer is stopped first so it cannot repost the notification after foreground state
		// is dropped.
		updater.stop();

		// Passing true also removes the notification.
		service.stopForeground(true);

		if (pendingIntentLoading != null) {
			pendingIntentLoading.cancel();
		}

		if (pendingIntentCall != null) {
			pendingIntentCall.cancel();
		}

		if (largeIcon != null) {
			largeIcon = null;
		}
	}

	void update(ScenarioService service) {
		// This reads the head step of the global scenario; a null step gives the connecting look.
		Step step = Universal.scenario().step();

		NotificationCompat.Builder builder = this.builder
			.setLargeIcon(getNotificationLargeIcon())
			.setSmallIcon(getNotificationSmallIcon(step))
			.setContentTitle(getNotificationContentTitle(service, step))
			.setContentText(getNotificationContentText(service, step))
			.setContentInfo(getNotificationContentInfo())
			.setSubText(getNotificationSubText())
			.setContentIntent(getNotificationContentIntent(step))
			.setProgress(0, 0, isIndeterminate(step));

		updateAction(service, builder, action, step);

		// The fixed id 1 makes each call replace the same notification rather than add a new one.
		service.startForeground(1, builder.build());

		updater.check(service);
	}
}

/*
 * Shows a waiting screen while a scenario is loading or a call is queued, and closes it once the
 * call is active or the scenario has ended. The screen reads the current scenario, the call and
 * any ACD request through Universal.scenario() and Rtcc.instance(), and renders a title, a message
 * and a progress view from them. Between onStart and onStop it is registered with Universal, so
 * the @Event handlers can refresh the text, show a consent dialog or close the screen. Every path
 * that closes the screen itself goes through finishAndIgnoreRtcc. When the screen closes any other
 * way, onStop may interrupt the scenario.
 */
package com.lanmezo.universal.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.AcdHttpCallStep;
import com.lanmezo.universal.util.Feature;
import com.lanmezo.universal.util.UiUtils;
import com.lanmezo.universal.util.Utils;

import java.util.List;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.StatusEvent;

public class UniversalLoadingActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate only after the early-return checks. It is read only from onStop, and
     * only when the finishAndIgnoreRtcc flag is false. Every early return in onCreate sets that
     * flag first, so the field is never read while still null.
     */
    private KeyguardManager keyguardManager;

    /**
     * These three views stay null until onCreate inflates the layout. The setText and
     * setVisibility helpers skip null views, so updates that arrive earlier do nothing.
     */
    private TextView title;
    private TextView message;
    private View progress;

    /**
     * At most one consent dialog is kept; showConsentDialog dismisses the previous one before
     * creating a new one.
     */
    private AlertDialog consentDialog;

    /**
     * Set when the screen closes itself because loading is over. onStop checks this flag so that
     * such a close never interrupts the scenario.
     */
    private boolean finishAndIgnoreRtcc;

    /**
     * A pending consent is shown unless the config ignores consent. In every other case, including
     * a missing session, any open dialog is closed, so calling this again in onStart keeps the
     * dialog in step with the consent state.
     */
    private void checkForConsent() {
        final Session session = Session.get();
        if (session == null) {
            dismissConsentDialog();
            return;
        }
        final Consent consent = session.usecase.guest().consent;
        final boolean ignoreConsent = session.config.ignoreConsent();
        if (consent != null && consent.isPending() && !ignoreConsent) {
            showConsentDialog(consent);
            return;
        }
        dismissConsentDialog();
    }

    private void dismissConsentDialog() {
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
    }

    private void finishAndIgnoreRtcc() {
        finishAndIgnoreRtcc = true;
        dismissConsentDialog();
        finish();
    }

    /**
     * No scenario or an ENDED scenario closes the screen. ACTIVE or IDLE closes it only if the
     * call exists and is ACTIVE; for example, ACTIVE with a call still connecting keeps the screen
     * open. Any other status also keeps it open.
     */
    private boolean finishIfUniversalIsNotLoading() {
        boolean finish = true;
        final Scenario scenario = Universal.scenario().get();
        if (scenario != null) {
            switch (scenario.status()) {
                case ENDED:
                    break;
                case ACTIVE:
                case IDLE:
                    // Loading is over once the call itself is active
                    final Call call = Rtcc.instance().call().get();
                    finish = call != null && call.status() == Call.Status.ACTIVE;
                    break;
                default:
                    finish = false;
                    break;
            }
        }
        if (finish) {
            finishAndIgnoreRtcc();
        }
        return finish;
    }

    /**
     * The activity class is read from the manifest meta-data entry, so an app can declare its own
     * loading screen there. If nothing is declared, this returns null and start does nothing.
     */
    public static Intent intent(Context context) {
        final Class<?> clazz = Utils.extractActivityClassFromMetaData(context, "com.lanmezo.universal.LoadingActivity");
        if (clazz != null) {
            final Intent intent = new Intent(context, clazz);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return null;
    }

    /**
     * Before Jelly Bean, isKeyguardLocked is not available on KeyguardManager, so the older
     * inKeyguardRestrictedInputMode check is used instead.
     */
    private boolean isKeyguardLocked() {
        return net.midanex.sdk.util.Utils.hasJellyBean() ?
                keyguardManager.isKeyguardLocked() :
                keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns null instead of throwing when the resource cannot be read, so the TextView is simply
     * cleared.
     */
    private CharSequence safeGetString(int resId) {
        try {
            return getText(resId);
        }
        catch (Exception e) {
            return null;
        }
    }

    private String safeGetString(int resId, Object...args) {
        try {
            return getString(resId, args);
        }
        catch (Exception e) {
            return null;
        }
    }

    private void setText(TextView textView, int resId) {
        setText(textView, safeGetString(resId));
    }

    private void setText(TextView textView, int resId, Object...args) {
        setText(textView, safeGetString(resId, args));
    }

    private static void setText(TextView textView, CharSequence text) {
        if (textView != null) textView.setText(text);
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    /**
     * The dialog cannot be cancelled, so the user must either accept or refuse. The neutral terms
     * button is given a no-op listener at build time; the real handler is attached after show(),
     * because the button exists only then. Setting the button's own click listener also keeps the
     * dialog open after the terms link is opened.
     */
    private void showConsentDialog(final Consent consent) {
        dismissConsentDialog();
        consentDialog = new AlertDialog.Builder(this)
                .setIcon(UiUtils.universalDrawableIcon(this))
                .setTitle(consent.title())
                .setMessage(consent.message())
                .setPositiveButton(consent.positiveButton(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        consent.accept();
                    }
                })
                .setNegativeButton(consent.negativeButton(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        consent.refuse();
                    }
                })
                .setNeutralButton(consent.termsLabel(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Intentionally empty
                    }
                })
                .setCancelable(false)
                .create();
        consentDialog.show();

        final Button neutralButton = consentDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                final String termsUrl = consent.termsUrl();
                final Uri uri = termsUrl != null ? Uri.parse(termsUrl) : null;
                if (uri != null) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    final PackageManager packageManager = getPackageManager();
                    // The URL is opened only if at least one installed activity can handle
                    // ACTION_VIEW for it; otherwise the click does nothing.
                    final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    final boolean isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) startActivityForResult(intent, 0);
                }
            }
        });
    }

    /**
     * Does nothing when the loading-activity feature is off or no activity resolves. The fade
     * animation is applied only when the resolved class is exactly this one; a replacement
     * activity from meta-data gets the default transition.
     */
    public static void start(Context context) {
        if (!Feature.LOADING_ACTIVITY.isEnabled(context)) return;

        final Intent intent = intent(context);

        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    intent.getComponent().getClassName().equals(UniversalLoadingActivity.class.getName())) {
                context.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
            }
            else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * A live ACD request takes priority, then an HTTP ACD step that already has an agent request.
     * With neither, only the progress view is shown.
     */
    private void updateUi() {
        final AcdModule.Request acdRequest = Rtcc.instance().acd().get();
        if (acdRequest != null) {
            updateUiAsIndexedAcd(acdRequest);
            return;
        }
        final Scenario scenario = Universal.scenario().get();
        final Step step = scenario != null ? scenario.step() : null;
        if (step instanceof AcdHttpCallStep) {
            final HttpAcdRequest externalAcd = ((AcdHttpCallStep) step).agentRequest();
            if (externalAcd != null) {
                updateUiAsEstimatedAcd(externalAcd);
                return;
            }
        }
        updateUiAsUndefined();
    }

    private void updateUiAsEstimatedAcd(HttpAcdRequest request) {
        setText(title, R.string.universal_acd_title);
        switch (request.status()) {
            case WAITING_TIME:
            case ATTENDEE_REQUEST:
                // DateUtils.formatElapsedTime treats the value as seconds, so an estimate of 90 is
                // shown as 01:30.
                setText(message, safeGetString(R.string.universal_acd_message_estimated_wait_time, DateUtils.formatElapsedTime(request.estimatedTime())));
                setVisibility(progress, View.VISIBLE);
                break;
            // For these terminal statuses the spinner is hidden and the message is cleared. The
            // title stays visible, so the screen still shows the ACD title.
            case SERVICE_CLOSED:
            case SERVICE_UNAVAILABLE:
            case AGENT_UNAVAILABLE:
                setVisibility(progress, View.GONE);
                setText(message, null);
                break;
            default:
                setText(message, null);
                setVisibility(progress, View.VISIBLE);
                break;
        }
        setVisibility(title, View.VISIBLE);
        setVisibility(message, View.VISIBLE);
    }

    /**
     * Progress always stays visible. A cancelled request hides the title and the message. An
     * active request shows either the ready text or its queue position; for example, index 2 and
     * length 5 are passed as the two format arguments.
     */
    private void updateUiAsIndexedAcd(AcdModule.Request request) {
        setVisibility(progress, View.VISIBLE);

        final boolean active = !request.isCancelled();

        setText(title, R.string.universal_acd_title);
        setVisibility(title, active ? View.VISIBLE : View.GONE);

        setText(message, active ?
                (request.isReady() ? safeGetString(R.string.universal_acd_message_ready) : safeGetString(R.string.universal_acd_message_queue, request.index(), request.length())) :
                null);
        setVisibility(message, active ? View.VISIBLE : View.GONE);
    }

    private void updateUiAsUndefined() {
        setVisibility(progress, View.VISIBLE);

        setText(title, null);
        setVisibility(title, View.GONE);

        setText(message, null);
        setVisibility(message, View.GONE);
    }

    /**
     * Events, onCreate and onStart can all request a close, so super.finish runs only once. The
     * fade transition is reapplied on each call.
     */
    @Override
    public void finish() {
        if (!isFinishing()) super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Event public void onAcdQueueEvent(AcdQueueEvent event) {
        updateUiAsIndexedAcd(event.request());
    }

    @Event public void onAcdReadyEvent(AcdReadyEvent event) {
        updateUiAsIndexedAcd(event.request());
    }

    @Event public void onCallReportEvent(CallReportEvent event) {
        finishAndIgnoreRtcc();
    }

    /**
     * Both ENDED and ACTIVE mean loading is over; every other call status is ignored.
     */
    @Event public void onCallStatusEvent(StatusEvent event) {
        switch (event.status()) {
            case ENDED:
            case ACTIVE:
                finishAndIgnoreRtcc();
            default: break;
        }
    }

    @Event public void onConsentRequestEvent(ConsentRequestEvent event) {
        showConsentDialog(event.consent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Universal.logger().d("UniversalLoadingActivity.onCreate() Scenario status is " + Universal.scenario().status());

        // Stops a touch outside the window from closing the screen. Such a close would count as a
        // user exit in onStop and could interrupt the scenario.
        setFinishOnTouchOutside(false);

        // If the screen is reopened from the recents list, it closes right away through the ignore
        // path and leaves the scenario alone.
        if (Utils.isLaunchedFromRecents(this)) {
            finishAndIgnoreRtcc();
            return;
        }

        // Runs before setContentView, so a screen that is about to close never inflates its
        // layout.
        if (finishIfUniversalIsNotLoading()) return;

        setContentView(R.layout.universal_activity_loading);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        title = findViewById(R.id.universal_loading_title);
        message = findViewById(R.id.universal_loading_message);
        progress = findViewById(R.id.universal_loading_progress);

        updateUi();
    }

    @Event public void onExternalAcdRequest(HttpAcdRequest request) {
        updateUiAsEstimatedAcd(request);
    }

    @Event public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        finishIfUniversalIsNotLoading();
    }

    @Override protected void onStart() {
        super.onStart();

        // Registers before the state check, so a status change that arrives between the check and
        // the UI refresh is not lost.
        Universal.register(this);

        if (finishIfUniversalIsNotLoading()) return;

        updateUi();
        // Re-shows a consent request that is still pending when the screen returns to the
        // foreground, or closes a dialog that is no longer needed.
        checkForConsent();
    }

    @Override protected void onStop() {
        Universal.unregister(this);

        super.onStop();

        // Acts only when the user is really leaving: the screen is finishing, it did not close
        // itself, and it is not being recreated for a configuration change.
        if (!finishAndIgnoreRtcc && !isChangingConfigurations() && isFinishing()) {
            dismissConsentDialog();
            final Scenario scenario = Universal.scenario().get();
            final Call call = Rtcc.instance().call().get();
            if (scenario != null && scenario.status() == Scenario.Status.ACTIVE) {
                if (call == null || call.status() != Call.Status.ACTIVE) {
                    // While the keyguard is locked, the scenario is left running so the user can
                    // still continue after unlocking. Otherwise an active scenario without an
                    // active call is interrupted.
                    if (isKeyguardLocked()) {
                        Universal.logger().d("Keyguard is active, wait for user action");
                    } else {
                        scenario.interrupt();
                    }
                }
            }
        }
    }
}

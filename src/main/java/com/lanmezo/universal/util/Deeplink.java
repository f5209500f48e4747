/*
 * Turns a URI into one of several Deeplink variants, each of which performs its own action in
 * execute. Links with an http or https scheme take the environment from the host and the action
 * from the path segments. Other schemes take the environment from the path and read everything
 * else from query parameters. Both routes fill a Config from the same query parameters. The
 * constructor is private, so only the nested classes can be variants, and the variants without
 * state are shared singletons.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.AgentRegistrationStep;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.midanex.sdk.util.Logger;

public abstract class Deeplink {

    private static final Logger logger = Logger.get("DEEPLINK");

    /**
     * Reads each field from its own query parameter, and an absent parameter gives null. A numeric
     * invitation also sets the role to ATTENDEE; a non-numeric one becomes null and leaves the
     * role unset.
     */
    private static Config config(Uri deeplink, Environment environment) {
        final Config config = new Config()
                .environment(environment)
                .referrer(deeplink.toString())
                        .hash(deeplink.getQueryParameter("lanmezo"))
                        .reference(deeplink.getQueryParameter("displayname"))
                        .uid(deeplink.getQueryParameter("uid"))
                        .calleeId(deeplink.getQueryParameter("calleeid"))
                        .pin(deeplink.getQueryParameter("pin"))
                        .invitation(intOrNull(deeplink.getQueryParameter("invitation")))
                ;
        if (config.invitation() != null) config.role(Session.Role.ATTENDEE);
        return config;
    }

    /**
     * Logs the expected and actual segment counts when they differ; callers then return Malformed.
     */
    private static boolean expectedPathSegments(List<String> pathSegments, int count) {
        if (pathSegments.size() == count) return true;
        logger.e("Expected [%d] segments but got [%d] instead. Segments=%s", count, pathSegments.size(), Arrays.toString(pathSegments.toArray()));
        return false;
    }

    /**
     * "12" becomes 12, while "12a" or a value too large for an int becomes null instead of
     * throwing.
     */
    private static Integer intOrNull(String value) {
        if (value == null) return null;
        try {
            return Integer.valueOf(value);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null URI gives Empty. Only http and https, compared without case, use the path-segment
     * route; every other scheme, including a missing one, uses the query-parameter route.
     */
    public static Deeplink parse(Uri deeplink) {

        logger.d("parse(%s)", deeplink);

        if (deeplink == null) return Empty.INSTANCE;

        final String scheme = deeplink.getScheme();

        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return parseWithHttpScheme(deeplink);
        }

        return parseWithCustomScheme(deeplink);
    }

    private static Deeplink parseWithCustomScheme(Uri deeplink) {

        final String schemeSpecificPart = deeplink.getSchemeSpecificPart();
        // A URI with nothing after the scheme, or only the two slashes, is treated as Empty, so it
        // only opens the app.
        if (TextUtils.isEmpty(schemeSpecificPart) || "//".equalsIgnoreCase(schemeSpecificPart)) {
            return Empty.INSTANCE;
        }

        final Config config = config(deeplink, Environment.with(deeplink.getPath()));

        // Register mode needs a token query parameter. Every other mode needs a non-empty hash
        // from the lanmezo parameter, and then starts with FetchReferenceStep.
        if (TextUtils.equals("register", deeplink.getQueryParameter("mode"))) {
            final String token = deeplink.getQueryParameter("token");
            if (token == null) {
                logger.e("Expected [token] as query parameter!");
                return Malformed.INSTANCE;
            }
            return new Step(AgentRegistrationStep.with(token, config));
        }
        else if (TextUtils.isEmpty(config.hash())) {
            logger.e("Expected [lanmezo] as query parameter!");
            return Malformed.INSTANCE;
        }

        return new Step(FetchReferenceStep.next(config));
    }

    private static Deeplink parseWithHttpScheme(Uri deeplink) {

        final Config config = config(deeplink, Environment.with(deeplink.getHost()));

        final List<String> pathSegments = deeplink.getPathSegments();
        // The first segment selects the action, and the accepted actions need exactly two
        // segments. For example, call/abc sets the hash to abc, call alone is Malformed, and an
        // unknown first segment is Unsupported.
        if (pathSegments.isEmpty()) return Empty.INSTANCE;

        final String action = pathSegments.get(0);

        switch (action) {
            case "register": {
                if (!expectedPathSegments(pathSegments, 2)) {
                    return Malformed.INSTANCE;
                }
                final String token = pathSegments.get(1);
                return new Step(AgentRegistrationStep.with(token, config));
            }
            case "call":
            case "mobile":
            case "app_webrtc": {
                if (!expectedPathSegments(pathSegments, 2)) {
                    return Malformed.INSTANCE;
                }
                // The path value replaces any hash taken from the lanmezo query parameter.
                config.hash(pathSegments.get(1));
                return new Step(FetchReferenceStep.next(config));
            }
            case "debug": {
                if (!expectedPathSegments(pathSegments, 2)) {
                    return Malformed.INSTANCE;
                }
                final String value = pathSegments.get(1);
                // Lowercases with Locale.ROOT, so TRUE and True match too, whatever the device
                // locale.
                switch (value.toLowerCase(Locale.ROOT)) {
                    case "true":
                        return Debug.TRUE;
                    case "false":
                        return Debug.FALSE;
                    default:
                        logger.e("Unsupported debug value [%s]", value);
                        return Malformed.INSTANCE;
                }
            }
            default:
                logger.e("Unsupported action [%s]", action);
                return Unsupported.INSTANCE;
        }
    }

    /**
     * The base execute only logs the call; each variant calls it first and then does its own
     * action.
     */
    public void execute(Context context) {
        logger.d("execute(%s)", this);
    }

    public static class Debug extends Deeplink {

        private static final Debug TRUE = new Debug(true);
        private static final Debug FALSE = new Debug(false);

        final boolean enabled;

        private Debug(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void execute(Context context) {
            super.execute(context);

            final UniversalSettings settings = Universal.settings();
            // True selects VERBOSE logging and turns on the API interceptor; false drops logging
            // to WARN and turns the interceptor off.
            settings.loggerVerbosity().set(enabled ? Log.VERBOSE : Log.WARN);
            settings.apiInterceptor().set(enabled);

            Toast.makeText(context, "Debug mode " + (enabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
        }
    }

    public static class Empty extends Deeplink {

        private static final Empty INSTANCE = new Empty();

        private Empty() {}

        @Override
        public void execute(Context context) {
            super.execute(context);
            // A link with no action opens the app through its launch intent.
            Utils.startLaunchIntent(context);
        }
    }

    public static class Malformed extends Deeplink {

        private static final Malformed INSTANCE = new Malformed();

        private Malformed() {}

        @Override
        public void execute(Context context) {
            super.execute(context);

            logger.e("Malformed deeplink...");
        }
    }

    /**
     * Wraps the first scenario step built while parsing; execute starts a new scenario from it.
     */
    public static class Step extends Deeplink {

        final com.lanmezo.universal.scenario.Step step;

        @Override
        public void execute(Context context) {
            super.execute(context);

            if (step == null) {
                logger.e("Step is null...");
                return;
            }

            Universal.start(Scenario.with(step));
        }

        public com.lanmezo.universal.scenario.Step step() {
            return step;
        }

        private Step(com.lanmezo.universal.scenario.Step step) {
            this.step = step;
        }
    }

    public static class Unsupported extends Deeplink {

        private static final Unsupported INSTANCE = new Unsupported();

        private Unsupported() {}

        @Override
        public void execute(Context context) {
            super.execute(context);

            logger.e("Unsupported deeplink...");
        }
    }

    /**
     * Private, so Deeplink cannot be subclassed outside this class, and the only variants are the
     * nested ones.
     */
    private Deeplink() {}
}

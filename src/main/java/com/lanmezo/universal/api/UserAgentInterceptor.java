package com.lanmezo.universal.api;

import android.os.Build;

import com.lanmezo.universal.BuildConfig;
import com.lanmezo.universal.Universal;

import java.io.IOException;
import java.util.Locale;

import net.midanex.sdk.util.Utils;

import okhttp3.Interceptor;
import okhttp3.Response;

import okio.Buffer;

/**
 * Sets the User-Agent header on every request. The string is built once per interceptor instance,
 * so package and version are read when the interceptor is created.
 */
public class UserAgentInterceptor implements Interceptor {

    // Format
    // <package_name>/<version_code> Universal/<version_name> Rtcc/<rtcc_version_name> Mucl/<mucl_version_code> Android/<sdk_int>
    private final String userAgent = String.format(Locale.US, "%s/%s Universal/%s Rtcc/%s Mucl/%d Android/%d",
            getPackageName(), getAppVersion(), BuildConfig.VERSION_NAME,
            "2.2.0", 22558, Build.VERSION.SDK_INT);

    @Override
    public Response intercept(Chain chain) throws IOException {
        // We search the first invalid character and replace each invalid character (control characters and non-ascii)
        // by `?`.
        return chain.proceed(chain
                .request()
                .newBuilder()
                .header("User-Agent", toHumanReadableAscii(userAgent))
                .build());
    }

    private static String getAppVersion() {
        // Falls back to "?" when Universal has no instance, so the header can be built before
        // initialisation.
        return Universal.instance() != null ? String.valueOf(Utils.appVersionCode(Universal.context())) : "?";
    }

    private static String getPackageName() {
        return Universal.instance() != null ? Universal.context().getPackageName() : "Application";
    }

    /**
     * Replaces all the control characters and the non-ascii characters in {@code userAgent}
     * by {@code ?}.
     *
     * @param userAgent Incoming user-agent.
     * @return The {@code userAgent} sanitized.
     */
    private static String toHumanReadableAscii(String userAgent) {
        // Returns the input unchanged when every code point is printable ASCII, so the common case
        // allocates no buffer.
        for (int i = 0, length = userAgent.length(); i < length; ) {
            int c = userAgent.codePointAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                Buffer out = new Buffer();
                out.writeUtf8(userAgent, 0, i);
                out.writeUtf8CodePoint('?');
                // After the first bad code point, the rest of the string is copied into a new
                // buffer. A surrogate pair counts as one code point and becomes a single '?'.
                for (int j = i + Character.charCount(c); j < length; j += Character.charCount(c)) {
                    c = userAgent.codePointAt(j);
                    out.writeUtf8CodePoint(c > '\u001f' && c < '\u007f' ? c : '?');
                }
                return out.readUtf8();
            }
            i += Character.charCount(c);
        }
        return userAgent;
    }
}

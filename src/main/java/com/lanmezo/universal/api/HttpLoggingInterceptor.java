/*
 * An OkHttp interceptor that logs each request's method, URL and body before sending it, and each
 * response's code, URL and body after, while the SDK exists and its API interceptor setting is
 * true. At other times it passes the request on untouched.
 */
package com.lanmezo.universal.api;

import com.lanmezo.universal.Universal;

import java.io.IOException;

import net.midanex.sdk.util.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

/**
 * Logs each request and response with their bodies (tag HTTP) while the API interceptor setting
 * is on (a debug deeplink turns it on); otherwise logs nothing.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE,
        BODY
    }

    private static final Logger logger = Logger.get("HTTP");

    public Level getLevel() {
        // The instance is checked first so that the settings are read only once the SDK exists.
        return Universal.instance() != null && Boolean.TRUE.equals(Universal.settings().apiInterceptor().get())
                ? Level.BODY
                : Level.NONE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        if (getLevel() == Level.NONE) {
            return chain.proceed(request);
        }
        String body = "";
        if (request.body() != null) {
            final Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        logger.i("--> %s %s %s", request.method(), request.url(), body);
        final Response response = chain.proceed(request);
        // peekBody copies the body, so the caller can still read the response afterwards.
        logger.i("<-- %d %s %s", response.code(), request.url(), response.peekBody(Long.MAX_VALUE).string());
        return response;
    }
}

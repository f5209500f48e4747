/*
 * Result carriers for resending a temporary token. Both outcomes carry the token involved, so a
 * caller can retry or show it.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface ResendTemporaryTokenCallback {

    void onResendTemporaryTokenError(Error error);

    void onResendTemporaryTokenSuccess(Success result);

    class Error extends ApiCallback<Object> {
        final TemporaryToken temporaryToken;

        /**
         * For a failure before any request is made. The result holds no call, response or
         * throwable, only the token.
         */
        Error(TemporaryToken temporaryToken) {
            this.temporaryToken = temporaryToken;
        }

        Error(Holder<?> holder, TemporaryToken temporaryToken) {
            super(holder);
            this.temporaryToken = temporaryToken;
        }
    }

    /**
     * Holds the token as handed in. Nothing here marks it as resent.
     */
    class Success extends ApiCallback<Object> {
        final TemporaryToken temporaryToken;

        Success(Holder<?> holder, TemporaryToken temporaryToken) {
            super(holder);
            this.temporaryToken = temporaryToken;
        }
    }
}

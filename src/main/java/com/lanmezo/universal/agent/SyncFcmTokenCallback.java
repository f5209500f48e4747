package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface SyncFcmTokenCallback {

    void onSyncFcmTokenError(Error error);

    void onSyncFcmTokenSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final String token;

        Success(Holder<?> holder, String token) {
            super(holder);
            this.token = token;
        }
    }
}

package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface ResendCodeCallback {

    void onResendCodeError(Error error);

    void onResendCodeSuccess(Success result);

    class Error extends ApiCallback<Object> {
        final Code code;

        Error(Code code) {
            this.code = code;
        }

        Error(Holder<?> holder, Code code) {
            super(holder);
            this.code = code;
        }
    }

    class Success extends ApiCallback<Object> {
        final Code code;

        Success(Holder<?> holder, Code code) {
            super(holder);
            this.code = code;
        }
    }
}

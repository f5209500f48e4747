package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface FetchCodeCallback {

    void onFetchCodeError(Error error);

    void onFetchCodeSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final Code code;

        Success(Holder<?> holder, Code code) {
            super(holder);
            this.code = code;
        }

        public Code code() {
            return code;
        }
    }
}

/*
 * Reports the outcome of deleting a code. The response body is Void, so both results carry the
 * Code that was targeted. Error can be built with or without an API holder, while Success always
 * receives one.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

public interface DeleteCodeCallback {

    class Error extends ApiCallback<Void> {
        final Code code;

        protected Error(Code code) {
            this.code = code;
        }

        protected Error(ApiCallback.Holder<Void> holder, Code code) {
            super(holder);
            this.code = code;
        }

        public Code code() {
            return code;
        }
    }

    class Success extends ApiCallback<Void> {

        final Code code;

        protected Success(ApiCallback.Holder<Void> holder, Code code) {
            super(holder);
            this.code = code;
        }

        public Code code() {
            return code;
        }
    }

    void onDeleteCodeError(Error error);

    void onDeleteCodeSuccess(Success success);
}

package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface RegisterCallback {

    void onRegisterError(Error error);

    void onRegisterSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final Agent agent;

        Success(Holder<?> holder, Agent agent) {
            super(holder);
            this.agent = agent;
        }
    }
}

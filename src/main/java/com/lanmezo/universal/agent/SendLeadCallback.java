package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface SendLeadCallback {

    void onSendLeadError(Error error);

    void onSendLeadSuccess(Success result);

    class Error extends ApiCallback<Object> {
        final Lead lead;

        Error(Holder<?> holder, Lead lead) {
            super(holder);
            this.lead = lead;
        }
    }

    class Success extends ApiCallback<Object> {
        final Lead lead;

        Success(Holder<?> holder, Lead lead) {
            super(holder);
            this.lead = lead;
        }
    }
}

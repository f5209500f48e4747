package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface AcceptConsentCallback {

    void onAcceptConsentError(Error error);

    void onAcceptConsentSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final Consent consent;

        Success(Holder<?> holder, Consent consent) {
            super(holder);
            this.consent = consent;
        }
    }
}

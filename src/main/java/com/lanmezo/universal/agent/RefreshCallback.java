/*
 * Result carriers for the identity refresh. A success holds the agent with its usecases, consent
 * and pending code, and an error holds only the request details.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

import java.util.List;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface RefreshCallback {

    void onRefreshError(Error error);

    void onRefreshSuccess(Success result);

    /**
     * For a failure before any request is made, so the result holds no call, response or
     * throwable.
     */
    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    /**
     * Each field is as handed to the constructor, so any of them may be null.
     */
    class Success extends ApiCallback<Object> {
        final Agent agent;
        final List<Usecase> usecases;
        final Consent consent;
        final Code code;

        Success(Holder<?> holder, Agent agent, List<Usecase> usecases, Consent consent, Code code) {
            super(holder);
            this.agent = agent;
            this.usecases = usecases;
            this.consent = consent;
            this.code = code;
        }
    }
}

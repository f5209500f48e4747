/*
 * Defines the two results of a create-code request, each wrapping the API holder for a Pincode
 * response. Error keeps the CreateCode that was sent and can also be built without a holder.
 * Success carries the Code built from the returned pincode.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface CreateCodeCallback {
    void onCreateCodeSuccess(Success success);
    void onCreateCodeError(Error error);

    class Error extends ApiCallback<JsonApi.Wrapper<Pincode>> {
        final CreateCode code;

        protected Error(CreateCode code) {
            super();
            this.code = code;
        }

        protected Error(Holder<JsonApi.Wrapper<Pincode>> holder, CreateCode code) {
            super(holder);
            this.code = code;
        }

        public CreateCode code() {
            return code;
        }
    }

    class Success extends ApiCallback<JsonApi.Wrapper<Pincode>> {
        final Code code;

        protected Success(Holder<JsonApi.Wrapper<Pincode>> holder, Code code) {
            super(holder);
            this.code = code;
        }

        public Code code() {
            return code;
        }
    }
}

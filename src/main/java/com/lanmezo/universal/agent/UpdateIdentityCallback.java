package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface UpdateIdentityCallback {

    void onUpdateIdentityError(Error error);

    void onUpdateIdentitySuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final JsonApi.Wrapper<Identity> body;

        Success(Holder<?> holder, JsonApi.Wrapper<Identity> body) {
            super(holder);
            this.body = body;
        }

        public JsonApi.Wrapper<Identity> body() {
            return body;
        }
    }
}

package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface FetchUsecaseCallback {

    void onFetchUsecaseError(Error error);

    void onFetchUsecaseSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final Usecase usecase;

        Success(Holder<?> holder, Usecase usecase) {
            super(holder);
            this.usecase = usecase;
        }

        public Usecase usecase() {
            return usecase;
        }
    }
}

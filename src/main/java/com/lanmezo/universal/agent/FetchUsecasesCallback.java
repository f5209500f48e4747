package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

import java.util.List;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface FetchUsecasesCallback {

    void onFetchUsecasesError(Error error);

    void onFetchUsecasesSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final List<Usecase> usecases;

        Success(Holder<?> holder, List<Usecase> usecases) {
            super(holder);
            this.usecases = usecases;
        }
    }
}

package com.lanmezo.universal.api;

import com.lanmezo.universal.Universal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * For requests whose outcome nobody waits for: a failure is only logged.
 */
public class EmptyCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            Universal.logger().w("%s %s [%d]", call.request().method(), call.request().url(), response.code());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Universal.logger().e(t);
    }
}

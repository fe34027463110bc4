/*
 * Retrofit callback that retries a failed request up to two more times before calling
 * handleFailure. Network errors and non-2xx responses both count as failures. Each retry enqueues
 * a clone, because a Call cannot be executed twice. retryCount lives in the instance, so each
 * request needs its own callback.
 */
package com.ixvoza.sn.vpn.openid;

import com.ixvoza.sn.vpn.exceptions.UnsuccessfulHttpException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetryingCallback<T> implements Callback<T> {

    private int retryCount = 0;

    protected abstract void handleSuccess(Call<T> call, Response<T> response);

    protected abstract void handleFailure(Call<T> call, Throwable throwable);

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        throwable.getLocalizedMessage();
        // The increment happens after the check. Failures one and two retry (0 < 2, then 1 < 2),
        // and the third calls handleFailure, so a request gets at most three attempts.
        if (retryCount++ < 2) {
            call.clone().enqueue(this);
        } else {
            handleFailure(call, throwable);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            handleSuccess(call, response);
        } else {
            onFailure(call, new UnsuccessfulHttpException(response.code()));
        }
    }
}

/*
 * Wraps another Retrofit Callback, logging each response's request URL and summary before passing
 * the result on unchanged; failures are forwarded without logging. The wrapped callback runs on
 * whichever thread Retrofit delivers to.
 */
package com.quarato.api;

import android.content.Context;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class NewRetrofitCallBack<T> implements Callback<T> {

    // private variables
    private Callback<T> mCallback;

    // Contants
    private static final String TAG = NewRetrofitCallBack.class.getSimpleName();

    // Constructor
    public NewRetrofitCallBack(Context context, Callback<T> callback) {

        mCallback = callback;

    }

    @Override
    public void onResponse(@EverythingIsNonNull Call<T> call, Response<T> response) {
        // Concatenating with an empty string turns the HttpUrl into its text form for the log
        // call.
        Log.i(TAG, call.request().url() + "");
        Log.i(TAG, response.toString());
        mCallback.onResponse(call, response);

    }

    @Override
    public void onFailure(@EverythingIsNonNull Call<T> call, @EverythingIsNonNull Throwable t) {
        mCallback.onFailure(call, t);
    }

}

/*
 * Wraps another Retrofit Callback and logs each response. For a successful reply it reads the body
 * as a BaseResponse and passes the Android driver version the backend reports, along with the
 * stored Context, to ActivityStringInfo.appVersionMethod, then forwards the response unchanged.
 * Failures are forwarded directly.
 */
package com.quarato.api;

import android.content.Context;
import android.util.Log;

import com.quarato.ActivityStringInfo;
import com.quarato.signup.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class RetrofitCallback<T> implements Callback<T> {

    // private variables
    private Callback<T> mCallback;
    private Context mContext;

    // Contants
    private static final String TAG = RetrofitCallback.class.getSimpleName();

    // Constructor
    public RetrofitCallback(Context context, Callback<T> callback) {

        mCallback = callback;
        mContext = context;

    }

    @Override
    public void onResponse(@EverythingIsNonNull Call<T> call, Response<T> response) {
        Log.i(TAG, call.request().url() + "");
        Log.i(TAG, response.toString());

        // Retrofit parses a body only for 2xx replies, so error responses skip the version step.
        if (response.isSuccessful()) {

            BaseResponse baseResponse = (BaseResponse) response.body();
            // A successful reply such as a 204 can still have a null body, and then the version
            // step is skipped.
            if (baseResponse != null) {

                Log.e(TAG, "baseresponse");
                ActivityStringInfo.appVersionMethod(baseResponse.getVersionBackend().getDriverAndroid(), mContext);
            }

        }

        // Forwarding comes last, so the version step runs before the wrapped callback sees the
        // response.
        mCallback.onResponse(call, response);

    }

    @Override
    public void onFailure(@EverythingIsNonNull Call<T> call, @EverythingIsNonNull Throwable t) {
        mCallback.onFailure(call, t);
    }

}

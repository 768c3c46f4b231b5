package com.quarato.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the session token to every request as the "Authorization" header. ServiceGenerator keeps
 * one instance and changes its token, so equality stays identity.
 */
public class AuthenticationInterceptor implements Interceptor {

    private String authToken;

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request request = original.newBuilder()
                .header("Authorization", authToken)
                .build();
        return chain.proceed(request);
    }
}

package com.quarato.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quarato.BuildConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * All builders and clients are static and shared by every caller, so a rebuild here changes what
 * later create calls return.
 */
public class ServiceGenerator {

    // Variables
    private static String API_BASE_URL = BuildConfig.hostAPI;
    private static String NEW_API_BASE_URL = BuildConfig.newHostAPI;
    // Callbacks run on the main thread, as Retrofit does on Android; explicit so that a JVM host does too.
    private static Executor mainThread = new Handler(Looper.getMainLooper())::post;

    // static Variables
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    private static Retrofit.Builder builder = new Retrofit.Builder().baseUrl(API_BASE_URL).callbackExecutor(mainThread).addConverterFactory(GsonConverterFactory.create());
    private static AuthenticationInterceptor interceptor;
    /**
     * Built at class load with the default client, so createService still works when no token has
     * been supplied.
     */
    private static Retrofit retrofit = builder.build();

    /**
     * Only the newer client gets 60-second connect, read and write timeouts.
     */
    private static OkHttpClient.Builder newHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS);
    private static Retrofit.Builder newBuilder = new Retrofit.Builder().baseUrl(NEW_API_BASE_URL).callbackExecutor(mainThread).addConverterFactory(GsonConverterFactory.create());
    private static Retrofit newRetrofit = newBuilder.build();


    // methods

    /**
     * Creates a Service that does not make a request with a token, so it is used before the login
     *
     * @param serviceClass the service class generator
     * @param <S>          service type
     * @return a request generator
     */
    public static <S> S createServiceBeforeLogin(Class<S> serviceClass) {
        // A copy of the shared client without the token interceptor; the shared retrofit keeps it.
        OkHttpClient.Builder client = httpClient.build().newBuilder();
        client.interceptors().remove(interceptor);
        return builder.client(client.build()).build().create(serviceClass);
    }

    /**
     * Creates a service that do a request with token, so it is used after the login
     *
     * @param serviceClass the service class generator
     * @param authToken    the token of the user
     * @param <S>          service type
     * @return a request generator
     */
    public static <S> S createService(Class<S> serviceClass, String authToken) {
        // A null or empty token skips setup and returns the current instance unchanged.
        if (!TextUtils.isEmpty(authToken)) {
            // One interceptor is shared by both clients, so a new token takes effect on both.
            if (interceptor == null) {
                interceptor = new AuthenticationInterceptor();
            }
            interceptor.setAuthToken(authToken);
            // The interceptor is added only once. Later token changes go through the same object
            // with no rebuild.
            if (!httpClient.interceptors().contains(interceptor)) {
                httpClient.addInterceptor(interceptor);
                builder.client(httpClient.build());
                retrofit = builder.build();

            }
        }
        return retrofit.create(serviceClass);
    }

    /**
     * Creates a service that does requests with the token against the newer API base URL
     *
     * @param serviceClass the service class generator
     * @param authToken    the token of the user
     * @param <S>          service type
     * @return a request generator
     */
    public static <S> S newCreateService(Class<S> serviceClass, String authToken) {
        if (!TextUtils.isEmpty(authToken)) {
            if (interceptor == null) {
                interceptor = new AuthenticationInterceptor();
            }
            interceptor.setAuthToken(authToken);
            // Same once-only rule for the newer client, which is rebuilt only when the interceptor
            // is first added.
            if (!newHttpClient.interceptors().contains(interceptor)) {
                newHttpClient.addInterceptor(interceptor);
                Log.e("URL", "home " + NEW_API_BASE_URL);
                newBuilder.client(newHttpClient.build());
                newRetrofit = newBuilder.build();
            }
        }
        return newRetrofit.create(serviceClass);
    }
}

// Stand-in for networkchecker's NetworkManager: a ConnectivityManager default-network callback, and a Snackbar of the connection state.
package com.perusudroid.networkchecker.broadcast;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.material.snackbar.Snackbar;

public class NetworkManager {

    private NetworkManager(Builder builder) {
        if (builder.listener != null) {
            // Every caller passes itself, an Activity, as the listener.
            Context context = (Context) builder.listener;
            INetworkListener listener = builder.listener;
            connectivity(context).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    listener.onNetworkConnected();
                }

                @Override
                public void onLost(Network network) {
                    listener.onNetworkDisConnected();
                }
            }, new Handler(Looper.getMainLooper()));
        }
        if (builder.activity != null) {
            NetworkInfo info = connectivity(builder.activity).getActiveNetworkInfo();
            boolean connected = info != null && info.isConnectedOrConnecting();
            Snackbar.make(builder.activity.findViewById(android.R.id.content),
                    connected ? "Connected to the internet" : "No internet connection",
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static class Builder {
        private INetworkListener listener;
        private Activity activity;

        public Builder callback(INetworkListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder showSnack(Activity activity) {
            this.activity = activity;
            return this;
        }

        public NetworkManager build() {
            return new NetworkManager(this);
        }
    }
}

package com.quarato;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarato.broadcast_receiver.BatteryLevelReceiver;

public class ConductorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This is null until onCreate runs, and firebaseAnalytics catches the failure if it is
        // used earlier.
        sAnalytics = FirebaseAnalytics.getInstance(this);
        // Android 8 and later deliver ACTION_BATTERY_LOW to no manifest receiver, so it is
        // registered here, once for the app's life.
        registerReceiver(new BatteryLevelReceiver(), new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    public static FirebaseAnalytics sAnalytics;
}

package com.quarato;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ConductorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This is null until onCreate runs, and firebaseAnalytics catches the failure if it is
        // used earlier.
        sAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static FirebaseAnalytics sAnalytics;
}

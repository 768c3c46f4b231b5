// Stand-in for the Places SDK's Places: remembers that the app initialized it (no key is checked).
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}

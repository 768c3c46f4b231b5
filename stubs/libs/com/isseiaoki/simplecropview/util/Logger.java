// Stand-in for SimpleCropView's Logger: writes to the device log.
package com.isseiaoki.simplecropview.util;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void i(String msg) {
        Log.i("SimpleCropView", msg);
    }
}

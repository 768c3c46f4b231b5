/*
 * Shows a short "Battery is dying" toast on every broadcast it receives, ignoring the intent's
 * contents; ACTION_BATTERY holds an action name.
 */
package com.quarato.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BatteryLevelReceiver extends BroadcastReceiver {

    static final public String ACTION_BATTERY = "BatteryLevelReceiver" + " battery";

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Battery is dying", Toast.LENGTH_SHORT).show();
    }
}

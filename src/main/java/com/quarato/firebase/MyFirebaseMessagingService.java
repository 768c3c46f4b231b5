/*
 * Turns each incoming Firebase data message into two outputs: an in-process broadcast for any live
 * receiver, and a system notification that opens HomeActivity with the same payload fields as
 * extras when tapped. Both outputs read title, body, push_action, ride_id and show_cancel from the
 * message's data map. The notification also carries cost and earning fields for three push_action
 * values. The push_action value and each new registration token are written through SharedPref,
 * which is initialized with this service before each write.
 */
package com.quarato.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.home.HomeActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    /**
     * Action for the local broadcast. The value is the class's simple name followed by "
     * NotificationBroadcast", so receivers must register with this constant, and renaming the
     * class changes it.
     */
    public static final String ACTION_NOTIFICATION_BROADCAST = MyFirebaseMessagingService.class.getSimpleName()+" NotificationBroadcast";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + new Gson().toJson(remoteMessage.getData()));

        // This channel id must equal CHANNEL_ID below, because on Android O and later a
        // notification is only shown on a channel that exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_02");
        builder.setSmallIcon(R.mipmap.ic_launcher_foreground_transparent);
        builder.setContentTitle(remoteMessage.getData().get("title"));
        builder.setContentText(remoteMessage.getData().get("body"));

        try {
            Intent notificationIntent = new Intent(ACTION_NOTIFICATION_BROADCAST);
            notificationIntent.putExtra("push_action", remoteMessage.getData().get("push_action"));
            notificationIntent.putExtra("body", remoteMessage.getData().get("body"));
            // RemoteMessage is Parcelable, so the whole message travels in the intent next to the
            // separate string extras.
            notificationIntent.putExtra("message", remoteMessage);
            notificationIntent.putExtra("ride_id", remoteMessage.getData().get("ride_id"));
            notificationIntent.putExtra("show_cancel", remoteMessage.getData().get("show_cancel"));
            Log.e(TAG, "show cancel "+remoteMessage.getData().get("show_cancel"));
            // LocalBroadcastManager delivers only inside this app's process. A failure here is
            // caught, so the notification below is still posted.
            LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);

        } catch (Exception e) {
            Log.e(TAG, " "+e.getMessage());
        }

        builder.setAutoCancel(true);

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        // Only a present push_action is saved, so a message without one leaves the previously
        // stored value in place.
        if (remoteMessage.getData().get("push_action") != null){
            SharedPref.init(MyFirebaseMessagingService.this);
            SharedPref.putStr("push_action",remoteMessage.getData().get("push_action") );

        }

        notificationIntent.putExtra("push_action", remoteMessage.getData().get("push_action"));
        notificationIntent.putExtra("body", remoteMessage.getData().get("body"));
        notificationIntent.putExtra("ride_id", remoteMessage.getData().get("ride_id"));
        notificationIntent.putExtra("show_cancel", remoteMessage.getData().get("show_cancel"));
        notificationIntent.putExtra("message", remoteMessage);

        try {
            // When push_action is absent, get returns null and equals throws. The catch logs it,
            // and the notification goes on without the cost extras.
            if (remoteMessage.getData().get("push_action").equals("USER_CANCEL_RIDE") ||
                    remoteMessage.getData().get("push_action").equals("DRIVER_GAIN_EARNING") ||
                    remoteMessage.getData().get("push_action").equals("CLIENT_CANCEL_RIDE")){
                notificationIntent.putExtra("actual_cost", remoteMessage.getData().get("actual_cost"));
                notificationIntent.putExtra("each_driver_earning", remoteMessage.getData().get("each_driver_earning"));
                notificationIntent.putExtra("each_driver_taxes", remoteMessage.getData().get("each_driver_taxes"));
                notificationIntent.putExtra("user_name", remoteMessage.getData().get("user_name"));
                notificationIntent.putExtra("ride_type", remoteMessage.getData().get("ride_type"));
            }
        } catch (Exception e) {
            Log.e(TAG, " "+e.getMessage());
        }


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap opens HomeActivity with the newest message's data.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        final String CHANNEL_ID = "my_channel_02";
        Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.deal_sound);
        // Creating a channel whose id already exists does not change its sound or importance, so
        // the custom sound applies as first created. Before O, the sound is set on the builder
        // instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,"channel2", NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            notificationChannel.setSound(defaultSoundUri, attributes);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId(CHANNEL_ID);
        }else{
            builder.setSound(defaultSoundUri);
        }

        // The fixed id 0 makes each message replace the previous notification rather than stack.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // Stores each new registration token under the device_id key, overwriting the earlier one.
        super.onNewToken(s);
        SharedPref.init(MyFirebaseMessagingService.this);
        SharedPref.putStr("device_id", s);
    }
}

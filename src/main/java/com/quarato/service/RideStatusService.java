/*
 * Runs a foreground service that tracks the device location and polls the backend for ride state.
 * onStartCommand posts the notification and connects a GoogleApiClient, whose onConnected starts
 * fused location updates. The location callback keeps lat and lon in fields and in SharedPref. Two
 * Handler loops read those fields: one sends a location ping every five minutes, and the other
 * polls requested or current rides every 12 seconds, chosen by Constants.SERVICE_NAME, and relays
 * the results through local broadcasts. A 401 from any call, or the "stop" mode, goes through
 * stopService, which shuts down location and both loops.
 */
package com.quarato.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.home.HomeActivity;
import com.quarato.rides.AllRidesResponse;
import com.quarato.rides.model.LocationInfo;
import com.quarato.rides.model.Ride;
import com.quarato.signup.response.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Acts as its own GoogleApiClient connection listener, so onConnected is where fused updates
 * start. onLocationChanged stores a fix the same way the fused callback does.
 */
public class RideStatusService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * The channel created in createNotificationChannel and both notification builders share this
     * id, so the foreground notification is posted on that channel.
     */
    public static final String CHANNEL_ID = "RideStatusServiceChannel";

    private final String TAG = RideStatusService.class.getSimpleName();
    /**
     * Receivers must match these action strings exactly. This one uses the full class name, while
     * the next two use the simple name. It carries the "rides" list and a "timestamp".
     */
    public final static String ACTION_RIDE_BRODCAST = RideStatusService.class.getName() + " RideBroadcast";
    /**
     * Carries the whole rides object under "rides", plus "timestamp".
     */
    public final static String ACTION_CURRENT_BROADCAST = RideStatusService.class.getSimpleName() + " CurrentRideBroadcast";
    /**
     * Sent with no extras whenever a loop runs before any fix is known.
     */
    public final static String ACTION_LOCATION_MESSAGE_BROADCAST  = RideStatusService.class.getSimpleName() + " LocationMessageBroadCast";
    /**
     * Each runnable reposts itself only while its handler field is non-null, so nulling a handler
     * ends that loop.
     */
    private Handler handler;
    private Handler handlerLocation;
    private Runnable runnable;
    private Runnable runnableLocation;
    /**
     * Period of the ride-polling loop, 12000 ms.
     */
    private int interval = 12000; // 12 seconds
    /**
     * 5 * 60 * 1000 = 300000 ms between location pings.
     */
    private int intervalLocation = 5*60*1000; // 5 minutes
    /**
     * These are boxed, so they stay null until the first fix, and that null gates the server calls
     * in both loops.
     */
    private Double lat;
    private Double lon;
    /**
     * Set to a 60 s interval in onStartCommand. requestNewLocation builds its own local request,
     * which shadows this field.
     */
    LocationRequest mLocationRequest = new LocationRequest();
    private GoogleApiClient mLocationClient;
    private FusedLocationProviderClient fusedLocationProviderClient;
    LocationCallback mLocationCallback;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Computed once when the object is built, from interval declared above: 12000 / 2 = 6000 ms.
     */
    private final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = interval / 2;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // The onService flag is true while the service runs. stopService and onDestroy set it back
        // to false.
        SharedPref.init(this);
        SharedPref.putBool("onService",true);
        /*Retrieving the extra added while starting the service */
        try {
            // After a sticky restart the intent may be null; the resulting exception is caught
            // below, so that start posts no notification.
            String input = intent.getStringExtra("inputExtra");
            /*calling the createNotificationChannel method to create a notification channel for the
             * foreground service to run smoothly with Android OS */
            createNotificationChannel();
            showNotification2(input);
        }catch (Exception e){
            Log.e(TAG, "onStartCommand() exception " + e.getMessage());
            e.printStackTrace();
        }

        // A later start replaces the location client and callback, so the earlier ones are
        // released first.
        if (mLocationClient != null) {
            // This runs before the new client and callback are assigned, so the old ones no longer
            // deliver fixes into this service.
            mLocationClient.disconnect();
        }
        if (mLocationCallback != null && fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }

        /* Code for get location  update for google maps v2*/
        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // 60000 ms, with the high-accuracy priority set on the next line.
        mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Connecting is asynchronous. onConnected later calls requestNewLocation, which reads
        // fusedLocationProviderClient and mLocationCallback, both assigned below.
        mLocationClient.connect();

        SharedPref.init(this);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the last location of each batch is kept. It is written to the fields the loops read
        // and to SharedPref as strings such as "45.5".
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                Log.e(TAG, "location callback location latitude " + locationResult.getLastLocation().getLatitude());
                Log.e(TAG, "location callback location longitude " + locationResult.getLastLocation().getLongitude());

                lat = locationResult.getLastLocation().getLatitude();
                lon = locationResult.getLastLocation().getLongitude();
                SharedPref.init(getApplicationContext());
                SharedPref.putStr("lat", "" + String.valueOf(lat));
                SharedPref.putStr("lon", "" + String.valueOf(lon));
            }
        };


        // Cancels the previous location loop, so repeated starts never leave two pings running at
        // once.
        if (handlerLocation != null && runnableLocation != null) {
            handlerLocation.removeCallbacks(runnableLocation);
            handlerLocation = null;
            runnableLocation = null;
        }

        // The Handler binds to the current thread's looper, the main thread in onStartCommand, so
        // both loops and the Retrofit callbacks share lat and lon without locking.
        handlerLocation = new Handler();
        runnableLocation = () -> {
            String authKeyStr;
            authKeyStr = SharedPref.getStr("authKey");
            // A null or empty key is only logged. The client is still built with it, and the
            // server's 401 then stops the service.
            if (authKeyStr == null) {
                Log.e(TAG, "auth key is null");
            } else if (authKeyStr.isEmpty()) {
                Log.e(TAG, "auth key is empty");
            }
            RestInterface restInterface = ServiceGenerator.createService(RestInterface.class,authKeyStr);
            if (lat != null && lon != null) {
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.setLat(lat);
                locationInfo.setLon(lon);

                Gson gson = new Gson();
                String locationJson = gson.toJson(locationInfo);
                Log.e(TAG, "location " + locationJson);

                // A 401 stops the whole service. Other errors and network failures are only
                // logged, and the loop keeps running.
                restInterface.locationPing(locationInfo).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            Log.e(TAG, "location ping response is successfull");

                        } else if (response.code() == 401) {
                            Log.e(TAG, "401 from location ping..going to call stop self");
                            stopService();
                        } else {
                            // Retrofit gives a null body for non-2xx responses, so this usually
                            // logs "null".
                            BaseResponse baseResponse = response.body();
                            Gson gson = new Gson();
                            Log.e(TAG, "response is not successfull " + gson.toJson(baseResponse));
                        }

                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                        Log.e(TAG, "location ping failure ");
                    }
                });

            } else {
                Log.e(TAG, " location is null");
                // With no fix yet, no ping is sent, and the UI is told through a broadcast. The
                // loop still reposts below.
                Intent intentLocationBroadCast = new Intent(ACTION_LOCATION_MESSAGE_BROADCAST);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentLocationBroadCast);
            }
            // The lambda reposts the current runnableLocation field. stopService nulls
            // handlerLocation, which skips this.
            if (handlerLocation != null) {
                handlerLocation.postDelayed(runnableLocation, intervalLocation);
            }

        };
        // The first ping is attempted 1 s after start, then every 300000 ms.
        handlerLocation.postDelayed(runnableLocation, 1000);

        // Same cancel as for the location loop, so a restart replaces the polling loop rather than
        // doubling it.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        handler = new Handler();

        runnable = () -> {
            String authKeyStr;
            authKeyStr = SharedPref.getStr("authKey");
            if (authKeyStr == null) {
                Log.e(TAG, "auth key is null");
            } else if (authKeyStr.isEmpty()) {
                Log.e(TAG, "auth key is empty");
            }
            RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, authKeyStr);
            Log.e(TAG, "Service name:" +Constants.SERVICE_NAME);

            // Neither mode issues a request until the first fix is stored.
            if (lat != null && lon != null) {

                // "RIDES" enables sign-out and fetches requested rides, and "CURRENT" disables
                // sign-out. Any other value, such as "stop", sends no request.
                if (Constants.SERVICE_NAME.equals("RIDES")) {
                    Constants.enableSignOut = true;
                    restInterface.requestedRide().enqueue(new Callback<AllRidesResponse>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<AllRidesResponse> call, Response<AllRidesResponse> response) {
                            if (response.isSuccessful()) {
                                AllRidesResponse allRidesResponse = response.body();
                                Gson gson = new Gson();
                                Log.e(TAG, "response alex" + gson.toJson(allRidesResponse));
                                // A null body, or a null rides object, throws here and is only
                                // logged. No broadcast is sent for that tick.
                                try {
                                    sendMessageToUI(allRidesResponse.getRides().getRideList(),allRidesResponse.getTimestamp());
                                }catch (Exception e){
                                    Log.e(TAG, "Exception  block "+e.getMessage());
                                }

                            } else {
                                if (response.code() == 401) {
                                    Log.e(TAG, "401 from get ride..going to call stop self");
                                    stopService();
                                }else {
                                    Log.e(TAG, "allRides response is not successful");
                                }
                            }

                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<AllRidesResponse> call, @EverythingIsNonNull Throwable t) {
                            Log.e(TAG, "all response onFailure " + t.getMessage());
                        }
                    });

                }else if(Constants.SERVICE_NAME.equals("CURRENT")){
                    Constants.enableSignOut = false;
                    restInterface.currentRides().enqueue(new Callback<AllRidesResponse>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<AllRidesResponse> call, Response<AllRidesResponse> response) {
                            if (response.isSuccessful()) {
                                AllRidesResponse allRidesResponse = response.body();
                                // An empty body leaves allRidesResponse null; the success flag
                                // must also be true before rides are read.
                                if (allRidesResponse != null && allRidesResponse.getSuccess()) {
                                    List<Ride> rides = null;
                                    if (allRidesResponse != null) {
                                        rides = allRidesResponse.getRides().getRideList();
                                    }
                                    // The first ride in the list is taken as the current one. Its
                                    // id and status are saved, and the whole rides object is
                                    // broadcast.
                                    if (rides != null) {
                                        if (rides.size() > 0) {
                                            Ride currentRide = rides.get(0);
                                            Intent currentBrodcast = new Intent(ACTION_CURRENT_BROADCAST);
                                            currentBrodcast.putExtra("rides", allRidesResponse.getRides());
                                            currentBrodcast.putExtra("timestamp", allRidesResponse.getTimestamp());
                                            try {
                                                LocalBroadcastManager.getInstance(RideStatusService.this).sendBroadcast(currentBrodcast);
                                            }catch (Exception e){
                                                Log.e(TAG," "+e.getMessage());
                                            }
                                            SharedPref.init(getApplicationContext());
                                            SharedPref.putStr("current_ride_id", currentRide.getRideId());
                                            SharedPref.putStr("current_ride_status", currentRide.getRideStatus());
                                        } else {
                                            // An empty current list switches the mode, so the next
                                            // tick, 12 s later, polls requested rides instead.
                                            Constants.SERVICE_NAME = "RIDES";
                                        }
                                    }
                                }else {
                                    // Reached when the body is null or its success flag is false.
                                    // Only the error is logged.
                                    Log.e(TAG, " " + (allRidesResponse == null ? null : allRidesResponse.getError()));
                                }
                            } else {
                                if (response.code() == 401) {
                                    Log.e(TAG, "response is 401 so stopping service");
                                    stopService();
                                }else{
                                    Log.e(TAG, "rides/current response is not successful");
                                }
                            }

                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<AllRidesResponse> call, @EverythingIsNonNull Throwable t) {
                            Log.e(TAG, "rides/current onFailure");
                        }
                    });
                }

            } else {
                Log.e(TAG, " location is null");
                Intent intent1 = new Intent(ACTION_LOCATION_MESSAGE_BROADCAST);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
            }

                    // This is checked after the request branch, so "stop" mode sends nothing.
                    // stopService then nulls handler, and the repost below is skipped.
                    if (Constants.SERVICE_NAME.equals("stop")) {
                        Log.e("alex ","serviceshould stop");
                        stopService();
                    }
                    if (handler != null) {
                        handler.postDelayed(runnable, interval);
                    }
        };
        // first run after one second
        handler.postDelayed(runnable, 1000);
        // START_STICKY has the system recreate the service after it is killed. onStartCommand then
        // runs again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * Shared by every 401 path and the "stop" mode. It clears the onService flag, removes location
     * updates, disconnects the location client, and cancels and nulls both handlers so callbacks
     * already queued cannot restart either loop.
     */
    private void stopService(){
        // stopSelf only schedules destruction. onDestroy later repeats this cleanup, and null
        // checks guard each step there.
        this.stopSelf();
        stopForeground(true);
        SharedPref.init(this);
        SharedPref.putBool("onService",false);
        if (mLocationCallback != null && fusedLocationProviderClient != null){
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        if (handler != null) {
            if (runnable != null) {
                // stop the repeating task
                handler.removeCallbacks(runnable);
                // Only the handler is nulled. That is enough to stop the running lambda from
                // reposting, and it makes onDestroy skip this block.
                handler = null;
                Log.e(TAG, "Service stop");
            }
        }
        if (handlerLocation != null) {
            if (runnableLocation != null) {
                // stop the repeating task
                handlerLocation.removeCallbacks(runnableLocation);
                handlerLocation = null;
                Log.e(TAG, "Service location stop");
            }
        }

    }


    /**
     * Requests fixes every 10000 ms, at most every 6000 ms, at high accuracy. Results go to
     * mLocationCallback on the looper of the calling thread, which is onConnected's thread.
     */
    private void requestNewLocation() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try{
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper());
        }catch (SecurityException e){
            Log.e(TAG,"RideStatusService " +e.getMessage());
        }

    }

    /**
     * Builds the compat notification, whose tap opens HomeActivity, then promotes the service to
     * foreground. A SecurityException from that step is logged, and the loops still start.
     */
    private void showNotification2(String notificationText) {
        Notification notification = null;
        try {
            // With request code 0 and no extras, each call resolves to the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Builder notificationBuilder;
            notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground_transparent);
            notificationBuilder.setContentTitle("Mensaje para el servicio en primer plano");
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setContentIntent(pendingIntent);
            notification = notificationBuilder.build();

            startForegroundCompat(1, notification);
        } catch (java.lang.SecurityException e) {
            Log.e("RideStatusService", " Exception in RideStatusService " + e.getMessage());
        }
    }

    /**
     * Wrapper around startForeground.
     */
    private void startForegroundCompat(int id, Notification notification) {
            // Id 1 is shared with showNotification, so either posting replaces the same
            // notification.
            startForeground(id, notification);
    }

    /**
     * On API 31 and above, FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification
     * at once instead of deferring it. Lower levels use the compat builder. Both then go to
     * foreground with id 1.
     */
    private void showNotification(String description) {
        Notification notification = null;
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), PendingIntent.FLAG_MUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Notification.Builder notificationBuilder;
                notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                        .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground_transparent);
                notificationBuilder.setContentTitle("Mensaje para el servicio en primer plano");
                notificationBuilder.setContentText(description);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();
            } else {
                NotificationCompat.Builder notificationBuilder;
                notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground_transparent);
                notificationBuilder.setContentTitle("Mensaje para el servicio en primer plano");
                notificationBuilder.setContentText(description);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();
            }
            startForeground(1, notification);
        } catch (java.lang.SecurityException e) {
            Log.e("RideStatusService", " Exception in RideStatusService " + e.getMessage());
        }
    }

    /**
     * This runs on every start. For a channel that already exists, the system keeps the sound and
     * importance it was first created with.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground service channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + "2131689473");
        serviceChannel.setSound(defaultSoundUri, audioAttributes);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    private Uri getUriForSoundName(Context context, String soundName){
        /* the format for your Uri*/
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
    }

    /* Code for get location  update for google maps v2*/
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Either fine or coarse permission is enough. With neither, no updates are requested, lat
        // and lon stay null, and both loops keep sending the location message broadcast.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ) {
            Log.e(TAG, "==Error on onConnected()  Permission not granted");
            //Permission not granted by user so cancel the further execution.
            return;
        }
        Log.i("inicio de servicio", "Se inici\u00f3 el servicio");

        requestNewLocation();
    }

    /**
     * Only logs; nothing here reconnects or requests updates again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }

    /**
     * Only logs, so after a failed connect no fused updates start, and the loops see no fix.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");

    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location leaves the last stored fix in place.
        if (location != null){
            lat = location.getLatitude();
            lon = location.getLongitude();
            SharedPref.init(this);
            SharedPref.putStr("lat","" + lat);
            SharedPref.putStr("lon","" + lon);
        }else {
            Log.e(TAG, " location is null ");
        }
    }

    /**
     * The list must be an ArrayList of Parcelable rides to travel under "rides" in the Intent.
     */
    private void sendMessageToUI(ArrayList<Ride> rides,String timestamp) {
        Log.d(TAG, "Sending info...");
        Intent intent = new Intent(ACTION_RIDE_BRODCAST);
        intent.putParcelableArrayListExtra("rides",rides);
        intent.putExtra("timestamp",timestamp);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Runs after stopSelf or when the system destroys the service. It clears the flag and location
     * updates, and removes both loops' callbacks if their handlers are still set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPref.init(this);
        SharedPref.putBool("onService",false);
        if (mLocationCallback != null && fusedLocationProviderClient != null){
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }

        if (handler != null) {
            if (runnable != null) {
                // stop the repeating task
                handler.removeCallbacks(runnable);
                Log.e(TAG, "Service stop");
            }
        }
        if (handlerLocation != null) {
            if (runnableLocation != null) {
                // stop the repeating task
                handlerLocation.removeCallbacks(runnableLocation);
                Log.e(TAG, "Service location stop");
            }
        }

    }
}

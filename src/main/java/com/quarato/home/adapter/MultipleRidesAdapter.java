/*
 * Shows pending ride requests as cards in a RecyclerView and lets the driver accept or reject each
 * one before it expires. Each bind fills one card from a Ride: addresses (reverse-geocoded for
 * RT_REGULAR rides, server strings otherwise), hint, a car image picked by colour, name, rating,
 * photo, and a countdown to the request's expiry measured from a reference timestamp plus time
 * elapsed since construction. Accepting asks for confirmation, checks battery, GPS and
 * connectivity, then calls the accept endpoint through Retrofit and hands the server's ride to one
 * of two callbacks. One full-screen Dialog, shared by all rows, serves as both loading screen and
 * GPS/internet-off prompt, and cancelDialog dismisses it. Each holder keeps its own CountDownTimer
 * and blink Runnable so a rebind can stop them.
 */
package com.quarato.home.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IPassRide;
import com.quarato.fragment_interface.IPassRideWithTimestamp;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.Car;
import com.quarato.rides.model.LocationInfo;
import com.quarato.rides.model.Ride;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Each row shows rideList.get(position). Row actions are reported through passRide and
 * passRideWithTimestamp: accepted rides, reject requests, routes and car info.
 */
public class MultipleRidesAdapter extends RecyclerView.Adapter<MultipleRidesAdapter.ViewHolder> {

    /**
     * Used for geocoding, resources, dialogs, starting activities and the battery query, so it
     * must be able to show dialogs.
     */
    private Context context;
    private ArrayList<Ride> rideList;
    private final String TAG = "MultipleRidesAdapter";
    /**
     * Receives accepted RT_REGULAR rides and, via showDialog, every reject request.
     */
    private IPassRide passRide;
    /**
     * Receives accepted non-regular rides with the server's timestamp, plus route and car-info
     * requests. The three info icons do nothing while it is null.
     */
    private IPassRideWithTimestamp passRideWithTimestamp;
    /**
     * Set by each ViewHolder constructor, so it refers to the bar of the most recently created
     * row.
     */
    private ProgressBar progressBar;
    /**
     * Reference time in the same UTC pattern as the rides' expiry strings. It is parsed on every
     * bind, and if it can't be parsed the timer setup for that row is skipped.
     */
    private String timestamp;
    /**
     * SystemClock.elapsedRealtime() when the adapter got timestamp, so a later bind counts down
     * from what is left.
     */
    private long timestampReceivedAt;

    /**
     * bool is accepted but not stored. SharedPref is initialised here because the accept handler
     * later reads authKey from it.
     */
    public MultipleRidesAdapter(Context context, ArrayList<Ride> rideList, boolean bool, IPassRide passRide, String timestamp, IPassRideWithTimestamp passRideWithTimestamp) {
        SharedPref.init(context);
        this.rideList = rideList;
        this.passRide = passRide;
        this.timestamp = timestamp;
        // elapsedRealtime is monotonic and ignores wall-clock changes, so the countdown base
        // cannot jump if the user changes the device time.
        this.timestampReceivedAt = SystemClock.elapsedRealtime();
        this.context = context;
        this.passRideWithTimestamp = passRideWithTimestamp;
    }
    /**
     * These fields belong to the adapter, not to a row, so every bound row writes to the same
     * values. address is cleared for each row and set only when the geocoder returns at least one
     * result.
     */
    private String address="";
    private String hint="";
    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    @NonNull
    @Override
    public MultipleRidesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_accept_quarato_temp, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Fills every part of the card and then installs listeners and the countdown. Later steps run
     * even if the address block throws, because that block catches its own exceptions. Any view a
     * step skips keeps whatever a previous binding of this recycled holder put there.
     */
    @Override
    public void onBindViewHolder(@NonNull MultipleRidesAdapter.ViewHolder holder, int position) {



        Ride ride = rideList.get(position);




        Log.e(TAG, "onBindViewHolder: "+ position);

        // The position shows only until the countdown or expired text replaces it. If parsing the
        // timestamps fails, it stays visible.
        holder.txt.setText(" "+position);




        try {

            // A null start location throws here, and the catch then skips both the address and the
            // hint for this row.
            LocationInfo locationInfo = ride.getStartLocation();
            double latitude = locationInfo.getLat();
            double longitude = locationInfo.getLon();

            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(context, Locale.getDefault());
            address = "";

            // Geocoder runs synchronously on the bind thread. An IOException from it lands in the
            // catch below, which also skips the hint.
            addresses = geocoder.getFromLocation(latitude, longitude, 1); // Here 1 represent max location result to returned

              if (addresses != null && addresses.size()>0) {
                address = addresses.get(0).getAddressLine(0);

            }

            Log.i("Reacción","En reacción address:"+address);
            Log.i("Reacción","En reacción sart address:"+ride.getStartLocationAddress());

            // RT_REGULAR rides show the geocoded start address and hide the end address. Other
            // types ignore the geocoder result and use the server's start and end strings.
            if(ride.getRideType().equals("RT_REGULAR")){
                holder.addressText.setText(context.getString(R.string.address)+" "+address);
                holder.endAddressText.setVisibility(View.GONE);


            }else{

                String startLocationAddress = ride.getStartLocationAddress();
                String endLocationAddress;

                // A null start address leaves addressText with its previous text.
                if(startLocationAddress!=null){
                    // For example, a 45-character address becomes its first 30 characters plus
                    // "...", 33 characters in total.
                    if(startLocationAddress.length()>30){
                        startLocationAddress = startLocationAddress.substring(0,30)+"...";
                    }
                    holder.addressText.setText(context.getString(R.string.start_address)+"\n"+startLocationAddress);

                }
                endLocationAddress = ride.getEndLocationAddress();

                // When the end address is null, the end views keep the visibility and text they
                // already had.
                if(endLocationAddress!=null){

                    if(endLocationAddress.length()>30){
                        endLocationAddress = endLocationAddress.substring(0,30)+"...";
                    }
                    Log.i("Reacción","En reacción end address:"+endLocationAddress);
                    holder.endAddressLayout.setVisibility(View.VISIBLE);
                    holder.endAddressText.setVisibility(View.VISIBLE);
                    String endAddress = context.getString(R.string.end_address)+"\n"+endLocationAddress;

                    holder.endAddressText.setText(endAddress);

                }

            }


            // A hint longer than 20 characters becomes 20 plus "...", and a missing hint shows "No
            // registra".
            hint = ride.getLocationHint();
            if(hint != null) {
                if (hint.length() > 20) {
                    hint = hint.substring(0, 20) + "...";
                }
            }else{
                hint = "No registra";
            }

            holder.hintText.setText(context.getString(R.string.hint)+" "+hint);


        }catch (Exception e){
            Log.e(TAG, "bindview exception while getting address from lat and longitude "+e.getMessage() );
        }




        // Finds the first car in the user's list whose id equals the ride's carId. Without a match
        // carColor stays null, so the background is not changed.
        String carId = ride.getCarId();
        List<Car> cars = ride.getUser().getCarList();
        Log.e(TAG, "car id "+carId );

        String carColor= null;

        for (Car car_: cars){

            Log.e(TAG, " car id from car object "+car_.getId());
            if (carId.equals(car_.getId())) {
                Log.e(TAG, "id matched of car");
                carColor = car_.getColor();

                break;
            }

        }

        // Colours are matched by their exact Spanish names. An unknown or missing colour leaves
        // the row's background as it already was. Negro and Gris also switch the make and plate
        // text to white to keep it readable on the darker image; other colours keep the layout's.
        holder.carMakeModel.setTextColor(holder.carTextColor);
        // Both text colours are reset before the switch, so a holder that previously showed Negro
        // or Gris does not keep white text.
        holder.carRegistrationNumber.setTextColor(holder.carTextColor);
        if(carColor!=null) {

            switch (carColor) {

                case "Negro":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.car_black));
                    holder.carMakeModel.setTextColor(context.getResources().getColor(R.color.white));
                    holder.carRegistrationNumber.setTextColor(context.getResources().getColor(R.color.white));
                    break;
                case "Blanco":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.white_car));
                    break;
                case "Gris":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.car_gray));
                    holder.carMakeModel.setTextColor(context.getResources().getColor(R.color.white));
                    holder.carRegistrationNumber.setTextColor(context.getResources().getColor(R.color.white));
                    break;
                case "Plata":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.car_silver));

                    break;
                case "Beige":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.car_brown));
                    break;
                case "Rojo":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.car_red));

                    break;
                case "Otro":
                    holder.car_photo.setBackground(context.getResources().getDrawable(R.drawable.car_other));
                    break;

            }
        }




        // Capitalises the first letter of the first and last names; an empty name stays empty.
        // The result is cut to 12 characters plus "...": "Alejandro Gutierrez" becomes
        // "Alejandro Gu...".
        String name = (ride.getUser().getFirstName().isEmpty() ? "" : ride.getUser().getFirstName().substring(0,1).toUpperCase()+ride.getUser().getFirstName().substring(1))+" "+(ride.getUser().getLastName().isEmpty() ? "" : ride.getUser().getLastName().substring(0,1).toUpperCase()+ride.getUser().getLastName().substring(1));

        if(name !=null){

            // When both names are empty the result is a single space, which is left as is.
            if(name.length()>12){
                name = name.substring(0,12)+"...";
            }
        }

        // Non-regular rides show the client name instead, falling back to "Northwind" when it is
        // null or empty.
        if(ride.getRideType().equals("RT_REGULAR")){

            holder.nameOfUser.setText(name);
        }else{
            if(ride.getClientName()!=null){
                if(ride.getClientName().isEmpty()){
                    holder.nameOfUser.setText("Northwind");
                }else{
                    holder.nameOfUser.setText(ride.getClientName());
                }
            }else{
                holder.nameOfUser.setText("Northwind");
            }
        }



        // The rounded rating is tried first. Any exception from rounding falls back to the raw
        // rating.
        try{
            Log.e(TAG, ""+ride.getUser().getRating());
            holder.simpleRatingBar.setRating(Constants.roundHalf(ride.getUser().getRating()));
        }catch (Exception e){
            Log.e(TAG, " "+e.getMessage());
            holder.simpleRatingBar.setRating(ride.getUser().getRating());
        }


        // Walks the same car list again to fill make, model and plate. With no matching car these
        // views keep their previous text.
        String rideCarId = ride.getCarId() ;
        for (Car car_: ride.getUser().getCarList()){
            if(rideCarId.equals(car_.getId())){
                String make_ = car_.getMake();
                if(make_ !=null){

                    // A 17-character make becomes 15 characters plus "...", while a make of
                    // exactly 16 stays whole. A null make is printed as "null" by the
                    // concatenation below.
                    if(make_.length()>16){
                        make_ = make_.substring(0,15)+"...";
                    }
                }
                holder.carMakeModel.setText(make_ + "\n" + car_.getModel());
                holder.carRegistrationNumber.setText(car_.getRegistrationNumber());
                break;
            }
        }

        // Picasso loads asynchronously and shows the launcher icon until the image arrives. The
        // callbacks ignore both outcomes. A null URL leaves the previous row's image.
        if(ride.getUser().getProfilePicUrl() != null) {
            try{
                Picasso.get()
                        .load(ride.getUser().getProfilePicUrl())
                        .placeholder(R.mipmap.ic_launcher_round)
                        .into(holder.userImageAcceptQuarato, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
            }


        }

        // The click opens a confirmation dialog. On "Sí", it logs the analytics event and then
        // checks battery, GPS and connectivity in that order, and each failed check shows a
        // message and stops before any network call.
        holder.acceptRideLayout.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("¿Deseas tomar el servicio?")
                    .setPositiveButton("Sí, quiero tomarlo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            ActivityStringInfo.firebaseAnalytics(context.getString(R.string.accept_quarato));

                            // checkBattery returns false when the raw battery level is below 11.
                            if (!checkBattery()) {

                                Toast.makeText(context, context.getString(R.string.battery_low), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String authKey = SharedPref.getStr("authKey");
                            if (Constants.isGpsEnable(context)) {

                                if (Constants.isConnected(context)) {

                                    try {
                                        // The loading screen, shown with no button, covers the
                                        // request. The response, failure and exception paths each
                                        // call cancelDialog to remove it.
                                        progressDialog(context, "", true);

                                        RestInterface applicationServiceInstance = ServiceGenerator.createService(RestInterface.class, authKey);

                                        Call<RideResponse> acceptRide = applicationServiceInstance.acceptRide(
                                                ride.getRideId());

                                        retrofit2.Callback<RideResponse> callback = new retrofit2.Callback<RideResponse>() {
                                            @Override
                                            public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {

                                                cancelDialog();

                                                if (response.isSuccessful()) {
                                                    RideResponse rideResponse = response.body();

                                                    // A successful HTTP response with a null body only
                                                    // dismisses the loading screen.
                                                    if (rideResponse != null) {

                                                        if (rideResponse.getSuccess()) {
                                                            Log.e(TAG, "response is successful");


                                                            // The accepted ride's type in the server response,
                                                            // not the local ride's type, decides the callback.
                                                            // Non-regular rides also pass the response
                                                            // timestamp.
                                                            if(rideResponse.getRideWrapper().getRide().getRideType().equals("RT_REGULAR"))
                                                                passRide.passRide(rideResponse.getRideWrapper().getRide());
                                                            else
                                                                passRideWithTimestamp.passRide(rideResponse.getRideWrapper().getRide(), rideResponse.getTimestamp());

                                                        } else {
                                                            // A body with success false shows the server's error
                                                            // text.
                                                            Constants.showDialog(rideResponse.getError(), context);
                                                        }
                                                    }
                                                } else if (response.code() == 401) {

                                                    // On HTTP 401 the global SERVICE_NAME is set to
                                                    // "stop" before the session-expired dialog appears.
                                                    // Its OK button opens MainActivity.
                                                    Constants.SERVICE_NAME = "stop";

                                                    try {
                                                        new AlertDialog.Builder(context)
                                                                .setTitle("")
                                                                .setMessage(context.getString(R.string.session_expired))
                                                                // Specifying a listener allows you to take an action before dismissing the
                                                                // dialog.
                                                                // The dialog is automatically dismissed when a dialog button is clicked.
                                                                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                Intent intent = new Intent(context, MainActivity.class);
                                                                // NEW_TASK allows starting from a non-Activity
                                                                // context, and CLEAR_TASK removes the existing
                                                                // activities of that task so the user cannot
                                                                // navigate back.
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                context.startActivity(intent);
                                                            }
                                                        })

                                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                                .show();
                                                    } catch (Exception e) {
                                                        // Building or showing the dialog can throw when the
                                                        // context cannot host a window. Such an error is
                                                        // only logged.
                                                        Log.e(TAG, " " + e.getMessage());
                                                    }
                                                } else
                                                    Constants.showDialog(context.getString(R.string.went_wrong), context);
                                            }


                                            @Override
                                            public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {

                                                // The failure path here dismisses the loading screen
                                                // and logs. It shows no message of its own.
                                                cancelDialog();
                                                Log.e(TAG, "failure accept ride web apicall");

                                            }
                                        };

                                        // enqueue is asynchronous. RetrofitCallback receives the
                                        // context together with the real callback.
                                        acceptRide.enqueue(new RetrofitCallback<>(context, callback));
                                    } catch (Exception e) {
                                        // An exception while creating the service or enqueueing
                                        // must still remove the loading screen shown just above.
                                        cancelDialog();
                                        Log.e(TAG, " " + e.getMessage());
                                    }

                                } else {
                                    // The same shared dialog is reused with a try-again button.
                                    // Its action is chosen by matching this exact text.
                                    progressDialog(context, context.getString(R.string.internet_is_off), false);
                                }
                            } else {
                                progressDialog(context, context.getString(R.string.gps_is_off), false);
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // "No" does nothing, and the button closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {


                        }
                    });
            builder.create().show();

        });

        // Rejecting needs GPS on. The row is then passed to passRide.showDialog, and no request is
        // sent from here.
        holder.rejectRide.setOnClickListener(view -> {
            ActivityStringInfo.firebaseAnalytics(context.getString(R.string.reject_ride));
            Log.e(TAG, " on click");
            if (Constants.isGpsEnable(context)) {

                passRide.showDialog(ride);

            } else {
                progressDialog(context, context.getString(R.string.gps_is_off), false);
            }

        });



        String rideRequestExpiryTimestamp = ride.getRideRequestExpiryTimestamp();

        // A recycled holder first stops the countdown or blink it ran for its previous ride.
        if (holder.timer != null) {
            holder.timer.cancel();
        }
        holder.txt.removeCallbacks(holder.blink);

       

        // A new formatter is built for each bind. The trailing Z is matched as a literal, so the
        // zone comes from the setTimeZone call below.
        SimpleDateFormat currentDatePattern =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        currentDatePattern.setTimeZone(TimeZone.getTimeZone("UTC"));


        try {
            Date expiryDate = currentDatePattern.parse(rideRequestExpiryTimestamp);

           Date currentDate = Calendar.getInstance().getTime();

            String currentString = currentDatePattern.format(currentDate);




            // The reference is the constructor's timestamp advanced by the real time elapsed
            // since. For example, 12:03:00.000 with 20 s elapsed becomes 12:03:20.000, and against
            // an expiry of 12:05:30.000 that leaves 130000 ms, counting down from 02:10.
            Date referenceDate = currentDatePattern.parse(timestamp);
            referenceDate.setTime(referenceDate.getTime() + SystemClock.elapsedRealtime() - timestampReceivedAt);

            long diff = 0;

            // The remaining time is expiry minus the reference timestamp passed to the
            // constructor, moved on by the time elapsed since, not the device clock. For example,
            // an expiry of 12:05:30.000 and a reference of 12:03:00.000 give a diff of 150000 ms,
            // logged as "00:02:30". An expiry equal to or before the reference goes to the
            // blinking branch.
            if(referenceDate.getTime() < expiryDate.getTime()) {
                diff = expiryDate.getTime() - referenceDate.getTime();

                Log.e("MultipleRidesAdapter", "diff "+diff);
                // Only for the log: minutes and seconds are taken modulo 60 after removing whole
                // hours.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(diff),
                        TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                        TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
                Log.e("MultipleRidesAdapter", "hms "+hms);

                // The timer writes to this holder's own text view and replaces any timer still on
                // the holder.
                startSingleInstanceTimer(diff, holder.txt, holder);
            } else{

                // An expired request shows "00:00" in red at once, before the first blink toggle.
                holder.txt.setText("00:00");
                holder.txt.setTextColor(Color.RED);

                // Blink the expired timer between red and white
                holder.blink = () -> {
                    if(holder.color == 0) {
                        holder.color =1;
                        holder.txt.setTextColor(Color.RED);
                    } else{
                        holder.color =0;

                        holder.txt.setTextColor(Color.WHITE);
                    }

                    // The runnable re-posts itself every 500 ms on its own text view, so it stops
                    // once the row leaves the screen and is removed when the holder is bound again.
                    holder.txt.postDelayed(holder.blink, 500);
                };

                // The first toggle runs on the next message loop pass. The colour state carries
                // over from this holder's earlier use, so the first toggle can go either way.
                holder.txt.post(holder.blink);
            }


        } catch (ParseException e) {
            Log.e("MultipleRidesAdapter", " "+e.getMessage());
        }

        // Builds a google.navigation URI of the form "q=lat,lon" from the start location for the
        // callback to open.
        holder.startAddressInfo.setOnClickListener(view -> {
            if(passRideWithTimestamp!=null){
                String path = "google.navigation:q=" + ride.getStartLocation().getLat() + "," + ride.getStartLocation().getLon();
                passRideWithTimestamp.showRoute(path);

            }
        });

        // Same as the start icon but uses the end location.
        holder.endAddressInfo.setOnClickListener(view -> {
            if(passRideWithTimestamp!=null){
                String path = "google.navigation:q=" + ride.getEndLocation().getLat() + "," + ride.getEndLocation().getLon();
                passRideWithTimestamp.showRoute(path);


            }
        });

        // Looks the car up again at click time. Without a matching car nothing is shown.
        holder.carMakeInfo.setOnClickListener(view -> {
            if(passRideWithTimestamp!=null){

                String carId_ = ride.getCarId();
                Car car_=null;

                for (Car carInList: ride.getUser().getCarList()){

                    if(carId_.equals(carInList.getId())){
                        car_ = carInList;
                        break;
                    }
                }

                if (car_ == null) {
                    return;
                }

                String make = car_.getMake();
                String model = car_.getModel();
                String reg = car_.getRegistrationNumber();

                // The labels are fixed Spanish text, and a null field is printed as "null".
                String carRef = "Marca : "+make+"\nReferencia : "+model+"\nNúmero de registro : "+reg;

                passRideWithTimestamp.showInfo(carRef);

            }
        });

    }


    /**
     * Cancels any timer still on the holder, then counts diff milliseconds down in one-second
     * ticks. txt is holder.txt from the bind. The new timer is stored on the holder so the next
     * bind can cancel it.
     */
    private void startSingleInstanceTimer(long diff, TextView txt, MultipleRidesAdapter.ViewHolder holder) {

        Log.e(TAG, "startSingleInstanceTimer: ");
        if (holder.timer != null) {
            holder.timer.cancel();

        }

        holder.timer =  new CountDownTimer(diff, 1000) {

            // Callback function, fired on regular interval
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {

                // Only minutes and seconds are shown, with hours dropped. For example, 3725000 ms
                // (1 h 2 min 5 s) shows "02:05".
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                txt.setText(hms.toString());
            }

            // Callback function, fired
            // when the time is up
            @SuppressLint("SetTextI18n")
            public void onFinish() {
                // Runs when the countdown reaches zero while the timer is still live.
                txt.setText("00:00");
                txt.setTextColor(Color.RED);
                // On finish the timer switches to the same red/white blink as an already expired
                // request, kept by the holder like the one started in the bind.
                holder.blink = new Runnable() {
                    public void run() {
                        if(holder.color == 0) {
                            holder.color =1;
                            txt.setTextColor(Color.RED);
                        } else{
                            holder.color =0;

                            txt.setTextColor(Color.WHITE);
                        }

                        // Re-posts this runnable. It is the one stored in holder.blink, so the
                        // next bind's removeCallbacks stops it.
                        txt.postDelayed(this, 500);
                    }
                };

                txt.post(holder.blink);
            }
        }.start();
    }
    /**
     * Dismisses the shared dialog if it is showing. An exception, for example when its window has
     * gone, is only logged.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {

                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }


    /**
     * The row count is read straight from the list given to the constructor.
     */
    @Override
    public int getItemCount() {
        return rideList.size();
    }


    /**
     * Holds one card's views plus its per-row timer and blink state. It is an inner class so its
     * constructor can set the adapter's progressBar.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder  {

        TextView txt;
        TextView nameOfUser;
        TextView carMakeModel;
        TextView carRegistrationNumber;
        /**
         * The make text's colour from the layout. Each bind restores it before applying the car
         * colour.
         */
        int carTextColor;
        TextView rejectRide;
        FrameLayout acceptRideLayout;
        RelativeLayout car_photo;
        CountDownTimer timer;
        /**
         * The expired timer's blink and its colour state, one per row.
         */
        Runnable blink;
        int color;
        ImageView userImageAcceptQuarato;
        SimpleRatingBar simpleRatingBar;
        TextView addressText;

        TextView endAddressText;
        TextView hintText;

        ImageView startAddressInfo;
        ImageView endAddressInfo;
        ImageView carMakeInfo;
        LinearLayout endAddressLayout;

        protected ViewHolder(final View view) {
            super(view);
            txt = view.findViewById(R.id.timerAccept);
            nameOfUser = view.findViewById(R.id.nameOfUser);
            carMakeModel = view.findViewById(R.id.carMakeModel);
            carRegistrationNumber = view.findViewById(R.id.carRegistrationNumber);
            // Read before any bind has changed it, so it is the layout's own colour.
            carTextColor = carMakeModel.getCurrentTextColor();
            rejectRide = view.findViewById(R.id.rejectRide);
            acceptRideLayout = view.findViewById(R.id.acceptRideLayout);
            car_photo = view.findViewById(R.id.car_photo);
            userImageAcceptQuarato = view.findViewById(R.id.userImageAcceptQuarato);
            progressBar = view.findViewById(R.id.progressbarAccepted);
            simpleRatingBar = view.findViewById(R.id.userRating);

            simpleRatingBar.setClickable(false);

            addressText = view.findViewById(R.id.textViewStartAddres);
            endAddressText = view.findViewById(R.id.textViewEndAddress);
            hintText = view.findViewById(R.id.hint);

            startAddressInfo = view.findViewById(R.id.startAddressInfo);
            endAddressInfo = view.findViewById(R.id.endAddressInfo);
            carMakeInfo = view.findViewById(R.id.carMakeInfo);
            endAddressLayout = view.findViewById(R.id.endAddressLayout);




        }
    }
    /**
     * One dialog shared by every row and by every call to progressDialog and cancelDialog.
     */
    private Dialog dialog;
    /**
     * A single Dialog is created on the first call, using the context passed at that time, and is
     * reused afterwards. hideTryAgainButton true shows a loading screen with no button.
     * hideTryAgainButton false shows text with a try-again button whose action depends on the text.
     */
    public void progressDialog(Context context, String text, boolean hideTryAgainButton) {
        try {
            if (dialog == null)
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);


            // setContentView runs on each call and replaces the dialog's views, so the message,
            // button and listeners are rebuilt every time.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);

            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);

            Button tryAgainBTN = (Button) dialog.findViewById(R.id.try_again_btn);
            // true is the loading screen used during the accept request, with no way to dismiss it
            // by hand.
            if (hideTryAgainButton)
                tryAgainBTN.setVisibility(View.GONE);
            else {
                tryAgainBTN.setVisibility(View.VISIBLE);
                tryAgainBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action is picked by comparing the shown text with the two resource
                        // strings. GPS-off opens location settings, internet-off opens general
                        // settings, and any other text just dismisses.
                        if (text.equals(MultipleRidesAdapter.this.context.getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MultipleRidesAdapter.this.context.startActivity(intent);
                            dialog.dismiss();
                        } else if (text.equals(MultipleRidesAdapter.this.context.getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // NEW_TASK is needed when the adapter's context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MultipleRidesAdapter.this.context.startActivity(intent);
                            dialog.dismiss();
                        } else
                            dialog.dismiss();
                    }
                });
            }

            loadingMessage.setText(text);
            dialog.show();
            // Each of the three scale animations restarts itself in onAnimationEnd, so the icons
            // keep looping while their views are attached.
            Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(driverAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconRight.startAnimation(driverAnimation);

            secondAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(secondAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconLeft.startAnimation(secondAnim);

            thirdAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(thirdAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconTop.startAnimation(thirdAnim);
        } catch (Exception e) {
            // Errors here are logged under the "Constants" tag, not the adapter's TAG.
            Log.e("Constants", e.getMessage());
        }
    }

    /**
     * Registering a null receiver returns the last sticky battery intent. The check uses the raw
     * EXTRA_LEVEL, not a percentage scaled by EXTRA_SCALE. A missing level reads as -1 and fails
     * the check. An exception, for example from a null intent, leaves the result true.
     */
    private boolean checkBattery(){
        boolean isChecked = true;

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            if(level < 11){

                isChecked = false;

            }
        }catch (Exception e){

            Log.e(TAG, " "+e.getMessage());
        }
        return isChecked;

    }

}

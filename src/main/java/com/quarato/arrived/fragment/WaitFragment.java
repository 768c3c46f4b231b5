/*
 * Shows the driver's waiting screen after reaching a rider and starts the trip when the rider's
 * ride code is typed in. The view shows the rider's name, photo and rating and counts down the
 * free waiting time, measured from the timestamp passed in against the ride's expiry timestamp. A
 * full-length code triggers beginRide once a stored location is present. beginRide posts the code
 * and position, then swaps in OnTripFragment on success or shows errors through the shared loading
 * dialog. Info, car-detail and cancel popups are tracked in one field so the pause and stop
 * callbacks can dismiss the last one shown.
 */
package com.quarato.arrived.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.fragment_interface.OnServiceToggle;
import com.quarato.home.HomeActivity;
import com.quarato.ontrip.fragment.OnTripFragment;
import com.quarato.popup.CancelTripFragment;
import com.quarato.popup.CarDetailsPopupFragment;
import com.quarato.popup.InfoFragment;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.BeginRide;
import com.quarato.rides.model.Ride;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Also acts as the target of CancelTripFragment, which calls back into cancelTrip when the driver
 * confirms a cancellation.
 */
public class WaitFragment extends Fragment implements CancelTripFragment.OnCancelTrip {
    private TextView waitTimer,waitPaidTimer,nameOfUserWait,closeWait;
    private ProgressBar progressBar;
    private SimpleRatingBar waitUserRating;
    private Ride ride;
    private FrameLayout call,waitLayout,paidWaitLayout;
    private ImageView paidWaitImage,userImageWait,infoRideIcon,infoCarDetails;
    private EditText rideCodeEdit;
    /**
     * Holds only the most recently shown popup; each click replaces it, so onPause and onStop
     * dismiss just that one.
     */
    private DialogFragment fragment;
    /**
     * Minutes and seconds of the remaining free wait as two-digit strings, for example
     * {"02","05"}; stays null when the wait had already expired on entry, until the countdown
     * finishes and sets it to {"00","00"}.
     */
    private String[] hhMM;
    /**
     * Milliseconds of free waiting left when the view was set up; keeps its default 0 when the
     * wait had already expired, which makes the countdown finish straight away.
     */
    private long waitDiff,paidWaitDiff;
    private Context context;
    private OnServiceToggle serviceToggle;
    private IChangeFragment iChangeFragment;
    private final String TAG = WaitFragment.class.getSimpleName();
    private Handler handler;
    private Runnable runnable;
    private CountDownTimer waitCountDown;
    /**
     * Blink phase flag: 0 means the next tick paints red, 1 means it paints the other colour.
     */
    private int COLOR = 0;
    /**
     * Created lazily by progressDialog and reused for every later message, then closed by
     * cancelDialog.
     */
    private Dialog dialog;
    private String[] hhMMPaid;
    /**
     * The moment treated as "now" for the wait calculation; it is parsed with the same UTC pattern
     * as the ride's expiry timestamp.
     */
    private String timeStamp;


    /**
     * Callers must create the fragment here, because onCreate reads "ride" and "timestamp" from
     * the arguments and fails without them.
     */
    public static WaitFragment newInstance(Ride ride,String timestamp) {
        WaitFragment waitFragment = new WaitFragment();
        Log.e(waitFragment.TAG," "+timestamp);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ride",ride);
        bundle.putString("timestamp",timestamp);
        waitFragment.setArguments(bundle);
        return waitFragment;
    }

    /**
     * Reads the ride and timestamp back from the arguments; SharedPref is initialised first
     * because later steps read the token and stored location from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPref.init(getActivity());
        ride = getArguments().getParcelable("ride");
        timeStamp = getArguments().getString("timestamp");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait, container, false);
        waitTimer = view.findViewById(R.id.waitTimer);
        waitPaidTimer = view.findViewById(R.id.waitPaidTimer);
        call = view.findViewById(R.id.callLayoutWait);
        paidWaitImage = view.findViewById(R.id.paidWaitImage);
        waitLayout = view.findViewById(R.id.waitLayout);
        paidWaitLayout = view.findViewById(R.id.paidWaitLayout);
        infoRideIcon = view.findViewById(R.id.infoRideIcon);
        infoCarDetails = view.findViewById(R.id.infoCarDetails);
        closeWait = view.findViewById(R.id.closeWait);
        rideCodeEdit = view.findViewById(R.id.rideCodeEdit);
        nameOfUserWait = view.findViewById(R.id.nameOfUserWait);
        waitUserRating = view.findViewById(R.id.waitUserRating);
        userImageWait = view.findViewById(R.id.userImageWait);
        progressBar = view.findViewById(R.id.progressbarWaitPaid);
        // Capitalises the first letter of the first and last names. An empty name stays empty.
        String name = (ride.getUser().getFirstName().isEmpty() ? "" : ride.getUser().getFirstName().substring(0,1).toUpperCase()+ride.getUser().getFirstName().substring(1))+" "+(ride.getUser().getLastName().isEmpty() ? "" : ride.getUser().getLastName().substring(0,1).toUpperCase()+ride.getUser().getLastName().substring(1));
        if (name != null) {
            // Caps the shown name at 12 characters plus "...", so a 15-character name becomes its
            // first 12 characters followed by the ellipsis.
            if (name.length() > 12) {
                name = name.substring(0, 12) + "...";
            }
        }
        // Regular rides show the user's name; every other ride type shows the client name, or
        // "SURA" when that name is null or empty.
        if (ride.getRideType().equals("RT_REGULAR")) {
            nameOfUserWait.setText(name);
        }
        else {
            if (ride.getClientName() != null) {
                if (ride.getClientName().isEmpty()) {
                    nameOfUserWait.setText("SURA");
                }
                else {
                    nameOfUserWait.setText(ride.getClientName());
                }
            }
            else {
                nameOfUserWait.setText("SURA");
            }
        }
        // The rating bar only displays the rider's score; disabling it stops the driver from
        // changing it.
        waitUserRating.setEnabled(false);
        return view;
    }

    /**
     * Runs only after the connectivity check and then the GPS check pass; either failure shows the
     * matching message with a try-again button that leads to settings.
     */
    private void beginRide() {
        ActivityStringInfo.firebaseAnalytics(getString(R.string.begining_ride));
            if (Constants.isConnected(this.getActivity())) {
                if (Constants.isGpsEnable(this.getActivity())) {
                    try {
                        // Opens the loading dialog without a try-again button; the response and
                        // failure callbacks and the outer catch all close it through cancelDialog.
                        progressDialog(this.getActivity(),getString(R.string.begining_ride),true);
                        RestInterface apiService = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                        BeginRide beginRide = new BeginRide();
                        // Double.parseDouble throws NullPointerException when no "lat" or "lon"
                        // was stored; the toast warns about it, but the request is still sent
                        // without the missing coordinates.
                        try {
                            Log.e(TAG, SharedPref.getStr("lat"));
                            beginRide.setLat(Double.parseDouble(SharedPref.getStr("lat")));
                            beginRide.setLon(Double.parseDouble(SharedPref.getStr("lon")));
                        }
                        catch (NullPointerException e) {
                            Toast.makeText(context, context.getString(R.string.location_not_rec), Toast.LENGTH_SHORT).show();
                        }
                        beginRide.setRideCode(rideCodeEdit.getText().toString());
                        Call<RideResponse> beginRideCall = apiService.beginRide(ride.getRideId(), beginRide);
                        // Retrofit runs this callback after the request completes, so the
                        // fragment's fields, context and views are used again only at that point.
                        Callback<RideResponse> callback = new Callback<RideResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                                // Clears the code whatever the result, so a rejected code must be
                                // typed again in full to trigger another attempt.
                                rideCodeEdit.setText("");
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    final RideResponse beginRideResponse = response.body();
                                    // On success the server's ride is handed to OnTripFragment
                                    // through HomeActivity; if that call throws, the fragment is
                                    // replaced directly with commitAllowingStateLoss so a saved
                                    // state does not block the switch.
                                    if (beginRideResponse.getSuccess().booleanValue()) {
                                        try {
                                            ((HomeActivity)context).changeFragment(OnTripFragment.newInstance(beginRideResponse.getRideWrapper().getRide()),"OnTripFragment");
                                        }
                                        catch (Exception e) {
                                            try {
                                                ((HomeActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.container, OnTripFragment.newInstance(beginRideResponse.getRideWrapper().getRide())).commitAllowingStateLoss();
                                            }
                                            catch (Exception ex) {
                                                Log.e(TAG," "+ex.getMessage());
                                            }
                                        }
                                    }
                                    else {
                                        Constants.showDialog(beginRideResponse.getError(), getActivity());
                                    }
                                }
                                else {
                                    Constants.showDialog(getString(R.string.went_wrong), getActivity());
                                    // A 401 reply sets the service name to "stop" and offers a
                                    // dialog whose OK button restarts at MainActivity in a cleared
                                    // task, which ends the session on this device.
                                    if (response.code() == 401) {
                                        Constants.SERVICE_NAME = "stop";
                                        try {
                                            new AlertDialog.Builder(context)
                                                    .setTitle("")
                                                    .setMessage(getString(R.string.session_expired))
                                                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent intent = new Intent(context, MainActivity.class);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    startActivity(intent);
                                                                }
                                                            })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();
                                        }
                                        catch (Exception e) {
                                            Log.e(TAG, " " + e.getMessage());
                                        }
                                    }
                                    else {
                                        Constants.showDialog(context.getString(R.string.went_wrong), getActivity());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                                cancelDialog();
                            }
                        };
                        // RetrofitCallback wraps the callback with the activity before the call is
                        // queued asynchronously.
                        beginRideCall.enqueue(new RetrofitCallback<>(getActivity(), callback));
                    }
                    catch (Exception e) {
                        cancelDialog();
                        Log.e(TAG, " " + e.getMessage());
                    }
                } else {
                progressDialog(context,getString(R.string.gps_is_off),false);
                }
            }
            else {
                progressDialog(context,getString(R.string.internet_is_off),false);
            }
    }

    /**
     * Keeps the context for later dialogs and casts; the navigation and service-toggle interfaces
     * are taken only when the host is a HomeActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            if (context instanceof HomeActivity) {
                Log.e(TAG,"in if ccase");
                iChangeFragment = (IChangeFragment) context;
                serviceToggle = (OnServiceToggle) context;
            } else {
                Log.e(" ", "not instance of home activity");
            }
        }
        catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * Drops the host references so the fragment no longer reaches the activity once detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.iChangeFragment = null;
        this.serviceToggle = null;
    }

    /**
     * Wires up every interaction after the view exists: photo loading, the ride-code watcher, the
     * call button, the wait calculation, the popups, the countdown and the rating.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress bar shows only while Picasso loads a profile photo and hides on both
        // success and error.
        if (ride.getUser().getProfilePicUrl() != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
                Picasso.get().load(ride.getUser().getProfilePicUrl()).placeholder(R.mipmap.ic_launcher_round_user).into(userImageWait, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });            }
            catch (Exception e) {
                Log.e(TAG,""+e.getMessage());
            }        }
        // Submits automatically as soon as the code reaches the expected length, with no button
        // press.
        rideCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ride.getRideType().equals("RT_REGULAR")) {
                    // Regular rides use a 4-character code; other ride types use 5, and any other
                    // length does nothing.
                    if (s.length() == 4) {
                        try {
                            SharedPref.getStr("lat");
                            double latitude = Double.parseDouble(SharedPref.getStr("lat"));
                            double longitude = Double.parseDouble(SharedPref.getStr("lon"));
                            // A stored position of exactly 0,0 counts as no fix, so the code is
                            // cleared and the GPS prompt is shown instead of calling beginRide.
                            if (latitude == 0 && longitude == 0) {
                                rideCodeEdit.setText("");
                                progressDialog(context, context.getString(R.string.gps_is_off), false);
                            }
                            else {
                                beginRide();
                            }
                        }
                        catch (NullPointerException ex) {
                            // A null stored coordinate makes parseDouble throw
                            // NullPointerException, which is turned into the location-not-received
                            // prompt.
                            Log.e(TAG," "+ex.getMessage());
                            progressDialog(context, getString(R.string.location_not_rec), false);
                        }
                        catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                    }
                }
                else {
                    Log.e(TAG," s length "+s.length());
                    if (s.length() == 5) {
                        try {
                            SharedPref.getStr("lat");
                            double latitude = Double.parseDouble(SharedPref.getStr("lat"));
                            double longitude = Double.parseDouble(SharedPref.getStr("lon"));
                            if (latitude == 0 && longitude == 0) {
                                rideCodeEdit.setText("");
                                progressDialog(context, context.getString(R.string.gps_is_off), false);
                            }
                            else {
                                beginRide();
                            }
                        }
                        catch (NullPointerException ex) {
                            Log.e(TAG," "+ex.getMessage());
                            progressDialog(context, getString(R.string.location_not_rec), false);
                        }
                        catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                    }
                }
            }
        });

        // Dials the rider by joining the country code and phone number with nothing between them.
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStringInfo.call(getActivity(),ride.getUser().getCountryCode()+ride.getUser().getPhoneNumber());
            }
        });
        try {
            String expiryTime = ride.getFreeWaitingExpiryTimestamp();
            // Pattern with a literal Z, read in UTC, so both the expiry and the passed timestamp
            // are compared as UTC instants.
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            form.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date expiryDate = form.parse(expiryTime);
            String currentTime = form.format(Calendar.getInstance().getTime());
            Date currentDate = form.parse(timeStamp);
            Log.e(TAG, " " + timeStamp);
            // Only a future expiry fills waitDiff and hhMM; a past or equal one shows 00:00 and
            // leaves waitDiff at 0.
            if (currentDate.getTime() < expiryDate.getTime()) {
                waitDiff = expiryDate.getTime() - currentDate.getTime();
                // Shows minutes and seconds within the hour: 125000 ms gives 2 minutes and 125 −
                // 120 = 5 seconds, so "02:05"; whole hours are dropped, so 1 h 2 min 5 s also
                // shows "02:05".
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(waitDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(waitDiff)), TimeUnit.MILLISECONDS.toSeconds(waitDiff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(waitDiff)));
                Log.e(TAG, "hms " + hms);
                hhMM = hms.split(":");
            }
            else {
                waitTimer.setText(context.getString(R.string.wait)+" "+"00:00");
            }
        }
        catch (ParseException e) {
            Log.e(TAG, " " + e.getMessage());
        }
        waitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.e(TAG,"in try block");
                    // With the wait at 00:00 the plain wait-time text is shown; otherwise the
                    // minutes are put into the message.
                    if (hhMM[0].equals("00") && hhMM[1].equals("00")) {
                        Log.e(TAG, "hhMM is 00 " + hhMM);
                        fragment = InfoFragment.newInstance(getString(R.string.wait_time));
                        fragment.show(getFragmentManager().beginTransaction(), "dialog");
                    }
                    else {
                        Log.e(TAG, "hhMM is not 00 " + hhMM);
                        fragment = InfoFragment.newInstance(getString(R.string.wait_time_with_time,hhMM[0]));
                        fragment.show(getFragmentManager().beginTransaction(), "dialog");
                    }
                }
                catch (Exception e) {
                    // Reached when hhMM is still null because the wait had expired on entry, so
                    // the plain wait-time text is shown.
                    Log.e(TAG,"in catch block");
                    Log.e(TAG,""+e.getMessage());
                    fragment = InfoFragment.newInstance(getString(R.string.wait_time));
                    fragment.show(getFragmentManager().beginTransaction(), "dialog");
                }
            }
        });
        infoRideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code explanation differs between regular rides and other ride types,
                // matching their 4- and 5-character codes.
                if (ride.getRideType().equals("RT_REGULAR")) {
                    fragment = InfoFragment.newInstance(getString(R.string.ride_code_info));
                }
                else {
                    fragment = InfoFragment.newInstance(getString(R.string.ride_code_info_sura));
                }
                fragment.show(getFragmentManager().beginTransaction(),"dialog");
            }
        });
        infoCarDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = CarDetailsPopupFragment.newInstance(ride);
                fragment.show(getFragmentManager().beginTransaction(),"dialog");
            }
        });
        closeWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStringInfo.firebaseAnalytics(getString(R.string.cancel_trip));
                // Cancelling needs GPS on; otherwise the GPS prompt with a settings shortcut is
                // shown instead of the cancel popup.
                boolean gps_enabled = Constants.isGpsEnable(context);
                if (gps_enabled) {
                    fragment = CancelTripFragment.newInstance(ride);
                    // Setting this fragment as the target lets CancelTripFragment reach cancelTrip
                    // through the OnCancelTrip interface.
                    fragment.setTargetFragment(WaitFragment.this, 0);
                    fragment.show(getFragmentManager().beginTransaction(), "dialog");
                }
                else {
                    progressDialog(context, getString(R.string.gps_is_off), false);
                }
            }
        });

        // Counts down the free waiting time; once it runs out the timer blinks between red and green.
        waitCountDown = new CountDownTimer(waitDiff,1000) {

            // Runs about once a second, repaints the label with the same minutes-and-seconds
            // format as the setup code, and keeps hhMM current for the wait info popup.
            @Override
            public void onTick(long millisUntilFinished) {
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                waitTimer.setText(context.getString(R.string.wait)+" "+hms);
                hhMM = hms.split(":");
            }
            @Override
            public void onFinish() {
                final String hhMm = "00:00";
                hhMM = hhMm.split(":");
                waitTimer.setText(context.getString(R.string.wait)+" "+hhMm);
                waitTimer.setTextColor(Color.RED);
                // The handler is created here, so it exists only once the countdown has finished,
                // and onDestroy checks it for null.
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each run flips COLOR and swaps the label colour, so the timer alternates
                        // between red and the other colour.
                        if (COLOR == 0) {
                            COLOR = 1;
                            waitTimer.setTextColor(Color.RED);
                        }
                        else {
                            COLOR = 0;
                            waitTimer.setTextColor(Color.parseColor("#24cc99"));
                        }
                        // Re-posting itself every 500 ms keeps the blinking going until onDestroy
                        // removes the callback.
                        handler.postDelayed(runnable,500);
                    }
                };
                handler.post(runnable);
            }
        }.start();
        // Shows the rating rounded by Constants.roundHalf, and the raw rating if that call throws.
        try {
            waitUserRating.setRating(Constants.roundHalf(ride.getUser().getRating()));
        }
        catch (Exception e) {
            waitUserRating.setRating(ride.getUser().getRating());
        }
    }

    /**
     * One Dialog is reused for every call and is created with the first context passed. The
     * content view is set again on each call so the views and listener match the current message.
     * With hideTryAgainButton true only loading is shown. With false, the ride code is also cleared
     * and a try-again button appears.
     */
    public void progressDialog(Context context,final String message,boolean hideTryAgainButton) {
        try {
            // The dialog is tied to the context given on the first call; later calls only replace
            // its content.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            final Button tryAgain = dialog.findViewById(R.id.try_again_btn);

            if (hideTryAgainButton) {
                tryAgain.setVisibility(View.GONE);
            }
            else {
                // Clearing the code at an error means the driver must re-enter it in full, which
                // fires the length check again.
                rideCodeEdit.setText("");
                tryAgain.setVisibility(View.VISIBLE);
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Picks the try-again action by comparing the message text: GPS-off
                            // and location-not-received open location settings, internet-off opens
                            // the general settings, and any other message just closes the dialog.
                            if (message.equals(getString(R.string.gps_is_off))) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                            else if (message.equals(getString(R.string.internet_is_off))) {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                            else if (message.equals(WaitFragment.this.context.getString(R.string.location_not_rec))) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                            else {
                                dialog.dismiss();
                            }
                        }
                        catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
            loadingMessage.setText(message);
            dialog.show();
            // Each of the three icons restarts its own scale animation when it ends, so they pulse
            // in a loop while the dialog is visible.
            final Animation scaleAnim = AnimationUtils.loadAnimation(context,R.anim.scale);
            final Animation scaleAnim2 = AnimationUtils.loadAnimation(context,R.anim.scale2);
            final Animation scaleAnim3 = AnimationUtils.loadAnimation(context,R.anim.scale3);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(scaleAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconRight.startAnimation(scaleAnim);

            scaleAnim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(scaleAnim2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconLeft.startAnimation(scaleAnim2);

            scaleAnim3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(scaleAnim3);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconTop.startAnimation(scaleAnim3);
        }
        catch (Exception e) {
            Log.e("Constants",""+e.getMessage());
        }
    }

    /**
     * Safe to call whether or not the dialog was ever created or shown; it closes it only when it
     * is showing.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (Exception e) {
            Log.e(TAG," "+e.getMessage());
        }
    }

    /**
     * Called by CancelTripFragment after a confirmed cancellation; the context is cast to
     * HomeActivity, which ends the current ride.
     */
    @Override
    public void cancelTrip() {
        ((HomeActivity)context).offCurrentRide();
    }

    /**
     * Closes the last popup when the screen leaves the foreground so it is not left attached to a
     * paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG,"onPause()");
        try {
            if(fragment != null) {
                Log.e(TAG,"dismissing fragment");
                fragment.dismiss();
            }
        }
        catch (Exception e) {
            Log.e(TAG," "+e.getMessage());
        }
    }

    /**
     * Repeats the popup dismissal from onPause for when stopping is reached on its own; a second
     * dismiss of the same popup goes to the catch and is logged.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG,"onStop()");
        try {
            if(fragment != null) {
                Log.e(TAG,"dismissing fragment");
                fragment.dismiss();
            }
        }
        catch (Exception e) {
            Log.e(TAG," "+e.getMessage());
        }
    }

    /**
     * Stops the countdown and the blinking started in onFinish, so neither keeps updating a
     * destroyed view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"onDestroy()");
        // The countdown and the blinking it starts end with the screen.
        if (waitCountDown != null) {
            waitCountDown.cancel();
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
}

/*
 * Shows the screen for a ride in progress: the ride user's name or a client name, the user's
 * picture and rating, a navigate action and a complete-ride action. newInstance packs the Ride
 * into the arguments and onCreate reads it back. onCreateView then fills the name and wires
 * navigation, and onActivityCreated loads the picture, sets the rating and wires completion, so
 * the ride must be present before any view is built. Completing a ride checks GPS and
 * connectivity, reads the last stored coordinates from SharedPref and sends them to the end-ride
 * endpoint through Retrofit; a successful answer swaps in the rating screen. Every loading, status
 * and error message goes through one reused full-screen Dialog held in a field, which
 * progressDialog fills and cancelDialog dismisses.
 */
package com.quarato.ontrip.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.quarato.home.HomeActivity;
import com.quarato.rating.fragment.RateYourQuaratoFragment;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.LocationInfo;
import com.quarato.rides.model.Ride;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class OnTripFragment extends Fragment {

    private final String TAG = "OnTripFragment";
    private Ride ride;
    /**
     * Host context saved in onAttach and never cleared; the click listeners and the network
     * callback use it for dialogs, toasts and casts to HomeActivity.
     */
    private Context context;
    private TextView onTripName;
    private FrameLayout completeRideLayout;
    private SimpleRatingBar onTripUserRating;
    private ImageView userImageOnTrip;
    private ProgressBar progressBar;
    /**
     * Single dialog shared by progressDialog and cancelDialog. It is created on first use and then
     * reused, so a later progressDialog call replaces the content of whatever is showing rather
     * than opening a second window.
     */
    private Dialog dialog;
    /**
     * Set only when the host is HomeActivity and cleared in onDetach, so it is null before
     * attachment, after detachment or under any other host.
     */
    private IChangeFragment changeFragment;
    private FrameLayout navigateLayoutOnTrip;
    /**
     * Stores the ride under the "ride" key that onCreate reads back; onCreate expects that
     * argument to be present, so build the fragment through this method.
     */
    public static OnTripFragment newInstance(final Ride ride) {

        final OnTripFragment fragment = new OnTripFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("ride", ride);
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onAttach(final Context context) {
        try {

            this.context = context;


            if (context instanceof HomeActivity) {
                Log.e(TAG, "in if ccase");
                changeFragment = (IChangeFragment) context;
            } else {
                Log.e(" ", "not instance of home activity");
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        changeFragment = null;

    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later lifecycle method and listener dereferences ride, so this read must happen
        // before onCreateView runs.
        ride = getArguments().getParcelable("ride");
        // Done here so SharedPref is set up with the activity before the click handlers read
        // "lat", "lon" and "authKey" from it.
        SharedPref.init(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_ontrip, container, false);
        onTripName = view.findViewById(R.id.onTripName);
        completeRideLayout = view.findViewById(R.id.completeRideLayout);
        onTripUserRating = view.findViewById(R.id.onTripUserRating);
        userImageOnTrip = view.findViewById(R.id.userImageOnTrip);
        progressBar = view.findViewById(R.id.progressbarOnTrip);
        // The bar only displays the user's rating; disabling it keeps touches from changing the
        // shown value.
        onTripUserRating.setEnabled(false);
        navigateLayoutOnTrip = view.findViewById(R.id.navigateLayoutOnTrip);
        navigateLayoutOnTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ActivityStringInfo.firebaseAnalytics(getString(R.string.navigate));

                // With GPS off the message dialog opens with a try-again button, which
                // progressDialog maps to the location settings screen for this message.
                if (Constants.isGpsEnable(context)) {
                    ActivityStringInfo.chooseNavigation(getActivity(), ride.getEndLocation());
                } else {
                    progressDialog(context, getString(R.string.gps_is_off), false);
                }
            }
        });
        // Capitalises the first letter of each name, e.g. "anna smith" becomes "Anna Smith". An
        // empty name stays empty.
        String name = (ride.getUser().getFirstName().isEmpty() ? "" : ride.getUser().getFirstName().substring(0, 1).toUpperCase() + ride.getUser().getFirstName().substring(1)) + " " + (ride.getUser().getLastName().isEmpty() ? "" : ride.getUser().getLastName().substring(0, 1).toUpperCase() + ride.getUser().getLastName().substring(1));
        // Long names are cut to 12 characters plus an ellipsis, e.g. "Alexandra Smith" (15
        // characters) becomes "Alexandra Sm...". If both parts are empty the name is a single
        // space.
        if (name != null && name.length() > 12) {
            name = name.substring(0, 12) + "...";
        }

        // Only rides of type "RT_REGULAR" show the user's name; any other type shows the client
        // name, or a fixed label when the client name is null or empty.
        if(ride.getRideType().equals("RT_REGULAR")) {
            onTripName.setText(name);
        } else {
            if(ride.getClientName() != null)
                if(ride.getClientName().isEmpty())
                    onTripName.setText("SURA");
                else
                    onTripName.setText(ride.getClientName());
            else
                onTripName.setText("SURA");
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // HomeActivity exposes this view statically and it is hidden during a trip; any
            // exception is only logged, so the picture, rating and completion setup below still
            // run.
            HomeActivity.signOutQuarato.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
        if(ride.getUser().getProfilePicUrl() != null) {
            try {
                // The progress bar covers the picture load and is hidden in both the success and
                // the error callback, so it never stays visible after Picasso finishes; the
                // placeholder shows until then.
                progressBar.setVisibility(View.VISIBLE);
                Picasso.get().load(ride.getUser().getProfilePicUrl()).placeholder(R.mipmap.ic_launcher_round_user).into(userImageOnTrip, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
        // Completion runs a chain of checks in order: GPS, then connectivity, then stored
        // coordinates, then the zero check, and only then the end-ride request. Each failed check
        // shows a message dialog instead of sending anything.
        completeRideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ActivityStringInfo.firebaseAnalytics(getString(R.string.completing_ride));

                if (Constants.isGpsEnable(context)) {
                    if (Constants.isConnected(context)) {
                        try {
                            // Opens the loader without a try-again button. Every exit path below
                            // either calls cancelDialog or replaces the dialog content; otherwise
                            // the full-screen loader would stay up.
                            progressDialog(getActivity(), getString(R.string.completing_ride), true);
                            LocationInfo locationInfo = new LocationInfo();
                            try {
                                // Double.parseDouble throws NullPointerException when no
                                // coordinate has been stored. The request is then never sent and
                                // the loading dialog is closed.
                                locationInfo.setLon(Double.parseDouble(SharedPref.getStr("lon")));
                                locationInfo.setLat(Double.parseDouble(SharedPref.getStr("lat")));
                            } catch (NullPointerException ex) {
                                cancelDialog();
                                Toast.makeText(context, context.getString(R.string.location_not_rec), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            /*If no location has been received yet, show an alert instead of ending the ride.*/
                            try {

                                // Parses the same stored values a second time only for this check.
                                // Both at exactly 0.0 count as not received, and calling
                                // progressDialog here turns the still-open loader into a message
                                // whose try-again button opens location settings. A parse failure
                                // here is only logged and the request still goes out.
                                double lat = Double.parseDouble(SharedPref.getStr("lat"));
                                double lon = Double.parseDouble(SharedPref.getStr("lon"));
                                Log.e(TAG, "lat " + lat);
                                Log.e(TAG, " lon " + lon);
                                if (lat == 0.0 && lon == 0.0) {
                                    progressDialog(context, context.getString(R.string.lat_lon_not_received), false);
                                    return;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, " " + ex.getMessage());
                            }


                            // The stored authKey is passed to ServiceGenerator together with the
                            // RestInterface type; endRide takes the ride id and the coordinates
                            // read above, and enqueue sends the request asynchronously, delivering
                            // the result to the callback.
                            final Call<RideResponse> endRideCall = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).endRide(ride.getRideId(), locationInfo);
                            endRideCall.enqueue(new RetrofitCallback<>(getActivity(), new retrofit2.Callback<RideResponse>() {
                                @Override
                                public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                                    // The loader is closed first in both callbacks, whatever
                                    // branch follows, so it does not outlive the request.
                                    cancelDialog();
                                    if (response.isSuccessful()) {
                                        final RideResponse rideResponse = response.body();
                                        // For a successful HTTP status the body's success flag
                                        // decides between opening the rating screen and showing
                                        // the server's error text.
                                        if (rideResponse.getSuccess()) {
                                            /*In case success then open rating screen*/
                                            try {
                                                // Hands the ride returned by the server, not the
                                                // local copy, to the rating screen through
                                                // HomeActivity.changeFragment with its tag.
                                                Log.e(TAG, "end ride success");
                                                ((HomeActivity) context).changeFragment(RateYourQuaratoFragment.newInstance(rideResponse.getRideWrapper().getRide()), "RateYourQuaratoFragment");
                                            } catch (Exception e) {
                                                try {
                                                    // Fallback when the cast or changeFragment throws: a
                                                    // direct replace of R.id.container.
                                                    // commitAllowingStateLoss lets the commit go through
                                                    // even after the activity has saved its state.
                                                    Log.e(TAG, "end ride success in exception 1");
                                                    ((HomeActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, RateYourQuaratoFragment.newInstance(rideResponse.getRideWrapper().getRide())).commitAllowingStateLoss();
                                                } catch (Exception ex){
                                                    Log.e(TAG, " "+ex.getMessage());
                                                }
                                            }
                                        } else {
                                            Constants.showDialog(rideResponse.getError(), getActivity());
                                        }
                                    } else {
                                        // 401 sets the shared Constants.SERVICE_NAME flag to
                                        // "stop" before asking the user to go back to the main
                                        // screen.
                                        if (response.code() == 401) {
                                            //Session expired: show a dialog that leads back to the main screen
                                            Constants.SERVICE_NAME = "stop";


                                            try{

                                                new AlertDialog.Builder(context).setTitle("").setMessage(getString(R.string.session_expired)).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        final Intent i = new Intent(context, MainActivity.class);
                                                        // CLEAR_TASK together with NEW_TASK starts
                                                        // MainActivity as the root of a fresh task, so this
                                                        // screen and everything under it leave the back
                                                        // stack.
                                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(i);

                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert).show();


                                            }catch (Exception e){
                                                Log.e(TAG," "+e.getMessage());
                                            }
                                        } else {
                                            // Any other non-success status shows a generic message
                                            // rather than details from the response.
                                            Constants.showDialog(getString(R.string.went_wrong), getActivity());
                                        }

                                    }
                                }

                                @Override
                                public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                                    // A transport failure only closes the loader; no message is
                                    // shown and the ride stays on this screen.
                                    cancelDialog();
                                }
                            }));

                        } catch (Exception e) {
                            // Any exception while building or sending the request closes the
                            // loader so it cannot stay on screen.
                            cancelDialog();
                            Log.e(TAG, " " + e.getMessage());
                        }
                    } else {
                        // The message dialog's try-again button opens the general settings screen
                        // for this message.
                        progressDialog(context, context.getString(R.string.internet_is_off), false);
                    }
                } else {
                    progressDialog(context, getString(R.string.gps_is_off), false);
                }
            }
        });
        try {
            // Falls back to the raw rating if the rounding call throws.
            onTripUserRating.setRating(Constants.roundHalf(ride.getUser().getRating()));
        } catch (Exception e) {
            onTripUserRating.setRating(ride.getUser().getRating());
        }
    }
    /**
     * Shows the full-screen loading dialog with the given message. With hideTryAgainButton false, a
     * try-again button acts according to the message.
     */
    public void progressDialog(final Context context, final String message, boolean hideTryAgainButton) {
        try {
            // Created once with the fullscreen theme using the context of the first call; later
            // calls reuse it even when they pass a different context.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            // Setting the content on every call inflates the layout again, so the views and the
            // listener below belong to this message and no earlier try-again action lingers.
            dialog.setContentView(R.layout.loading);
            ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView txt = dialog.findViewById(R.id.loadingMessage);
            Button tryAgain = dialog.findViewById(R.id.try_again_btn);

            // true is the loading mode with no button; false is the message mode, where the
            // button's action depends on the message text.
            if (hideTryAgainButton){
                tryAgain.setVisibility(View.GONE);
            } else {
                tryAgain.setVisibility(View.VISIBLE);
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The action is chosen by comparing the message with string resources: GPS
                        // off and location-not-received both open location settings, internet off
                        // opens general settings, and any other text just dismisses.
                        if(message.equals(getString(R.string.gps_is_off))){
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))){
                            Intent networkintent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            // NEW_TASK is added only for the general settings intent; the location
                            // settings intents start without it.
                            networkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(networkintent);
                            dialog.dismiss();
                        } else if (message.equals(OnTripFragment.this.context.getString(R.string.lat_lon_not_received))) {
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                            dialog.dismiss();
                        }
                        else {
                            dialog.dismiss();
                        }
                    }
                });
            }

            txt.setText(message);
            dialog.show();
            // Each of the three icons loops its own scale animation by restarting it from
            // onAnimationEnd, so every icon repeats indefinitely instead of running once.
            final Animation scaleAnim = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation scaleAnim2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation scaleAnim3 = AnimationUtils.loadAnimation(context, R.anim.scale3);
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
        } catch (Exception e) {
            // Any exception is only logged, so a failed dialog never interrupts the caller's flow.
            Log.e("Constants", "" + e.getMessage());
        }
    }
    /**
     * Dismisses only a dialog that is showing and keeps the instance, so the next progressDialog
     * call reuses it.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

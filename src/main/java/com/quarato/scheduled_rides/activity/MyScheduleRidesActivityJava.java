/*
 * Lists the user's scheduled rides in a pull-to-refresh RecyclerView and implements the two
 * IPassRide methods: passRide starts a ride and showDialog cancels one. Every server call is
 * guarded first by a connectivity check and then by a GPS check. When either check fails, the
 * shared full-screen dialog shows a message and a try-again button instead of making the call.
 * Requests go through Retrofit with the auth key read from SharedPref, and while one is in flight
 * the same dialog shows a spinner that each callback closes with cancelDialog. A 401 response in
 * any of the three calls sets Constants.SERVICE_NAME to "stop" and offers an alert that restarts
 * MainActivity in a fresh task.
 */
package com.quarato.scheduled_rides.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IPassRide;
import com.quarato.rides.AllRidesResponse;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.Ride;
import com.quarato.scheduled_rides.adapter.MyScheduleRidesAdapter;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class MyScheduleRidesActivityJava extends AppCompatActivity implements IPassRide {

    /**
     * Log tag for the exceptions that the callbacks, progressDialog's show step and cancelDialog
     * catch and only log.
     */
    private final String TAG=MyScheduleRidesActivityJava.class.getSimpleName();
    private RecyclerView recyclerView;
    private TextView noRides;
    private String rideIdG;
    private MyScheduleRidesAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView toolbarTitle;
    private ImageView backIcon;
    /**
     * Single dialog shared by the loading spinner and the offline messages. It is created on the
     * first progressDialog call and kept afterwards, so showing one kind replaces the content of
     * the other.
     */
    private Dialog dialog;
    /**
     * List handed to the adapter at construction. passRide and showDialog remove rides from it and
     * use its size to decide when to show the empty-state text.
     */
    private ArrayList<Ride> rides=new ArrayList<>();

    /**
     * Wires the views, the refresh and back handlers and the adapter, then starts the first load.
     * The adapter must be set before addMyScheduleRides runs so that the response has somewhere to
     * go.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_schedule_rides);

        // Initialised before any SharedPref.getStr call, since every request below reads the
        // stored "authKey" through it.
        SharedPref.init(this);

        recyclerView=findViewById(R.id.recyclerViewMySchedule);
        noRides=findViewById(R.id.noMyScheduleRidesAvailable);
        toolbarTitle=findViewById(R.id.toolbar_title);
        backIcon=findViewById(R.id.backIcon);

        toolbarTitle.setText(getString(R.string.my_scheduled_rides));

        swipeRefreshLayout=findViewById(R.id.swipeContainer);
        // The refresh indicator cycles through three colours, all set to the same dark blue, so it
        // shows one colour.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.dark_blue));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                addMyScheduleRides();
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        // The activity implements IPassRide, so passing it here lets it serve as the target for
        // passRide and showDialog.
        adapter=new MyScheduleRidesAdapter(rides,this, this);
        recyclerView.setAdapter(adapter);
        addMyScheduleRides();
    }

    /**
     * Fetches the scheduled rides and replaces the list contents. When the network or GPS is off
     * no request is made: the refresh indicator is stopped and the message dialog with a try-again
     * button is shown instead.
     */
    private void addMyScheduleRides() {
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                // An empty message with hideTryAgainButton=true shows the spinner only. Every
                // callback path below starts with cancelDialog to close it.
                progressDialog(this, "", true);
                Call<AllRidesResponse> call = restInterface.getMyScheduleRides();
                Callback<AllRidesResponse> callback = new Callback<AllRidesResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<AllRidesResponse> call, @EverythingIsNonNull Response<AllRidesResponse> response) {
                        cancelDialog();
                        // Stopped on every response, so a pull-to-refresh never keeps spinning,
                        // whatever the outcome.
                        swipeRefreshLayout.setRefreshing(false);
                        if (response.isSuccessful()) {
                            AllRidesResponse rideResponse = response.body();
                            if (rideResponse!=null) {
                                if (rideResponse.getSuccess()) {
                                    // A null ride list and an empty one are both shown as the "no
                                    // rides" text.
                                    if (rideResponse.getRides().getRideList()!=null) {
                                        if (rideResponse.getRides().getRideList().size() > 0) {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            noRides.setVisibility(View.GONE);
                                            // Cleared before addAll so that a refresh replaces the
                                            // rows rather than appending duplicates.
                                            adapter.clear();
                                            adapter.addAll(rideResponse.getRides().getRideList());
                                            swipeRefreshLayout.setRefreshing(false);
                                        } else {
                                            recyclerView.setVisibility(View.GONE);
                                            noRides.setVisibility(View.VISIBLE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    } else {
                                        recyclerView.setVisibility(View.GONE);
                                        noRides.setVisibility(View.VISIBLE);
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                } else {
                                    // When the server reports failure, only its error message is
                                    // shown; the list and its visibility stay as they were.
                                    Constants.showDialog(rideResponse.getError(), MyScheduleRidesActivityJava.this);
                                }
                            } else {
                                // A successful status with no body is treated like an empty list.
                                recyclerView.setVisibility(View.GONE);
                                noRides.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        } else {
                            // HTTP 401 (unauthorized) leads to the session-expired alert; any
                            // other error status shows a generic message.
                            if (response.code() == 401) {
                                Constants.SERVICE_NAME="stop";
                                // Building and showing the alert is wrapped so that any exception
                                // is only logged.
                                try {
                                    new AlertDialog.Builder(MyScheduleRidesActivityJava.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MyScheduleRidesActivityJava.this, MainActivity.class);
                                                    // CLEAR_TASK together with NEW_TASK removes every
                                                    // activity in the task, so back cannot return to
                                                    // this screen once the session has ended.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }catch (Exception ex){
                                    Log.e(TAG, " "+ex.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), MyScheduleRidesActivityJava.this);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<AllRidesResponse> call, @EverythingIsNonNull Throwable t) {
                        // A transport failure hides the list and shows the empty-state text, even
                        // if rows from an earlier load were present.
                        cancelDialog();
                        recyclerView.setVisibility(View.GONE);
                        noRides.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                };
                call.enqueue(new RetrofitCallback<>(this, callback));
            } else {
                swipeRefreshLayout.setRefreshing(false);
                // This message text is also what progressDialog compares to pick which settings
                // screen the try-again button opens.
                progressDialog(this, getString(R.string.gps_is_off), false);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * One Dialog is reused for both the loading overlay and the offline messages. It is created
     * lazily with the context of the first call, and its content view is set again on every call.
     * Pass hideTryAgainButton=true with an empty message to get the spinner without a button. Pass
     * false to get a message with a try-again button.
     */
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null)
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // The content view is set again on each call, so the views looked up below are fresh
            // ones, and listeners from an earlier call go away with the old views.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            ImageView driveIV = dialog.findViewById(R.id.loadingIconRight);
            ImageView driveIV2 = dialog.findViewById(R.id.loadingIconLeft);
            ImageView driveIV3 = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            Button tryAgain = dialog.findViewById(R.id.try_again_btn);
            // Consuming BACK means the dialog can only be closed by cancelDialog or the try-again
            // button. In spinner mode there is no button, so it stays up until a callback calls
            // cancelDialog.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        return true;
                    }
                    return false;
                }
            });
            if (hideTryAgainButton) {
                tryAgain.setVisibility(View.GONE);
            } else {
                tryAgain.setVisibility(View.VISIBLE);
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message is compared against the same resource strings the callers
                        // pass. The GPS text opens location settings, the internet text opens the
                        // main settings screen, and anything else just closes the dialog. A call
                        // site must pass exactly these strings for the routing to work.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // NEW_TASK starts the system settings screen in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
            loadingMessage.setText(message);
            // If showing fails, the error is logged and the animations below are still started on
            // the dialog's views.
            try {
                dialog.show();
            } catch (Exception ex) {
                Log.e(TAG, " "+ex.getMessage());
            }
            // Each animation restarts itself from onAnimationEnd, so the three icons keep pulsing
            // in a loop for as long as their views run them, rather than stopping after one pass.
            Animation scale = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation scale2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation scale3 = AnimationUtils.loadAnimation(context, R.anim.scale3);
            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    driveIV.startAnimation(scale);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            driveIV.startAnimation(scale);
            scale2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    driveIV2.startAnimation(scale2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            driveIV2.startAnimation(scale2);
            scale3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    driveIV3.startAnimation(scale3);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            driveIV3.startAnimation(scale3);
        } catch (Exception e) {
            // Any exception from the whole setup is logged under the tag "Constants" rather than
            // TAG.
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Does nothing when the dialog was never created or is not showing, so every callback path can
     * call it without checking first. Errors from dismiss are only logged.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ex) {
            Log.e(TAG, " "+ex.getMessage());
        }
    }

    /**
     * Starts the given scheduled ride on the server. On success the ride is removed from the list
     * and the service flag is set to "CURRENT". The ride and the server's timestamp are then
     * returned to the caller through setResult, and the activity finishes. The same connectivity
     * and GPS checks as in addMyScheduleRides come first, but no refresh indicator is involved.
     */
    @Override
    public void passRide(final Ride request) {
        if (Constants.isConnected(MyScheduleRidesActivityJava.this)) {
            if (Constants.isGpsEnable(MyScheduleRidesActivityJava.this)) {
                progressDialog(this, "", true);
                // The analytics event is sent before the request, so it is recorded even when
                // starting fails.
                ActivityStringInfo.firebaseAnalytics(getString(R.string.start_ride));
                RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<RideResponse> call = restInterface.startScheduledRide(request.getRideId());
                Callback<RideResponse> callback = new Callback<RideResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            RideResponse rideResponse = response.body();
                            if (rideResponse!=null) {
                                if (rideResponse.getSuccess()) {
                                    // List.remove(Object) matches by Ride.equals and removes only
                                    // the first match; if the ride is not in the list, nothing is
                                    // removed.
                                    rides.remove(request);
                                    adapter.notifyDataSetChanged();
                                    if (rides.size() == 0) {
                                        recyclerView.setVisibility(View.GONE);
                                        noRides.setVisibility(View.VISIBLE);
                                    }

                                    Constants.SERVICE_NAME="CURRENT";
                                    // The caller receives this only if it started the activity for
                                    // a result. RESULT_OK with these two extras is the only result
                                    // set anywhere here.
                                    Intent intent = new Intent();
                                    intent.putExtra("ride", request);
                                    intent.putExtra("timestamp", rideResponse.getTimestamp());
                                    setResult(RESULT_OK, intent);
                                    finish();

                                } else {
                                    Constants.showDialog(rideResponse.getError(), MyScheduleRidesActivityJava.this);
                                }
                            } else {
                                // A successful status with no body shows no message; only the
                                // empty-state text is refreshed.
                                if (rides.size() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    noRides.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (response.code() == 401) {
                                Constants.SERVICE_NAME="stop";
                                try {
                                    new AlertDialog.Builder(MyScheduleRidesActivityJava.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MyScheduleRidesActivityJava.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }catch (Exception ex){
                                    Log.e(TAG, " "+ex.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), MyScheduleRidesActivityJava.this);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                        // On a transport failure only the spinner is closed; the ride stays in the
                        // list and no message is shown.
                        cancelDialog();
                    }
                };
                call.enqueue(new RetrofitCallback<RideResponse>(this, callback));
            } else {
                progressDialog(MyScheduleRidesActivityJava.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Cancels the given scheduled ride on the server through cancelScheduledRide. On success the
     * ride is dropped from the list and the activity stays open. The checks and error handling are
     * the same as in passRide.
     */
    @Override
    public void showDialog(final Ride request) {
        if (Constants.isConnected(MyScheduleRidesActivityJava.this)) {
            if (Constants.isGpsEnable(MyScheduleRidesActivityJava.this)) {
                progressDialog(this, "", true);
                RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<RideResponse> call = restInterface.cancelScheduledRide(request.getRideId());
                Callback<RideResponse> callback = new Callback<RideResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            RideResponse rideResponse = response.body();
                            // A null body on a successful status is ignored, apart from the
                            // spinner already being closed.
                            if (rideResponse!=null) {
                                if (rideResponse.getSuccess()) {
                                    rides.remove(request);
                                    // Visibility is switched before the adapter is notified. When
                                    // the last ride goes, the list is hidden and the empty-state
                                    // text is shown.
                                    if (rides.size() == 0) {
                                        recyclerView.setVisibility(View.GONE);
                                        noRides.setVisibility(View.VISIBLE);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Constants.showDialog(rideResponse.getError(), MyScheduleRidesActivityJava.this);

                                }
                            }
                        } else {
                            if (response.code() == 401) {
                                Constants.SERVICE_NAME="stop";
                                try {
                                    new AlertDialog.Builder(MyScheduleRidesActivityJava.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MyScheduleRidesActivityJava.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }catch (Exception ex){
                                    Log.e(TAG, " "+ex.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), MyScheduleRidesActivityJava.this);
                            }
                        }
                    }
                    @Override
                    public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                        // Failure only closes the spinner and leaves the ride listed.
                        cancelDialog();
                    }
                };
                call.enqueue(new RetrofitCallback<RideResponse>(this, callback));
            } else {
                progressDialog(MyScheduleRidesActivityJava.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }
}

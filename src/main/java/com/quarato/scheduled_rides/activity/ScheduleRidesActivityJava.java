/*
 * Shows a paginated list of scheduled rides fetched from the server, lets the user choose how the
 * list is sorted, and lets the user accept one ride. A spinner selection or a pull-to-refresh
 * resets the paging state and calls addRides, and the scroll listener calls addRides again for
 * each further page. The request callback hands each page to showList, which appends the rows and
 * either moves pageNo forward or sets isLastPage. To accept a ride, passRide stores it and opens a
 * confirmation popup, then passDoneOperation sends the accept request for the stored ride. The
 * fields pageNo, isLoading, isLastPage, dialog and ride are shared across these callbacks.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IPassRide;
import com.quarato.fragment_interface.IScheduleInterface;
import com.quarato.popup.ScheduleRidePopup;
import com.quarato.popup.UpcomingScheduleRideDialog;
import com.quarato.rides.AllRidesResponse;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.Ride;
import com.quarato.scheduled_rides.adapter.ScheduleRidesAdapter;
import com.quarato.utils.PaginationScrollListener;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ScheduleRidesActivityJava extends AppCompatActivity implements IPassRide, IScheduleInterface, AdapterView.OnItemSelectedListener {


    private final String TAG = ScheduleRidesActivityJava.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProgressBar progressBarLoader;
    private TextView noRidesAvailable;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list handed to the adapter at construction; acceptScheduleRide searches this list by
     * ride id and removes the accepted ride from it.
     */
    private ArrayList<Ride> rides = new ArrayList<>();
    /**
     * Read by the PaginationScrollListener overrides below: while isLoading is true or isLastPage
     * is true, no further page is requested.
     */
    private Boolean isLastPage = false, isLoading = false;
    /**
     * One-based number of the next page to request; showList increments it only when the server
     * reports another page.
     */
    private int pageNo = 1;
    private ScheduleRidesAdapter scheduleRidesAdapter;
    private ImageView backIcon;
    private TextView toolbar_title;

    /**
     * Single full-screen loader or error dialog, created lazily by progressDialog and reused by it
     * and by cancelDialog.
     */
    private Dialog dialog;
    /**
     * Ride chosen through passRide, kept until passDoneOperation accepts it.
     */
    private Ride ride;

    private Spinner spinCustomOrderRides;
    /**
     * The order of these labels must match the cases in getOrderFiledBySpinnerPosition: index 0
     * sorts by createdAt and index 1 sorts by pickupTime.
     */
    private String[] customOrderOptions = {"Hora de creación", "Hora de inicio del servicio"};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduled_rides);

        spinCustomOrderRides = findViewById(R.id.spinnerCustomOrder);
        // onCreate never calls addRides itself. The first page is loaded when the Spinner reports
        // its initial selection through onItemSelected after layout.
        spinCustomOrderRides.setOnItemSelectedListener(this);

        ArrayAdapter<String> customOrderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, customOrderOptions);
        customOrderAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCustomOrderRides.setAdapter(customOrderAdapter);


        // Must run before addRides, which reads the auth key through SharedPref.getStr.
        SharedPref.init(this);
        recyclerView = findViewById(R.id.recyclerViewSchedule);
        progressBarLoader = findViewById(R.id.progressBarLoader);
        toolbar_title = findViewById(R.id.toolbar_title);
        backIcon = findViewById(R.id.backIcon);
        noRidesAvailable = findViewById(R.id.noRidesAvailable);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // The same color is passed three times, so the refresh spinner shows a single color.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.dark_blue),
                getResources().getColor(R.color.dark_blue));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 1 and clears both flags so that loading can
                // resume even after the last page was reached. It keeps the currently selected
                // sort order.
                pageNo = 1;
                isLastPage = false;
                isLoading = false;
                addRides(spinCustomOrderRides.getSelectedItemPosition());
            }
        });

        toolbar_title.setText(getString(R.string.scheduled_rides));
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        scheduleRidesAdapter = new ScheduleRidesAdapter(rides, this, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(scheduleRidesAdapter);

        // Asks for the next page when the user scrolls near the end of the list, unless a load is
        // in flight or the last page has been reached.
        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public void loadMoreItems() {
                // Set before the request starts so that further scroll events do not send the same
                // page twice; the callback resets it in every outcome.
                isLoading = true;
                addRides(spinCustomOrderRides.getSelectedItemPosition());
            }
        });
    }

    /**
     * Loads page pageNo using the sort chosen by spinner position. With no network or no GPS, it
     * sends no request, stops the refresh spinner, clears isLoading and shows the error screen
     * with a retry button.
     */
    private void addRides(int position) {
        if (!Constants.isConnected(this)) {
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            progressDialog(this, getString(R.string.internet_is_off), false);
        } else if (!Constants.isGpsEnable(this)) {
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            progressDialog(this, getString(R.string.gps_is_off), false);
        } else {
            // Page 1 uses the full-screen loader, and later pages use the small bar below the
            // list; hideProgressIndicator applies the same pageNo test to hide the right one.
            if (pageNo == 1) {
                progressDialog(this, "", true);
            } else {
                progressBarLoader.setVisibility(View.VISIBLE);
            }
            // Each call builds a service with the stored auth key, so a key saved after this
            // screen opened is still used.
            RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
            RideSort rideSort = getOrderFiledBySpinnerPosition(position);
            Log.d(TAG, "S: "+ rideSort.sortField + "  O: "+ rideSort.sortOrder);
            // The page number is sent as a string, for example "3" when pageNo is 3.
            Call<AllRidesResponse> call = restInterface.getScheduledRidesWithCustomSort(rideSort.sortField, rideSort.sortOrder, "" + pageNo);
            Callback<AllRidesResponse> rideCallback = new Callback<AllRidesResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<AllRidesResponse> call, @EverythingIsNonNull Response<AllRidesResponse> response) {
                    Log.d(TAG,"llamado a api exitoso");
                    // This runs before showList can increment pageNo, so it hides the same
                    // indicator that addRides showed.
                    hideProgressIndicator();
                    isLoading = false;
                    if (response.isSuccessful()) {
                        AllRidesResponse allRidesResponse = response.body();
                        if (allRidesResponse != null) {
                            if(allRidesResponse.getSuccess()){
                                if (allRidesResponse.getRides().getRideList() != null) {
                                    Log.d(TAG, "Elementos en la lista "+ allRidesResponse.getRides().getRideList().size());
                                    Log.d(TAG, "Hay proxima página: "+ allRidesResponse.getRides().getHasNextPage());
                                    Log.d(TAG, "Página: "+ allRidesResponse.getRides().getPage());
                                    if (allRidesResponse.getRides().getRideList().size() > 0) {
                                        Log.e(TAG, "" + new Gson().toJson(allRidesResponse.getRides().getRideList()));
                                        recyclerView.setVisibility(View.VISIBLE);
                                        noRidesAvailable.setVisibility(View.GONE);

                                        // On a pull-to-refresh, the old rows are dropped before
                                        // the new first page is added. showList clears again
                                        // because pageNo is 1.
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            Log.e(TAG, "swipe refreshing is true");
                                            scheduleRidesAdapter.clear();
                                        }else{
                                            Log.e(TAG, "swipe refereshing is false");
                                        }

                                        showList(allRidesResponse.getRides().getRideList(),allRidesResponse.getRides().getHasNextPage());

                                    } else if (allRidesResponse.getRides().getPage() == 1){
                                        recyclerView.setVisibility(View.GONE);
                                        noRidesAvailable.setVisibility(View.VISIBLE);
                                    }
                                    swipeRefreshLayout.setRefreshing(false);
                                }else {
                                    recyclerView.setVisibility(View.GONE);
                                    noRidesAvailable.setVisibility(View.VISIBLE);
                                }
                                swipeRefreshLayout.setRefreshing(false);
                            }else {
                                // The server answered but reported failure, so its error text is
                                // shown in a dialog and the list is not changed.
                                UpcomingScheduleRideDialog.newInstance(allRidesResponse.getError(), "", "0").show(getSupportFragmentManager(), "abc");
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            noRidesAvailable.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);

                        }

                    } else if(response.code() == 401){
                        Constants.SERVICE_NAME="stop";
                        try {
                            new AlertDialog.Builder(ScheduleRidesActivityJava.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.session_expired))
                                    .setPositiveButton(getString(R.string.ok), new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // CLEAR_TASK with NEW_TASK removes this screen and
                                                    // the rest of the back stack, so MainActivity starts
                                                    // on a fresh task.
                                                    Intent mainIntent = new Intent(ScheduleRidesActivityJava.this, MainActivity.class);
                                                    mainIntent.
                                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(mainIntent);
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        } catch (Exception ex) {
                            Log.e(TAG, " " + ex.getMessage());
                        }
                    }else {
                        // Any other unsuccessful HTTP status shows a generic error dialog.
                        Constants.showDialog(getString(R.string.went_wrong), ScheduleRidesActivityJava.this);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<AllRidesResponse> call, @EverythingIsNonNull Throwable t) {
                    // A failed call hides the indicator. A failed first page shows the empty view;
                    // rows from earlier pages stay for the next scroll to retry.
                    hideProgressIndicator();
                    isLoading = false;
                    if (pageNo == 1) {
                        recyclerView.setVisibility(View.GONE);
                        noRidesAvailable.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
            };
            call.enqueue(new RetrofitCallback<AllRidesResponse>(ScheduleRidesActivityJava.this, rideCallback));
        }

    }

    /**
     * Hides whichever indicator addRides showed: the bottom bar for pages after the first, and the
     * full-screen dialog for page 1.
     */
    private void hideProgressIndicator() {
        if (pageNo > 1)
            progressBarLoader.setVisibility(View.GONE);
        else
            cancelDialog();
    }



    /**
     * Appends one page of rows and updates the paging state. For example, page 1 with hasNextPage
     * true clears the list, adds the rows and sets pageNo to 2. Page 3 with hasNextPage false adds
     * its rows, leaves pageNo at 3 and sets isLastPage, which stops further scroll loads.
     */
    private void showList( ArrayList<Ride> rides,Boolean hasNextPage){
        if (pageNo == 1) {
            scheduleRidesAdapter.clear();
        }

        scheduleRidesAdapter.addAll(rides);
        isLoading = false;
        if (hasNextPage) {
            pageNo++;
        } else {
            isLastPage = true;
        }
    }




    /**
     * Shows the full-screen loading dialog. With hideTryAgainButton true it is a plain loader. With
     * hideTryAgainButton false it is an error screen whose retry button acts on the message text.
     */
    public void progressDialog(Context activity, final String message, boolean hideTryAgainButton){
        try {
            // The dialog is created only once and then reused, so repeated calls reuse one window
            // instead of stacking several.
            if (dialog == null) dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setCanceledOnTouchOutside(false);
            // The layout is inflated again on each call, so the views, button listener and message
            // are rebuilt for the current message.
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            Button tryAgainBtn = dialog.findViewById(R.id.try_again_btn);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the back key, so the user cannot close the loader or error screen
                    // with back; only cancelDialog or the retry button closes it.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });


            if (hideTryAgainButton) {
                tryAgainBtn.setVisibility(View.GONE);
            } else {
                tryAgainBtn.setVisibility(View.VISIBLE);
                tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry action depends on the message text: the GPS message opens the
                        // location settings, the network message opens the general settings, and
                        // any other message only closes the dialog.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {

                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // NEW_TASK opens the settings screen as a separate task.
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

            try {
                // show can throw, for example when the activity window has gone, so its failure is
                // only logged and the animations are still set up.
                dialog.show();
            } catch (Exception ex) {
                Log.e(TAG, " " + ex.getMessage());
            }

            // Each of the three icons gets its own scale animation, loaded from a separate
            // resource.
            final Animation driverAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(activity, R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(activity, R.anim.scale3);

            // Each animation restarts itself when it ends, so the icons keep pulsing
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

        } catch (Exception ex) {
            // Any failure while building the dialog is logged, and the screen keeps running
            // without a loader.
            Log.e("Constants", "" + ex.getMessage());
        }
    }
    /**
     * Dismisses the shared dialog only if it exists and is showing, so calling this with no dialog
     * or twice does nothing.
     */
    public void cancelDialog() {
        try {
            if (dialog != null)
                if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception ex) {
            Log.e(TAG, " " + ex.getMessage());
        }
    }



    @Override
    public void showDialog(Ride ride) {
    }
    /**
     * Stores the chosen ride and asks the user to confirm it in a popup. The request is sent
     * later, from passDoneOperation.
     */
    @Override
    public void passRide(Ride ride) {
        this.ride = ride;
        ScheduleRidePopup popup = ScheduleRidePopup.newInstance(getString(R.string.schedule_ride_message));
        popup.show(getSupportFragmentManager().beginTransaction(), "dialog");
    }
    /**
     * Sends the accept request for the ride after the same network and GPS checks that addRides
     * makes. On success it removes the ride from the list and closes this screen.
     */
    private void acceptScheduleRide(final Ride ride) {
        ActivityStringInfo.firebaseAnalytics(getString(R.string.accept_schedule_ride));
        if (!Constants.isConnected(this)) {
            progressDialog(this, getString(R.string.internet_is_off), false);
        } else if (!Constants.isGpsEnable(this)) {
            progressDialog(this, getString(R.string.gps_is_off), false);
        } else {
            progressDialog(this, "", true);
            RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
            Call<RideResponse> call = restInterface.acceptRideSchedule(ride.getRideId());
            Callback<RideResponse> rideCallback = new Callback<RideResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                    cancelDialog();
                    if (response.isSuccessful()) {
                        RideResponse rideResponse = response.body();
                        if (rideResponse != null) {
                            if (rideResponse.getSuccess()) {
                                // Nothing more to do when the accepted ride is not in the list
                                boolean found = false;
                                // The match is made on ride id, so a different Ride object with
                                // the same id still counts as found.
                                for (Ride rideInner : rides) {
                                    if (ride.getRideId().equals(rideInner.getRideId())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    return;
                                }
                                // Removal uses the passed Ride object, not the id used by the
                                // search above.
                                rides.remove(ride);
                                if (rides.size() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    noRidesAvailable.setVisibility(View.VISIBLE);
                                }

                                scheduleRidesAdapter.notifyDataSetChanged();
                                // After a successful accept the screen closes and returns to the
                                // previous one.
                                onBackPressed();

                            } else {
                                // The server reported that it refused the accept, so its error
                                // text is shown.
                                showUpComingScheduleRideDialog(rideResponse);
                            }
                        } else {
                            // With an empty body, only the empty-list view is updated, and only
                            // when no rides remain.
                            if (rides.size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                noRidesAvailable.setVisibility(View.VISIBLE);
                            }
                        }

                    } else if(response.code() == 401){
                        Constants.SERVICE_NAME="stop";
                        try {
                            new AlertDialog.Builder(ScheduleRidesActivityJava.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.session_expired))
                                    .setPositiveButton(getString(R.string.ok), new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent mainIntent = new Intent(ScheduleRidesActivityJava.this, MainActivity.class);
                                                    mainIntent.
                                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(mainIntent);
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        } catch (Exception ex) {
                            Log.e(TAG, " " + ex.getMessage());
                        }
                    }else {
                        Constants.showDialog(getString(R.string.went_wrong), ScheduleRidesActivityJava.this);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                    // On a network failure only the loader is closed. No message is shown and the
                    // list stays the same.
                    cancelDialog();
                }
            };
            call.enqueue(new RetrofitCallback<RideResponse>(ScheduleRidesActivityJava.this, rideCallback));
        }
    }

    /**
     * Shows the server's error text in a dialog. FragmentManager throws IllegalStateException when
     * a dialog is shown after the activity's state has been saved, so that case is logged instead
     * of crashing.
     */
    private void showUpComingScheduleRideDialog(RideResponse response) {
        try {
            UpcomingScheduleRideDialog.newInstance(response.getError(), "", "0").show(getSupportFragmentManager(), "abc");
        } catch (IllegalStateException ex) {
            Log.e(TAG, "showUpComingScheduleRideDialog IllegalStateException " + new Gson().toJson(ex));
            ex.printStackTrace();
        } catch (Exception ex) {
            Log.e(TAG, "showUpComingScheduleRideDialog exception " + new Gson().toJson(ex));
            ex.printStackTrace();
        }

    }

    @Override
    public void passDoneOperation() {
        // Without a ride stored by passRide, the confirmation has no effect.
        if (this.ride != null)
            acceptScheduleRide(this.ride);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "POS: " + position);
        // Changing the sort order restarts paging from page 1, so the first page in the new order
        // replaces the current rows through showList.
        this.pageNo = 1;
        this.isLastPage = false;
        this.isLoading = false;
        this.addRides(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Maps a spinner position to the sort field and the sort order value sent to the server.
     * Position 0 gives createdAt with -1, and position 1 gives pickupTime with 1. Any other
     * position, such as -1 from getSelectedItemPosition when nothing is selected, falls back to
     * createdAt with 1.
     */
    private RideSort getOrderFiledBySpinnerPosition(int position){
        switch (position){
            case 0: return new RideSort("createdAt", -1);
            case 1: return new RideSort("pickupTime", 1);
            default: return new RideSort("createdAt", 1);
        }
    }

    /**
     * Pairs the field name and order value that addRides passes to
     * getScheduledRidesWithCustomSort.
     */
    class RideSort{
        String sortField;
        int sortOrder;
        public RideSort(String sortField, int sortOrder){
            this.sortField = sortField;
            this.sortOrder = sortOrder;
        }
    }
}

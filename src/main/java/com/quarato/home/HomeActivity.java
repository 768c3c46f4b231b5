/*
 * The driver's home screen: it shows a map at the current location, a side drawer of account
 * entries, and one main fragment in R.id.container chosen from server state. getProfile drives the
 * flow: its reply sends the driver to the info or licence screens, the pending-application screen,
 * the go-online screen, or the team check in checkTeamCurrent. The team check in turn opens a team
 * request (getTeamRequest) or checks the current ride (checkCurrentRide), and checkCurrentRide
 * starts RideStatusService through serviceOperation. Four local broadcast receivers, registered in
 * onCreate and released in onDestroy, react to pushes, lost location and ride updates from that
 * service by swapping fragments, and the fragmentName field stops them from re-showing the screen
 * already up. Other state is shared through Constants.SERVICE_NAME, the SharedPref keys "authKey",
 * "firstName", "primary" and "onService", and the single loading dialog that progressDialog,
 * progressDialogLocation and cancelDialog all reuse.
 */
package com.quarato.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.perusudroid.networkchecker.broadcast.INetworkListener;
import com.perusudroid.networkchecker.broadcast.NetworkManager;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.NewRetrofitCallBack;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.api.local_db.DBHandler;
import com.quarato.api.local_db.models.MobPendingImages;
import com.quarato.arrived.fragment.ArrivedFragment;
import com.quarato.arrived.fragment.PaidWaitFragment;
import com.quarato.arrived.fragment.WaitFragment;
import com.quarato.earnings.EarningsActivity;
import com.quarato.firebase.MyFirebaseMessagingService;
import com.quarato.firebase.model.FirebaseRegistrationToken;
import com.quarato.firebase.model.PopupMessageObject;
import com.quarato.font.ButtonFontSemiBold;
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.fragment_interface.IServiceStatus;
import com.quarato.fragment_interface.ITeam;
import com.quarato.fragment_interface.OnServiceToggle;
import com.quarato.home.fragment.ApplicationPendingFragment;
import com.quarato.home.fragment.GoOnlineFragment;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.home.fragment.ViewPagerContainerFragment;
import com.quarato.license.DriverLicenseActivity;
import com.quarato.mobilizations.activity.MyMobilizationsActivity;
import com.quarato.ontrip.fragment.OnTripFragment;
import com.quarato.partnership.fragment.CallPartnerFragment;
import com.quarato.partnership.fragment.PartnershipFragment;
import com.quarato.partnership.model.CurrentRequestWrapper;
import com.quarato.partnership.model.Driver;
import com.quarato.partnership.response.CurrentTeamResponse;
import com.quarato.partnership.response.TeamRequestResponse;
import com.quarato.popup.FareSummaryDialogFragment;
import com.quarato.popup.InfoFragment;
import com.quarato.popup.UpcomingScheduleRideDialog;
import com.quarato.profile.DriverResponse;
import com.quarato.profile.ProfileActivity;
import com.quarato.rating.fragment.RateYourQuaratoFragment;
import com.quarato.rides.AllRidesResponse;
import com.quarato.rides.model.LocationInfo;
import com.quarato.rides.model.Ride;
import com.quarato.rides.model.Rides;
import com.quarato.scheduled_rides.activity.MyScheduleRidesActivityJava;
import com.quarato.scheduled_rides.activity.ScheduleRidesActivityJava;
import com.quarato.service.RideStatusService;
import com.quarato.signup.activity.LicenseActivity;
import com.quarato.signup.activity.ProvideInfoActivity;
import com.quarato.signup.activity.TermsOfUseActivity;
import com.quarato.signup.response.BaseResponse;
import com.quarato.terms_of_use.accept.AcceptTerms;
import com.quarato.terms_of_use.accept.TermsAndConditions;
import com.quarato.terms_of_use.validate.validateTermsResponse;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Besides being the screen, the activity is the callback target for the drawer menu, view clicks,
 * the map, the Play services API client, network changes, and the fragment interfaces
 * (IChangeFragment, IServiceStatus, OnServiceToggle, ITeam,
 * UpcomingScheduleRideDialog.IDismissCallback). Hosted fragments and dialogs reach back into it
 * through these interfaces to swap screens, stop the ride service or report dismissal.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IChangeFragment, INetworkListener, IServiceStatus, OnServiceToggle, ITeam, UpcomingScheduleRideDialog.IDismissCallback {

    private final String TAG = HomeActivity.class.getSimpleName();
    public String operation;
    /**
     * Request code for the fine-location permission prompt. checkLocationPermission passes it to
     * requestPermissions, and onRequestPermissionsResult matches on it before reading the grant.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 123;
    /**
     * Latest known coordinates, written by the getLastLocation success path and by
     * mLocationCallback. They stay 0.0, 0.0 until the first fix arrives; nothing in this class
     * reads them back except to build the LatLng for the camera move.
     */
    double lat = 0.0, lng = 0.0;
    /**
     * Held in static fields and reassigned in every onCreate. syncImage is made visible in
     * onResume only while the local database reports pending mobilization images, and is hidden
     * again once sendPendingImages has uploaded the last one.
     */
    public static ImageView signOutQuarato, syncImage;
    private TextView noOfStars, name, appVersionText;
    private LinearLayout profileLayout, scheduledRides, myScheduledRides, myMobilizations, earningsLayout, hamburgerHome, partnership;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private ProgressBar progressBar;
    public DrawerLayout drawer;
    /**
     * Request code handed to startResolutionForResult when the location-settings check needs the
     * user's consent. onActivityResult has no case for it, so the outcome of that system dialog is
     * not acted on here.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * The one full-screen loading dialog of this activity. progressDialog and
     * progressDialogLocation create it on first use and afterwards only reset its content view and
     * message. cancelDialog hides it, so any of these calls replaces whatever the dialog was
     * showing before.
     */
    private Dialog dialog;
    /**
     * Map handed over by onMapReady. It is null until then, so every camera move in the location
     * paths checks it first and skips the move while the map is not ready.
     */
    private GoogleMap mGoogleMap;
    /**
     * Shared REST client. getProfile rebuilds it on each call with the current "authKey";
     * checkMajorMinorVersion and checkTeamCurrent create it only when it is still null. geoUpdate
     * uses it as it is, so a ping attempted before any of these has run throws a
     * NullPointerException, which geoUpdate's own catch logs.
     */
    private RestInterface restInterface;
    private boolean mAlreadyStartedService = false;
    private Toast toast;
    /**
     * Set true when checkTeamCurrent finds the team ONLINE and false on every other team outcome.
     * No code in this class reads it.
     */
    private boolean currentTeamFlag = false;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private AppBarLayout appBarLayout;
    /**
     * Name passed with the fragment last placed by changeFragment, or set by a fragment through
     * setFragmentName. The broadcast receivers compare it with the screen they would show and skip
     * the swap when it matches, so repeated ride updates do not rebuild the same fragment.
     */
    private String fragmentName = "";
    private MapView mapView;
    private GoogleMap googleMap;
    private ImageView imageView;
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private ButtonFontSemiBold seeMyIdButton;
    /**
     * Lifecycle counter used to skip onResume's refresh right after creation. onCreate raises it
     * to 1, so the first onResume finds count != 0 and does nothing. onPause resets it to 0, so
     * each later resume runs the refresh; getProfile has already been started from onCreate at
     * that point.
     */
    private int count = 0;
    /**
     * Request codes of the activities started for a result: terms viewing (3) and the driver's
     * scheduled rides (456). The profile screen is started with the literal 2, and
     * onActivityResult switches on all three.
     */
    private static final int VIEW_TERMS_AND_CONDITIONS = 3;
    private static final int MYSCHEDULE_RIDE_REQUEST_CODE = 456;
    /**
     * Id of the terms document returned by validateTermsOfUse. getVialPolicy stores it before
     * opening the terms screen, and acceptVialPolicy sends it back; it stays 0 until getVialPolicy
     * has received data.
     */
    private int vialPolicyId = 0;

    /**
     * Keeps more than one upcoming-scheduled-ride dialog from stacking when pushes arrive while
     * the activity is running. Only the notification receiver sets it to true, and dialogDismissed
     * clears it. The launch path in onStart reads it but shows its dialog without setting it.
     */
    private boolean upcomingScheduleDialogFlag = false;

    /**
     * Number of requested rides shown by the current ViewPagerContainerFragment. The rides
     * receiver rebuilds the pager only when a new broadcast carries a different count.
     */
    private int requestedRidesSize = 0;

    /**
     * Lets a hosted fragment record which screen is current without going through changeFragment.
     * This affects whether the receivers later replace it.
     */
    public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    /**
     * Local database handle, created first in onCreate. It is queried for pending mobilization
     * images in onResume and on sync, and each image is deleted from it once its upload succeeds.
     */
    private DBHandler dbHandler;
    /**
     * Mirrors the last argument given to serviceOperation: true after "on", false after "off",
     * whether or not the service actually started. navigateToMyMobilizations uses it to allow or
     * refuse the mobilizations screen.
     */
    private boolean isDriverConnected = false;
    private BroadcastReceiver locationMessageReceiver, notificationReceiver, currentRideReceiver, requestedRidesReceiver;
    /**
     * The ride service binding made by serviceOperation("on"); null while unbound.
     */
    private ServiceConnection serviceConnection;

    /**
     * Builds the screen: toolbar, drawer, navigation view, map and location client, then the
     * drawer entries and their click handlers. It then starts the profile load only when both
     * connectivity and GPS are on, and registers the four local broadcast receivers that onDestroy
     * unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DBHandler(this);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // mutate() gives this toolbar its own copy of the background drawable, so setting the
        // alpha to 0 makes only this toolbar transparent and not other users of the same resource.
        toolbar.getBackground().mutate().setAlpha(0);
        setSupportActionBar(toolbar);

        Log.e(TAG, "home https://staging.example/api/");
        Log.e(TAG, "home https://production.example/");

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(HomeActivity.this);

        toolbar.setOnClickListener(view -> Log.e(TAG, " too"));

        // The first increment leaves count at 1, which is what keeps the onResume that follows
        // this creation from refreshing a second time.
        count++;
        // After this log line, a NetworkManager is built with this activity as its callback, which
        // is how onNetworkConnected and onNetworkDisConnected get called.
        Log.e(TAG, "onCreate" + count);
        // Network listener
        new NetworkManager.Builder()
                .callback(this)
                .build();

        // SharedPref is initialised here, before the first reads and writes below in sendToken,
        // getProfile and the click handlers.
        SharedPref.init(this);

        drawer = findViewById(R.id.drawer_layout);

        appVersionText = findViewById(R.id.appVersionText);
        // The version text is formatted from the fixed string "9.0" into the versioncode resource,
        // not read from the installed package.
        appVersionText.setText(getString(R.string.versioncode, "9.0"));

        seeMyIdButton = findViewById(R.id.seeMyIdButton);
        seeMyIdButton.setOnClickListener(view -> startActivity(new Intent(HomeActivity.this, DriverLicenseActivity.class)));

        // getSupportActionBar() can return null. The resulting NullPointerException is caught
        // here, so the screen still builds without these two settings.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The toggle is attached to the drawer and synced, but its indicator is turned off. The
        // drawer is opened instead through the hamburgerHome view, which onClick routes to
        // openDrawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        name = findViewById(R.id.navFullName);
        noOfStars = findViewById(R.id.navNoOfStars);
        progressBar = findViewById(R.id.progressbarPic);
        appBarLayout = findViewById(R.id.appBar);

        mapView = findViewById(R.id.map_view);
        // The MapView has to be forwarded lifecycle calls; it gets onCreate with the saved state
        // and is resumed at once. getMapAsync later delivers the map to onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(HomeActivity.this);

        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            // The API client only adds the location API. Once connect() succeeds, onConnected
            // calls getLastLocation, which is the first of the several paths that read a location.
            mGoogleApiClient = new GoogleApiClient.Builder(HomeActivity.this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        mGoogleApiClient.connect();

        appBarLayout.setOnClickListener(view -> Log.e(TAG, ""));

        earningsLayout = findViewById(R.id.earningsLayout);
        profileLayout = findViewById(R.id.profileLayout);
        scheduledRides = findViewById(R.id.scheduledRides);
        myScheduledRides = findViewById(R.id.myScheduledRides);
        myMobilizations = findViewById(R.id.myMobilizations);
        hamburgerHome = findViewById(R.id.hamburgerHome);
        signOutQuarato = findViewById(R.id.signOutQuarato);
        syncImage = findViewById(R.id.homeSyncButton);
        partnership = findViewById(R.id.partnership);

        imageView = findViewById(R.id.imageView);
        hamburgerHome.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        scheduledRides.setOnClickListener(this);
        myScheduledRides.setOnClickListener(this);
        myMobilizations.setOnClickListener(this);
        earningsLayout.setOnClickListener(this);
        partnership.setOnClickListener(this);
        signOutQuarato.setOnClickListener(this);
        syncImage.setOnClickListener(this);
        // Load the main content only when internet and GPS are on, otherwise show the blocking dialog
        if (Constants.isConnected(HomeActivity.this)) {
            // With GPS off or no connection, the blocking dialog is shown with its try-again
            // button, which opens the matching system settings. No profile is loaded until a later
            // resume, push or retry calls getProfile.
            if (Constants.isGpsEnable(HomeActivity.this)) {
                // Sending token after app startup
                sendToken();
                // Update UI with user details
                getProfile();
            } else {
                progressDialog(HomeActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
        }

        // This receiver is used when location is null
        LocalBroadcastManager.getInstance(this).registerReceiver(locationMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // RideStatusService broadcasts this when it has no location. The blocking location
                // dialog shares the single dialog field, and its button always leads to location
                // settings.
                progressDialogLocation(HomeActivity.this, getString(R.string.location_off), false);
            }
        }, new IntentFilter(RideStatusService.ACTION_LOCATION_MESSAGE_BROADCAST));

        // This receiver is used for the push. This will get the call when the driver app is in forground
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles pushes that arrive while this activity is running, keyed by the
                // "push_action" extra. Some actions open popups built from the RemoteMessage data;
                // others refresh the profile or team state, skipping the refresh when the
                // go-online screen is current.
                String action = intent.getStringExtra("push_action");
                String body = intent.getStringExtra("body");
                String ride_id = intent.getStringExtra("ride_id");
                String show_cancel = intent.getStringExtra("show_cancel");
                RemoteMessage remote_message = intent.getParcelableExtra("message");

                if (action == null)
                    return;

                switch (action) {
                    // A new ride assignment reloads the profile only when the ride service mode is
                    // neither "CURRENT" nor "RIDES". While the service is already running in
                    // either mode, its own broadcasts switch the screen instead.
                    case "ASSIGN_DRIVER_RIDE":
                        // get current service
                        if (!(Constants.SERVICE_NAME.equals("CURRENT") || Constants.SERVICE_NAME.equals("RIDES"))) {
                            getProfile();
                        }
                        break;

                    // Builds the fare summary from the push data map. A missing RemoteMessage
                    // makes the getData() call throw; the catch only logs, so no popup appears.
                    // Unlike the next two cases, this case also copies the ride type into the
                    // message object.
                    case "CLIENT_CANCEL_RIDE":
                        try {
                            PopupMessageObject messageObject = new PopupMessageObject();
                            messageObject.setActualCost(remote_message.getData().get("actual_cost"));
                            messageObject.setEachDriverEarning(remote_message.getData().get("each_driver_earning"));
                            messageObject.setEachDriverTaxes(remote_message.getData().get("each_driver_taxes"));
                            messageObject.setUserName(remote_message.getData().get("user_name"));
                            messageObject.setRideType(remote_message.getData().get("ride_type"));
                            FareSummaryDialogFragment fareSummaryDialogFragment = FareSummaryDialogFragment.newInstance(messageObject, remote_message.getData().get("ride_type"));
                            fareSummaryDialogFragment.show(getSupportFragmentManager(), "dialog");
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                        break;

                    // The same fare summary without the ride type stored on the object; the ride
                    // type is still passed to newInstance.
                    case "USER_CANCEL_RIDE":
                        try {
                            PopupMessageObject messageObject = new PopupMessageObject();
                            messageObject.setActualCost(remote_message.getData().get("actual_cost"));
                            messageObject.setEachDriverEarning(remote_message.getData().get("each_driver_earning"));
                            messageObject.setEachDriverTaxes(remote_message.getData().get("each_driver_taxes"));
                            messageObject.setUserName(remote_message.getData().get("user_name"));
                            FareSummaryDialogFragment fareSummaryDialogFragment = FareSummaryDialogFragment.newInstance(messageObject, remote_message.getData().get("ride_type"));
                            fareSummaryDialogFragment.show(getSupportFragmentManager(), "dialog");
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                        break;

                    case "DRIVER_GAIN_EARNING":
                        try {
                            Log.e(TAG, "heoooo");
                            PopupMessageObject messageObject = new PopupMessageObject();
                            messageObject.setActualCost(remote_message.getData().get("actual_cost"));
                            messageObject.setEachDriverEarning(remote_message.getData().get("each_driver_earning"));
                            messageObject.setEachDriverTaxes(remote_message.getData().get("each_driver_taxes"));
                            messageObject.setUserName(remote_message.getData().get("user_name"));
                            FareSummaryDialogFragment fareSummaryDialogFragment = FareSummaryDialogFragment.newInstance(messageObject, remote_message.getData().get("ride_type"));
                            fareSummaryDialogFragment.show(getSupportFragmentManager(), "dialog");
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                        break;


                    // A new team request is fetched and shown unless the driver is on the
                    // go-online screen.
                    case "DRIVER_SEND_TEAM_REQUEST":
                        if (!fragmentName.equals("GoOnlineFragment"))
                            getTeamRequest();
                        break;

                    case "DRIVER_REJECT_TEAM_REQUEST":
                    // On accept or reject, the team state is checked again using the first name
                    // that getProfile stored in SharedPref.
                    case "DRIVER_ACCEPT_TEAM_REQUEST":
                        if (!fragmentName.equals("GoOnlineFragment")) {
                            checkTeamCurrent(SharedPref.getStr("firstName"));
                        }
                        break;


                    case "DRIVER_GO_OFFLINE":
                        // When the server reports the driver went offline, the profile is reloaded
                        // unless the go-online screen is already showing. getProfile then places
                        // the go-online screen and stops the service.
                        if (!fragmentName.equals("GoOnlineFragment")) {
                            getProfile();
                        }
                        break;

                    // Verification always reloads the profile, whatever screen is current, so that
                    // the pending-application screen can give way to the verified flow.
                    case "DRIVER_VERIFY":
                        Log.e(TAG, "calling getProfile from push not broadcast");
                        // Update UI with user details
                        getProfile();
                        break;

                    case "UPCOMING_SCHEDULED_RIDE":
                    case "DRIVER_UPCOMING_SCHEDULED_RIDE":
                        // open dialog fragment
                        if (!upcomingScheduleDialogFlag) {
                            // Opens the upcoming-ride dialog with the push body, ride id and
                            // cancel flag. The flag set next blocks further dialogs until
                            // dialogDismissed clears it.
                            UpcomingScheduleRideDialog upcomingScheduleRideDialog = UpcomingScheduleRideDialog.newInstance(body, ride_id, show_cancel);
                            upcomingScheduleRideDialog.show(getSupportFragmentManager(), "abc");
                            upcomingScheduleDialogFlag = true;
                        }
                        break;
                    case "DRIVER_LOSE_SCHEDULED_RIDE":
                        // open dialog with message
                        showInfoFragment(body);
                        // A lost scheduled ride shows only an information popup with the push
                        // body.
                        break;
                }
            }
        }, new IntentFilter(MyFirebaseMessagingService.ACTION_NOTIFICATION_BROADCAST));

        // This receiver is used to get latest info of current ride.
        LocalBroadcastManager.getInstance(this).registerReceiver(currentRideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receives the current-ride state from RideStatusService. Only the first ride in
                // the list is used; its status picks the fragment, and the check against
                // fragmentName keeps an unchanged status from rebuilding the screen.
                Log.e(TAG, "onReceive");
                Rides rides = intent.getParcelableExtra("rides");
                String timeStamp = intent.getStringExtra("timestamp");
                Log.e(TAG, "rides " + rides);
                if (rides.getRideList() != null) {
                    if (!rides.getRideList().isEmpty()) {
                        Ride ride = rides.getRideList().get(0);
                        Log.e(TAG, " " + ride.getRideStatus());
                        switch (ride.getRideStatus()) {
                            case "ASSIGNED":
                                if (!fragmentName.equals("ArrivedFragment")) {
                                    // Regular rides open ArrivedFragment with the ride alone. Any
                                    // other ride type also passes the broadcast's timestamp.
                                    if (ride.getRideType().equals("RT_REGULAR"))
                                        changeFragment(ArrivedFragment.newInstance(ride), "ArrivedFragment");
                                    else
                                        changeFragment(ArrivedFragment.newInstance(ride, timeStamp), "ArrivedFragment");
                                }
                                break;

                            case "ONGOING":
                                if (!fragmentName.equals("OnTripFragment"))
                                    changeFragment(OnTripFragment.newInstance(ride), "OnTripFragment");
                                break;

                            // Both "COMPLETED" and "DRIVER_RATING_PENDING" lead to the same rating
                            // screen, so moving from one status to the other does not rebuild it.
                            case "COMPLETED":
                                if (!fragmentName.equals("RateYourQuaratoFragment")) {
                                    Log.e(TAG, " ride completed moving to rate quarato");
                                    changeFragment(RateYourQuaratoFragment.newInstance(ride), "RateYourQuaratoFragment");
                                }
                                break;

                            case "DRIVER_WAITING":
                                // Free and paid waiting get separate fragments, and each receives
                                // the broadcast timestamp.
                                if (!fragmentName.equals("WaitFragment")) {
                                    changeFragment(WaitFragment.newInstance(ride, timeStamp), "WaitFragment");
                                }
                                break;

                            case "DRIVER_PAID_WAITING":
                                Log.e(TAG, "Driver Paid waiting ");
                                if (!fragmentName.equals("PaidWaitFragment")) {
                                    Log.e(TAG, "paid wait 12" + rides.getTimeStamp());
                                    changeFragment(PaidWaitFragment.newInstance(ride, timeStamp), "PaidWaitFragment");
                                }
                                break;
                            case "DRIVER_RATING_PENDING":
                                if (!fragmentName.equals("RateYourQuaratoFragment")) {
                                    Log.e(TAG, " ride driver rating pending moving to rate quarato");
                                    changeFragment(RateYourQuaratoFragment.newInstance(ride), "RateYourQuaratoFragment");
                                }
                                break;

                            // A status outside this list is only logged and leaves the screen as it is.
                            default:
                                Log.e(TAG, "Unexpected value: " + ride.getRideStatus());
                                break;
                        }
                    } else {
                        // An empty or missing ride list switches the service mode to "RIDES" and
                        // leaves the current screen in place.
                        Constants.SERVICE_NAME = "RIDES";
                    }
                } else {
                    Constants.SERVICE_NAME = "RIDES";
                }
            }
        }, new IntentFilter(RideStatusService.ACTION_CURRENT_BROADCAST));

        // This receiver is used to get the list of requested rides.
        LocalBroadcastManager.getInstance(this).registerReceiver(requestedRidesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receives the list of requested rides from RideStatusService. A non-empty list
                // shows or refreshes the ride pager; an empty list stops the service and reloads
                // the profile.
                ArrayList<Ride> ridesList = intent.getParcelableArrayListExtra("rides");
                Log.e(TAG, "registerreceived ride braoacast");
                // Example: with no pager showing and 2 rides, the pager is shown and
                // requestedRidesSize becomes 2. A later broadcast with 2 rides changes nothing.
                // One with 3 rides clears the back stack, shows a new pager and stores 3.
                if (!ridesList.isEmpty()) {
                    if (!fragmentName.equals("ViewPagerContainerFragment")) {
                        changeFragment(ViewPagerContainerFragment.newInstance(ridesList, intent.getStringExtra("timestamp")), "ViewPagerContainerFragment");
                        requestedRidesSize = ridesList.size();
                    } else {
                        if (ridesList.size() != requestedRidesSize) {
                            try {
                                // Popping the whole back stack immediately throws
                                // IllegalStateException once state has been saved. The catch logs
                                // it and the replacement still goes ahead.
                                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }catch (IllegalStateException e){
                                Log.e(TAG, "Exception line number 475 "+e.getMessage());
                            }
                            
                            changeFragment(ViewPagerContainerFragment.newInstance(ridesList, intent.getStringExtra("timestamp")), "ViewPagerContainerFragment");
                            requestedRidesSize = ridesList.size();
                        }
                    }
                } else {
                    // When no rides remain, the service is stopped and, 200 ms later, the profile
                    // is reloaded to pick the next screen. The call-partner and go-online screens
                    // are left alone; there the empty list is expected.
                    Log.e(TAG, " size is 0 " + fragmentName);
                    if (!fragmentName.equals("CallPartnerFragment") && !fragmentName.equals("GoOnlineFragment")) {
                        Log.e(TAG, "making service off");
                        serviceOperation("off");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "before get profile");
                                getProfile();
                            }
                        }, 200);

                    }
                }

            }
        }, new IntentFilter(RideStatusService.ACTION_RIDE_BRODCAST));
    }

    /**
     * Asks the server for terms of use that still need acceptance. When data comes back, its id is
     * kept in vialPolicyId and TermsOfUseActivity is opened with the document URL. A RESULT_OK
     * from that screen leads to acceptVialPolicy through onActivityResult.
     */
    private void getVialPolicy() {
        if (Constants.isConnected(HomeActivity.this)) {
            if (Constants.isGpsEnable(HomeActivity.this)) {
                RestInterface restInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                progressDialog(HomeActivity.this, "", true);
                Call<validateTermsResponse> validateTerms = restInterface.validateTermsOfUse();
                Callback<validateTermsResponse> validateTermsResponseCallback = new Callback<validateTermsResponse>() {
                    @Override
                    public void onResponse(Call<validateTermsResponse> call, Response<validateTermsResponse> response) {
                        if (response.isSuccessful()) {
                            validateTermsResponse validateTerms = response.body();
                            if (validateTerms != null) {
                                if (validateTerms.getData() != null) {
                                    // The dialog is closed before the terms screen opens, and the
                                    // id is stored before startActivityForResult, because
                                    // acceptVialPolicy reads it later when the result comes back.
                                    cancelDialog();
                                    vialPolicyId = validateTerms.getData().getId();
                                    Intent intent = new Intent(HomeActivity.this, TermsOfUseActivity.class);
                                    intent.putExtra("title", "vial_policy");
                                    intent.putExtra("url", validateTerms.getData().getUrl());
                                    startActivityForResult(intent, VIEW_TERMS_AND_CONDITIONS);
                                }
                            } else {
                                cancelDialog();
                            }
                        } else {
                            cancelDialog();
                            // On 401 the service mode becomes "stop" and an alert leads back to
                            // MainActivity. The clear-task and new-task flags remove this
                            // activity's task on the way.
                            if (response.code() == 401) {
                                try {
                                    Log.e("Error service:", "" + response.errorBody().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();

                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<validateTermsResponse> call, Throwable t) {
                        cancelDialog();
                    }
                };
                // The callback is wrapped in NewRetrofitCallBack together with this activity, and
                // the wrapper passes the results on to the callback above.
                validateTerms.enqueue(new NewRetrofitCallBack<>(HomeActivity.this, validateTermsResponseCallback));
            } else {
                progressDialog(HomeActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Sends acceptance of the terms whose id getVialPolicy stored, together with the network
     * operator name and the local IP address. A successful reply only closes the dialog; errors
     * use the same 401 and generic handling as getVialPolicy.
     */
    private void acceptVialPolicy() {
        if (Constants.isConnected(HomeActivity.this)) {
            if (Constants.isGpsEnable(HomeActivity.this)) {
                RestInterface restInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                progressDialog(HomeActivity.this, "", true);
                AcceptTerms acceptTerms = new AcceptTerms();
                TermsAndConditions termsAndConditions = new TermsAndConditions();
                termsAndConditions.setId(vialPolicyId);
                acceptTerms.setTermsAndConditions(termsAndConditions);
                TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                acceptTerms.setCarrier(mTelephonyManager.getNetworkOperatorName());
                // Carrier and IP are read at the moment of acceptance and sent in the same request
                // as the terms id.
                acceptTerms.setOriginIp(Constants.getLocalIpAddress());
                Call<BaseResponse> baseResponseCall = restInterface.acceptTermsOfUse(acceptTerms);
                Callback<BaseResponse> baseResponseCallback = new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                        cancelDialog();
                        if (!response.isSuccessful()) {
                            if (response.code() == 401) {
                                Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();

                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                        cancelDialog();
                    }
                };
                baseResponseCall.enqueue(new NewRetrofitCallBack<>(HomeActivity.this, baseResponseCallback));
            } else {
                progressDialog(HomeActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Shows a popup with a push message. Showing after state has been saved raises
     * IllegalStateException, which is caught and logged like any other failure, so no popup
     * appears in that case.
     */
    private void showInfoFragment(String body) {
        InfoFragment infoFragment = null;
        try {
            infoFragment = InfoFragment.newInstance(body);
            infoFragment.show(getSupportFragmentManager().beginTransaction(), "dialog");
        } catch (IllegalStateException e) {
            Log.e(TAG, " showinfofragment() exception " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
            e.printStackTrace();

        }
    }

    /**
     * Reads a location in three steps: the permission must be granted (otherwise
     * checkLocationPermission starts the request and nothing else happens), a provider must be on
     * (otherwise the settings dialog is shown), and then the last fused location is fetched.
     * Called from onConnected, onMapReady and a granted permission, so it can run several times.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        if (checkLocationPermission()) {
            if (isLocationEnabled()) {
                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(
                        task -> {
                            // A null last location means the fused provider has no cached fix, so
                            // a single fresh fix is requested. That fix arrives in
                            // mLocationCallback, which repeats the camera move and geoUpdate
                            // below.
                            Location location = task.getResult();
                            if (location == null) {
                                requestNewLocationData();
                            } else {
                                lat = location.getLatitude();
                                lng = location.getLongitude();

                                LatLng location_ = new LatLng(lat, lng);
                                if (mGoogleMap != null) {
                                    // The camera jumps without animation to zoom 14 around the
                                    // fix. When the map is not ready yet the move is skipped, but
                                    // geoUpdate still runs.
                                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location_, 14f));
                                }

                                geoUpdate(location);

                            }
                        }
                );
            } else {
                displayLocationSettingsRequest(HomeActivity.this);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestNewLocationData() {

        // Asks for exactly one high-accuracy fix with zero intervals, so the callback fires once
        // and the request then ends. Updates are delivered on the calling thread's looper.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);

        try {
            fusedLocationProviderClient.requestLocationUpdates(
                    mLocationRequest, mLocationCallback,
                    Looper.myLooper()
            );
        } catch (SecurityException exp) {
            Log.e(TAG, "Security exception " + exp.getMessage());
        }

    }

    /**
     * Receives the one fresh fix asked for by requestNewLocationData and handles it like a cached
     * fix: store the coordinates, move the camera at zoom 14, and send the initial location ping.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location mlocation = locationResult.getLastLocation();

            lat = mlocation.getLatitude();
            lng = mlocation.getLongitude();

            LatLng location = new LatLng(lat, lng);
            if (mGoogleMap != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 14f));
            }
            geoUpdate(mlocation);

        }
    };

    /**
     * Location counts as enabled when either the GPS or the network provider is on.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }

    /**
     * Fetches the pending team request and shows it with its remaining time, or falls back to the
     * team actions screen. Unlike most calls here, GPS is checked before connectivity, so with
     * both off the GPS message is the one shown.
     */
    private void getTeamRequest() {
        if (Constants.isGpsEnable(HomeActivity.this)) {
            if (Constants.isConnected(HomeActivity.this)) {
                try {
                    progressDialog(HomeActivity.this, getString(R.string.fetch_team_req), true);


                    RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                    Call<TeamRequestResponse> teamRequestResponseCall = restInterface.getTeamRequests();
                    Callback<TeamRequestResponse> teamRequestResponseCallback = new Callback<TeamRequestResponse>() {
                        @Override
                        public void onResponse(Call<TeamRequestResponse> call, Response<TeamRequestResponse> response) {
                            cancelDialog();
                            if (response.isSuccessful()) {
                                TeamRequestResponse teamRequestResponse = response.body();
                                // Reads the wrapper before checking getSuccess(); a reply without one
                                // leaves it null.
                                CurrentRequestWrapper currentRequestWrapper = teamRequestResponse.getTeamRequestWrapper() != null ? teamRequestResponse.getTeamRequestWrapper().getTeamRequest() : null;
                                Gson gson = new Gson();
                                Log.e(TAG, " " + gson.toJson(currentRequestWrapper));

                                if (teamRequestResponse.getSuccess()) {

                                    try {
                                        String timestamp = currentRequestWrapper.getTeamRequest().getExpiryTimestamp();
                                        Log.e(TAG, "expiry_timestamp " + timestamp);
                                        // The literal 'Z' together with a UTC zone parses server
                                        // times such as "2000-01-01T10:05:00.000Z" as UTC. Both
                                        // the expiry and the server timestamp are parsed this way.
                                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        Date a = utcFormat.parse(timestamp);


                                        Calendar c = Calendar.getInstance();
                                        // The device's current time is formatted only for the log.
                                        // The comparison uses the server's timestamp, so a wrong
                                        // device clock does not affect it.
                                        String out = utcFormat.format(c.getTime());
                                        Date b = utcFormat.parse(teamRequestResponse.getTimestamp());

                                        Log.e(TAG, "a " + out);
                                        Log.e(TAG, "b " + b);

                                        // The team request is still valid only while the server timestamp is before its expiry

                                        if(!(b.getTime() < a.getTime())) {
                                            // An expiry at or before the server time counts as no
                                            // request: a toast is shown and the team actions
                                            // screen opens.
                                            toast = Toast.makeText(HomeActivity.this, "No request found", Toast.LENGTH_LONG);
                                            toast.show();
                                            changeFragment(TeamActionsFragment.newInstance(SharedPref.getStr("firstName")), "TeamActionsFragment");
                                            return;
                                        }
                                        // Example: expiry 10:05:00.000 and server time
                                        // 10:03:30.000 give a difference of 90000 ms, logged as
                                        // "00:01:30". The raw millisecond value goes to
                                        // PartnershipFragment, where the countdown starts.
                                        long difference = a.getTime() - b.getTime();
                                        Log.e(TAG, "diff " + difference);
                                        // Hours, then minutes and seconds left after removing
                                        // whole hours and whole minutes, each padded to two
                                        // digits.
                                        String hms = String.format("%02d:%02d:%02d",
                                                TimeUnit.MILLISECONDS.toHours(difference),
                                                TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
                                                TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));
                                        Log.e(TAG, "hms " + hms);
                                        changeFragment(PartnershipFragment.newInstance(currentRequestWrapper, difference), "PartnershipFragment");
                                    } catch (ParseException e) {
                                        // An unparsable timestamp is only logged and the screen
                                        // stays as it was.
                                        Log.e(TAG, "parse exception " + e.getMessage());
                                    } catch (Exception e) {
                                        // Any other failure, such as a reply without a request
                                        // wrapper that leads to a NullPointerException, shows the
                                        // no-request toast and the team actions screen.
                                        Log.e(TAG, "" + e.getMessage());
                                        try {
                                            toast = Toast.makeText(HomeActivity.this, getString(R.string.no_team_request), Toast.LENGTH_LONG);
                                            toast.show();
                                            changeFragment(TeamActionsFragment.newInstance(SharedPref.getStr("firstName")), "TeamActionsFragment");
                                        } catch (Exception e1) {
                                            Log.e(TAG, " " + e1.getMessage());
                                        }
                                    }


                                } else {
                                    Constants.showDialog(teamRequestResponse.getError(), HomeActivity.this);
                                }
                            } else {
                                if (response.code() == 401) {
                                    Constants.SERVICE_NAME = "stop";
                                    try {
                                        new AlertDialog.Builder(HomeActivity.this)
                                                .setTitle("")
                                                .setMessage(getString(R.string.session_expired))
                                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();

                                    } catch (Exception e) {
                                        Log.e(TAG, " " + e.getMessage());
                                    }
                                } else {
                                    Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<TeamRequestResponse> call, Throwable t) {
                            cancelDialog();
                        }
                    };
                    // Enqueued through RetrofitCallback together with this activity. The catch
                    // around it closes the loading dialog if building or enqueuing the call
                    // throws.
                    teamRequestResponseCall.enqueue(new RetrofitCallback<>(HomeActivity.this, teamRequestResponseCallback));
                } catch (Exception e) {
                    cancelDialog();
                    Log.e(TAG, " " + e.getMessage());
                }


            } else {
                progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.gps_is_off), false);
        }
    }


    /**
     * Sends the value stored under "device_id" as the Firebase registration token. The result is
     * only logged, so a failure does not stop the screen from loading and is not retried here.
     */
    private void sendToken() {

        try {
            RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
            FirebaseRegistrationToken firebaseRegistrationToken = new FirebaseRegistrationToken();
            firebaseRegistrationToken.setFirebaseRegToken(SharedPref.getStr("device_id"));
            Call<BaseResponse> call = restInterface.regToken(firebaseRegistrationToken);

            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()) {
                        BaseResponse registrationResponse = response.body();
                        if (registrationResponse != null) {
                            if (registrationResponse.getSuccess()) {
                                // Token is sent
                                Log.e(TAG, "token sent");
                            } else {
                                // Token is not sent
                                Log.e(TAG, "token not sent");
                            }
                        }
                    } else {

                        Log.e(TAG, "token response is not successful");
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    Log.e(TAG, "token response is failure");
                }
            });
        } catch (Exception e) {

            Log.e(TAG, " " + e.getMessage());

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reconnects the API client that onStop disconnected, then handles a push that launched or
     * relaunched this activity. That push arrives as extras on getIntent() and is handled here at
     * most once, because of the removal below.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        mGoogleApiClient.connect();

        try {
            Log.e(TAG, " getItent " + getIntent());
            // Only intents carrying the "push_action" key are handled. A key holding a null value
            // reaches the null branch below, which opens mobilizations.
            if (getIntent().hasExtra("push_action")) {

                String action = getIntent().getStringExtra("push_action");
                String body = getIntent().getStringExtra("body");

                // Removing the key stops the next onStart from handling the same push again. The
                // other extras stay on the intent but are only read when this key is present.
                getIntent().removeExtra("push_action");

                RemoteMessage remote_message = getIntent().getParcelableExtra("message");
                String actualCost = getIntent().getStringExtra("actual_cost");
                Log.e(TAG, "actua cost " + actualCost);
                Log.e(TAG, "push action " + action);
                String eachDriverEarning = getIntent().getStringExtra("each_driver_earning");
                String eachDriverTaxes = getIntent().getStringExtra("each_driver_taxes");
                String userName = getIntent().getStringExtra("user_name");
                // A launch with the key but no action value goes to the mobilizations screen when
                // online. That screen opens only if the ride service was last switched on;
                // otherwise a toast is shown.
                if (action == null) {
                    if (Constants.isConnected(HomeActivity.this)) {
                        navigateToMyMobilizations();
                    } else {
                        progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                    }
                    return;
                }
                // These cases mirror the notification receiver, but for pushes delivered while the
                // app was not in the foreground.
                switch (action) {
                    case "CLIENT_CANCEL_RIDE":
                        try {
                            PopupMessageObject messageObject = new PopupMessageObject();
                            messageObject.setActualCost(remote_message.getData().get("actual_cost"));
                            messageObject.setEachDriverEarning(remote_message.getData().get("each_driver_earning"));
                            messageObject.setEachDriverTaxes(remote_message.getData().get("each_driver_taxes"));
                            messageObject.setUserName(remote_message.getData().get("user_name"));

                            FareSummaryDialogFragment fareSummaryDialogFragment = FareSummaryDialogFragment.newInstance(messageObject, remote_message.getData().get("ride_type"));
                            fareSummaryDialogFragment.show(getSupportFragmentManager(), "dialog");

                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                        break;

                    // These two actions take the amounts and the user name from plain intent
                    // extras, but the ride type still comes from the RemoteMessage. A missing
                    // message therefore ends in the catch with no popup.
                    case "USER_CANCEL_RIDE":
                    case "DRIVER_GAIN_EARNING":
                        try {
                            Log.e(TAG, "heoooo");
                            PopupMessageObject messageObject = new PopupMessageObject();
                            messageObject.setActualCost(actualCost);
                            messageObject.setEachDriverEarning(eachDriverEarning);
                            messageObject.setEachDriverTaxes(eachDriverTaxes);
                            messageObject.setUserName(userName);
                            FareSummaryDialogFragment fareSummaryDialogFragment = FareSummaryDialogFragment.newInstance(messageObject, remote_message.getData().get("ride_type"));
                            fareSummaryDialogFragment.show(getSupportFragmentManager(), "dialog");

                            Log.e(TAG, "njnnfndnfdnfdjf");
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                        break;

                    // A scheduled ride assignment opens the scheduled rides screen on top of this
                    // one.
                    case "ASSIGN_DRIVER_SCHEDULED_RIDE":
                        // navigate to scheduled ride screen
                        startActivity(new Intent(this, ScheduleRidesActivityJava.class));
                        break;

                    case "UPCOMING_SCHEDULED_RIDE":
                    case "DRIVER_UPCOMING_SCHEDULED_RIDE":
                        // open dialog fragment
                        if (!upcomingScheduleDialogFlag) {
                            // The ride id and cancel flag come from the intent extras.
                            // upcomingScheduleDialogFlag is read but not set on this path.
                            String ride_id = getIntent().getStringExtra("ride_id");
                            Log.e(TAG, "in on start " + ride_id);
                            String show_cancel = getIntent().getStringExtra("show_cancel");
                            Log.e(TAG, "in on start " + show_cancel);
                            UpcomingScheduleRideDialog upcomingScheduleRideDialog = UpcomingScheduleRideDialog.newInstance(body, ride_id, show_cancel);
                            upcomingScheduleRideDialog.show(getSupportFragmentManager(), "abc");
                        }
                        break;
                    case "DRIVER_LOSE_SCHEDULED_RIDE":
                        // open dialog with message
                        showInfoFragment(body);
                        break;

                    // Any other action only checks connectivity and shows the offline dialog when
                    // needed. The screen itself is loaded by onCreate or onResume.
                    default:
                        if (!Constants.isConnected(HomeActivity.this)) {
                            progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }


    /**
     * Refreshes state on every resume except the first one after onCreate (see count). It also
     * updates the sync icon whenever the device is online; when offline it shows the blocking
     * dialog instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        if (Constants.isConnected(this)) {
            if (count == 0) {
                // While the ride service is active ("CURRENT" or "RIDES"), only the
                // current-request endpoint is called and the screen is left to the service
                // broadcasts. In every other mode the whole profile flow runs again.
                if (Constants.SERVICE_NAME.equals("CURRENT") || Constants.SERVICE_NAME.equals("RIDES")) {
                    checkMajorMinorVersion();
                    Log.e(TAG, "service name in else case " + Constants.SERVICE_NAME);
                } else {
                    Log.e(TAG, "in if case service name " + Constants.SERVICE_NAME);
                    getProfile();
                }
            }
            // The sync button is shown only while the local database still holds images not yet
            // uploaded.
            if (dbHandler.getIfExistPendingImages()) {
                syncImage.setVisibility(View.VISIBLE);
            } else {
                syncImage.setVisibility(View.GONE);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
        }

    }

    /**
     * Uploads pending mobilization images one at a time: each successful reply deletes the image
     * from the database and the list, then calls this method again for the next one. It stops when
     * the database reports none left, or at the first failed upload. An empty list starts nothing.
     */
    private void sendPendingImages(List<MobPendingImages> mobPendingImages) {
        if (mobPendingImages.size() > 0) {
            MobPendingImages pendingImage = mobPendingImages.get(0);
            File file = new File(pendingImage.getRoute());
            RequestBody requestFile = RequestBody.create(file, MediaType.parse("image/*"));
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            RestInterface restInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
            Call<ResponseBody> responseBody = restInterface.uploadPhoto(pendingImage.getMobId(), body);
            Callback<ResponseBody> responseBodyCallback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<ResponseBody> call, @EverythingIsNonNull Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        dbHandler.deleteImage(pendingImage);
                        mobPendingImages.remove(pendingImage);
                        // The end is decided by the database, not by the list. Example: with 3
                        // pending images, three uploads run in turn, and after the third deletion
                        // the dialog closes and the success message appears.
                        if (!dbHandler.getIfExistPendingImages()) {
                            cancelDialog();
                            syncImage.setVisibility(View.GONE);
                            Constants.showDialog("" + getString(R.string.mob_images_sync_success), HomeActivity.this);
                        } else {
                            sendPendingImages(mobPendingImages);
                        }
                    } else {
                        // An unsuccessful reply stops the chain. Images not yet uploaded stay in
                        // the database, so the sync button remains for a later try.
                        cancelDialog();
                        Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<ResponseBody> call, @EverythingIsNonNull Throwable t) {
                    cancelDialog();
                    Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                }
            };
            responseBody.enqueue(new NewRetrofitCallBack<>(HomeActivity.this, responseBodyCallback));
        }
    }

    /**
     * Calls the current-request endpoint while the ride service is active and only logs the
     * outcome. The shared restInterface is built lazily if no earlier call created it.
     */
    private void checkMajorMinorVersion() {
        Callback<CurrentTeamResponse> currentTeamResponseCallback = new Callback<CurrentTeamResponse>() {
            @Override
            public void onResponse(Call<CurrentTeamResponse> call, Response<CurrentTeamResponse> response) {
                Log.e(TAG, "check major minor version onResponse");
            }

            @Override
            public void onFailure(Call<CurrentTeamResponse> call, Throwable t) {
                Log.e(TAG, "checkmajor minor onFailure");
            }
        };

        Call<CurrentTeamResponse> currentTeamResponseCall;
        if (null == restInterface) {
            restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        }
        currentTeamResponseCall = restInterface.getCurrentRequest();
        currentTeamResponseCall.enqueue(new RetrofitCallback<>(HomeActivity.this, currentTeamResponseCallback));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting the counter lets the next onResume run its refresh.
        count = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        Log.e(TAG, "Checking constant service name " + Constants.SERVICE_NAME);

        // Disconnects the API client built in onCreate or buildGoogleApiClient; onStart connects
        // it again.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Releases the receivers registered in onCreate and the ride service binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(locationMessageReceiver);
        manager.unregisterReceiver(notificationReceiver);
        manager.unregisterReceiver(currentRideReceiver);
        manager.unregisterReceiver(requestedRidesReceiver);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Back first closes an open drawer and only otherwise goes back as usual.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The menu item is not used: every selection just closes the drawer and reports the event as
     * handled.
     */
    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Routes the drawer entries and the sync button. Entries that open server-backed screens first
     * check connectivity and otherwise show the blocking offline dialog; the sync button makes no
     * check.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hamburgerHome:
                openDrawer();
                break;


            case R.id.profileLayout:
                if (Constants.isConnected(HomeActivity.this)) {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    // Started with request code 2, so onActivityResult reloads the profile
                    // whenever the profile screen returns, whatever its result.
                    startActivityForResult(intent, 2);
                } else {
                    progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                }
                break;

            case R.id.earningsLayout:
                if (Constants.isConnected(HomeActivity.this)) {
                    startActivity(new Intent(this, EarningsActivity.class));
                } else {
                    progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                }
                break;

            // Sign-out here means going offline on the server. On success the go-online screen
            // replaces the current one and then the ride service is stopped, which also sets the
            // service mode to "stop".
            case R.id.signOutQuarato:
                if (Constants.isConnected(HomeActivity.this)) {
                    try {
                        progressDialog(HomeActivity.this, getString(R.string.going_offline), true);
                        RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                        Call<BaseResponse> baseResponseCall = restInterface.goOffline();
                        Callback<BaseResponse> baseResponseCallback = new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                                cancelDialog();

                                if (response.isSuccessful()) {
                                    BaseResponse baseResponse = response.body();
                                    if (baseResponse != null) {
                                        if (baseResponse.getSuccess()) {
                                            changeFragment(new GoOnlineFragment(), "GoOnlineFragment");
                                            serviceOperation("off");
                                        } else {
                                            Constants.showDialog(baseResponse.getError(), HomeActivity.this);
                                        }
                                    }
                                } else {
                                    if (response.code() == 401) {
                                        // A 401 on going offline uses showDialog, which sets the
                                        // mode to "stop" and returns to MainActivity after the
                                        // user presses OK.
                                        showDialog(getString(R.string.session_expired));
                                    } else {
                                        Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                                cancelDialog();
                            }
                        };
                        baseResponseCall.enqueue(new RetrofitCallback<>(HomeActivity.this, baseResponseCallback));
                    } catch (Exception e) {
                        cancelDialog();
                        Log.e(TAG, " " + e.getMessage());
                    }

                } else {
                    progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                }
                break;
            case R.id.scheduledRides:
                if (Constants.isConnected(HomeActivity.this)) {
                    startActivity(new Intent(HomeActivity.this, ScheduleRidesActivityJava.class));
                } else {
                    progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                }
                break;
            case R.id.myScheduledRides:
                if (Constants.isConnected(HomeActivity.this)) {
                    navigateToMySchedule();
                } else {
                    progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                }
                break;

            case R.id.homeSyncButton:
                // The pending list is read once here, then sendPendingImages works through it,
                // while the loading dialog with no try-again button stays up until the chain ends.
                List<MobPendingImages> mobPendingImages = dbHandler.getPendingImagesToSend();
                progressDialog(HomeActivity.this, getString(R.string.sync_in_progress), true);
                sendPendingImages(mobPendingImages);
                break;

            case R.id.myMobilizations:
                if (Constants.isConnected(HomeActivity.this)) {
                    navigateToMyMobilizations();
                } else {
                    progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
                }
                break;

        }

    }

    /**
     * Toggles the start-side drawer: it closes an open drawer and opens a closed one.
     */
    private void openDrawer() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Once the API client connects, a location is read. This is one of the triggers for the
        // first location ping.
        getLastLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Zoom controls and the my-location button are hidden on the map.
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        try {
            // getLastLocation is started before mGoogleMap is assigned. Its result comes back
            // through a listener, and the camera move checks mGoogleMap only when that result
            // arrives.
            getLastLocation();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }


        // Keeps the map for the location callbacks and sets its type to normal, then handles
        // permissions below.
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //Initialize Google Play Services
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the permission is checked at runtime. When granted, a new API
            // client replaces the field and connects, and the my-location layer is turned on. When
            // not granted, the settings dialog and the permission request both start; a grant
            // later reaches getLastLocation through onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                //Location Permission already granted
                buildGoogleApiClient();
                mGoogleMap.setMyLocationEnabled(true);
            } else {
                displayLocationSettingsRequest(HomeActivity.this);
                checkLocationPermission();
                //Request Location Permission
            }
        } else {
            // Below API 23 the permission is granted at install time, so the client and the
            // my-location layer are set up directly.
            buildGoogleApiClient();
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Posts the driver's first location once per process run. Constants.initialLocationPingFlag
     * turns true only after a successful reply, so a failed or 401 ping is tried again with the
     * next fix; a null location is only logged.
     */
    private void geoUpdate(Location location) {
        // function to make a post api call for initial location, skipped when the location is null

        try {
            if (!Constants.initialLocationPingFlag) {
                if (location != null) {
                    Double latitude = location.getLatitude();
                    Double longitude = location.getLongitude();

                    Log.e(TAG, "latitude on LocationChanged" + latitude);
                    Log.e(TAG, "longitude on location changed  " + longitude);

                    LocationInfo locationInfo = new LocationInfo();
                    locationInfo.setLat(latitude);
                    locationInfo.setLon(longitude);

                    // Uses the shared restInterface field. If no other call has created it yet,
                    // the NullPointerException is caught by the outer catch and the ping waits for
                    // the next fix.
                    restInterface.locationPing(locationInfo).enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                            if (response.isSuccessful()) {
                                Log.e(TAG, "location ping response is successfull");
                                Log.e(TAG, "initital location ping success");
                                // Set only on success, so later fixes skip the ping.
                                Constants.initialLocationPingFlag = true;
                            } else {
                                if (response.code() == 401) {
                                    Log.e(TAG, "401 from location ping..going to call stop self");
                                }
                            }
                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                            // The request failed do nothing
                            Log.e(TAG, "location ping failure ");
                        }
                    });

                } else {
                    Log.e(TAG, " location is null ");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception " + e.getMessage());
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts the system
     * request, after an explanation dialog when the system says a rationale should be shown, and
     * returns false; the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain why the permission is needed before requesting it
                try {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle(getString(R.string.need_loc_perm))
                            .setMessage(getString(R.string.accept_loc_perm))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(HomeActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create()
                            .show();
                } catch (Exception e) {
                    Log.e(TAG, " " + e.getMessage());
                }

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(HomeActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // False does not mean refused, only that the request was just started. Callers stop
            // here and rely on the result callback.
            return false;
        } else {
            return true;
        }

    }

    /**
     * Builds and connects a new API client and stores it in mGoogleApiClient, replacing the one
     * made in onCreate. Its onConnected also leads to getLastLocation.
     */
    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLastLocation();
                } else {
                    // permission denied!
                    Toast.makeText(HomeActivity.this, getString(R.string.deny_location), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Checks whether the device settings allow a high-accuracy request with 10 s intervals, using
     * a separate API client built for this check only. When they do not but can be changed, the
     * system dialog asking to enable location is shown.
     */
    private void displayLocationSettingsRequest(HomeActivity context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(10000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow(true) asks for the dialog to be shown even when the user declined it
        // before.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        Log.i(TAG, "All location settings are satisfied.");
                        break;
                    // The system dialog is started for REQUEST_CHECK_SETTINGS. A
                    // SendIntentException is logged and nothing else happens.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be
                        // fixed by showing the user a dialog.
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(HomeActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Loads the driver profile and, from it, chooses the whole screen state: fill the drawer
     * header, send incomplete profiles to the info or licence screens, then route by verification
     * and online status. Requires GPS and connectivity, otherwise the blocking dialog appears; the
     * try-again button of that dialog calls this method again.
     */
    public void getProfile() {

        if (Constants.isGpsEnable(HomeActivity.this)) {
            if (Constants.isConnected(HomeActivity.this)) {
                try {

                    progressDialog(HomeActivity.this, getString(R.string.fetching_profile), true);
                    // The REST client is rebuilt on every call so that it carries the "authKey"
                    // currently stored, and other methods reuse the instance made here.
                    restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                    Call<DriverResponse> profile = restInterface.getProfile();
                    Callback<DriverResponse> callback = new Callback<DriverResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<DriverResponse> call, @NonNull Response<DriverResponse> response) {
                            cancelDialog();

                            // Retrofit always passes a response to onResponse, so the "Response is
                            // null" branch is not taken in practice.
                            if (response != null) {
                                if (response.isSuccessful()) {
                                    Log.e(TAG, "response is successfull");
                                    DriverResponse info = response.body();
                                    if (info != null) {
                                        if (info.getSuccess()) {
                                            Gson gson = new Gson();
                                            Log.e(TAG, "" + gson.toJson(info));

                                            // A successful reply is expected to carry a driver
                                            // model with a driver. If it does not, the resulting
                                            // exception is not caught inside this callback.
                                            Driver profile = info.getDriverModel().getDriver();
                                            String firstname = profile.getName();
                                            String lastname = profile.getLastName();
                                            String rating = profile.getRating();
                                            // Profile image
                                            try {
                                                if (profile.getProfilePicUrl() != null) {

                                                    try {
                                                        // The spinner shows while Picasso loads the picture
                                                        // into the header image, and is hidden on success,
                                                        // on error, or when the load call itself throws.
                                                        progressBar.setVisibility(View.VISIBLE);
                                                        // Load profile image to ImageView
                                                        Picasso.get()
                                                                .load(profile.getProfilePicUrl())
                                                                .placeholder(R.mipmap.ic_launcher_round)
                                                                .into(imageView, new com.squareup.picasso.Callback() {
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
                                                        progressBar.setVisibility(View.GONE);
                                                        Log.e(TAG, "" + e.getMessage());
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, " " + e.getMessage());
                                            }


                                            // Profile fields are stored for other screens.
                                            // "firstName" is read later by the notification
                                            // receiver for team checks.
                                            SharedPref.putStr("firstName", firstname);
                                            SharedPref.putStr("profileImage", profile.getProfilePicUrl());
                                            SharedPref.putStr("lastName", lastname);
                                            SharedPref.putStr("cc", profile.getDriverIdNumber());
                                            SharedPref.putStr("cel", profile.getPhoneNumber());

                                            // The first letter of each name is upper-cased and the
                                            // rest kept, so "aaaa" and "bbbbbbbbbb" become "Aaaa
                                            // Bbbbbbbbbb"; an empty first name stays empty and an
                                            // empty or null last name is left out.
                                            String nameString = (firstname.isEmpty() ? "" : firstname.substring(0, 1).toUpperCase() + firstname.substring(1)) + (lastname == null || lastname.isEmpty() ? "" : " " + lastname.substring(0, 1).toUpperCase() + lastname.substring(1));

                                            // Names longer than 12 characters are cut to 12 and
                                            // get "...". Example: "Aaaa Bbbbbbbbbb" (15
                                            // characters) shows as "Aaaa Bbbbbbb...", while a name
                                            // of 12 characters or fewer shows whole.
                                            String finalNameString = nameString.length() > 12 ? nameString.substring(0, 12) + "..." : nameString;
                                            name.setText(finalNameString);
                                            try {
                                                // A numeric rating is shown with two decimals, so
                                                // "4.5" becomes "4.50" (formatted with the device
                                                // locale). A value that does not parse, null
                                                // included, is shown as received.
                                                double num = Double.parseDouble(rating);
                                                rating = String.format("%.2f", num);
                                            } catch (Exception e) {
                                                Log.e(TAG, " " + e.getMessage());
                                            }
                                            noOfStars.setText(rating);

                                            // A missing bio sends the driver to
                                            // ProvideInfoActivity, and otherwise a missing licence
                                            // number to LicenseActivity, each without a back icon
                                            // and finishing this activity. finish() does not end
                                            // this method, so the verification branch below still
                                            // runs.
                                            if (profile.getBio() == null) {
                                                // Bio is missing, ask for it
                                                Intent intent = new Intent(HomeActivity.this, ProvideInfoActivity.class);
                                                intent.putExtra("backIcon", false);
                                                startActivity(intent);
                                                HomeActivity.this.finish();
                                            } else {
                                                // Reached only when a bio is present.
                                                if (profile.getLicenceNumber() == null) {
                                                    // licence is null so redirect to the license activity
                                                    Intent intent = new Intent(HomeActivity.this, LicenseActivity.class);
                                                    intent.putExtra("backIcon", false);
                                                    startActivity(intent);
                                                    HomeActivity.this.finish();
                                                }
                                            }
                                            // Verified and online: the mode is cleared,
                                            // "onService" is set false, and the service is
                                            // requested before the team check. The request only
                                            // starts the service if an earlier team check stored
                                            // "primary" as true. Verified and offline: the service
                                            // is stopped and the go-online screen shown. Not
                                            // verified: the pending-application screen is placed
                                            // directly, so fragmentName keeps its previous value.
                                            if (profile.isVerified()) {
                                                // driver is verified
                                                if (profile.isOnline()) {
                                                    Log.e(TAG, "driver is online");

                                                    // Clearing the mode and "onService" resets the ride
                                                    // service state; serviceOperation checks "onService"
                                                    // before it starts the service.
                                                    Constants.SERVICE_NAME = "";
                                                    SharedPref.putBool("onService", false);

                                                    serviceOperation("on");
                                                    // driver is online
                                                    checkTeamCurrent(firstname);
                                                } else {
                                                    // driver is offline
                                                    serviceOperation("off");
                                                    // The service is stopped before the go-online screen
                                                    // is shown, so the mode is "stop" by the time that
                                                    // screen is in place.
                                                    changeFragment(GoOnlineFragment.newInstance(firstname), "GoOnlineFragment");
                                                }
                                            } else {
                                                // driver is not verified, show the pending application screen
                                                getSupportFragmentManager().beginTransaction().replace(R.id.container, ApplicationPendingFragment.newInstance(firstname)).commitAllowingStateLoss();
                                            }
                                        } else {
                                            // The server's own error message is shown when the
                                            // reply reports no success.
                                            Constants.showDialog(info.getError(), HomeActivity.this);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "Response is not successfull getProfie() " + new Gson().toJson(response.body()) + response.code());
                                    if (response.code() == 401) {
                                        // The stored auth key is dropped on a 401 only. Any later
                                        // call made before sign-in reads no key.
                                        SharedPref.removeKey("authKey");
                                        showDialog(getString(R.string.session_expired));
                                    } else {
                                        Constants.showDialog(getString(R.string.went_wrong), HomeActivity.this);
                                    }
                                }
                            } else {
                                showDialog("Response is null");
                            }
                        }

                        @Override
                        public void onFailure(Call<DriverResponse> call, Throwable t) {
                            // Every failure calls getProfile again at once with no delay. Each
                            // retry checks GPS and connectivity first, so going offline ends the
                            // loop with the blocking dialog.
                            cancelDialog();
                            Log.e(TAG, "alex onFailure() ");
                            // Call getProfile again
                            getProfile();
                        }
                    };
                    profile.enqueue(new RetrofitCallback<>(HomeActivity.this, callback));
                } catch (Exception e) {
                    cancelDialog();
                    Log.e(TAG, " " + e.getMessage());
                }
            } else {
                progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.gps_is_off), false);
        }

    }

    /**
     * Reads the driver's team state and picks the next screen: an ONLINE team shows the
     * call-partner screen, and for the primary driver also starts the ride check; REQUESTED
     * fetches the pending request; any other status, or a reply that cannot be read, shows the
     * team actions screen.
     */
    public void checkTeamCurrent(String firstName) {
        if (Constants.isConnected(HomeActivity.this)) {
            if (Constants.isGpsEnable(HomeActivity.this)) {
                progressDialog(HomeActivity.this, "", true);
                // Reuses the shared field when set.
                if (null == restInterface) {
                    restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                }
                Call<CurrentTeamResponse> currentTeamResponseCall = restInterface.getCurrentRequest();
                Callback<CurrentTeamResponse> currentTeamResponseCallback = new Callback<CurrentTeamResponse>() {
                    @Override
                    public void onResponse(Call<CurrentTeamResponse> call, Response<CurrentTeamResponse> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            CurrentTeamResponse currentTeamResponse = response.body();
                            Log.e(TAG, new Gson().toJson(currentTeamResponse));
                            try {
                                // The status sits several levels deep in the reply. A missing
                                // level throws, and the catch below treats it like no team.
                                String status = currentTeamResponse.getTeam().getTeam().getTeamRequest().getStatus();

                                if (status.equals("ONLINE")) {
                                    // Show call partner fragment with the card data
                                    Log.e(TAG, "showing call partner");
                                    // "primary" is stored before checkCurrentRide runs, because
                                    // serviceOperation starts the service only when this value is
                                    // true.
                                    SharedPref.putBool("primary", currentTeamResponse.getTeam().getTeam().isPrimaryDriver());

                                    currentTeamFlag = true;

                                    Driver driver = currentTeamResponse.getTeam().getTeam().getDriver();
                                    changeFragment(CallPartnerFragment.newInstance(driver, currentTeamResponse.getTeam().getTeam().isPrimaryDriver()), "CallPartnerFragment");
                                    Log.e(TAG, "in check team current");
                                    // Only the primary driver checks the current ride and so
                                    // starts the ride service. A secondary driver just stays on
                                    // the call-partner screen.
                                    if (currentTeamResponse.getTeam().getTeam().isPrimaryDriver()) {
                                        checkCurrentRide();
                                    }
                                } else if (status.equals("REQUESTED")) {
                                    // fetch the pending team request
                                    getTeamRequest();

                                } else {
                                    // Any status other than ONLINE or REQUESTED is treated as no
                                    // team.
                                    currentTeamFlag = false;
                                    changeFragment(TeamActionsFragment.newInstance(firstName), "TeamActionsFragment");
                                }
                            } catch (Exception e) {

                                changeFragment(TeamActionsFragment.newInstance(firstName), "TeamActionsFragment");
                            }
                        } else {

                            // A 401 ends the session through showDialog. A 503 shows a generic
                            // error and keeps the current screen; any other error status falls
                            // back to team actions.
                            if (response.code() == 401) {
                                showDialog(getString(R.string.session_expired));
                            } else if (response.code() == 503) {
                                Constants.showDialog(getString(R.string.went_wrong) + " ", HomeActivity.this);
                            } else {
                                currentTeamFlag = false;
                                changeFragment(TeamActionsFragment.newInstance(firstName), "TeamActionsFragment");
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<CurrentTeamResponse> call, Throwable t) {
                        // A network failure closes the dialog and falls back to team actions, the
                        // same as a missing team.
                        cancelDialog();
                        currentTeamFlag = false;
                        changeFragment(TeamActionsFragment.newInstance(firstName), "TeamActionsFragment");
                    }
                };
                currentTeamResponseCall.enqueue(new RetrofitCallback<>(HomeActivity.this, currentTeamResponseCallback));
            } else {
                progressDialog(HomeActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(HomeActivity.this, getString(R.string.internet_is_off), false);
        }


    }

    /**
     * Checks the current ride of the primary team driver and starts the ride service:
     * CURRENT if a ride is running, RIDES otherwise.
     */
    private void checkCurrentRide() {
        try {
            RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
            Call<AllRidesResponse> allRidesResponseCall = restInterface.currentRides();
            Callback<AllRidesResponse> allRidesResponseCallback = new Callback<AllRidesResponse>() {
                @Override
                public void onResponse(Call<AllRidesResponse> call, Response<AllRidesResponse> response) {
                    if (response.isSuccessful()) {
                        AllRidesResponse allRidesResponse = response.body();
                        if (allRidesResponse != null) {
                            if (allRidesResponse.getSuccess()) {
                                Log.e(TAG, "in check Current ride");
                                if (allRidesResponse.getRides() != null) {
                                    if (allRidesResponse.getRides().getRideList() != null) {
                                        // An empty list starts the service in "RIDES" mode to look
                                        // for requested rides; one or more rides start it in
                                        // "CURRENT" mode. A missing rides object or list starts
                                        // nothing.
                                        if (allRidesResponse.getRides().getRideList().size() == 0) {
                                            Constants.SERVICE_NAME = "RIDES";
                                            Log.e(TAG, "moving to rides service");
                                        } else {
                                            Constants.SERVICE_NAME = "CURRENT";
                                            Log.e(TAG, "moving to current ride");
                                        }
                                        serviceOperation("on");
                                    }
                                }
                            } else {
                                // A reply that reports no success is only logged, and the service
                                // stays off.
                                Log.e(TAG, "" + allRidesResponse.getError());
                            }
                        }
                    } else {
                        if (response.code() == 401) {
                            showDialog(getString(R.string.session_expired));
                        } else {
                            Constants.showDialog(getString(R.string.went_wrong) + " ", HomeActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<AllRidesResponse> call, Throwable t) {
                    Log.e(TAG, "rides/current onFailure");
                }
            };
            allRidesResponseCall.enqueue(new RetrofitCallback<>(HomeActivity.this, allRidesResponseCallback));
        } catch (Exception e) {
            // Only a failure while building or enqueuing the call reaches here, and it just closes
            // the loading dialog.
            cancelDialog();
        }
    }

    /**
     * Records the screen name first, so the receivers' duplicate check sees the new screen, then
     * swaps the container. commitAllowingStateLoss lets this run from network callbacks after the
     * activity state has been saved; plain commit throws in that case.
     */
    @Override
    public void changeFragment(Fragment fragment, String fragmentName) {
        this.fragmentName = fragmentName;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Both network callbacks only let NetworkManager show its snackbar on this activity. Screen
     * loading is left to the lifecycle and to the try-again button.
     */
    @Override
    public void onNetworkConnected() {
        new NetworkManager.Builder()
                .showSnack(HomeActivity.this)
                .build();
    }

    @Override
    public void onNetworkDisConnected() {
        new NetworkManager.Builder()
                .showSnack(HomeActivity.this)
                .build();
    }

    @Override
    public void serviceOperation(String operation) {
        // The flag records the request, not whether the service was actually started or stopped.
        isDriverConnected = operation.equals("on");
        if (operation.equals("on")) {
            Log.e(TAG, "Result:" + SharedPref.hasKey("primary"));
            Log.e(TAG, "Result:" + SharedPref.getBool("onService"));
            // Start only for a team's primary driver ("primary" stored true by the team check), and
            // only while "onService" is false. This method never sets "onService" itself.
            if (SharedPref.hasKey("primary") && SharedPref.getBool("primary")) {
                if (!SharedPref.getBool("onService")) {
                    Log.e(TAG, "in service operation on");
                    // The service is started in the foreground with a notification message, and
                    // the previous binding, if any, is released before the new one is made.
                    Intent serviceIntent = new Intent(this, RideStatusService.class);
                    serviceIntent.putExtra("inputExtra", getString(R.string.foregorund_service_message));
                    ContextCompat.startForegroundService(HomeActivity.this, serviceIntent);
                    if (serviceConnection != null) {
                        unbindService(serviceConnection);
                    }
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName arg0) {
                        }
                    };
                    // The bind uses an empty connection, so it only keeps the service alive
                    // through BIND_AUTO_CREATE. Each call replaces the previous binding.
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } else {
            Log.e(TAG, "making service off");
            Intent intent = new Intent(this, RideStatusService.class);
            // Stopping also marks the mode "stop". getProfile, offCurrentRide and checkCurrentRide
            // set it back. The binding is released first, else the service would stay alive.
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
            stopService(intent);
            Constants.SERVICE_NAME = "stop";
        }
    }

    @Override
    public void offRideService() {
        serviceOperation("off");
    }

    @Override
    public void offCurrentRide() {
        Log.e(TAG, "offcurerentride");
        Constants.SERVICE_NAME = "RIDES";
        getProfile();
    }


    /**
     * Shows the shared blocking dialog with a message and looping icon animations. With
     * hideTryAgainButton false, the button's action depends on the message text: the GPS-off text
     * opens location settings, the internet-off text opens system settings, and any other text
     * reloads the profile. Example: ("", true) shows only the spinner.
     */
    public void progressDialog(Context context, String msg, boolean hideTryAgainButton) {
        try {
            // The dialog is built once, with the context of the first call, and every later call
            // reuses it. That is why a later call replaces the message of one already showing.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight, loadingIconLeft, loadingIconTop;
            TextView loadingMessage;
            final Button tryAgainButton;
            loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            loadingMessage = dialog.findViewById(R.id.loadingMessage);
            tryAgainButton = dialog.findViewById(R.id.try_again_btn);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    // The back key is consumed, so the user cannot dismiss the dialog by pressing
                    // back; only the try-again button or cancelDialog closes it.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

            if (hideTryAgainButton) {
                tryAgainButton.setVisibility(View.GONE);
            } else {
                tryAgainButton.setVisibility(View.VISIBLE);

                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action is chosen by comparing the message text with the string
                        // resources, so a caller must pass exactly getString(R.string.gps_is_off)
                        // or getString(R.string.internet_is_off) to get the settings screens.
                        if (msg.equals(getString(R.string.gps_is_off))) {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                            dialog.dismiss();
                        } else if (msg.equals(getString(R.string.internet_is_off))) {
                            Intent i = new Intent(Settings.ACTION_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            dialog.dismiss();
                        } else {
                            getProfile();
                            dialog.dismiss();
                        }
                    }
                });
            }

            loadingMessage.setText(msg);
            // show() can throw, for example once the activity window is gone, so it is guarded and
            // the animations are still set up.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }

            final Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation customerAnimation = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation detailsAnimation = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each animation restarts itself when it ends, so the three icons pulse until the
            // dialog is dismissed.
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


            customerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(customerAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconLeft.startAnimation(customerAnimation);


            detailsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(detailsAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconTop.startAnimation(detailsAnimation);

        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Hides the shared dialog when it is showing. The instance is kept, so the next progressDialog
     * call reuses it.
     */
    public void cancelDialog() {

        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

    }

    /**
     * Same blocking dialog as progressDialog, used when the ride service reports no location. Here
     * the try-again button always opens location settings, whatever the message. It shares the
     * dialog field, so it replaces any loading message already on screen.
     */
    public void progressDialogLocation(Context context, String msg, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight, loadingIconLeft, loadingIconTop;
            TextView loadingMessage;
            final Button tryAgainButton;
            loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            loadingMessage = dialog.findViewById(R.id.loadingMessage);
            tryAgainButton = dialog.findViewById(R.id.try_again_btn);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

            if (hideTryAgainButton) {
                tryAgainButton.setVisibility(View.GONE);
            } else {
                tryAgainButton.setVisibility(View.VISIBLE);

                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i;
                        i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                        dialog.dismiss();
                    }
                });
            }

            loadingMessage.setText(msg);
            // Unlike in progressDialog, show() is not guarded on its own here; an exception ends
            // in the outer catch before the animations start.
            dialog.show();

            final Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation customerAnimation = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation detailsAnimation = AnimationUtils.loadAnimation(context, R.anim.scale3);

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


            customerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(customerAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconLeft.startAnimation(customerAnimation);


            detailsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(detailsAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconTop.startAnimation(detailsAnimation);

        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Ends the session: the service mode is set to "stop", and OK opens MainActivity in a new
     * cleared task and finishes this activity. Used for 401 replies; the dialog cannot be left any
     * other way than OK or its default cancel.
     */
    private void showDialog(String error) {
        try {
            Constants.SERVICE_NAME = "stop";
            new AlertDialog.Builder(HomeActivity.this)
                    .setTitle("")
                    .setMessage(error)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            HomeActivity.this.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the profile screen always reloads the profile, whatever the result
            // code.
            case 2:
                getProfile();
                break;

            // Accepted terms (RESULT_OK) are sent to the server with the id stored in
            // vialPolicyId; any other result is only logged.
            case VIEW_TERMS_AND_CONDITIONS:
                if (resultCode == RESULT_OK) {
                    acceptVialPolicy();
                } else {
                    Log.e(TAG, "result code is not ok");
                }
                break;


            // The scheduled-rides screen can return a ride to start. On RESULT_OK it opens
            // ArrivedFragment with that ride and its timestamp, through changeFragment so the
            // receivers see the new screen name.
            case MYSCHEDULE_RIDE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Ride ride = data.getParcelableExtra("ride");
                    String timeStamp = data.getStringExtra("timestamp");
                    changeFragment(ArrivedFragment.newInstance(ride, timeStamp), "ArrivedFragment");
                } else {
                    Log.e(TAG, "result code is not ok");
                }
                break;
        }
    }

    @Override
    public void teamFrag(Fragment fragment, String fragmentName) {
        try {
            // Fragment-requested swaps go through changeFragment, and an exception from the
            // transaction is logged instead of being thrown.
            changeFragment(fragment, fragmentName);
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    public void navigateToMySchedule() {
        // Started for a result so that a ride chosen there can open ArrivedFragment in
        // onActivityResult.
        startActivityForResult(new Intent(this, MyScheduleRidesActivityJava.class), MYSCHEDULE_RIDE_REQUEST_CODE);
    }

    public void navigateToMyMobilizations() {
        // The mobilizations screen opens only after the last serviceOperation call was "on";
        // otherwise a toast with a fixed message is shown.
        if (isDriverConnected) {
            startActivity(new Intent(HomeActivity.this, MyMobilizationsActivity.class));
        } else {
            toast = Toast.makeText(this, "Debes estar conectado para acceder a movilizaciones", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Callback method
    @Override
    public void dialogDismissed() {
        // Called by UpcomingScheduleRideDialog when it closes, so the next upcoming-ride push can
        // show a dialog again.
        upcomingScheduleDialogFlag = false;
    }
}

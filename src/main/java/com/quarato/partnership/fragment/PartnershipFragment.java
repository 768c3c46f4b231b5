/*
 * Shows one team request between two drivers, lets the user accept or reject it, and counts down
 * until it expires. newInstance packs the request and the remaining time into the arguments, and
 * onCreate unpacks them. onCreateView binds the views and builds the REST client.
 * onActivityCreated fills the card, picks which buttons appear and starts the countdown. Every
 * click runs through onClick, where accept and reject send the stored teamId to the server and
 * move to the next fragment according to the reply. progressDialog and cancelDialog share one
 * full-screen Dialog, used both as the waiting screen during calls and as the GPS or internet
 * warning.
 */
package com.quarato.partnership.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.fragment_interface.IServiceStatus;
import com.quarato.home.HomeActivity;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.partnership.model.CurrentRequestWrapper;
import com.quarato.partnership.model.TeamId;
import com.quarato.partnership.response.AcceptTeamResponse;
import com.quarato.signup.response.SignUpResponse;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * The fragment is its own click listener for all four clickable views, so onClick tells them apart
 * by view id.
 */
public class PartnershipFragment extends Fragment implements View.OnClickListener {


    private TextView noOfStarsTeam;
    private TextView nameOfDriverTeam;
    private FrameLayout acceptTeamLayout, rejectTeamLayout, teamRequestLayout;
    private TextView timerAcceptTeam;
    private TextView closeTeamRequest;
    private ImageView driverImagePartner;
    private ProgressBar progressBar;
    /**
     * Copied from the wrapper in onActivityCreated and sent as the only value in the accept and
     * reject bodies; it stays null if the wrapper was null.
     */
    private String teamId;
    /**
     * Created lazily on the first progressDialog call and reused afterwards; cancelDialog
     * dismisses this same instance, so the response of a call closes the waiting screen that call
     * opened.
     */
    private Dialog dialog;
    private CurrentRequestWrapper teamRequest;
    private final String TAG = "PartnershipFragment";
    private IChangeFragment changeFragment;
    /**
     * Assigned in onAttach before the interface casts, so it is set even when those casts fail;
     * the timer and the network callbacks read it for strings and for the HomeActivity casts.
     */
    private Context context;
    private IServiceStatus serviceStatus;
    private TextView secondaryTeamRequestMessageText, driverRole;
    /**
     * Milliseconds until the request expires, used directly as the CountDownTimer length.
     */
    private long diff;
    /**
     * Built in onCreateView; both the accept and reject calls go through it.
     */
    private RestInterface restInterface;
    /**
     * Set by the role check in onActivityCreated and handed to CallPartnerFragment after a
     * successful accept.
     */
    private boolean userIsPrimary = false;

    public PartnershipFragment() {
        // Required empty public constructor
    }


    /**
     * The fragment must be created through this factory, because onCreate reads both arguments
     * back and getArguments() would be null after the empty constructor alone. For example,
     * newInstance(request, 90000) gives a countdown that starts at 01:30.
     */
    public static PartnershipFragment newInstance(CurrentRequestWrapper teamRequest, long diff) {
        PartnershipFragment fragment = new PartnershipFragment();
        Bundle args = new Bundle();
        args.putParcelable("team_request", teamRequest);
        args.putLong("diff", diff);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised here because onCreateView reads the auth key from SharedPref, and onCreate
        // runs before it.
        SharedPref.init(getActivity());

        // The keys must match those written in newInstance.
        teamRequest = getArguments().getParcelable("team_request");
        // get() returns an Object, so the value is cast and unboxed into the long field.
        diff = (long) getArguments().get("diff");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.accept_team, container, false);

        noOfStarsTeam = (TextView) view.findViewById(R.id.noOfStarsTeam);
        nameOfDriverTeam = (TextView) view.findViewById(R.id.nameOfDriverTeam);
        acceptTeamLayout = (FrameLayout) view.findViewById(R.id.acceptTeamLayout);
        rejectTeamLayout = (FrameLayout) view.findViewById(R.id.rejectTeamLayout);
        timerAcceptTeam = (TextView) view.findViewById(R.id.timerAcceptTeam);
        closeTeamRequest = (TextView) view.findViewById(R.id.closeTeamRequest);
        teamRequestLayout = (FrameLayout) view.findViewById(R.id.teamRequestLayout);
        secondaryTeamRequestMessageText = (TextView) view.findViewById(R.id.secondaryTeamRequestMessageText);
        driverRole = (TextView) view.findViewById(R.id.driverRole);

        driverImagePartner = (ImageView) view.findViewById(R.id.driverImagePartner);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbarDriverImagePartner);

        closeTeamRequest.setOnClickListener(this);
        acceptTeamLayout.setOnClickListener(this);
        rejectTeamLayout.setOnClickListener(this);
        teamRequestLayout.setOnClickListener(this);

        // The auth key is read when the view is created and passed to ServiceGenerator, which
        // returns the client used by the accept and reject calls.
        restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement IChangeFragment or IServiceStatus, the ClassCastException
        // is only logged, and the interface fields it had not reached stay null.
        try {
            this.context = context;
            changeFragment = (IChangeFragment) context;
            serviceStatus = (IServiceStatus) context;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The interface references are dropped when the fragment detaches, but the context field
        // is left set.
        changeFragment = null;
        serviceStatus = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no wrapper, nothing is filled and no timer starts, so the layout's default texts
        // remain.
        if (teamRequest != null) {
            String noOfRatings = "" + teamRequest.getDriver().getRating();

            try {
                // Rounds the rating to two decimals, so 4.5 becomes "4.50" and 3.666 becomes
                // "3.67". The format uses the default locale, so the decimal separator can be a
                // comma. If the text does not parse as a number, the raw string is shown.
                noOfRatings = String.format("%.2f", Double.parseDouble(noOfRatings));
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }

            noOfStarsTeam.setText(noOfRatings);

            // Capitalises the first letter of the first and last names, so "john doe" becomes
            // "John Doe". A null or empty name makes substring(0, 1) throw, and the name stays
            // empty.
            String driverName = null;
            try {
                driverName = "" + teamRequest.getDriver().getName().substring(0, 1).toUpperCase() + teamRequest.getDriver().getName().substring(1) + " " + teamRequest.getDriver().getLastName().substring(0, 1).toUpperCase() + teamRequest.getDriver().getLastName().substring(1);
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }

            // Names over 12 characters are cut: "Alexander Smith" (15 characters) becomes
            // "Alexander Sm...". A null name left by the failed capitalisation is passed to
            // setText unchanged.
            if (driverName != null && driverName.length() > 12)
                driverName = driverName.substring(0, 12) + "...";

            nameOfDriverTeam.setText(driverName);
            teamId = teamRequest.getTeamRequest().getRequestId();

            // When the request is not incoming, the accept and reject buttons are removed and the
            // secondary message and teamRequestLayout are shown instead. For an incoming request
            // the layout's default visibility is kept.
            if (!teamRequest.isIncoming()) {

                acceptTeamLayout.setVisibility(View.GONE);
                rejectTeamLayout.setVisibility(View.GONE);
                secondaryTeamRequestMessageText.setVisibility(View.VISIBLE);

                teamRequestLayout.setVisibility(View.VISIBLE);
            }

            // The label is chosen by whether the shown driver is the request's primary driver.
            // userIsPrimary is true only when they are not, and it is passed to CallPartnerFragment
            // after a successful accept.
            if (teamRequest.getDriver().getDriverId().equals(teamRequest.getTeamRequest().getPrimaryDriver())) {
                driverRole.setText(getString(R.string.sec_driver));
                userIsPrimary = false;
            } else {
                driverRole.setText(getString(R.string.pri_driver));
                userIsPrimary = true;
            }

            // The spinner is shown only while Picasso loads and is hidden in both the success and
            // error callbacks. Without a URL nothing is loaded and the spinner keeps its layout
            // visibility.
            if (teamRequest.getDriver().getProfilePicUrl() != null) {
                try {
                    progressBar.setVisibility(View.VISIBLE);

                    Picasso.get().load(teamRequest.getDriver().getProfilePicUrl())
                            .placeholder(R.drawable.profile_image)
                            .into(driverImagePartner, new com.squareup.picasso.Callback() {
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
                    Log.e("DriverAdapter", " " + e.getMessage());
                }
            }


            // Ticks once a second for diff milliseconds and refreshes the label on each tick.
            new CountDownTimer(diff, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Shows minutes within the hour and seconds within the minute. For 125000 ms
                    // that is 2 minutes and 125 - 120 = 5 seconds, so "02:05". Whole hours are
                    // dropped, so 3725000 ms (1 h 2 min 5 s) also shows "02:05".
                    String text = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                    timerAcceptTeam.setText(text);
                }

                public void onFinish() {
                    timerAcceptTeam.setText(context.getString(R.string.expired));
                    // On expiry the close button is clicked in code, so the expired request is
                    // left through the same closeTeamRequest branch of onClick as a user tap.
                    closeTeamRequest.performClick();
                }
            }.start();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {


            // Returns to TeamActionsFragment through the host's IChangeFragment. If onAttach could
            // not set that field, the resulting exception is caught and logged and the screen
            // stays.
            case R.id.closeTeamRequest:

                try {
                    changeFragment.changeFragment(new TeamActionsFragment(), "TeamActionsFragment");
                    ActivityStringInfo.firebaseAnalytics(getString(R.string.close_team));
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
                break;

            // Here connectivity is checked before GPS, the reverse of the accept and reject
            // branches, so with both off this branch reports the internet and those report GPS.
            // The false argument keeps the try-again button visible so the user can open settings.
            case R.id.teamRequestLayout:

                ActivityStringInfo.firebaseAnalytics(getString(R.string.team_requests));

                if (Constants.isConnected(context)) {

                    // Only when both checks pass is HomeActivity.checkTeamCurrent called with the
                    // first name stored in SharedPref; the context is cast to HomeActivity, so
                    // this branch needs that host.
                    if (Constants.isGpsEnable(context)) {
                        ((HomeActivity) context).checkTeamCurrent(SharedPref.getStr("firstName"));
                    } else {
                        progressDialog(context, getString(R.string.gps_is_off), false);
                    }
                } else {

                    progressDialog(context, getString(R.string.internet_is_off), false);
                }
                break;

            case R.id.acceptTeamLayout:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.accept_team));

                if (Constants.isGpsEnable(getActivity())) {

                    if (Constants.isConnected(getActivity())) {
                        try {
                            // Passing true hides the try-again button, so the shared dialog
                            // becomes a plain waiting screen until onResponse, onFailure or the
                            // catch below calls cancelDialog.
                            progressDialog(getActivity(), getString(R.string.accepting_team), true);

                            TeamId teamIdBody = new TeamId();
                            teamIdBody.setTeamId(teamId);
                            // The body carries only the request id saved in onActivityCreated.
                            retrofit2.Call<AcceptTeamResponse> call = restInterface.acceptTeam(teamIdBody);
                            call.enqueue(new RetrofitCallback<>(getActivity(), new retrofit2.Callback<AcceptTeamResponse>() {
                                @Override
                                public void onResponse(@EverythingIsNonNull Call<AcceptTeamResponse> call, @EverythingIsNonNull Response<AcceptTeamResponse> response) {
                                    // The waiting screen is dismissed first on every response,
                                    // before any navigation or new dialog.
                                    cancelDialog();
                                    if (response.isSuccessful()) {
                                        AcceptTeamResponse acceptTeamResponse = response.body();
                                        // getSuccess() reports the outcome inside the body,
                                        // separately from the HTTP status, so a 2xx reply can
                                        // still carry success false and an error text.
                                        if (acceptTeamResponse.getSuccess()) {
                                            // On success the host replaces this screen with
                                            // CallPartnerFragment for the shown driver. If that
                                            // throws, the same fragment is put into R.id.container
                                            // directly with commitAllowingStateLoss, which commits
                                            // even after the activity's state has been saved.
                                            try {
                                                ((HomeActivity) context).changeFragment(CallPartnerFragment.newInstance(teamRequest.getDriver(), userIsPrimary), "CallPartnerFragment");

                                            } catch (Exception e) {
                                                try {
                                                    ((HomeActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, CallPartnerFragment.newInstance(teamRequest.getDriver(), userIsPrimary)).commitAllowingStateLoss();
                                                } catch (Exception ee) {
                                                    Log.e(TAG, " " + ee.getMessage());
                                                }
                                            }
                                        } else {
                                            // A refused accept shows the server's error text, and
                                            // OK sends the user back to TeamActionsFragment
                                            // through HomeActivity.teamFrag.
                                            try {
                                                (new AlertDialog.Builder(getActivity())).setTitle("").setMessage(acceptTeamResponse.getError()).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((HomeActivity) context).teamFrag(new TeamActionsFragment(), "TeamActionsFragment");
                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                            } catch (Exception e) {

                                                try {
                                                    Log.e(TAG, " " + e.getMessage());
                                                } catch (Exception ee) {
                                                    Log.e("Constants", "" + ee.getMessage());
                                                }
                                            }
                                        }
                                    } else if (response.code() == 401) {
                                        // A 401 sets the shared Constants.SERVICE_NAME to "stop"
                                        // before the dialog appears. OK then starts MainActivity
                                        // with CLEAR_TASK and NEW_TASK, which clears every
                                        // activity of the current task before starting it.
                                        Constants.SERVICE_NAME = "stop";
                                        try {
                                            (new AlertDialog.Builder(getActivity())).setTitle("").setMessage(getString(R.string.session_expired)).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                                                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(mainActivity);
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        } catch (Exception e) {
                                            Log.e(TAG, " " + e.getMessage());
                                        }
                                    } else if (isAdded()) {
                                        // Any other status shows a generic error. The isAdded()
                                        // guard matters because getString throws
                                        // IllegalStateException once the fragment is no longer
                                        // attached.
                                        Constants.showDialog(getString(R.string.went_wrong), getActivity());
                                    }

                                }

                                @Override
                                public void onFailure(@EverythingIsNonNull Call<AcceptTeamResponse> call, @EverythingIsNonNull Throwable t) {
                                    cancelDialog();
                                    // A transport failure only shows a toast, and only while the
                                    // fragment is attached.
                                    if (isAdded()) Toast.makeText(getActivity(), context.getString(R.string.went_wrong), Toast.LENGTH_LONG).show();
                                }
                            }));
                        } catch (Exception e) {
                            // Without this, an exception while building or enqueuing the call
                            // would leave the waiting screen up.
                            cancelDialog();
                            Log.e(TAG, " " + e.getMessage());
                        }
                    } else {

                        progressDialog(getActivity(), getString(R.string.internet_is_off), false);
                    }
                } else {

                    progressDialog(getActivity(), getString(R.string.gps_is_off), false);
                }
                break;

            case R.id.rejectTeamLayout:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.reject_team));

                if (Constants.isGpsEnable(getActivity())) {
                    if (Constants.isConnected(getActivity())) {


                        // Follows the accept flow, but with no try block around building and
                        // enqueuing the call.
                        progressDialog(getActivity(), getString(R.string.rejecting_team), true);

                        TeamId teamIdBody = new TeamId();
                        teamIdBody.setTeamId(teamId);
                        retrofit2.Call<SignUpResponse> call = restInterface.rejectTeam(teamIdBody);
                        call.enqueue(new RetrofitCallback<>(getActivity(), new retrofit2.Callback<SignUpResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Response<SignUpResponse> response) {
                                cancelDialog();

                                if (response.isSuccessful()) {

                                    // The reject reply is parsed as SignUpResponse, and its
                                    // getSuccess and getError are used the same way as the accept
                                    // reply's.
                                    SignUpResponse rejectTeamResponse = response.body();

                                    // A successful reject returns to TeamActionsFragment, with the
                                    // same direct-transaction fallback as the accept path.
                                    if (rejectTeamResponse.getSuccess()) {
                                        try {
                                            ((HomeActivity) context).changeFragment(new TeamActionsFragment(), "TeamActionsFragment");
                                        } catch (Exception e) {
                                            try {
                                                ((HomeActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, new TeamActionsFragment()).commitAllowingStateLoss();
                                            } catch (Exception ee) {
                                                Log.e(TAG, " " + ee.getMessage());
                                            }
                                        }
                                    } else {

                                        try {
                                            (new AlertDialog.Builder(getActivity())).setTitle("").setMessage(rejectTeamResponse.getError()).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((HomeActivity) context).teamFrag(new TeamActionsFragment(), "TeamActionsFragment");
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        } catch (Exception e) {
                                            try {
                                                Log.e(TAG, " " + e.getMessage());
                                            } catch (Exception ee) {
                                                Log.e("Constants", "" + ee.getMessage());
                                            }
                                        }
                                    }
                                } else if (response.code() == 401) {
                                    // The session-expired handling matches the accept branch: the
                                    // service flag is set to "stop" and OK restarts MainActivity
                                    // in a cleared task.
                                    Constants.SERVICE_NAME = "stop";
                                    try {
                                        (new AlertDialog.Builder(getActivity())).setTitle("").setMessage(getString(R.string.session_expired)).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(mainActivity);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    } catch (Exception e) {
                                        Log.e(TAG, " " + e.getMessage());
                                    }
                                } else if (isAdded()) {
                                    Constants.showDialog(getString(R.string.went_wrong), getActivity());
                                }

                            }

                            @Override
                            public void onFailure(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Throwable t) {
                                // Unlike accept, a failed reject call closes the waiting screen
                                // without showing any message.
                                cancelDialog();
                            }
                        }));

                    } else {

                        progressDialog(getActivity(), getString(R.string.internet_is_off), false);
                    }
                } else {

                    progressDialog(getActivity(), getString(R.string.gps_is_off), false);
                }
                break;


        }
    }

    /**
     * Shows the shared full-screen dialog with a message. hideTryAgainButton is true for waiting
     * screens and false for warnings, where the button leads to settings. A repeat call while the
     * dialog is shown reuses the same Dialog and replaces its content.
     */
    public void progressDialog(Context mContext, final String message, boolean hideTryAgainButton) {
        try {

            // The Dialog keeps the context of the first call; later contexts are used only to load
            // the animations below.
            if (dialog == null) {
                dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            dialog.setCanceledOnTouchOutside(false);
            // Setting the content view on every call gives fresh views, so the button listener and
            // message below always belong to this call.
            dialog.setContentView(R.layout.loading);

            ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingTxt = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button try_again_btn = (Button) dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                try_again_btn.setVisibility(View.GONE);
            } else {
                try_again_btn.setVisibility(View.VISIBLE);

                try_again_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The action is chosen by comparing the message with the two warning
                        // strings. The GPS text opens location settings, the internet text opens
                        // the general settings screen with NEW_TASK, and any other message just
                        // dismisses the dialog.
                        if (message.equals(getString(R.string.gps_is_off))) {

                            Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(viewIntent);

                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {

                            Intent viewIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(viewIntent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }

            loadingTxt.setText(message);
            dialog.show();


            // Each icon gets its own scale animation, and each listener restarts its animation on
            // the same icon when it ends, so the three icons keep pulsing independently instead of
            // stopping after one pass.
            final Animation driverAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(mContext, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(mContext, R.anim.scale3);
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
            Log.e("Constants", "" + e.getMessage());
        }
    }

    public void cancelDialog() {
        try {
            // Does nothing if progressDialog was never called or the dialog is already closed, so
            // the callbacks can call it without checking first.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

/*
 * Shows the home-screen panel for an online driver and routes each tap to a team action: fetching
 * a pending team request, starting a team, going offline, or refreshing the team state. onAttach
 * keeps the host activity as the fragment-switching and service-control interface. Each click
 * handler checks GPS and connectivity, shows the shared full-screen loader from progressDialog,
 * sends a Retrofit call and dismisses the loader with cancelDialog when the reply arrives. The
 * loader field and the toast field are shared across handlers, so later calls reuse or cancel what
 * earlier ones created.
 */
package com.quarato.home.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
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
import com.quarato.partnership.fragment.DriverListFragment;
import com.quarato.partnership.fragment.PartnershipFragment;
import com.quarato.partnership.model.CurrentRequestWrapper;
import com.quarato.partnership.response.TeamRequestResponse;
import com.quarato.signup.response.BaseResponse;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class TeamActionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used by every Log.e in this class except the one in progressDialog.
     */
    private String TAG = "TeamActionsFragment";
    private Context context;
    /**
     * Single loader dialog created lazily by progressDialog and reused for every later message;
     * cancelDialog only dismisses it, so the same instance stays for the fragment's life.
     */
    private Dialog dialog;
    /**
     * Set from the host activity in onAttach and cleared in onDetach, so callbacks that arrive
     * after detach find it null.
     */
    private IChangeFragment changeFragment;
    private IServiceStatus serviceStatus;
    /**
     * Last toast shown, kept so onStop can cancel it.
     */
    private Toast toast;

    private LinearLayout seeRequestActionLayout;
    private LinearLayout startTeamActionLayout;
    private LinearLayout goOffline;

    private TextView goOnlineTitle;
    private ImageView driverImageTeam;
    private ImageView refresh;
    private ProgressBar progressBar;

    /**
     * Builds the fragment with the given name in its arguments bundle under the key "firstName".
     */
    public static TeamActionsFragment newInstance(String firstName) {
        TeamActionsFragment fragment = new TeamActionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("firstName", firstName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored before the casts, so it is kept even when the host does not
        // implement the interfaces. A failed cast is only logged and leaves both interface fields
        // null.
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
        // Dropping the activity references means click and network callbacks that run after detach
        // see null listeners instead of a stale activity.
        super.onDetach();
        changeFragment = null;
        serviceStatus = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_actions, container, false);
        // SharedPref is initialised here before the stored name is read, because this runs before
        // onActivityCreated reads the stored profile image.
        SharedPref.init(getActivity());
        String firstName = SharedPref.getStr("firstName");

        startTeamActionLayout = (LinearLayout) view.findViewById(R.id.startTeamActionLayout);
        seeRequestActionLayout = (LinearLayout) view.findViewById(R.id.seeRequestActionLayout);
        goOffline = (LinearLayout) view.findViewById(R.id.goOfflineActionLayout);
        goOnlineTitle = (TextView) view.findViewById(R.id.goOnlineTitle);
        driverImageTeam = (ImageView) view.findViewById(R.id.driverImageTeam);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbarTeamActions);
        refresh = (ImageView) view.findViewById(R.id.refresh);

        // Capitalises only the first character, for example "anna" becomes "Anna"; the
        // empty-string check keeps substring(0, 1) from throwing on an empty name.
        if (firstName != null && !firstName.isEmpty()) {
            firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1);
        }

        // Cuts names longer than 12 characters to their first 12 plus "...", so a 15-character
        // name shows as 12 letters and an ellipsis.
        if (firstName != null && firstName.length() > 12) {
            firstName = firstName.substring(0, 12) + "...";
        }

        String title = getString(R.string.you_are_online, firstName);
        goOnlineTitle.setText(title);

        seeRequestActionLayout.setOnClickListener(this);
        startTeamActionLayout.setOnClickListener(this);
        goOffline.setOnClickListener(this);
        refresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // Picasso is only asked to load when a profile image URL is stored; otherwise the
            // layout's own image stays and the progress bar is never shown.
            if (SharedPref.getStr("profileImage") != null) {
                try {
                    // The bar is shown before loading starts and hidden in both callbacks, so it
                    // disappears whether the image loads or fails, while the placeholder fills the
                    // view during the load.
                    progressBar.setVisibility(View.VISIBLE);
                    Picasso.get().load(SharedPref.getStr("profileImage"))
                            .placeholder(R.drawable.profile_image)
                            .into(driverImageTeam, new Callback() {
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
                    // Also hides the bar if building or starting the Picasso request throws, so
                    // the spinner is not left showing.
                    progressBar.setVisibility(View.GONE);
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // In the first three cases GPS is checked before connectivity, so with both off the GPS
        // notice is shown; the refresh case checks connectivity first.
        switch (v.getId()) {
            case R.id.seeRequestActionLayout:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.see_request));
                if (Constants.isGpsEnable(getActivity())) {
                    if (Constants.isConnected(getActivity())) {
                        try {
                            // The loader is shown without a try-again button while the request
                            // runs; every later path, success, error or thrown exception, ends in
                            // cancelDialog.
                            progressDialog(getActivity(), getString(R.string.fetch_team_req), true);
                            // The service is built with the stored auth key, so the server can
                            // answer 401 when the session is no longer valid.
                            RestInterface requestInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));

                            Call<TeamRequestResponse> teamRequestCall = requestInterface.getTeamRequests();

                            retrofit2.Callback<TeamRequestResponse> callback = new retrofit2.Callback<TeamRequestResponse>() {
                                @Override
                                public void onResponse(@EverythingIsNonNull Call<TeamRequestResponse> call, @EverythingIsNonNull Response<TeamRequestResponse> response) {
                                    // Dismissed first so that none of the outcomes below leave the
                                    // loader on screen.
                                    cancelDialog();

                                    if (response.isSuccessful()) {
                                        TeamRequestResponse teamRequestResponse = response.body();
                                        // A reply without the request wrapper leaves it null.
                                        CurrentRequestWrapper teamRequestWrapper = teamRequestResponse.getTeamRequestWrapper() != null ? teamRequestResponse.getTeamRequestWrapper().getTeamRequest() : null;

                                        Gson gson = new Gson();
                                        Log.e(TAG, " " + gson.toJson(teamRequestWrapper));

                                        // A reply with HTTP success but a false success flag shows
                                        // the server's error text in a dialog instead.
                                        if (teamRequestResponse.getSuccess()) {
                                            try {
                                                // get expiry time
                                                String expiryTime = teamRequestWrapper.getTeamRequest().getExpiryTimestamp();

                                                // parse in utc time zone
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                                // The pattern treats the trailing Z as a quoted
                                                // literal, not a zone, so the parser must be set to
                                                // UTC or the timestamps would be read in the
                                                // device's own zone.
                                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                Date expiryDate = sdf.parse(expiryTime);

                                                // format current time
                                                Calendar cal = Calendar.getInstance();
                                                String currentTimeInLocalTimeZone = sdf.format(cal.getTime());

                                                // get server time
                                                String serverTimeStamp = teamRequestResponse.getTimestamp();
                                                // Expiry is compared with the server's timestamp
                                                // from the same reply, not the device clock, so a
                                                // device clock that is off does not change whether a
                                                // request counts as expired.
                                                Date serverDate = sdf.parse(serverTimeStamp);

                                                if (serverDate.getTime() < expiryDate.getTime()) {
                                                    // get expiry left and format it into hh:mm:ss
                                                    long millies = expiryDate.getTime() - serverDate.getTime();

                                                    // Splits the milliseconds into hours, the leftover
                                                    // minutes and the leftover seconds; for 3,725,000
                                                    // ms, hours = 1, minutes = 62 - 60 = 2, seconds =
                                                    // 3725 - 3720 = 5, giving "01:02:05".
                                                    String leftTimeToExpire = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millies), TimeUnit.MILLISECONDS.toMinutes(millies) -
                                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millies)), TimeUnit.MILLISECONDS.toSeconds(millies) -
                                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millies)));

                                                    // The partnership screen receives the raw
                                                    // millisecond count together with the request.
                                                    changeFragment.changeFragment(PartnershipFragment.newInstance(teamRequestWrapper, millies), "PartnershipFragment");
                                                } else {
                                                    // An expiry at or before the server time counts as
                                                    // no pending request.
                                                    toast = Toast.makeText(getActivity(), context.getString(R.string.no_team_request), Toast
                                                            .LENGTH_LONG);
                                                    toast.show();
                                                }

                                            } catch (ParseException e) {
                                                // A timestamp that does not match the pattern is
                                                // only logged; no toast is shown and the loader is
                                                // already gone.
                                                Log.e(TAG, "parse exception " + e.getMessage());
                                            } catch (Exception e) {
                                                Log.e(TAG, "" + e.getMessage());
                                                // The toast is wrapped in its own try so that a
                                                // missing activity or context at this point is
                                                // logged instead of escaping the callback.
                                                try {
                                                    toast = Toast.makeText(getActivity(), context.getString(R.string.no_team_request), Toast
                                                            .LENGTH_LONG);
                                                    toast.show();
                                                } catch (Exception e2) {
                                                    Log.e(TAG, " " + e2.getMessage());
                                                }
                                            }
                                        } else {
                                            Constants.showDialog(teamRequestResponse.getError(), getActivity());
                                        }
                                    } else {
                                        // 401 is treated as an ended session: the service flag is
                                        // set to "stop" and the user is sent back to MainActivity.
                                        if (response.code() == 401) {
                                            Constants.SERVICE_NAME = "stop";
                                            try {
                                                new AlertDialog.Builder(getActivity()).setTitle("").setMessage(getString(R.string.session_expired)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        Intent intentNoUser = new Intent(getActivity(), MainActivity.class);
                                                        // NEW_TASK together with CLEAR_TASK removes the
                                                        // existing activity stack, so back navigation cannot
                                                        // return to the signed-in screens.
                                                        intentNoUser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intentNoUser);
                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert).show();

                                            } catch (Exception e) {
                                                Log.e(TAG, " " + e.getMessage());
                                            }
                                        } else {
                                            // Any other HTTP error shows a generic message dialog.
                                            Constants.showDialog(context.getString(R.string.went_wrong), getActivity());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@EverythingIsNonNull Call<TeamRequestResponse> call, @EverythingIsNonNull Throwable t) {
                                    // Network failures only dismiss the loader; no message is
                                    // shown here.
                                    cancelDialog();
                                }
                            };

                            // The plain callback is wrapped in RetrofitCallback with the activity
                            // before the call is queued.
                            teamRequestCall.enqueue(new RetrofitCallback<TeamRequestResponse>(getActivity(), callback));

                        } catch (Exception e) {
                            cancelDialog();
                            Log.e(TAG, " " + e.getMessage());
                        }
                    } else {
                        // The notice variant with a try-again button; its text also selects what
                        // that button opens in progressDialog.
                        progressDialog(getActivity(), getString(R.string.internet_is_off), false);
                    }
                } else {
                    progressDialog(getActivity(), getString(R.string.gps_is_off), false);
                }
                break;
            case R.id.startTeamActionLayout:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.start_team));
                if (Constants.isGpsEnable(getActivity())) {
                    if (Constants.isConnected(getActivity())) {
                        // Starting a team makes no request here; after the GPS and connectivity
                        // checks it only switches to the driver list screen.
                        changeFragment.changeFragment(new DriverListFragment(), "DriverListFragment");
                    } else {
                        progressDialog(getActivity(), getString(R.string.internet_is_off), false);
                    }
                } else {
                    progressDialog(getActivity(), getString(R.string.gps_is_off), false);
                }
                break;
            case R.id.goOfflineActionLayout:
                // events
                ActivityStringInfo.firebaseAnalytics(getString(R.string.going_offline));
                // Read before the checks so that the same key is used to build the service below.
                String authKey = SharedPref.getStr("authKey");

                if (Constants.isGpsEnable(getActivity())) {
                    if (Constants.isConnected(getActivity())) {
                        try {
                            // The loading text reuses the same going-offline string that was
                            // logged as the analytics event.
                            progressDialog(getActivity(), getString(R.string.going_offline), true);
                            RestInterface requestInterface = ServiceGenerator.createService(RestInterface.class, authKey);

                            Call<BaseResponse> goOffline = requestInterface.goOffline();

                            retrofit2.Callback<BaseResponse> callback = new retrofit2.Callback<BaseResponse>() {
                                @Override
                                public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse>
                                        response) {

                                    cancelDialog();

                                    if (response.isSuccessful()) {
                                        BaseResponse baseResponse = response.body();

                                        // On success the screen returns to the go-online fragment
                                        // and then the background service is told to turn off.
                                        if (baseResponse.getSuccess()) {
                                            try {
                                                // changeFragment is null after onDetach or when the
                                                // host failed the cast in onAttach; the catch then
                                                // casts the stored context to HomeActivity and
                                                // replaces the container directly.
                                                changeFragment.changeFragment(new GoOnlineFragment(), "GoOnlineFragment");
                                            } catch (NullPointerException e) {
                                                ((HomeActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, new GoOnlineFragment()).commit();
                                            }

                                            try {
                                                // Same fallback pattern as above: a null
                                                // serviceStatus falls through to calling
                                                // HomeActivity directly with "off".
                                                serviceStatus.serviceOperation("off");
                                            } catch (NullPointerException e) {
                                                ((HomeActivity) context).serviceOperation("off");
                                            }
                                        } else {
                                            Constants.showDialog(baseResponse.getError(), getActivity());
                                        }
                                    } else {
                                        // A non-successful HTTP reply here is only logged; no
                                        // dialog is shown, but the loader was already dismissed
                                        // above.
                                        Log.e(TAG, "response is not successful");
                                    }
                                }

                                @Override
                                public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                                    cancelDialog();
                                }
                            };

                            goOffline.enqueue(new RetrofitCallback<BaseResponse>(getActivity(), callback));
                        } catch (Exception e) {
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
            case R.id.refresh:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.refresh));

                // Refresh uses the attached context instead of getActivity and hands the stored
                // first name to HomeActivity, which does the team-state check itself.
                if (Constants.isConnected(context)) {
                    if (Constants.isGpsEnable(context)) {
                        ((HomeActivity) context).checkTeamCurrent(SharedPref.getStr("firstName"));
                    } else {
                        progressDialog(context, getString(R.string.gps_is_off), false);
                    }
                } else {
                    progressDialog(context, getString(R.string.internet_is_off), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the full-screen loader. With hideTryAgainButton true it has no button. With
     * hideTryAgainButton false it is a notice with a try-again button.
     */
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {
        try {
            // The dialog is created once with the first context passed in and reused afterwards;
            // setContentView below rebuilds its views on each call, so the message and button
            // state are always fresh.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            // The loader can only be closed by code or by the try-again button, not by touching
            // outside it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);

            ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessageTv = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button tryAgain = (Button) dialog.findViewById(R.id.try_again_btn);

            if (hideTryAgainButton) {
                tryAgain.setVisibility(View.GONE);
            } else {
                tryAgain.setVisibility(View.VISIBLE);
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The button's action is chosen by comparing the message text, so callers
                        // must pass exactly the gps_is_off or internet_is_off string to get the
                        // settings screens; any other text just dismisses.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            // NEW_TASK lets the settings screen open as a separate task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }

            loadingMessageTv.setText(message);

            // Shown before the animations start, because the icons belong to the dialog's content
            // view.
            dialog.show();

            // Three separate animation instances, one per icon, so each icon's loop runs on its
            // own timing.
            final Animation scale = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation scale2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation scale3 = AnimationUtils.loadAnimation(context, R.anim.scale3);

            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting the animation when it ends makes the right icon pulse for as long
                    // as the dialog's views exist.
                    loadingIconRight.startAnimation(scale);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            loadingIconRight.startAnimation(scale);

            scale2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Same restart loop for the left icon.
                    loadingIconLeft.startAnimation(scale2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            loadingIconLeft.startAnimation(scale2);
            scale3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Same restart loop for the top icon.
                    loadingIconTop.startAnimation(scale3);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconTop.startAnimation(scale3);
        } catch (Exception e) {
            // Any failure while building or showing the loader is only logged, under the tag
            // "Constants" rather than TAG.
            Log.e("Constants", "" + e.getMessage());
        }
    }

    public void cancelDialog() {
        try {
            // Safe to call when no loader was ever created or it is already hidden; the dialog
            // object is kept for reuse by progressDialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any toast still showing so it does not stay on screen after the fragment stops.
        if (toast != null) {
            toast.cancel();
        }
    }
}

/*
 * Shows one driver's name, rating and photo, and lets the user ask to start a team with that
 * driver, marked primary or not by a switch. newInstance stores the Driver in the fragment
 * arguments. onCreateView reads it back and wires the views, and onActivityCreated fills them. A
 * tap on the start layout checks GPS and connectivity, shows a full-screen loading dialog and
 * posts the driver id through Retrofit. The reply closes the dialog and shows an alert whose OK
 * button returns the host to TeamActionsFragment. progressDialog and cancelDialog share one Dialog
 * field, and the host activity is expected to implement IChangeFragment.
 */
package com.quarato.partnership.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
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
import com.quarato.home.HomeActivity;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.partnership.model.Driver;
import com.quarato.partnership.model.DriverId;
import com.quarato.partnership.response.TeamRelegateResponse;
import com.quarato.signup.response.SignUpResponse;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Handles clicks on two views itself, the close label and the start-team layout, and tells them
 * apart by view id in onClick.
 */
public class SelectPartnerFragment extends Fragment implements View.OnClickListener {

    private TextView noOfStars, nameOfDriver, closeStartTeam;
    private SwitchCompat driverSwitch;
    private ImageView imageDriver;
    private Driver driver;
    /**
     * Created on the first progressDialog call and kept for the fragment's lifetime, so later
     * calls reuse the same Dialog; cancelDialog only dismisses it and never clears the field.
     */
    private Dialog dialog;
    /**
     * Set from the host in onAttach and cleared in onDetach, so the close click depends on the
     * fragment still being attached.
     */
    private IChangeFragment changeFragment;
    private ProgressBar progressBar;
    private FrameLayout startTeamFrameLayout;
    private final String TAG = "SelectPartnerFragment";
    /**
     * Kept from onAttach so the alert callbacks can cast it to HomeActivity when switching
     * fragments.
     */
    private Context context;

    /**
     * The "driver" key written here must match the key onCreateView reads; a fragment built
     * without these arguments gets null from getArguments and fails there.
     */
    public static SelectPartnerFragment newInstance(Driver driver) {
        SelectPartnerFragment fragment = new SelectPartnerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("driver", driver);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Stored before the cast below, so the context survives even when the host does not
            // implement IChangeFragment.
            this.context = context;
            // A host without IChangeFragment throws ClassCastException here; it is logged and
            // changeFragment stays null.
            changeFragment = (IChangeFragment) context;
        } catch (Exception exception) {
            Log.e(TAG, "" + exception.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.changeFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.select_partner, container, false);
        // Initialised here so the auth key can be read from SharedPref when the start request is
        // built in onClick.
        SharedPref.init(getActivity());
        driver = getArguments().getParcelable("driver");
        noOfStars = view.findViewById(R.id.noOfStars);
        nameOfDriver = view.findViewById(R.id.nameOfDriver);
        closeStartTeam = view.findViewById(R.id.closeStartTeam);
        driverSwitch = view.findViewById(R.id.driverSwitch);
        imageDriver = view.findViewById(R.id.imageDriver);
        startTeamFrameLayout = view.findViewById(R.id.startTeamFrameLayout);
        progressBar = view.findViewById(R.id.progressbarDriver);
        // Both click targets route to this fragment's onClick.
        startTeamFrameLayout.setOnClickListener(this);
        closeStartTeam.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (driver != null) {
            // Capitalises the first letter of the first and last name. An empty name makes
            // substring(0, 1) throw, and the catch below leaves the layout's name.
              try {
                // The second assignment below overwrites this full name with the shortened form.
                nameOfDriver.setText(driver.getName().substring(0, 1).toUpperCase() + driver.getName().substring(1) + " " + driver.getLastName().substring(0, 1).toUpperCase() + driver.getLastName().substring(1));
                String name = driver.getName().substring(0, 1).toUpperCase() + driver.getName().substring(1) + " " + driver.getLastName().substring(0, 1).toUpperCase() + driver.getLastName().substring(1);
                // Names longer than 12 characters are cut: "alexander johnson" becomes "Alexander
                // Johnson" (17 chars) and is shown as "Alexander Jo...", while "john smith" stays
                // "John Smith".
                if (name != null && name.length() > 12)
                    name = name.substring(0, 12) + "...";
                nameOfDriver.setText(name);
            } catch (Exception exception) {
                Log.e(TAG, " " + exception.getMessage());
            }
              // The rating is turned into text and parsed back so it can be shown with two
              // decimals, e.g. 4.5 becomes "4.50"; if the text does not parse as a double, the
              // catch keeps the raw text.
              String rating = driver.getRating() + "";
                try {
                    // String.format uses the device's default locale, so the decimal separator can
                    // be a comma.
                    rating = String.format("%.2f", Double.parseDouble(rating));
                } catch (Exception exception) {
                    Log.e(TAG, " " + exception.getMessage());
                }
              noOfStars.setText(rating);

            try {
                // With no URL, neither the progress bar nor the image is touched, so both keep
                // their layout defaults.
                if (driver.getProfilePicUrl() != null) {
                    try {
                        // The spinner shows only while Picasso loads; both callbacks hide it, and
                        // the placeholder shows until the photo or an error arrives.
                        progressBar.setVisibility(View.VISIBLE);
                        Picasso.get().load(driver.getProfilePicUrl())
                                .placeholder(R.drawable.profile_image)
                                .into(imageDriver, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                    } catch (Exception exception) {
                        Log.e(TAG, "" + exception.getMessage());
                    }
                }
            } catch (Exception exception) {
                Log.e(TAG, "" + exception.getMessage());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeStartTeam:
                // Goes back to the team actions screen through the host without sending anything.
                changeFragment.changeFragment(new TeamActionsFragment(), "TeamActionsFragment");
                break;
            case R.id.startTeamFrameLayout:
                // The analytics event is logged before the GPS and network checks, so every tap is
                // counted, even ones that send nothing.
                ActivityStringInfo.firebaseAnalytics(getString(R.string.start_team));


                // GPS is checked before connectivity; each failure shows the loading dialog with
                // its Try Again button, and the message passed in decides which settings screen
                // that button opens.
                if (Constants.isGpsEnable(getActivity()))
                {
                    if (Constants.isConnected(getActivity()))
                    {
                        try
                        {
                            // hideTryAgainButton = true hides the Try Again button, so this dialog
                            // only blocks the screen until cancelDialog runs.
                            progressDialog(getActivity(), getString(R.string.sending_request), true);
                            // Request body: the chosen driver's id and whether the switch marks
                            // them as primary.
                            DriverId startTeam = new DriverId();
                            startTeam.setDriverId(driver.getDriverId());
                            startTeam.setPrimary(driverSwitch.isChecked());
                            // The service is built with the auth key saved in SharedPref, and the
                            // request goes out only once call.enqueue runs below.
                            Call<SignUpResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).startTeam(startTeam);
                            retrofit2.Callback<SignUpResponse> callback = new retrofit2.Callback<SignUpResponse>() {
                                @Override
                                public void onResponse(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Response<SignUpResponse> response) {
                                    // The loading dialog closes before any branch, so it never
                                    // stays up behind the result alert.
                                    cancelDialog();
                                    if (response.isSuccessful()) {
                                        SignUpResponse startTeamResponse = response.body();
                                        // An HTTP success can still be a refusal; the body's
                                        // success flag picks between the server message and its
                                        // error text.
                                        if (startTeamResponse.getSuccess()) {
                                            try
                                            {
                                                // OK switches the host to TeamActionsFragment and
                                                // then sets Constants.TEAM, so code that teamFrag
                                                // runs synchronously still sees the previous value.
                                                new android.app.AlertDialog.Builder(getActivity()).setTitle("").setMessage(response.body().getMessage()).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        ((HomeActivity) context).teamFrag(new TeamActionsFragment(), "TeamActionsFragment");
                                                        Constants.TEAM = "request_sent";
                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                            } catch (Exception e) {
                                                Log.e("Constants", e.getMessage() + "");
                                            }
                                        } else {
                                            try {
                                                // On refusal OK also returns to TeamActionsFragment,
                                                // but Constants.TEAM keeps its earlier value.
                                                new android.app.AlertDialog.Builder(getActivity()).setTitle("").setMessage(startTeamResponse.getError()).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        ((HomeActivity) context).teamFrag(new TeamActionsFragment(), "TeamActionsFragment");
                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                            } catch (Exception e) {
                                                Log.e("Constants", e.getMessage() + "");

                                            }
                                        }
                                    } else {
                                        // A 401 sets Constants.SERVICE_NAME to "stop" and shows a
                                        // session-expired alert; its OK starts MainActivity with
                                        // NEW_TASK and CLEAR_TASK, which drops the current task's
                                        // activities.
                                        if (response.code() == 401) {
                                            Constants.SERVICE_NAME = "stop";
                                            // isAdded guards getString and getActivity, which need
                                            // the fragment to be attached when the reply arrives.
                                            if (isAdded()) new android.app.AlertDialog.Builder(getActivity()).setTitle("").setMessage(getString(R.string.session_expired)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        } else if (isAdded()) {
                                            // Any other HTTP error shows a generic message, and
                                            // only while the fragment is attached.
                                            Constants.showDialog(getString(R.string.went_wrong), getActivity());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Throwable t)
                                {
                                    // Network failure only closes the dialog; this callback shows
                                    // no message of its own.
                                    cancelDialog();
                                }
                            };
                            // The plain callback above is passed inside a RetrofitCallback built
                            // with the activity.
                            call.enqueue(new RetrofitCallback<SignUpResponse>(getActivity(), callback));
                        }
                        catch (Exception exception)
                        {
                            // An exception thrown before or during enqueue, such as a null driver,
                            // still closes the dialog opened above.
                            cancelDialog();
                            Log.e(TAG, " " + exception.getMessage());
                        }
                    }
                    else
                    {
                        // false keeps Try Again visible; the "internet is off" message later makes
                        // it open the general settings screen.
                        progressDialog(getActivity(), getString(R.string.internet_is_off), false);
                    }
                }
                else
                {
                    // The "GPS is off" message makes Try Again open the location settings screen.
                    progressDialog(getActivity(), getString(R.string.gps_is_off), false);
                }

                break;
        }

    }

    /**
     * Sends the relegate request with the stored auth key and only logs the outcome; no view
     * changes, and a non-2xx reply is not logged.
     */
    private void callRelegate() {
        Call<TeamRelegateResponse> relegateCall = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"))
                .relegateTeam();
        relegateCall.enqueue(new retrofit2.Callback<TeamRelegateResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<TeamRelegateResponse> call,
                                   @EverythingIsNonNull Response<TeamRelegateResponse> response) {
                if (response.isSuccessful()) {
                    TeamRelegateResponse teamRelegateResponse = response.body();
                    if (teamRelegateResponse.getSuccess()) {
                        Log.e(TAG, "success");
                    } else {
                        Log.e(TAG, "relegate response is not successful");
                    }
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<TeamRelegateResponse> call,
                                  @EverythingIsNonNull Throwable t) {
                Log.e(TAG, "relegate failure");
            }
        });

    }

    /*Method for loading dialog with message like internet is off or gps is off, also onclick functionality of Try Again button on loading dialog*/
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {
        try {
            // The context argument is used only when the Dialog is first created; later calls keep
            // that first context.
            if (dialog == null)
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            dialog.setCanceledOnTouchOutside(false);
            // The layout is inflated again on every call, so the views looked up below and the
            // listener set on the button are fresh each time.
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button button = (Button) dialog.findViewById(R.id.try_again_btn);

            if (hideTryAgainButton) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /*Checking if user wants to get the location settings*/
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // Only this settings intent carries FLAG_ACTIVITY_NEW_TASK.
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
            // The dialog is shown before the animations start, so the icons are already on screen
            // when they begin.
            dialog.show();

           /*Loading dialog animation*/
            Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each animation restarts itself when it ends, so all three icons loop on their own
            // animation resources for as long as the dialog is up.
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

        } catch (Exception exception) {
            // Any exception while building or showing the dialog is logged, and no dialog appears
            // for that call.
            Log.e("Constants", exception.getMessage() + "");
        }
    }

    /*Dismiss loading dialog*/
    public void cancelDialog() {
        try {
            // Does nothing if no dialog was ever created or it is already hidden, so both reply
            // callbacks and the catch in onClick can call it freely.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception exception) {
            Log.e(TAG, " " + exception.getMessage());
        }
    }
}

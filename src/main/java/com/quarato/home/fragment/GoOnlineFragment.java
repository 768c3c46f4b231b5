/*
 * Shows a greeting with a button that starts going online through the backend. onActivityCreated
 * fills the title from the "firstName" argument, or from the stored firstName when there are no
 * arguments, and loads the stored profile picture. A tap on goOnlineLayout logs an analytics event
 * and then needs location services and a connection before it shows the loading dialog and sends
 * the goOnline request with the authKey read in onCreateView. A successful reply opens
 * GoOnlineOtpActivity with the returned otpAuthKey, while an expired session returns to
 * MainActivity and other errors show a message. When location or the connection is off,
 * progressDialog shows a message whose try-again button opens the matching system settings.
 */
package com.quarato.home.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IServiceStatus;
import com.quarato.home.HomeActivity;
import com.quarato.home.activity.GoOnlineOtpActivity;
import com.quarato.signup.response.SignUpResponse;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class GoOnlineFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = GoOnlineFragment.class.getSimpleName();
    private LinearLayout goOnlineLayout;
    private TextView goOnlineTitle;
    private String firstName, authKey;
    private IServiceStatus serviceStatus;
    private Dialog dialog;
    /**
     * Holds the host from onAttach, and onClick and the dialogs use it in place of getActivity().
     * onDetach does not clear it.
     */
    private Context context;
    private ProgressBar progressBar;
    private ImageView driverImageGoOnline;


    /**
     * The name goes into the "firstName" argument, which onActivityCreated reads.
     */
    public static GoOnlineFragment newInstance(String name) {
        GoOnlineFragment fragment = new GoOnlineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("firstName", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_go_online, container, false);

        SharedPref.init(getActivity());
        // The key is read once per view creation and is used for every goOnline request this view
        // makes.
        authKey = SharedPref.getStr("authKey");

        goOnlineLayout = view.findViewById(R.id.goOnlineLayout);
        goOnlineLayout.setOnClickListener(GoOnlineFragment.this);

        goOnlineTitle = view.findViewById(R.id.goOnlineTitle);

        driverImageGoOnline = view.findViewById(R.id.driverImageGoOnline);
        progressBar = view.findViewById(R.id.progressbarGoOnline);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments, getArguments() returns null and getString throws, so the stored
        // firstName is used instead. GoOfflineFragment creates this fragment with new and no
        // arguments, so its swap takes this path. If arguments exist but lack the key, firstName
        // is null and no fallback happens.
        try {
            Bundle bundle = getArguments();
            firstName = bundle.getString("firstName");
        } catch (Exception e) {
            firstName = SharedPref.getStr("firstName");
        }

        try {
            HomeActivity.signOutQuarato.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

        // name stays empty when firstName is null or empty, because substring then throws and the
        // catch below skips the assignment, so the title still renders.
        String name = "";

        try {
            // Example: "alexandrovich" becomes "Alexandrovich" (13 characters) and is cut to
            // "Alexandrovic...", while "ann" becomes "Ann" and is kept whole.
            name = firstName.substring(0, 1).toUpperCase() + firstName.substring(1);
            if (name != null && name.length() > 12) {
                name = name.substring(0, 12) + "...";
            }
        } catch (Exception e) {
            Log.e(TAG, "first name substring exception " + e.getMessage());
        }

        // The formatted name fills the placeholder of the welcome string resource.
        goOnlineTitle.setText(getString(R.string.welcome, name));

        // The picture is loaded only when a "profileImage" value is stored. The placeholder
        // drawable shows until Picasso finishes, and the progress bar is hidden on success, on
        // error, and when starting the load throws.
        if (SharedPref.getStr("profileImage") != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(SharedPref.getStr("profileImage"))
                        .placeholder(R.drawable.profile_image)
                        .into(driverImageGoOnline, new Callback() {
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

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context is stored before the cast, so it is kept even when the host does not
            // implement IServiceStatus and the ClassCastException is logged.
            this.context = context;
            serviceStatus = (IServiceStatus) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        serviceStatus = null;
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.goOnlineLayout) {
            ActivityStringInfo.firebaseAnalytics(getString(R.string.going_online));
            // Location is checked before connectivity, so when both are off only the GPS-off
            // message appears.
            if (Constants.isGpsEnable(context)) {
                if (Constants.isConnected(context)) {
                    try {
                        // Unlike GoOfflineFragment, this leaves the layout clickable while the
                        // request is pending.
                        progressDialog(getActivity(), getString(R.string.going_online), true);
                        Call<SignUpResponse> goOnlineCall = ServiceGenerator.createService(RestInterface.class,
                                authKey).goOnline();

                        // As in GoOfflineFragment, RetrofitCallback receives the activity and the
                        // inner callback, and the inner callback holds the outcome handling below.
                        goOnlineCall.enqueue(new RetrofitCallback<SignUpResponse>(getActivity(), new retrofit2.Callback<SignUpResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<SignUpResponse> call,
                                                   @EverythingIsNonNull Response<SignUpResponse> response) {

                                // The loading dialog is closed first, so each outcome below starts
                                // from an idle screen.
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    SignUpResponse signUpResponse = response.body();

                                    // A 2xx reply with no body leaves the screen as it is, with no
                                    // message.
                                    if (signUpResponse != null) {
                                        if (signUpResponse.getSuccess()) {
                                            Intent goOnlineOtpActivity = new Intent(getActivity(), GoOnlineOtpActivity.class);
                                            // The otpAuthKey from the reply's data is passed on as
                                            // the "otpAuthKey" extra for the next step.
                                            goOnlineOtpActivity.putExtra("otpAuthKey", signUpResponse.getData().getOtpAuthKey());
                                            startActivity(goOnlineOtpActivity);

                                        } else {
                                            Constants.showDialog(signUpResponse.getError(), getActivity());
                                        }
                                    }
                                } else {
                                    // A 401 reply is treated as an expired session:
                                    // Constants.SERVICE_NAME becomes "stop" before the dialog is
                                    // shown.
                                    if (response.code() == 401) {
                                        Constants.SERVICE_NAME = "stop";
                                        try {
                                            // The dialog is built on the stored context, and any
                                            // exception while building or showing it is only
                                            // logged.
                                            new AlertDialog.Builder(context)
                                                    .setTitle("")
                                                    .setMessage(getString(R.string.session_expired))
                                                    .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                                                        Intent intent = new Intent(context, MainActivity.class);
                                                        // NEW_TASK together with CLEAR_TASK starts
                                                        // MainActivity in a fresh task, so Back cannot
                                                        // return to this screen.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                                        } catch (Exception e) {
                                            Log.e(TAG, " " + e.getMessage());
                                        }
                                    } else {
                                        // Any other non-2xx code gets the generic went_wrong
                                        // message.
                                        Constants.showDialog(getString(R.string.went_wrong), getActivity());
                                    }
                                }
                            }


                            @Override
                            public void onFailure(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Throwable t) {
                                // A network failure only closes the loading dialog and shows no
                                // message.
                                cancelDialog();
                            }
                        }));
                    } catch (Exception e) {
                        // An exception while building or enqueuing the call closes the dialog and
                        // is logged.
                        cancelDialog();
                        Log.e(TAG, " " + e.getMessage());
                    }
                } else {
                    // With no connection, no request is sent, and the message dialog's try-again
                    // button opens the system settings.
                    progressDialog(context, context.getString(R.string.internet_is_off), false);
                }
            } else {
                // With location off, no request is sent, and the try-again button opens the
                // location settings.
                progressDialog(context, context.getString(R.string.gps_is_off), false);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return MoveAnimation.create(MoveAnimation.UP, enter, 1000);
    }

    /**
     * One Dialog is reused across calls, with its content view set again each time.
     * hideTryAgainButton true means loading with no button, and false means a message with a
     * try-again button whose action depends on the message.
     */
    public void progressDialog(final Context context, final String message, final boolean hideTryAgainButton) {

        try {

            // The dialog is built with the context of the first call and then kept. Later calls
            // reuse it whatever context they pass, and setContentView replaces its views each
            // time.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button buttonTryAgain = (Button) dialog.findViewById(R.id.try_again_btn);


            if (hideTryAgainButton) {
                buttonTryAgain.setVisibility(View.GONE);

            } else {
                buttonTryAgain.setVisibility(View.VISIBLE);
                // The action is picked by comparing message with the gps_is_off and
                // internet_is_off strings, so only those exact texts open settings and any other
                // text just dismisses the dialog.
                buttonTryAgain.setOnClickListener(v -> {
                    if (message.equals(getString(R.string.gps_is_off))) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                        dialog.dismiss();
                    } else if (message.equals(getString(R.string.internet_is_off))) {

                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        // NEW_TASK is added only for the general settings screen; the location
                        // settings intent is started without it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        dialog.dismiss();

                    } else {
                        dialog.dismiss();
                    }

                });
            }

            loadingMessage.setText(message);

            dialog.show();
            // Three fresh animations are loaded on each call, one for each icon.
            final Animation animScale = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation animScale2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation animScale3 = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each listener restarts its own animation on its icon when it ends, which keeps the
            // three icons looping independently while the dialog is up.
            animScale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(animScale);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconRight.startAnimation(animScale);


            animScale2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(animScale2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconLeft.startAnimation(animScale2);


            animScale3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(animScale3);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconTop.startAnimation(animScale3);

        } catch (Exception e) {
            // Any failure while building the dialog is only logged, under the "Constants" tag.
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Does nothing when no dialog exists or it is hidden. An exception from dismiss is logged
     * rather than thrown, so every exit path can call it.
     */
    public void cancelDialog() {
        try {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

/*
 * Shows a greeting with a button that takes the user offline through the backend. A tap on
 * goOfflineLayout logs an analytics event and checks connectivity. It then disables the layout,
 * shows a full-screen loading dialog and sends the goOffline request with the authKey read from
 * SharedPref in onCreateView. A successful reply asks the host activity, reached through the
 * IChangeFragment and IServiceStatus casts made in onAttach, to swap in GoOnlineFragment and turn
 * the service off. An expired session leads back to MainActivity, other errors show a message
 * dialog, and the dialog field is shared by progressDialog and cancelDialog.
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
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.fragment_interface.IServiceStatus;
import com.quarato.signup.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class GoOfflineFragment extends Fragment implements View.OnClickListener {

    private final String TAG = GoOfflineFragment.class.getSimpleName();
    private LinearLayout goOfflineLayout;
    private TextView goOfflineTitle;
    private IChangeFragment changeFragInterface;
    private String authKey;
    private IServiceStatus serviceStatus;
    private Dialog dialog;

    /**
     * The name goes into the "firstName" argument, which onActivityCreated reads.
     */
    public static GoOfflineFragment newInstance(String name) {
        GoOfflineFragment fragment = new GoOfflineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("firstName", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_go_offline, container, false);

        SharedPref.init(getActivity());
        // The key is read once per view creation and is used for every goOffline request this view
        // makes.
        authKey = SharedPref.getStr("authKey");

        goOfflineLayout = view.findViewById(R.id.goOfflineLayout);
        // The fragment itself is the click listener, and onClick tells taps apart by view id.
        goOfflineLayout.setOnClickListener(GoOfflineFragment.this);

        goOfflineTitle = view.findViewById(R.id.goOfflineTitle);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        String firstName = bundle.getString("firstName");
        // Unlike ApplicationPendingFragment and GoOnlineFragment, this shows the name as passed,
        // without capitalising it or cutting it to 12 characters.
        goOfflineTitle.setText("Hey " + firstName + "\nwelcome back to \nQuarato.");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity has to implement both interfaces. If the IChangeFragment cast
            // fails, the ClassCastException is logged and neither field is set, so the null check
            // in onResponse skips the fragment swap.
            changeFragInterface = (IChangeFragment) context;
            serviceStatus = (IServiceStatus) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both fields are cleared so that a response arriving after detach does not call back into
        // an activity the fragment has left.
        changeFragInterface = null;
        serviceStatus = null;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.goOfflineLayout) {
            ActivityStringInfo.firebaseAnalytics(getString(R.string.going_offline));
            if (Constants.isConnected(getActivity())) {
                try {

                    // The layout is made unclickable while the request is pending, so repeated
                    // taps do not queue more goOffline calls. The response, failure and exception
                    // paths each make it clickable again.
                    goOfflineLayout.setClickable(false);

                    // hideTryAgainButton true shows the loading dialog without the try-again
                    // button.
                    progressDialog(getActivity(), "Going offline...", true);
                    // A new service is built on each tap, using the authKey read in onCreateView.
                    Call<BaseResponse> goOfflineCall = ServiceGenerator.createService(RestInterface.class,
                            authKey).goOffline();

                    // The inner Callback is handed to RetrofitCallback together with the activity,
                    // and the outcomes below are handled in that inner callback.
                    goOfflineCall.enqueue(new RetrofitCallback<BaseResponse>(getActivity(), new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<BaseResponse> call,
                                               @EverythingIsNonNull Response<BaseResponse> response) {

                            // The loading dialog is closed and the layout enabled before any
                            // branch runs, so each outcome starts from an idle screen.
                            cancelDialog();
                            goOfflineLayout.setClickable(true);

                            // isSuccessful covers HTTP 2xx codes. The body's own success flag then
                            // decides between switching fragments and showing the server's error
                            // text.
                            if (response.isSuccessful()) {
                                BaseResponse baseResponse = response.body();
                                if (baseResponse.getSuccess()) {
                                    // The fragment is swapped before the service is told to stop.
                                    // Both are null once the fragment has been detached.
                                    if (changeFragInterface != null) {
                                        changeFragInterface.changeFragment(new GoOnlineFragment(), "GoOnlineFragment");
                                        serviceStatus.serviceOperation("off");
                                    }
                                } else {
                                    Constants.showDialog(baseResponse.getError(), getActivity());
                                }
                            } else {
                                // HTTP 401 marks the session as expired: Constants.SERVICE_NAME is
                                // set to "stop" and a dialog offers a way back to MainActivity.
                                if (response.code() == 401) {
                                    Constants.SERVICE_NAME = "stop";

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                                    // NEW_TASK together with CLEAR_TASK removes every
                                                    // activity in the current task, so Back cannot
                                                    // return to the home screens.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                                } else {
                                    // Any other non-2xx code, such as 500, gets a generic message.
                                    Constants.showDialog("Something went wrong, try again later ", getActivity());
                                }
                            }

                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                            // A network failure restores the screen without showing any message.
                            cancelDialog();
                            goOfflineLayout.setClickable(true);
                        }
                    }));
                } catch (Exception e) {
                    // An exception while building or enqueuing the call is handled like a network
                    // failure, and is also logged.
                    cancelDialog();
                    goOfflineLayout.setClickable(true);
                    Log.e(TAG, " " + e.getMessage());
                }
            } else {
                    // With no connection, no request is sent and the layout stays clickable. The
                    // dialog shows the internet-off message with a try-again button that only
                    // dismisses it.
                    progressDialog(getActivity(), getString(R.string.internet_is_off), false);
                }
            }
        }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return MoveAnimation.create(MoveAnimation.UP, enter, 1000);
    }

    /**
     * One Dialog is reused across calls. The content view is set again on every call, so the views
     * looked up below are always the current ones. hideTryAgainButton true means loading with no
     * button, and false means a message with a try-again button.
     */
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {

        try {

            // The Dialog is built with the context of the first call and then kept, so later calls
            // reuse it whatever context they pass.
            if(dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            dialog.setCanceledOnTouchOutside(false);
            // Setting the content view again replaces the previous views, so the lookups below and
            // the listeners attached to them belong to this call.
            dialog.setContentView(R.layout.loading);
            ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button buttonTryAgain = (Button) dialog.findViewById(R.id.try_again_btn);


            if (hideTryAgainButton) {
                // With the button hidden, the dialog can be closed by cancelDialog or the Back
                // key, because touches outside it are ignored.
                buttonTryAgain.setVisibility(View.GONE);

            } else {
                buttonTryAgain.setVisibility(View.VISIBLE);
                buttonTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            loadingMessage.setText(message);

            dialog.show();
            // Each call loads three fresh Animation objects, one for each icon.
            final Animation animScale = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation animScale2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation animScale3 = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each listener restarts its own animation on the same icon when it ends, so the three
            // icons keep looping independently while the dialog is up.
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
            // Any failure while building the dialog is only logged, and the screen is left without
            // it.
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Does nothing when no dialog has been created or it is not showing, so any exit path can call
     * it.
     */
    public void cancelDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

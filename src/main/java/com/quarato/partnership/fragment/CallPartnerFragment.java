/*
 * Shows the logged-in driver next to another driver given through newInstance, with both photos, a
 * team message and a button to phone that driver; a primary fragment also offers going offline.
 * onCreateView reads the Driver and primary flag from the arguments, picks the layout, saves the
 * flag in SharedPref and, for primary, switches the ride service on through HomeActivity or starts
 * RideStatusService itself. onActivityCreated fills the images found in onCreateView. Going
 * offline sends a goOffline request behind a full-screen loading dialog and, on success, swaps in
 * GoOnlineFragment and switches the service off.
 */
package com.quarato.partnership.fragment;

import android.app.AlertDialog;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.quarato.home.fragment.GoOnlineFragment;
import com.quarato.partnership.model.Driver;
import com.quarato.service.RideStatusService;
import com.quarato.signup.response.BaseResponse;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class CallPartnerFragment extends Fragment implements View.OnClickListener {

    private FrameLayout callPartnerLayout, goOfflineLayout;
    /**
     * Set in onAttach and cast to HomeActivity inside the go-offline response; unlike the two
     * interfaces it is not cleared in onDetach.
     */
    private Context context;
    private ImageView loggedInDriverImage, otherDriverImage;
    private ProgressBar progressbarLoggedInDriver, progressbarOtherDriver;
    private Driver driver;
    /**
     * Country code and number joined with no separator, built from the Driver argument in
     * onCreateView and dialled from onClick.
     */
    private String phoneNumber;
    private IChangeFragment changeFragInterface;
    private TextView teamText;
    private final String TAG = "CallPartnerFragment";
    /**
     * Created on the first progressDialog call and reused afterwards; cancelDialog only dismisses
     * it.
     */
    private Dialog dialog;
    private IServiceStatus serviceStatus;
 
    /**
     * Both keys are read back in onCreateView; Driver has to be Parcelable for putParcelable.
     */
    public static CallPartnerFragment newInstance(Driver driver, boolean primary) {

        Bundle args = new Bundle();
        CallPartnerFragment fragment = new CallPartnerFragment();
        args.putParcelable("driver", driver);
        args.putBoolean("primary", primary);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, " oncreate ");
        SharedPref.init(getActivity());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The casts run in order, so a host that is not an IChangeFragment throws before
        // serviceStatus is set; either failure is only logged and leaves the field null.
        try {
            this.context = context;
            changeFragInterface = (IChangeFragment) context;
            serviceStatus = (IServiceStatus) context;
        }catch (Exception e){
            Log.e(TAG, ""+e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        changeFragInterface = null;
        serviceStatus = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments the flag stays false and the secondary layout is used, but the driver
        // lookup further down reads the arguments with no null check, so the fragment needs to
        // come from newInstance.
        boolean primary = false;
        View view = null;
        if(getArguments() != null)
        primary =  getArguments().getBoolean("primary");
        if(!primary) {
            view = inflater.inflate(R.layout.fragment_call_partner_secondary, container, false);
            // SERVICE_NAME is a shared static value: "stop" for a secondary driver, "RIDES" for a
            // primary one.
            Constants.SERVICE_NAME = "stop";
            SharedPref.putBool("primary", false);
        }else{
            view = inflater.inflate(R.layout.fragment_call_partner, container, false);
            Constants.SERVICE_NAME = "RIDES";

            try {
                SharedPref.putBool("primary", true);
                ((HomeActivity)getActivity()).serviceOperation("on");
            }catch (Exception e){
                Log.e(TAG, " "+e.getMessage());
                try{
                    // Start the ride status service directly when the host activity can't do it
                    if(SharedPref.hasKey("primary") && SharedPref.getBool("primary") && !SharedPref.getBool("onService")){
                        Intent serviceIntent = new Intent(getActivity(), RideStatusService.class);
                        serviceIntent.putExtra("inputExtra", getActivity().getString(R.string.foregorund_service_message));
                        ContextCompat.startForegroundService(getActivity(), serviceIntent);

                    }
                }catch (Exception exception){
                    Log.e(TAG, " "+exception.getMessage());
                }
            }

        }

        // Both layouts have to define these ids; in the secondary layout goOfflineLayout exists
        // but is hidden below, so only calling the other driver is offered.
        callPartnerLayout = view.findViewById(R.id.callPartnerLayout);
        goOfflineLayout = view.findViewById(R.id.goOfflineLayout);

        teamText = view.findViewById(R.id.teamText);

        loggedInDriverImage = view.findViewById(R.id.loggedInDriverImage);
        otherDriverImage = view.findViewById(R.id.otherDriverImage);

        progressbarLoggedInDriver = view.findViewById(R.id.progressbarLoggedInDriver);
        progressbarOtherDriver = view.findViewById(R.id.progressbarOtherDriver);

        if(!primary)
        goOfflineLayout.setVisibility(View.GONE);

        callPartnerLayout.setOnClickListener(this);
        goOfflineLayout.setOnClickListener(this);

        driver = getArguments().getParcelable("driver");
        // For example a country code "1" and number "5550100" give "15550100".
        phoneNumber = driver.getCountryCode()+driver.getPhoneNumber();
        
        SharedPref.init(getActivity());
        
        // Same shaping as the adapter: capitalise the first letter and cut to 12 characters plus
        // "...". An empty name is shown as it is.
        String userName = SharedPref.getStr("firstName");
        if(userName != null && !userName.isEmpty()){
            userName = userName.substring(0, 1).toUpperCase() + userName.substring(1);

            if(userName.length() > 12){
                userName = userName.substring(0, 12)+"...";
            }
        }
        String driverName = driver.getName();
        if(driverName != null && !driverName.isEmpty()){
            driverName = driverName.substring(0, 1).toUpperCase() + driverName.substring(1);

            if(driverName.length() > 12){
                driverName = driverName.substring(0, 12)+"...";
            }
        }

        // Both strings are formatted with the user's name as the first argument and the other
        // driver's name as the second.
        if(primary)
        teamText.setText(getString(R.string.happy_pikaping, userName, driverName));
        else
        teamText.setText(getString(R.string.you_are_team, userName, driverName));


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // signOutQuarato is a static view on HomeActivity and is hidden on this screen; the
            // requested-rides pager shows it again. If it is unavailable, that is only logged.
            HomeActivity.signOutQuarato.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, " "+e.getMessage());
        }

        // onActivityCreated runs after onCreateView, so the image views are already found. The
        // stored "profileImage" path is loaded with the default image as placeholder; if Picasso
        // rejects the path, the exception is only logged.
        try {
            Picasso.get()
                    .load(SharedPref.getStr("profileImage"))
                    .placeholder(R.drawable.profile_image)
                    .into(loggedInDriverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }catch (Exception e){
            Log.e(TAG, ""+e.getMessage());
        }

        // The other driver's photo comes from the Driver argument; the empty callbacks mean a
        // failed load gets no further handling.
        try {
            Picasso.get()
                    .load(driver.getProfilePicUrl())
                    .placeholder(R.drawable.profile_image)
                    .into(otherDriverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }catch (Exception e){
            Log.e(TAG, ""+e.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.callPartnerLayout:
            ActivityStringInfo.call(getActivity(), phoneNumber);
            break;
            case R.id.goOfflineLayout:
                SharedPref.init(getActivity());
                // The stored auth key is handed to ServiceGenerator with the request and is read
                // fresh on each tap.
                String authKey = SharedPref.getStr("authKey");

                // Offline, the same dialog is shown with the internet_is_off message and a visible
                // try-again button, which then opens the system settings.
                if (Constants.isConnected(getActivity())) {
                    try {
                        // The loading dialog opens before the request and every outcome closes it:
                        // onResponse and onFailure call cancelDialog first, as does the catch when
                        // building or enqueuing throws.
                        progressDialog(getActivity(), getString(R.string.going_offline), true);
                        Call<BaseResponse> call = ServiceGenerator.createService(RestInterface.class
                                , authKey)
                                .goOffline();
                        call.enqueue(new RetrofitCallback<>(getActivity(), new retrofit2.Callback<BaseResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    BaseResponse baseResponse = response.body();
                                    // On success the fragment is replaced through
                                    // HomeActivity.changeFragment, or directly with
                                    // commitAllowingStateLoss if that throws; the latter commits
                                    // even after state is saved, at the risk of losing the change
                                    // on restore.
                                    if (baseResponse.getSuccess()) {
                                        try {
                                            ((HomeActivity) context).changeFragment(new GoOnlineFragment(), "GoOnlineFragment");
                                        }catch (Exception e){
                                            try {
                                                ((HomeActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, new GoOnlineFragment()).commitAllowingStateLoss();
                                            }catch (Exception ex){
                                                Log.e(TAG, " "+ex.getMessage());
                                            }
                                        }
                                        ((HomeActivity) context).setFragmentName("GoOnlineFragment");

                                        ((HomeActivity)context).serviceOperation("off");

                                    }else Constants.showDialog(baseResponse.getError(), getActivity());
                                }
                                else if(response.code() == 401){
                                    Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                                                    //clears activity stack
                                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK                                                             | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(mainIntent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }catch (Exception e){
                                    Log.e(TAG, " "+e.getMessage());
                                }
                            } else if (isAdded())
                                Constants.showDialog(getString(R.string.went_wrong), getActivity());
                        }

                            @Override
                            public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                                // A network failure only closes the dialog; no message is shown.
                                cancelDialog();
                            }
                        }));
                    } catch (Exception e) {
                        cancelDialog();
                        Log.e(TAG, " "+e.getMessage());
                    }
                } else
                    progressDialog(getActivity(), getString(R.string.internet_is_off), false);

                break;
        }
    }

    /**
     * Reuses a single full-screen Dialog across calls. The content view is set again each time, so
     * views and listeners are re-bound to the new message. hideTryAgainButton true hides the
     * try-again button.
     */
    public void progressDialog(Context ctx, String msg, boolean hideTryAgainButton) {
        try {
            // The Dialog is bound to the ctx of the first call; later calls reuse it even with a
            // different ctx, while the animations below are loaded from each call's ctx.
            if (dialog == null)
                dialog = new Dialog(
                        ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            // Touches outside do not close it; the back key still can, since setCancelable is left
            // at its default.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);

            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            final Button try_again_btn = dialog.findViewById(R.id.try_again_btn);

            if (hideTryAgainButton)
                try_again_btn.setVisibility(View.GONE);
            else {
                try_again_btn.setVisibility(View.VISIBLE);

                try_again_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action follows the message text: gps_is_off opens location settings,
                        // internet_is_off opens the main settings screen, any other message just
                        // closes the dialog. For example the offline branch of onClick passes
                        // internet_is_off with the button shown, so a tap opens settings and
                        // dismisses.
                        if (msg.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (msg.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        } else
                            dialog.dismiss();
                    }
                });
            }

            loadingMessage.setText(msg);
            dialog.show();

            final Animation driverAnimation = AnimationUtils.loadAnimation(ctx, R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(ctx, R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(ctx, R.anim.scale3);

            // Each listener restarts its own animation when it ends, so the three icons loop
            // independently without a repeat count.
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
            Log.e("Constants", ""+e.getMessage());
        }

    }

    public void cancelDialog() {
        try {
            // Does nothing if no dialog was ever created or it is already hidden; the instance is
            // kept so the next progressDialog reuses it.
            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, " "+e.getMessage());
        }
    }
}

/*
 * Lets the user confirm a code for a phone change, using the OTP auth key and Login object taken
 * from the launching intent. Verify checks that the field is not empty and that the device is
 * online, then posts the typed code with the key through the pre-login service. While it waits it
 * shows this activity's own full-screen loading dialog, held in the dialog field that
 * progressDialog creates and cancelDialog closes. Resend posts only the key and uses the separate
 * loading dialog in Constants. A 401 from either call sets Constants.SERVICE_NAME to "stop" and
 * offers a restart at MainActivity in a fresh task.
 */
package com.quarato.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.home.HomeActivity;
import com.quarato.login.model.Login;
import com.quarato.signup.model.VerifyOtp;
import com.quarato.signup.response.BaseResponse;
import com.quarato.signup.response.OtpAuthKey;
import com.quarato.signup.response.VerifyOtpResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Handles clicks on its three views itself, through the single onClick switch that listeners
 * registers.
 */
public class EditPhoneOtpActivity extends AppCompatActivity implements View.OnClickListener{

    private final String          TAG = "EditPhoneOtpActivity";
    private TextView           toolbar_title;
    private ImageView           backIcon;
    private Button                verifyOtp;
    private EditText                otpEdit;
    private TextView             resendOtp;

    // data
    private String               otpAuthKey;
    /**
     * Filled from the "loginObj" parcelable extra and passed to Constants.printObject in onCreate;
     * nothing else in this class reads it.
     */
    private Login                      login;
    /**
     * Stays null until the first progressDialog call, then is kept and reused for the life of the
     * activity; cancelDialog only dismisses it and never clears the reference.
     */
    private Dialog                  dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_otp);

        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with an extras bundle or onCreate throws here. The key read here is sent by both
        // the verify and the resend request.
        otpAuthKey =   getIntent().getExtras().getString("otpAuthKey");
        login      =   getIntent().getParcelableExtra("loginObj");
        Constants.printObject(login);
        // initialize must run before listeners, because listeners calls methods on the view fields
        // that initialize fills; in the other order they are still null and onCreate throws
        // NullPointerException.
        initialize();
        listeners();
    }

    private void listeners() {
        backIcon.setOnClickListener(this);
        verifyOtp.setOnClickListener(this);
        resendOtp.setOnClickListener(this);
    }

    private void initialize() {
        SharedPref.init(EditPhoneOtpActivity.this);

        toolbar_title = findViewById(R.id.toolbar_title);
        backIcon      = findViewById(R.id.backIcon);
        verifyOtp     = findViewById(R.id.verifyOtp);
        otpEdit       = findViewById(R.id.otpEdit);
        resendOtp     = findViewById(R.id.resendOtp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume rather than onCreate, so the title is applied again each time the
        // activity comes back to the foreground.
        toolbar_title.setText(getString(R.string.edit));
    }

    @Override
    public void onClick(View v) {

        // Only backIcon, verifyOtp and resendOtp are registered with this listener, so any other
        // id falls through the switch and nothing happens.
        switch (v.getId()){
            case R.id.backIcon:
                onBackPressed();
                break;

            case R.id.verifyOtp:
                // validate has already put an error on the field, so returning here sends no
                // request and shows no dialog.
                if (!validate()) {
                    return;
                }

                // When offline no request is made; the else branch reuses the loading dialog with
                // the try-again button, which opens system settings.
                if(Constants.isConnected(EditPhoneOtpActivity.this)){

                    // The code is sent as typed, without the trim that validate applies, so an
                    // entry of " 1234" passes validation and is posted with its leading space.
                    VerifyOtp verifyOtp =  prepareData();
                    RestInterface verifyOtpApi = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
                    // The loading dialog goes up before enqueue, and both callbacks call
                    // cancelDialog first, so it is closed on every outcome.
                    progressDialog(EditPhoneOtpActivity.this, getString(R.string.verifying_otp),true);
                    Call<VerifyOtpResponse> verifyOtpCall = verifyOtpApi.verifyOtp(verifyOtp);
                    verifyOtpCall.enqueue(new RetrofitCallback<>(EditPhoneOtpActivity.this, new Callback<VerifyOtpResponse>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<VerifyOtpResponse> call, @EverythingIsNonNull Response<VerifyOtpResponse> response) {
                            // Closed before any result dialog is shown, so the full-screen loading
                            // dialog does not cover the message.
                            cancelDialog();
                            if(response.isSuccessful()) {
                                VerifyOtpResponse verifyOtpResponse = response.body();

                                // The success flag chooses the outcome. If it is true, showDialog
                                // sends the user on to HomeActivity once they confirm. If it is
                                // false, the server's error is shown and the screen stays, so a
                                // corrected code can be entered.
                                if (verifyOtpResponse.getSuccess()) {
                                    showDialog(verifyOtpResponse.getMessage());

                                } else {
                                    Constants.showDialog(verifyOtpResponse.getError(), EditPhoneOtpActivity.this);
                                }
                            } else {
                                if (response.code() == 401){
                                    Constants.SERVICE_NAME = "stop";
                                    // Any exception from building or showing the alert is only
                                    // logged, so the network callback itself never throws.
                                    try{
                                        new AlertDialog.Builder(EditPhoneOtpActivity.this)
                                                .setTitle("")
                                                .setMessage(getString(R.string.session_expired))
                                                .setPositiveButton(getString(R.string.ok), new  DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton){

                                                        Intent intent = new Intent(EditPhoneOtpActivity.this, MainActivity.class);
                                                        // CLEAR_TASK together with NEW_TASK makes
                                                        // MainActivity the root of a fresh task and removes
                                                        // every activity of the old one, so Back cannot
                                                        // return to this screen.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }catch(Exception e){
                                        Log.e(TAG, " "+ e.getMessage());
                                    }
                                } else {
                                    response.code();
                                    Constants.showDialog(getString(R.string.went_wrong), EditPhoneOtpActivity.this);
                                    ResponseBody errorBody = response.errorBody();
                                    Log.e(TAG, "errorbody " + errorBody.toString());
                                }

                            }
                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<VerifyOtpResponse> call, @EverythingIsNonNull Throwable t) {
                            // A network failure closes the progress dialog and shows went_wrong.
                            cancelDialog();
                            Constants.showDialog(getString(R.string.went_wrong), EditPhoneOtpActivity.this);
                        }
                    }));

                } else {
                    // The message is exactly internet_is_off, so the try-again button set up in
                    // progressDialog opens Settings.ACTION_SETTINGS.
                    progressDialog(EditPhoneOtpActivity.this, getString(R.string.internet_is_off), false);
                }

                break;

            case R.id.resendOtp:
                // Resend needs no input from the field, so it runs with no validation and no
                // connectivity check; the body carries only the auth key from the intent.
                OtpAuthKey otpAuthKeyObj = new OtpAuthKey();
                otpAuthKeyObj.setOtpAuthKey(otpAuthKey);
                RestInterface getOtpApi = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
                Call<BaseResponse> getOtpCall = getOtpApi.resendOtp(otpAuthKeyObj);
                // Uses the Constants loading dialog, not this activity's dialog field, so both
                // callbacks close it with Constants.cancelDialog; calling this.cancelDialog would
                // leave it open.
                Constants.progressDialog(EditPhoneOtpActivity.this, getString(R.string.resendingOtp));
                getOtpCall.enqueue(new RetrofitCallback<>(EditPhoneOtpActivity.this, new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                        Constants.cancelDialog();
                        Log.e(TAG, "onResponse");
                        if(response.isSuccessful()){
                            BaseResponse baseResponse = response.body();
                            Constants.printObject(baseResponse);
                            // A successful resend only shows the server's message, and the user
                            // stays on this screen to type the new code.
                            if(baseResponse.getSuccess()){
                                Log.e(TAG, "success");
                                Constants.showDialog(baseResponse.getMessage(), EditPhoneOtpActivity.this);
                            } else {
                                Constants.showDialog(baseResponse.getError(), EditPhoneOtpActivity.this);
                            }
                        } else {
                            if (response.code() == 401){
                                // Handles a 401 the same way as the verify call: it sets the stop
                                // flag and offers a restart at MainActivity in a cleared task.
                                Constants.SERVICE_NAME = "stop";
                                try{
                                    new AlertDialog.Builder(EditPhoneOtpActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new  DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton){

                                                    Intent intent = new Intent(EditPhoneOtpActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }catch(Exception e){
                                    Log.e(TAG, " "+ e.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), EditPhoneOtpActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                        // A failed resend only closes the loading dialog and shows no message,
                        // unlike verify, which shows went_wrong.
                        Constants.cancelDialog();
                    }
                }));
                break;
        }
    }

    /**
     * Shows the verify success message. Its OK button starts HomeActivity as the root of a new
     * task and finishes this activity, so the OTP flow cannot be reached again with Back.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder;
        // Uses the Material alert theme on API 21 and above, and the default dialog theme below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(EditPhoneOtpActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(EditPhoneOtpActivity.this);
        }

        try{
            builder.setTitle("")
                    .setMessage(message )
                    .setPositiveButton(getString(R.string.ok), new  DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            Intent i = new Intent(EditPhoneOtpActivity.this, HomeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }catch(Exception e){
            Log.e(TAG, " "+ e.getMessage());
        }
    }

    /**
     * Builds the verify request body from the current field text and the auth key read from the
     * intent in onCreate.
     */
    private VerifyOtp prepareData() {
        VerifyOtp verifyOtp = new VerifyOtp();
        verifyOtp.setOtp(otpEdit.getText().toString());
        verifyOtp.setOtpAuthKey(otpAuthKey);
        return verifyOtp;
    }

    /**
     * Checks only that the trimmed text is not empty; any non-blank entry passes, whatever its
     * length or characters. Clearing the error on success removes a message left over from an
     * earlier empty attempt.
     */
    private boolean  validate() {
        boolean valid = true;
        String otp = otpEdit.getText().toString().trim();

        if (otp.isEmpty()) {
            otpEdit.setError(getString(R.string.enter_otp));
            valid = false;
        } else {
            otpEdit.setError(null);
        }

        return valid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the slide animation replaces the default one for
        // the closing transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * One Dialog is reused per activity. hideTryAgainButton true shows plain loading; false shows a
     * try-again button. The content view is reset on every call, so the button and icons are bound
     * to fresh views each time.
     */
    public void progressDialog(final Context context, final String message, boolean hideTryAgainButton) {

        try {

            // The context is used only when the dialog is first created; later calls reuse that
            // dialog, whatever context they pass.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            // Touches outside do not close the dialog, but cancelable is left at its default, so
            // the Back key can still dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);

            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button try_again_btn = (Button) dialog.findViewById(R.id.try_again_btn);

            if(hideTryAgainButton) {
                try_again_btn.setVisibility(View.GONE);
            } else {
                try_again_btn.setVisibility(View.VISIBLE);

                try_again_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The try-again action is chosen by comparing the message with localized
                        // strings. gps_is_off opens location settings, internet_is_off opens
                        // general settings with NEW_TASK, and any other message only dismisses the
                        // dialog.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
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
            dialog.show();

            // There is one scale animation per icon. Each listener restarts its own animation in
            // onAnimationEnd, so every icon keeps cycling for as long as the dialog stays up.
            final Animation amFadeRight = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation amFadeLeft = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation amFadeTop = AnimationUtils.loadAnimation(context, R.anim.scale3);

            amFadeRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting the same Animation on the same view at its end is what makes this
                    // icon loop.
                    loadingIconRight.startAnimation(amFadeRight);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            loadingIconRight.startAnimation(amFadeRight);

            amFadeLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(amFadeLeft);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconLeft.startAnimation(amFadeLeft);

            amFadeTop.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(amFadeTop);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconTop.startAnimation(amFadeTop);

        } catch (Exception e) {
            // Failures here are logged under the tag "Constants", not TAG, so look for them under
            // that tag.
            Log.e("Constants", "" + e.getMessage());
        }

    }

    /**
     * Does nothing when progressDialog has never been called or the dialog is already hidden. The
     * dialog object is kept afterwards for the next progressDialog call.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }catch(Exception e){
            Log.e(TAG, " "+ e.getMessage());
        }
    }
}

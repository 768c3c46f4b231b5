/*
 * Second signup step, where the user enters a one-time code tied to the key passed in the
 * launching intent's "otpAuthKey" extra. Tapping verify rejects blank input, checks connectivity,
 * shows a full-screen loading dialog and posts the code with the key through a service that needs
 * no login. On success it stores the returned key under "authKey" in SharedPref and opens
 * ProvideInfoActivity. Resend posts the same key again and shows the server's message or error.
 * One Dialog field is shared between progressDialog and cancelDialog; when the device is offline
 * it shows a retry button that opens settings.
 */
package com.quarato.signup.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.signup.model.VerifyOtp;
import com.quarato.signup.response.BaseResponse;
import com.quarato.signup.response.OtpAuthKey;
import com.quarato.signup.response.VerifyOtpResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OTPActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = OTPActivity.class.getSimpleName();
    private Button verifyOtp;
    private TextView toolbar_title, resendOtp;
    private ImageView backIcon;
    private EditText otpEdit;
    /**
     * Created on the first progressDialog call and reused for every later loading or offline
     * message; cancelDialog dismisses this same instance.
     */
    private Dialog dialog;
    /**
     * Read once in onCreate and sent unchanged in both the resend and the verify request; it stays
     * null if the intent did not supply it.
     */
    private String otpAuthKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        try {
            // If the intent has no extras, the exception this chain throws is caught and logged,
            // and otpAuthKey stays null.
            otpAuthKey = getIntent().getExtras().getString("otpAuthKey");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // initialize must run before listeners, because listeners calls setOnClickListener on the
        // views that initialize looks up.
        initialize();
        listeners();
    }

    private void listeners() {
        backIcon.setOnClickListener(this);
        verifyOtp.setOnClickListener(this);
        resendOtp.setOnClickListener(this);
    }

    private void initialize() {
        // Runs before the verify callback can call SharedPref.putStr.
        SharedPref.init(this);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        verifyOtp = (Button) findViewById(R.id.verifyOtp);
        otpEdit = (EditText) findViewById(R.id.otpEdit);
        resendOtp = (TextView) findViewById(R.id.resendOtp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not just in onCreate, so the title is applied again each time the
        // screen returns to the foreground.
        toolbar_title.setText(getString(R.string.signup2));
    }

    @Override
    public void onClick(View view) {
        // The three ids handled here are exactly the views registered in listeners.
        switch (view.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.resendOtp:
                // When offline, no request is made; the offline variant of the loading dialog is
                // shown instead.
                if (Constants.isConnected(this)) {
                    // Passing true hides the try-again button while the request is in flight.
                    progressDialog(this, getString(R.string.resendingOtp), true);
                    OtpAuthKey otpAuthKeyModel = new OtpAuthKey();
                    otpAuthKeyModel.setOtpAuthKey(otpAuthKey);
                    RestInterface service = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
                    service.resendOtp(otpAuthKeyModel).enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            try {
                                // The loading dialog is dismissed before any message is shown, on
                                // both the success and error paths.
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    BaseResponse resendOtpResponse = response.body();
                                    // success true shows the server's message, false shows its
                                    // error text, and a non-2xx status falls through to the
                                    // generic "went wrong" string.
                                    if (resendOtpResponse.getSuccess()) {
                                        Constants.showDialog(resendOtpResponse.getMessage(), OTPActivity.this);
                                    } else {
                                        Constants.showDialog(resendOtpResponse.getError(), OTPActivity.this);
                                    }
                                } else {
                                    Constants.showDialog(getString(R.string.went_wrong), OTPActivity.this);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                            // On a network failure the resend path only dismisses the dialog and
                            // shows no message, unlike the verify path below.
                            cancelDialog();
                        }
                    });
                } else {
                    // false makes the try-again button visible; its handler matches this exact
                    // message to open the device settings.
                    progressDialog(this, getString(R.string.internet_is_off), false);
                }
                break;
            case R.id.verifyOtp:
                // Empty or whitespace-only input stops here, with the error set on the field by
                // validate.
                if (!validate()) {
                    return;
                }
                if (Constants.isConnected(this)) {
                    progressDialog(this, getString(R.string.verifying_otp), true);
                    VerifyOtp verifyOtp = prepareData();
                    RestInterface restInterface = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
                    restInterface.verifyOtp(verifyOtp).enqueue(new Callback<VerifyOtpResponse>() {
                        @Override
                        public void onResponse(Call<VerifyOtpResponse> call, Response<VerifyOtpResponse> response) {
                            // Placed outside the try so the dialog is dismissed even if handling
                            // the body throws.
                            cancelDialog();
                            try {
                                if (response.isSuccessful()) {
                                    VerifyOtpResponse verifyOtpResponse = response.body();
                                    if (verifyOtpResponse.getSuccess()) {
                                        // ProvideInfoActivity reads this value back with
                                        // SharedPref.getStr("authKey") to build its authenticated
                                        // service.
                                        SharedPref.putStr("authKey", verifyOtpResponse.getAuthKey().getAuthKey());
                                        Intent intent = new Intent(OTPActivity.this, ProvideInfoActivity.class);
                                        // This activity is not finished, so pressing back from
                                        // ProvideInfoActivity returns to it.
                                        startActivity(intent);
                                    } else {
                                        try {
                                            Constants.showDialog(verifyOtpResponse.getError(), OTPActivity.this);
                                        } catch (Exception e) {
                                            Log.e(TAG, "" + e.getMessage());
                                        }
                                    }
                                } else {
                                    int responseCode = response.code();
                                    ResponseBody errorBody = response.errorBody();
                                    Log.e(TAG, "errorbody " + errorBody.toString());
                                    Constants.showDialog(getString(R.string.went_wrong), OTPActivity.this);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<VerifyOtpResponse> call, Throwable t) {
                            cancelDialog();
                            // A transport failure during verify shows the generic error message to
                            // the user.
                            Constants.showDialog(getString(R.string.went_wrong), OTPActivity.this);

                        }
                    });
                } else {
                    progressDialog(this, getString(R.string.internet_is_off), false);
                }
                break;
        }
    }

    /**
     * Pairs the code exactly as typed (untrimmed) with the key from the intent; validate trims
     * only to test for emptiness, so " 1234 " is sent with its spaces.
     */
    private VerifyOtp prepareData() {
        VerifyOtp verifyOtp = new VerifyOtp();
        verifyOtp.setOtp(otpEdit.getText().toString());
        verifyOtp.setOtpAuthKey(otpAuthKey);
        return verifyOtp;
    }

    private boolean validate() {
        // "   " fails this check, while " 1234 " passes.
        if (otpEdit.getText().toString().trim().isEmpty()) {
            otpEdit.setError(getString(R.string.enter_otp));
            return false;
        } else {
            otpEdit.setError(null);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with the app's left-to-right and right-to-left
        // animations.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Shows a full-screen loading dialog with a message and three pulsing icons. The content view
     * is set again on each call, so views and listeners are fresh even though the Dialog is
     * reused. Callers pass true while a request is pending and false for the offline message.
     */
    public void progressDialog(Context activity, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            // The user cannot dismiss it by touching outside; only cancelDialog or the retry
            // button closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button retryBtn = (Button) dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                retryBtn.setVisibility(View.GONE);
            } else {
                retryBtn.setVisibility(View.VISIBLE);
                retryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action is chosen by comparing the message text with string
                        // resources: gps_is_off opens location settings, internet_is_off opens
                        // general settings, and anything else just closes the dialog.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent goToNetworkSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            // Starts the settings screen as a new task.
                            goToNetworkSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(goToNetworkSettings);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
            loadingMessage.setText(message);
            dialog.show();
            // load the animation
            final Animation driverAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(activity,
                    R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(activity,
                    R.anim.scale3);
            // Each animation restarts itself in onAnimationEnd, so every icon pulses until the
            // dialog is dismissed. Because the three icons use separate animations, they loop
            // independently.
            driverAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(driverAnimation);
                }
            });
            // start the animation
            loadingIconRight.startAnimation(driverAnimation);

            secondAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(secondAnim);

                }
            });
            // start the animation
            loadingIconLeft.startAnimation(secondAnim);

            thirdAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(thirdAnim);
                }
            });
            // start the animation
            loadingIconTop.startAnimation(thirdAnim);
        } catch (Exception e) {
            // Errors here are logged under the tag "Constants" rather than TAG.
            Log.e("Constants", e.getMessage());
        }
    }

    /**
     * Does nothing when progressDialog has never run, because dialog is still null.
     */
    public void cancelDialog() {
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

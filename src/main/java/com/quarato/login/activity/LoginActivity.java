/*
 * Runs a two-step phone sign-in on one screen, and the visibility of phoneLayout and otpLayout is
 * the only record of which step is active. Every click goes through onClick, which checks input
 * and connectivity and then calls login, verify or resend. Each of these posts one Retrofit
 * request built with createServiceBeforeLogin and wraps its callback in RetrofitCallback. The
 * otpAuthKey field links the steps: login writes it, and verify and resend send it back, so those
 * two only make sense after a successful login. A progress dialog opens before each request and
 * closes in both of its callbacks.
 */
package com.quarato.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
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
import com.quarato.signup.response.SignUpResponse;
import com.quarato.signup.response.VerifyOtpResponse;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Login of a registered driver in two steps on one screen: country code and phone are posted to
 * login, then the code sent by SMS is verified against the returned otpAuthKey. The authKey is
 * stored and HomeActivity opens in a new task.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "LoginActivity";
    private ImageView backIcon;
    private TextView toolbar_title, resendOtp;
    private LinearLayout phoneLayout, otpLayout;
    private Spinner countryCodeSpinner;
    private EditText phoneNumber, otpEdit;
    private Button loginButton, verifyOtp;
    /**
     * Stays null until the first successful login. A later successful login replaces it, and
     * verify and resend always send the latest value.
     */
    private String otpAuthKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs on each creation, before verify's callback calls SharedPref.putStr.
        SharedPref.init(this);
        backIcon = findViewById(R.id.backIcon);
        toolbar_title = findViewById(R.id.toolbar_title);
        phoneLayout = findViewById(R.id.phoneLayout);
        otpLayout = findViewById(R.id.otpLayout);
        countryCodeSpinner = findViewById(R.id.countryCodeSpinner);
        phoneNumber = findViewById(R.id.phoneNumber);
        loginButton = findViewById(R.id.loginButton);
        otpEdit = findViewById(R.id.otpEdit);
        verifyOtp = findViewById(R.id.verifyOtp);
        resendOtp = findViewById(R.id.resendOtp);
        toolbar_title.setText(getString(R.string.sign_in));

        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are "Country-+57"; the closed spinner shows only the code.
                try {
                    String value = (String) parent.getAdapter().getItem(position);
                    ((TextView) view).setText(value.split("-")[1]);
                } catch (Exception e) {
                    // An item with no "-" makes split return one element, so index 1 throws. The
                    // catch logs it and the closed spinner keeps the item's full text.
                    Log.e(TAG, "" + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // All four clickable views share this activity as their listener, and onClick tells them
        // apart by view id.
        backIcon.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        verifyOtp.setOnClickListener(this);
        resendOtp.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.loginButton:
                // validatePhone sets the field error itself, so a false result just ends the click
                // here.
                if (!validatePhone()) {
                    return;
                }
                if (Constants.isConnected(this)) {
                    // The sign-in event is recorded through ActivityStringInfo only after
                    // validation and the connectivity check pass, just before the request goes
                    // out.
                    ActivityStringInfo.firebaseAnalytics(getString(R.string.sign_in));
                    login();
                } else {
                    Constants.showDialog(getString(R.string.internet_is_off), this);
                }
                break;
            case R.id.verifyOtp:
                // Only emptiness after trim is checked here; length and digits of the code are
                // left to the server.
                if (otpEdit.getText().toString().trim().isEmpty()) {
                    otpEdit.setError(getString(R.string.enter_otp));
                    return;
                }
                // Clears an error left on the field by an earlier empty attempt.
                otpEdit.setError(null);
                if (Constants.isConnected(this)) {
                    verify();
                } else {
                    Constants.showDialog(getString(R.string.internet_is_off), this);
                }
                break;
            case R.id.resendOtp:
                if (Constants.isConnected(this)) {
                    // Resend needs no input of its own; it reuses otpAuthKey from the last
                    // successful login.
                    resend();
                } else {
                    Constants.showDialog(getString(R.string.internet_is_off), this);
                }
                break;
        }
    }

    private void login() {
        Constants.progressDialog(this, getString(R.string.message));
        Login login = new Login();
        // Reads the adapter item, not the shortened view text, and keeps what follows the "-": the
        // item "Country-+57" yields "+57". The trim drops spaces around the code.
        login.setCountryCode(countryCodeSpinner.getSelectedItem().toString().split("-")[1].trim());
        login.setPhoneNumber(phoneNumber.getText().toString().trim());
        // No authKey is passed here, since the authKey is stored only once verify succeeds.
        RestInterface restInterface = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
        restInterface.login(login).enqueue(new RetrofitCallback<>(this, new Callback<SignUpResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Response<SignUpResponse> response) {
                Constants.cancelDialog();
                // There are three outcomes. HTTP success with the success flag moves to the code
                // step. HTTP success without the flag shows the server's error text. A non-2xx
                // status shows the fixed went_wrong text.
                if (response.isSuccessful()) {
                    SignUpResponse loginResponse = response.body();
                    if (loginResponse.getSuccess()) {
                        // Second step: the code field replaces the phone field.
                        otpAuthKey = loginResponse.getData().getOtpAuthKey();
                        phoneLayout.setVisibility(View.GONE);
                        otpLayout.setVisibility(View.VISIBLE);
                    } else {
                        Constants.showDialog(loginResponse.getError(), LoginActivity.this);
                    }
                } else {
                    Constants.showDialog(getString(R.string.went_wrong), LoginActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Throwable t) {
                // A network failure only closes the progress dialog, so the phone step stays
                // visible and the button can be pressed again.
                Constants.cancelDialog();
            }
        }));
    }

    private void verify() {
        Constants.progressDialog(this, getString(R.string.verifying_otp));
        VerifyOtp verify = new VerifyOtp();
        verify.setOtp(otpEdit.getText().toString().trim());
        // Pairs the typed code with the key from the last successful login; the server checks the
        // two together.
        verify.setOtpAuthKey(otpAuthKey);
        RestInterface restInterface = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
        restInterface.verifyOtp(verify).enqueue(new RetrofitCallback<>(this, new Callback<VerifyOtpResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<VerifyOtpResponse> call, @EverythingIsNonNull Response<VerifyOtpResponse> response) {
                Constants.cancelDialog();
                if (response.isSuccessful()) {
                    VerifyOtpResponse verifyOtpResponse = response.body();
                    if (verifyOtpResponse.getSuccess()) {
                        // DriverListFragment and CancelTripFragment read this "authKey" entry back
                        // through SharedPref.getStr to build their authenticated services.
                        SharedPref.putStr("authKey", verifyOtpResponse.getAuthKey().getAuthKey());
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so back from
                        // HomeActivity cannot return to this screen. finish ends this instance as
                        // well.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Constants.showDialog(verifyOtpResponse.getError(), LoginActivity.this);
                    }
                } else {
                    Constants.showDialog(getString(R.string.went_wrong), LoginActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<VerifyOtpResponse> call, @EverythingIsNonNull Throwable t) {
                // As with login, a failure only closes the dialog, and the code step stays open
                // for another try.
                Constants.cancelDialog();
            }
        }));
    }

    private void resend() {
        Constants.progressDialog(this, getString(R.string.resendingOtp));
        OtpAuthKey otpAuthKeyModel = new OtpAuthKey();
        // The request body carries only otpAuthKey. The server sends the new code to the number
        // given at login.
        otpAuthKeyModel.setOtpAuthKey(otpAuthKey);
        RestInterface restInterface = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
        restInterface.resendOtp(otpAuthKeyModel).enqueue(new RetrofitCallback<>(this, new Callback<BaseResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                Constants.cancelDialog();
                if (response.isSuccessful()) {
                    BaseResponse resendResponse = response.body();
                    if (resendResponse.getSuccess()) {
                        // Success shows the server's own message rather than a fixed string.
                        Constants.showDialog(resendResponse.getMessage(), LoginActivity.this);
                    } else {
                        Constants.showDialog(resendResponse.getError(), LoginActivity.this);
                    }
                } else {
                    Constants.showDialog(getString(R.string.went_wrong), LoginActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                Constants.cancelDialog();
            }
        }));
    }

    /**
     * The phone rules of sign-up: not empty, not only letters, 6 to 13 characters.
     */
    private boolean validatePhone() {
        String phone = phoneNumber.getText().toString().trim();
        if (phone.isEmpty()) {
            phoneNumber.setError(getString(R.string.phone_num_empty));
            return false;
        }
        // Pattern.matches must match the whole string, so only an all-letter value like "abcdef"
        // is rejected; a mix like "12ab34" passes. The length bounds are inclusive: "12345" (5)
        // fails, while "123456" (6) and "1234567890123" (13) pass.
        if (Pattern.matches("[a-zA-Z]+", phone) || phone.length() < 6 || phone.length() > 13) {
            phoneNumber.setError(getString(R.string.enter_valid_phone));
            return false;
        }
        // Clears any error left from an earlier failed attempt.
        phoneNumber.setError(null);
        return true;
    }

    @Override
    public void onBackPressed() {
        // From the code step, back returns to the phone step so the number can be corrected.
        if (otpLayout.getVisibility() == View.VISIBLE) {
            otpLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Only on the phone step does back leave the screen, and it plays the left_to_right and
        // right_to_left animations.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

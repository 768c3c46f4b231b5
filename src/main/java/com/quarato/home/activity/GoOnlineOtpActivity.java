/*
 * Reads an otpAuthKey from the launching intent and lets the driver submit a code against it or
 * have the code resent. Clicks on the back icon, the verify button and the resend text share one
 * onClick switch. Verify and resend each check the connection, show a progress dialog that every
 * callback closes, and post through a service built with the stored authKey. A successful verify
 * finishes the activity; a successful resend only shows the server's message.
 */
package com.quarato.home.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.signup.model.VerifyOtp;
import com.quarato.signup.response.BaseResponse;
import com.quarato.signup.response.OtpAuthKey;
import com.quarato.signup.response.VerifyOtpResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Confirms going online with the code sent after go_online. On success it finishes, and
 * HomeActivity.onResume reloads the profile, which routes the now-online driver.
 */
public class GoOnlineOtpActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "GoOnlineOtpActivity";
    private ImageView backIcon;
    private EditText otpEdit;
    private Button verifyOtp;
    private TextView resendOtp;
    /**
     * Key from the intent extra; both the verify and the resend request send it back unchanged.
     */
    private String otpAuthKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_online_otp);
        // SharedPref is set up before verify and resend read the authKey from it.
        SharedPref.init(this);
        otpAuthKey = getIntent().getStringExtra("otpAuthKey");
        backIcon = findViewById(R.id.backIcon);
        otpEdit = findViewById(R.id.otpEdit);
        verifyOtp = findViewById(R.id.verifyOtp);
        resendOtp = findViewById(R.id.resendOtp);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.go_online));
        backIcon.setOnClickListener(this);
        verifyOtp.setOnClickListener(this);
        resendOtp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, and any other id does nothing.
        switch (v.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.verifyOtp:
                // A blank or whitespace-only code sets an error on the field and sends nothing.
                if (otpEdit.getText().toString().trim().isEmpty()) {
                    otpEdit.setError(getString(R.string.enter_otp));
                    return;
                }
                // Clears an error left from an earlier blank attempt.
                otpEdit.setError(null);
                if (Constants.isConnected(this)) {
                    verify();
                } else {
                    Constants.showDialog(getString(R.string.internet_is_off), this);
                }
                break;
            case R.id.resendOtp:
                if (Constants.isConnected(this)) {
                    resend();
                } else {
                    Constants.showDialog(getString(R.string.internet_is_off), this);
                }
                break;
        }
    }

    private void verify() {
        Constants.progressDialog(this, getString(R.string.verifying_otp));
        VerifyOtp verify = new VerifyOtp();
        // The code is sent trimmed, matching the blank check in onClick.
        verify.setOtp(otpEdit.getText().toString().trim());
        verify.setOtpAuthKey(otpAuthKey);
        RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        service.verifyOtp(verify).enqueue(new RetrofitCallback<>(this, new Callback<VerifyOtpResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<VerifyOtpResponse> call, @EverythingIsNonNull Response<VerifyOtpResponse> response) {
                Constants.cancelDialog();
                if (response.isSuccessful()) {
                    VerifyOtpResponse verifyOtpResponse = response.body();
                    // A 2xx reply with success false shows the server's error and keeps the screen
                    // open for another code.
                    if (verifyOtpResponse.getSuccess()) {
                        finish();
                    } else {
                        Constants.showDialog(verifyOtpResponse.getError(), GoOnlineOtpActivity.this);
                    }
                } else {
                    // A non-2xx reply is handed by its status code to Constants.httpError.
                    Constants.httpError(response.code(), GoOnlineOtpActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<VerifyOtpResponse> call, @EverythingIsNonNull Throwable t) {
                // A failed call only closes the progress dialog here; this callback shows no
                // message.
                Constants.cancelDialog();
            }
        }));
    }

    private void resend() {
        Constants.progressDialog(this, getString(R.string.resendingOtp));
        OtpAuthKey otpAuthKeyModel = new OtpAuthKey();
        otpAuthKeyModel.setOtpAuthKey(otpAuthKey);
        RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        service.resendOtp(otpAuthKeyModel).enqueue(new RetrofitCallback<>(this, new Callback<BaseResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                Constants.cancelDialog();
                if (response.isSuccessful()) {
                    BaseResponse resendResponse = response.body();
                    if (resendResponse.getSuccess()) {
                        // Success and failure both end in a dialog, showing the message or the
                        // error text respectively.
                        Constants.showDialog(resendResponse.getMessage(), GoOnlineOtpActivity.this);
                    } else {
                        Constants.showDialog(resendResponse.getError(), GoOnlineOtpActivity.this);
                    }
                } else {
                    Constants.httpError(response.code(), GoOnlineOtpActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                Constants.cancelDialog();
            }
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the slide animation applies to the finish that the back press
        // triggers; the back icon takes the same path.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

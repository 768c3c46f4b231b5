/*
 * Lets the driver change the phone number. The user picks a country code from a spinner and types
 * a number. onClick validates it locally, then checks connectivity, then sendPhone posts a Login
 * body with the authKey. When the server reports success, the returned otpAuthKey and the same
 * Login object are passed to EditPhoneOtpActivity. A failure flag from the server is shown as a
 * dialog, and an HTTP error is passed to Constants.httpError.
 */
package com.quarato.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.login.model.Login;
import com.quarato.signup.response.SignUpResponse;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Sends a new country code and phone number; the server answers with an otpAuthKey, and
 * EditPhoneOtpActivity confirms the change with the code sent to the new number.
 */
public class EditPhoneNumberActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "EditPhoneNumberActivity";
    private ImageView backIcon;
    private Spinner countryCodeSpinner;
    private EditText phoneNumber;
    private Button updatePhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_number);
        // SharedPref has to be initialised here because sendPhone later reads authKey from it.
        SharedPref.init(this);
        backIcon = findViewById(R.id.backIcon);
        countryCodeSpinner = findViewById(R.id.countryCodeSpinner);
        phoneNumber = findViewById(R.id.phoneNumber);
        updatePhone = findViewById(R.id.updatePhone);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.edit));
        // Each selection rewrites the text of the closed spinner's row view. The adapter item
        // itself is not changed, so sendPhone still sees the full "Country-+57" string.
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are "Country-+57"; the closed spinner shows only the code.
                try {
                    String value = (String) parent.getAdapter().getItem(position);
                    ((TextView) view).setText(value.split("-")[1]);
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        backIcon.setOnClickListener(this);
        updatePhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.updatePhone:
                // Validation runs before the connectivity check, so an invalid number shows a
                // field error even when the device is offline.
                if (!validatePhone()) {
                    return;
                }
                if (Constants.isConnected(this)) {
                    sendPhone();
                } else {
                    Constants.showDialog(getString(R.string.internet_is_off), this);
                }
                break;
        }
    }

    private void sendPhone() {
        // The progress dialog is closed in both onResponse and onFailure, so it does not outlive
        // the request.
        Constants.progressDialog(this, getString(R.string.updating_phone));
        final Login login = new Login();
        // This re-derives the code from the selected item, not from the displayed text, and trims
        // it. Every spinner item must contain a "-"; otherwise the index [1] throws here, outside
        // any try block.
        login.setCountryCode(countryCodeSpinner.getSelectedItem().toString().split("-")[1].trim());
        login.setPhoneNumber(phoneNumber.getText().toString().trim());
        RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        service.updatePhone(login).enqueue(new RetrofitCallback<>(this, new Callback<SignUpResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Response<SignUpResponse> response) {
                Constants.cancelDialog();
                if (response.isSuccessful()) {
                    SignUpResponse phoneResponse = response.body();
                    if (phoneResponse.getSuccess()) {
                        Intent intent = new Intent(EditPhoneNumberActivity.this, EditPhoneOtpActivity.class);
                        // The otpAuthKey ties the code sent to the new number to this change
                        // request, and EditPhoneOtpActivity needs it to confirm the change.
                        intent.putExtra("otpAuthKey", phoneResponse.getData().getOtpAuthKey());
                        // The same Login object that was sent is forwarded, so the OTP screen has
                        // the exact country code and number.
                        intent.putExtra("loginObj", login);
                        startActivity(intent);
                    } else {
                        Constants.showDialog(phoneResponse.getError(), EditPhoneNumberActivity.this);
                    }
                } else {
                    Constants.httpError(response.code(), EditPhoneNumberActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Throwable t) {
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
        // The letters pattern must match the whole string, so only an all-letters entry is
        // rejected by it. For example, "abcdef" fails, "12345" is too short, a 14-character number
        // is too long, and "12ab34" passes.
        if (Pattern.matches("[a-zA-Z]+", phone) || phone.length() < 6 || phone.length() > 13) {
            phoneNumber.setError(getString(R.string.enter_valid_phone));
            return false;
        }
        // Clearing the error removes a message left over from an earlier failed attempt.
        phoneNumber.setError(null);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is applied after super.onBackPressed finishes the activity, so the exit
        // uses these animations.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

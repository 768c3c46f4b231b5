/*
 * Collects a new user's name, email, phone and country code, checks them on the device, and posts
 * them as a SignUp request before moving on to OTP entry. onCreate finds the views and wires the
 * listeners. Tapping the step button runs validate, then either shows an offline dialog or calls
 * prepareData, which shows the loading dialog, sends the request asynchronously and routes the
 * response. The single dialog field is shared by progressDialog and cancelDialog, so each attempt
 * first dismisses whatever dialog is already open. The two policy links open TermsOfUseActivity
 * with title "terms" or "privacy", for which it never shows its accept button.
 */
package com.quarato.signup.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.perusudroid.networkchecker.broadcast.INetworkListener;
import com.perusudroid.networkchecker.broadcast.NetworkManager;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.signup.model.SignUp;
import com.quarato.signup.response.SignUpResponse;

import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements INetworkListener only to receive connectivity callbacks, and those only log; the
 * check made before sending uses Constants.isConnected instead.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, INetworkListener {
    private final String TAG = "SignUpActivity";
    private Button signUpStep1;
    private Spinner countryCodeSpinner;
    private ImageView backIcon;
    private EditText firstNameEdit, lastNameEdit, email, phoneNumber;
    private CheckBox termsOfUse;
    private CheckBox privacyPolicy;
    private TextView termOfUseText, privacyPolicyText;
    /**
     * Created lazily by progressDialog and reused for both the loading and the offline states;
     * cancelDialog dismisses it.
     */
    private Dialog dialog;
    /**
     * Kept so onStop can cancel a toast that is still visible when the screen leaves the
     * foreground.
     */
    private Toast toastTerms;
    private Toast toastPrivacy;
    private TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // Registers this activity for connectivity callbacks; the built manager is not kept in a
        // field.
        new NetworkManager.Builder().callback(this).build();
        initialize();
        // Must run after initialize, because it attaches listeners to the views found there.
        listeners();
        bindData();
    }

    private void bindData() {
        signUpStep1.setOnClickListener(this);
    }

    private void initialize() {
        toolbar_title = findViewById(R.id.toolbar_title);
        signUpStep1 = findViewById(R.id.signUpStep1);
        countryCodeSpinner = findViewById(R.id.countryCodeSpinner);
        backIcon = findViewById(R.id.backIcon);
        firstNameEdit = findViewById(R.id.firstName);
        lastNameEdit = findViewById(R.id.lastName);
        email = findViewById(R.id.email);
        phoneNumber = findViewById(R.id.phoneNumber);
        termsOfUse = findViewById(R.id.termsOfUse);
        privacyPolicy = findViewById(R.id.privacyPolicy);
        termOfUseText = findViewById(R.id.termOfUseText);
        privacyPolicyText = findViewById(R.id.privacyPolicyText);

    }

    private void listeners() {
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Items are read as "label-value", and the selected view shows only the part
                    // after the first hyphen, so "X-+34" shows "+34". An item with no hyphen
                    // throws on parts[1]; that is caught and logged, and the view keeps its full
                    // text.
                    String value = (String) parent.getAdapter().getItem(position);
                    String[] parts = value.split("-");
                    TextView textView = (TextView) view;
                    textView.setText(parts[1]);
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        backIcon.setOnClickListener(this);
        termOfUseText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume so the title is restored each time the screen returns to the foreground.
        toolbar_title.setText(getString(R.string.singup_1));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.signUpStep1:
                // validate shows its own errors, so here it only stops the request.
                if (!validate()) {
                    return;
                }
                if (Constants.isConnected(SignUpActivity.this)) {
                    // Dismisses an offline dialog left from an earlier tap before the loading
                    // dialog replaces its content.
                    cancelDialog();
                    prepareData();
                } else {
                    // Passing false shows the try-again button, and because the message equals
                    // internet_is_off, that button opens the device settings.
                    progressDialog(SignUpActivity.this, getString(R.string.internet_is_off), false);
                }
                break;
            case R.id.termOfUseText:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.terms));
                Intent intent = new Intent(SignUpActivity.this, TermsOfUseActivity.class);
                intent.putExtra("title", "terms");
                // TermsOfUseActivity does not read this extra; the title alone decides whether its
                // accept button appears.
                intent.putExtra("accept", false);
                startActivity(intent);
                break;
            case R.id.privacyPolicyText:
                ActivityStringInfo.firebaseAnalytics(getString(R.string.privacy_policy));
                Intent intent1 = new Intent(SignUpActivity.this, TermsOfUseActivity.class);
                intent1.putExtra("title", "privacy");
                intent1.putExtra("accept", false);
                startActivity(intent1);
                break;
        }
    }

    private void prepareData() {
        // Passing true hides the try-again button, so the dialog shows only the loading message
        // until a response or a failure arrives.
        progressDialog(SignUpActivity.this, getString(R.string.message), true);
        ActivityStringInfo.firebaseAnalytics(getString(R.string.signup));
        SignUp signUp = new SignUp();
        signUp.setAppVersion("9.0");
        signUp.setEmail(email.getText().toString().trim());
        signUp.setFirstName(firstNameEdit.getText().toString());
        signUp.setLastName(lastNameEdit.getText().toString());
        // Uses the same "label-value" split as the spinner listener, then trims the result, so "X-
        // +34" sends "+34".
        signUp.setCountryCode(countryCodeSpinner.getSelectedItem().toString().split("-")[1].trim());
        signUp.setPhoneNumber(phoneNumber.getText().toString().trim());
        // These three flags are always sent as true; the screen has no inputs for them.
        signUp.setValidAge(true);
        signUp.setHealthInsurance(true);
        signUp.setLicence(true);
        RestInterface restInterface = ServiceGenerator.createServiceBeforeLogin(RestInterface.class);
        Log.e("SignUpActivity", new Gson().toJson(signUp));
        Call<SignUpResponse> call = restInterface.createUser(signUp);
        Log.e(TAG, "base url https://backend.example/api/");
        // enqueue sends the request off the main thread, and Retrofit on Android delivers both
        // callbacks back on the main thread.
        call.enqueue(new Callback<SignUpResponse>() {
            @Override
            public void onResponse(Call<SignUpResponse> call, Response<SignUpResponse> response) {
                // Dismissed first so the loading dialog never stays up, whichever branch follows.
                cancelDialog();
                try {
                    if (response.isSuccessful()) {
                        SignUpResponse signUpResponse = response.body();
                        // A 2xx response can still report failure in its body, and then the body's
                        // error text is shown in a dialog. A null body or data throws here and is
                        // only logged.
                        if (signUpResponse.getSuccess()) {
                            Log.e(TAG, "succes response");
                            Intent intent = new Intent(SignUpActivity.this, OTPActivity.class);
                            intent.putExtra("otpAuthKey", signUpResponse.getData().getOtpAuthKey());
                            // The OTP screen gets the key from the response data. This activity is
                            // not finished, so it stays on the back stack.
                            startActivity(intent);
                        } else {
                            Constants.showDialog(signUpResponse.getError(), SignUpActivity.this);
                        }
                    } else {
                        response.code();
                        // For any non-2xx status the error body is logged and one generic message
                        // is shown, whatever the code.
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "errorbody " + new Gson().toJson(errorBody));
                        Constants.showDialog(getString(R.string.went_wrong), SignUpActivity.this);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<SignUpResponse> call, Throwable t) {
                // A network or conversion failure only dismisses the loading dialog; no message is
                // shown to the user.
                Log.e(TAG, "onFailure " + call + " t messga e " + t.getMessage());
                cancelDialog();
            }
        });
    }

    /**
     * Runs every check instead of stopping at the first, so all field errors appear together, and
     * returns true only if all of them pass. Fields are checked from phone up to first name and
     * each failure calls requestFocus, so focus ends on the topmost failing field: an empty first
     * name and a bad email leave focus on first name.
     */
    private boolean validate() {
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String emailData = email.getText().toString().trim();
        // Trimmed here as the submitted value is, so " 12345" is checked as the "12345" that is sent.
        String phone = phoneNumber.getText().toString().trim();
        boolean errorLess = true;
        if (phone.isEmpty()) {
            phoneNumber.setError(getString(R.string.phone_num_empty));
            phoneNumber.requestFocus();
            errorLess = false;
        } else {
            // Clears an error left from an earlier attempt before the field is checked again.
            phoneNumber.setError(null);
            if (isValidMobile(phone)) {
                phoneNumber.setError(null);
            } else {
                phoneNumber.setError(getString(R.string.enter_valid_phone));
                phoneNumber.requestFocus();
                errorLess = false;
            }
        }
        if (emailData.isEmpty()) {
            email.setError(getString(R.string.email_empty));
            email.requestFocus();
            errorLess = false;
        } else {
            email.setError(null);
            if (isValidEmail(emailData)) {
                email.setError(null);
            } else {
                email.setError(getString(R.string.valid_email));
                email.requestFocus();
                errorLess = false;
            }
        }

        if (lastName.isEmpty()) {
            lastNameEdit.setError(getString(R.string.enter_last_name));
            lastNameEdit.requestFocus();
            errorLess = false;
        } else {
            lastNameEdit.setError(null);
        }

        if (firstName.isEmpty()) {
            firstNameEdit.setError(getString(R.string.enter_first_name));
            firstNameEdit.requestFocus();
            errorLess = false;
        } else {
            firstNameEdit.setError(null);
        }

        // Both toasts can show when neither box is ticked. Each is kept in a field so onStop can
        // cancel it.
        if (!termsOfUse.isChecked()) {
            toastTerms = Toast.makeText(SignUpActivity.this, getString(R.string.aceept_terms_of_use), Toast.LENGTH_LONG);
            toastTerms.show();
            errorLess = false;
        }
        if (!privacyPolicy.isChecked()) {
            toastPrivacy = Toast.makeText(SignUpActivity.this, getString(R.string.accept_privacy_policy), Toast.LENGTH_LONG);
            toastPrivacy.show();
            errorLess = false;
        }
        return errorLess;
    }

    /**
     * TextUtils.isEmpty covers both null and "", so either input returns false before the matcher
     * runs.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Rejects only strings made entirely of ASCII letters, then accepts lengths 6 to 13 inclusive.
     * For example "abcdef" fails, "12345" (length 5) fails and "123456789" passes; a mixed string
     * such as "12ab5678" passes because it is not all letters.
     */
    private boolean isValidMobile(String phone) {
        if (Pattern.matches("[a-zA-Z]+", phone)) {
            return false;
        }
        return phone.length() < 6 || phone.length() > 13 ? false : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animation pair after the activity finishes; TermsOfUseActivity uses
        // the same pair.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * One Dialog is created on first use and reused; later calls ignore their context for it. The
     * content view is reset on every call, so the message, button and listeners are rebuilt.
     * hideTryAgainButton=true is the loading state with no button; false adds the try-again button.
     * The button's action is chosen by comparing message with the string resources.
     */
    public void progressDialog(final Context context, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            final Button try_again_btn = (Button) dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                try_again_btn.setVisibility(View.GONE);
            } else {
                try_again_btn.setVisibility(View.VISIBLE);
                try_again_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action depends on the message text: gps_is_off opens location
                        // settings, internet_is_off opens general settings in a new task, and any
                        // other message only dismisses the dialog.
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
            // The dialog is shown before the animations start, because the animations run on icons
            // inside the reused dialog.
            dialog.show();
            final Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);
            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting from onAnimationEnd repeats the scale animation with no end.
                    // secondAnim and thirdAnim loop the same way on the other two icons.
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
            // Any exception, such as a missing view, is logged and not rethrown, so a dialog
            // problem never reaches the caller.
            Log.e("Constants", e.getMessage());
        }
    }

    public void cancelDialog() {
        try {
            // dialog stays null until progressDialog first runs, so this does nothing before any
            // dialog has been shown.
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the last toast of each kind is held; each field stays null until validate fails
        // that check.
        if (toastTerms != null) {
            toastTerms.cancel();
        }
        if (toastPrivacy != null) {
            toastPrivacy.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNetworkConnected() {
        Log.e(TAG, "inter on");
    }

    @Override
    public void onNetworkDisConnected() {
        Log.e(TAG, "inter off");
    }
}

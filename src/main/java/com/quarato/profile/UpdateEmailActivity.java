/*
 * Updates the email on a driver's profile, using the Driver passed in the "driver" intent extra.
 * Update checks that the trimmed email is not empty and matches the platform email pattern, then,
 * when online, posts the driver's first and last name with the new email through the authenticated
 * service built from the stored "authKey". Success returns result code 3 and closes the screen. A
 * 401 removes the stored key and restarts at MainActivity, and an offline device gets the loading
 * dialog with a try-again button. The dialog field is shared by progressDialog and cancelDialog.
 */
package com.quarato.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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
import com.quarato.partnership.model.Driver;
import com.quarato.partnership.model.UpdatePerson;
import com.quarato.signup.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class UpdateEmailActivity extends AppCompatActivity implements View.OnClickListener{

    private final String    TAG = "UpdateEmailActivity";
    private ImageView       backIcon;
    /**
     * Created on the first progressDialog call and reused after that; cancelDialog dismisses it
     * but keeps the reference.
     */
    private Dialog          dialog;
    private TextView        toolbar_title;
    private EditText        emailUpdate;
    private Button          update_btn;

    // data
    private Driver          driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_email);

        // Initialised in onCreate, before any click can reach the SharedPref.getStr("authKey")
        // call in onClick.
        SharedPref.init(UpdateEmailActivity.this);
        // The caller must supply this extra: if it is missing, driver is null and the update click
        // throws when reading the driver's names.
        driver   = getIntent().getParcelableExtra("driver");
        // initialize fills the view fields that listeners then uses, so the order of these two
        // calls matters.
        initialize();
        listeners();
    }

    private void listeners() {
        backIcon.setOnClickListener(this);
        update_btn.setOnClickListener(this);
    }

    private void initialize() {
        backIcon        = findViewById(R.id.backIcon);
        toolbar_title   = findViewById(R.id.toolbar_title);
        emailUpdate     = findViewById(R.id.emailUpdate);
        update_btn      = findViewById(R.id.update_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar_title.setText(getString(R.string.edit));
    }

    /**
     * Same loading dialog as the phone OTP screen. hideTryAgainButton false adds a try-again button
     * whose action follows the message text.
     */
    public void progressDialog(final Context context, final String message, boolean hideTryAgainButton) {

        try {

            // The passed context is used only on the first call; every later call reuses this same
            // dialog.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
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
                        // Compares the message with localized strings: gps_is_off opens location
                        // settings, internet_is_off opens general settings, and anything else just
                        // dismisses the dialog.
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

            // Each icon's listener restarts its animation when it ends, so all three keep cycling
            // while the dialog is shown.
            final Animation amFadeRight = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation amFadeLeft = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation amFadeTop = AnimationUtils.loadAnimation(context, R.anim.scale3);

            amFadeRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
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
            // Logged under the tag "Constants", not TAG.
            Log.e("Constants", "" + e.getMessage());
        }

    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }catch(Exception e)
        {
            Log.e(TAG, " "+ e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed, so the slide animation is used for the closing
        // transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.backIcon:
                onBackPressed();
                break;

            case R.id.update_btn:
                // validate has already set the field error and moved focus to the field, so
                // returning here sends nothing.
                if (!validate()) {
                    return;
                }

                if(Constants.isConnected(UpdateEmailActivity.this)){
                    progressDialog(UpdateEmailActivity.this, getString(R.string.updating_email),true);
                    // Unlike the pre-login service used on the OTP screen, this one is built with
                    // the stored auth key, so the server can tell whose profile to update.
                    RestInterface updateEmailApi = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                    UpdatePerson updatePerson   = new UpdatePerson();
                    // The first and last name are copied unchanged from the Driver, so the request
                    // changes only the email and keeps the current names.
                    updatePerson.setFirstName(driver.getName());
                    updatePerson.setLastName(driver.getLastName());
                    // Trimmed here just as validate trims it, so the value that passed the pattern
                    // check is exactly the one sent.
                    updatePerson.setEmail(emailUpdate.getText().toString().trim());
                    Call<BaseResponse> updateEmailCall   = updateEmailApi.updateProfile(updatePerson);
                    updateEmailCall.enqueue(new RetrofitCallback<>(UpdateEmailActivity.this, new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                            cancelDialog();
                            if(response.isSuccessful()){
                                BaseResponse updateProfileResponse = response.body();
                                if(updateProfileResponse.getSuccess()){
                                    Intent intent = new Intent();
                                    // The caller tells a finished update by result code 3, with an
                                    // empty intent; leaving with Back gives RESULT_CANCELED
                                    // instead.
                                    setResult(3, intent);
                                    finish();

                                } else {
                                    Constants.showDialog(updateProfileResponse.getError(), UpdateEmailActivity.this);
                                }
                            } else {
                                if (response.code() == 401){
                                    Constants.SERVICE_NAME = "stop";
                                    new AlertDialog.Builder(UpdateEmailActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton){
                                                    // The stored key is removed before the restart, so
                                                    // MainActivity starts with no auth key left from the
                                                    // expired session.
                                                    SharedPref.removeKey("authKey");
                                                    Intent intent = new Intent(UpdateEmailActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }).setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {
                                    Log.e(TAG, "response is not successful");
                                    Constants.showDialog(getString(R.string.went_wrong), UpdateEmailActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                            // A network failure only closes the loading dialog; no message is
                            // shown.
                            cancelDialog();
                        }
                    }));
                } else {
                    // The message is exactly internet_is_off, so the try-again button opens
                    // Settings.ACTION_SETTINGS.
                    progressDialog(UpdateEmailActivity.this, getString(R.string.internet_is_off), false);
                }
                break;
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean  validate() {
        // The result starts false, and only the branch where the email is non-empty and matches
        // the pattern sets it to true.
        boolean valid = false;
        String email  = emailUpdate.getText().toString().trim();
        if (email.isEmpty()) {
            emailUpdate.setError(getString(R.string.email_empty));
            // Moves focus to the field, so the error message is shown next to where the user
            // types.
            emailUpdate.requestFocus();
        } else {
            emailUpdate.setError(null);
            if(!isValidEmail(email)){

                emailUpdate.setError(getString(R.string.valid_email));
                emailUpdate.requestFocus();

            } else {
                emailUpdate.setError(null);
                valid = true;

            }

        }
        return valid;
    }

}

/*
 * Lets the user change the first and last name of the driver passed in by the caller, then report
 * back to that caller. onCreate reads the Driver extra and sends back-icon and update-button
 * clicks to onClick. The update path runs validate and builds an UpdatePerson that keeps the
 * driver's existing email. It shows the loading dialog and sends the request through Retrofit with
 * the stored auth key. The response either finishes with result code 4, shows the server's error,
 * or, on 401, clears the key and restarts at MainActivity; the one dialog field is shared by
 * progressDialog and cancelDialog.
 */
package com.quarato.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class UpdateNameActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = UpdateNameActivity.class.getSimpleName();
    private ImageView backIcon;
    private TextView toolbar_title;
    private EditText firstNameEdit, lastNameEdit;
    private Button updateBtn;
    /**
     * Supplied by the caller as the "driver" extra; while it is null the update button does
     * nothing after validation.
     */
    private Driver driver;
    /**
     * Created lazily by the first progressDialog call and reused afterwards; cancelDialog only
     * closes it and never clears the field.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_name);

        // With no "driver" extra this stays null, and no request is ever sent from this screen.
        driver = getIntent().getParcelableExtra("driver");
        // Run before any click, so SharedPref is initialised with this context before onClick
        // reads "authKey".
        SharedPref.init(this);

        backIcon = findViewById(R.id.backIcon);
        toolbar_title = findViewById(R.id.toolbar_title);
        firstNameEdit = findViewById(R.id.firstName);
        lastNameEdit = findViewById(R.id.lastName);
        updateBtn = findViewById(R.id.update_btn);

        backIcon.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.backIcon:
                onBackPressed();
                break;

            case R.id.update_btn:
                // validate marks every empty field, so nothing is built or sent unless both
                // trimmed names are non-empty.
                if (!validate()) return;
                if (driver != null) {
                    UpdatePerson updatePerson = new UpdatePerson();
                    // The raw field text is sent, not the trimmed copy checked by validate, so "
                    // Ann " passes and goes out with its spaces.
                    updatePerson.setFirstName(firstNameEdit.getText().toString());
                    updatePerson.setLastName(lastNameEdit.getText().toString());
                    // The email is copied unchanged from the driver, so this request only alters
                    // the two names.
                    updatePerson.setEmail(driver.getEmail());

                    // When offline, no request is made; instead the dialog shows the internet
                    // message with its try-again button, which opens system settings.
                    if (Constants.isConnected(this)) {
                        // Passing true hides the try-again button while the call is in flight;
                        // both callbacks below close this dialog through cancelDialog.
                        progressDialog(this, getString(R.string.updating_name), true);
                        // The stored auth key goes to ServiceGenerator along with the interface,
                        // so the request is built for the current session.
                        RestInterface request = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                        Call<BaseResponse> call = request.updateProfile(updatePerson);
                        call.enqueue(new RetrofitCallback<>(this, new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                                // Closed first so the loading dialog goes away on every response,
                                // whatever branch follows.
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    BaseResponse baseResponse = response.body();
                                    // The body's success flag decides between finishing and
                                    // showing the server's own error text.
                                    if (baseResponse.getSuccess()) {
                                        Intent returnIntent = new Intent();
                                        // Result code 4 with an empty intent is what the caller
                                        // receives on success; no new names are passed back.
                                        setResult(4, returnIntent);
                                        finish();
                                    } else {
                                        Constants.showDialog(baseResponse.getError(), UpdateNameActivity.this);
                                    }
                                } else {
                                    // Session expired: drop the stored key and return to the start screen
                                    if (response.code() == 401) {
                                        // Set as soon as the 401 arrives, before the prompt, so it
                                        // holds even if the user never taps OK.
                                        Constants.SERVICE_NAME = "stop";
                                        new AlertDialog.Builder(UpdateNameActivity.this)
                                                .setTitle("")
                                                .setMessage(getString(R.string.session_expired))
                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        // The key is removed only when OK is tapped, not
                                                        // when the 401 arrives.
                                                        SharedPref.removeKey("authKey");
                                                        Intent logInIntent = new Intent(UpdateNameActivity.this, MainActivity.class);
                                                        // NEW_TASK together with CLEAR_TASK empties the back
                                                        // stack, so Back cannot return to this screen after
                                                        // the restart.
                                                        logInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(logInIntent);
                                                        finish();
                                                    }
                                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    } else
                                        Constants.showDialog(getString(R.string.went_wrong), UpdateNameActivity.this);
                                }
                            }

                            @Override
                            public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                                // A transport failure only closes the dialog; the user gets no
                                // message and can tap update again.
                                cancelDialog();
                            }
                        }));
                    } else
                        progressDialog(this, getString(R.string.internet_is_off), false);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once in onCreate.
        toolbar_title.setText(getString(R.string.edit));
    }

    /**
     * Both fields are checked every time. Last name is checked before first name, so when both are
     * empty the first-name field calls requestFocus last and ends up focused.
     */
    private boolean validate() {
        boolean valid = true;
        String firstNameString = firstNameEdit.getText().toString().trim();
        String lastNameString = lastNameEdit.getText().toString().trim();

        if (lastNameString.isEmpty()) {
            valid = false;
            lastNameEdit.setError(getString(R.string.enter_last_name));
            lastNameEdit.requestFocus();
        } else {
            lastNameEdit.setError(null);
        }
        if (firstNameString.isEmpty()) {
            valid = false;
            firstNameEdit.setError(getString(R.string.enter_first_name));
            firstNameEdit.requestFocus();
        } else {
            firstNameEdit.setError(null);
        }
        return valid;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing screen slides out with these
        // animations.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * One Dialog is created and reused. Its content view is reset on each call, so the views and
     * listeners below always belong to the current layout. With hideTryAgainButton true the
     * try-again button is hidden; with false it is shown.
     */
    public void progressDialog(Context context, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            // Taps outside the dialog do not close it; it goes away only through cancelDialog or
            // the try-again button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            final Button try_again_btn = dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                try_again_btn.setVisibility(View.GONE);
            } else {
                try_again_btn.setVisibility(View.VISIBLE);
                try_again_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's action depends on which string the dialog shows: the GPS
                        // text opens location settings, the internet text opens general settings
                        // in a new task, and any other text just dismisses.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent dialogIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialogIntent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

            }
            loadingMessage.setText(message);
            dialog.show();
            // Each icon gets its own scale animation, and each listener restarts its animation
            // from onAnimationEnd. As a result, the three icons pulse in a loop rather than once.
            final Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);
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
            Log.e("Constants", "" + e.getMessage());
        }

    }

    public void cancelDialog() {
        try {
            // The null and isShowing checks make this a no-op before the first progressDialog call
            // or after the dialog is already closed.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

}

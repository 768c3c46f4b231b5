/*
 * Shows a driver's earnings summary fetched from the server. onCreate binds the views and sets the
 * back listener, then calls bindData. When online, bindData shows a loading dialog and enqueues
 * the getEarnings request with the stored auth key; when offline, it shows the same dialog with a
 * try-again button. The response callback dismisses the dialog and then takes one of three paths:
 * it fills the name, rating, rides, hours, earnings, pending payments, taxes and profile image; it
 * shows the server's error; or, on 401, it clears the session and returns to MainActivity.
 * onRestart repeats bindData while the rides view is still empty, and progressDialog and
 * cancelDialog share the one dialog field.
 */
package com.quarato.earnings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.partnership.model.Driver;
import com.quarato.profile.DriverResponse;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class EarningsActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = EarningsActivity.class.getSimpleName();
    private ImageView backIcon;
    private TextView fullNameEarnings, noOfStarsEarnings, rides, totalEarnings,
            pendingPaymentsEarnings, rideHours, toolbarTitle;
    private ImageView profileImage;
    private TextView taxes;
    private ProgressBar progressBar;
    /**
     * One loading dialog per activity; progressDialog creates it on first use and reuses it after
     * that, and cancelDialog only dismisses it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);
        // initialize must come first, because listeners and bindData use the view fields it
        // assigns, and those are null before it runs.
        initialize();
        listeners();
        bindData();
    }

    private void bindData() {

        if (Constants.isConnected(EarningsActivity.this)) {
            try {
                // hideTryAgainButton=true hides the try-again button, leaving only the spinner
                // while the request runs.
                progressDialog(EarningsActivity.this, getString(R.string.getting_info), true);
                // The key stored under authKey is passed to the service factory; the 401 branch
                // below removes that key.
                RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<DriverResponse> call = service.getEarnings();

                Callback<DriverResponse> callback = new Callback<DriverResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Response<DriverResponse> response) {
                        DriverResponse driverResponse;
                        // Dismissed before any branch, so the spinner goes away on success, on a
                        // server error and on an HTTP error alike.
                        cancelDialog();
                        if (response.isSuccessful()) {
                            Gson gson = new Gson();
                            driverResponse = response.body();

                            // A successful HTTP reply can still carry success=false, and that case
                            // shows the server's error text instead.
                            if (driverResponse.getSuccess()) {
                                Driver driver = driverResponse.getDriverModel().getDriver();
                                // Capitalises each part, e.g. "john" and "smith" become "John
                                // Smith". An empty first or last name stays empty.
                                String name = (driver.getName().isEmpty() ? "" : driver.getName().substring(0, 1).toUpperCase() + driver.getName().substring(1)) + " " + (driver.getLastName().isEmpty() ? "" : driver.getLastName().substring(0, 1).toUpperCase() + driver.getLastName().substring(1));
                                fullNameEarnings.setText(name);
                                // Replaces the full name set above, cutting it to 12 characters
                                // plus an ellipsis when it is longer; for example, "John Smithson"
                                // (13 characters) becomes "John Smithso...".
                                if (name != null && name.length() > 12) {
                                    name = name.substring(0, 12) + "...";

                                }

                                fullNameEarnings.setText(name);
                                // The rating becomes text and is then reparsed and shown with two
                                // decimals, so 4.6667 gives "4.67"; if parsing fails the raw text
                                // stays. %.2f follows the default locale, so the separator can be
                                // a comma.
                                String rating = "" + driver.getRating();
                                try {
                                    rating = String.format("%.2f", Double.parseDouble(rating));
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }
                                // The raw amount with a dollar sign is the fallback that stays
                                // when moneyConversion throws.
                                String money = "$" + driver.getTotalEarnings();
                                try {
                                    money = "$" + Constants.moneyConversion(driver.getTotalEarnings());
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }

                                noOfStarsEarnings.setText(rating);
                                // Filled only on this success path, which is why onRestart takes
                                // an empty rides view to mean that no data was shown.
                                rides.setText(driver.getRidesCount() + "");
                                try {
                                    // Any exception while reading or formatting the hours shows
                                    // 0.00 instead.
                                    double hours = driver.getRideHours();
                                    rideHours.setText(String.format("%.2f", hours));
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                    rideHours.setText("0.00");
                                }

                                totalEarnings.setText(money);
                                try {
                                    // Pending is earnings minus withdrawals, so 150.0 and 40.0
                                    // pass 110.0 to moneyConversion; if that throws, $0.00 is
                                    // shown.
                                    String pendingEarnings = Constants.moneyConversion((driver.getTotalEarnings() - driver.getTotalWithdrawals()));
                                    pendingPaymentsEarnings.setText("$" + pendingEarnings);
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                    pendingPaymentsEarnings.setText("$0.00");
                                }

                                try {
                                    // A null taxes object throws here, as does any failure in
                                    // moneyConversion, and the field then falls back to $0.00.
                                    String taxes_ = Constants.moneyConversion(driver.getTotalTaxes().getExtra());
                                    taxes.setText("$" + taxes_);
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                    taxes.setText("$0.00");
                                }
                                // The image URL comes from stored preferences, not from the
                                // response; with no stored value the image view is left unchanged.
                                if (SharedPref.getStr("profileImage") != null) {
                                    try {

                                        // The spinner shows while Picasso loads in the background
                                        // with the placeholder in the view, and both the success
                                        // and the error callback hide it again.
                                        progressBar.setVisibility(View.VISIBLE);
                                        Picasso.get().load(SharedPref.getStr("profileImage")).placeholder(R.drawable.profile_image).into(profileImage,
                                                new com.squareup.picasso.Callback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        progressBar.setVisibility(View.GONE);
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                });

                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage() + "");
                                    }
                                }
                            } else {
                                Constants.showDialog(driverResponse.getError(), EarningsActivity.this);
                            }
                        } else if (response.code() == 401) {//Session expired.
                            // The expired key is removed from storage, and SERVICE_NAME is set to
                            // "stop" before the user is told.
                            SharedPref.removeKey("authKey");
                            Constants.SERVICE_NAME = "stop";
                            try {
                                new AlertDialog.Builder(EarningsActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.session_expired))

                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Stop the activity

                                                Intent intent = new Intent(EarningsActivity.this, MainActivity.class);
                                                // NEW_TASK combined with CLEAR_TASK clears the
                                                // existing task, so back cannot return here; finish
                                                // also ends this activity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        })

                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } catch (Exception e) {
                                Log.e(TAG, " " + e.getMessage());
                            }


                        } else {
                            // Any other HTTP status shows a generic error dialog and leaves the
                            // fields empty.
                            Constants.showDialog(getString(R.string.went_wrong), EarningsActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Throwable t) {
                        // A network or parsing failure only logs and dismisses the spinner; no
                        // message is shown and the fields stay empty.
                        Log.e(TAG, "onFailure");
                        cancelDialog();
                    }
                };
                // enqueue sends the request in the background and returns at once, so the code
                // after it runs before any response arrives.
                call.enqueue(new RetrofitCallback<>(EarningsActivity.this, callback));

            } catch (Exception e) {
                // If building or queuing the request throws, the spinner is dismissed so it is not
                // left on screen.
                cancelDialog();
                Log.e(TAG, " " + e.getMessage());
            }

        } else {
            // When offline, no request is made. hideTryAgainButton=false makes the dialog show a
            // try-again button that opens the settings screen.
            progressDialog(EarningsActivity.this, getString(R.string.internet_is_off), false);
        }
        // Set on both branches, right after the request is queued or the offline dialog is shown.
        toolbarTitle.setText(getString(R.string.earnings));
    }

    private void listeners() {
        backIcon.setOnClickListener(EarningsActivity.this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings that the offline try-again opened: earnings not shown yet are
        // asked for again.
        if (rides.getText().length() == 0) {
            // rides is filled only on a successful response, so a server error or a failed request
            // also leads to a new request here.
            bindData();
        }
    }

    private void initialize() {
        // Runs before any SharedPref read in this class, since initialize is the first step of
        // onCreate.
        SharedPref.init(EarningsActivity.this);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        fullNameEarnings = (TextView) findViewById(R.id.fullNameEarnings);
        noOfStarsEarnings = (TextView) findViewById(R.id.noOfStarsEarnings);
        rides = (TextView) findViewById(R.id.rides);
        rideHours = (TextView) findViewById(R.id.rideHours);
        totalEarnings = (TextView) findViewById(R.id.totalEarnings);
        pendingPaymentsEarnings = (TextView) findViewById(R.id.pendingPaymentsEarnings);
        profileImage = (ImageView) findViewById(R.id.imageView);
        taxes = (TextView) findViewById(R.id.taxes);
        progressBar = findViewById(R.id.progressbarEarnings);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon has this listener; any other id matches no case and does nothing.
        switch (v.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the slide animations apply to the transition out of this
        // screen.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Shows the shared full-screen loading dialog with the message; when hideTryAgainButton is
     * false the try-again button is shown, and its action depends on which message was passed.
     * Exceptions inside the try are logged.
     */
    public void progressDialog(Context context, final String message, final boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            // Re-inflating the layout on every call gives fresh views, so a listener set on an
            // earlier call's button does not carry over.
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessageView = dialog.findViewById(R.id.loadingMessage);
            final Button tryAgain = dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {

                tryAgain.setVisibility(View.GONE);

            } else {
                tryAgain.setVisibility(View.VISIBLE);
                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action is chosen by comparing message with string resources: the GPS
                        // message opens location settings, the internet message opens the main
                        // settings, and any other text only dismisses the dialog.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // Settings opens in its own task; coming back from it restarts this
                            // activity, and onRestart retries while rides is empty.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
            loadingMessageView.setText(message);

            dialog.show();

            final Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each animation restarts on its own icon when it ends, so the three icons keep
            // pulsing with no end of their own.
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
            Log.e("Constants", e.getMessage() + "");
        }
    }

    /**
     * Dismisses only when the dialog exists and is showing, so calling it before progressDialog,
     * or twice, does nothing.
     */
    public void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

}

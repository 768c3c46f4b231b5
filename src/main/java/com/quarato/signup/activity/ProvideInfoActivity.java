/*
 * Signup step that collects a bio and a comment, posts them with the "authKey" stored by
 * OTPActivity, and on success opens LicenseActivity. The "backIcon" intent flag both hides this
 * screen's back icon and is passed on to LicenseActivity. A long press on either field opens a
 * sample-text dialog. Loading and offline states use the same reusable full-screen dialog and
 * looping icon animations as the OTP screen, controlled by progressDialog and cancelDialog.
 */
package com.quarato.signup.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.signup.model.ProvideInfo;
import com.quarato.signup.response.BaseResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProvideInfoActivity extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener {
    private final String TAG = ProvideInfoActivity.class.getSimpleName();
    private EditText bioEdit, commentEdit;
    private Dialog dialog;
    private TextView toolbar_title;
    private Button provideInfo;
    private ImageView backIcon;
    /**
     * Defaults to true; overwritten from the "backIcon" extra in onCreate and forwarded to
     * LicenseActivity so both screens agree on whether back is offered.
     */
    private boolean backIconShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_info);
        initialize();
        listeners();
        try {
            // getBooleanExtra returns the default true when the extra is absent, so the icon is
            // shown unless a caller passes false explicitly.
            backIconShow = getIntent().getBooleanExtra("backIcon", true);
            if (!backIconShow) {
                backIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    private void listeners() {
        bioEdit.setOnLongClickListener(this);
        commentEdit.setOnLongClickListener(this);
        backIcon.setOnClickListener(this);
        provideInfo.setOnClickListener(this);
    }

    private void initialize() {
        SharedPref.init(this);
        bioEdit = (EditText) findViewById(R.id.bioEdit);
        commentEdit = (EditText) findViewById(R.id.commentEdit);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        provideInfo = (Button) findViewById(R.id.provideInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar_title.setText(getString(R.string.signup3));
    }

    @Override
    public boolean onLongClick(View view) {
        // "bio" keeps the dialog layout's default sample text, and "like" replaces it with the
        // likes text.
        switch (view.getId()) {
            case R.id.bioEdit:
                showDefaultDialog("bio");
                break;
            case R.id.commentEdit:
                showDefaultDialog("like");
                break;
        }
        // Returning false leaves the long click unconsumed, so the EditText's own long-press
        // handling can still run after the dialog opens.
        return false;
    }

    /**
     * Both fields are checked even after the first one fails, so both errors appear at once. Bio
     * is checked last, so when both are empty, bio's requestFocus wins and the cursor lands there.
     */
    private boolean validate() {
        boolean valid = true;
        String bio = bioEdit.getText().toString().trim();
        String comment = commentEdit.getText().toString().trim();

        if (comment.isEmpty()) {
            commentEdit.setError(getString(R.string.comment));
            commentEdit.requestFocus();
            valid = false;
        } else {
            commentEdit.setError(null);
        }
        if (bio.isEmpty()) {
            bioEdit.setError(getString(R.string.enter_bio));
            bioEdit.requestFocus();
            valid = false;
        } else {
            bioEdit.setError(null);
        }
        return valid;
    }

    /**
     * The dialog is local to each call; doneBtn dismisses it, and any type other than "like" keeps
     * the default sample text.
     */
    private void showDefaultDialog(String type) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog provides the container through
        // setView.
        View dialogView = inflater.inflate(R.layout.info_dialog, null);
        dialogBuilder.setView(dialogView);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.doneBtn);
        if (type.equals("like")) {
            TextView sampleTxt = (TextView) dialogView.findViewById(R.id.sampleText);
            sampleTxt.setText(getString(R.string.likes_text));
        }
        final AlertDialog dialog = dialogBuilder.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Only the back icon and the submit button are registered as click targets in listeners.
        switch (view.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.provideInfo:
                // Validation runs before the connectivity check, so blank fields are flagged even
                // when offline.
                if (!validate()) {
                    return;
                }
                if (Constants.isConnected(this)) {
                    try {
                        progressDialog(this, getString(R.string.bio_com_saving), true);
                        ProvideInfo provideInfo = new ProvideInfo();
                        // Unlike the OTP code, both values are trimmed before being sent.
                        provideInfo.setBio(bioEdit.getText().toString().trim());
                        provideInfo.setComment(commentEdit.getText().toString().trim());
                        // Uses the "authKey" that OTPActivity stored after a successful
                        // verification.
                        RestInterface restInterface = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
                        restInterface.provideInfo(provideInfo).enqueue(new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                                // The dialog is dismissed before the body is examined, on every
                                // response path.
                                cancelDialog();
                                try {
                                    // Logs the serialized body, whatever the status code.
                                    Log.e(TAG, new Gson().toJson(response.body()) + " mess");
                                    if (response.isSuccessful()) {
                                        BaseResponse baseResponse = response.body();
                                        if (baseResponse.getSuccess()) {
                                            Intent intent = new Intent(ProvideInfoActivity.this, LicenseActivity.class);
                                            // Passes the back-icon choice on so LicenseActivity
                                            // can apply the same rule.
                                            intent.putExtra("backIcon", backIconShow);
                                            startActivity(intent);
                                        } else {
                                            Constants.showDialog(baseResponse.getError(), ProvideInfoActivity.this);
                                        }
                                    } else {
                                        Constants.showDialog(getString(R.string.went_wrong), ProvideInfoActivity.this);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "" + e.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse> call, Throwable t) {
                                // A network failure only closes the loading dialog and shows no
                                // message.
                                cancelDialog();
                            }
                        });
                    } catch (Exception e) {
                        // If building or enqueueing the request throws, the loading dialog shown
                        // just above is closed here.
                        cancelDialog();
                        Log.e(TAG, " " + e.getMessage());
                    }
                } else {
                    progressDialog(this, getString(R.string.internet_is_off), false);
                }
                break;
        }
    }

    /**
     * Same loading dialog as the OTP screen: it reuses one Dialog, sets the content view fresh on
     * each call, and shows the retry button only when hideTryAgainButton is false.
     */
    public void progressDialog(Context activity, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            // Touching outside cannot close it; only cancelDialog or the retry button does.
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
                        // The action depends on the message text: gps_is_off opens location
                        // settings, internet_is_off opens general settings, and anything else just
                        // closes the dialog.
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
            // Restarting the animation in its own onAnimationEnd makes each icon pulse
            // continuously until the dialog goes away.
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
            // Logged under the tag "Constants" rather than TAG.
            Log.e("Constants", e.getMessage());
        }
    }

    /**
     * Dismisses only when a dialog exists and is showing, so calling it twice or before any
     * progressDialog call does nothing.
     */
    public void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Applies the same custom exit transition as the OTP screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

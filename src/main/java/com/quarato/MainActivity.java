/*
 * Runs the landing screen that offers login and sign-up, plays two looping animations, and asks
 * for location permission and then notification permission. onCreate binds the views, registers a
 * connectivity receiver whose callback only logs, and starts a Handler loop that moves a large
 * logo around five ImageViews. It also chains two driver animations that restart each other. The
 * permission flow is ordered: notification permission is requested only once location is already
 * granted, or is granted in onRequestPermissionsResult. progressDialog and cancelDialog share one
 * lazily created full-screen Dialog, which callers show with a message and later dismiss.
 */
package com.quarato;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarato.broadcast_receiver.NetworkChangeReceiver;
import com.quarato.login.activity.LoginActivity;
import com.quarato.signup.TermsConditions;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        NetworkChangeReceiver.onNetworkChange {

    /**
     * The five slots the highlighted logo visits, in the order bottom-right, top-right, centre,
     * top-left, bottom-left.
     */
    ImageView bottomRightLogo, topRightLogo,centreLogo, topLeftLogo,bottomLeftLogo;
    /**
     * Current step of the logo cycle, from 1 to 5 after each increment. It is static, so it
     * belongs to the class rather than to one activity instance.
     */
    private static int count;
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * The single driver image and the group image alternate on screen, and each is shown only
     * while its own animation runs.
     */
    private ImageView driverImage,driverTogetherImage;
    private TextView loginText;
    /**
     * The one loading dialog that every progressDialog call reuses and cancelDialog closes. It is
     * null until the first progressDialog call.
     */
    private Dialog dialog;
    private Button signUp;
    private Runnable runnable;
    private Handler handlerMarkerLogos;
    /**
     * The logo sizes start in dp and are overwritten with pixel values in onCreate. interval is
     * the delay in milliseconds between logo cycle steps.
     */
    private int largeLogoHeight = 84, largeLogoWidth = 34, smallLogoHeight = 42, smallLogoWidth = 17, interval = 730;
    /**
     * Request code for the notification permission, matched in onRequestPermissionsResult.
     * Location uses the literal 123 instead.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 1234;
    private View line_view;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomRightLogo = findViewById(R.id.bottomRightLogo);
        topRightLogo = findViewById(R.id.topRightLogo);
        centreLogo = findViewById(R.id.centreLogo);
        topLeftLogo = findViewById(R.id.topLeftLogo);
        bottomLeftLogo = findViewById(R.id.bottomLeftLogo);
        driverImage = findViewById(R.id.driverImage);
        driverTogetherImage = findViewById(R.id.driverTogetherImage);
        loginText = findViewById(R.id.loginText);
        signUp = findViewById(R.id.signUp);
        line_view = findViewById(R.id.line_view);
        loginText.setOnClickListener(this);
        signUp.setOnClickListener(this);
        // Connectivity changes reach netChange through this listener.
        NetworkChangeReceiver mReceiver = new NetworkChangeReceiver();
        mReceiver.setListener(this);
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The conversions must finish before the first runnable step, which reads these pixel
        // sizes, so the handler post comes after them.
        largeLogoHeight = ActivityStringInfo.convertDpToPixel(largeLogoHeight, this);
        largeLogoWidth = ActivityStringInfo.convertDpToPixel(largeLogoWidth, this);
        smallLogoHeight = ActivityStringInfo.convertDpToPixel(smallLogoHeight, this);
        smallLogoWidth = ActivityStringInfo.convertDpToPixel(smallLogoWidth, this);

        handlerMarkerLogos = new Handler();
        // Each step gives the next slot the logo drawable at large size and shrinks the slot that
        // was large to the copy drawable at small size. It then reschedules itself after interval
        // milliseconds.
        runnable = () -> {
            count++;
            switch (count) {
                case 1:
                    bottomRightLogo.setImageResource(R.drawable.logo);
                    bottomRightLogo.getLayoutParams().width = largeLogoWidth;
                    bottomRightLogo.getLayoutParams().height = largeLogoHeight;
                    bottomLeftLogo.setImageResource(R.mipmap.logo_copy);
                    // requestLayout only schedules a layout pass, so the size values set right
                    // after it are still applied on that pass.
                    bottomLeftLogo.requestLayout();
                    bottomLeftLogo.getLayoutParams().width = smallLogoWidth;
                    bottomLeftLogo.getLayoutParams().height = smallLogoHeight;
                    break;
                case 2:
                    topRightLogo.setImageResource(R.drawable.logo);
                    topRightLogo.getLayoutParams().width = largeLogoWidth;
                    topRightLogo.getLayoutParams().height = largeLogoHeight;
                    bottomRightLogo.setImageResource(R.mipmap.logo_copy);
                    bottomRightLogo.requestLayout();
                    bottomRightLogo.getLayoutParams().height = smallLogoHeight;
                    bottomRightLogo.getLayoutParams().width = smallLogoWidth;
                    break;
                case 3:
                    centreLogo.setImageResource(R.drawable.logo);
                    centreLogo.getLayoutParams().width = largeLogoWidth;
                    centreLogo.getLayoutParams().height = largeLogoHeight;
                    topRightLogo.setImageResource(R.mipmap.logo_copy);
                    topRightLogo.requestLayout();
                    topRightLogo.getLayoutParams().width = smallLogoWidth;
                    topRightLogo.getLayoutParams().height = smallLogoHeight;
                    break;
                case 4:
                    topLeftLogo.setImageResource(R.drawable.logo);
                    topLeftLogo.getLayoutParams().height = largeLogoHeight;
                    topLeftLogo.getLayoutParams().width = largeLogoWidth;
                    centreLogo.setImageResource(R.mipmap.logo_copy);
                    centreLogo.requestLayout();
                    centreLogo.getLayoutParams().width = smallLogoWidth;
                    centreLogo.getLayoutParams().height = smallLogoHeight;
                    break;
                case 5:
                    bottomLeftLogo.setImageResource(R.drawable.logo);
                    bottomLeftLogo.requestLayout();
                    bottomLeftLogo.getLayoutParams().width = largeLogoWidth;
                    bottomLeftLogo.getLayoutParams().height = largeLogoHeight;
                    topLeftLogo.setImageResource(R.mipmap.logo_copy);
                    topLeftLogo.requestLayout();
                    topLeftLogo.getLayoutParams().height = smallLogoHeight;
                    topLeftLogo.getLayoutParams().width = smallLogoWidth;
                    // Resetting to 0 makes the next increment land on case 1, so the steps repeat
                    // 1 to 5 forever. For example, after step 5 the bottom-left slot is large, and
                    // step 1 moves the large logo to bottom-right and shrinks bottom-left again.
                    count = 0;
                    break;
            }
            // The runnable reposts itself on every step, so the loop stops only when onDestroy
            // removes the callback.
            handlerMarkerLogos.postDelayed(runnable, interval);
        };
        // The first step runs at once rather than after one interval.
        handlerMarkerLogos.post(runnable);

        Animation driverAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);

        // Slides the group image 620 px to the right over 4 seconds. Because fillAfter is false,
        // the image returns to its start position when the slide ends.
        TranslateAnimation driverTogetherImageAnimation = new TranslateAnimation(0.0f, 620.0f, 0.0f, 0.0f); //Translate Animation
        driverTogetherImageAnimation.setDuration(4000); // Animation executing time  in milliseconds
        driverTogetherImageAnimation.setFillAfter(false);
        driverTogetherImageAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide ends, the group image and the line are hidden and the single
                // driver image plays its scale animation. That animation's end starts the slide
                // again, so the two alternate indefinitely.
                driverTogetherImage.clearAnimation();
                driverTogetherImage.setVisibility(View.GONE);
                line_view.setVisibility(View.GONE);
                driverImage.setVisibility(View.VISIBLE);
                driverImage.startAnimation(driverAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        driverAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hiding these at the start keeps only the driver image visible during the scale
                // animation, including on the first run from onCreate.
                driverTogetherImage.setVisibility(View.GONE);
                line_view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                driverImage.clearAnimation();
                driverImage.setVisibility(View.GONE);
                driverTogetherImage.setVisibility(View.VISIBLE);
                driverTogetherImage.startAnimation(driverTogetherImageAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Starts the alternating chain with the scale animation.
        driverImage.startAnimation(driverAnimation);

        // The boolean result is ignored here. The call only starts the permission sequence.
        checkLocationPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true only when fine location is already granted, and in that case moves straight on
     * to the notification request. Otherwise it requests location with code 123, first behind a
     * rationale dialog when the system says one should be shown, and returns false. The next step
     * is then left to onRequestPermissionsResult.
     */
    private boolean checkLocationPermission() {
        // Request permission with expected result to onRequestPermissionsResult()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.need_loc_perm))
                        .setMessage(getString(R.string.accept_loc_perm))
                        .setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    123);
                        })
                        .create()
                        .show();
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
            }
            return false;
        } else {
            requestNotificationPermission();
            return true;
        }
    }

    /**
     * Does nothing below Android 13 (TIRAMISU), where POST_NOTIFICATIONS is not a runtime
     * permission, or when it is already granted. Otherwise it requests the permission, behind a
     * rationale dialog when one is due.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.POST_NOTIFICATIONS)) {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.need_push_perm))
                        .setMessage(getString(R.string.accept_push_perm))
                        .setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    NOTIFICATION_PERMISSION_CODE);
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any exception in here is only logged.
        try {
        switch (requestCode) {

            case 123:
                // Denying location, or an empty result after an interrupted request, shows a toast,
                // and notification permission is then never requested from this path.
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.deny_location), Toast.LENGTH_LONG).show();
                } else {
                    requestNotificationPermission();
                }
                break;

            case NOTIFICATION_PERMISSION_CODE:
                // A denied notification permission only shows a toast, and no other state changes.
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //denied
                    Toast.makeText(this, "Has denegado acceso a las notificaciones", Toast.LENGTH_LONG).show();
                }
                break;

            default:
                // Any other request code throws, and the catch below turns that into a log line,
                // so unknown codes have no effect beyond logging.
                throw new IllegalStateException("Unexpected value: " + requestCode);
        }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the logo loop. Without this the runnable would keep reposting itself and touching
        // this activity's views after destruction.
        handlerMarkerLogos.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id: the login text opens LoginActivity, the sign-up button opens
        // TermsConditions, and other ids do nothing.
        int id = v.getId();
        if (id == R.id.loginText) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (id == R.id.signUp) {
            startActivity(new Intent(this, TermsConditions.class));
        }
    }

    @Override
    public void netChange(boolean isConnected) {
        // Connectivity changes are only logged. The screen does not react to them.
        Log.e(TAG, "in main activity " + isConnected);
    }

    /**
     * Shows a full-screen loading dialog with three looping icons. The Try Again button's action
     * depends on message. The gps_is_off text opens location settings, the internet_is_off text
     * opens general settings, and any other text just dismisses the dialog. hideTryAgainButton
     * hides the button. Errors are logged, not thrown.
     */
    public void progressDialog(Context context, final String message, boolean hideTryAgainButton) {
        try {
        // The dialog is built once, with the context of the first call. Later calls reuse it even
        // if they pass a different context.
        if (dialog == null) {
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
            dialog.setCanceledOnTouchOutside(false);
            // Setting the content view on every call inflates a fresh loading layout, so the
            // lookups below always find the new views and attach new listeners.
            dialog.setContentView(R.layout.loading);

            ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);

            TextView loadingMessageView = dialog.findViewById(R.id.loadingMessage);
            Button button = dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The message is compared with the localized strings when the button is
                        // clicked. A caller must pass exactly one of those strings to get a
                        // settings redirect.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // NEW_TASK is added only for the general settings screen; the location
                            // settings intent is started without it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
            // The text is set before show, so the dialog never appears with a stale message.
            loadingMessageView.setText(message);
            dialog.show();

            Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each icon's animation restarts itself from onAnimationEnd. The three icons therefore
            // loop independently for as long as their views are on screen.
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
        }catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Dismisses the shared dialog if one was ever created. The instance is kept, so a later
     * progressDialog call reuses it.
     */
    public void cancelDialog(){
        try {
        if (dialog!=null){
            dialog.dismiss();
        }
        }catch (Exception e){
            Log.e(TAG, " "+e.getMessage());
        }
    }
}

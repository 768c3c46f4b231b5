/*
 * Static helpers shared by the app's screens: dp-to-pixel conversion, dialer and navigation
 * intents, the app-update prompt, the store redirect and analytics logging. appVersionMethod
 * compares the server's VersionDetails with the build's version name and either opens the
 * full-screen update dialog through appUpdateVersionDialog or closes one left open through
 * cancelGlobalDialog. The static globalDialog and isDialogShown track the single update dialog on
 * screen, so a newer prompt replaces an older one. A skipped optional version is remembered in
 * SharedPref under the version string itself, and appVersionMethod checks that flag before
 * prompting again. firebaseAnalytics relies on ConductorApplication.onCreate having set the
 * analytics instance.
 */
package com.quarato;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.rides.model.LocationInfo;
import com.quarato.signup.model.VersionDetails;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityStringInfo {

    private final String TAG = ActivityStringInfo.class.getSimpleName();

    /**
     * The update dialog last shown; it is replaced, never cleared, so after a dismissal it still
     * refers to that last dialog.
     */
    private static Dialog globalDialog;

    /**
     * True from a successful show until the skip button or cancelGlobalDialog dismisses the
     * dialog; the update button leaves it true.
     */
    private static boolean isDialogShown;


    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so the factor is densityDpi / 160: 16 dp on a 480
        // dpi screen gives 16 × 3 = 48 px, and the float division keeps densities such as 420 dpi
        // exact before rounding (16 × 2.625 = 42).
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }


    /**
     * Opens the dialer with the support number
     */
    public static void call(Context context) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:0123456789"));
        context.startActivity(callIntent);
    }

    public static void call(Context context, String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(callIntent);
    }

    /**
     * Coordinates go in as "lat,lon". The package restriction means a device without Google Maps
     * gets an ActivityNotFoundException; the route then opens as a web map link.
     */
    public static void chooseNavigation(Context context, LocationInfo locationInfo) {
        String navigation = "google.navigation:q=" + locationInfo.getLat() + "," + locationInfo.getLon();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigation));
        intent.setPackage("com.google.android.apps.maps");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // The fallback launch sits outside the try, so if nothing can open a web link either,
            // ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + locationInfo.getLat() + "," + locationInfo.getLon())));
        }
    }

    /**
     * Shows a full-screen dialog asking the user to update the app.
     * When the update is required the "not required" button is hidden,
     * otherwise it lets the user skip this version.
     *
     * @param context current context
     */
    public static void appUpdateVersionDialog(Context context, boolean required, VersionDetails versionDetails) {
        try {

            // Stored before the dialog is built; cancelGlobalDialog dismisses only while this key
            // exists.
            SharedPref.putStr(Constants.API_VERSION, versionDetails.getVersion());

            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            // layout dialog setting
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading_app_version);
            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button updateAppButton = (Button) dialog.findViewById(R.id.updateAppButton);
            final Button updateNotRequired = (Button) dialog.findViewById(R.id.updateNotRequired);

            // disable back key button
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                // Returning true consumes the back key so the user cannot back out of the prompt;
                // every other key returns false and is handled normally.
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Disable Back key
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });


            updateAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the user to the store page but leaves this dialog open and
                    // isDialogShown true.
                    updateApp(context);
                }
            });

            if (required) {
                // INVISIBLE rather than GONE keeps the button's space in the layout while hiding
                // the way to skip a required update.
                updateNotRequired.setVisibility(View.INVISIBLE);
            } else {
                updateNotRequired.setVisibility(View.VISIBLE);
                updateNotRequired.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks this exact version string as skipped; appVersionMethod stays
                        // silent for it, while any other server version has no such key and
                        // prompts again.
                        SharedPref.putBool(versionDetails.getVersion(), true);
                        dialog.dismiss();
                        isDialogShown = false;
                    }
                });
            }


            try {
                // Show comes first: if it throws, nothing below in this block runs, so the
                // previously tracked dialog stays open and tracked.
                dialog.show();

                if (isDialogShown) {
                    // globalDialog still points at the previous prompt here, so this dismisses the
                    // old dialog, not the one just shown; cancelGlobalDialog acts only if the
                    // API_VERSION key written at the start is found.
                    cancelGlobalDialog();
                }
                globalDialog = dialog;
                isDialogShown = true;
            } catch (Exception e) {
                Log.e("ActivityStringInfo", " " + e.getMessage());
            }

            Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each animation restarts itself when it ends, so the three icons keep pulsing
                    // for as long as the dialog shows; the other two listeners follow the same
                    // pattern.
                    loadingIconRight.startAnimation(driverAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            loadingIconRight.startAnimation(driverAnimation);

            secondAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(secondAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            loadingIconLeft.startAnimation(secondAnim);

            thirdAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(thirdAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            loadingIconTop.startAnimation(thirdAnim);
        } catch (Exception e) {
            // Failures are only logged; one raised before show, such as a null versionDetails,
            // means no dialog appears.
            Log.e("Constants", "" + e.getMessage());
        }
    }

    public static void cancelGlobalDialog() {
        if (globalDialog != null) {
            try {
                // A tracked dialog is dismissed only while API_VERSION is stored; otherwise it
                // stays open and isDialogShown keeps its value.
                if (SharedPref.hasKey(Constants.API_VERSION)) {
                    globalDialog.dismiss();
                    isDialogShown = false;
                }
            } catch (Exception e) {
                Log.e("ActivityStringInfo", " " + e.getMessage());
            }
        }
    }

    /**
     * Check the app version and then compare with latest version
     * from server, update version if necessarily
     *
     * @param context context
     */
    public static void appVersionMethod(final VersionDetails versionDetails, Context context) {
        Log.e("ActivityStringInfo", versionDetails.getUpdateType());
        Log.e("ActivityStringInfo ", versionDetails.getVersion());
        // The installed build's version name, split below the same way as the server's.
        String versionName = BuildConfig.VERSION_NAME;
        Log.e("ActivityStringInfo", "build version name " + versionName);

        // Versions compare part by part as whole numbers, so a server "9.1" beats the build's "9.0"
        // and "9.10" beats "9.9"; a missing part counts as 0. A part that is not a number throws
        // NumberFormatException out of this method.
        String[] versionCodeInServer = versionDetails.getVersion().split("\\.");
        String[] buildVision = versionName.split("\\.");
        int newer = 0;
        // The loop stops at the first differing part. Server "9" against build "9.0": i=0 compares
        // 9 with 9, i=1 compares a missing 0 with 0, so newer stays 0 and the else branch runs.
        for (int i = 0; newer == 0 && i < Math.max(versionCodeInServer.length, buildVision.length); i++) {
            newer = Integer.compare(i < versionCodeInServer.length ? Integer.parseInt(versionCodeInServer[i]) : 0,
                    i < buildVision.length ? Integer.parseInt(buildVision[i]) : 0);
        }

        if (newer > 0) {
            // contains, not equals, so any update type holding MAJOR forces the non-skippable
            // dialog; skipped-version flags are not consulted on this path.
            if (versionDetails.getUpdateType().contains(Constants.MAJOR)) {
                appUpdateVersionDialog(context, true, versionDetails);
            } else {
                // Optional updates show unless this version was skipped: a stored false and a
                // missing key both lead to the prompt.
                if (SharedPref.hasKey(versionDetails.getVersion())) {
                    if (!SharedPref.getBool(versionDetails.getVersion())) {
                        appUpdateVersionDialog(context, false, versionDetails);
                    }
                } else {
                    appUpdateVersionDialog(context, false, versionDetails);
                }
            }
        } else {
            // An equal or older server version closes an update dialog left over from an earlier
            // check.
            cancelGlobalDialog();
        }
    }

    public static void updateApp(Context context) {
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static void firebaseAnalytics(String buttonName) {
        try {
            Bundle bundle = new Bundle();
            // Each click event carries the platform name, the button name and a local timestamp
            // string.
            bundle.putString(Constants.DEVICE_NAME, Constants.ANDROID);
            bundle.putString(Constants.BUTTON_NAME, buttonName);
            bundle.putString(Constants.DATE, todaysDate());
            // sAnalytics is set in ConductorApplication.onCreate; a null instance throws here, is
            // only logged, and the event is lost.
            ConductorApplication.sAnalytics.logEvent(Constants.BUTTON_CLICK, bundle);
        } catch (Exception e) {
            Log.e("ActivityStringInfo", "exception " + e.getMessage());
        }
    }

    public static String todaysDate() {
        @SuppressLint("SimpleDateFormat")
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }
}

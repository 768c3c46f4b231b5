/*
 * Shared string keys, status codes, URLs and date patterns for the app, plus static helpers for
 * alert dialogs, HTTP errors, a loading dialog, connectivity and GPS checks, money formatting, the
 * device IP and half-step rounding. Several fields are mutable statics, such as SERVICE_NAME,
 * TEAM, OFFLINE, SCREEN_NAME, selectedPhoto and selectedMobilizationToDetail, acting as
 * process-wide state any screen can read or overwrite. progressDialog and cancelDialog share one
 * Dialog field, so a screen shows the loading dialog with the first and hides it with the second.
 * httpError writes SERVICE_NAME and, once the user confirms, clears the stored auth key on a 401.
 * showDialog, httpError and progressDialog log exceptions from building or showing their dialogs
 * instead of passing them on.
 */
package com.quarato;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.mobilizations.models.Mobilizations;
import com.quarato.mobilizations.models.news.NewType;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Locale;

public class Constants {
    public static final String ACCEPTED = "ACCEPTED";
    public static final String ANDROID = "Android";
    /**
     * SharedPref key under which ActivityStringInfo stores the server version; its presence gates
     * ActivityStringInfo.cancelGlobalDialog.
     */
    public static final String API_VERSION = "api_version";
    public static final String ASSIGNED = "ASSIGNED";
    public static final String ASSIGN_DRIVER_RIDE = "ASSIGN_DRIVER_RIDE";
    public static final String ASSIGN_DRIVER_SCHEDULED_RIDE = "ASSIGN_DRIVER_SCHEDULED_RIDE";
    /**
     * SharedPref key of the session token; httpError removes it after a 401.
     */
    public static final String AUTH_KEY = "authKey";
    public static final String BUTTON_CLICK = "button_click";
    public static final String BUTTON_NAME = "button_name";
    public static final String CLIENT_CANCEL_RIDE = "CLIENT_CANCEL_RIDE";
    public static final String COMPLETED = "COMPLETED";
    public static final String CURRENT = "CURRENT";
    public static final String DATE = "date";
    public static final String DEVICE_NAME = "device_name";
    public static final String DRIVER_ACCEPT_TEAM_REQUEST = "DRIVER_ACCEPT_TEAM_REQUEST";
    public static final String DRIVER_GAIN_EARNING = "DRIVER_GAIN_EARNING";
    public static final String DRIVER_GO_OFFLINE = "DRIVER_GO_OFFLINE";
    public static final String DRIVER_LOSE_SCHEDULED_RIDE = "DRIVER_LOSE_SCHEDULED_RIDE";
    public static final String DRIVER_PAID_WAITING = "DRIVER_PAID_WAITING";
    public static final String DRIVER_RATING_PENDING = "DRIVER_RATING_PENDING";
    public static final String DRIVER_REJECT_TEAM_REQUEST = "DRIVER_REJECT_TEAM_REQUEST";
    public static final String DRIVER_SEND_TEAM_REQUEST = "DRIVER_SEND_TEAM_REQUEST";
    public static final String DRIVER_UPCOMING_SCHEDULED_RIDE = "DRIVER_UPCOMING_SCHEDULED_RIDE";
    public static final String DRIVER_VERIFY = "DRIVER_VERIFY";
    public static final String DRIVER_WAITING = "DRIVER_WAITING";
    public static final int DURATION = 1000;
    /**
     * 12-hour clock with an AM/PM marker, in SimpleDateFormat pattern letters.
     */
    public static final String HOURFORMAT = "hh:mm a";
    public static final String IMAGE_URL = "";
    /**
     * Matched with contains against the server's update type in
     * ActivityStringInfo.appVersionMethod, which then makes the update required.
     */
    public static final String MAJOR = "MAJOR";
    public static final String MINOR = "MINOR";
    public static final String MOBILIZATIONS_NOTIFICATION = "MOBILIZATIONS_NOTIFICATION";
    public static final String MOBILIZATIONS_TERMS_AND_CONDITIONS = "https://rides.example/conductor/terms-and-conditions/";
    /**
     * XXX reads or writes an ISO offset such as +05:00 or Z, unlike SERVER_DATE_FORMAT_UTC, whose
     * quoted 'Z' is literal text and sets no zone by itself.
     */
    public static final String NEW_SERVER_DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    public static final String NO_THANKS_FLAG = "no_thanks_flag";
    public static final String ONGOING = "ONGOING";
    public static final String ONLINE = "ONLINE";
    public static final String OTPAuthKey = "otpAuthKey";
    public static final String PAGE_EVENT = "page_event";
    public static final String PAGE_NAME = "page_name";
    public static final String PENDING = "PENDING";
    public static final String PRIMARY = "primary";
    public static final String PRIVACY_POLICY = "https://rides.example/politica-privacidad/";
    public static final String PRODUCTION = "https://driver-backend.example/api/v1/driver/";
    public static final String REQUESTED = "REQUESTED";
    public static final String RIDE = "ride";
    public static final String RIDES = "RIDES";
    public static final String RT_CLIENT = "RT_CLIENT";
    public static final String RT_REGULAR = "RT_REGULAR";
    public static final String SCHEDULE_RIDE_DATE_FORMAT = "MMM dd, yyyy hh:mm a";
    public static final String SENT_REQUEST = "request_sent";
    public static final String SERVER_DATE_FORMAT = "MM/dd/yyyy";
    public static final String SERVER_DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Not final: httpError sets it to STOP_SERVICE on a 401.
     */
    public static String SERVICE_NAME = "";
    public static final String STAGING = "https://driver-backend-staging.example/api/v1/driver/";
    public static final String STOP_SERVICE = "stop";
    public static final String SURA = "SURA";
    public static String TEAM = "";
    public static final String TERMS_AND_CONDITIONS = "https://rides.example/conductor/terms-and-conditions/";
    public static final String TERMS_OF_USE = "https://www.google.com";
    public static final String TIMESTAMP = "timestamp";
    public static final String UPCOMING_SCHEDULED_RIDE = "UPCOMING_SCHEDULED_RIDE";
    public static final String USER_CANCELLED = "USER_CANCELLED";
    public static final String USER_CANCEL_RIDE = "USER_CANCEL_RIDE";

    /**
     * One loading dialog is shared by all callers. It is built with the context passed to
     * progressDialog and reused while the same context calls again.
     */
    private static Dialog dialog;

    /**
     * One bitmap shared process-wide; it stays in memory until overwritten or set to null.
     */
    public static Bitmap selectedPhoto;

    /**
     * Starts as an empty object rather than null.
     */
    public static Mobilizations selectedMobilizationToDetail = new Mobilizations();

  /**
   * Five fixed entries, each built from an upper-case code string and a label.
   */
  public static NewType[] newTypes = new NewType[]{
      new NewType("COMBUSTIBLE", "Carga de combustible"),
      new NewType("COMPARENDO", "Comparendo"),
      new NewType("START_MOBILIZATION", "Inicio de movilizaci\u00f3n"),
      new NewType("PARQUEO ", "Pago de parqueadero"),
      new NewType("TOLL ", "Peaje")};

    public static String OFFLINE = "OFFLINE";
    public static boolean initialLocationPingFlag = false;


    /**
     * Shows an alert dialog with the given message
     */
    public static void showDialog(String message, Context context) {
        try {
            // The OK button's listener does nothing because AlertDialog dismisses itself on a
            // button click; a context whose window is gone makes show throw, which is logged.
            new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok),
                    (dialog, which) -> {
                    })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }

    }

    /**
     * Answers a failed HTTP status: a 401 tells the driver the session has expired and stops the ride
     * service's polling (OK forgets the token and opens the start screen as a new task); any other
     * status shows went_wrong.
     */
    public static void httpError(int code, Context context) {
        // Every code but 401, such as 0 or 500, gets the generic went_wrong alert, and no state is
        // cleared.
        if (code != 401) {
            showDialog(context.getString(R.string.went_wrong), context);
            return;
        }
        // Set before the alert is built, so the stop request holds even if the alert cannot be
        // shown.
        SERVICE_NAME = STOP_SERVICE;
        try {
            new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(context.getString(R.string.session_expired))
                .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                    // The token is removed only when the user taps OK; until then the stored
                    // session key remains.
                    SharedPref.removeKey(AUTH_KEY);
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK empties the task and starts MainActivity as its
                    // root, so back cannot return to screens of the expired session; NEW_TASK also
                    // allows the start from a non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Shows the full-screen loading dialog with the given message
     */
    public static void progressDialog(final Context context, String message) {
        try {
            // A dialog built for another screen cannot show on this one (that window may be gone).
            if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != context) {
                // A Dialog built with a theme wraps its context in a ContextThemeWrapper, so
                // getBaseContext above yields the context it was built with; the check compares by
                // identity.
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            // Only outside taps are blocked; the back key still cancels this dialog, unlike the
            // update dialog in ActivityStringInfo.
            dialog.setCanceledOnTouchOutside(false);

            // Inflated again on every call, even for a reused dialog, so the views found below are
            // fresh and carry no earlier animations.
            dialog.setContentView(R.layout.loading);

            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);

            loadingMessage.setText(message);

            // Showing a dialog that is already on screen keeps it there; the new message and
            // animations replace the old ones.
            dialog.show();

            Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting the same animation when it ends makes each icon loop for as long
                    // as the dialog shows; the other two listeners do the same.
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
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * To cancel dialog
     */
    public static void cancelDialog() {
        // The dialog is only dismissed, not released, so the next progressDialog call from the
        // same screen reuses it.
        if (dialog != null) {
            // Dismissing a dialog that is not showing does nothing, so repeated calls have no
            // further effect.
            dialog.dismiss();
        }
    }

    /**
     * Here I am checking if there is an internet connection or not
     *
     * @param mCtx application context
     * @return if true then there is some internet connection
     * otherwise there is no connection
     */
    public static boolean isConnected(Context mCtx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mCtx.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting is also true while a link is still being set up, so true does
        // not promise that data already flows.
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * @param pice Value to convert into currency
     * @return String
     * value in currency form
     */
    public static String moneyConversion(double pice) {
        try {
            // Rounds to whole units first, so the two decimal places added next are always zero.
            int roundPice = (int) Math.round(pice);
            BigDecimal bigDecimal = new BigDecimal(roundPice).setScale(2,
                    BigDecimal.ROUND_HALF_UP);
            // German formatting groups thousands with dots and uses a comma for decimals, while
            // the currency set next is the US dollar. Example: 1234.56 rounds to 1235, is written
            // as 1.235 followed by ",00", and only the text before that first comma is returned.
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("de", "DE"));
            numberFormat.setCurrency(Currency.getInstance(new Locale("en", "US")));
            String newPrice = numberFormat.format(bigDecimal);
            return newPrice.split(",")[0];
        } catch (Exception e) {
            Log.e(" ", " " + e.getMessage());
        }
        // Reached only when formatting throws.
        return "0.00";
    }

    /**
     * In this method we checking the device GPS
     * if it is enable or disable and send related
     * message.
     *
     * @return if true then gps is enable
     * otherwise gps is disable
     */
    public static boolean isGpsEnable(Context context) {
        boolean enableGPS = false;
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Each provider is queried in its own try, so a failure checking one leaves that flag
            // false without skipping the other.
            enableGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.e("Constants ", " isGpsEnabled() " + e.getMessage());
        }
        boolean enableNetwork = false;
        try {
            enableNetwork = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e("Constants", "isGPSENABLE() network " + e.getMessage());
        }
        Log.e("Constants", "gps enable " + enableGPS);
        Log.e("Constants", "network enable " + enableNetwork);
        // Either provider being on counts as enabled, so network-only location also returns true.
        return enableGPS || enableNetwork;
    }

    /**
     * ip address
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback address in enumeration order wins; it may be IPv6 or
                    // IPv4, and link-local addresses are not skipped.
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        Log.i("TAG", "***** IP=" + ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("TAG", ex.toString());
        }
        // Null when every address is loopback or listing the interfaces throws SocketException.
        return null;
    }

    public static void printObject(Object mainObject) {
    }

    public static float roundHalf(float f) {
        // The int cast truncates toward zero and r is the fraction left over: 2.3 gives r 0.3 and
        // returns 2.5, 2.8 returns 3, 2.2 returns 2. For negative input r is zero or below, so
        // -1.8 returns -1.
        int c = (int) f;
        float n = (float) c;
        float r = f - n;
        if (r < 0.25) {
            return n;
        } else if (r < 0.75) {
            return n + 0.5f;
        } else {
            // ++c yields c + 1 as an int, widened to float on return.
            return ++c;
        }
    }

    public static String SCREEN_NAME = "";
    public static boolean enableSignOut = true;
}

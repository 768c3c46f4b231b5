/*
 * Turns connectivity broadcasts into a full-screen loading dialog and an optional listener call.
 * On each broadcast onReceive asks ConnectivityManager for the Wi-Fi and mobile network info and
 * treats either one connected or connecting as online. It then dismisses the dialog when online,
 * or shows it with a fixed offline message when not. One dialog object is kept in a field across
 * broadcasts, so showing and dismissing act on the same instance. After the dialog step, any
 * listener given through setListener gets the combined online flag.
 */
package com.quarato.broadcast_receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.R;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    /**
     * Public action name; onReceive neither reads it nor checks the incoming intent's action.
     */
    public static final String ACTION_NET = "NetworkChangeReceiver" + " NETWORK_CHANGE";
    /**
     * Created on the first offline broadcast and kept for reuse after that; it stays null until
     * then, and cancelDialog allows for that.
     */
    private Dialog dialog;
    /**
     * Optional callback that stays null until setListener runs; while it is null the notification
     * step is skipped.
     */
    private onNetworkChange networkChange;

    public void setListener(onNetworkChange networkChange) {
        this.networkChange = networkChange;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This starting value is overwritten below before it is read.
        boolean isConnectedWifi = true;
        // Either lookup can return null, for example when the device lacks that network type, and
        // null counts as not connected.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // isConnectedOrConnecting means a network that is still being set up already counts as
        // online and hides the dialog.
        boolean isConnectedMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        isConnectedWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        // Either network is enough: the dialog shows only when neither is connected.
        if (isConnectedMobile || isConnectedWifi) {
            Log.i("NET", "Connected " + isConnectedMobile + " wifi " + isConnectedWifi);
            cancelDialog();
        } else {
            Log.i("NET", "Not Connected " + isConnectedMobile + " wifi " + isConnectedWifi);
            progressDialog(context, "Internet connection is off. Please try again...");
        }
        // Runs after the dialog is shown or dismissed and gets the same combined flag; for
        // example, Wi-Fi off with mobile connected passes true.
        if (networkChange != null) {
            networkChange.netChange(isConnectedMobile || isConnectedWifi);
        }
    }

    /**
     * Callback type for setListener; netChange receives true when Wi-Fi or mobile is connected or
     * connecting.
     */
    public interface onNetworkChange {
        void netChange(boolean isConnected);
    }

    /**
     * Shows the shared dialog with the loading layout and the message, then starts three
     * self-restarting icon animations; exceptions inside the try are logged instead of reaching
     * onReceive.
     */
    public void progressDialog(Context context, String message) {
        try {
            // The dialog is built once with the first context given; later calls reuse it even
            // when another context is passed.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            // Setting the content view on every call inflates fresh icon and text views, and the
            // lookups below read those.
            dialog.setContentView(R.layout.loading);
            ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessageView = dialog.findViewById(R.id.loadingMessage);
            loadingMessageView.setText(message);

            dialog.show();

            Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each listener restarts its animation on the same icon when it ends, so the three
            // icons keep pulsing with no end of their own.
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
            Log.e("Constants", e.getMessage());
        }
    }

    /**
     * Dismisses the shared dialog if one exists, does nothing before the first offline broadcast,
     * and logs any error from dismiss.
     */
    public void cancelDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

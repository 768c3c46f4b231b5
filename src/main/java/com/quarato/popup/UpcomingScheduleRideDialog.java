/*
 * Shows a message about a scheduled ride and can optionally cancel that ride on the server.
 * newInstance stores the text, the ride id and the showCancel flag as arguments. onCreateView
 * reads them to fill the text and either hide the cancel button or wire it to cancelScheduledRide.
 * That method sends the cancel call with the stored authKey and closes the dialog only when the
 * server reports success. onDismiss runs on every dismissal, whether from OK or a successful
 * cancel, and notifies the host.
 */
package com.quarato.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.rides.RideResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Message about a scheduled ride (a push, or a server error). With showCancel other than "0" it
 * also offers to cancel that ride. On dismissal a host implementing IDismissCallback is told.
 */
public class UpcomingScheduleRideDialog extends DialogFragment {

    /**
     * Implemented by a host activity that needs to know when this dialog has closed. It is called
     * from onDismiss.
     */
    public interface IDismissCallback {
        void dialogDismissed();
    }

    private final String TAG = "UpcomingScheduleRideDialog";

    /**
     * All three values go into the arguments Bundle, so they survive recreation of the fragment.
     * ride_id is read back only when cancel is tapped.
     */
    public static UpcomingScheduleRideDialog newInstance(String body, String rideId, String showCancel) {
        UpcomingScheduleRideDialog dialog = new UpcomingScheduleRideDialog();
        Bundle bundle = new Bundle();
        bundle.putString("body", body);
        bundle.putString("ride_id", rideId);
        bundle.putString("show_cancel", showCancel);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_upcoming_schedule_ride, container, false);
        ((TextView) view.findViewById(R.id.upcomingMessage)).setText(getArguments().getString("body"));
        view.findViewById(R.id.upcomingOk).setOnClickListener(v -> dismiss());
        View cancel = view.findViewById(R.id.upcomingCancel);
        // Only the exact string "0" hides the button. A null showCancel, or any other text such as
        // "1" or "false", leaves the button visible and active.
        if ("0".equals(getArguments().getString("show_cancel"))) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setOnClickListener(v -> cancelScheduledRide());
        }
        return view;
    }

    /**
     * Cancels the scheduled ride named in the arguments and closes the popup on success.
     */
    private void cancelScheduledRide() {
        // The host activity serves as the context for the connectivity check, the progress dialog,
        // SharedPref and the Retrofit callback.
        final Context context = getActivity();
        if (!Constants.isConnected(context)) {
            Constants.showDialog(getString(R.string.internet_is_off), context);
            return;
        }
        try {
            // The progress dialog is closed on every path below: in onResponse, in onFailure, or
            // in the catch block if building or enqueuing the call throws.
            Constants.progressDialog(context, getString(R.string.cancelling_trip));
            // SharedPref must be initialised before getStr can supply the authKey that authorises
            // the cancel request.
            SharedPref.init(context);
            Call<RideResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"))
                    .cancelScheduledRide(getArguments().getString("ride_id"));
            call.enqueue(new RetrofitCallback<>(context, new Callback<RideResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                    // The progress dialog is closed first, so it is never left on screen, whatever
                    // the outcome.
                    Constants.cancelDialog();
                    if (response.isSuccessful()) {
                        if (response.body().getSuccess()) {
                            // The answer can arrive after the host has saved its state. In that
                            // case a plain dismiss would throw IllegalStateException, while this
                            // variant still closes the dialog.
                            dismissAllowingStateLoss();
                        } else {
                            // When the request succeeds at the HTTP level but the server's success
                            // flag is false, the server's error text is shown and this dialog
                            // stays open.
                            Constants.showDialog(response.body().getError(), context);
                        }
                    } else {
                        Constants.httpError(response.code(), context);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                    Constants.cancelDialog();
                }
            }));
        } catch (Exception e) {
            Constants.cancelDialog();
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // An instanceof check guards the callback. Hosts without IDismissCallback are skipped, and
        // so is a null activity after detachment, because instanceof is false for null.
        if (getActivity() instanceof IDismissCallback) {
            ((IDismissCallback) getActivity()).dialogDismissed();
        }
    }
}

/*
 * A confirmation dialog for one ride, which newInstance stores in the arguments under "ride". "No"
 * only dismisses the dialog. "Yes" runs cancelRide, which checks connectivity and sends canceRide
 * with the ride id and stored authKey. On success it dismisses the dialog and then calls
 * cancelTrip on the target fragment.
 */
package com.quarato.popup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.rides.model.Ride;
import com.quarato.signup.response.SignUpResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Asks to confirm cancelling the ride, cancels it on the server and then tells the target
 * fragment, which must implement OnCancelTrip (set with setTargetFragment).
 */
public class CancelTripFragment extends DialogFragment {

    /**
     * Called once, after the server confirms the cancellation and the dialog has been dismissed.
     */
    public interface OnCancelTrip {
        void cancelTrip();
    }

    private final String TAG = "CancelTripFragment";

    /**
     * The ride is kept as a Parcelable in the arguments, so it is still there if the dialog is
     * recreated.
     */
    public static CancelTripFragment newInstance(Ride ride) {
        CancelTripFragment fragment = new CancelTripFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ride", ride);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_cancel_trip, container, false);
        view.findViewById(R.id.cancelTripYes).setOnClickListener(v -> cancelRide());
        view.findViewById(R.id.cancelTripNo).setOnClickListener(v -> dismiss());
        return view;
    }

    private void cancelRide() {
        final Context context = getActivity();
        // The target must implement OnCancelTrip. The cast runs before the try, so a mismatch
        // throws here before any request is made.
        final OnCancelTrip onCancelTrip = (OnCancelTrip) getTargetFragment();
        // When offline, only the message is shown; no request is sent and the dialog stays open.
        if (!Constants.isConnected(context)) {
            Constants.showDialog(getString(R.string.internet_is_off), context);
            return;
        }
        try {
            Constants.progressDialog(context, getString(R.string.cancelling_trip));
            // Must run before SharedPref.getStr("authKey") on the next lines.
            SharedPref.init(context);
            Ride ride = getArguments().getParcelable("ride");
            Call<SignUpResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).canceRide(ride.getRideId());
            call.enqueue(new RetrofitCallback<>(context, new Callback<SignUpResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Response<SignUpResponse> response) {
                    Constants.cancelDialog();
                    if (response.isSuccessful()) {
                        if (response.body().getSuccess()) {
                            // dismissAllowingStateLoss does not throw if the answer arrives after
                            // the host has saved its state. The target is told only after the
                            // dialog is gone.
                            dismissAllowingStateLoss();
                            onCancelTrip.cancelTrip();
                        } else {
                            Constants.showDialog(response.body().getError(), context);
                        }
                    } else {
                        Constants.httpError(response.code(), context);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<SignUpResponse> call, @EverythingIsNonNull Throwable t) {
                    Constants.cancelDialog();
                }
            }));
        } catch (Exception e) {
            // Anything thrown while building or sending the request closes the progress dialog
            // opened above and is logged; the confirmation stays open.
            Constants.cancelDialog();
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

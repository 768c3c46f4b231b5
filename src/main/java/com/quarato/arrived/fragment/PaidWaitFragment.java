/*
 * Extends WaitFragment and, after that class's onActivityCreated has run, reveals the paid-wait
 * panel. It then runs a one-second countdown whose length is the expiry time minus the server
 * timestamp, both parsed as UTC. Each tick rebuilds the text with the two costs, which are
 * formatted once beforehand. onDestroyView cancels the timer started here.
 */
package com.quarato.arrived.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.rides.model.Ride;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * WaitFragment once the free wait is over: the same screen (ride code to begin, call, cancel,
 * popups) plus the paid-waiting countdown to paidWaitingExpiryTimestamp, measured from the given
 * server timestamp, with the paid-waiting cost and the waiting cost so far.
 */
public class PaidWaitFragment extends WaitFragment {
    private static final String TAG = "PaidWaitFragment";
    private CountDownTimer paidTimer;

    public static PaidWaitFragment newInstance(Ride ride, String timestamp) {
        PaidWaitFragment fragment = new PaidWaitFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ride", ride);
        bundle.putString("timestamp", timestamp);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Ride ride = getArguments().getParcelable("ride");
        final Context context = getActivity();
        final TextView waitPaidTimer = getView().findViewById(R.id.waitPaidTimer);
        getView().findViewById(R.id.paidWaitLayout).setVisibility(View.VISIBLE);
        // A missing cost meta counts as a paid cost of 0.
        final String paidCost = Constants.moneyConversion(ride.getPaidWaitingCostMeta() == null ? 0 : ride.getPaidWaitingCostMeta().getPaidWaitingCost());
        final String waitingCost = Constants.moneyConversion(ride.getWaitingCost());
        long paidWaitDiff = 0;
        try {
            SimpleDateFormat form = new SimpleDateFormat(Constants.SERVER_DATE_FORMAT_UTC);
            form.setTimeZone(TimeZone.getTimeZone("UTC"));
            paidWaitDiff = form.parse(ride.getPaidWaitingExpiryTimestamp()).getTime() - form.parse(getArguments().getString("timestamp")).getTime();
        } catch (Exception e) {
            // Without both times the countdown starts at 00:00.
            Log.e(TAG, " " + e.getMessage());
        }
        // The max clamps a past expiry to 0, so the timer finishes at once and shows the red
        // 00:00.
        paidTimer = new CountDownTimer(Math.max(paidWaitDiff, 0), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Minutes are the whole minutes left and are not capped, and seconds are the
                // remainder: 125000 ms shows 02:05 and 3900000 ms shows 65:00.
                String mmss = String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60);
                waitPaidTimer.setText(context.getString(R.string.paid_wait_timer, mmss, paidCost, waitingCost));
            }

            @Override
            public void onFinish() {
                waitPaidTimer.setText(context.getString(R.string.paid_wait_timer, "00:00", paidCost, waitingCost));
                // Red text marks the finished countdown.
                waitPaidTimer.setTextColor(Color.RED);
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the ticks from writing to the TextView after the view is gone.
        paidTimer.cancel();
    }
}

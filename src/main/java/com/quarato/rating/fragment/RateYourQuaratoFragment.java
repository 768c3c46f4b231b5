/*
 * Last screen of a ride. The fragment receives the Ride through its arguments and shows the actual
 * cost, the driver earning, the waiting cost and the taxes. A touch handler on the rating bar
 * snaps it to whole stars. rateRide posts that rating, with the ride id and the stored authKey. On
 * the server's success flag the host activity, cast to OnServiceToggle, takes over through
 * offCurrentRide. The context saved in onAttach is used for all dialogs and callbacks.
 */
package com.quarato.rating.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.OnServiceToggle;
import com.quarato.partnership.model.TotalTaxes;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.Rate;
import com.quarato.rides.model.Ride;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * End of a ride: its fare summary and a rating of the rider. Rating sends it to the server and
 * hands back to HomeActivity (OnServiceToggle.offCurrentRide), which routes to the next screen.
 */
public class RateYourQuaratoFragment extends Fragment {
    private final String TAG = "RateYourQuaratoFragment";
    private Ride ride;
    /**
     * Set in onAttach. rateRide uses it for dialogs, for the Retrofit callback and as the
     * OnServiceToggle host.
     */
    private Context context;
    private SimpleRatingBar ratingBar;

    public static RateYourQuaratoFragment newInstance(Ride ride) {
        RateYourQuaratoFragment fragment = new RateYourQuaratoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ride", ride);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SharedPref is initialised here because rateRide reads authKey from it.
        SharedPref.init(getActivity());
        // onCreate runs before onCreateView, so ride is set before the fare fields are filled from
        // it.
        ride = getArguments().getParcelable("ride");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_your_quarato, container, false);
        ((TextView) view.findViewById(R.id.rateActualCost)).setText(getString(R.string.fare_actual_cost, Constants.moneyConversion(ride.getActualCost())));
        ((TextView) view.findViewById(R.id.rateDriverEarning)).setText(getString(R.string.fare_driver_earning, Constants.moneyConversion(ride.getDriverEarning())));
        ((TextView) view.findViewById(R.id.rateWaitingCost)).setText(getString(R.string.fare_waiting_cost, Constants.moneyConversion(ride.getFinalWaitingCost())));
        TotalTaxes taxes = ride.getTaxes();
        // A ride without taxes shows zero instead of throwing. Only getExtra of TotalTaxes feeds
        // the taxes line.
        double totalTaxes = taxes == null ? 0 : taxes.getExtra();
        ((TextView) view.findViewById(R.id.rateTaxes)).setText(getString(R.string.fare_taxes, Constants.moneyConversion(totalTaxes)));
        ratingBar = view.findViewById(R.id.rateUserRating);
        // A tap or a drag sets whole stars: the fifth of the bar touched, 1 to 5.
        ratingBar.setOnTouchListener((v, event) -> {
            // The touch X position is mapped to one of five equal slices and then clamped. For
            // example, on a bar 500 wide, x=230 gives 230*5/500=2.3, which truncates to 2, plus 1
            // gives 3 stars. x=-10 gives -0.1, which truncates to 0, plus 1 gives 1 star. x=500
            // gives 6, which is clamped to 5.
            ratingBar.setRating(Math.max(1, Math.min(5, (int) (event.getX() * 5 / v.getWidth()) + 1)));
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A click is reported only when the finger lifts, so accessibility services see
                // one click per gesture.
                v.performClick();
            }
            // The listener returns true to consume every event, so the bar's own touch handling
            // never runs and only the whole-star value set above is kept.
            return true;
        });
        view.findViewById(R.id.rateButton).setOnClickListener(v -> rateRide());
        return view;
    }

    private void rateRide() {
        ActivityStringInfo.firebaseAnalytics(getString(R.string.rate_button));
        if (!Constants.isConnected(context)) {
            Constants.showDialog(getString(R.string.internet_is_off), context);
            return;
        }
        try {
            Constants.progressDialog(context, getString(R.string.rating_ride));
            Rate rate = new Rate();
            // Because of the touch handler, the value sent is a whole number from 1 to 5.
            rate.setRating(ratingBar.getRating());
            Call<RideResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).rateRide(ride.getRideId(), rate);
            call.enqueue(new RetrofitCallback<>(context, new Callback<RideResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                    Constants.cancelDialog();
                    if (response.isSuccessful()) {
                        if (response.body().getSuccess()) {
                            ((OnServiceToggle) context).offCurrentRide();
                        } else {
                            Constants.showDialog(response.body().getError(), context);
                        }
                    } else {
                        Constants.httpError(response.code(), context);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Throwable t) {
                    // A failed call only closes the progress dialog; the screen stays, so the
                    // driver can tap rate again.
                    Constants.cancelDialog();
                }
            }));
        } catch (Exception e) {
            Constants.cancelDialog();
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

/*
 * Shows the pickup screen for the ride passed in the arguments: the rider's name, rating and photo
 * and the matching car, with buttons to call, navigate, cancel and report arrival. onAttach keeps
 * the host context, which every dialog and the casts to IChangeFragment and OnServiceToggle use.
 * Arrival is a Retrofit call, and the ride in its reply is what builds WaitFragment. Cancelling
 * goes through a CancelTripFragment dialog that targets this fragment and calls back into
 * cancelTrip.
 */
package com.quarato.arrived.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.arrived.ArrivedRideResponse;
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.fragment_interface.OnServiceToggle;
import com.quarato.popup.CancelTripFragment;
import com.quarato.rides.model.Car;
import com.quarato.rides.model.Ride;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Driving to the pickup of an accepted ride: the rider and the car, call, navigation to the start
 * location and cancel. "Arrived" tells the server and opens WaitFragment with the server time of
 * that answer. The host must be HomeActivity (IChangeFragment, OnServiceToggle).
 */
public class ArrivedFragment extends Fragment implements CancelTripFragment.OnCancelTrip {
    private final String TAG = "ArrivedFragment";
    private Ride ride;
    /**
     * Broadcast time from the arguments; null when the fragment was made through the one-argument
     * newInstance.
     */
    private String timeStamp;
    private Context context;

    /**
     * RT_REGULAR rides come without the broadcast timestamp.
     */
    public static ArrivedFragment newInstance(Ride ride) {
        return newInstance(ride, null);
    }

    public static ArrivedFragment newInstance(Ride ride, String timestamp) {
        ArrivedFragment fragment = new ArrivedFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ride", ride);
        // A null timestamp is stored as is, so getString returns null for it later.
        bundle.putString("timestamp", timestamp);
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
        // arrived() reads the stored authKey through SharedPref, which is set up here.
        SharedPref.init(getActivity());
        ride = getArguments().getParcelable("ride");
        timeStamp = getArguments().getString("timestamp");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrived, container, false);
        TextView nameOfUser = view.findViewById(R.id.nameOfUserArrived);
        // Same name rules as WaitFragment: capitalised and cut to 12 characters for RT_REGULAR,
        // otherwise the client name or "SURA".
        if (ride.getRideType().equals(Constants.RT_REGULAR)) {
            // Each part gets its first letter upper-cased; an empty part stays empty, so an empty
            // first name leaves a leading space. A first name of 8 letters and a last name of 6
            // give 15 characters, more than 12, so the first 12 are shown followed by "...".
            String name = (ride.getUser().getFirstName().isEmpty() ? "" : ride.getUser().getFirstName().substring(0, 1).toUpperCase() + ride.getUser().getFirstName().substring(1)) + " " + (ride.getUser().getLastName().isEmpty() ? "" : ride.getUser().getLastName().substring(0, 1).toUpperCase() + ride.getUser().getLastName().substring(1));
            nameOfUser.setText(name.length() > 12 ? name.substring(0, 12) + "..." : name);
        } else {
            nameOfUser.setText(ride.getClientName() == null || ride.getClientName().isEmpty() ? Constants.SURA : ride.getClientName());
        }
        SimpleRatingBar rating = view.findViewById(R.id.arrivedUserRating);
        // Disabled so the bar only displays the rider's rating and takes no touches.
        rating.setEnabled(false);
        rating.setRating(Constants.roundHalf(ride.getUser().getRating()));
        // Finds the rider's car whose id equals the ride's car id; when none matches, the car text
        // keeps its layout value.
        for (Car car : ride.getUser().getCarList()) {
            if (car.getId().equals(ride.getCarId())) {
                ((TextView) view.findViewById(R.id.carArrived)).setText(car.getMake() + " " + car.getModel() + " - " + car.getRegistrationNumber());
                break;
            }
        }
        // The spinner shows only while Picasso loads a picture, and both callbacks hide it;
        // without a URL this branch leaves it as laid out.
        if (ride.getUser().getProfilePicUrl() != null) {
            final ProgressBar progressBar = view.findViewById(R.id.progressbarArrived);
            progressBar.setVisibility(View.VISIBLE);
            Picasso.get().load(ride.getUser().getProfilePicUrl()).placeholder(R.mipmap.ic_launcher_round_user).into((ImageView) view.findViewById(R.id.userImageArrived), new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        view.findViewById(R.id.callArrived).setOnClickListener(v ->
                ActivityStringInfo.call(getActivity(), ride.getUser().getCountryCode() + ride.getUser().getPhoneNumber()));
        view.findViewById(R.id.navigateArrived).setOnClickListener(v -> {
            ActivityStringInfo.firebaseAnalytics(getString(R.string.navigate));
            // Navigating and cancelling both need GPS on; otherwise the gps_is_off dialog shows
            // instead.
            if (Constants.isGpsEnable(context)) {
                ActivityStringInfo.chooseNavigation(getActivity(), ride.getStartLocation());
            } else {
                Constants.showDialog(getString(R.string.gps_is_off), context);
            }
        });
        view.findViewById(R.id.closeArrived).setOnClickListener(v -> {
            ActivityStringInfo.firebaseAnalytics(getString(R.string.cancel_trip));
            if (Constants.isGpsEnable(context)) {
                DialogFragment fragment = CancelTripFragment.newInstance(ride);
                // The target fragment ties the dialog back to this fragment as its OnCancelTrip.
                fragment.setTargetFragment(ArrivedFragment.this, 0);
                fragment.show(getParentFragmentManager().beginTransaction(), "dialog");
            } else {
                Constants.showDialog(getString(R.string.gps_is_off), context);
            }
        });
        view.findViewById(R.id.arrivedButton).setOnClickListener(v -> arrived());
        return view;
    }

    /**
     * Needs GPS and a connection, checked in that order like the other ride steps.
     */
    private void arrived() {
        ActivityStringInfo.firebaseAnalytics(getString(R.string.arrived_button));
        if (!Constants.isGpsEnable(context)) {
            Constants.showDialog(getString(R.string.gps_is_off), context);
            return;
        }
        if (!Constants.isConnected(context)) {
            Constants.showDialog(getString(R.string.internet_is_off), context);
            return;
        }
        try {
            // The progress dialog opens before the call, and every callback path, the catch
            // included, closes it with cancelDialog.
            Constants.progressDialog(context, getString(R.string.arriving));
            // Each press builds a fresh service carrying the stored authKey and posts only the
            // ride id.
            Call<ArrivedRideResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).arrived(ride.getRideId());
            call.enqueue(new RetrofitCallback<>(context, new Callback<ArrivedRideResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<ArrivedRideResponse> call, @EverythingIsNonNull Response<ArrivedRideResponse> response) {
                    Constants.cancelDialog();
                    if (response.isSuccessful()) {
                        ArrivedRideResponse body = response.body();
                        // A 2xx reply can still carry success false, whose error text is then
                        // shown instead of moving on.
                        if (body.getSuccess()) {
                            // WaitFragment counts the free wait from this server time; the
                            // broadcast's time stands in only when the answer has none.
                            String timestamp = body.getTimestamp() != null ? body.getTimestamp() : timeStamp;
                            ((IChangeFragment) context).changeFragment(WaitFragment.newInstance(body.getRideWrapper().getRide(), timestamp), "WaitFragment");
                        } else {
                            Constants.showDialog(body.getError(), context);
                        }
                    } else {
                        // A non-2xx reply is handed by its status code to Constants.httpError.
                        Constants.httpError(response.code(), context);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<ArrivedRideResponse> call, @EverythingIsNonNull Throwable t) {
                    // On a failed call this callback only closes the progress dialog, and the
                    // screen stays for another try.
                    Constants.cancelDialog();
                }
            }));
        } catch (Exception e) {
            // An exception while setting up the call closes the dialog and is only logged.
            Constants.cancelDialog();
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * Called by CancelTripFragment once the server has cancelled the ride.
     */
    @Override
    public void cancelTrip() {
        ((OnServiceToggle) context).offCurrentRide();
    }
}

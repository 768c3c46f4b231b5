package com.quarato.home.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.arrived.fragment.ArrivedFragment;
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.fragment_interface.IPassRide;
import com.quarato.fragment_interface.IPassRideWithTimestamp;
import com.quarato.home.HomeActivity;
import com.quarato.home.adapter.MultipleRidesAdapter;
import com.quarato.popup.InfoFragment;
import com.quarato.rides.RideResponse;
import com.quarato.rides.model.Ride;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Pages the requested rides, one MultipleRidesAdapter card each. An accepted ride switches the
 * ride service to the current ride and opens ArrivedFragment; a rejected one leaves the pager.
 * The host must implement IChangeFragment (HomeActivity).
 */
public class ViewPagerContainerFragment extends Fragment implements IPassRide, IPassRideWithTimestamp {
    private final String TAG = "ViewPagerContainerFragment";
    private ArrayList<Ride> rides;
    private MultipleRidesAdapter adapter;
    private Context context;

    /**
     * timestamp is the server time of the list; the cards count down to each request's expiry
     * from it.
     */
    public static ViewPagerContainerFragment newInstance(ArrayList<Ride> rides, String timestamp) {
        ViewPagerContainerFragment fragment = new ViewPagerContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("rides", rides);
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
        SharedPref.init(getActivity());
        rides = getArguments().getParcelableArrayList("rides");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager_container, container, false);
        ViewPager2 ridesPager = view.findViewById(R.id.ridesPager);
        adapter = new MultipleRidesAdapter(getActivity(), rides, false, this, getArguments().getString("timestamp"), this);
        ridesPager.setAdapter(adapter);
        HomeActivity.signOutQuarato.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Accepted RT_REGULAR ride. The mode is CURRENT first, so the next poll of the ride service
     * asks for the current ride instead of rebuilding this pager.
     */
    @Override
    public void passRide(Ride ride) {
        Constants.SERVICE_NAME = Constants.CURRENT;
        ((IChangeFragment) context).changeFragment(ArrivedFragment.newInstance(ride), "ArrivedFragment");
    }

    @Override
    public void passRide(Ride ride, String timestamp) {
        Constants.SERVICE_NAME = Constants.CURRENT;
        ((IChangeFragment) context).changeFragment(ArrivedFragment.newInstance(ride, timestamp), "ArrivedFragment");
    }

    /**
     * Asks before rejecting; "yes" rejects the ride on the server.
     */
    @Override
    public void showDialog(final Ride ride) {
        new AlertDialog.Builder(context).setTitle("").setMessage(getString(R.string.reject_ride_confirm))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> rejectRide(ride))
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void rejectRide(final Ride ride) {
        if (!Constants.isConnected(context)) {
            Constants.showDialog(getString(R.string.internet_is_off), context);
            return;
        }
        try {
            Constants.progressDialog(context, getString(R.string.rejecting_ride));
            Call<RideResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).rejectRide(ride.getRideId());
            call.enqueue(new RetrofitCallback<>(context, new Callback<RideResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<RideResponse> call, @EverythingIsNonNull Response<RideResponse> response) {
                    Constants.cancelDialog();
                    if (response.isSuccessful()) {
                        if (response.body().getSuccess()) {
                            // The adapter holds this same list, so the card goes with the ride.
                            rides.remove(ride);
                            adapter.notifyDataSetChanged();
                        } else {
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

    /**
     * Opens the route in the Google Maps app; like the schedule lists, it needs that app.
     */
    @Override
    public void showRoute(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    @Override
    public void showInfo(String text) {
        InfoFragment.newInstance(text).show(getParentFragmentManager().beginTransaction(), "dialog");
    }
}

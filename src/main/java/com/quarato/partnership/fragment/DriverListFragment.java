/*
 * Loads the team candidates from the server with the stored authKey each time the view is created.
 * It lists them through DriverAdapter, or shows noCandidatesText when the list is empty.
 * Navigation goes through the IChangeFragment host captured in onAttach: the close button and each
 * row both replace this fragment through it. The context captured there is also what the response
 * callback uses for its dialogs.
 */
package com.quarato.partnership.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.fragment_interface.IChangeFragment;
import com.quarato.home.fragment.TeamActionsFragment;
import com.quarato.partnership.DriverAdapter;
import com.quarato.partnership.model.Driver;
import com.quarato.partnership.response.CandidateResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * The drivers who can be asked to form a team. A row opens SelectPartnerFragment for that driver;
 * close goes back to TeamActionsFragment.
 */
public class DriverListFragment extends Fragment {
    private final String TAG = "DriverListFragment";
    private IChangeFragment changeFragment;
    private Context context;
    private RecyclerView driverRecyclerView;
    private TextView noCandidatesText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            // A host that does not implement IChangeFragment makes this cast throw. The catch logs
            // it, and changeFragment stays null while context is already set.
            changeFragment = (IChangeFragment) context;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so the fragment keeps no reference to the host after it is gone.
        changeFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_list, container, false);
        // Must run before getCandidates reads "authKey" from SharedPref.
        SharedPref.init(getActivity());
        driverRecyclerView = view.findViewById(R.id.driverRecyclerView);
        noCandidatesText = view.findViewById(R.id.noCandidatesText);
        driverRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.findViewById(R.id.closeDriverList).setOnClickListener(v ->
                changeFragment.changeFragment(new TeamActionsFragment(), "TeamActionsFragment"));
        // The request is sent on every view creation, so coming back to this fragment fetches the
        // list again.
        getCandidates();
        return view;
    }

    private void getCandidates() {
        Constants.progressDialog(getActivity(), getString(R.string.fetching_candidates));
        // The authKey stored by LoginActivity after code verification authenticates this call.
        Call<CandidateResponse> call = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey")).getCandidates();
        call.enqueue(new RetrofitCallback<>(getActivity(), new Callback<CandidateResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<CandidateResponse> call, @EverythingIsNonNull Response<CandidateResponse> response) {
                // The dialog is closed before the isAdded check, so it is closed even when the
                // fragment has already left.
                Constants.cancelDialog();
                // The answer can arrive after the driver has left this screen.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    CandidateResponse candidateResponse = response.body();
                    if (candidateResponse.getSuccess()) {
                        showDrivers(candidateResponse.getDrivers());
                    } else {
                        Constants.showDialog(candidateResponse.getError(), context);
                    }
                } else {
                    // Non-2xx statuses go to Constants.httpError with the numeric code, not a
                    // fixed message.
                    Constants.httpError(response.code(), context);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<CandidateResponse> call, @EverythingIsNonNull Throwable t) {
                Constants.cancelDialog();
            }
        }));
    }

    private void showDrivers(final List<Driver> drivers) {
        // An empty list shows the notice and sets no adapter, so the RecyclerView stays blank.
        if (drivers.isEmpty()) {
            noCandidatesText.setVisibility(View.VISIBLE);
            return;
        }
        DriverAdapter adapter = new DriverAdapter(drivers, context);
        adapter.setOnItemClickListener(new DriverAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // position indexes the same drivers list handed to the adapter, so the Driver of
                // the tapped row goes to SelectPartnerFragment.
                changeFragment.changeFragment(SelectPartnerFragment.newInstance(drivers.get(position)), "SelectPartnerFragment");
            }

            @Override
            public void onItemLongClick(int position, View v) {
            }
        });
        driverRecyclerView.setAdapter(adapter);
    }
}

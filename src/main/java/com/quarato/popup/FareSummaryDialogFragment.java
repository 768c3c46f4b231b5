package com.quarato.popup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.firebase.model.PopupMessageObject;

/**
 * Fare summary pushed when a ride is cancelled or its earning is settled: the user, the ride's
 * cost, and this driver's earning and taxes. Rides other than RT_REGULAR show "SURA" when no user
 * name came.
 */
public class FareSummaryDialogFragment extends DialogFragment {
    private final String TAG = "FareSummaryDialogFragment";

    public static FareSummaryDialogFragment newInstance(PopupMessageObject messageObject, String rideType) {
        FareSummaryDialogFragment fragment = new FareSummaryDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", messageObject);
        bundle.putString("ride_type", rideType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_fare_summary, container, false);
        PopupMessageObject message = getArguments().getParcelable("message");
        String name = message.getUserName();
        if ((name == null || name.isEmpty()) && !Constants.RT_REGULAR.equals(getArguments().getString("ride_type"))) {
            name = Constants.SURA;
        }
        ((TextView) view.findViewById(R.id.fareUserName)).setText(name);
        ((TextView) view.findViewById(R.id.fareActualCost)).setText(getString(R.string.fare_actual_cost, money(message.getActualCost())));
        ((TextView) view.findViewById(R.id.fareDriverEarning)).setText(getString(R.string.fare_driver_earning, money(message.getEachDriverEarning())));
        ((TextView) view.findViewById(R.id.fareDriverTaxes)).setText(getString(R.string.fare_taxes, money(message.getEachDriverTaxes())));
        view.findViewById(R.id.fareOk).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * The push carries amounts as text; one that is not a number is shown as it came.
     */
    private String money(String amount) {
        try {
            return Constants.moneyConversion(Double.parseDouble(amount));
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
            return amount;
        }
    }
}

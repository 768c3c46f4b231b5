/*
 * newInstance stores the ride in the arguments. onCreateView looks through the ride user's car
 * list for the car whose id equals the ride's car id. It fills make, model, plate and colour from
 * the car_* format strings. OK only dismisses.
 */
package com.quarato.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarato.R;
import com.quarato.rides.model.Car;
import com.quarato.rides.model.Ride;

/**
 * Shows make, model, plate and colour of the ride's car: the one in the user's car list whose id
 * is the ride's car id. When none matches, the fields stay empty.
 */
public class CarDetailsPopupFragment extends DialogFragment {

    public static CarDetailsPopupFragment newInstance(Ride ride) {
        CarDetailsPopupFragment fragment = new CarDetailsPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ride", ride);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_car_details, container, false);
        Ride ride = getArguments().getParcelable("ride");
        for (Car car : ride.getUser().getCarList()) {
            // The ids are compared with equals, so only an equal value counts as a match.
            if (car.getId().equals(ride.getCarId())) {
                ((TextView) view.findViewById(R.id.carMakeDetail)).setText(getString(R.string.car_make, car.getMake()));
                ((TextView) view.findViewById(R.id.carModelDetail)).setText(getString(R.string.car_model, car.getModel()));
                ((TextView) view.findViewById(R.id.carPlateDetail)).setText(getString(R.string.car_plate, car.getRegistrationNumber()));
                ((TextView) view.findViewById(R.id.carColorDetail)).setText(getString(R.string.car_color, car.getColor()));
                // The scan stops at the first match; any later car with the same id is ignored.
                break;
            }
        }
        view.findViewById(R.id.carDetailsOk).setOnClickListener(v -> dismiss());
        return view;
    }
}

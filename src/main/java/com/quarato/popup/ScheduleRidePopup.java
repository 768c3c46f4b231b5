/*
 * Dialog that asks whether to take a scheduled ride. newInstance puts the prompt into the
 * arguments, and onCreateView shows it in scheduleMessage with two buttons. Only the confirm path
 * reaches the host, through passDoneOperation. Both paths end in dismiss.
 */
package com.quarato.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarato.R;
import com.quarato.fragment_interface.IScheduleInterface;

/**
 * Asks to confirm taking a scheduled ride. Confirm reports to the host activity, which must
 * implement IScheduleInterface; cancel only closes the popup.
 */
public class ScheduleRidePopup extends DialogFragment {

    public static ScheduleRidePopup newInstance(String message) {
        ScheduleRidePopup popup = new ScheduleRidePopup();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        popup.setArguments(bundle);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_schedule_ride, container, false);
        ((TextView) view.findViewById(R.id.scheduleMessage)).setText(getArguments().getString("message"));
        // The host is told first and the dialog is dismissed after, so getActivity still returns
        // the attached host when the cast and call run.
        view.findViewById(R.id.scheduleConfirm).setOnClickListener(v -> {
            ((IScheduleInterface) getActivity()).passDoneOperation();
            dismiss();
        });
        view.findViewById(R.id.scheduleCancel).setOnClickListener(v -> dismiss());
        return view;
    }
}

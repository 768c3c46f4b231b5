/*
 * Date picker dialog that opens on today and reports the chosen date to its host activity through
 * IDDateInterface.selectedDate. Callers create it with newInstance, which stores its argument as
 * date_type. When date_type equals Expiration Date, the picker blocks past days. The host activity
 * must implement IDDateInterface, because onDateSet casts getActivity() to it.
 */
package com.quarato.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private final String TAG = "DatePickerDialogFragment";
    private IDDateInterface dateInterface;

    /**
     * Keeps param1 in the arguments Bundle, so the value survives fragment recreation.
     * onCreateDialog reads it back under date_type.
     */
    public static DatePickerDialogFragment newInstance(String param1) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("date_type", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        /**
         * This is Current date getting from Calendar class.
         */
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);

        final String date_type;
        try {
            // getArguments() is null when the fragment was built without newInstance. The outer
            // catch logs that case, and the picker then opens with no minimum date.
            date_type = getArguments().getString("date_type");
            if (date_type != null && date_type.equals("Expiration Date")) {
                try {
                    // The minimum is one second before now, so today stays selectable while
                    // earlier days are disabled.
                    datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - 1000);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
        return datePickerDialog;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement IDDateInterface, the cast fails and the failure is
            // only logged.
            dateInterface = (IDDateInterface) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The month arrives zero-based from DatePicker (0 is January) and is passed on unchanged.
        dateInterface = (IDDateInterface) getActivity();
        Log.e(TAG, "" + dateInterface);
        dateInterface.selectedDate(year, month, day);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dateInterface = null;

    }
}

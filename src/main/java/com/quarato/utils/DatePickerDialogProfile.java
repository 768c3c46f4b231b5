/*
 * Date-of-birth picker that opens on the date passed in the dob argument. It allows dates from 1
 * January 1970 through yesterday and hands the pick to the host activity through
 * DateInterface.passDate. onCreate reads dob before onCreateDialog parses it. onDateSet casts
 * getActivity() to DateInterface, so the host must implement it.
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

/**
 * Date picker fragment instance.
 */

public class DatePickerDialogProfile extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private final String TAG = "DatePickerDialogProfile";
    private DateInterface dateInterface;
    String dob;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            dob = arguments.getString("dob");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int mYear = 0, mMonth =0, mDay= 0;
        // dob is expected as "year/month/day"
        if (dob != null && !dob.isEmpty()){
            // dob must be year/month/day with a 1-based month; for example, 1990/05/17 gives 1990,
            // 5 and 17. Fewer than three parts, or a part that is not a number, throws during
            // parsing.
            String selDate[] = dob.split( "/");
             mYear = Integer.parseInt(selDate[0]);
             mMonth = Integer.parseInt(selDate[1]);
             mDay = Integer.parseInt(selDate[2]);
        }

        final Calendar c = Calendar.getInstance();

        Calendar maximumDate = Calendar.getInstance();
        // The maximum is now minus one day, so today and later dates cannot be picked.
        maximumDate.add(Calendar.DAY_OF_YEAR, -1);
        Calendar minDate = Calendar.getInstance();
        // Only the calendar date is set; the time of day keeps the current time.
        minDate.set(1970, Calendar.JANUARY, 1);
        // DatePickerDialog takes a zero-based month, so the parsed 5 becomes 4, which is May.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, mYear, mMonth - 1, mDay);
        datePickerDialog.getDatePicker().setMaxDate(maximumDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

        return datePickerDialog;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            dateInterface = (DateInterface) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        dateInterface = (DateInterface) getActivity();
        Log.e(TAG, "" + dateInterface);
        // The month is zero-based here, so picking May passes 4 to passDate.
        dateInterface.passDate(year, month, day);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dateInterface = null;
    }
}

/*
 * Collects a driver's ID and license details on a sign-up screen, checks them, and sends them to a
 * REST endpoint before moving on to the photo upload screen. onCreate finds the views, wires the
 * click listeners and fills the license-type spinner, whose first entry is a prompt rather than a
 * class. The three date fields cannot be typed into: tapping one sets dateCount to mark which
 * field the next picker result belongs to, and onDateSet (or selectedDate and passDate) writes the
 * date back as month/day/year. Tapping the submit button runs validate; if a connection is
 * reported, it shows a full-screen loading dialog, builds a License from the fields and enqueues
 * the call. The callback closes the dialog and then either opens UploadPhotoActivity, passing on
 * the backIcon flag received at start, or shows an error dialog.
 */
package com.quarato.signup.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.asksira.dropdownview.DropDownView;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.signup.model.License;
import com.quarato.signup.response.BaseResponse;
import com.quarato.utils.DateInterface;
import com.quarato.utils.DatePickerDialogFragment;
import com.quarato.utils.DatePickerDialogProfile;
import com.quarato.utils.IDDateInterface;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LicenseActivity extends AppCompatActivity implements View.OnClickListener, DateInterface, IDDateInterface,
        DatePickerDialog.OnDateSetListener {
    private final String TAG = "LicenseActivity";
    DropDownView dropDownView;
    private Button driverInfo;
    private ImageView backIcon;
    private TextView toolbar_title;
    private EditText dob;
    private EditText doIdExpedition;
    private EditText expirationDate;
    private EditText idNum;
    private EditText cityIdExpedition;
    private EditText licenseNumber;
    private Spinner licenseType;
    /**
     * One loading Dialog, created on the first progressDialog call and reused by later calls;
     * cancelDialog dismisses it.
     */
    private Dialog dialog;
    /**
     * Each toast is kept in a field so that onPause can cancel it if it is still showing.
     */
    private Toast toastIdNum;
    private Toast toastDateOfBirth;
    private Toast toastDateOfIdExpedition;
    private Toast toastLicenseNum;
    private Toast toastLicenseType;
    private Toast toastExpirationDate;
    /**
     * Tells the picker callbacks which field to fill: 0 is the ID expedition date, 1 is the
     * expiration date and 2 is the date of birth. onClick sets it just before opening a picker.
     */
    private int dateCount = 0;
    /**
     * Start date for the date-of-birth picker, with the month zero-based to match the picker.
     */
    private int currDay, currMonth, currYear;
    /**
     * Read from the "backIcon" intent extra, which defaults to true, and forwarded unchanged to
     * UploadPhotoActivity.
     */
    private boolean backIconShow = true;
    List<String> yourFilterList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        // initialize must run first, because listeners and bindData use the view fields that it
        // assigns.
        initialize();
        listeners();
        bindData();
        yourFilterList = Arrays.asList(getResources().getStringArray(R.array.licence_arrays));
        // Position 0 holds the prompt text. validate rejects position 0, so the form stays invalid
        // until the user picks a real class such as "B1".
        String[] filter  = {getString(R.string.license_type), "A1", "A2", "B1", "B2", "C1", "C2", "C3"};
        ArrayAdapter adapter = new ArrayAdapter<>(LicenseActivity.this, R.layout.spinner_style, filter);
        // The same spinner_style layout is used for both the closed spinner and its drop-down
        // rows.
        adapter.setDropDownViewResource(R.layout.spinner_style);

        licenseType.setAdapter(adapter);

        licenseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String item = (String) adapterView.getAdapter().getItem(i);
                    TextView tv = (TextView) view.findViewById(R.id.text1);
                    // Only the prompt row is greyed. Any exception while styling the row is only
                    // logged, so selection still works.
                    if (i == 0) {
                        tv.setTextColor(getResources().getColor(R.color.grey));
                    }
                    Log.e(TAG, item);
                } catch (Exception e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        try {
            // When the extra is false, only the toolbar arrow is hidden; onBackPressed itself
            // stays unchanged.
            backIconShow = getIntent().getBooleanExtra("backIcon", true);
            if (!backIconShow) {
                backIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

    }

    private void bindData() {

        toolbar_title.setText(getString(R.string.signUp4));
    }

    private void listeners() {

        backIcon.setOnClickListener(this);
        dob.setOnClickListener(this);
        // The date fields take no focus, so no keyboard opens. A tap goes to onClick, which opens
        // a picker, and the text changes only through the picker callbacks.
        dob.setFocusable(false);
        dob.setFocusableInTouchMode(false);
        doIdExpedition.setOnClickListener(this);
        doIdExpedition.setFocusable(false);
        doIdExpedition.setFocusableInTouchMode(false);
        expirationDate.setOnClickListener(this);
        expirationDate.setFocusable(false);
        expirationDate.setFocusableInTouchMode(false);
        driverInfo.setOnClickListener(this);
    }

    private void initialize() {
        // SharedPref must be initialised here, because the submit path later reads the "authKey"
        // token from it.
        SharedPref.init(this);
        toolbar_title = findViewById(R.id.toolbar_title);
        backIcon = findViewById(R.id.backIcon);
        dob = findViewById(R.id.dob);
        doIdExpedition = findViewById(R.id.doIdExpedition);
        expirationDate = findViewById(R.id.expirationDate);
        idNum = findViewById(R.id.idNum);
        cityIdExpedition = findViewById(R.id.cityIdExpedition);
        licenseNumber = findViewById(R.id.licenseNumber);
        licenseType = findViewById(R.id.licenseType);
        driverInfo = findViewById(R.id.driverInfo);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.expirationDate:
                // dateCount is set before the picker opens, so that onDateSet routes the chosen
                // date to the right field.
                dateCount = 1;
                showDateOfExpiration();
                break;
            case R.id.doIdExpedition:
                dateCount = 0;
                showDateOfIdExpedition();
                break;
            case R.id.dob: {
                dateCount = 2;
                String dobStr = dob.getText().toString();
                if (!dobStr.isEmpty()) {
                    // Reads back the month/day/year text that onDateSet wrote. For example,
                    // "3/15/1990" splits into ["3","15","1990"], which gives currMonth 2, currDay
                    // 15 and currYear 1990.
                    String[] dateArr = dobStr.split("/");
                    // picker months are zero-based
                    currMonth = Integer.parseInt(dateArr[0]) - 1;
                    currDay = Integer.parseInt(dateArr[1]);
                    currYear = Integer.parseInt(dateArr[2]);
                } else {
                    // With no date entered yet, the picker starts at 1 January 1970.
                    currYear = 1970;
                    currMonth = 0;
                    currDay = 1;
                }
                showDateOfBirthWithNewCalendar(currYear, currMonth, currDay);
                break;
            }
            case R.id.driverInfo:
                // validate reports every missing field at once; when it returns false, nothing is
                // sent and no dialog is opened.
                if (!validate())
                    return;
                try {
                    // The analytics event is logged on every valid submit, before the connection
                    // check.
                    ActivityStringInfo.firebaseAnalytics(getString(R.string.license));
                    if (Constants.isConnected(this)) {
                        try {
                            // Shows the loading dialog with the retry button hidden. onResponse,
                            // onFailure and the catch below each close it.
                            progressDialog(LicenseActivity.this, getString(R.string.updating_license), true);
                            String token = SharedPref.getStr("authKey");
                            // The pattern matches the month/day/year text the pickers write.
                            // Lenient parsing also accepts single digits, as in "3/5/1990".
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            License licenseDetails = new License();
                            licenseDetails.setLicenceNumber(licenseNumber.getText().toString().trim());
                            licenseDetails.setDriverIdNumber(idNum.getText().toString().trim());
                            String dobStr = dob.getText().toString().trim();
                            // The parse result is discarded and the original text is sent. The
                            // parse only acts as a check: a ParseException jumps to the catch,
                            // which closes the dialog and sends nothing.
                            dateFormat.parse(dobStr);
                            licenseDetails.setDateOfBirth(dobStr);
                            String expeditionDate = doIdExpedition.getText().toString().trim();
                            dateFormat.parse(expeditionDate);
                            licenseDetails.setDateOfIdExpedition(expeditionDate);
                            licenseDetails.setCityOfIdExpedition(cityIdExpedition.getText().toString().trim());
                            // The text of the selected spinner entry, for example "B1", is sent as
                            // the license type.
                            licenseDetails.setLicenceType(licenseType.getSelectedItem().toString().trim());
                            String expirationDateStr = expirationDate.getText().toString().trim();
                            dateFormat.parse(expirationDateStr);
                            licenseDetails.setLicenceValidationDate(expirationDateStr);
                            Constants.printObject(licenseDetails);
                            RestInterface restInterface =
                                    ServiceGenerator.createService(RestInterface.class, token);
                            Call<BaseResponse> call = restInterface.licenceInfo(licenseDetails);
                            // enqueue runs the request asynchronously, and Retrofit delivers the
                            // callbacks on the Android main thread, so the views can be touched
                            // there.
                            call.enqueue(new Callback<BaseResponse>() {

                                @Override
                                public void onResponse(Call<BaseResponse> call, Response<BaseResponse>
                                        response) {
                                    // The dialog is closed before any branching, so every response
                                    // path removes it.
                                    cancelDialog();
                                    if (response.isSuccessful()) {
                                        Constants.printObject(response.body());
                                        BaseResponse responseWrapper = response.body();
                                        // An HTTP success can still carry a failure flag; in that
                                        // case the server's error text is shown and the user stays
                                        // on this screen.
                                        if (responseWrapper.getSuccess()) {
                                            Intent uploadPhoto = new Intent(LicenseActivity.this, UploadPhotoActivity.class);
                                            uploadPhoto.putExtra("backIcon", backIconShow);
                                            startActivity(uploadPhoto);
                                        } else {
                                            Constants.showDialog(responseWrapper.getError(), LicenseActivity.this);
                                        }
                                    } else {
                                        // Covers non-2xx responses, which get a generic error
                                        // message.
                                        Constants.showDialog(getString(R.string.went_wrong), LicenseActivity.this);
                                    }
                                }

                                @Override
                                public void onFailure(Call<BaseResponse> call, Throwable t) {
                                    // On a network failure the dialog only closes; no message is
                                    // shown.
                                    cancelDialog();
                                }
                            });
                        } catch (Exception e) {
                            // Reached when building the request throws, for example on a date that
                            // fails to parse.
                            cancelDialog();
                            Log.e(TAG, " " + e.getMessage());
                        }
                    } else {
                        // hideTryAgainButton false shows the retry button. Because this message
                        // equals internet_is_off, the button opens the system settings.
                        progressDialog(LicenseActivity.this, getString(R.string.internet_is_off), false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
                break;
        }
    }

    private void showDateOfExpiration() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker opens on today's date, and minDate today stops an expiration date in the
        // past. The result arrives in onDateSet through callback(this).
        new SpinnerDatePickerDialogBuilder()
                .context(LicenseActivity.this)
                .callback(this)
                .defaultDate(year, month, dayOfMonth)
                .minDate(year, month, dayOfMonth)
                .build()
                .show();
    }

    private void showDateOfIdExpedition() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // maxDate today stops an ID expedition date in the future.
        new SpinnerDatePickerDialogBuilder()
                .context(LicenseActivity.this)
                .callback(this)
                .defaultDate(year, month, dayOfMonth)
                .maxDate(year, month, dayOfMonth)
                .build()
                .show();
    }

    private void showDateOfBirthWithNewCalendar(int year, int month, int dayOfMonth) {
        // The date-of-birth picker sets no minimum or maximum, only the starting date passed in.
        new SpinnerDatePickerDialogBuilder()
                .context(LicenseActivity.this)
                .callback(this)
                .defaultDate(year, month, dayOfMonth)
                .build()
                .show();
    }

    /**
     * Each check runs on its own without returning early, so the user sees every problem at once.
     * The city field shows an inline error, and the other fields show toasts. The date strings are
     * not trimmed, since only the pickers write them.
     */
    private boolean validate() {
        boolean valid = true;

        String idNumber = idNum.getText().toString().trim();
        String dateOfBirth = dob.getText().toString();
        String dateOfExpedition = doIdExpedition.getText().toString();
        String cityExpedition = cityIdExpedition.getText().toString().trim();
        String licenseNum = licenseNumber.getText().toString().trim();
        int licenseTypePosition = licenseType.getSelectedItemPosition();
        String expiryDate = expirationDate.getText().toString();


        if (idNumber.isEmpty()) {
            toastIdNum = Toast.makeText(LicenseActivity.this,
                    getString(R.string.enter_id), Toast.LENGTH_SHORT);
            toastIdNum.show();
            valid = false;
        } else {
            // Clears any inline error left on the field by an earlier attempt.
            idNum.setError(null);
        }

        if (dateOfExpedition.isEmpty()) {
            toastDateOfIdExpedition = Toast.makeText(LicenseActivity.this,
                    getString(R.string.date_of_exped), Toast.LENGTH_LONG);
            toastDateOfIdExpedition.show();
            valid = false;
        }
        if (dateOfBirth.isEmpty()) {
            toastDateOfBirth = Toast.makeText(LicenseActivity.this,
                    getString(R.string.date_of_birth), Toast.LENGTH_SHORT);
            toastDateOfBirth.show();
            valid = false;
        }
        if (cityExpedition.isEmpty()) {
            cityIdExpedition.setError(getString(R.string.city));
            valid = false;
        } else {
            cityIdExpedition.setError(null);
        }

        if (licenseNum.isEmpty()) {
            toastLicenseNum = Toast.makeText(LicenseActivity.this,
                    getString(R.string.enter_license), Toast.LENGTH_SHORT);
            toastLicenseNum.show();
            valid = false;
        } else {
            licenseNumber.setError(null);
        }

        // Position 0 is the prompt entry added in onCreate, so it counts as no selection.
        if (licenseTypePosition == 0) {
            toastLicenseType = Toast.makeText(LicenseActivity.this,
                    getString(R.string.license_type), Toast.LENGTH_SHORT);
            toastLicenseType.show();
            valid = false;
        }

        if (expiryDate.isEmpty()) {
            toastExpirationDate = Toast.makeText(LicenseActivity.this,
                    getString(R.string.expiry_date), Toast.LENGTH_SHORT);
            toastExpirationDate.show();
            valid = false;
        }

        return valid;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The toast fields stay null until a validation failure creates them, which is why each
        // one is null-checked before cancel.
        if (null != toastLicenseType)
            toastLicenseType.cancel();
        if (null != toastExpirationDate)
            toastExpirationDate.cancel();
        if (null != toastDateOfBirth)
            toastDateOfBirth.cancel();
        if (null != toastDateOfIdExpedition)
            toastDateOfIdExpedition.cancel();
        if (null != toastLicenseNum)
            toastLicenseNum.cancel();
        if (null != toastIdNum)
            toastIdNum.cancel();
    }

    private void showDate() {
        // Opens a date picker fragment titled "Expiration Date" under the "datePicker" tag.
        DatePickerDialogFragment.newInstance("Expiration Date").show(getFragmentManager(), "datePicker");
    }

    private void showDateOfBirth() {
        DialogFragment fragment = new DatePickerDialogProfile();
        Bundle bundle = new Bundle();
        // Passes the current date-of-birth text to the fragment as the "dob" argument.
        bundle.putString("dob", dob.getText().toString());
        fragment.setArguments(bundle);
        fragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the custom slide animations after the default back handling finishes the
        // activity.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    public void passDate(int year, int month, int day) {
        // Adds one to the zero-based month. For example, (1990, 2, 15) becomes "3/15/1990", the
        // same format onClick splits and submit parses.
        dob.setText((month + 1) + "/" + day + "/" + year);
        //[MM/DD/YYYY]
    }

    @Override
    public void selectedDate(int year, int month, int day) {
        // Only dateCount values 0 and 1 are handled here; with 2, the date of birth is not written
        // by this callback.
        switch (dateCount) {
            case 0:
                doIdExpedition.setText((month + 1) + "/" + day + "/" + year);
                break;
            case 1:
                expirationDate.setText((month + 1) + "/" + day + "/" + year);
                break;
        }
        //[MM/DD/YYYY]
    }

    /**
     * hideTryAgainButton true means loading mode with the retry button hidden. false shows the
     * button, and its action depends on which message is shown. One Dialog instance is reused.
     * Setting the content view on each call rebuilds the views, so the listener and animations
     * below attach to fresh views every time.
     */
    public void progressDialog(Context context, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                // Full-screen theme without a title bar. The dialog is built with the first
                // context passed in and kept afterwards.
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            // Touching outside cannot close the dialog; it closes through cancelDialog or the
            // retry button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            Button tryAgainBtn = dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                tryAgainBtn.setVisibility(View.GONE);
            } else {
                tryAgainBtn.setVisibility(View.VISIBLE);
                tryAgainBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The message text decides the retry action. The gps_is_off text opens
                        // location settings, the internet_is_off text opens system settings, and
                        // any other message only dismisses the dialog.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
            loadingMessage.setText(message);
            dialog.show();
            // Three separate scale animations, one for each icon, so that each one can loop on its
            // own.
            final Animation scaleAni1 = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation scaleAni2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation scaleAni3 = AnimationUtils.loadAnimation(context, R.anim.scale3);
            scaleAni1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When an animation ends, its listener restarts it on the same icon, so each
                    // icon keeps pulsing independently of the other two.
                    loadingIconRight.startAnimation(scaleAni1);


                }
            });
            loadingIconRight.startAnimation(scaleAni1);
            scaleAni2.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(scaleAni2);


                }
            });
            loadingIconLeft.startAnimation(scaleAni2);
            scaleAni3.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(scaleAni3);


                }
            });
            loadingIconTop.startAnimation(scaleAni3);

        } catch (Exception e) {
            // Failures while building the dialog are only logged, under the "Constants" tag.
            Log.e("Constants", e.getMessage());
        }
    }

    public void cancelDialog() {

        try {
            // The isShowing check makes a call without an open dialog, or a second call, do
            // nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();

            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        switch (dateCount) {
            case 0:
                doIdExpedition.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                break;
            case 1:
                expirationDate.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                break;
            case 2:
                dob.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                break;
        }
    }
}

/*
 * Presents a form for creating a new mobilization or editing an existing one, sends it with the
 * create or the update call, and finishes with RESULT_OK on success. Companies load first in
 * getCompanies. Choosing a company loads its cost centers in getCostCenter. The date picker and
 * setHourFromDate fill the day of sentDate and a list of half-hour slots. The Places autocomplete
 * screen fills the origin or the destination, as editingEndAddress decides. Edit mode, set when
 * the launching intent carries an id above 0, copies the fields from
 * Constants.selectedMobilizationToDetail, and each list preselects the stored value once it loads;
 * all network steps share one full-screen loading dialog that also shows connection or GPS errors.
 */
package com.quarato.mobilizations.activity.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.Gson;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.NewRetrofitCallBack;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.font.ButtonFontSemiBold;
import com.quarato.mobilizations.models.Company;
import com.quarato.mobilizations.models.CompanyByDriver;
import com.quarato.mobilizations.models.CostCenter;
import com.quarato.mobilizations.models.Mobilization;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Registers itself as the callback of the spinner date picker, so a chosen date comes back through
 * onDateSet and from there into setHourFromDate.
 */
public class CreateMobilizationActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private final String TAG = CreateMobilizationActivity.class.getSimpleName();
    private TextView toolbarTitle;

    private ImageView backIcon;
    Spinner enterpriseSpinner;
    Spinner costCenterSpinner;
    Spinner hourSpinner;
    private TextView originAddressText;
    private TextView endAddressText;
    private EditText dateTextField;
    private EditText observationsTextField;
    private EditText plateTextField;
    ButtonFontSemiBold createButton;
    /**
     * One dialog shared by every request. progressDialog creates it on first use and rebuilds its
     * content on each call, both for loading and for errors; cancelDialog hides it.
     */
    private Dialog dialog;
    /**
     * Tells the autocomplete result handler which address to fill. It is true after tapping the
     * destination text and false after tapping the origin text, and it is set just before the
     * autocomplete screen opens.
     */
    private boolean editingEndAddress = false;

    /**
     * Origin and destination stay at 0,0 with an empty address until a place is picked or, in edit
     * mode, loaded. The create button checks only the visible address texts, not these fields.
     */
    LatLng originCoordinates = new LatLng(0.0, 0.0);
    String originAddress = "";
    LatLng destinationCoordinates = new LatLng(0.0, 0.0);
    String destinationAddress = "";
    /**
     * Holds the mobilization day in UTC. setHourFromDate writes only its year, month and day, and
     * the create button sets hour and minute on a clone. The time fields otherwise keep the clock
     * time from when the activity was built.
     */
    Calendar sentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Server companies without the placeholder, so spinner position i maps to companies.get(i -
     * 1).
     */
    ArrayList<CompanyByDriver> companies = new ArrayList<>();
    ArrayList<CostCenter> centerCosts = new ArrayList<>();
    /**
     * The create button fills in and sends this object in both modes. In edit mode onCreate
     * replaces it with the mobilization taken from Constants.selectedMobilizationToDetail.
     */
    Mobilization editingMobilization = new Mobilization();
    /**
     * Set in onCreate when the intent's id is above 0. It picks the update call over the create
     * call and makes each loaded list (company, cost center, hour) preselect the stored value.
     */
    private Boolean isEditing = false;

    /**
     * Handles the Places autocomplete result and uses only a place that has coordinates. The text
     * view shows its address cut to 30 characters plus "...", so a 45-character address shows as
     * 33 characters. The full address and the coordinates are stored for sending.
     */
    private final ActivityResultLauncher<Intent> startAutocomplete = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Place place = Autocomplete.getPlaceFromIntent(intent);
                        if(place.getLatLng() != null){
                            double latitude = place.getLatLng().latitude;
                            double longitude = place.getLatLng().longitude;

                            // The reverse lookup only logs the locality of the first match;
                            // nothing from it reaches the form or the stored fields.
                            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                            try {
                                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                                if (addresses != null && addresses.size() > 0) {
                                    Address address = addresses.get(0);
                                    String locality = address.getLocality();
                                    Log.e("Address", "Prueba"+ locality);
                                }
                            } catch (IOException e) {
                                // A geocoder I/O failure is only logged, as its result is.
                                e.printStackTrace();
                            }
                            // Shortening applies only to the visible text; originAddress and
                            // destinationAddress below take the full address.
                            String estimatedAdress = place.getAddress();
                            if(estimatedAdress.length() > 30){
                                estimatedAdress = estimatedAdress.substring(0, 30) + "...";
                            }

                            // The flag set by the tapped text view decides whether this result
                            // fills the destination or the origin. The other side keeps its
                            // earlier value.
                            if(editingEndAddress){
                                endAddressText.setText(estimatedAdress);
                                destinationAddress =  place.getAddress();
                                destinationCoordinates = place.getLatLng();
                            }else{
                                originAddressText.setText(estimatedAdress);
                                originAddress =  place.getAddress();
                                originCoordinates = place.getLatLng();
                            }
                        }

                    }
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    // The user canceled the operation.
                    Log.i("places activity", "User canceled autocomplete");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_mobilization);

        toolbarTitle = findViewById(R.id.toolbar_title);
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(view ->  { onBackPressed(); });

        enterpriseSpinner = findViewById(R.id.enterpriseSpinner);
        costCenterSpinner = findViewById(R.id.costCenterSpinner);
        hourSpinner = findViewById(R.id.hourSpinner);
        originAddressText = findViewById(R.id.originText);
        endAddressText = findViewById(R.id.endText);
        dateTextField = findViewById(R.id.dateOfMobilization);
        observationsTextField = findViewById(R.id.observationsTextField);
        plateTextField = findViewById(R.id.plateTextField);
        createButton = findViewById(R.id.create_button);
        // The date field is not focusable, so a tap runs the click listener and opens the date
        // picker at once instead of a keyboard.
        dateTextField.setOnClickListener(view ->  {  showMobilizationDate(); });
        dateTextField.setFocusable(false);
        dateTextField.setFocusableInTouchMode(false);

        // In edit mode, the preselection in getCompanies also fires this listener, which chains
        // the cost center load.
        enterpriseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the disabled placeholder, so only a real company loads cost
                // centers. Position i shows companies.get(i - 1) because the adapter list starts
                // with the placeholder.
                if(i > 0) {
                    getCostCenter(companies.get(i - 1).getNit());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Each address text opens the same autocomplete screen. The flag must be set before the
        // launch so the result handler fills the right side.
        originAddressText.setOnClickListener(view ->  {
            editingEndAddress = false;
            openAutocomplete();
        });
        endAddressText.setOnClickListener(view ->  {
            editingEndAddress = true;
            openAutocomplete();
        });
        createButton.setOnClickListener(view ->  {
            // Required fields are a real company past the placeholder, both address texts, the
            // date text and the plate. Observations and cost center are optional.
            if((enterpriseSpinner.getSelectedItemPosition() > 0)
                && !originAddressText.getText().toString().isEmpty()
                && !endAddressText.getText().toString().isEmpty()
                && !dateTextField.getText().toString().isEmpty()
                && !plateTextField.getText().toString().isEmpty()
            ) {
                // A plate must have at least 6 characters; a shorter one only shows a toast.
                if(plateTextField.getText().toString().length() > 5) {
                    // The hour goes on a copy of the picked day, so a second tap (a retry) does not
                    // move the day forward again.
                    Calendar sentDate = (Calendar) this.sentDate.clone();
                    // Uses the same pattern and locale as the slot labels that setHourFromDate
                    // builds, so the selected label parses back.
                    SimpleDateFormat formatHour = new SimpleDateFormat("hh:mm aa", new Locale("CO"));

                    try {
                        // The label parses to that time of day on the epoch day, in the device's
                        // time zone.
                        Date date = formatHour.parse(hourSpinner.getSelectedItem().toString());
                        Calendar hour = Calendar.getInstance();
                        hour.setTime(date);
                        // After the switch to UTC, get() reports the UTC hour and minute. For
                        // example, on a device at UTC−5 the label 07:30 PM is 19:30 local time and
                        // reads here as 00:30.
                        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
                        sentDate.set(Calendar.HOUR_OF_DAY, hour.get(Calendar.HOUR_OF_DAY));
                        sentDate.set(Calendar.MINUTE, hour.get(Calendar.MINUTE));
                        sentDate.set(Calendar.SECOND, 0);
                        // A UTC hour below 5 moves the day forward by one. In the example above,
                        // 00:30 UTC falls on the day after the local day picked, so the sent
                        // instant is 19:30 local on the chosen day.
                        if(sentDate.get(Calendar.HOUR_OF_DAY) < 5){
                            sentDate.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } catch (ParseException e) {
                        // On a parse failure the clone keeps sentDate's own hour and minute.
                        Log.e("Error parse", e.getMessage());
                    }
                    Date selectedDate = sentDate.getTime();

                    // Fills editingMobilization itself rather than a new object, so in edit mode
                    // any field not set below keeps its loaded value.
                    Mobilization mobilization = editingMobilization;
                    String observations = observationsTextField.getText().toString();
                    String vehicle = plateTextField.getText().toString();
                    mobilization.setObservations(observations);
                    mobilization.setVehicle(vehicle);
                    // Instant.toString gives an ISO-8601 text in UTC ending in Z, built from the
                    // adjusted clone.
                    mobilization.setMobilizationDatetime(selectedDate.toInstant().toString());
                    mobilization.setOriginAddress(originAddress);
                    mobilization.setOriginLat(originCoordinates.latitude);
                    mobilization.setOriginLon(originCoordinates.longitude);
                    mobilization.setDestinationAddress(destinationAddress);
                    mobilization.setDestinationLat(destinationCoordinates.latitude);
                    mobilization.setDestinationLon(destinationCoordinates.longitude);
                    // The placeholder at position 0, or a hidden spinner left on it, is sent as an
                    // empty cost center name.
                    String CostCenterName = "";
                    if(costCenterSpinner.getSelectedItemPosition() > 0){
                        CostCenterName = costCenterSpinner.getSelectedItem().toString();
                    }
                    mobilization.setCostCenterName(CostCenterName);

                    // Only nit and name are copied from the chosen CompanyByDriver into a new
                    // Company. The position check above keeps the placeholder out.
                    Company selectedCompany = new Company();
                    CompanyByDriver data = (CompanyByDriver) enterpriseSpinner.getSelectedItem();
                    selectedCompany.setNit(data.getNit());
                    selectedCompany.setName(data.getName());
                    mobilization.setCompany(selectedCompany);

                    createMobilization(mobilization);
                } else {
                    Toast.makeText(this, getString(R.string.invalid_plate), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.empty_fields_news), Toast.LENGTH_SHORT).show();
            }
        });

        // Places must be initialized before openAutocomplete builds its intent. The check makes
        // repeated opens of this screen skip the setup.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
        }

        String title = "";
        ArrayList<String> hourList = new ArrayList<>();

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // getInt returns 0 when no id is present, and 0 counts as create mode.
            int mobilizationId = intent.getExtras().getInt("id");
            if(mobilizationId > 0){
                isEditing = true;
                // Reads the mobilization from the shared Constants holder and copies its fields,
                // addresses and coordinates into the form and the backing fields.
                editingMobilization = Constants.selectedMobilizationToDetail.getMobilization();
                if(editingMobilization.getVehicle() != null){
                    plateTextField.setText(editingMobilization.getVehicle());
                }
                originAddressText.setText(editingMobilization.getOriginAddress());
                originAddress = editingMobilization.getOriginAddress();
                originCoordinates = new LatLng(editingMobilization.getOriginLat(), editingMobilization.getOriginLon());
                endAddressText.setText(editingMobilization.getDestinationAddress());
                destinationAddress = editingMobilization.getDestinationAddress();
                destinationCoordinates = new LatLng(editingMobilization.getDestinationLat(), editingMobilization.getDestinationLon());

                String observations = editingMobilization.getObservations();
                observationsTextField.setText(observations);
                // Stored datetimes are parsed with this UTC pattern with milliseconds and an
                // offset. On a mismatch the date field stays empty, so the create button's check
                // fails until a date is picked.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", new Locale("CO"));
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date date = dateFormat.parse(editingMobilization.getMobilizationDatetime());
                    // Fills the day of sentDate, the slot list and the date text. It selects the
                    // stored slot when that slot is in the list.
                    setHourFromDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(mobilizationId > 0){
                title = getString(R.string.edit_mobilization);
            }else{
                title = getString(R.string.create_mobilization);
            }
        }else{
            // This text shows the month 0-based, but setHourFromDate below overwrites it with the
            // 1-based form that showMobilizationDate parses.
            int day = sentDate.get(Calendar.DAY_OF_MONTH);
            int month = sentDate.get(Calendar.MONTH);
            int year = sentDate.get(Calendar.YEAR);

            String dateText = ""+day+"/"+month+"/"+year;
            dateTextField.setText(dateText);

            // Adapter with a disabled placeholder as its first item. setHourFromDate below
            // replaces it at once with today's slots.
            ArrayAdapter<String> adapterHours = new ArrayAdapter<String>(this, R.layout.spinner_style, hourList)
            {
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            title = getString(R.string.create_mobilization);
            hourList.add(getString(R.string.first_select_date));
            adapterHours.setDropDownViewResource(R.layout.spinner_style);
            hourSpinner.setAdapter(adapterHours);
            setHourFromDate(sentDate.getTime());
        }

        // The same title labels both the toolbar and the create button.
        toolbarTitle.setText(title);
        createButton.setText(title);
        // Companies load last, after isEditing and editingMobilization are set, because the
        // response handler reads both for preselection.
        getCompanies();
    }

    /**
     * Loads the cost centers of the company with the given nit into costCenterSpinner, or hides
     * the spinner when there are none or the call fails. It needs both a connection and GPS.
     * Otherwise the loading dialog turns into an error with a retry button, and the message names
     * the connection first when both are off.
     */
    private void getCostCenter(String nit) {
        progressDialog(this, "", true);
        if (Constants.isConnected(this) && Constants.isGpsEnable(this)) {
            RestInterface requestInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
            Call<ArrayList<CostCenter>> getCostCenter;
            getCostCenter = requestInterface.getCostCenter(nit);
            Callback<ArrayList<CostCenter>> callback = new Callback<ArrayList<CostCenter>>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<ArrayList<CostCenter>> call, @EverythingIsNonNull Response<ArrayList<CostCenter>> response) {
                    // Closes the loading dialog before any branch, on success and on error alike.
                    cancelDialog();
                    if (response.isSuccessful()) {
                        centerCosts = response.body();
                        if (centerCosts.size() > 0) {
                            costCenterSpinner.setVisibility(View.VISIBLE);
                            // A placeholder with id 0 goes first, and the adapter disables
                            // position 0 so it cannot be picked from the drop-down.
                            ArrayList<CostCenter> newCreateCostCenter = new ArrayList<>();
                            CostCenter costCenter = new CostCenter();
                            costCenter.setName(getString(R.string.select_costcenter));
                            costCenter.setId(0);
                            newCreateCostCenter.add(costCenter);
                            newCreateCostCenter.addAll(centerCosts);
                            ArrayAdapter<CostCenter> adapterCC = new ArrayAdapter<CostCenter>(CreateMobilizationActivity.this, R.layout.spinner_style, newCreateCostCenter)
                            {
                                @Override
                                public boolean isEnabled(int position) {
                                    if (position == 0) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            };
                            adapterCC.setDropDownViewResource(R.layout.spinner_style);
                            costCenterSpinner.setAdapter(adapterCC);

                            // In edit mode, the item whose name equals the stored cost center name
                            // is selected. The loop does not stop at a match, so the last match
                            // wins.
                            if(isEditing){
                                for (int position = 0; position < adapterCC.getCount(); position++) {
                                    CostCenter item = adapterCC.getItem(position);
                                    if (item.getName().equals(editingMobilization.getCostCenterName())) {
                                        costCenterSpinner.setSelection(position);
                                    }
                                }
                            }
                        } else {
                            // Back to the placeholder, so no earlier company's cost center is sent.
                            costCenterSpinner.setSelection(0);
                            costCenterSpinner.setVisibility(View.GONE);
                        }
                    } else {
                        // On a failed call the spinner is hidden and its error body is logged.
                        costCenterSpinner.setVisibility(View.GONE);
                        try {
                            Log.e("Error service:", "" + response.errorBody().string());
                        } catch (Exception ex) {
                            ex.printStackTrace();                            }
                        // A 401 sets Constants.SERVICE_NAME to "stop" and shows a session-expired
                        // dialog whose button restarts at MainActivity.
                        if (response.code() == 401) {
                            Constants.SERVICE_NAME = "stop";
                            try {
                                new AlertDialog.Builder(CreateMobilizationActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.session_expired))
                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            Intent i = new Intent(CreateMobilizationActivity.this, MainActivity.class);
                                            // NEW_TASK with CLEAR_TASK drops this activity and the
                                            // rest of the back stack before MainActivity starts.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } catch (Exception ex) {
                                Log.e(TAG, " " + ex.getMessage());
                            }
                        } else {
                            // Any other error status shows a generic message and logs the error
                            // body.
                            Constants.showDialog(getString(R.string.went_wrong), CreateMobilizationActivity.this);
                            try {
                                Log.e(TAG, " " + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<ArrayList<CostCenter>> call, @EverythingIsNonNull Throwable t) {
                    // A transport failure only closes the dialog; no message is shown here.
                    cancelDialog();
                }
            };
            // The request runs asynchronously, with the callback wrapped in NewRetrofitCallBack
            // together with this activity.
            getCostCenter.enqueue(new NewRetrofitCallBack<>(this, callback));
        } else {
            // The same dialog switches to an error with the retry button. The message text decides
            // which settings screen that button opens.
            progressDialog(this, getString(Constants.isConnected(this) ? R.string.gps_is_off : R.string.internet_is_off), false);
        }
    }

    /**
     * Opens the full-screen Places autocomplete, limited to the country code "CO". It asks for the
     * fields the result handler reads, including the address and the coordinates.
     */
    private void openAutocomplete() {
        List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS_COMPONENTS, Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields).setCountries(Collections.singletonList("CO"))
                .build(this);
        startAutocomplete.launch(intent);
    }

    /**
     * Sends the filled mobilization with the update call in edit mode and the create call
     * otherwise. Connection and GPS are checked one after the other, and each failure shows its
     * own error in the loading dialog.
     */
    private void createMobilization(Mobilization mobilization) {
        Gson createGson = new Gson();
        // The JSON is built only for the log; the request itself receives the object.
        String createJson = createGson.toJson(mobilization);
        Log.i("json:", createJson + "");
        progressDialog(this, "", true);
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                RestInterface requestInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<ResponseBody> create;
                if (isEditing) {
                    create = requestInterface.updateMobilization(mobilization);
                } else {
                    create = requestInterface.createMobilization(mobilization);
                }
                Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<ResponseBody> call, @EverythingIsNonNull Response<ResponseBody> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            // Stores the object just sent in the shared holder, then returns
                            // RESULT_OK to the caller and closes the screen.
                            Constants.selectedMobilizationToDetail.setMobilization(editingMobilization);
                            Intent i = new Intent();
                            setResult(RESULT_OK, i);
                            CreateMobilizationActivity.this.finish();
                        } else {
                            try {
                                Log.e("Error service:", "" + response.errorBody().string());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (response.code() == 401) {
                                Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(CreateMobilizationActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            // Specifying a listener allows you to take an action before dismissing the dialog.
                                            // The dialog is automatically dismissed when a dialog button is clicked.
                                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                Intent i = new Intent(CreateMobilizationActivity.this, MainActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } catch (Exception ex) {
                                    Log.e(TAG, " " + ex.getMessage());
                                }
                            } else {
                                // Non-401 errors show a generic message and log the error body.
                                Constants.showDialog(getString(R.string.went_wrong), CreateMobilizationActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                    if(response.body() != null){
                                        Log.i(TAG, response.body().toString());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<ResponseBody> call, @EverythingIsNonNull Throwable t) {
                        // A transport failure only closes the dialog, and the form stays filled
                        // for another tap.
                        cancelDialog();
                    }
                };
                create.enqueue(new NewRetrofitCallBack<>(this, callback));
            } else {
                progressDialog(this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Loads the companies for the stored auth key into enterpriseSpinner, behind a disabled
     * placeholder with an empty nit. Like the other calls, it needs both a connection and GPS.
     */
    private void getCompanies() {
        progressDialog(this, "", true);
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                RestInterface requestInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<ArrayList<CompanyByDriver>> getCompanies = requestInterface.getCompanies();
                Callback<ArrayList<CompanyByDriver>> callback = new Callback<ArrayList<CompanyByDriver>>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<ArrayList<CompanyByDriver>> call, @EverythingIsNonNull Response<ArrayList<CompanyByDriver>> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            // Kept without the placeholder, for the i - 1 mapping in the spinner
                            // listener in onCreate.
                            companies = response.body();
                            ArrayList<CompanyByDriver> newCreateCompanies = new ArrayList<>();
                            CompanyByDriver company = new CompanyByDriver();
                            company.setShortName(getString(R.string.select_company));
                            company.setNit("");
                            newCreateCompanies.add(company);
                            newCreateCompanies.addAll(companies);
                            ArrayAdapter<CompanyByDriver> adapter = new ArrayAdapter<CompanyByDriver>(CreateMobilizationActivity.this, R.layout.spinner_style, newCreateCompanies)
                            {
                                @Override
                                public boolean isEnabled(int position) {
                                    if (position == 0) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            };
                            adapter.setDropDownViewResource(R.layout.spinner_style);
                            enterpriseSpinner.setAdapter(adapter);

                            // In edit mode, the company whose nit matches the stored one is
                            // selected. That fires the spinner listener, which loads its cost
                            // centers and preselects the stored one.
                            // editingMobilization.getCompany() must not be null here.
                            if(isEditing){
                                for (int position = 0; position < adapter.getCount(); position++) {
                                    CompanyByDriver item = adapter.getItem(position);
                                    if (item.getNit().equals(editingMobilization.getCompany().getNit())) {
                                        enterpriseSpinner.setSelection(position);
                                    }
                                }
                            }
                        } else {
                            try {
                                Log.e("Error service:", "" + response.errorBody().string());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (response.code() == 401) {
                                Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(CreateMobilizationActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            // Specifying a listener allows you to take an action before dismissing the dialog.
                                            // The dialog is automatically dismissed when a dialog button is clicked.
                                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                                Intent i = new Intent(CreateMobilizationActivity.this, MainActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } catch (Exception ex) {
                                    Log.e(TAG, " " + ex.getMessage());
                                }
                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), CreateMobilizationActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<ArrayList<CompanyByDriver>> call, @EverythingIsNonNull Throwable t) {
                        cancelDialog();
                    }
                };
                getCompanies.enqueue(new NewRetrofitCallBack<>(this, callback));
            } else {
                progressDialog(this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Shows the shared full-screen dialog either as a loading screen, with an empty message and no
     * button, or as an error screen with a retry button. The Dialog is created once and reused,
     * and each call resets its content view, message, button and animations.
     */
    public void progressDialog(Context mContext, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView txtMessage = dialog.findViewById(R.id.loadingMessage);
            Button tryAgain = dialog.findViewById(R.id.try_again_btn);
            // Consume the back key so the loading dialog cannot be dismissed with it
            dialog.setOnKeyListener((arg0, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
            if (hideTryAgainButton) {
                tryAgain.setVisibility(View.GONE);
            } else {
                tryAgain.setVisibility(View.VISIBLE);
                // Picks the button action by comparing the message with known strings. The GPS
                // text opens location settings, the connection text opens general settings, and
                // anything else only closes the dialog.
                tryAgain.setOnClickListener(view -> {
                    if (message.equals(getString(R.string.gps_is_off))) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    } else if(message.equals(getString(R.string.internet_is_off))){
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    } else{
                        dialog.dismiss();
                    }
                });
            }
            txtMessage.setText(message);
            // A failure to show is logged, and the animations below still start.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }

            Animation driverAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale);
            Animation driverAnimation2 = AnimationUtils.loadAnimation(mContext, R.anim.scale2);
            Animation driverAnimation3 = AnimationUtils.loadAnimation(mContext, R.anim.scale3);

            // Each icon restarts its own animation when it ends, so all three loop until the
            // dialog goes away.
            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
                @Override
                public void onAnimationEnd(Animation arg0) {
                    loadingIconRight.startAnimation(driverAnimation);
                }
            });
            loadingIconRight.startAnimation(driverAnimation);

            driverAnimation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
                @Override
                public void onAnimationEnd(Animation arg0) {
                    loadingIconLeft.startAnimation(driverAnimation2);
                }
            });
            loadingIconLeft.startAnimation(driverAnimation2);

            driverAnimation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    loadingIconTop.startAnimation(driverAnimation3);
                }
            });

            loadingIconTop.startAnimation(driverAnimation3);
        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; errors while closing are logged.
     */
    public void cancelDialog() {
        try {
            if ((dialog != null) && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * Opens the spinner date picker at the date in the field, or at today when the field is empty.
     */
    private void showMobilizationDate(){
        Calendar calendar = Calendar.getInstance();
        String dateString = dateTextField.getText().toString();

        int actualYear = calendar.get(Calendar.YEAR);
        int actualMonth = calendar.get(Calendar.MONTH);
        int actualDay = calendar.get(Calendar.DAY_OF_MONTH);

        int year = actualYear;
        int month = actualMonth;
        int day = actualDay;

        if (!dateString.isEmpty()) {
            // Reads the d/M/yyyy text that setHourFromDate writes. Its month is 1-based, so 1 is
            // taken off for the picker; "5/3/" with any year opens on day 5 of month index 2.
            String[] dateParts = dateString.split("/");
            day = Integer.parseInt(dateParts[0]);
            month = Integer.parseInt(dateParts[1]) - 1;
            year = Integer.parseInt(dateParts[2]);
        }

        DatePickerDialog datePickerDialog = new SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .defaultDate(year, month, day)
                .minDate(actualYear, actualMonth, actualDay)
                .build();

        datePickerDialog.show();
    }

    /**
     * Puts the picked day on a calendar that keeps the current time of day, then passes it to
     * setHourFromDate, which rebuilds the slots for that day.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, monthOfYear);
        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Date date = selectedDate.getTime();
        setHourFromDate(date);
    }

    /**
     * Copies the day into sentDate, builds that day's 30-minute slots and refreshes the date text,
     * which shows the month 1-based.
     */
    private void setHourFromDate(Date date){
        // The day is read in the device's time zone and copied field by field into the UTC
        // sentDate, so the stored date part matches the day the user saw.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(date);
        sentDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
        sentDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
        sentDate.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH));

        Calendar actualTime = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", new Locale("CO"));
        // For today, slots start at the next half hour: 14:10 becomes 14:30, 14:30 stays 14:30,
        // and 14:45 becomes 15:00.
        if((selectedDate.get(Calendar.DAY_OF_MONTH) == actualTime.get(Calendar.DAY_OF_MONTH))
                && (selectedDate.get(Calendar.MONTH) == actualTime.get(Calendar.MONTH))
                && (selectedDate.get(Calendar.YEAR) == actualTime.get(Calendar.YEAR))){
            if(actualTime.get(Calendar.MINUTE) > 30){
                actualTime.add(Calendar.HOUR_OF_DAY, 1);
                actualTime.set(Calendar.MINUTE, 0);
            }
            else{
                actualTime.set(Calendar.MINUTE, 30);
            }
            actualTime.set(Calendar.SECOND, 0);
        }
        else{
            // Any day other than today starts at midnight.
            actualTime.set(Calendar.HOUR_OF_DAY, 0);
            actualTime.set(Calendar.MINUTE, 0);
            actualTime.set(Calendar.SECOND, 0);
        }
        // The loop stops when adding 30 minutes reaches another day. A day started at midnight
        // gives 48 slots, from 00:00 to 23:30.
        int day = actualTime.get(Calendar.DAY_OF_MONTH);

        ArrayList<String> dateList = new ArrayList<>();

        while (actualTime.get(Calendar.DAY_OF_MONTH) == day) {
            dateList.add(sdf.format(actualTime.getTime()));
            System.out.println(sdf.format(actualTime.getTime()));
            actualTime.add(Calendar.MINUTE, 30);
        }

        // Every slot is enabled; unlike the other lists, this one has no placeholder.
        ArrayAdapter<String> adapterHours = new ArrayAdapter<String>(this, R.layout.spinner_style, dateList)
        {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        adapterHours.setDropDownViewResource(R.layout.spinner_style);
        hourSpinner.setAdapter(adapterHours);
        // In edit mode, the slot equal to the passed date's local time is selected. If that time
        // is not in the list, such as an earlier time today, position 0 stays selected.
        if(isEditing){
            String selectedHour = sdf.format(date);
            for (int position = 0; position < adapterHours.getCount(); position++) {
                String item = adapterHours.getItem(position);
                if (item.equals(selectedHour)) {
                    hourSpinner.setSelection(position);
                }
            }
        }

        // The date text shows sentDate's month plus one, the form that showMobilizationDate parses
        // back.
        int sentDay = sentDate.get(Calendar.DAY_OF_MONTH);
        int sentMonth = sentDate.get(Calendar.MONTH) + 1;
        int sentYear = sentDate.get(Calendar.YEAR);

        String dateText = ""+sentDay+"/"+sentMonth+"/"+sentYear;
        dateTextField.setText(dateText);
    }
}

/*
 * Shows the signed-in user's mobilizations and gates the list behind a phone-permission check and
 * a terms-of-use check that run on every resume. onResume asks for the phone permissions; once at
 * least one is granted, getTermsOfUse asks the server whether terms are pending. Pending terms
 * open TermsOfUseActivity for a result, and onActivityResult then posts the acceptance through
 * acceptTermsOfUse; with nothing pending, addMyMobilizations loads the list, puts on-course items
 * first and enables pull-to-refresh. The rides list given to the adapter, the single reused dialog
 * and termsAndConditionsId are shared across these steps. The adapter calls back through
 * IPassMobilization to accept a mobilization or open its detail screen, and both edit rides in
 * place.
 */
package com.quarato.mobilizations.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.ApiError;
import com.quarato.api.NewRetrofitCallBack;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.font.ButtonFontSemiBold;
import com.quarato.fragment_interface.IPassMobilization;
import com.quarato.mobilizations.activity.create.CreateMobilizationActivity;
import com.quarato.mobilizations.adapter.MyMobilizationsAdapter;
import com.quarato.mobilizations.models.Mobilizations;
import com.quarato.signup.activity.TermsOfUseActivity;
import com.quarato.signup.response.BaseResponse;
import com.quarato.terms_of_use.accept.AcceptTerms;
import com.quarato.terms_of_use.accept.TermsAndConditions;
import com.quarato.terms_of_use.validate.validateTermsResponse;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Implements IPassMobilization so the adapter, which receives this activity in its constructor,
 * can send accept and open-detail actions back here.
 */
public class MyMobilizationsActivity extends AppCompatActivity implements IPassMobilization {
    /**
     * Log tag for most log calls in this class; a few calls use literal tags instead.
     */
    private final String TAG = MyMobilizationsActivity.class.getSimpleName();

    // declaring variables ...
    private RecyclerView recyclerView;
    private MyMobilizationsAdapter adapter;
    /**
     * One full-screen Dialog, created lazily by progressDialog and reused for both the loading
     * animation and the offline/GPS-off messages. A second progressDialog call replaces the
     * content of the one already showing, and cancelDialog hides it.
     */
    private Dialog dialog;
    /**
     * Empty-state view, always toggled opposite to recyclerView.
     */
    private TextView noRides;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made in
     * onResume.
     */
    private final int PERMISSION_REQUEST_CODE = 100;
    /**
     * The list passed to the adapter at construction; passMobilization and onActivityResult change
     * it in place and then call notifyDataSetChanged.
     */
    private ArrayList<Mobilizations> rides = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays 0 until getTermsOfUse receives terms data, and acceptTermsOfUse sends whatever value
     * it holds, so an acceptance must follow a successful getTermsOfUse.
     */
    private int termsAndConditionsId = 0;
    /**
     * An instance field that is not saved, so a recreated activity starts with false and may ask
     * once more.
     */
    private boolean permissionsRequested = false;
    /**
     * Request code for TermsOfUseActivity; a RESULT_OK answer triggers acceptTermsOfUse.
     */
    private static final int VIEW_TERMS_AND_CONDITIONS = 1;
    /**
     * Request code for the detail screen; a RESULT_OK answer removes the item whose id comes back
     * in the "id" extra.
     */
    private static final int VIEW_MOBILIZATION_DETAIL = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mobilizations);
        // Must run before any network method, because each one reads "authKey" from SharedPref to
        // build its service.
        SharedPref.init(this);


        recyclerView = findViewById(R.id.recyclerViewMyMobilizations);
        noRides = findViewById(R.id.noMyMobilizationsAvailable);

        ButtonFontSemiBold createMobilizations = findViewById(R.id.createMobilizationButton);

        // Started without a result; coming back runs onResume again, which repeats the terms check
        // and reloads the list.
        createMobilizations.setOnClickListener(view -> {
            Intent intent = new Intent(MyMobilizationsActivity.this, CreateMobilizationActivity.class);
            startActivity(intent);
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        ImageView backIcon = findViewById(R.id.backIcon);
        toolbarTitle.setText(getString(R.string.my_mobilizations));
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // Passes the same colour three times, so the refresh spinner shows a single colour.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.dark_blue));

        backIcon.setOnClickListener(view -> onBackPressed());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);
        // rides is handed over here, and later in-place edits to it are followed by adapter
        // notifications.
        adapter = new MyMobilizationsAdapter(rides, this, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs on every return to this screen, so the permission check, terms check and list load
     * happen again each time. On return from a screen started for a result, onActivityResult runs
     * before this method.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The request is made only when all three permissions are denied; if any single one is
        // granted, the else branch loads the terms.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Asked once per screen: the resume that follows a denial does not ask again.
            if (permissionsRequested) return;
            permissionsRequested = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_REQUEST_CODE);
        } else {
            // Reached when at least one of the three permissions is granted.
            getTermsOfUse();
        }
    }

    /**
     * Checks connectivity first and then GPS; if either is off, it shows the retry dialog with
     * that message and loads nothing else. With the network off and GPS off at once, only the
     * internet message appears. Otherwise it asks the server for pending terms and either opens
     * the terms screen or goes on to load the list.
     */
    private void getTermsOfUse() {
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                // Builds the service with the stored auth key each time, so a key changed in
                // SharedPref is picked up on the next call.
                RestInterface apiService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                // This loading screen stays until some branch calls cancelDialog; on the no-terms
                // path it is dismissed by addMyMobilizations when its response arrives.
                progressDialog(MyMobilizationsActivity.this, "", true);
                Call<validateTermsResponse> call = apiService.validateTermsOfUse();
                Callback<validateTermsResponse> callback = new Callback<validateTermsResponse>() {
                    @Override
                    public void onResponse(Call<validateTermsResponse> call, final Response<validateTermsResponse> response) {
                        if (response.isSuccessful()) {
                            validateTermsResponse validateTermsResponse = response.body();
                            if (validateTermsResponse != null) {
                                // Non-null data means terms are waiting to be accepted; null data
                                // means nothing is pending and the list can load.
                                if (validateTermsResponse.getData() != null) {
                                    cancelDialog();
                                    // Saved for acceptTermsOfUse, which runs only after the terms
                                    // screen returns RESULT_OK.
                                    termsAndConditionsId = validateTermsResponse.getData().getId();
                                    Intent intent = new Intent(MyMobilizationsActivity.this, TermsOfUseActivity.class);
                                    intent.putExtra("title", "mobilizations_terms");
                                    intent.putExtra("url", validateTermsResponse.getData().getUrl());
                                    // The answer arrives in onActivityResult under
                                    // VIEW_TERMS_AND_CONDITIONS.
                                    startActivityForResult(intent, VIEW_TERMS_AND_CONDITIONS);
                                } else {
                                    // Pull-to-refresh is wired only once the terms check has
                                    // passed; before that this class sets no refresh listener.
                                    swipeRefreshLayout.setOnRefreshListener(() -> addMyMobilizations());
                                    addMyMobilizations();
                                }
                            } else {
                                // With an empty body, only the loading screen is removed; the list
                                // is not loaded and refresh stays unwired.
                                cancelDialog();
                            }
                        } else {
                            cancelDialog();
                            // A 401 status is treated as an expired session: the error is logged,
                            // SERVICE_NAME is set to "stop", and an alert sends the user to
                            // MainActivity.
                            if (response.code() == 401) {
                                try {
                                    Log.e("Error service:", "" + response.errorBody().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Writes the shared static flag before the alert is shown.
                                com.quarato.Constants.SERVICE_NAME = "stop";
                                try {
                                    // Wrapped so that a failure to show the alert is only logged
                                    // and does not end the callback with an exception.
                                    new AlertDialog.Builder(MyMobilizationsActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MyMobilizationsActivity.this, MainActivity.class);
                                                    // NEW_TASK together with CLEAR_TASK removes every
                                                    // activity in the task, this one included, so Back
                                                    // cannot return here.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }

                            } else {
                                // For any other HTTP error, a generic message is shown and the
                                // error body is logged.
                                Constants.showDialog(getString(R.string.went_wrong), MyMobilizationsActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<validateTermsResponse> call, Throwable t) {
                        // A transport failure shows the empty state and stops the refresh spinner;
                        // the terms screen is not opened.
                        cancelDialog();
                        recyclerView.setVisibility(View.GONE);
                        noRides.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                };
                // The callback is wrapped in NewRetrofitCallBack with this activity before the
                // call is queued.
                call.enqueue(new NewRetrofitCallBack<>(MyMobilizationsActivity.this, callback));
            } else {
                progressDialog(MyMobilizationsActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(MyMobilizationsActivity.this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Fetches the on-course mobilizations. A non-empty result opens the detail screen for the
     * first one with "onCourse" set to true, using startActivity, so no result returns to
     * onActivityResult. A null or empty result falls back to loading the list and enabling
     * refresh. This method shows no loading screen of its own; it only dismisses one that is
     * already showing.
     */
    void getOnCourseMobilizations(){
        cancelDialog();
        RestInterface apiService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
        Call<ArrayList<Mobilizations>> call = apiService.getOnCourseMobilizations();
        Callback<ArrayList<Mobilizations>> callback = new Callback<ArrayList<Mobilizations>>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<ArrayList<Mobilizations>> call, @EverythingIsNonNull Response<ArrayList<Mobilizations>> response) {
                if (response.isSuccessful()) {
                    ArrayList<Mobilizations> mobilizationsList = response.body();
                    if (mobilizationsList != null) {
                        if (!mobilizationsList.isEmpty()){
                            cancelDialog();
                            Log.e(TAG," " + mobilizationsList.get(0).toString());
                            // Only index 0 is used. It goes into the same static field that
                            // openMobilizationDetails sets before opening the detail screen.
                            Constants.selectedMobilizationToDetail = mobilizationsList.get(0);
                            Intent intent = new Intent(MyMobilizationsActivity.this, MobilizationDetailActivity.class);
                            intent.putExtra("onCourse", true);
                            startActivity(intent);
                        }else {
                            swipeRefreshLayout.setOnRefreshListener(() -> addMyMobilizations());
                            addMyMobilizations();
                        }
                    } else {
                        swipeRefreshLayout.setOnRefreshListener(() -> addMyMobilizations());
                        addMyMobilizations();
                    }
                } else {
                    cancelDialog();
                    // Same expired-session handling as the other calls, except that the error body
                    // is not logged here.
                    if (response.code() == 401) {
                        com.quarato.Constants.SERVICE_NAME = "stop";

                        try {
                            new AlertDialog.Builder(MyMobilizationsActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.session_expired))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(MyMobilizationsActivity.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }
                    } else {
                        Constants.showDialog(getString(R.string.went_wrong), MyMobilizationsActivity.this);
                        try {
                            Log.e(TAG, " " + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<ArrayList<Mobilizations>> call, @EverythingIsNonNull Throwable t) {
                // A transport failure only removes the dialog; the list and the empty state are
                // left unchanged.
                cancelDialog();
            }
        };
        call.enqueue(new NewRetrofitCallBack<>(MyMobilizationsActivity.this, callback));
    }

    /**
     * Posts the user's acceptance and then loads the list. It requires the same connectivity and
     * GPS checks as getTermsOfUse. The loading screen shown here is dismissed by
     * addMyMobilizations on success, or by cancelDialog on an error.
     */
    private void acceptTermsOfUse() {
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                RestInterface apiService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                progressDialog(MyMobilizationsActivity.this, "", true);

                // The body carries the id saved by getTermsOfUse, the network operator name and
                // the local IP address from Constants.
                AcceptTerms acceptTerms = new AcceptTerms();
                TermsAndConditions tyc = new TermsAndConditions();
                tyc.setId(termsAndConditionsId);
                acceptTerms.setTermsAndConditions(tyc);
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                acceptTerms.setCarrier(manager.getNetworkOperatorName());
                acceptTerms.setOriginIp(Constants.getLocalIpAddress());

                Call<BaseResponse> call = apiService.acceptTermsOfUse(acceptTerms);
                Callback<BaseResponse> callback = new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                        // A successful status is enough; the response body is not read.
                        if (response.isSuccessful()) {
                            swipeRefreshLayout.setOnRefreshListener(() -> addMyMobilizations());
                            addMyMobilizations();
                        } else {
                            cancelDialog();
                            // Same 401 and generic-error handling as getTermsOfUse.
                            if (response.code() == 401) {
                                com.quarato.Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(MyMobilizationsActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MyMobilizationsActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }

                            } else {
                                Constants.showDialog(getString(R.string.went_wrong), MyMobilizationsActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                        // On a transport failure the empty state is shown and the list is not
                        // loaded.
                        cancelDialog();
                        recyclerView.setVisibility(View.GONE);
                        noRides.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                };
                call.enqueue(new NewRetrofitCallBack<>(MyMobilizationsActivity.this, callback));
            } else {
                progressDialog(MyMobilizationsActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(MyMobilizationsActivity.this, getString(R.string.internet_is_off), false);
        }


    }

    /**
     * Loads the user's mobilizations into the adapter, with on-course ones placed first. It shows
     * no loading screen of its own but dismisses any that is showing when a response arrives,
     * whatever its status. It needs connectivity and GPS, like the other calls, and is also the
     * refresh listener once terms are cleared.
     */
    private void addMyMobilizations() {
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                RestInterface apiService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<ArrayList<Mobilizations>> call = apiService.getMyMobilizations();
                Callback<ArrayList<Mobilizations>> callback = new Callback<ArrayList<Mobilizations>>() {

                    @Override
                    public void onResponse(@EverythingIsNonNull Call<ArrayList<Mobilizations>> call, @EverythingIsNonNull Response<ArrayList<Mobilizations>> response) {
                        // Runs before the status is checked, so the loading screen left by
                        // getTermsOfUse, acceptTermsOfUse or getOnCourseMobilizations is removed
                        // on both success and error.
                        cancelDialog();
                        if (response.isSuccessful()) {
                            Log.i(TAG, String.valueOf(response.body()));
                            ArrayList<Mobilizations> mobilizations = response.body();
                            if (mobilizations != null) {
                                if (mobilizations.size() > 0) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noRides.setVisibility(View.GONE);
                                    // The adapter is cleared before adding, so each refresh
                                    // replaces the items rather than appending to them.
                                    adapter.clear();

                                    // On-course mobilizations are listed first
                                    ArrayList<Mobilizations> tmpMobilizationsList = new ArrayList<>();

                                    // Two passes give a stable split: with statuses [other,
                                    // ONCOURSE, other, ONCOURSE] for items A, B, C and D, the
                                    // result is [B, D, A, C], and the order inside each group is
                                    // kept.
                                    for (Mobilizations mobilization : mobilizations) {
                                        // The status must equal the exact string "ONCOURSE" to go
                                        // in the first group, and any other text goes in the
                                        // second. Every item needs a non-null getMobilization(),
                                        // or this throws inside the callback.
                                        if ("ONCOURSE".equals(mobilization.getMobilization().getStatus())) {
                                            tmpMobilizationsList.add(mobilization);
                                        }
                                    }

                                    // The second pass collects every item that the first pass
                                    // skipped, so each item appears exactly once.
                                    for (Mobilizations mobilization : mobilizations) {
                                        if (!"ONCOURSE".equals(mobilization.getMobilization().getStatus())) {
                                            tmpMobilizationsList.add(mobilization);
                                        }
                                    }
                                    adapter.addAll(tmpMobilizationsList);
                                } else {
                                    // An empty list only changes visibility; the adapter keeps the
                                    // items it held before.
                                    recyclerView.setVisibility(View.GONE);
                                    noRides.setVisibility(View.VISIBLE);
                                }
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                noRides.setVisibility(View.VISIBLE);
                            }
                            // The spinner is stopped on this successful-status branch; the error
                            // branch below leaves it as it is.
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            try {
                                Log.e("Error service:", "" + response.errorBody().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // 401 means an expired session, handled the same way as in the other
                            // calls.
                            if (response.code() == 401) {
                                com.quarato.Constants.SERVICE_NAME = "stop";
                                try {
                                    new AlertDialog.Builder(MyMobilizationsActivity.this)
                                            .setTitle("")
                                            .setMessage(getString(R.string.session_expired))
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MyMobilizationsActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }
                            } else {
                                // For any other HTTP error, a generic message is shown.
                                Constants.showDialog(getString(R.string.went_wrong), MyMobilizationsActivity.this);
                                try {
                                    Log.e(TAG, " " + response.errorBody().string());
                                    Log.i(TAG, String.valueOf(response.body()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<ArrayList<Mobilizations>> call, @EverythingIsNonNull Throwable t) {
                        // A transport failure shows the empty state and stops the refresh spinner.
                        cancelDialog();
                        recyclerView.setVisibility(View.GONE);
                        noRides.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                };
                call.enqueue(new NewRetrofitCallBack<>(MyMobilizationsActivity.this, callback));
            } else {
                progressDialog(MyMobilizationsActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(MyMobilizationsActivity.this, getString(R.string.internet_is_off), false);
        }


    }

    /**
     * Handles the two request codes this class starts activities with; any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIEW_TERMS_AND_CONDITIONS) {
            if (resultCode == RESULT_OK) {
                // Only RESULT_OK leads to acceptance; any other result just logs, so neither the
                // list nor refresh is set up on that path.
                acceptTermsOfUse();
            } else {
                Log.e(TAG, "result code is not ok");
            }
        } else if (requestCode == VIEW_MOBILIZATION_DETAIL){
            if (resultCode == RESULT_OK) {
                // Defaults to 0 when the extra is absent, and every item's mobilization id is
                // compared with it.
                int id = data.getIntExtra("id", 0);

                // Removes the first item whose id matches; for ids [5, 9, 12] and id 9, the middle
                // item goes. The break is required, because continuing a for-each loop after
                // remove would throw ConcurrentModificationException.
                for (Mobilizations mobilizations:rides) {
                    if (mobilizations.getMobilization().getId() == id){
                        rides.remove(mobilizations);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                Log.e(TAG, "result code is not ok");
            }
        }
    }


    /**
     * Shows the shared dialog either as a loading screen or as a message with a retry button. It
     * resets the content view on each call, blocks the Back key, and starts three looping
     * animations. Any exception in setup is caught and logged, so callers never see a failure
     * here.
     */
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {
        try {
            // Created with the context of the first call and reused afterwards; every call in this
            // class passes this activity.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            // The layout is set again on every call, so the views looked up below belong to the
            // current content.
            dialog.setContentView(R.layout.loading);
            Animation driverAnimation;
            final Animation anim1;
            final Animation anim2;
            final ImageView loadingIconRight = (ImageView) dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = (ImageView) dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = (ImageView) dialog.findViewById(R.id.loadingIconTop);

            TextView textView = (TextView) dialog.findViewById(R.id.loadingMessage);
            Button retry = (Button) dialog.findViewById(R.id.try_again_btn);
            // Back is consumed so the user cannot dismiss the loading or message screen with it;
            // all other keys pass through.
            dialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false; // pass on to be processed as normal
            });
            // When hideTryAgainButton is true this is a plain loading screen. When it is false it
            // is a message with a retry button.
            if (hideTryAgainButton) {
                retry.setVisibility(View.GONE);
            } else {
                retry.setVisibility(View.VISIBLE);
                retry.setOnClickListener(view -> {
                    // The message text is compared with the string resources to pick a target: GPS
                    // off opens location settings, internet off opens general settings, and any
                    // other text only dismisses. Coming back from settings runs onResume, which
                    // repeats the checks.
                    if (message.equals(getString(R.string.gps_is_off))) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    } else if (message.equals(getString(R.string.internet_is_off))) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();

                    } else {
                        dialog.dismiss();
                    }
                });

            }

            textView.setText(message);
            try {
                // If show fails, the error is only logged, and the animations below are still
                // started on the dialog's views.
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());

            }
            // Each of the three animations restarts itself in onAnimationEnd, so each icon keeps
            // looping for as long as it runs.
            driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            anim1 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            anim2 = AnimationUtils.loadAnimation(context, R.anim.scale3);

            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(driverAnimation);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingIconRight.startAnimation(driverAnimation);

            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(anim1);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconLeft.startAnimation(anim1);

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(anim2);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            loadingIconTop.startAnimation(anim2);


        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Does nothing when no dialog has been created or none is showing, so callers may call it on
     * every path without checking; exceptions from dismiss are logged.
     */
    public void cancelDialog() {
        try {
            if (dialog != null)
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
        } catch (Exception er) {
            Log.e(TAG, " " + er.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission state is read again below rather than taken from grantResults, so a
        // permission granted at any time counts.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This uses the same rule as onResume: one granted permission out of three is enough to
        // continue. If all three are denied, nothing more happens, and onResume does not ask again.
        if (requestCode == PERMISSION_REQUEST_CODE &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            // This is the same entry point that onResume uses once a permission is granted.
            getTermsOfUse();
        }
    }

    @Override
    public void cancelMobilization(Mobilizations mobilization) {

    }

    /**
     * Called from the adapter to accept a mobilization by its id, guarded by the same connectivity
     * and GPS checks. On success, the returned object moves to the top of rides. A 406 shows the
     * server's message and drops the item. A 401 ends the session, and other errors show a generic
     * message.
     */
    @Override
    public void passMobilization(final Mobilizations mobilization) {
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                progressDialog(MyMobilizationsActivity.this, "", true);
                // Logs the analytics event before the request, so the event is recorded even when
                // the call fails.
                ActivityStringInfo.firebaseAnalytics(getString(R.string.start_mobilization));
                RestInterface apiService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                Call<Mobilizations> call = apiService.acceptMobilization(mobilization.getMobilization().getId());
                Log.i(TAG, "Accept:" + mobilization.getMobilization().getId());
                Callback<Mobilizations> callback = new Callback<Mobilizations>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<Mobilizations> call, @EverythingIsNonNull Response<Mobilizations> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            Mobilizations mobilizationsAccepted = response.body();
                            if (mobilizationsAccepted != null) {
                                // List.remove uses equals, which removes the passed object; then
                                // the server's copy goes to index 0. For rides [A, B, C],
                                // accepting B gives [B', A, C].
                                rides.remove(mobilization);
                                rides.add(0, mobilizationsAccepted);
                                adapter.notifyDataSetChanged();
                            }
                            // The empty state is shown only when nothing is left, for example when
                            // the body was null and rides was already empty.
                            if (rides.isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                noRides.setVisibility(View.VISIBLE);
                            }
                        } else if (response.code() == 401) {
                            String errorBody;
                            try {
                                errorBody = response.errorBody().string();
                                Log.e("Error service:", "" + errorBody);
                            } catch (Exception e) {

                                e.printStackTrace();
                                Log.i("Decode error:", "" + e.getMessage());
                            }

                            com.quarato.Constants.SERVICE_NAME = "stop";
                            try {
                                new AlertDialog.Builder(MyMobilizationsActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.session_expired))
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(MyMobilizationsActivity.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } catch (Exception e) {
                                Log.e(TAG, " " + e.getMessage());
                            }
                        } else if (response.code() == 406) {
                            String message;
                            String errorBody;
                            try {
                                errorBody = response.errorBody().string();
                                Gson gson = new Gson();
                                ApiError apiError = gson.fromJson(errorBody, ApiError.class);
                                if (apiError != null) {
                                    message = apiError.getMessage();
                                } else {
                                    message = getString(R.string.went_wrong);
                                }
                            } catch (Exception e) {
                                message = getString(R.string.went_wrong);
                                e.printStackTrace();
                                Log.i("Decode error:", "" + e.getMessage());
                            }

                            Constants.showDialog(message, MyMobilizationsActivity.this);

                            // Matches by mobilization id rather than object equality and removes
                            // only the first match; the break prevents a
                            // ConcurrentModificationException from the for-each loop.
                            for (Mobilizations mobilizationsForRemove:rides) {
                                if (mobilizationsForRemove.getMobilization().getId() == mobilization.getMobilization().getId()){
                                    rides.remove(mobilizationsForRemove);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            Constants.showDialog(getString(R.string.went_wrong), MyMobilizationsActivity.this);
                            try {
                                Log.e(TAG, " " + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onFailure(@EverythingIsNonNull Call<Mobilizations> call, @EverythingIsNonNull Throwable t) {
                        // A transport failure only removes the loading screen; rides is left
                        // unchanged.
                        cancelDialog();
                    }
                };
                call.enqueue(new NewRetrofitCallBack<Mobilizations>(MyMobilizationsActivity.this, callback));
            } else {
                progressDialog(MyMobilizationsActivity.this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(MyMobilizationsActivity.this, getString(R.string.internet_is_off), false);
        }
    }

    /**
     * Puts the item in the static field and starts the detail screen for a result; a RESULT_OK
     * answer carrying an "id" extra removes that item in onActivityResult.
     */
    @Override
    public void openMobilizationDetails(Mobilizations mobilization) {
        Intent intent = new Intent(MyMobilizationsActivity.this, MobilizationDetailActivity.class);
        Constants.selectedMobilizationToDetail = mobilization;
        startActivityForResult(intent, VIEW_MOBILIZATION_DETAIL);
    }
}

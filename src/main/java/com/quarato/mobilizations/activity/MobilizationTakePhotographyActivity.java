/*
 * Collects up to six photos and a location fix for the mobilization in
 * Constants.selectedMobilizationToDetail, then reports it to the server. Each photo comes back
 * from CameraActivity as a content Uri. It is decoded into the images list that the grid shows,
 * and its file path goes into the parallel imagesPath list. PhotoDetailActivity returns RESULT_OK
 * to delete the tapped photo. The lat and lng fields are filled in asynchronously once the Google
 * API client connects. Confirming the action button sends a start or finish request based on the
 * current status. On success, a chain of AsyncTasks uploads each stored path in order under the
 * returned news id, and a path goes to the local database after three failed tries.
 */
package com.quarato.mobilizations.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.NewRetrofitCallBack;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.api.local_db.DBHandler;
import com.quarato.font.ButtonFontSemiBold;
import com.quarato.font.EditTextFontMedium;
import com.quarato.mobilizations.adapter.PhotoGridAdapter;
import com.quarato.mobilizations.models.Mobilizations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Implements the Google API client callbacks so that a successful connection starts the location
 * lookup.
 */
public class MobilizationTakePhotographyActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private ImageView backIcon;
    private TextView toolbarTitle;
    /**
     * Both request codes let onActivityResult tell a new camera shot apart from a deletion coming
     * back from the detail screen.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int PICTURE_RESULT = 122;
    private ImageButton takePhotoButton;
    private FusedLocationProviderClient fusedLocationProviderClient;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 123;

    /**
     * images and imagesPath are parallel lists: index i in both is the same photo, and they are
     * added to and removed from together. The 6 is only an initial capacity; the six-photo cap
     * comes from hiding the take button.
     */
    ArrayList<Bitmap> images = new ArrayList<>(6);
    ArrayList<String> imagesPath = new ArrayList<>(6);
    PhotoGridAdapter adapter;
    private GridView gridView;
    private EditTextFontMedium observationsTextField;
    Mobilizations mobilization;
    private ButtonFontSemiBold actionButton;

    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private GoogleApiClient mGoogleApiClient;
    private Dialog dialog;
    /**
     * Both stay 0.0 until a fix arrives, and updateMobilization sends whatever they hold when it
     * runs.
     */
    double lat = 0.0, lng = 0.0;
    /**
     * Grid index of the photo opened in detail, read back when that screen returns RESULT_OK.
     */
    int photoDetailPosition = 0;
    private final String TAG = MobilizationTakePhotographyActivity.class.getSimpleName();
    /**
     * Upload state shared by the chained AsyncTasks: the next index into imagesPath and the failed
     * tries for that index.
     */
    private int photoUploadPosition = 0;
    private int retryUploadCount = 0;
    /**
     * Id returned by the start/finish request; each photo upload is attached to it.
     */
    private int mobilizationNewsId = 0;
    AsyncTaskRunner runningTask;

    private DBHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobilization_take_photography);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.report));
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(v -> {
            onBackPressed();
        });
        gridView = findViewById(R.id.gridView1);
        adapter = new PhotoGridAdapter(this, images);
        // Must be set before this activity starts; a null value throws at the status check below.
        mobilization = Constants.selectedMobilizationToDetail;
        observationsTextField = findViewById(R.id.mobilizationsObservations);
        actionButton = findViewById(R.id.start_mobilization_button);
        // Only an ONCOURSE status relabels the button to "finish"; any other or missing status
        // keeps the layout's label, and updateMobilization then sends a start request.
        if (mobilization.getMobilization() != null && mobilization.getMobilization().getStatus() != null) {
            if (mobilization.getMobilization().getStatus().equals("ONCOURSE"))
                actionButton.setText(R.string.finish_mobilization);
        }

        actionButton.setOnClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // With no photos, only a warning is shown and no request is sent.
            if (images.size() > 0) {
                alert.setTitle(getString(R.string.confirm_send_photos_title))
                        .setMessage(getString(R.string.confirm_send_photos_subtitle))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            updateMobilization();
                            dialog.cancel();
                        })
                        .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.cancel();

                        }).show();
            } else {

                alert.setTitle("")
                        .setMessage(getString(R.string.no_photos_advertency))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.cancel();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            photoDetailPosition = position;
            Intent i = new Intent(MobilizationTakePhotographyActivity.this, PhotoDetailActivity.class);
            // The bitmap is handed over through a static field, not the intent; the position is
            // kept so the deletion result knows which entry to drop.
            Constants.selectedPhoto = images.get(position);
            startActivityForResult(i, PICTURE_RESULT);
        });

        takePhotoButton = findViewById(R.id.take_photo_btn);
        takePhotoButton.setOnClickListener(v -> {
            // When permission is missing, the request is made here and the camera opens later from
            // onRequestPermissionsResult on grant.
            if (!checkCameraPermission())
                return;
            Intent i = new Intent(MobilizationTakePhotographyActivity.this, CameraActivity.class);
            startActivityForResult(i, CAMERA_REQUEST);

        });

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // Connecting leads to onConnected, which is what triggers getLastLocation.
        mGoogleApiClient.connect();

        dbHandler = new DBHandler(this);

    }

    /**
     * Returns true when context or the array is null, and also for an empty array; otherwise false
     * at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false right after starting the request, before the user answers, so callers must not
     * go on in the same call.
     */
    private boolean checkCameraPermission() {

        String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };

        if (!hasPermissions(MobilizationTakePhotographyActivity.this, permissions)) {
            Log.i(TAG, "Permission not granted.");
            ActivityCompat.requestPermissions(MobilizationTakePhotographyActivity.this, permissions, MY_CAMERA_PERMISSION_CODE);

            return false;
        } else {
            Log.i(TAG, "You already have permission!");
            return true;
        }
    }

    /**
     * Sends the start or finish report with the current coordinates, then on success starts the
     * photo upload chain and closes the screen.
     */
    void updateMobilization() {
        // When neither fine nor coarse location is granted, it returns with no dialog and no
        // request, so the confirm tap has no visible effect.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;

        }

        progressDialog(this, "Enviando información", true);
        RestInterface restService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
        String observations = observationsTextField.getText().toString();

        Call<Mobilizations> result;
        // An ONCOURSE mobilization is finished and the observations text is not sent; any other
        // status starts it with the observations.
        if ("ONCOURSE".equals(mobilization.getMobilization().getStatus())) {
            // The id travels as a text/plain multipart part built from its string form, for
            // example 42 becomes "42".
            result = restService.finishMobilization(RequestBody.create(MediaType.parse("text/plain"), mobilization.getMobilization().getId() + ""), lat, lng, null);
        } else
            result = restService.startMobilization(RequestBody.create(MediaType.parse("text/plain"), mobilization.getMobilization().getId() + ""), lat, lng, observations, null);

        Callback<Mobilizations> callback = new Callback<Mobilizations>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<Mobilizations> call, @EverythingIsNonNull Response<Mobilizations> response) {
                // The loading dialog is closed first on every outcome, so the error dialog is not
                // hidden behind it.
                cancelDialog();
                if (!response.isSuccessful()) {
                    Constants.showDialog(getString(R.string.went_wrong), MobilizationTakePhotographyActivity.this);
                    try {
                        Log.e(TAG, " " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Must be stored before the task starts, since doInBackground reads this field for
                // every upload.
                mobilizationNewsId = response.body().getIdMobilizationNews();

                // Cancels a previous chain so two tasks do not move the shared upload counters at
                // once.
                if (runningTask != null)
                    runningTask.cancel(true);

                runningTask = new AsyncTaskRunner();
                runningTask.execute(new String[]{""});


                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                // The activity finishes right after starting the task, so the uploads go on in the
                // background after the screen is gone.
                finish();

            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<Mobilizations> call, @EverythingIsNonNull Throwable t) {
                cancelDialog();
                Constants.showDialog(getString(R.string.went_wrong), MobilizationTakePhotographyActivity.this);
            }
        };
        result.enqueue(new NewRetrofitCallBack<>(this, callback));
    }

    /**
     * Each instance makes at most one upload attempt, and onPostExecute starts the next instance.
     * With two paths where the first succeeds and the second fails three times: position goes 0 to
     * 1, retries go 1, 2, 3, then the second path is saved to the database and position becomes 2,
     * ending the chain.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String resp;
            // Nothing is attempted once every path is handled or the current one has used its
            // three tries; onPostExecute decides from the shared counters, not from the returned
            // string.
            if (photoUploadPosition < imagesPath.size() && retryUploadCount < 3) {
                try {
                    // A null path (getPath found none) fails here like an upload and counts as a try.
                    File file = new File(imagesPath.get(photoUploadPosition));

                    RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);

                    // MultipartBody.Part is used to send also the actual file name
                    MultipartBody.Part photo = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

                    RestInterface restService = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
                    Call<ResponseBody> result;

                    result = restService.uploadPhoto(mobilizationNewsId, photo);

                    // A synchronous call is possible here because this runs on the background
                    // thread.
                    Response<ResponseBody> response = result.execute();
                    ResponseBody res = response.body();
                    System.out.println(res);
                    // Success moves to the next photo and resets the try count; a non-2xx response
                    // counts as one failed try for the same photo.
                    if (response.isSuccessful()) {
                        photoUploadPosition++;
                        retryUploadCount = 0;
                        resp = "executed";
                    } else {
                        retryUploadCount++;
                        resp = "error";
                    }
                } catch (Exception e) {
                    retryUploadCount++;
                    e.printStackTrace();
                    resp = "error";
                }
            }else{
                resp = "";
            }

            return resp;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Work remains under the try limit, so a new task retries the same index after a
            // failure or takes the next one after a success.
            if (photoUploadPosition < imagesPath.size() && retryUploadCount < 3) {
                if (runningTask != null)
                    runningTask.cancel(true);

                runningTask = new AsyncTaskRunner();
                runningTask.execute(new String[]{""});

            }else{
                // After the third failure, the path is stored with the news id in the local
                // database, and the chain skips to the next photo with a fresh try count.
                if(retryUploadCount >= 3) {
                    System.out.println("Photo saved in bd");
                    dbHandler.addNewImage(imagesPath.get(photoUploadPosition), mobilizationNewsId);
                    photoUploadPosition++;
                    retryUploadCount = 0;
                    if (photoUploadPosition < imagesPath.size()){
                        if (runningTask != null)
                            runningTask.cancel(true);

                        runningTask = new AsyncTaskRunner();
                        runningTask.execute(new String[]{""});
                    }
                }
            }
            // Printed after every attempt, whatever its outcome.
            System.out.println("Photo saved");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
        }

    }

    /**
     * Only the camera request code is handled; on grant the camera opens directly, so the user
     * does not need to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_CAMERA_PERMISSION_CODE: {

                boolean isGranted = true;

                for (String permission : permissions) {
                    // The decision reads only the first result; this code is used for a single
                    // permission, the camera.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        isGranted = false;
                    }
                }

                if (isGranted) {
                    Intent i = new Intent(MobilizationTakePhotographyActivity.this, CameraActivity.class);
                    startActivityForResult(i, CAMERA_REQUEST);
                } else {
                    Toast.makeText(MobilizationTakePhotographyActivity.this, "No has autorizado todos los permisos requeridos por la App", Toast.LENGTH_LONG).show();
                }

                break;
            }

        }

    }

    /**
     * Handles a new shot or a deletion, then shows or hides the take button from the current photo
     * count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The camera screen returns its image as a Uri extra named "uri".
                Uri uri = (Uri) data.getExtras().get("uri");
                try {
                    // If decoding throws, neither list grows, so images and imagesPath stay the
                    // same length.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    images.add(bitmap);
                    imagesPath.add(getPath(uri));
                    // Setting the adapter again is what refreshes the grid after the shared list
                    // changes.
                    gridView.setAdapter(adapter);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == PICTURE_RESULT && resultCode == RESULT_OK) {
            // Removes the same index from both lists, using the position saved when the photo was
            // tapped.
            imagesPath.remove(photoDetailPosition);
            images.remove(images.get(photoDetailPosition));
            gridView.setAdapter(adapter);
        }

        // Runs after every result, including cancelled ones; at six photos or more, no further
        // photo can be taken.
        if (imagesPath.size() >= 6) {
            takePhotoButton.setVisibility(View.GONE);
        } else {
            takePhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs fine location permission and an enabled provider. Otherwise nothing is looked up, and
     * lat and lng keep their old values.
     */
    @SuppressWarnings("MissingPermission")
    private void getLastLocation() {
        // check if permissions are given
        if (checkLocationPermission()) {

            // check if location is enabled
            if (isLocationEnabled()) {

                // getting last
                // location from
                // FusedLocationClient
                // object
                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {

                    Location location = task.getResult();
                    // No cached fix exists, so a single fresh update is requested and delivered to
                    // mLocationCallback.
                    if (location == null) {
                        requestNewLocationData();
                    } else {

                        lat = location.getLatitude();
                        lng = location.getLongitude();
                    }
                });
            }
        }
    }

    /**
     * Reads the MediaStore DATA column of the Uri's first row. It returns null when the query
     * gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks, showing the
     * explanation dialog first when the system says to, and returns false at once.
     */
    private boolean checkLocationPermission() {
        // If we don't have permissions asked for them
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                try {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.need_loc_perm))
                            .setMessage(getString(R.string.accept_loc_perm))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(MobilizationTakePhotographyActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create()
                            .show();
                } catch (Exception e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }


            return false;
        } else {
            return true;
        }
    }

    /**
     * Either GPS or the network provider is enough.
     */
    private boolean isLocationEnabled() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Overwrites lat and lng with the newest fix in each result.
     */
    LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            Location mLastLocation = locationResult.getLastLocation();

            lat = mLastLocation.getLatitude();
            lng = mLastLocation.getLongitude();
        }
    };

    private void requestNewLocationData() {

        // Initializing LocationRequest
        // object with appropriate methods
        LocationRequest mLocationRequest = new LocationRequest();
        // Interval 0 with one update asks for a single high-accuracy fix as soon as possible,
        // after which updates stop.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);

        // setting LocationRequest
        // on FusedLocationClient
        try {
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception " + e.getMessage());
        }
    }

    /**
     * Shows a full-screen loading dialog that the back key cannot close. With hideTryAgainButton
     * false, a retry button appears and its action depends on the message text.
     */
    public void progressDialog(@NonNull Context context, String message, boolean hideTryAgainButton) {
        try {
            // The dialog is created once and reused, and its content is rebuilt on each call.
            if (dialog == null)
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            dialog.setCanceledOnTouchOutside(false);

            dialog.setContentView(R.layout.loading);

            ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            Button tryAgainBtn = dialog.findViewById(R.id.try_again_btn);

            dialog.setOnKeyListener((dialog, keyCode, event) -> {
                // Consumes the back key, so the dialog closes only through cancelDialog or the
                // retry button.
                return keyCode == KeyEvent.KEYCODE_BACK;
            });


            if (hideTryAgainButton) {
                tryAgainBtn.setVisibility(View.GONE);
            } else {
                tryAgainBtn.setVisibility(View.VISIBLE);
                tryAgainBtn.setOnClickListener(v -> {

                    // The retry action is chosen by comparing the message with the GPS-off and
                    // internet-off strings. Any other message only dismisses the dialog.
                    if (message.equals(getString(R.string.gps_is_off))) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    } else if (message.equals(getString(R.string.internet_is_off))) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }

                });
            }

            loadingMessage.setText(message);
            try {
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }

            Animation scale = AnimationUtils.loadAnimation(context, R.anim.scale);
            Animation scale2 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            Animation scale3 = AnimationUtils.loadAnimation(context, R.anim.scale3);

            // Each animation restarts itself when it ends, so the three icons pulse until the
            // dialog is dismissed.
            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(scale);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            loadingIconRight.startAnimation(scale);

            scale2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(scale2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            loadingIconLeft.startAnimation(scale2);

            scale3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconTop.startAnimation(scale3);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            loadingIconTop.startAnimation(scale3);
        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Does nothing when no dialog exists or it is not showing; errors while dismissing are only
     * logged.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Each connection runs one location lookup; nothing repeats it later.
        getLastLocation();
    }

    /**
     * Suspension is ignored, and any coordinates already read are kept.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is ignored, so lat and lng stay 0.0 unless another path sets them.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}

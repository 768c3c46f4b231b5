/*
 * Shows one mobilization, read from Constants.selectedMobilizationToDetail, and runs its actions:
 * registering a missing plate, marking the trip failed with up to two photos, starting or
 * finishing it through the photography screen, editing it, and opening map navigation. updateUI
 * fills the views and wires every listener from that shared object. The activity-result launchers
 * add camera photos to the parallel images/imagesPath lists and rebuild the screen after an edit.
 * A failed trip calls the failed-status endpoint, then createNew posts a FAIL news item and starts
 * a chain of AsyncTaskRunner uploads; photos that fail three times go to DBHandler as pending, and
 * sendPendingImages uploads them later from the edit icon. One full-screen loading dialog, shown
 * by progressDialog and closed by cancelDialog, brackets each request.
 */
package com.quarato.mobilizations.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.NewRetrofitCallBack;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.api.local_db.DBHandler;
import com.quarato.api.local_db.models.MobPendingImages;
import com.quarato.font.ButtonFontSemiBold;
import com.quarato.font.EditTextFontMedium;
import com.quarato.mobilizations.activity.create.CreateMobilizationActivity;
import com.quarato.mobilizations.adapter.PhotoGridAdapter;
import com.quarato.mobilizations.models.Mobilization;
import com.quarato.mobilizations.models.Mobilizations;
import com.quarato.mobilizations.models.news.New;
import com.quarato.mobilizations.models.news.NewType;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Expects Constants.selectedMobilizationToDetail to be set before launch. It finishes with
 * RESULT_OK and the mobilization id once the trip is failed or finished, and with RESULT_CANCELED
 * when the record has no inner mobilization.
 */
public class MobilizationDetailActivity extends AppCompatActivity {
    private ButtonFontSemiBold failedStatusButton;
    private TextView endAddressTextView;
    private TextView startAddressTextView;
    private TextView nameMobilizationUserTextView;
    private TextView toolbarTitle;
    private TextView carRegistrationNumberTextView;
    private TextView observationsTextView;
    private TextView carMakeTextView;
    private ImageView backIcon;
    private ButtonFontSemiBold actionButton;
    private ButtonFontSemiBold registerNewButton;
    private TextView dateAndTimeTextView;
    private TextView showInGMaps;
    private ImageButton navToOrigin;
    private ImageButton navToDestination;
    private ImageView editIcon;

    /**
     * Stay 0.0 until updateUI copies the origin and destination. The maps and navigation intents
     * read these fields when clicked, not when the listeners are created.
     */
    private Double startLat = 0.0, startLon = 0.0, endLat = 0.0, endLon = 0.0;
    /**
     * The record on screen. onCreate sets it from Constants, and editingMobilizationResult sets it
     * again after an edit; setOnCourse changes its status in place.
     */
    Mobilizations mobilization;

    private DBHandler dbHandler;
    /**
     * The failed-status dialog. cameraLauncher and seePictureLauncher look up the grid and camera
     * button inside it, so it must already exist when they run. The failed button creates it
     * before the camera or a photo can be opened.
     */
    Dialog confirmFailedTravelDialog;
    RestInterface restInterface;
    /**
     * Shared loading dialog. progressDialog creates it on first use and reuses it after that;
     * cancelDialog closes it. The plate dialog declares its own local variable with the same name,
     * which hides this field only inside that lambda.
     */
    private Dialog dialog;
    /**
     * onActivityResult matches this code to the result of MobilizationTakePhotographyActivity,
     * which actionButton starts.
     */
    private final int TAKE_PHOTOS_REQUEST_CODE = 123;
    private final String TAG = "MobilizationDetailActivity";
    /**
     * Sent with the camera permission request and matched in onRequestPermissionsResult, which
     * then opens the camera.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    PhotoGridAdapter adapter;
    /**
     * Grid index of the photo opened in PhotoDetailActivity. seePictureLauncher removes that index
     * from both lists when the detail screen returns RESULT_OK.
     */
    int photoDetailPosition = 0;
    /**
     * Bitmaps for the grid adapter. An entry here always sits at the same index as its file path
     * in imagesPath, because both launchers add and remove in step.
     */
    ArrayList<Bitmap> images = new ArrayList<>(2);
    /**
     * Source paths for upload. The camera button hides once this list holds two entries, so in
     * normal use it never exceeds two.
     */
    ArrayList<String> imagesPath = new ArrayList<>(2);
    /**
     * Upload state shared across the AsyncTaskRunner chain: the index of the next photo in
     * imagesPath, the failed tries for that photo (the limit is 3), and the id of the FAIL news
     * item that the photos are attached to.
     */
    private int photoUploadPosition = 0, retryUploadCount = 0, newId = 0;
    /**
     * Set only by setOnCourse. The edit icon runs the pending-image sync instead of opening the
     * editor only when this is true.
     */
    boolean onCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobilization_detail);
        // Must run before SharedPref.getStr reads the stored authKey on the next line.
        SharedPref.init(this);
        // Builds the API client with the stored authKey. Every request in this activity goes
        // through this client.
        restInterface = ServiceGenerator.newCreateService(RestInterface.class, SharedPref.getStr("authKey"));
        // The adapter receives the images list. The launchers set it on the grid again after each
        // change so the grid redraws.
        adapter = new PhotoGridAdapter(this, images);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.mobilization_detail));
        nameMobilizationUserTextView = (TextView) findViewById(R.id.nameMobilizationUserTextView);
        // Everything on the screen derives from this shared static. If the inner mobilization is
        // null, updateUI cancels and finishes the activity.
        mobilization = Constants.selectedMobilizationToDetail;
        carMakeTextView = (TextView) findViewById(R.id.carMakeMobilizationDetail);
        carRegistrationNumberTextView = (TextView) findViewById(R.id.carNumberMobilizationDetail);
        editIcon = (ImageView) findViewById(R.id.editIcon);
        dateAndTimeTextView = (TextView) findViewById(R.id.dateAndTimeTextView);
        startAddressTextView = (TextView) findViewById(R.id.startAddressTextView);
        endAddressTextView = (TextView) findViewById(R.id.endAddressTextView);
        showInGMaps = (TextView) findViewById(R.id.openInGMaps);
        navToOrigin = (ImageButton) findViewById(R.id.navToOriginButton);
        navToDestination = (ImageButton) findViewById(R.id.navToDestinationButton);
        observationsTextView = (TextView) findViewById(R.id.mobilizationsObservationsDetail);
        failedStatusButton = (ButtonFontSemiBold) findViewById(R.id.failed_status_button);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        actionButton = (ButtonFontSemiBold) findViewById(R.id.change_status_button);
        registerNewButton = (ButtonFontSemiBold) findViewById(R.id.create_new_button);
        // Has to exist before updateUI, because setOnCourse may run from there and queries the
        // pending-image table.
        dbHandler = new DBHandler(this);
        updateUI();
    }

    /**
     * Fills the views and sets every listener from mobilization. A second call, after an edit,
     * replaces the listeners rather than adding more. The date is skipped if it cannot be parsed,
     * and the screen cancels itself when there is no inner mobilization.
     */
    void updateUI() {
        if (mobilization.getMobilization() != null) {
            if (mobilization.getMobilization().getCompany() != null) {
                nameMobilizationUserTextView.setText(mobilization.getMobilization().getCompany().getName());
            }
            if (mobilization.getMobilization().getVehicleSegmet() != null) {
                carMakeTextView.setText(mobilization.getMobilization().getVehicleSegmet().getName());
            }
            // With a plate, the text is dark blue and not clickable. Without one, it turns into a
            // red prompt that opens the plate dialog.
            if (mobilization.getMobilization().getVehicle() != null) {
                carRegistrationNumberTextView.setText(mobilization.getMobilization().getVehicle());
                carRegistrationNumberTextView.setTextColor(getColor(R.color.dark_blue));
            } else {
                carRegistrationNumberTextView.setTextColor(getColor(R.color.red));
                carRegistrationNumberTextView.setText(R.string.plate_register_modal_confirm);
                carRegistrationNumberTextView.setOnClickListener(view->{
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.mobilization_plate_register);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.setCancelable(true);
                    ButtonFontSemiBold confirmButton = dialog.findViewById(R.id.confirmPlateButton);
                    ButtonFontSemiBold cancelButton = dialog.findViewById(R.id.cancelPlateButton);

                    EditTextFontMedium plateTextField = dialog.findViewById(R.id.plateTextField);

                    confirmButton.setOnClickListener(view2 -> {
                        // The plate must have exactly six characters. For example, a six-character
                        // entry is sent and a five-character one shows plate_error, with no
                        // request.
                        if(Objects.requireNonNull(plateTextField.getText()).length()==6) {
                            progressDialog(this, "", true);
                            Log.e(TAG , " " + Constants.selectedMobilizationToDetail.getMobilization().getId());
                            // The request body carries only the vehicle field and targets the id
                            // of the shared selected mobilization.
                            Mobilization mob = new Mobilization();
                            mob.setVehicle(plateTextField.getText().toString());
                            Call<Mobilization> call = restInterface.updatePlate(Constants.selectedMobilizationToDetail.getMobilization().getId(),mob);
                            Callback<Mobilization> mobCallback = new Callback<Mobilization>() {
                                @Override
                                public void onResponse(@EverythingIsNonNull Call<Mobilization> call, @EverythingIsNonNull Response<Mobilization> response) {
                                    // The loading dialog closes first, so every branch below runs
                                    // with it hidden.
                                    cancelDialog();
                                    if (response.isSuccessful()) {
                                        dialog.dismiss();
                                        // On success, updatePlate shows the new plate and removes
                                        // the click listener, so the plate dialog cannot open
                                        // again from this view.
                                        updatePlate(plateTextField.getText().toString());
                                    } else {
                                        // A 401 sets Constants.SERVICE_NAME to "stop", and the OK
                                        // button restarts at MainActivity in a cleared task.
                                        if (response.code() == 401) {
                                            Constants.SERVICE_NAME = "stop";
                                            try {
                                                new AlertDialog.Builder(MobilizationDetailActivity.this)
                                                        .setTitle("")
                                                        .setMessage(getString(R.string.session_expired))
                                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent intent = new Intent(MobilizationDetailActivity.this, MainActivity.class);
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
                                            // Any other error code shows the generic error and
                                            // logs the error body. An IOException while reading
                                            // that body is printed, not shown.
                                            Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
                                            try {
                                                Log.e(TAG, " " + response.errorBody().string());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@EverythingIsNonNull Call<Mobilization> call, @EverythingIsNonNull Throwable t) {
                                    cancelDialog();
                                    Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
                                }
                            };
                            NewRetrofitCallBack<Mobilization> callback = new NewRetrofitCallBack<Mobilization>(this,mobCallback);
                            call.enqueue(callback);

                        }else {
                            Constants.showDialog(getString(R.string.plate_error),this);
                        }
                    });

                    cancelButton.setOnClickListener(view2 -> {
                        dialog.dismiss();
                    });
                    dialog.show();
                });

            }
            backIcon.setOnClickListener(view -> {
                onBackPressed();
            });
            try {
                editIcon.setOnClickListener(view -> {
                    // The edit icon has two roles. While on course with pending images, it uploads
                    // them one after another. Otherwise it opens CreateMobilizationActivity with
                    // the id, and the result comes back through editingMobilizationResult.
                    if (dbHandler.getIfExistPendingImages()&&onCourse) {
                        List<MobPendingImages> imagesToSend = dbHandler.getPendingImagesToSend();
                        progressDialog(this, getString(R.string.sync_in_progress), true);
                        sendPendingImages(imagesToSend);
                    }else {
                        Intent intent = new Intent(MobilizationDetailActivity.this, CreateMobilizationActivity.class);
                        intent.putExtra("id",mobilization.getMobilization().getId());
                        editingMobilizationResult.launch(intent);
                    }
                });


            }catch (Exception e){
                Log.e("MobilizationDetail", " " + e.getMessage());
            }
            // Expects an ISO-8601 timestamp with milliseconds and a zone offset written as Z or as
            // ±hh:mm. Because the offset is in the text, it decides the parsed instant.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", new Locale("CO"));
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date date = parser.parse(mobilization.getMobilization().getMobilizationDatetime());
                // This formatter has no time zone set, so it prints the instant in the device's
                // default zone as month, day, year and 12-hour time.
                DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", new Locale("CO"));
                String formattedDate = dateFormat.format(date);
                // Lower-cases the AM/PM markers. If the locale prints other marker text, the
                // replace calls change nothing.
                formattedDate = formattedDate.replace("AM", "am").replace("PM", "pm");
                dateAndTimeTextView.setText(formattedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Builds a new confirmation dialog on each click and stores it in the field. images
            // and imagesPath are not cleared here, so photos taken in an earlier dialog remain in
            // the lists.
            failedStatusButton.setOnClickListener(view->{
                confirmFailedTravelDialog = new Dialog(this);
                confirmFailedTravelDialog.setContentView(R.layout.failed_status_confirmation);
                confirmFailedTravelDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                confirmFailedTravelDialog.setCancelable(true);
                ImageButton takePhotoButton = confirmFailedTravelDialog.findViewById(R.id.cameraPhotoModalButton);
                ButtonFontSemiBold confirmButton = confirmFailedTravelDialog.findViewById(R.id.confirmFailedButton);
                ButtonFontSemiBold cancelButton = confirmFailedTravelDialog.findViewById(R.id.cancelFailedButton);

                EditTextFontMedium confirmTextField = confirmFailedTravelDialog.findViewById(R.id.confirmTextField);

                GridView gridview = (GridView) confirmFailedTravelDialog.findViewById(R.id.gridView);

                confirmButton.setOnClickListener(view2 -> {
                    // The typed text must equal "confirmar", ignoring case, before the
                    // failed-status request is sent. Any other text shows
                    // mobilization_failed_status_error.
                    if(Objects.requireNonNull(confirmTextField.getText()).toString().equalsIgnoreCase("confirmar")) {
                        progressDialog(this, "", true);
                        Log.e(TAG , " " + Constants.selectedMobilizationToDetail.getMobilization().getId());

                        Call<Mobilizations> call = restInterface.failedStatusForMobilization(Constants.selectedMobilizationToDetail.getMobilization().getId());
                        Callback<Mobilizations> mobCallback = new Callback<Mobilizations>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<Mobilizations> call, @EverythingIsNonNull Response<Mobilizations> response) {
                                if (response.isSuccessful()) {
                                    // With photos, the loading dialog stays up and createNew takes
                                    // over: it posts the news item, starts the uploads, and
                                    // finishes the activity. Without photos, the activity returns
                                    // the id right away.
                                    if(!images.isEmpty()){
                                        createNew();
                                    }else{
                                        cancelDialog();
                                        confirmFailedTravelDialog.dismiss();
                                        Intent i = new Intent();
                                        i.putExtra("id",mobilization.getMobilization().getId());
                                        setResult(Activity.RESULT_OK,i);
                                        finish();
                                    }
                                } else {
                                    cancelDialog();
                                    // Handles the error code: a 401 leads to the session-expired
                                    // flow, and any other code shows the generic error and logs
                                    // the body.
                                    processFailedResponse(response);
                                }
                            }

                            @Override
                            public void onFailure(@EverythingIsNonNull Call<Mobilizations> call, @EverythingIsNonNull Throwable t) {
                                cancelDialog();
                                Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
                            }
                        };
                        NewRetrofitCallBack<Mobilizations> callback = new NewRetrofitCallBack<Mobilizations>(this,mobCallback);
                        call.enqueue(callback);
                    }else {
                        Constants.showDialog(getString(R.string.mobilization_failed_status_error),this);
                    }
                });

                cancelButton.setOnClickListener(view2 -> {
                    confirmFailedTravelDialog.dismiss();
                });
                // The tapped bitmap goes to PhotoDetailActivity through Constants.selectedPhoto,
                // and its index is kept in photoDetailPosition so the launcher can remove it on
                // RESULT_OK.
                gridview.setOnItemClickListener((parent, v, position, id) -> {
                    photoDetailPosition = position;
                    Intent intent = new Intent(MobilizationDetailActivity.this, PhotoDetailActivity.class);
                    Constants.selectedPhoto = images.get(position);
                    seePictureLauncher.launch(intent);
                });

                takePhotoButton.setOnClickListener(view2 -> {
                    // When the permission is missing, checkCameraPermission requests it and
                    // returns false. In that case onRequestPermissionsResult opens the camera
                    // after the user grants it.
                    if(!checkCameraPermission()){
                        return;
                    }
                    Intent intent = new Intent(MobilizationDetailActivity.this, CameraActivity.class);
                    cameraLauncher.launch(intent);
                });


                confirmFailedTravelDialog.show();
            });

            // Copied into the fields that the map and navigation listeners read when clicked.
            startLat = mobilization.getMobilization().getOriginLat();
            startLon = mobilization.getMobilization().getOriginLon();
            endLat = mobilization.getMobilization().getDestinationLat();
            endLon = mobilization.getMobilization().getDestinationLon();

            startAddressTextView.setText(mobilization.getMobilization().getOriginAddress());
            endAddressTextView.setText(mobilization.getMobilization().getDestinationAddress());
            if (mobilization.getMobilization().getObservations() == null){
                observationsTextView.setText(R.string.empty_observations);
            }else {
                observationsTextView.setText(mobilization.getMobilization().getObservations());
            }
            // The status decides the mode. ONCOURSE shows finish and news registration through
            // setOnCourse. Any other status shows the failed-status button instead.
            if ("ONCOURSE".equals(mobilization.getMobilization().getStatus())){
                registerNewButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.finish_mobilization);
                toolbarTitle.setText(getString(R.string.ride_is_going_on));
                setOnCourse();
            }else {
                failedStatusButton.setVisibility(View.VISIBLE);
            }
            // Puts this object back into the shared Constants slot, which the photography screen
            // uses, and starts it with TAKE_PHOTOS_REQUEST_CODE so onActivityResult handles the
            // outcome.
            actionButton.setOnClickListener(view -> {
                Intent intent = new Intent(MobilizationDetailActivity.this, MobilizationTakePhotographyActivity.class);
                Constants.selectedMobilizationToDetail = mobilization;
                startActivityForResult(intent,TAKE_PHOTOS_REQUEST_CODE);
            });
            registerNewButton.setOnClickListener(view -> {
                Intent intent = new Intent(MobilizationDetailActivity.this, MobilizationNewsActivity.class);
                startActivity(intent);
            });

            showInGMaps.setOnClickListener(view->{
                Intent intent =new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr="+startLat + "," + startLon +"&daddr="+endLat + "," + endLon));
                startActivity(intent);
            });

            navToOrigin.setOnClickListener(view->{
                // The navigation URI carries only the destination point, here the origin, so the
                // navigation app routes from the device's current position.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+startLat +","+startLon));
                startActivity(intent);
            });
            navToDestination.setOnClickListener(view->{
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+endLat+","+endLon));
                startActivity(intent);
            });
        }else{
            // With no inner mobilization there is nothing to show, so the screen returns
            // RESULT_CANCELED and closes.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED,intent);
            finish();
        }
    }

    /**
     * After a successful edit, the editor is expected to have updated
     * Constants.selectedMobilizationToDetail. It is read again, and updateUI rebuilds the views
     * and listeners.
     */
    ActivityResultLauncher<Intent> editingMobilizationResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mobilization = Constants.selectedMobilizationToDetail;
                    updateUI();
                }
            });
    /**
     * The camera screen returns the photo's Uri under the "uri" extra. The bitmap and its resolved
     * path are appended together, so the two lists stay the same length.
     */
    ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Bitmap image;
                    Uri uri = (Uri) result.getData().getExtras().get("uri");
                    try {
                        // If getBitmap throws, neither list changes and the grid is not refreshed.
                        image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        images.add(image);
                        // getPath may return null. A null path is still added, so the indexes stay
                        // aligned, and the upload task counts it as a failed try.
                        imagesPath.add(getPath(uri));
                        GridView gridview = (GridView) confirmFailedTravelDialog.findViewById(R.id.gridView);
                        ImageButton takePhotoButton = confirmFailedTravelDialog.findViewById(R.id.cameraPhotoModalButton);
                        gridview.setAdapter(adapter);
                        // Caps the photos at two. For example, the second photo makes the size 2
                        // and hides the camera button; removing one brings the size back to 1 and
                        // shows it again.
                        if(imagesPath.size() >= 2){
                            takePhotoButton.setVisibility(View.GONE);
                        }else {
                            takePhotoButton.setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });

    ActivityResultLauncher<Intent> seePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {

                    // The path is removed by index. The bitmap is removed as an object, taken from
                    // the same index, so both lists shrink by one.
                    imagesPath.remove(photoDetailPosition);
                    images.remove(images.get(photoDetailPosition));
                    GridView gridview = (GridView) confirmFailedTravelDialog.findViewById(R.id.gridView);
                    ImageButton takePhotoButton = confirmFailedTravelDialog.findViewById(R.id.cameraPhotoModalButton);
                    gridview.setAdapter(adapter);
                    if(imagesPath.size() >= 2){
                        takePhotoButton.setVisibility(View.GONE);
                    }else {
                        takePhotoButton.setVisibility(View.VISIBLE);
                    }
                }
            });

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts the system request and
     * returns false, and the camera is then opened from onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        String[] permissions;
        permissions = new String[] {Manifest.permission.CAMERA};
        if (!hasPermissions(MobilizationDetailActivity.this, permissions)) {
            Log.i(TAG, "Permission not granted.");

            ActivityCompat.requestPermissions(this,
                    permissions,
                    MY_CAMERA_PERMISSION_CODE);
            return false;
        }
        Log.i(TAG, "You already have permission!");
        return true;
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column, reading the first
     * row. It returns null when the resolver gives no cursor.
     */
    public String getPath( Uri uri )
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query( uri, projection, null, null, null );
        if( cursor == null ) return null;
        int column_index =  cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
        cursor.moveToFirst();
        String s=cursor.getString( column_index );
        cursor.close();
        return s;
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array, or
     * an empty array all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called after the server accepts a plate. It clears the click listener so the red prompt's
     * dialog can no longer open.
     */
    void updatePlate(String plate){
        carRegistrationNumberTextView.setTextColor(this.getResources().getColor(R.color.dark_blue));
        carRegistrationNumberTextView.setOnClickListener(null);
        carRegistrationNumberTextView.setText(plate);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTOS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if ("ONCOURSE".equals(mobilization.getMobilization().getStatus())){
                    try
                    {
                        new AlertDialog.Builder(this)
                                .setTitle("")
                                .setMessage("Viaje finalizado con éxito")
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("id",mobilization.getMobilization().getId());
                                        setResult(Activity.RESULT_OK,returnIntent);
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    }catch (Exception e){
                        Log.e("Constants", "" + e.getMessage());
                    }
                }else {
                    setOnCourse();
                }
            }
        }

    }

    /**
     * Shows the shared full-screen loading dialog. Each call resets its content view, so the
     * message, the retry button, and the three looping icon animations are set up again. The back
     * key is swallowed while it is visible. Any exception is logged and no dialog shows.
     */
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {
        try {
            final ImageView mLoadingDriver;
            final ImageView mLoadingCar;
            final ImageView mLoadingPDriver;
            final Animation mScaleAnimation;
            final Animation mScaleAnimation1;
            final Animation mScaleAnimation2;

            // Created once, using the first context passed in. Later calls reuse it even if they
            // pass a different context.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);

            mLoadingDriver = (ImageView) dialog.findViewById(R.id.loadingIconRight);

            mLoadingCar = (ImageView) dialog.findViewById(R.id.loadingIconLeft);

            mLoadingPDriver = (ImageView) dialog.findViewById(R.id.loadingIconTop);

            TextView loadingMessage = (TextView) dialog.findViewById(R.id.loadingMessage);

            Button try_again_btn = (Button) dialog.findViewById(R.id.try_again_btn);


            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    // Consuming the back key keeps the user from closing the loader while a
                    // request is still pending.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

            // With hideTryAgainButton false, the retry button opens location settings or general
            // settings when the message matches those strings exactly. Any other message only
            // closes the dialog.
            if(hideTryAgainButton){
                try_again_btn.setVisibility(View.GONE);
            }else{
                try_again_btn.setVisibility(View.VISIBLE);

                try_again_btn.setOnClickListener(view->{

                    if(message.equals(getString(R.string.gps_is_off))){
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }else if(message.equals(getString(R.string.internet_is_off))){
                        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    }else{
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

            // Each icon runs its own scale animation. Restarting an animation from its own
            // onAnimationEnd makes it loop for as long as the dialog is shown.
            mScaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            mScaleAnimation1 = AnimationUtils.loadAnimation(context, R.anim.scale2);
            mScaleAnimation2 = AnimationUtils.loadAnimation(context, R.anim.scale3);

            mScaleAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    mLoadingDriver.startAnimation(mScaleAnimation);
                }
            });

            mLoadingDriver.startAnimation((mScaleAnimation));


            mScaleAnimation1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    mLoadingCar.startAnimation(mScaleAnimation1);
                }
            });

            mLoadingCar.startAnimation((mScaleAnimation1));

            mScaleAnimation2.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    mLoadingPDriver.startAnimation(mScaleAnimation2);
                }
            });

            mLoadingPDriver.startAnimation((mScaleAnimation2));
        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden. Exceptions from dismiss
     * are logged.
     */
    public void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * Puts the screen into the running-trip state. The inner status becomes ONCOURSE and the outer
     * status becomes an empty string. The finish and news buttons show, and the failed button
     * hides. The edit icon becomes an upload icon when pending images exist; otherwise it is
     * hidden, which also removes editing.
     */
    void setOnCourse(){
        Log.i("Oncourse", "on course");
        onCourse = true;
        mobilization.getMobilization().setStatus("ONCOURSE");
        mobilization.setStatus("");

        actionButton.setText(R.string.finish_mobilization);
        toolbarTitle.setText(getString(R.string.ride_is_going_on));
        registerNewButton.setVisibility(View.VISIBLE);
        failedStatusButton.setVisibility(View.GONE);

        if (dbHandler.getIfExistPendingImages()){
            Log.i("Oncourse", "getIfExistPendingImages");
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.upload_data_icon, null);
            editIcon.setImageDrawable(drawable);
        }else {
            Log.i("Oncourse", "not getIfExistPendingImages");
            editIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Uploads the first image in the list. On success it deletes its database row, removes it from
     * the list, and calls itself again while the database still reports pending images. The first
     * error stops the chain, and the remaining rows stay in the database. An empty list does
     * nothing.
     */
    private void sendPendingImages(List<MobPendingImages> imagesToSend) {
        if (imagesToSend.size()>0){
            MobPendingImages imageToUpload = imagesToSend.get(0);
            File imagePath = new File(imageToUpload.getRoute());
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("image/*"), imagePath);

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("file", imagePath.getName(), requestFile);
            // Each pending row stores the id it belongs to, so the rows can target different
            // items.
            Call<ResponseBody> call = restInterface.uploadPhoto(imageToUpload.getMobId(),body);

            Callback<ResponseBody> mobCallback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<ResponseBody> call, @EverythingIsNonNull Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        dbHandler.deleteImage(imageToUpload);
                        imagesToSend.remove(imageToUpload);
                        // Completion is decided by the database, not the in-memory list. When
                        // nothing is left, the loader closes, the icon hides, and a success
                        // message shows.
                        if (!dbHandler.getIfExistPendingImages()){
                            cancelDialog();
                            editIcon.setVisibility(View.GONE);
                            Constants.showDialog(getString(R.string.mob_images_sync_success),MobilizationDetailActivity.this);
                        }else{
                            sendPendingImages(imagesToSend);
                        }

                    } else {
                        cancelDialog();
                        Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
                    }
                }

                @Override
                public void onFailure(@EverythingIsNonNull Call<ResponseBody> call, @EverythingIsNonNull Throwable t) {
                    cancelDialog();
                    Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
                }
            };
            NewRetrofitCallBack<ResponseBody> callback = new NewRetrofitCallBack<ResponseBody>(this,mobCallback);
            call.enqueue(callback);
        }
    }

    /**
     * Creates a FAIL news item for the selected mobilization. On success its id goes into newId,
     * and the photo upload chain starts. Right after that, the dialogs close and the activity
     * finishes with RESULT_OK and the id while the upload task is still running. A successful
     * response with an empty body shows the generic error.
     */
    void createNew(){
        progressDialog(this,"",true);
        New newToCreate = new New();
        newToCreate.setType(new NewType("FAIL","Fallida"));
        Call<New> call = restInterface.createMobilizationNew(Constants.selectedMobilizationToDetail.getMobilization().getId(),newToCreate);
        Callback<New> newCallback = new Callback<New>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<New> call, @EverythingIsNonNull Response<New> response) {
                cancelDialog();
                if (response.isSuccessful()) {
                    New newData = response.body();
                    if(newData!=null){
                        newId = newData.getId();
                        // Cancels any earlier task before starting a new one, so runningTask
                        // always points to the latest task in the chain.
                        if(runningTask != null){
                            runningTask.cancel(true);
                        }
                        runningTask = new AsyncTaskRunner();
                        runningTask.execute("");
                        cancelDialog();
                        confirmFailedTravelDialog.dismiss();
                        Intent i = new Intent();
                        i.putExtra("id",mobilization.getMobilization().getId());
                        setResult(Activity.RESULT_OK,i);
                        finish();
                    }else {
                        Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
                        try {
                            Log.e(TAG, " " + response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    processFailedResponse(response);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<New> call, @EverythingIsNonNull Throwable t) {
                cancelDialog();
                Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
            }
        };
        NewRetrofitCallBack<New> callback = new NewRetrofitCallBack<New>(this,newCallback);
        call.enqueue(callback);
    }

    /**
     * Shared error handler for failed-status and news responses. A 401 sets Constants.SERVICE_NAME
     * to "stop" and offers a restart at MainActivity in a cleared task. Any other code shows the
     * generic error and logs the error body.
     */
    void processFailedResponse(Response response){
        if (response.code() == 401){
            Constants.SERVICE_NAME = "stop";
            try
            {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.session_expired))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            Intent intent = new Intent(MobilizationDetailActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }catch (Exception e){
                Log.e(TAG , " " + e.getMessage());
            }
        }else {
            Constants.showDialog(getString(R.string.went_wrong),MobilizationDetailActivity.this);
            try {
                Log.e(TAG, " " + response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Latest upload task. Each onPostExecute replaces it with the next task.
     */
    AsyncTaskRunner runningTask;
    /**
     * Each instance uploads at most one photo, with a blocking call on the background thread.
     * onPostExecute then decides whether to start another. For example, with two photos: the first
     * succeeds, so the position becomes 1. If the second then fails three times, it is saved to
     * the database with newId, the position becomes 2, the retry count resets to 0, and the chain
     * ends.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // When no photo is left, or the current photo has already failed three times, the task
            // does nothing and leaves the decision to onPostExecute.
            if(photoUploadPosition<imagesPath.size() && retryUploadCount<3){
                try {
                    // A null path (getPath found none) fails here like an upload and counts as a try.
                    File imagePath = new File(imagesPath.get(photoUploadPosition));
                    RequestBody requestFile =
                            RequestBody.create(MediaType.parse("image/*"), imagePath);

                    // MultipartBody.Part is used to send also the actual file name
                    MultipartBody.Part body =
                            MultipartBody.Part.createFormData("file", imagePath.getName(), requestFile);
                    Call<ResponseBody> call = restInterface.uploadPhoto(newId,body);
                    Response<ResponseBody> response = call.execute();
                    ResponseBody result = response.body();
                    System.out.println(result);
                    if (response.isSuccessful()) {
                        // Success moves to the next photo. A failed response or an exception only
                        // raises retryUploadCount, so the next task retries the same photo.
                        photoUploadPosition++;
                        return "executed";
                    } else{
                        retryUploadCount++;
                        return "";
                    }
                }catch (Exception e){
                    retryUploadCount++;
                    e.printStackTrace();
                    return "";
                }

            }else{
            return "";
        }
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // Starts another task while photos remain and the current photo has tries left.
            if(photoUploadPosition<imagesPath.size() && retryUploadCount<3){
                if(runningTask != null){
                    runningTask.cancel(true);
                }
                runningTask = new AsyncTaskRunner();
                runningTask.execute("");
            }else if (retryUploadCount>=3) {
                System.out.println("saved in db");
                dbHandler.addNewImage(imagesPath.get(photoUploadPosition), newId);
                photoUploadPosition++;
                retryUploadCount = 0;
                if (photoUploadPosition < imagesPath.size()) {
                    if (runningTask != null) {
                        runningTask.cancel(true);
                    }
                    runningTask = new AsyncTaskRunner();
                    runningTask.execute("");
                }
            }
            System.out.println("Photo saved");
            // Updates the edit icon after every step: the upload icon while pending rows exist,
            // hidden otherwise.
            if (dbHandler.getIfExistPendingImages()){
                System.out.println("getIfExistPendingImages");
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.upload_data_icon, null);
                editIcon.setImageDrawable(drawable);
            }else {
                System.out.println("not getIfExistPendingImages:" + dbHandler.getPendingImagesToSend().size());
                editIcon.setVisibility(View.GONE);
            }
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
     * Only CAMERA is requested under MY_CAMERA_PERMISSION_CODE. If it is granted, the camera opens
     * as if the button had been tapped again. If it is denied, a long toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_CAMERA_PERMISSION_CODE:
                boolean didUserGrantedAll = true;
                for (String permission : permissions) {
                    // Only one permission is requested, so the first grant result belongs to it.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        didUserGrantedAll = false;
                        break;
                    }
                }
                if (didUserGrantedAll) {
                    Intent intent = new Intent(MobilizationDetailActivity.this, CameraActivity.class);
                    cameraLauncher.launch(intent);
                } else {
                    Toast.makeText(this, "No has autorizado todos los permisos requeridos por la App", Toast.LENGTH_LONG).show();

                }
                break;
        }
    }
}

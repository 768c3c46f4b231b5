/*
 * Shows the signed-in driver's profile, fetched from the server with the stored auth key, and
 * starts other screens to edit the name, email and phone, read the policy pages, email support or
 * sign out. onCreate finds the views and wires clicks before bindData starts the fetch, so the
 * callback always has views to fill. A new photo goes through the permission check, the picker
 * dialog, camera or gallery, and the crop screen. After that, uploadPhoto asks for an upload link,
 * UploadTaskNew PUTs the PNG bytes there, and callPostApi sends the file name. The fields bitmap,
 * imageFileName and link carry state between those steps, and one dialog field serves as the
 * loading and error screen for every call.
 */
package com.quarato.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarato.ActivityStringInfo;
import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.partnership.model.Driver;
import com.quarato.signup.AsyncTaskResult;
import com.quarato.signup.activity.CropImageActivity;
import com.quarato.signup.activity.TermsOfUseActivity;
import com.quarato.signup.model.CustomUri;
import com.quarato.signup.model.FileName;
import com.quarato.signup.response.BaseResponse;
import com.quarato.signup.response.LinkResponse;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Every clickable view uses this activity as its listener, so all taps arrive in onClick and are
 * told apart there by view id.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created the first time progressDialog runs and reused after that. cancelDialog dismisses it.
     * All flows share it, so a second progressDialog call replaces the message and button of the
     * first instead of stacking a new window.
     */
    private Dialog dialog;
    /**
     * onActivityResult also uses 1234 for the crop screen, 3 for the email screen and 4 for the
     * name screen, so these two codes must stay different from those.
     */
    private static final int PICK_IMAGE_CAMERA = 1, PICK_IMAGE_GALLERY = 2;
    private final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Every permission request in this class uses this code, and onRequestPermissionsResult
     * ignores any other code.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSION = 124;
    private LinearLayout phoneNumberLayout;
    private ProgressBar progressBar;
    private ImageView profileImage, backIcon, editIcon;
    private TextView systemMessage, name, noOfStars, fullName, phoneNumberProfile, emailProfile,
            toolbar_title, privacyPolicyText, termsAndConditionsText, emailUseQueryText, signOutText;

    /**
     * Read once in initialize and used by bindData and signOut. uploadPhoto and callPostApi read
     * the key from SharedPref again on each call instead.
     */
    private String authKey;
    /**
     * First set from the camera thumbnail, then replaced by the cropped image. UploadTaskNew
     * compresses it on a background thread, so it has to hold the cropped image before uploadPhoto
     * runs.
     */
    private Bitmap bitmap;
    private String imgPath;
    private File destination;
    /**
     * Last path segment of the cropped image. It stays empty until a crop result arrives, and
     * while it is empty uploadPhoto only logs.
     */
    private String imageFileName = "";
    /**
     * Upload URL returned by the server. UploadTaskNew builds its request from this field, not
     * from the argument passed to execute, so it must be set before the task starts.
     */
    private String link = "";
    /**
     * Null until the first successful profile fetch. The name and email taps check it before
     * handing it to their edit screens.
     */
    Driver driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // initialize has to run first because listeners and bindData use the views and the authKey
        // it sets up.
        initialize();
        listeners();
        bindData();
    }

    /**
     * Fetches the profile when the device is online and fills the views from the response. It runs
     * again whenever the name or email screen returns. While the fetch runs, the loading dialog
     * shows without its button. When offline, the internet_is_off message shows with the button,
     * and in progressDialog that button opens system settings.
     */
    private void bindData(){
        if (Constants.isConnected(this)) {
            try {
                progressDialog(ProfileActivity.this, getString(R.string.fetching_profile), true);
                toolbar_title.setText(getString(R.string.profile));
                RestInterface service = ServiceGenerator.createService(RestInterface.class, authKey);
                Call<DriverResponse> call = service.getProfile();

                Callback<DriverResponse> callback = new Callback<DriverResponse>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Response<DriverResponse> response) {
                        // Dismissed first in every branch, so the full-screen loading dialog never
                        // covers the error and session dialogs shown below.
                        cancelDialog();
                        if (response.isSuccessful()) {
                            DriverResponse profileResponse = response.body();
                            // The HTTP call can succeed while the body reports failure. In that
                            // case the server's error text is shown and the views are left as they
                            // were.
                            if (profileResponse.getSuccess()) {
                                driver = profileResponse
                                        .getDriverModel()
                                        .getDriver();

                                String name = driver.getName();
                                String lastName = driver.getLastName();
                                String email = driver.getEmail();
                                String code = driver.getCountryCode();
                                String phone = driver.getPhoneNumber();
                                String message = driver.getSystemMessage();
                                String stars = driver.getRating();
                                try {
                                    // Rounds to two decimals, so "4.5" becomes "4.50" and "4.876"
                                    // becomes "4.88". The pattern uses the default locale, so some
                                    // devices show a comma. A null or non-numeric rating makes the
                                    // parse throw, and the raw value is kept.
                                    stars = String.format("%.2f", Double.parseDouble(stars));
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }
                                // substring(0, 1) throws on an empty string or null, so an empty
                                // name stays as sent and an empty or null last name is left out.
                                // Only the first letter is upper-cased and the rest stays as
                                // sent, so "ana" and "lópez" give "Ana López".
                                String fullName = name;
                                if (name != null && !name.isEmpty()) {
                                    fullName = fullName.substring(0, 1).toUpperCase() + fullName.substring(1);
                                }
                                if (lastName != null && !lastName.isEmpty()) {
                                    fullName = fullName + " " + lastName.substring(0, 1).toUpperCase() + lastName.substring(1);
                                }
                                ProfileActivity.this.name.setText(fullName);
                                ProfileActivity.this.fullName.setText(fullName);

                                if (email != null && email.length() > 14){
                                    email = email.substring(0, 12) + "...";
                                }

                                // Names longer than 12 characters keep their first 12 plus "...".
                                // For example, "Ana López Martínez" becomes "Ana López Ma...". The
                                // two setText calls below replace the untruncated text set just
                                // above.
                                if (fullName.length() > 12){
                                    fullName = fullName.substring(0, 12) + "...";
                                }

                                ProfileActivity.this.fullName.setText(fullName);
                                ProfileActivity.this.name.setText(fullName);

                                ProfileActivity.this.emailProfile.setText(email);
                                // The country code and number are joined with no separator, so
                                // "+52" and "5512345678" give "+525512345678". A null part appears
                                // as the text "null", which is how Java concatenates null.
                                String numberWithCode = code + phone;
                                phoneNumberProfile.setText(numberWithCode);

                                systemMessage.setText(message);
                                noOfStars.setText(stars);

                                // A load starts only when the server sent a URL. The spinner shows
                                // during the load and is hidden in both onSuccess and onError, so
                                // a broken URL doesn't leave it spinning. The placeholder drawable
                                // shows until the image arrives.
                                if (driver.getProfilePicUrl() != null) {
                                    try {
                                        Log.e(TAG, " " + driver.getProfilePicUrl());
                                        progressBar.setVisibility(View.VISIBLE);
                                        Picasso.get()
                                                .load(driver.getProfilePicUrl())
                                                .placeholder(R.drawable.profile_image)
                                                .into(profileImage, new com.squareup.picasso.Callback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        progressBar.setVisibility(View.GONE);
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                });
                                    } catch (Exception e) {
                                        Log.e(TAG, "" + e.getMessage());
                                    }
                                }
                            }else {
                                Constants.showDialog(profileResponse.getError() , ProfileActivity.this);
                            }
                        } else if (response.code() == 401) {
                            Constants.SERVICE_NAME = "stop";
                            try {
                                new AlertDialog.Builder(ProfileActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.session_expired))
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                SharedPref.removeKey("authKey");
                                                Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } catch (Exception e) {
                                Log.e(TAG, " " + e.getMessage());
                            }

                        } else {
                            // Any other HTTP status gets the same generic message, whatever its
                            // code.
                            Log.e(TAG, "response is not successful");
                            Constants.showDialog(getString(R.string.went_wrong), ProfileActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Throwable t) {
                        // A transport failure only removes the loading dialog, and no message is
                        // shown to the user.
                        Log.e(TAG, "onFailure()");
                        cancelDialog();
                    }
                };
                call.enqueue(new RetrofitCallback<>(this, callback));
            } catch (Exception e) {
                cancelDialog();
                Log.e(TAG, " " + e.getMessage());
            }
        } else {
            // Shown with the retry button because the text matches internet_is_off, which
            // progressDialog maps to opening system settings.
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }

    private void initialize() {
        // init is called before getStr reads the stored key, and every later SharedPref call in
        // this class depends on that order.
        SharedPref.init(this);
        authKey = SharedPref.getStr("authKey");
        privacyPolicyText = findViewById(R.id.privacyPolicyText);
        termsAndConditionsText = findViewById(R.id.termsAndConditionsText);
        emailUseQueryText = findViewById(R.id.emailUseQueryText);
        toolbar_title = findViewById(R.id.toolbar_title);
        backIcon = findViewById(R.id.backIcon);
        signOutText = findViewById(R.id.signOutText);
        phoneNumberLayout = findViewById(R.id.phoneNumberLayout);
        profileImage = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressbarProfile);
        name = findViewById(R.id.name);
        noOfStars = findViewById(R.id.noOfStars);
        fullName = findViewById(R.id.fullName);
        phoneNumberProfile = findViewById(R.id.phoneNumberProfile);
        emailProfile = findViewById(R.id.emailProfile);
        systemMessage = findViewById(R.id.systemMessage);
        editIcon = findViewById(R.id.editIcon);
        // The pencil icon is made visible here. Its tap is forwarded to the profile image in
        // onClick.
        editIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Registers this activity for every view that onClick handles. A new case in onClick needs its
     * view added here, or the tap never arrives.
     */
    private void listeners() {
        privacyPolicyText.setOnClickListener(this);
        termsAndConditionsText.setOnClickListener(this);
        emailUseQueryText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        signOutText.setOnClickListener(this);
        phoneNumberLayout.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        emailProfile.setOnClickListener(this);
        fullName.setOnClickListener(this);
        editIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacyPolicyText:
                // The privacy and terms entries open the same screen. Only the "title" extra
                // differs, "privacy" or "terms", and "accept" is false in both.
                Intent intent = new Intent(this, TermsOfUseActivity.class);
                intent.putExtra("title", "privacy");
                intent.putExtra("accept", false);
                startActivity(intent);
                break;
            case R.id.editIcon:
                // The icon sends a click to the image, so both paths go through the same
                // permission check and picker.
                ActivityStringInfo.firebaseAnalytics(getString(R.string.cropping_image));
                profileImage.performClick();
                break;
            case R.id.termsAndConditionsText:
                intent = new Intent(this, TermsOfUseActivity.class);
                intent.putExtra("title", "terms");
                intent.putExtra("accept", false);
                startActivity(intent);
                break;
            case R.id.emailUseQueryText:
                // Opens a chooser for a mailto address. If no app can take it, the
                // ActivityNotFoundException is caught and only logged.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","servicio@mail.example", null));
                try {
                    startActivity(Intent.createChooser(email, getString(R.string.contact_us)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "" + e.getMessage());
                }
                break;
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.signOutText:
                // Sign-out is offered only while Constants.enableSignOut is true. Otherwise the
                // ride_is_going_on message is shown and nothing else happens.
                if (Constants.enableSignOut){
                    signOut();
                }else {
                    Constants.showDialog(getString(R.string.ride_is_going_on), ProfileActivity.this);
                }
                break;
            case R.id.phoneNumberLayout:
            ActivityStringInfo.firebaseAnalytics(getString(R.string.updating_phone_num));
                startActivity(new Intent(this, EditPhoneNumberActivity.class));
                break;
            // Name edit uses request code 4 and email edit uses 3. onActivityResult refetches the
            // profile for either code without checking resultCode, so the views refresh even when
            // the user backs out.
            case R.id.fullName:
                if (driver != null){
                    ActivityStringInfo.firebaseAnalytics(getString(R.string.name));
                    Intent intent1 = new Intent(this, UpdateNameActivity.class);
                    intent1.putExtra("driver", driver);
                    startActivityForResult(intent1 , 4);
                }else {
                    Constants.showDialog(getString(R.string.profile_empty), ProfileActivity.this);
                }
                break;
            case R.id.emailProfile:
                if (driver != null){
                    ActivityStringInfo.firebaseAnalytics(getString(R.string.updating_email));
                    Intent intent1 = new Intent(this, UpdateEmailActivity.class);
                    intent1.putExtra("driver", driver);
                    startActivityForResult(intent1 , 3);
                }else {
                    Constants.showDialog(getString(R.string.profile_empty), ProfileActivity.this);
                }
                break;
            case R.id.imageView:
                // The picker opens at once only when the permissions are already held. Otherwise a
                // request goes out, and onRequestPermissionsResult opens the picker once the
                // grants are in place.
                if(checkAndRequestPermissions()){
                    selectImage();
                }
                break;
        }
    }

    /**
     * Builds a three-option dialog. The case numbers in the handler are positions in items, so
     * reordering items means updating the cases too.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_gallery),
                getString(R.string.cancel)};

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_option));
        builder.setItems(items, (dialog, item) -> {
            switch (item) {
                case 0:
                    dialog.dismiss();


                    // Camera permission is checked again here. If it is missing, a request goes
                    // out with the shared code, and after a grant onRequestPermissionsResult
                    // reopens this dialog rather than the camera.
                    if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // With no output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail
                        // Bitmap in the "data" extra, which onActivityResult reads.
                        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, PICK_IMAGE_CAMERA);
                        dialog.dismiss();
                    } else {
                        ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission_group.STORAGE}, REQUEST_CODE_ASK_MULTIPLE_PERMISSION);
                    }

                    break;
                case 1:
                    dialog.dismiss();
                    // The picked image's content URI comes back through data.getData() under
                    // PICK_IMAGE_GALLERY.
                    Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intentGallery, PICK_IMAGE_GALLERY);
                    break;

                case 2:
                    dialog.dismiss();
                    break;
            }
        });
        builder.show();
    }

    /**
     * Returns true only when camera and (up to Android 9) storage are granted. Otherwise it requests
     * just the missing ones and returns false, and the picker is then opened from
     * onRequestPermissionsResult.
     */
    public boolean checkAndRequestPermissions() {
        // Both states are read up front, but the storage state only counts on Android 9 and below.
        // On Android 10 and up, only a missing camera grant triggers a request.
        int writeExternalStorage = ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the current permission state instead of grantResults. A missing camera grant is
        // reported first. Storage is checked only on Android 9 and below, and only when both pass
        // does the picker open again.
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSION) {
            if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(getApplicationContext(), "Se requiere acceso a la cámara.", Toast.LENGTH_SHORT).show();
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Se requiere acceso al almacenamiento.", Toast.LENGTH_SHORT).show();
            } else {
                selectImage();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. If the user returns without an image, reading data or its
        // extras throws inside the try, the exception is logged, and the flow stops there.
        if (requestCode == PICK_IMAGE_CAMERA) {
            try {
                // The thumbnail is saved to MediaStore with the current time in milliseconds as
                // its title, and the returned content URI string is parsed. If the insert returns
                // null, Uri.parse throws and the catch below stops the flow.
                bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, System.currentTimeMillis() + "", null);
                Uri tempUri = Uri.parse(path);

                CustomUri customUri = new CustomUri();
                customUri.setSourceUri(tempUri);
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("sourceUri", customUri);
                // Camera and gallery both hand the crop screen a CustomUri under "sourceUri" with
                // code 1234, so there is only one path into the upload.
                startActivityForResult(intent, 1234);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PICK_IMAGE_GALLERY) {
            try {
                Uri image = data.getData();
                Log.d(TAG, ("onActivityResult() Pick image gallery " + image));
                CustomUri customUri = new CustomUri();
                customUri.setSourceUri(image);
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("sourceUri", customUri);
                startActivityForResult(intent, 1234);
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
        } else if (requestCode == 1234) {
            // Result of the crop screen: load the cropped image and upload it
            try {
                // The crop screen returns a plain Uri under the same "sourceUri" key. A null extra
                // throws on getPath and is caught below.
                Uri imageUri = data.getParcelableExtra("sourceUri");
                imgPath = imageUri.getPath();
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // Keeps the text after the last "/", so "/cache/crop_a.png" gives "crop_a.png".
                // With no "/", lastIndexOf returns -1 and substring(0) keeps the whole path.
                imageFileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
                Log.e(TAG, ("extension " + imageFileName));
                destination = new File(imgPath);
                // The preview is set before the upload starts, so the new picture stays on screen
                // even if the upload fails.
                profileImage.setImageBitmap(bitmap);
                uploadPhoto();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (requestCode == 3 || requestCode == 4){
            bindData();
        }
    }

    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * First step of the upload. It sends imageFileName to get an upload link, and a successful
     * reply starts UploadTaskNew. GPS must be on and the device online. Either failing check shows
     * its message with a retry button, and progressDialog maps that button to location settings or
     * system settings.
     */
    private void uploadPhoto()
    {
        RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        // An empty name means no crop result has been processed, so nothing is sent.
        if (imageFileName.isEmpty()) {
            Log.e(TAG, "extenson s exmp");
        } else {

            if (Constants.isGpsEnable(this)) {
                if (Constants.isConnected(this)) {
                    try {
                        progressDialog(ProfileActivity.this, "", true);
                        Call<LinkResponse> call = service.fileNameCall(imageFileName);

                        Callback<LinkResponse> callback = new Callback<LinkResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<LinkResponse> call, @EverythingIsNonNull Response<LinkResponse> response) {
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    LinkResponse linkResponse = response.body();
                                    if (linkResponse.getSuccess()) {
                                        // Stored in the field because UploadTaskNew reads link
                                        // directly when it builds its request.
                                        link = linkResponse.getLinkData().getLink();
                                        new UploadTaskNew().execute(link);
                                    } else {
                                        Constants.showDialog(linkResponse.getError(), ProfileActivity.this);
                                    }
                                } else if (response.code() == 401) {
                                    Constants.SERVICE_NAME = "stop";
                                    try {
                                        new AlertDialog.Builder(ProfileActivity.this)
                                                .setTitle("")
                                                .setMessage(getString(R.string.session_expired))
                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        SharedPref.removeKey("authKey");
                                                        Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    } catch (Exception e) {
                                        Log.e(TAG, " " + e.getMessage());
                                    }
                                } else {
                                    Constants.showDialog(getString(R.string.went_wrong), ProfileActivity.this);
                                }
                            }

                            // A transport failure only removes the loading dialog. No upload
                            // starts and no message is shown.
                            @Override
                            public void onFailure(@EverythingIsNonNull Call<LinkResponse> call, @EverythingIsNonNull Throwable t) {
                                cancelDialog();
                            }
                        };
                        call.enqueue(new RetrofitCallback<>(this, callback));
                    } catch (Exception e) {
                        cancelDialog();
                        e.printStackTrace();
                        Log.e(TAG, "exception during uploading phot " + e.getMessage());
                    }
                } else {
                    progressDialog(ProfileActivity.this, getString(R.string.internet_is_off), false);
                }
            } else {
                progressDialog(ProfileActivity.this, getString(R.string.gps_is_off), false);
            }
        }
    }

    /**
     * Final step, run only after the PUT succeeds. It sends the file name and, on success, saves
     * the returned picture URL under "profileImage" in SharedPref. No loading dialog is shown, and
     * every outcome is only logged, so the user sees nothing from this step.
     */
    private void callPostApi() {
        try {
            RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
            FileName fileName = new FileName();
            fileName.setFileName(imageFileName);
            Call<DriverResponse> call = service.uploadCall(fileName);

            // A non-successful HTTP status falls through both checks, so a 401 here does not
            // trigger the session-expired dialog.
            Callback<DriverResponse> callback = new Callback<DriverResponse>() {
                @Override
                public void onResponse(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Response<DriverResponse> response) {
                    if (response.isSuccessful()) {
                        DriverResponse uploadPhotoResponse = response.body();
                        if (uploadPhotoResponse.getSuccess()) {
                            Log.e(TAG, response.body().getMessage());
                            SharedPref.putStr("profileImage", uploadPhotoResponse.getDriverModel().getDriver().getProfilePicUrl());
                        } else {
                            Log.e(TAG, response.body().getError());
                        }
                    }
                }
                @Override
                public void onFailure(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Throwable t) {
                    Log.e(TAG, "onFailure ()");
                }
            };
            call.enqueue(new RetrofitCallback<>(this, callback));
        } catch (Exception e) {
            cancelDialog();
            Log.e(TAG, " " + e.getMessage());
        }
    }



    @SuppressLint("StaticFieldLeak")
    private class UploadTaskNew extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog(ProfileActivity.this, getString(R.string.uploading_pic), true);
        }

        private static final int NETWORK_TIMEOUT_SEC = 60;

        @Override
        protected AsyncTaskResult<Void> doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                final MediaType mediaType = MediaType.parse("");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value of 100. The byte
                // count depends only on the bitmap's size and content.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] data = bos.toByteArray();
                RequestBody body = RequestBody.create(mediaType, data);
                // PUT to the URL from the server, with an explicit image/png content type and
                // no-cache. The request carries only the raw image bytes and no auth key.
                Request request = new Request.Builder()
                        .url(link)
                        .put(body)
                        .addHeader("content-type", "image/png")
                        .addHeader("cache-control", "no-cache")
                        .addHeader("postman-token", "b9614d69-e24d-880b-d0a7-56fc4b54144a")
                        .build();

                try {
                    // execute blocks until the response arrives, which is allowed because this
                    // runs in doInBackground. Any non-2xx status becomes an error result with its
                    // code, so a 403 gives "Upload file response code: 403".
                    okhttp3.Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        return new AsyncTaskResult<>(new Exception("Upload file response code: " + response.code()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "" + e.getMessage());
                    return new AsyncTaskResult<>(e);
                }

                return new AsyncTaskResult<>(null);
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }
        }
        @Override
        protected void onPostExecute(AsyncTaskResult<Void> result) {
            super.onPostExecute(result);
            cancelDialog();
            if (result.hasError()) {
                Toast.makeText(ProfileActivity.this, getString(R.string.upload_error), Toast.LENGTH_LONG).show();
            } else {
                callPostApi();
            }
        }
    }

    /**
     * Asks for confirmation first. Yes starts the logout call when online, or shows the offline
     * message with its settings button. The confirmation dialog is then cancelled in both cases,
     * while the logout reply arrives later through its callback.
     */
    private void signOut() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        ActivityStringInfo.firebaseAnalytics(getString(R.string.signout));
        builder.setMessage(getString(R.string.signout_confirm))
                .setPositiveButton(getString(R.string.yes),
                (dialog, id) -> {
                    if (Constants.isConnected(this)) {
                        progressDialog(this, getString(R.string.signouting), true);
                        RestInterface service = ServiceGenerator.createService(RestInterface.class, authKey);
                        service.logoutCall().enqueue(new Callback<BaseResponse>() {
                            @Override
                            public void onResponse(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Response<BaseResponse> response) {
                                cancelDialog();
                                if (response.isSuccessful()) {
                                    BaseResponse logoutResponse = response.body();
                                    // On success, the key is overwritten with an empty string
                                    // rather than removed as in the 401 path, and the service and
                                    // location-ping flags are reset. Then the server's message is
                                    // shown in a dialog whose OK leaves this screen.
                                    if (logoutResponse.getSuccess()) {
                                        Constants.SERVICE_NAME = "stop";
                                        SharedPref.putStr("authKey", "");
                                        Constants.initialLocationPingFlag = false;
                                        showDialog(logoutResponse.getMessage());
                                    } else {
                                        Constants.showDialog(logoutResponse.getError(), ProfileActivity.this);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@EverythingIsNonNull Call<BaseResponse> call, @EverythingIsNonNull Throwable t) {
                                // A failed logout only removes the loading dialog. The key and
                                // flags stay as they were, so the user remains signed in.
                                cancelDialog();
                            }
                        });
                    } else {
                        progressDialog(this, getString(R.string.internet_is_off), false);
                    }

                    dialog.cancel();
                }).setNegativeButton(getString(R.string.no),
                (dialog, id) -> dialog.cancel()).show();
    }

    /**
     * Shown after a successful logout. OK opens MainActivity in a new, cleared task and finishes
     * this screen, so Back can't reach the signed-out profile.
     */
    private void showDialog(String message){
        try {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                        Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        setResult(2, new Intent());
        finish();
    }

    /**
     * One Dialog is created on first use with the first context given and reused afterwards, and
     * each call replaces its content view. hideTryAgainButton true hides the button. When false,
     * the button's action depends on msg: the gps_is_off text opens location settings, the
     * internet_is_off text opens system settings, and any other text only closes the dialog.
     */
    public void progressDialog(Context context, String msg, boolean hideTryAgainButton) {
        // The dialog is created with the context from the first call. setContentView then
        // reinflates the loading layout on every call, which is why the views and the button
        // listener are looked up and set again each time.
        try {
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            final ImageView loadingImageRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingImageLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingImageTop = dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            final Button btnRetry = dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                btnRetry.setVisibility(View.GONE);
            } else {
                btnRetry.setVisibility(View.VISIBLE);
                // The listener captures msg and compares it with the string resources, so a caller
                // must pass exactly gps_is_off or internet_is_off for the button to open settings.
                // Any other text only closes the dialog.
                btnRetry.setOnClickListener(v -> {
                    if (msg.equals(getString(R.string.gps_is_off))) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    } else if (msg.equals(getString(R.string.internet_is_off))) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                });
            }
            loadingMessage.setText(msg);
            dialog.show();

            // Each of the three scale animations restarts itself in onAnimationEnd. They loop for
            // as long as their views exist, and the next call or a dismissal replaces or hides
            // those views.
            final Animation animationRight = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation animationLeft = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation animationTop = AnimationUtils.loadAnimation(context, R.anim.scale3);

            animationRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingImageRight.startAnimation(animationRight);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            loadingImageRight.startAnimation(animationRight);

            animationLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingImageLeft.startAnimation(animationLeft);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            loadingImageLeft.startAnimation(animationLeft);

            animationTop.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingImageTop.startAnimation(animationTop);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            loadingImageTop.startAnimation(animationTop);

        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * Cancel the dialog that is shown
     */
    public void cancelDialog() {
        try {
            // isShowing is checked so that calling this with no visible dialog, as several error
            // paths do, does nothing. Any exception from dismissing is logged instead of thrown.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }
}

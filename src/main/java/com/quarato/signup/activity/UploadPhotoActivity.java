/*
 * Last sign-up step: the driver chooses a profile photo and it is uploaded. A tap checks the
 * camera permission, and on Android 9 and lower also the storage permission, before offering the
 * camera or the gallery. Either result goes to CropImageActivity. The cropped image sets bitmap
 * and fileName and starts uploadPhoto. Then three steps run in order: fileNameCall returns a link,
 * UploadTask PUTs the PNG bytes to it, and uploaded reports the file name. One progress dialog
 * stays open across all three steps and is closed wherever the chain stops.
 */
package com.quarato.signup.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.RestInterface;
import com.quarato.api.RetrofitCallback;
import com.quarato.api.ServiceGenerator;
import com.quarato.home.HomeActivity;
import com.quarato.profile.DriverResponse;
import com.quarato.signup.AsyncTaskResult;
import com.quarato.signup.model.CustomUri;
import com.quarato.signup.model.FileName;
import com.quarato.signup.response.LinkResponse;

import java.io.ByteArrayOutputStream;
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
 * Last sign-up step: a profile photo from the camera or the gallery is cropped, then uploaded as
 * ProfileActivity does it (link for the file name, PUT of the PNG bytes, uploaded call). Success
 * opens HomeActivity in a new task.
 */
public class UploadPhotoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These request codes tell onActivityResult whether the answer came from the camera or the
     * gallery. The crop screen uses 1234 separately.
     */
    private static final int PICK_IMAGE_CAMERA = 1, PICK_IMAGE_GALLERY = 2;
    private final String TAG = "UploadPhotoActivity";
    /**
     * This request code links requestPermissions to onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSION = 124;
    private ImageView backIcon, profileImage;
    private TextView toolbar_title;
    private Button selectPhoto;
    /**
     * The cropped image is decoded in onActivityResult and read later by UploadTask on a
     * background thread, so it must be set before uploadPhoto starts.
     */
    private Bitmap bitmap;
    /**
     * File name of the cropped image; sent to fileNameCall and again to uploadCall.
     */
    private String fileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photo);
        SharedPref.init(this);
        backIcon = findViewById(R.id.backIcon);
        toolbar_title = findViewById(R.id.toolbar_title);
        profileImage = findViewById(R.id.profileImage);
        selectPhoto = findViewById(R.id.selectPhoto);
        toolbar_title.setText(getString(R.string.signup5));
        // Same flag as the earlier steps: false when HomeActivity sent the driver back to finish
        // the sign-up.
        if (!getIntent().getBooleanExtra("backIcon", true)) {
            backIcon.setVisibility(View.GONE);
        }
        backIcon.setOnClickListener(this);
        selectPhoto.setOnClickListener(this);
        profileImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.selectPhoto:
            case R.id.profileImage:
                // When a permission is missing, nothing opens now. The picker opens from
                // onRequestPermissionsResult once everything has been granted.
                if (checkAndRequestPermissions()) {
                    selectImage();
                }
                break;
        }
    }

    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_gallery),
                getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_option));
        // The item index follows the order of the items array: 0 is the camera, 1 is the gallery,
        // and 2, cancel, only closes the dialog.
        builder.setItems(items, (dialog, item) -> {
            dialog.dismiss();
            if (item == 0) {
                // The camera returns only a small bitmap in the "data" extra, because no output
                // Uri is given.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_IMAGE_CAMERA);
            } else if (item == 1) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_GALLERY);
            }
        });
        builder.show();
    }

    /**
     * True when camera and (up to Android 9) storage are granted; otherwise asks for the missing ones and the picker
     * opens from onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        // Storage is requested only up to API 28 (P). On newer versions it is never added, so only
        // the camera permission can block the picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSION);
            // Returning false stops onClick from opening the picker while the permission request
            // is showing.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSION) {
            // This re-checks the current permission state instead of reading grantResults, so a
            // permission granted earlier and one granted just now count the same. The camera check
            // runs first, so only one toast is shown.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(getApplicationContext(), "Se requiere acceso a la cámara.", Toast.LENGTH_SHORT).show();
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Se requiere acceso al almacenamiento.", Toast.LENGTH_SHORT).show();
            } else {
                // The picker opens only when every needed permission is granted, which matches the
                // condition in checkAndRequestPermissions.
                selectImage();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled camera or gallery result has a code other than RESULT_OK and is ignored,
            // so nothing happens.
            if (requestCode == PICK_IMAGE_CAMERA && resultCode == RESULT_OK) {
                // The camera's thumbnail goes through MediaStore to get a Uri the crop screen opens.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                // The thumbnail is saved into MediaStore under the current time in milliseconds as
                // its title. The returned string is a content Uri that the crop screen can open.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), photo, System.currentTimeMillis() + "", null);
                crop(Uri.parse(path));
            } else if (requestCode == PICK_IMAGE_GALLERY && resultCode == RESULT_OK) {
                crop(data.getData());
            } else if (requestCode == 1234 && resultCode == 1234) {
                // CropImageActivity answers with its own code 1234 and the PNG's Uri.
                Uri imageUri = data.getParcelableExtra("sourceUri");
                // The cropped PNG is decoded again from its Uri. That bitmap is both the preview
                // and what UploadTask sends.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                String path = imageUri.getPath();
                // The file name is the last path segment, for example "/cache/crop_17.png" gives
                // "crop_17.png". The same name is used for the link request and for uploadCall.
                fileName = path.substring(path.lastIndexOf("/") + 1);
                profileImage.setImageBitmap(bitmap);
                uploadPhoto();
            }
        } catch (Exception e) {
            // Any failure in these branches, such as a missing extra or a Uri that cannot be
            // decoded, is only logged. The screen stays as it was and no upload starts.
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Both sources go through here, so the photo is always cropped before it is uploaded.
     */
    private void crop(Uri uri) {
        CustomUri customUri = new CustomUri();
        customUri.setSourceUri(uri);
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("sourceUri", customUri);
        // 1234 is the request code that the third branch of onActivityResult expects.
        startActivityForResult(intent, 1234);
    }

    /**
     * Asks for the upload link of fileName; the PUT of the bytes follows in UploadTask.
     */
    private void uploadPhoto() {
        if (!Constants.isConnected(this)) {
            Constants.showDialog(getString(R.string.internet_is_off), this);
            return;
        }
        // This dialog is left open after a successful link answer and is closed later, by
        // UploadTask on error or by uploaded's callbacks.
        Constants.progressDialog(this, getString(R.string.uploading_pic));
        RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        service.fileNameCall(fileName).enqueue(new RetrofitCallback<>(this, new Callback<LinkResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<LinkResponse> call, @EverythingIsNonNull Response<LinkResponse> response) {
                if (response.isSuccessful()) {
                    LinkResponse linkResponse = response.body();
                    if (linkResponse.getSuccess()) {
                        // The early return skips the cancelDialog below, so the progress dialog
                        // stays up while the bytes upload.
                        new UploadTask().execute(linkResponse.getLinkData().getLink());
                        return;
                    }
                    Constants.cancelDialog();
                    Constants.showDialog(linkResponse.getError(), UploadPhotoActivity.this);
                } else {
                    Constants.cancelDialog();
                    Constants.httpError(response.code(), UploadPhotoActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<LinkResponse> call, @EverythingIsNonNull Throwable t) {
                // A network failure closes the dialog, and fileName is kept, so choosing a photo
                // again restarts the whole chain.
                Constants.cancelDialog();
            }
        }));
    }

    /**
     * Tells the server the file is in place, keeps the returned picture URL and opens HomeActivity.
     */
    private void uploaded() {
        FileName name = new FileName();
        name.setFileName(fileName);
        RestInterface service = ServiceGenerator.createService(RestInterface.class, SharedPref.getStr("authKey"));
        service.uploadCall(name).enqueue(new RetrofitCallback<>(this, new Callback<DriverResponse>() {
            @Override
            public void onResponse(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Response<DriverResponse> response) {
                Constants.cancelDialog();
                if (response.isSuccessful()) {
                    DriverResponse driverResponse = response.body();
                    if (driverResponse.getSuccess()) {
                        // The stored picture URL comes from the server's driver record, not from
                        // the upload link.
                        SharedPref.putStr("profileImage", driverResponse.getDriverModel().getDriver().getProfilePicUrl());
                        Intent intent = new Intent(UploadPhotoActivity.this, HomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes the sign-up screens from the
                        // back stack, so pressing back from HomeActivity cannot return to them.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Constants.showDialog(driverResponse.getError(), UploadPhotoActivity.this);
                    }
                } else {
                    Constants.httpError(response.code(), UploadPhotoActivity.this);
                }
            }

            @Override
            public void onFailure(@EverythingIsNonNull Call<DriverResponse> call, @EverythingIsNonNull Throwable t) {
                Constants.cancelDialog();
            }
        }));
    }

    /**
     * PUTs the cropped bitmap, re-encoded as PNG, to the link; a non-2xx answer is an error.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
        @Override
        protected AsyncTaskResult<Void> doInBackground(String... params) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                RequestBody body = RequestBody.create(MediaType.parse("image/png"), bos.toByteArray());
                Request request = new Request.Builder().url(params[0]).put(body).build();
                // try-with-resources closes the response, and with it its body, after the status
                // code has been read.
                try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        // Any status outside 2xx becomes an error result that carries the code,
                        // for example "Upload file response code: 403".
                        return new AsyncTaskResult<>(new Exception("Upload file response code: " + response.code()));
                    }
                }
                return new AsyncTaskResult<>((Void) null);
            } catch (Exception ex) {
                // Exceptions from compressing the image or from the network are wrapped instead of
                // thrown, so onPostExecute always receives a result.
                return new AsyncTaskResult<>(ex);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Void> result) {
            // onPostExecute runs on the main thread, so it can close the dialog, show a toast, or
            // start uploaded.
            if (result.hasError()) {
                // This is the only place the progress dialog closes when the PUT fails.
                Constants.cancelDialog();
                Toast.makeText(UploadPhotoActivity.this, getString(R.string.upload_error), Toast.LENGTH_LONG).show();
            } else {
                uploaded();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is applied after super.onBackPressed finishes the activity, so the exit
        // uses these animations.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

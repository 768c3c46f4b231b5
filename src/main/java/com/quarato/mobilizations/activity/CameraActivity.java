package com.quarato.mobilizations.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Takes one photo with the device camera into a new MediaStore image, so callers can open it with
 * getBitmap and read its file path from the DATA column. Returns RESULT_OK with that Uri under
 * "uri", or RESULT_CANCELED when the camera is left without a photo.
 */
public class CameraActivity extends AppCompatActivity {
    private final String TAG = "CameraActivity";
    private static final int CAPTURE_REQUEST = 1;
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the camera was open: its answer still comes to onActivityResult.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAPTURE_REQUEST);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_REQUEST) {
            if (resultCode == RESULT_OK) {
                Intent result = new Intent();
                result.putExtra("uri", photoUri);
                setResult(RESULT_OK, result);
            } else {
                // No photo: the empty MediaStore row is dropped.
                getContentResolver().delete(photoUri, null, null);
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}

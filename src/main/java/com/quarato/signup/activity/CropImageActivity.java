/*
 * Crops an image whose CustomUri arrives in the launching intent under the key sourceUri, then
 * writes the crop as a PNG into the app cache. onCreate loads the source into a CropImageView. The
 * done button shows a full-screen loading dialog and starts the crop. On success, mCropCallback
 * writes the file, puts its FileProvider content URI on the launching intent under the same key,
 * sets result code 1234 and finishes. The error paths shown dismiss the dialog and stay on the
 * screen. Static helpers write a bitmap under the public Downloads folder and return a URI for it,
 * and progressDialog loops three icon animations.
 */
package com.quarato.signup.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Logger;
import com.quarato.R;
import com.quarato.signup.model.CustomUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CropImageActivity extends AppCompatActivity  implements View.OnClickListener {
    private final String TAG = CropImageActivity.class.getSimpleName();
    private Button doneBtn,buttonCancel;
    private CropImageView cropImageView;
    private CustomUri sourceUri;
    private Dialog dialog;
    /**
     * The same key is used to read the incoming CustomUri and to return the cropped Uri.
     */
    private final String KEY_SOURCE_URI = "sourceUri";
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSION = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_crop);
        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to crop, so the activity finishes straight away.
        if (bundle != null) {
            // The extra must be a CustomUri stored under KEY_SOURCE_URI; its wrapped Uri is used
            // both to load the image and as the crop source.
            sourceUri = (CustomUri) bundle.get(KEY_SOURCE_URI);
            cropImageView = findViewById(R.id.cropImageView);
            doneBtn = findViewById(R.id.buttonDone);
            buttonCancel = findViewById(R.id.buttonCancel);
            doneBtn.setOnClickListener(this);
            buttonCancel.setOnClickListener(this);
            // The load result only goes to the log; the buttons are already wired, so done can be
            // pressed whether or not loading succeeded.
            cropImageView.load(sourceUri.getSourceUri())
                    .useThumbnail(true)
                    .execute(new LoadCallback() {
                        @Override
                        public void onSuccess() {
                            Log.e(TAG, "image loaded successfully");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "image not loaded failure");

                        }
                    });
        }
        else{
            finish();
        }
    }
    /**
     * Receives the cropped bitmap and names the cache file by System.currentTimeMillis(), so each
     * crop gets a new file rather than overwriting the last one.
     */
    private final CropCallback mCropCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap cropped) {
            try {
                File cacheDir = getApplicationContext().getCacheDir();
                if (!cacheDir.exists()) {
                    cacheDir.createNewFile();
                }
                File f = new File(cacheDir+"/"+ System.currentTimeMillis()+".png");
                try {
                    OutputStream os = new FileOutputStream(f);
                    // PNG is lossless, so the quality value of 100 is ignored by compress.
                    cropped.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("GOGO", "Error writing bitmap", e);
                    // A write failure goes to onError, which only closes the dialog; the return
                    // skips setting a result, so the activity stays open.
                    onError(e);
                    return;
                }
                // getUriForFile throws IllegalArgumentException if the cache file lies outside the
                // paths configured for the com.quarato.provider FileProvider.
                Uri croppedUri = FileProvider.getUriForFile(CropImageActivity.this, "com.quarato.provider",f);
                // The launching intent is reused as the result, so its original extras go back as
                // well, with KEY_SOURCE_URI replaced by a plain Uri rather than a CustomUri.
                Intent data = getIntent();
                // The read grant lets the receiving activity open the content URI.
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                CustomUri customUri = new CustomUri();
                customUri.setSourceUri(croppedUri);
                data.putExtra(KEY_SOURCE_URI, croppedUri);
                // The code is 1234, not RESULT_OK, so the caller must check for this value.
                setResult(1234,data);
                // finish() only schedules teardown, so cancelDialog still runs while the dialog
                // exists.
                finish();
                cancelDialog();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(Throwable e) {
            cancelDialog();
        }
    };
    /**
     * Returns an already-saved output Uri the same way mCropCallback does: read grant, result code
     * 1234, then finish.
     */
    private final SaveCallback mSaveCallback = new SaveCallback() {
        @Override
        public void onSuccess(Uri outputUri) {
            Intent data = getIntent();
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CustomUri customUri = new CustomUri();
            customUri.setSourceUri(outputUri);
            data.putExtra(KEY_SOURCE_URI, outputUri);
            setResult(1234,data);
            finish();
            cancelDialog();
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            cancelDialog();
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                // No result is set here, so the caller receives the default RESULT_CANCELED.
                finish();
                break;
            case R.id.buttonDone:
                // The retry button is hidden, so this dialog closes only through cancelDialog in
                // the crop callback or through the back key.
                progressDialog(CropImageActivity.this,getString(R.string.cropping_image),true);
                cropImageView.crop(sourceUri.getSourceUri()).execute(mCropCallback);
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSION: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission_group.STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i <permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                    try {
                        cropImageView.crop(sourceUri.getSourceUri())
                                .execute(mCropCallback);
                        }catch (Exception e){
                            Log.e(TAG, " "+e.getMessage());
                        Toast.makeText(CropImageActivity.this,getString(R.string.ensure_storage) , Toast.LENGTH_SHORT).show();}

                }
            }
            break;
        }
    }
    /**
     * Returns the file extension that createNewUri uses: JPEG maps to "jpeg", and PNG and any
     * other format fall to "png".
     */
    public static String getMimeType(Bitmap.CompressFormat compressFormat) {
        Logger.i("getMimeType CompressFormat = " + compressFormat);
        switch (compressFormat) {case JPEG:
            return "jpeg";
            case PNG:
            default:
                return "png";
        }
    }
    /**
     * Returns the simplecropview folder under public Downloads, creating it if needed. It returns
     * an empty string when either Downloads or that folder cannot be written to.
     */
    public static String getDirPath() {
        String dirPath = "";
        File imageDir = null;

        File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (extDir.canWrite()) {
            imageDir = new File(extDir.getPath() + "/simplecropview");
        }
        if (imageDir != null) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            if (imageDir.canWrite()) {
                dirPath = imageDir.getPath();
            }
        }
        return dirPath;
    }
    /**
     * Builds the name "scv" + yyyyMMdd_HHmmss + "." + extension, so a PNG saved at 14:05:09 ends
     * in _140509.png, and two calls within the same second reuse the same file. If getDirPath
     * returned an empty string, the path becomes "/scv…" at the filesystem root. A write failure
     * is only logged, and a URI is still returned for the file.
     */
    public static Uri createNewUri(Context context, Bitmap.CompressFormat compressFormat,Bitmap bitmap) {
        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String title = dateFormat.format(today);
        String dirPath = getDirPath();
        String fileName = "scv" + title + "." + getMimeType(compressFormat);
        String path = dirPath + "/" + fileName;
        File file = new File(path);
        try {
            OutputStream fout = new FileOutputStream(file);
            bitmap.compress(compressFormat, 100, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("os", "Error writing bitmap", e);
        }
        return FileProvider.getUriForFile(context, "com.quarato.provider",file);
    }

    /**
     * Shows a full-screen loading dialog and reuses one Dialog instance across calls. When
     * hideTryAgainButton is false, the retry button is shown and its action depends on the message
     * text.
     */
    public void progressDialog(Context context, String message, boolean hideTryAgainButton) {
        try {
            // One Dialog is reused across calls. setContentView runs again each time, so the views
            // looked up below come from the newly set layout.
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }
            // This blocks only taps outside the dialog; the back key can still cancel it, because
            // cancelable keeps its default value.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);
            ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            Button tryAgainBtn = dialog.findViewById(R.id.try_again_btn);
            if (hideTryAgainButton) {
                tryAgainBtn.setVisibility(View.GONE);
            } else {
                tryAgainBtn.setVisibility(View.VISIBLE);
                tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The retry action is chosen by comparing the message text with string
                        // resources. The GPS message opens location settings; the internet message
                        // opens general settings in a new task; any other message just dismisses.
                        if (message.equals(getString(R.string.gps_is_off))) {
                            Intent intentOpenLocationSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intentOpenLocationSettings);
                            dialog.dismiss();
                        } else if (message.equals(getString(R.string.internet_is_off))) {
                            Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }

                    }
                });
            }
            loadingMessage.setText(message);
            dialog.show();
            // Each of the three animations restarts itself in onAnimationEnd, so the icons keep
            // looping until the dialog is dismissed.
            final Animation driverAnimation =
                    AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation secondAnim =
                    AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation thirdAnim =
                    AnimationUtils.loadAnimation(context, R.anim.scale3);
            driverAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconRight.startAnimation(driverAnimation);
                }
            });
            loadingIconRight.startAnimation(driverAnimation);
            secondAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingIconLeft.startAnimation(secondAnim);
                }
            });
            loadingIconLeft.startAnimation(secondAnim);

            thirdAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    loadingIconTop.startAnimation(thirdAnim);
                }
            });
            loadingIconTop.startAnimation(thirdAnim);

        } catch (Exception e) {
            Log.e("Constants", "" + e.getMessage());
        }
    }

    /**
     * This can be called when no dialog was created or when it is already hidden; it dismisses
     * only a showing dialog and logs any exception from dismiss.
     */
    public void cancelDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, " "+e.getMessage());
        }
    }

}

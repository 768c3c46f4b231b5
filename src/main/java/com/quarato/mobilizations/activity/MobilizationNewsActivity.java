/*
 * Shows the news items of the mobilization held in Constants.selectedMobilizationToDetail. It
 * loads them from the server at start and on each swipe, and lets the user create an item in a
 * dialog with a value, a type, a detail and camera photos. When the server accepts an item, its
 * returned id goes into newId. A chain of AsyncTaskRunner tasks then uploads the dialog's photo
 * paths one at a time, and each task starts the next from onPostExecute. The position and retry
 * counters are activity fields shared along that chain, and a photo that fails three tries is
 * stored through DBHandler under the item id. One full-screen loading dialog, kept in `dialog`, is
 * reused by progressDialog and closed by cancelDialog around every request.
 */
package com.quarato.mobilizations.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarato.Constants;
import com.quarato.MainActivity;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.api.NewRetrofitCallBack;
import com.quarato.api.RestInterface;
import com.quarato.api.ServiceGenerator;
import com.quarato.api.local_db.DBHandler;
import com.quarato.font.ButtonFontSemiBold;
import com.quarato.font.EditTextFontMedium;
import com.quarato.mobilizations.adapter.MobilizationsNewsAdapter;
import com.quarato.mobilizations.adapter.PhotoGridAdapter;
import com.quarato.mobilizations.models.news.New;
import com.quarato.mobilizations.models.news.NewType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class MobilizationNewsActivity extends AppCompatActivity{
    private final String TAG = MobilizationNewsActivity.class.getSimpleName();
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private TextView noNews, toolbarTitle;
    private ImageView backIcon;
    /**
     * Loading dialog built once on first use and reused by every later progressDialog call.
     */
    private Dialog dialog;
    private RecyclerView recyclerView;
    private MobilizationsNewsAdapter newsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ButtonFontSemiBold createNewButton;
    /**
     * The create dialog currently open; the camera and photo-detail results look up its grid and
     * camera button through it.
     */
    Dialog newDialog;
    DBHandler dbHandler;
    /**
     * Latest task of the upload chain; each step cancels and replaces it before starting the next
     * one.
     */
    AsyncTaskRunner runningTask;
    /**
     * Index of the photo opened in the detail screen; a positive result removes that index from
     * both photo lists.
     */
    int photoDetailPosition = 0;
    /**
     * Grid adapter over the current images list, rebuilt for each dialog and set again on the grid
     * after every change.
     */
    PhotoGridAdapter adapter;
    /**
     * Bitmaps shown in the grid, kept index-aligned with imagesPath so a grid position names the
     * same photo in both lists.
     */
    ArrayList<Bitmap> images = new ArrayList<>(2);
    ArrayList<String> imagesPath = new ArrayList<>(2);
    /**
     * Backing list of newsAdapter; the same list object is handed to the adapter, so inserting
     * here and notifying shows the item.
     */
    private ArrayList<New> news = new ArrayList<>();
    /**
     * Index in the current path list of the next photo to upload, advanced on success or after a
     * photo is given up.
     */
    private int photoUploadPosition =  0;
    /**
     * Failed tries for the photo at photoUploadPosition; at 3 the path is stored locally and the
     * count goes back to 0.
     */
    private int retryUploadCount = 0;
    /**
     * Server id of the last created item, used as the target of every photo upload in the chain.
     */
    private int newId = 0;


    /**
     * Binds the views, wires the swipe refresh and back icon, attaches the adapter to the news
     * list, sets up the create dialog on the button, then runs the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobilization_news);

        recyclerView = findViewById(R.id.recyclerViewMobilizationNews);
        noNews = findViewById(R.id.noNewsAvailable);
        createNewButton = findViewById(R.id.createNewButton);
        toolbarTitle = findViewById(R.id.toolbar_title);
        backIcon = findViewById(R.id.backIcon);

        toolbarTitle.setText(getString(R.string.news));
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // The refresh spinner cycles through three colors, all set to the same dark blue.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.dark_blue),
                getResources().getColor(R.color.dark_blue),getResources().getColor(R.color.dark_blue));

        // A pull reloads the list through addNews, whose callbacks turn the spinner off.
        swipeRefreshLayout.setOnRefreshListener(this::addNews);

        backIcon.setOnClickListener(view -> onBackPressed());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(mLayoutManager);

        newsAdapter = new MobilizationsNewsAdapter(news,this);
        recyclerView.setAdapter(newsAdapter);
        dbHandler = new DBHandler(MobilizationNewsActivity.this);

        // Each click builds a new dialog with its own spinner, grid and listeners, so nothing from
        // a previous dialog carries over.
        createNewButton.setOnClickListener(view -> {
            // Each item's form starts with no photos. New lists, not cleared ones, so an earlier
            // item's upload chain keeps reading its own.
            images = new ArrayList<>(2);
            imagesPath = new ArrayList<>(2);
            adapter = new PhotoGridAdapter(MobilizationNewsActivity.this, images);
            newDialog = new Dialog(MobilizationNewsActivity.this);
            newDialog.setContentView(R.layout.mobilization_create_new);

            newDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            newDialog.setCancelable(true);

            ButtonFontSemiBold createButton = newDialog.findViewById(R.id.dialogCreateNewButton);
            ImageButton picsUploadButton = newDialog.findViewById(R.id.uploadImagesButton);

            Spinner newTypeSpinner = newDialog.findViewById(R.id.newTypeSpinner);

            // Spinner labels follow the order of Constants.newTypes, so the selected position
            // indexes straight back into that array when the type is built.
            String[] spinnerValues = new String[Constants.newTypes.length];
            for (int i = 0; i< Constants.newTypes.length; i++) {
                spinnerValues[i] = Constants.newTypes[i].getDescription();
            }

            ArrayAdapter<String> newTypeAdapter = new ArrayAdapter<>(MobilizationNewsActivity.this,
                    android.R.layout.simple_spinner_item, spinnerValues);
            newTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            newTypeSpinner.setAdapter(newTypeAdapter);

            EditTextFontMedium value = newDialog.findViewById(R.id.newValue);
            EditTextFontMedium comment = newDialog.findViewById(R.id.newDetail);
            GridView photosGrid = newDialog.findViewById(R.id.gridView);

            createButton.setOnClickListener(v -> {
                String newValue = Objects.requireNonNull(value.getText()).toString();
                // An empty value is rejected here, and a value that is no integer once read.
                if(!newValue.equals("")) {
                    RestInterface serviceClass =
                            ServiceGenerator.newCreateService(RestInterface.class,
                                    SharedPref.getStr("authKey"));
                    // The loading dialog is shown before parsing, so the parse failure branch must
                    // close it before showing the toast.
                    progressDialog(MobilizationNewsActivity.this,"",true);
                    New n = new New();
                    try {
                        // For example "12" becomes 12, while "1.5" or "abc" throw and end the
                        // click with the empty-fields toast.
                        n.setValue(Integer.parseInt(newValue));
                    } catch (NumberFormatException e) {
                        cancelDialog();
                        Toast.makeText(MobilizationNewsActivity.this, getString(R.string.empty_fields_news)
                                , Toast.LENGTH_LONG).show();
                        return;
                    }
                    n.setDetail(Objects.requireNonNull(comment.getText()).toString());
                    // The type takes the code at the spinner position and the label actually
                    // shown, keeping both from the same entry.
                    n.setType(new NewType(Constants.newTypes[newTypeSpinner.getSelectedItemPosition()].getCode(),
                            newTypeSpinner.getSelectedItem().toString()));

                    Log.e(TAG, " " + n);
                    Log.e(TAG, " " + Constants.selectedMobilizationToDetail.getMobilization().getId());
                    // The item is posted under the id of the mobilization selected for detail.
                    Call<New> call = serviceClass.createMobilizationNew(Constants.selectedMobilizationToDetail.getMobilization().getId(), n);
                    Callback<New> callback = new Callback<New>() {
                        @Override
                        public void onResponse(@EverythingIsNonNull Call<New> call, @EverythingIsNonNull Response<New> response) {
                            cancelDialog();
                            if (response.isSuccessful()) {
                                // The create dialog closes only on a successful status; on failure
                                // it stays open so the user can try again.
                                newDialog.dismiss();
                                New n = response.body();
                                if (n != null) {
                                    newId = n.getId();
                                    // Any task still running from an earlier chain is cancelled,
                                    // and the position is reset so the new chain starts at this
                                    // dialog's first path.
                                    if ((runningTask != null)) {
                                        runningTask.cancel(true);
                                    }
                                    photoUploadPosition = 0;
                                    runningTask = new AsyncTaskRunner(imagesPath);
                                    runningTask.execute("");

                                    // The returned item goes to the top of the list, and the list
                                    // is shown even if it was empty before.
                                    news.add(0, n);
                                    newsAdapter.notifyItemInserted(0);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noNews.setVisibility(View.GONE);
                                } else {
                                    Constants.showDialog(getString(R.string.went_wrong), MobilizationNewsActivity.this);
                                    try {
                                        Log.e(TAG, " " + (response.errorBody() != null ? response.errorBody().string() : null));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                // Error statuses, including an expired session, are handled by
                                // processFailedResponse.
                                processFailedResponse(response);
                            }
                        }

                        @Override
                        public void onFailure(@EverythingIsNonNull Call<New> call, @EverythingIsNonNull Throwable t) {
                            cancelDialog();
                            Constants.showDialog(getString(R.string.went_wrong), MobilizationNewsActivity.this);
                        }
                    };

                    // Inside the lambda `this` is the activity, which is passed with the callback
                    // to the NewRetrofitCallBack wrapper.
                    call.enqueue(new NewRetrofitCallBack<>(this, callback));
                }else {
                    Toast.makeText(MobilizationNewsActivity.this, getString(R.string.empty_fields_news)
                            , Toast.LENGTH_LONG).show();
                }
            });

            // The tapped bitmap is passed to PhotoDetailActivity through Constants.selectedPhoto,
            // and its position is kept for the delete handled in seePictureLauncher.
            photosGrid.setOnItemClickListener((parent, view1, position, id) -> {
                photoDetailPosition = position;
                Intent intent = new Intent(MobilizationNewsActivity.this, PhotoDetailActivity.class);
                Constants.selectedPhoto = images.get(position);
                seePictureLauncher.launch(intent);
            });

            // Without the permission, the check sends a request and returns false;
            // onRequestPermissionsResult opens the camera once the user grants it.
            picsUploadButton.setOnClickListener(v -> {
                if(!checkCameraPermission()) {
                    return;
                }
                Intent intent = new Intent(MobilizationNewsActivity.this, CameraActivity.class);
                cameraLauncher.launch(intent);
            });
            newDialog.show();
        });
        // First load of the list when the screen opens.
        addNews();
    }

    /*
     * checks the permission
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when the context or the array is null or the array is empty; otherwise it
        // returns false at the first permission that is not granted. For example, CAMERA granted
        // and another permission denied gives false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * checks if has camera permission
     */
    private boolean checkCameraPermission() {
        String[] permissions =
                {
                        Manifest.permission.CAMERA
                };

        // A false result also starts the system request, whose answer comes back with code 100.
        if (!hasPermissions(MobilizationNewsActivity.this, permissions)) {
            Log.i(TAG, "Permission not granted.");
            ActivityCompat.requestPermissions(this, permissions,
                    MY_CAMERA_PERMISSION_CODE);
            return false;
        }

        Log.i(TAG, "You already have permission!");
        return true;
    }

    /*
     * returns the path of the selected Uri
     */
    public String getPath(Uri uri ) {
        // Asks the content resolver for the DATA column of the Uri and returns null when the query
        // gives no cursor.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String s=cursor.getString(column_index);
        cursor.close();
        return s;
    }

    /*
     * when the user finishes taking a photo, here we manage the new photo paths to upload
     */
    ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // CameraActivity returns the photo Uri in the "uri" extra; any other result code
                // leaves the lists unchanged.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Bundle extras = data.getExtras();
                    Uri selectedImage = (Uri) extras.get("uri");
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        // The bitmap and its path are added together so both lists keep the same
                        // index for the same photo.
                        images.add(bitmap);
                        imagesPath.add(getPath(selectedImage));
                        GridView photosGrid = newDialog.findViewById(R.id.gridView);
                        ImageButton picsUploadButton = newDialog.findViewById(R.id.uploadImagesButton);
                        // Setting the adapter again redraws the grid with the added bitmap.
                        photosGrid.setAdapter(adapter);
                        // The camera button disappears once two paths are held, for example right
                        // after the second photo.
                        if(imagesPath.size() >= 2){
                            picsUploadButton.setVisibility(View.GONE);
                        } else{
                            picsUploadButton.setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

    /*
     * when the user tries to erase a photo, we manage a new paths array to upload
     */
    ActivityResultLauncher<Intent> seePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // An OK result from the detail screen means the opened photo is deleted from both
                // lists at the stored position.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    imagesPath.remove(photoDetailPosition);
                    images.remove(images.get(photoDetailPosition));
                    GridView photosGrid = newDialog.findViewById(R.id.gridView);
                    ImageButton picsUploadButton = newDialog.findViewById(R.id.uploadImagesButton);
                    photosGrid.setAdapter(adapter);
                    // After a delete the count drops, for example from 2 to 1, so the camera
                    // button shows again.
                    if(imagesPath.size() >= 2){
                        picsUploadButton.setVisibility(View.GONE);
                    } else{
                        picsUploadButton.setVisibility(View.VISIBLE);
                    }
                }
            });

    /*
     * Loads the news of the selected mobilization
     */
    private void addNews() {
        // A request is sent only when the device is online and GPS is on. Otherwise the loading
        // dialog shows the matching message with a retry button that opens settings.
        if (Constants.isConnected(this)) {
            if (Constants.isGpsEnable(this)) {
                RestInterface serviceClass =
                        ServiceGenerator.newCreateService(RestInterface.class,
                                SharedPref.getStr("authKey"));
                progressDialog(this, "", true);
                // Fetches every item of the selected mobilization; the loading dialog stays until
                // a callback calls cancelDialog.
                Call<ArrayList<New>> call = serviceClass.getMobilizationNews(Constants.selectedMobilizationToDetail.getMobilization().getId());
                Callback<ArrayList<New>> callback = new Callback<ArrayList<New>>() {
                    @Override
                    public void onResponse(@EverythingIsNonNull Call<ArrayList<New>> call, @EverythingIsNonNull Response<ArrayList<New>> response) {
                        cancelDialog();
                        if (response.isSuccessful()) {
                            // This local list shadows the field; its items are copied into the
                            // adapter through clear and addAll.
                            ArrayList<New> news = response.body();
                            if (news != null) {
                                Log.e(TAG, " " + news.toString());
                                // An empty list or a null body both hide the list and show the
                                // no-news text.
                                if(news.size() > 0){
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noNews.setVisibility(View.GONE);
                                    newsAdapter.clear();
                                    newsAdapter.addAll(news);
                                } else{
                                    recyclerView.setVisibility(View.GONE);
                                    noNews.setVisibility(View.VISIBLE);
                                }
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                noNews.setVisibility(View.VISIBLE);
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            processFailedResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(@EverythingIsNonNull Call<ArrayList<New>> call, @EverythingIsNonNull Throwable t) {
                        cancelDialog();
                        // A network failure shows the empty state and stops the spinner, but does
                        // not show an error dialog.
                        recyclerView.setVisibility(View.GONE);
                        noNews.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                };

                call.enqueue(new NewRetrofitCallBack<>(this, callback));
            } else {
                // hideTryAgainButton false makes the button visible, and because the message
                // equals gps_is_off it opens location settings.
                progressDialog(this, getString(R.string.gps_is_off), false);
            }
        } else {
            progressDialog(this, getString(R.string.internet_is_off), false);
        }
    }

    /*
     * Processes a failed response; a 401 means the session expired
     */
    void processFailedResponse(Response response) {
        // A 401 marks Constants.SERVICE_NAME as "stop" and offers an OK button that restarts
        // MainActivity.
        if(response.code() == 401){
            Constants.SERVICE_NAME = "stop";
            try{
                new AlertDialog.Builder(MobilizationNewsActivity.this)
                        .setTitle("")
                        .setMessage(getString(R.string.session_expired))
                        .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                            Intent intent = new Intent(MobilizationNewsActivity.this , MainActivity.class);
                            // NEW_TASK with CLEAR_TASK removes every screen of the old task, so
                            // back cannot return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } catch (Exception e){
                Log.e(TAG, " " + e.getMessage());
            }
        } else{
            // Any other error status shows the generic error dialog and logs the error body.
            Constants.showDialog(getString(R.string.went_wrong), MobilizationNewsActivity.this);
            try {
                Log.e(TAG, " " + response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the single dialog, creating it with the given context only on the first call. The
     * layout is set again on each call, so the views, the message and the button listener are
     * fresh every time.
     */
    public void progressDialog(final Context context, final String message, boolean hideTryAgainButton) {
        try {
            if (dialog == null) {
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.loading);

            final ImageView loadingIconRight = dialog.findViewById(R.id.loadingIconRight);
            final ImageView loadingIconLeft = dialog.findViewById(R.id.loadingIconLeft);
            final ImageView loadingIconTop = dialog.findViewById(R.id.loadingIconTop);
            final TextView loadingMessage = dialog.findViewById(R.id.loadingMessage);
            final Button tryAgainBtn = dialog.findViewById(R.id.try_again_btn);

            // The back key is consumed, so only cancelDialog or the retry button can close the
            // dialog.
            dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

            // With hideTryAgainButton the retry button is hidden and the dialog waits for cancelDialog.
            // Otherwise the button opens a settings screen chosen by matching the message text.
            if(hideTryAgainButton){
                tryAgainBtn.setVisibility(View.GONE);
            } else{
                tryAgainBtn.setVisibility(View.VISIBLE);
                tryAgainBtn.setOnClickListener(view -> {
                    // The settings screen is chosen by comparing the message with the string
                    // resources. Any other message only closes the dialog.
                    if(message.equals(getString(R.string.gps_is_off))){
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

            loadingMessage.setText(message);

            try {
                dialog.show();
            } catch (Exception er) {
                Log.e(TAG, " " + er.getMessage());
            }

            // Each of the three scale animations restarts itself in onAnimationEnd, so the icons
            // pulse in a loop until the dialog is dismissed.
            final Animation driverAnimation = AnimationUtils.loadAnimation(context, R.anim.scale);
            final Animation secondAnim = AnimationUtils.loadAnimation(context, R.anim.scale2);
            final Animation thirdAnim = AnimationUtils.loadAnimation(context, R.anim.scale3);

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
            // Any failure while building or animating the dialog is logged and not rethrown.
            Log.e("Constants",""+e.getMessage());
        }
    }

    /**
     * Safe to call when no dialog was ever created or it is already hidden; a dismiss error is
     * logged.
     */
    public void cancelDialog(){
        try {
            if(dialog!=null){
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, " " + ex.getMessage());
        }

    }

    /*
     * Uploads the photos one by one; a photo that fails three times is stored locally
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        // The item's photo paths, passed on along its chain.
        private final ArrayList<String> imagesPath;

        /**
         * Keeps the list passed in, so a later dialog replacing the field does not change which
         * paths this chain uploads.
         */
        AsyncTaskRunner(ArrayList<String> imagesPath) {
            this.imagesPath = imagesPath;
        }

        /**
         * Runs at most one upload attempt per task, guarded by the same position and retry test
         * that onPostExecute uses to continue the chain.
         */
        @Override
        protected String doInBackground(String... params) {
            String resp = "";
            if (photoUploadPosition < imagesPath.size() && retryUploadCount < 3) {
                try {
                    // A null path (getPath found none) fails here like an upload and counts as a try.
                    File file = new File(imagesPath.get(photoUploadPosition));
                    RequestBody requestFile =
                            RequestBody.create(MediaType.parse("image/*"), file);
                    MultipartBody.Part body =
                            MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                    RestInterface serviceClass =
                            ServiceGenerator.newCreateService(RestInterface.class,
                                    SharedPref.getStr("authKey"));
                    Call<ResponseBody> call = serviceClass.uploadPhoto(newId, body);
                    // A synchronous call is used because this runs on the background thread of the
                    // task.
                    Response<ResponseBody> response = call.execute();
                    ResponseBody result = response.body();
                    System.out.println(result);
                    // Success moves to the next photo. An error status or any exception counts as
                    // one more try for the same photo.
                    if (response.isSuccessful()) {
                        photoUploadPosition++;
                        resp = "executed";
                    } else{
                        retryUploadCount++;
                    }
                } catch (Exception ex) {
                    retryUploadCount++;
                    ex.printStackTrace();
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread and decides the next step. While photos remain and fewer
            // than three tries failed, a new task is started on the same list, either for the next
            // photo or to retry this one.
            if (photoUploadPosition < imagesPath.size() && retryUploadCount < 3) {
                if ((runningTask != null)) {
                    runningTask.cancel(true);
                }
                runningTask = new AsyncTaskRunner(imagesPath);
                runningTask.execute("");
            } else if (retryUploadCount >= 3) {
                dbHandler.addNewImage(imagesPath.get(photoUploadPosition), newId);
                photoUploadPosition++;
                retryUploadCount = 0;
                // The chain ends when no path is left after the given-up photo.
                if(photoUploadPosition < imagesPath.size()){
                    if ((runningTask != null)) {
                        runningTask.cancel(true);
                    }
                    runningTask = new AsyncTaskRunner(imagesPath);
                    runningTask.execute("");
                }
            }
            System.out.println("Photo saved");
        }

        /**
         * Passes straight to AsyncTask and adds no setup before the upload.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Passes straight to AsyncTask; no progress is published by doInBackground.
         */
        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
        }
    }

    /*
     * opens the camera once the camera permission has been granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled. The camera opens when the first result is not
        // denied; otherwise a toast explains that the permissions were not given.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            boolean firstGranted = grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED;

            if (firstGranted) {
                Intent intent = new Intent(MobilizationNewsActivity.this, CameraActivity.class);
                cameraLauncher.launch(intent);
            } else {
                Toast.makeText(this, "No has autorizado todos los permisos requeridos por la App", Toast.LENGTH_LONG).show();
            }
        }
    }

}

/*
 * Fills an ID card screen from values in SharedPref: the first and last name joined by a space,
 * the ID number, the phone number and, when one is stored, a profile photo loaded with Picasso. No
 * API call is made, so the card shows whatever was saved last.
 */
package com.quarato.license;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.R;
import com.quarato.SharedPref;
import com.squareup.picasso.Picasso;

/**
 * The driver's ID card, shown from what HomeActivity stored after the last profile load: names,
 * ID number ("cc"), phone ("cel") and photo.
 */
public class DriverLicenseActivity extends AppCompatActivity {
    private final String TAG = "DriverLicenseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_license);
        // Set up before the reads below, which all go through SharedPref.
        SharedPref.init(this);
        ImageView backIcon = findViewById(R.id.backIcon);
        ImageView profileImage = findViewById(R.id.profileImage);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.my_id));
        ((TextView) findViewById(R.id.driverName)).setText(SharedPref.getStr("firstName") + " " + SharedPref.getStr("lastName"));
        ((TextView) findViewById(R.id.driverIdNumber)).setText(SharedPref.getStr("cc"));
        ((TextView) findViewById(R.id.driverPhone)).setText(SharedPref.getStr("cel"));
        backIcon.setOnClickListener(v -> onBackPressed());
        // Without a stored photo URL the image view keeps its layout content; with one, the
        // profile_image drawable shows until the load finishes.
        if (SharedPref.getStr("profileImage") != null) {
            try {
                Picasso.get().load(SharedPref.getStr("profileImage"))
                        .placeholder(R.drawable.profile_image)
                        .into(profileImage);
            } catch (Exception e) {
                // A load call that throws is only logged, and the rest of the screen stays filled.
                Log.e(TAG, "" + e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide animation as the other back handlers, applied after finishing.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

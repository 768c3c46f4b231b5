/*
 * Shows the bitmap left in Constants.selectedPhoto and, once the user confirms deletion, finishes
 * with RESULT_OK and no extras. The caller then removes the photo at the index it remembered. Back
 * or cancel leaves without RESULT_OK, so nothing is deleted.
 */
package com.quarato.mobilizations.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarato.Constants;
import com.quarato.R;
import com.quarato.font.ButtonFontSemiBold;

public class PhotoDetailActivity extends AppCompatActivity {

    private ImageView backIcon;
    private TextView toolbarTitle;
    private ImageView image;
    private ButtonFontSemiBold actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        actionButton = findViewById(R.id.action_button);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.see_photo));
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(v -> {
            onBackPressed();
        });
        image = findViewById(R.id.image);

        // The caller must set this static field before starting the activity.
        image.setImageBitmap(Constants.selectedPhoto);

        actionButton.setOnClickListener(v -> {
            new AlertDialog.Builder(PhotoDetailActivity.this)
                    .setTitle(getString(R.string.delete_photo_title))
                    .setMessage(getString(R.string.delete_photo_desc))
                    .setPositiveButton(getString(R.string.delete_photo_accept), (dialog, which) -> {
                        // The empty intent carries nothing; the result code alone signals
                        // deletion.
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        dialog.cancel();
                    }).show();
        });
    }
}

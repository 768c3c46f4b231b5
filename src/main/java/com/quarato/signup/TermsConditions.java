/*
 * Shows a terms screen with three switches and opens SignUpActivity only when all three are on.
 * Each switch listener copies its checked state into a matching boolean flag, and the agree button
 * reads those flags. If any flag is off, a long toast is shown instead. That toast is kept in a
 * field so onPause can cancel it when the screen goes away.
 */
package com.quarato.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.quarato.R;
import com.quarato.signup.activity.SignUpActivity;

public class TermsConditions  extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = TermsConditions.class.getSimpleName();
    private ImageView back;
    private Button agreeButton;
    private TextView toolbar_title;
    private SwitchCompat ageSwitch,licenseSwitch,insuranceSwitch;
    /**
     * These start false and change only through the switch listeners set up in listeners().
     */
    private boolean ageFlag=false,licenseFlag=false,insuranceFlag=false;
    /**
     * Holds the most recent warning toast so onPause can cancel it; it stays null until the agree
     * button is pressed with a switch off.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnc);
        // initialize must run first, because listeners() attaches to the views that initialize
        // looks up.
        initialize();
        listeners();

    }

    private void listeners() {
        back.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        ageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                ageFlag=bChecked;
            }
        });
        licenseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                licenseFlag=bChecked;
            }
        });
        insuranceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                insuranceFlag=bChecked;
            }
        });
    }

    private void initialize() {
        back=findViewById(R.id.backIcon);
        agreeButton=findViewById(R.id.agreeButton);
        toolbar_title=findViewById(R.id.toolbar_title);
        ageSwitch=findViewById(R.id.ageSwitch);
        licenseSwitch=findViewById(R.id.licenseSwitch);
        insuranceSwitch=findViewById(R.id.healthInsuranceSwitch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set here rather than in onCreate, so it is applied again each time the
        // screen comes back to the foreground.
        toolbar_title.setText(getString(R.string.terms));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.agreeButton:
                // All three switches must be on; if any one is off, the toast below is shown and
                // no screen opens.
                if (ageFlag&&licenseFlag&&insuranceFlag) {
                    startActivity(new Intent(this, SignUpActivity.class));
                }else{
                    // The toast is stored before it is shown, so onPause can hide it if the user
                    // leaves while it is still visible.
                    toast = Toast.makeText(this, getString(R.string.agree_statement), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(toast!=null)
            toast.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition runs after the default back handling, which finishes the activity;
        // the toolbar back icon goes through this same path via onClick.
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }
}

/*
 * Shows a splash screen with three looping loading icons, then routes the user according to a
 * stored key after a fixed delay. onCreate starts the animations, calls SharedPref.init so the
 * later reads have a preferences instance, and posts a delayed runnable. After 3000 ms that
 * runnable opens HomeActivity when a non-empty authKey is stored and MainActivity otherwise. It
 * then finishes this activity, so back does not return to the splash.
 */
package com.quarato;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.home.HomeActivity;

public class TempActivity extends AppCompatActivity {

    private ImageView loadingIconRight,loadingIconLeft,loadingIconTop;
    private TextView loadingMessage;
    /**
     * Splash delay in milliseconds before the routing runnable runs.
     */
    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        loadingIconRight = findViewById(R.id.loadingIconRight);
        loadingIconLeft = findViewById(R.id.loadingIconLeft);
        loadingIconTop = findViewById(R.id.loadingIconTop);
        loadingMessage = findViewById(R.id.loadingMessage);
        // The loading layout is shared with MainActivity's dialog. The splash shows no message, so
        // the text is blanked.
        loadingMessage.setText("");
        Animation driverAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
        Animation secondAnim = AnimationUtils.loadAnimation(this, R.anim.scale2);
        Animation thirdAnim = AnimationUtils.loadAnimation(this, R.anim.scale3);

        // Each of the three animations restarts itself when it ends, so the icons loop until the
        // activity finishes.
        driverAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingIconRight.startAnimation(driverAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loadingIconRight.startAnimation(driverAnimation);

        secondAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingIconLeft.startAnimation(secondAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loadingIconLeft.startAnimation(secondAnim);

        thirdAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingIconTop.startAnimation(thirdAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loadingIconTop.startAnimation(thirdAnim);
        // Must come before the delayed runnable, whose hasKey and getStr calls need the instance
        // this sets.
        SharedPref.init(this);
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // A splash the user already left opens nothing.
                if (isFinishing()) {
                    return;
                }
                // A missing key and a stored empty string both lead to MainActivity. Only a
                // non-empty value opens HomeActivity.
                if (SharedPref.hasKey("authKey")) {
                    String authKey = SharedPref.getStr("authKey");
                    if ((!authKey.isEmpty()) && (authKey!=null)) {
                        Intent i = new Intent(TempActivity.this, HomeActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(TempActivity.this, MainActivity.class);
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(TempActivity.this, MainActivity.class);
                    startActivity(i);
                }
                // Finishing removes the splash from the back stack, whichever screen was opened.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

}

/*
 * Shows a policy or terms page in a WebView, chosen by the "title" extra. For any title other than
 * the three known values, it loads the page from the "url" extra and also offers an accept button.
 * Accepting after a confirmation sets RESULT_OK and finishes, so a caller started for a result can
 * tell acceptance from backing out, which leaves the default canceled result.
 */
package com.quarato.signup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarato.R;
import com.quarato.font.ButtonFontSemiBold;

public class TermsOfUseActivity extends AppCompatActivity implements View.OnClickListener {

    TextView txt_title;

    WebView webView;

    ImageView backIcon;

    ProgressBar progressBarLoader;

    /**
     * Hidden unless the title is none of the three known values.
     */
    ButtonFontSemiBold acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        backIcon = (ImageView) findViewById(R.id.backIcon);

        backIcon.setOnClickListener(this);

        txt_title = (TextView) findViewById(R.id.toolbar_title);

        progressBarLoader = (ProgressBar) findViewById(R.id.progressBarLoader);

        acceptButton = (ButtonFontSemiBold) findViewById(R.id.acceptTermsOfUseButton);

        txt_title.setText(getString(R.string.termsofuse));

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);

        // Requires extras with a non-null "title"; a missing bundle or title throws here.
        // SignUpActivity passes "terms" or "privacy".
        String title = getIntent().getExtras().getString("title");

        if (title.equals("privacy")) {
            txt_title.setText(getString(R.string.privacy_policy));
            webView.loadUrl("https://company.example/politica-privacidad/");

        } else if (title.equals("terms")) {
            txt_title.setText(getString(R.string.termsofuse));
            webView.loadUrl("https://company.example/conductor/terms-and-conditions/");
        } else if (title.equals("vial_policy")) {
            txt_title.setText(getString(R.string.vial_policy));
            // Loads the same page as "terms"; only the toolbar title differs.
            webView.loadUrl("https://company.example/conductor/terms-and-conditions/");
        } else {
            txt_title.setText(getString(R.string.termsofuse));
            // In this fallback branch the caller must supply "url", and only this branch shows the
            // accept button.
            webView.loadUrl(getIntent().getExtras().getString("url"));
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(this);
        }

        // Created once before any load and reused for every load error, with its title, message
        // and button set again each time.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("TermsOfUseActivity", "shouldOverrideUrlLoading");
                // Loading the URL in the same view and returning true keeps link taps inside this
                // WebView instead of handing them to an outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("TermsOfUseActivity", "onPageFinished");
                // Hides the loader after each finished page, including pages reached through
                // links.
                progressBarLoader.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("TermsOfUseActivity", "onReceivedError");
                try {
                    progressBarLoader.setVisibility(View.GONE);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(description);
                    // The OK button only closes the dialog.
                    alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    Log.e("TermsOfUseActivity", " " + e.getMessage());
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                onBackPressed();
                break;
            case R.id.acceptTermsOfUseButton:

                new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_terms_button))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                            // The result is set before finish so it reaches the caller; choosing
                            // "No" closes only the dialog and leaves the page open.
                            setResult(Activity.RESULT_OK, new Intent());
                            dialog.cancel();
                            finish();
                        }).setNegativeButton(getString(R.string.no), (dialog, which) -> {
                            dialog.cancel();
                        }).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

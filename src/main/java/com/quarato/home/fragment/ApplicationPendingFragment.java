/*
 * Shows a welcome screen while an application is pending, with a greeting that uses the first name
 * passed to newInstance and the stored profile picture. newInstance puts the name in the
 * arguments, and onCreate initialises SharedPref. onCreateView binds the three views, and
 * onActivityCreated, which runs after both, fills them in. Entering and leaving both use an upward
 * MoveAnimation.
 */
package com.quarato.home.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.quarato.R;
import com.quarato.SharedPref;
import com.quarato.home.HomeActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ApplicationPendingFragment extends Fragment {

    private TextView applicationPendingTitle;
    private final String TAG = ApplicationPendingFragment.class.getSimpleName();
    private ProgressBar progressBar;
    private ImageView driverImageView;

    /**
     * The name is stored under the "firstName" argument key, which onActivityCreated reads back.
     * The framework keeps arguments when it recreates the fragment.
     */
    public static ApplicationPendingFragment newInstance(String name) {
        ApplicationPendingFragment fragment = new ApplicationPendingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("firstName", name);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SharedPref must be initialised before onActivityCreated reads the "profileImage" entry.
        SharedPref.init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_application_pending, container, false);

        applicationPendingTitle = view.findViewById(R.id.applicationPendingTitle);
        driverImageView = view.findViewById(R.id.driverImageView);
        progressBar = view.findViewById(R.id.progressbarAppPending);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // signOutQuarato is a static view on HomeActivity. Any exception is logged so the rest of
        // the screen still builds.
        try {
            HomeActivity.signOutQuarato.setVisibility(View.GONE);
        }catch (Exception e){
            Log.e(TAG, " " + e.getMessage());
        }

        Bundle bundle = getArguments();
        String firstName = bundle.getString("firstName");

        // An empty firstName stays empty. Example: "christopherson" becomes "Christopherson" (14
        // chars), which is cut to "Christophers...".
        firstName = firstName.isEmpty() ? firstName : firstName.substring(0, 1).toUpperCase() + firstName.substring(1);
        if (firstName != null && firstName.length() > 12) {
            firstName = firstName.substring(0, 12) + "...";
        }

        // The formatted name fills the placeholder of the welcome string resource.
        applicationPendingTitle.setText(getString(R.string.welcome, firstName));

        // The picture is loaded only when a "profileImage" value is stored. The placeholder
        // drawable shows until Picasso finishes, and the progress bar is hidden on both success
        // and error, so a failed load does not leave it spinning.
        if(SharedPref.getStr("profileImage")!=null){
            try {
                progressBar.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(SharedPref.getStr("profileImage"))
                        .placeholder(R.drawable.profile_image)
                        .into(driverImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                }catch (Exception e){
                // A failure while starting the load is only logged.
                Log.e(TAG, e.getMessage() );
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering and exiting use the same upward move with a duration of 1000, and the transit
        // and nextAnim values are ignored.
        return MoveAnimation.create(MoveAnimation.UP, enter, 1000);
    }
}

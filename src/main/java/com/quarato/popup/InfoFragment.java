/*
 * Shows one message in a dialog. newInstance stores the text in the fragment's arguments, and
 * onCreateView inflates popup_info, puts that text in infoMessage and makes the OK button dismiss
 * the dialog.
 */
package com.quarato.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarato.R;

/**
 * Popup with one message and an OK button that closes it.
 */
public class InfoFragment extends DialogFragment {

    /**
     * The text travels in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static InfoFragment newInstance(String message) {
        InfoFragment fragment = new InfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_info, container, false);
        ((TextView) view.findViewById(R.id.infoMessage)).setText(getArguments().getString("message"));
        view.findViewById(R.id.infoOk).setOnClickListener(v -> dismiss());
        return view;
    }
}

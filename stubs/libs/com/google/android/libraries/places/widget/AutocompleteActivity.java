// Stand-in for the Places SDK's search screen: looks the typed address up with Geocoder and returns the tapped Place.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    private static final String TAG = "AutocompleteActivity";
    private final List<Place> places = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText query;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Address");
        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(v -> search());
        ListView results = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        results.setAdapter(adapter);
        results.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, places.get(position)));
            finish();
        });
        layout.addView(query);
        layout.addView(search);
        layout.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    /** The Geocoder the search asks (a run feeds it the addresses a device would find). */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    private void search() {
        String text = query.getText().toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, 10, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    runOnUiThread(() -> show(found));
                }

                @Override
                public void onError(String message) {
                    Log.e(TAG, "Geocoder failed: " + message);
                }
            });
        } else {
            try {
                show(geocoder.getFromLocationName(text, 10));
            } catch (IOException e) {
                Log.e(TAG, "Geocoder failed: " + e.getMessage());
            }
        }
    }

    /** Lists the addresses found, keeping those in the requested countries. */
    private void show(List<Address> found) {
        places.clear();
        adapter.clear();
        List<String> countries = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_COUNTRIES);
        for (Address address : found) {
            // Unlike the Places SDK, where the countries restrict the predictions themselves, here
            // they filter the Geocoder's results afterwards: an address with no country code is
            // kept, and a missing or empty list keeps every address.
            if (countries != null && !countries.isEmpty() && address.getCountryCode() != null
                    && !countries.contains(address.getCountryCode())) {
                continue;
            }
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            LatLng latLng = address.hasLatitude() && address.hasLongitude()
                    ? new LatLng(address.getLatitude(), address.getLongitude()) : null;
            places.add(new Place(line, latLng));
            adapter.add(line);
        }
    }
}

// Stand-in for the Places search screen (needs Google's servers): asks Android's Geocoder for the typed text, returns the first address as the place.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;
    public static final String EXTRA_MODE = "places.mode", EXTRA_FIELDS = "places.fields", EXTRA_BIAS = "places.bias", EXTRA_HINT = "places.hint",
            EXTRA_NAME = "place.name", EXTRA_ADDRESS = "place.address", EXTRA_LAT = "place.lat", EXTRA_LNG = "place.lng", EXTRA_POI = "place.poi",
            EXTRA_STATUS_CODE = "places.status.code", EXTRA_STATUS_MESSAGE = "places.status.message";

    private EditText query;
    private Button search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        query = new EditText(this);
        query.setSingleLine(true);
        query.setHint(getIntent().getStringExtra(EXTRA_HINT));
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Nothing is looked up while typing: only the search key or the button runs a lookup, and
        // no suggestion list is ever shown.
        query.setOnEditorActionListener((v, action, event) -> action == EditorInfo.IME_ACTION_SEARCH && search());
        search = new Button(this);
        search.setText(android.R.string.search_go);
        search.setOnClickListener(v -> search());
        root.addView(query, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(search, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(root);
    }

    private boolean search() {
        final String text = query.getText().toString().trim();
        if (text.isEmpty()) return true;
        if (!Geocoder.isPresent()) {
            fail("no geocoder on this device");
            return true;
        }
        search.setEnabled(false);
        final Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener() {
                @Override public void onGeocode(List<Address> found) { runOnUiThread(() -> answer(found)); }
                @Override public void onError(String message) { runOnUiThread(() -> fail(message)); }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> found = geocoder.getFromLocationName(text, 5);
                    runOnUiThread(() -> answer(found));
                } catch (IOException e) {
                    runOnUiThread(() -> fail(e.getMessage()));
                }
            }).start();
        }
        return true;
    }

    /** The first address inside the location bias, else the first one; none gives RESULT_CANCELED. */
    private void answer(List<Address> found) {
        if (isFinishing()) return;
        double[] b = getIntent().getDoubleArrayExtra(EXTRA_BIAS);
        Address pick = null;
        for (Address a : found != null ? found : new ArrayList<Address>()) {
            if (!a.hasLatitude() || !a.hasLongitude()) continue;
            double lat = a.getLatitude(), lng = a.getLongitude();
            boolean inside = b != null && lat >= b[0] && lat <= b[2] && (b[1] <= b[3] ? lng >= b[1] && lng <= b[3] : lng >= b[1] || lng <= b[3]);
            if (pick == null || inside) pick = a;
            if (inside) break;
        }
        // The screen closes here, where the public search screen would stay open showing no
        // results.
        if (pick == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        StringBuilder address = new StringBuilder();
        for (int i = 0; i <= pick.getMaxAddressLineIndex(); i++) address.append(i > 0 ? ", " : "").append(pick.getAddressLine(i));
        String[] parts = {pick.getThoroughfare(), pick.getSubThoroughfare(), pick.getLocality(), pick.getAdminArea(), pick.getCountryName(), pick.getPostalCode()};
        if (address.length() == 0)
            for (String part : parts) if (part != null) address.append(address.length() > 0 ? ", " : "").append(part);
        // A feature name that is not a number or a part of the address names a point of interest.
        String feature = pick.getFeatureName();
        boolean poi = feature != null && !feature.isEmpty() && !feature.matches("[\\d\\s\\-/]+") && !feature.equals(address.toString())
                && !Arrays.asList(parts).contains(feature);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_FIELDS, getIntent().getStringArrayListExtra(EXTRA_FIELDS))
                .putExtra(EXTRA_NAME, poi ? feature : address.toString()).putExtra(EXTRA_ADDRESS, address.toString())
                .putExtra(EXTRA_LAT, pick.getLatitude()).putExtra(EXTRA_LNG, pick.getLongitude()).putExtra(EXTRA_POI, poi));
        finish();
    }

    private void fail(String message) {
        if (isFinishing()) return;
        // Every failure, from a missing geocoder to a lookup error, reports the generic ERROR code
        // with only the message to tell them apart.
        setResult(RESULT_ERROR, new Intent().putExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR).putExtra(EXTRA_STATUS_MESSAGE, message));
        finish();
    }
}

// Stand-in for the old Places autocomplete (not served): opens the stand-in AutocompleteActivity (Android's Geocoder).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import java.util.Collections;
import java.util.List;

public final class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = AutocompleteActivity.RESULT_ERROR;

    private PlaceAutocomplete() {}

    public static final class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) { this.mode = mode; }

        /** Declares what the real builder throws without Play services; the stand-in needs none. */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, AutocompleteActivity.class).putExtra(AutocompleteActivity.EXTRA_MODE, mode == MODE_OVERLAY ? "OVERLAY" : "FULLSCREEN");
        }
    }

    public static Place getPlace(Context context, Intent data) {
        final String name = data.getStringExtra(AutocompleteActivity.EXTRA_NAME), address = data.getStringExtra(AutocompleteActivity.EXTRA_ADDRESS);
        final LatLng latLng = new LatLng(data.getDoubleExtra(AutocompleteActivity.EXTRA_LAT, 0), data.getDoubleExtra(AutocompleteActivity.EXTRA_LNG, 0));
        // This is always a single type, point of interest or street address, where a real Place
        // can list several types.
        final List<Integer> types = Collections.singletonList(data.getBooleanExtra(AutocompleteActivity.EXTRA_POI, false)
                ? Place.TYPE_POINT_OF_INTEREST : Place.TYPE_STREET_ADDRESS);
        return new Place() {
            @Override public CharSequence getName() { return name; }
            @Override public CharSequence getAddress() { return address; }
            @Override public LatLng getLatLng() { return latLng; }
            @Override public List<Integer> getPlaceTypes() { return types; }
            @Override public String toString() { return "Place{name=" + name + ", address=" + address + ", latLng=" + latLng + ", types=" + types + "}"; }
        };
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(data.getIntExtra(AutocompleteActivity.EXTRA_STATUS_CODE, CommonStatusCodes.ERROR), data.getStringExtra(AutocompleteActivity.EXTRA_STATUS_MESSAGE));
    }
}

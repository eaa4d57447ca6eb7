// Stand-in for Places autocomplete (needs Google's servers): opens the stand-in AutocompleteActivity (Android's Geocoder).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Autocomplete {
    private Autocomplete() {}

    public static final class IntentBuilder {
        private final Intent intent = new Intent();

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field f : fields) names.add(f.name());
            intent.putExtra(AutocompleteActivity.EXTRA_MODE, mode.name()).putStringArrayListExtra(AutocompleteActivity.EXTRA_FIELDS, names);
        }

        public IntentBuilder setLocationBias(RectangularBounds bias) {
            LatLng sw = bias.getSouthwest(), ne = bias.getNortheast();
            intent.putExtra(AutocompleteActivity.EXTRA_BIAS, new double[] {sw.latitude, sw.longitude, ne.latitude, ne.longitude});
            return this;
        }

        public IntentBuilder setHint(String hint) {
            intent.putExtra(AutocompleteActivity.EXTRA_HINT, hint);
            return this;
        }

        public Intent build(Context context) {
            if (!Places.isInitialized()) throw new IllegalStateException("Places must be initialized");
            return new Intent(intent).setClass(context, AutocompleteActivity.class);
        }
    }

    /** The place in a RESULT_OK intent, with only the fields the IntentBuilder asked for. */
    public static Place getPlaceFromIntent(Intent data) {
        List<String> fields = data.getStringArrayListExtra(AutocompleteActivity.EXTRA_FIELDS);
        final boolean name = fields.contains("NAME"), address = fields.contains("ADDRESS"), types = fields.contains("TYPES"), latLng = fields.contains("LAT_LNG");
        final String n = data.getStringExtra(AutocompleteActivity.EXTRA_NAME), a = data.getStringExtra(AutocompleteActivity.EXTRA_ADDRESS);
        final LatLng ll = new LatLng(data.getDoubleExtra(AutocompleteActivity.EXTRA_LAT, 0), data.getDoubleExtra(AutocompleteActivity.EXTRA_LNG, 0));
        // Always one type, picked by the POI flag, where a Place from the real service can list
        // several.
        final List<Place.Type> t = Collections.singletonList(data.getBooleanExtra(AutocompleteActivity.EXTRA_POI, false)
                ? Place.Type.POINT_OF_INTEREST : Place.Type.STREET_ADDRESS);
        return new Place() {
            @Override public String getName() { return name ? n : null; }
            @Override public String getAddress() { return address ? a : null; }
            @Override public LatLng getLatLng() { return latLng ? ll : null; }
            @Override public List<Type> getTypes() { return types ? t : null; }
            @Override public String toString() { return "Place{name=" + getName() + ", address=" + getAddress() + ", latLng=" + getLatLng() + ", types=" + getTypes() + "}"; }
        };
    }
}

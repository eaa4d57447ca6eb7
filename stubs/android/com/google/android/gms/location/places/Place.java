// Stand-in for the old Places API's Place (play-services-places is not served).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {
    int TYPE_POINT_OF_INTEREST = 34;
    int TYPE_STREET_ADDRESS = 1021;

    CharSequence getName();
    CharSequence getAddress();
    LatLng getLatLng();
    List<Integer> getPlaceTypes();
}

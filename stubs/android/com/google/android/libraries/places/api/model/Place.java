// Stand-in for the Places SDK's Place (the served 6.x lacks these members).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class Place {
    public enum Field { ID, NAME, ADDRESS, TYPES, LAT_LNG }

    public enum Type { POINT_OF_INTEREST, STREET_ADDRESS }

    /** Null when NAME was not asked for; likewise for the others. */
    public abstract String getName();
    public abstract String getAddress();
    public abstract LatLng getLatLng();
    public abstract List<Type> getTypes();
}

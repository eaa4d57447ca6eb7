// Stand-in for the Maps SDK's CameraUpdateFactory (play-services-maps is not in the build).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    /**
     * This works before maps are initialized, unlike the real factory.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }

    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(null, zoom); }
}

// Stand-in for the Maps SDK's OnMapReadyCallback (play-services-maps is not in the build).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Maps SDK's BitmapDescriptor (play-services-maps is not in the build).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}

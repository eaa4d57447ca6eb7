// Stand-in for the Maps SDK's BitmapDescriptorFactory (play-services-maps is not in the build).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.MapsInitializer;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        // The real factory throws NullPointerException here instead.
        if (MapsInitializer.context() == null) throw new IllegalStateException("Maps are not initialized: call MapsInitializer.initialize or create a MapView first");
        MapsInitializer.context().getResources().getResourceName(resourceId); // throws Resources.NotFoundException for an unknown id
        return new BitmapDescriptor(resourceId);
    }
}

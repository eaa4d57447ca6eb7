// Stand-in for the Maps SDK's LatLng (play-services-maps is not in the build; SphericalUtil uses it too).
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps SDK's LatLng, which is Parcelable, this stub cannot be put into a Bundle or an
 * Intent.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0 ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(((LatLng) o).latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(((LatLng) o).longitude);
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}

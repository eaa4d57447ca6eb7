// The host's part (Robolectric): the device's geocoder knows the places a test gives it (none unless set) and answers from them.
package org.welnedor.stub.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoderPlaces {
    private static final List<Address> places = new ArrayList<>();

    /** The places this device's geocoder knows from now on. */
    public static void setPlaces(Address... known) {
        places.clear();
        places.addAll(Arrays.asList(known));
    }

    @Resetter
    public static void reset() { places.clear(); }

    /**
     * Always true, whatever the device, so code paths for a missing geocoder are never taken.
     */
    @Implementation
    protected static boolean isPresent() { return true; }

    /** The known places within 200 m of the point, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> near = new ArrayList<>();
        float[] d = new float[1];
        for (Address a : places) {
            Location.distanceBetween(lat, lng, a.getLatitude(), a.getLongitude(), d);
            if (d[0] <= 200) near.add(a);
        }
        near.sort((a, b) -> Float.compare(dist(lat, lng, a), dist(lat, lng, b)));
        return near.subList(0, Math.min(max, near.size()));
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        // The listener is called at once on the calling thread, and onError is never used.
        listener.onGeocode(getFromLocation(lat, lng, max));
    }

    /** The known places whose name or address lines contain the text. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        String q = name.trim().toLowerCase(Locale.ROOT);
        for (Address a : places) {
            StringBuilder text = new StringBuilder(String.valueOf(a.getFeatureName()));
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) text.append(' ').append(a.getAddressLine(i));
            if (!q.isEmpty() && text.toString().toLowerCase(Locale.ROOT).contains(q) && found.size() < max) found.add(a);
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(name, max));
    }

    private static float dist(double lat, double lng, Address a) {
        float[] d = new float[1];
        Location.distanceBetween(lat, lng, a.getLatitude(), a.getLongitude(), d);
        return d[0];
    }
}

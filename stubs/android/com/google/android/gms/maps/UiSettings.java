// Stand-in for the Maps SDK's UiSettings (play-services-maps is not in the build): keeps the settings.
package com.google.android.gms.maps;

/**
 * Unlike the Maps SDK's UiSettings, this stub has no is…Enabled getters; the settings can be read
 * only as package fields.
 */
public final class UiSettings {
    boolean zoomControls, zoomGestures = true, tiltGestures = true, scrollGestures = true, compass = true,
            rotateGestures = true, myLocationButton = true, mapToolbar = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
}

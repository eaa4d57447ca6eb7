// Stand-in for the Maps SDK's Marker (play-services-maps is not in the build): kept on the map, never drawn.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final String title;
    private final List<Marker> onMap;
    private final Consumer<Marker> infoWindowBuilder;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker: onMap is the map's live marker list, infoWindowBuilder asks the map's adapter for the window. */
    public Marker(String id, MarkerOptions options, List<Marker> onMap, Consumer<Marker> infoWindowBuilder) {
        this.id = id;
        // Only the title is kept, and the position and icon are dropped.
        this.title = options.title;
        this.onMap = onMap;
        this.infoWindowBuilder = infoWindowBuilder;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public void remove() {
        infoWindowShown = false;
        onMap.remove(this);
    }

    public void showInfoWindow() {
        if (!onMap.contains(this)) return;
        for (Marker m : onMap) m.infoWindowShown = false; // one info window at a time
        infoWindowBuilder.accept(this); // as on a device, the window counts as shown once it is built
        infoWindowShown = true;
    }

    public void hideInfoWindow() { infoWindowShown = false; }

    public boolean isInfoWindowShown() { return infoWindowShown; }
}

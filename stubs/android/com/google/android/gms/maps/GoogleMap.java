// Stand-in for the Google Maps SDK renderer (needs Play services on a device): keeps markers, camera and listeners, draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int markerCount, mapType = MAP_TYPE_NORMAL;
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private CancelableCallback running; // the animation whose onFinish is still to come
    private View infoWindow; // the window the adapter built for the marker shown last

    GoogleMap(Context context) { this.context = context; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + markerCount++, options, markers, this::buildInfoWindow);
        markers.add(m);
        return m;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
        infoWindow = null;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        cancelRunning();
        camera = update.applyTo(camera);
        notifyCamera(null);
    }

    public void animateCamera(CameraUpdate update) { animateCamera(update, null); }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelRunning();
        // The camera jumps to the target at once, so getCameraPosition gives the end position
        // straight after this call, where a real map passes through the animation first.
        camera = update.applyTo(camera);
        running = callback;
        notifyCamera(callback);
    }

    public void setMapType(int type) { mapType = type; }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** As a rendered map does, tells the listeners about a camera move after the frame, then finishes the animation. */
    private void notifyCamera(CancelableCallback callback) {
        final CameraPosition moved = camera;
        main.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
            if (callback != null && running == callback) {
                running = null;
                callback.onFinish();
            }
            if (cameraIdleListener != null && camera == moved) cameraIdleListener.onCameraIdle();
        });
    }

    private void cancelRunning() {
        CancelableCallback c = running;
        running = null;
        if (c != null) c.onCancel();
    }

    /** The host's part (tests): the markers on the map now. */
    public List<Marker> markersForTest() { return new ArrayList<>(markers); }

    /** The host's part (tests): a person taps a marker, then its info window. */
    public void tapInfoWindowForTest(Marker marker) {
        // A false or absent click listener only shows the info window here, while a real map also
        // centres the camera on the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The host's part (tests): the window the info-window adapter built for the marker shown last. */
    public View infoWindowForTest() { return infoWindow; }

    private void buildInfoWindow(Marker marker) {
        // With no adapter, or with both adapter methods returning null, no view is stored, where a
        // real map draws its default window with the marker's title.
        View v = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (v == null && infoWindowAdapter != null) v = infoWindowAdapter.getInfoContents(marker);
        infoWindow = v;
    }
}

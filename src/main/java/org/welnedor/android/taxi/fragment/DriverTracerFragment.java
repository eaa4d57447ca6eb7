/*
 * Shows where a driver is on a map and keeps that position fresh by polling the server. The first
 * position comes from the arguments and is drawn with an instant camera move once the map is
 * ready. onResume starts polling: updateLocation fetches the position, saves it, redraws the pin
 * and animates the camera there. Its onPostLoading queues the next fetch 10 seconds later, but
 * only while isUpdateLocation is true. onPause clears that flag and removes any queued fetch.
 * Fetches from the refresh menu and from the timer also show a toast with the update time, and the
 * MapView's lifecycle calls are passed through by hand.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.PermissionUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

public class DriverTracerFragment extends BaseFragment implements OnMapReadyCallback {

    public static final String TAG = "DriverTracerFragment";
    /**
     * 10 * 1000 = 10000 ms between polls.
     */
    public static final int DELAY_MILLIS_10_SECONDS = 10 * 1000;

    /**
     * The -1 values only last if there are no arguments; argument values replace them in onCreate,
     * and every successful fetch replaces them again.
     */
    double mCurrentLatitude = -1, mCurrentLongitude = -1;

    AQuery aq;

    GoogleMap mGoogleMap;
    MapView mMapView;

    private TaxiApp mTaxiApp;
    private Location mPickup;
    private String mDriverId;
    private Marker mTaxiMarker;

    /**
     * Created when the fragment is constructed and bound to that thread's Looper, so the posted
     * runnable runs there too.
     */
    Handler handler = new Handler();
    /**
     * Each timed poll passes true, so it also shows the update-time toast.
     */
    Runnable getDriverLocationRunnable = new Runnable() {

        @Override
        public void run() {
            updateLocation(true);
        }
    };

    /**
     * True between onResume and onPause. onPostLoading checks it, so a response that arrives after
     * pause does not restart the polling chain.
     */
    private AtomicBoolean isUpdateLocation = new AtomicBoolean(false);

    public static DriverTracerFragment newInstance(double mCurrentLatitude, double mCurrentLongitude, String driverId) {
        DriverTracerFragment fragment = new DriverTracerFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", mCurrentLatitude);
        bundle.putDouble("longitude", mCurrentLongitude);
        bundle.putString("driver_id", driverId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the other factory, plus a pickup location stored under "pickup".
     */
    public static DriverTracerFragment newInstance(Location pick, double mCurrentLatitude, double mCurrentLongitude, String driverId) {
        DriverTracerFragment fragment = new DriverTracerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("pickup", pick);
        bundle.putDouble("latitude", mCurrentLatitude);
        bundle.putDouble("longitude", mCurrentLongitude);
        bundle.putString("driver_id", driverId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.driver_tracer_title);

        mTaxiApp = (TaxiApp) getActivity().getApplication();

        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrentLatitude = bundle.getDouble("latitude");
            mCurrentLongitude = bundle.getDouble("longitude");
            // This is null when the fragment was built by the factory that takes no pickup.
            mPickup = bundle.getParcelable("pickup");
            mDriverId = bundle.getString("driver_id");

        }

        mTaxiApp.trackScreenName("/DriverLocation");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Needed for onPrepareOptionsMenu to run and add the refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.driver_tracer, container, false);
        aq = new AQuery(v);

        // AQuery finds the public method back by its name through reflection, so renaming back
        // breaks the button without any compile error.
        aq.id(R.id.confirm).clicked(this, "back");

        mMapView = (MapView) v.findViewById(R.id.map);
        // MapView needs its host to forward lifecycle calls; this is the onCreate one, and the
        // start, resume, pause and stop ones follow below.
        mMapView.onCreate(savedInstanceState);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onMapReady is called once the map can be used.
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        mGoogleMap = googleMap;

        if (mGoogleMap != null) {
            if (PermissionUtil.hasLocationPermissions(getActivity())) {
                // The my-location layer is turned on only when permission is granted, because
                // enabling it without permission throws a SecurityException.
                mGoogleMap.setMyLocationEnabled(true);
            }

            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // The first display uses the latest coordinates (the arguments' until a location
            // answer comes) and jumps the camera without animation.
            showLocation();

            mMapView.setVisibility(View.VISIBLE);

            UiSettings ui = mGoogleMap.getUiSettings();
            if (ui != null) {
                ui.setZoomControlsEnabled(false);
                ui.setZoomGesturesEnabled(true);
                ui.setTiltGesturesEnabled(true);
                ui.setScrollGesturesEnabled(true);
                ui.setCompassEnabled(true);
                ui.setRotateGesturesEnabled(true);
                ui.setMyLocationButtonEnabled(true);
            }
        }
    }

    /**
     * Removes the old pin and clears the map, adds the driver pin at the saved coordinates, then
     * moves the camera there at zoom 16 at once.
     */
    private void showLocation() {
        LatLng currentLocation = new LatLng(mCurrentLatitude, mCurrentLongitude);

        if (mTaxiMarker != null) {
            mTaxiMarker.remove();
        }

        // clear() removes every marker and overlay, so the driver pin ends up as the only marker.
        mGoogleMap.clear();

        MarkerOptions currentMarker = new MarkerOptions().position(currentLocation);
        currentMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_location));

        mTaxiMarker = mGoogleMap.addMarker(currentMarker);

        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));

    }

    private void animateToLocation() {
        // Before onMapReady there is no map yet; onMapReady then shows the latest position.
        if (mGoogleMap == null) {
            return;
        }
        // Unlike showLocation, this animates the camera and then draws the pin.
        LatLng currentLocation = new LatLng(mCurrentLatitude, mCurrentLongitude);
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));

        if (mTaxiMarker != null) {
            mTaxiMarker.remove();
        }

        mGoogleMap.clear();

        MarkerOptions markerOption = new MarkerOptions().position(currentLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_location));
        mTaxiMarker = mGoogleMap.addMarker(markerOption);
        mTaxiMarker.showInfoWindow();
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        // Stops polling before the fragment pauses, so no queued fetch fires while it is not
        // visible.
        stopUpdateLocation();
        super.onPause();

    }

    @Override
    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
        // Sets the polling flag and fetches at once without a toast; later fetches continue
        // through the timer.
        startUpdateLocation();
        super.onResume();
    }

    @Override
    public void onStart() {
        if (mMapView != null) {
            mMapView.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mMapView != null) {
            mMapView.onStop();
        }
        super.onStop();
    }

    /**
     * Pops the top entry off the activity's fragment back stack.
     */
    public void back() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuUtil.addRefresh(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh makes an immediate fetch with a toast. The method still returns the superclass
        // result for every item.
        if (item.getItemId() == R.id.refresh) {
            updateLocation(true);
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateLocation(final boolean showToast) {
        Log.d(TAG, "click updateLocation");
        // Removes any queued poll first, so a manual refresh does not start a second polling
        // chain; the next poll is queued after this response.
        clearScheduleUpdate();
        String url = "https://ride-service.example/api/v4/driver/" + this.mDriverId + "/location";

        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                Log.d(TAG, "status: " + status + ", returned: " + json);
                // If the fragment has been detached when the response comes back, the map and
                // strings are left alone.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // Latitude is written before longitude is read, so a reply that has "lat" but
                    // no "lng" changes only the latitude before the exception.
                    mCurrentLatitude = json.getDouble("lat");
                    mCurrentLongitude = json.getDouble("lng");

                    // show the location
                    animateToLocation();

                    if (showToast) {
                        // optLong gives 0 when "time" is missing, and that 0 is formatted like any
                        // other value.
                        long time = json.optLong("time");

                        String message = getString(R.string.task_driver_distance_hint) + " " + TimeDateFormat.getUpdateTime(getActivity(), time);
                        Context context = aq.getContext();
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostLoading() {
                if (isUpdateLocation.get()) {
                    scheduleUpdate();
                }

            }

        });

    }

    /**
     * Queues one run of the runnable 10 seconds from now.
     */
    public void scheduleUpdate() {
        handler.postDelayed(getDriverLocationRunnable, DELAY_MILLIS_10_SECONDS);
    }

    public void clearScheduleUpdate() {
        handler.removeCallbacks(getDriverLocationRunnable);
    }

    public void startUpdateLocation() {
        isUpdateLocation.set(true);
        updateLocation(false);
    }

    /**
     * Clears the flag before removing the callbacks, so a request still in flight will not queue a
     * new poll when it finishes.
     */
    public void stopUpdateLocation() {
        isUpdateLocation.set(false);
        clearScheduleUpdate();
    }
}

/*
 * Lets a user pick a booking location on a map, either by panning the map or by choosing a place
 * from the Places autocomplete overlay, and passes the chosen address and coordinates to the host
 * activity or to a favourite-location dialog. Factory arguments can seed coordinates, an address
 * and a type. A Google API client, connected in onStart and released in onStop, centres the camera
 * through getLocation. Camera moves trigger reverse geocoding unless isCameraAnimating marks the
 * move as programmatic or mUserManualInputAddress says the address was given. isReadyToConfirm
 * gates confirm, and getAddressLine builds the final text from mPlace or mCurrentAddress.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import hugo.weaving.DebugLog;

import java.util.List;

import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;
import org.welnedor.android.taxi.util.GetAddressTask;
import org.welnedor.android.taxi.util.GetLocationTask;
import org.welnedor.util.LocationUtils;

/**
 * Implements LocationListener only to log fixes, and AddToFavLocationCallback so booking or
 * navigation resumes after the favourite dialog closes.
 */
public class BookingLocationPickerFragment extends BaseFragment implements LocationListener,
        AddToFavLocationCallback {

    public static final String TAG = BookingLocationPickerFragment.class.getSimpleName();
    /**
     * High-accuracy request with a 5000 ms interval and 16 ms fastest interval, used only when no
     * last location exists; mLocationListener unregisters after its first fix, so in practice it
     * yields one update.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000L)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Zero means unset: isPreviousLocationAvailable needs both values nonzero, so a point with
     * latitude or longitude exactly 0 counts as unknown.
     */
    double mCurrentLatitude = 0, mCurrentLongitude = 0;
    String mCurrentAddress;
    /**
     * Passed unchanged to setBookingAddress; stays 0 unless the four-argument factory supplied it.
     */
    int mAddressType;
    /**
     * In pick-favourite mode the favourite checkbox is hidden, confirm always opens the favourite
     * dialog, and finishing that dialog pops back instead of booking.
     */
    private boolean isPickFavAddr;
    private boolean isReadyToConfirm;
    private String fav_name;
    /**
     * Second address line shown under a non-street place name; null whenever that line is hidden.
     */
    private String mCanonicalAddress;

    AQuery aq;

    MapView mMapView;
    GoogleMap mGoogleMap;
    private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
    private GoogleApiClient mGoogleApiClient;
    private InputMethodManager inputManager;

    private Place mPlace;
    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;

    /**
     * Zoom level used for every camera move in this class.
     */
    private int currentMapLevel = 19;

    private TaxiApp mTaxiApp;

    public static BookingLocationPickerFragment newInstance(double latitude, double longitude) {
        BookingLocationPickerFragment fragment = new BookingLocationPickerFragment();

        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        fragment.setArguments(args);
        return fragment;
    }

    public static BookingLocationPickerFragment newInstance(double latitude, double longitude, String address) {
        BookingLocationPickerFragment fragment = new BookingLocationPickerFragment();

        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putString("address", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty defaultLocation is not stored, so onCreate leaves mCurrentAddress unset and
     * mUserManualInputAddress false.
     */
    public static BookingLocationPickerFragment newInstance(double latitude, double longitude,
                                                            String defaultLocation, int type) {
        BookingLocationPickerFragment fragment = new BookingLocationPickerFragment();

        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        if (!TextUtils.isEmpty(defaultLocation)) {
            args.putString("location", defaultLocation);
        }
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries no coordinates, so getLocation centres on the device's last known location or waits
     * for an update.
     */
    public static BookingLocationPickerFragment newInstancePickFav() {
        BookingLocationPickerFragment fragment = new BookingLocationPickerFragment();

        Bundle args = new Bundle();
        args.putBoolean("isPickFavAddr", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.location_picker_title);
        mTaxiApp = (TaxiApp) getActivity().getApplication();

        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle args = getArguments();
        if (args != null) {
            // Coordinates and the address are read only when a type key is present.
            if (args.containsKey("type")) {
                mCurrentLatitude = args.getDouble("latitude");
                mCurrentLongitude = args.getDouble("longitude");
                if (args.containsKey("location")) {
                    mCurrentAddress = args.getString("location");
                    // Keeps the first user-driven camera change from reverse-geocoding over this
                    // supplied address.
                    mUserManualInputAddress = true;
                }
                mAddressType = args.getInt("type");
            }
            isPickFavAddr = args.getBoolean("isPickFavAddr", false);
        }
        // onConnected runs getLocation only after the host activity's Play services check passes.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (isServicesConnected()) {
                            getLocation();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .build();

        mTaxiApp.trackScreenName("/Location");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.booking_location_picker, container, false);
        return view;
    }

    /**
     * Needs aq, so it can only be called after onViewCreated; the flag is what confirm() checks,
     * and the colour signals it.
     */
    public void setIsReadyToConfirm(boolean isReadyToConfirm) {
        this.isReadyToConfirm = isReadyToConfirm;
        aq.id(R.id.confirm).textColorId(isReadyToConfirm ? R.color.text_color_gray : R.color.text_color_gray_disable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq = new AQuery(view);
        // AQuery looks the handler up by method name, so confirm and openAutocompleteActivity must
        // stay public under these names.
        aq.id(R.id.confirm).clicked(this, "confirm");
        aq.id(R.id.edit_place).clicked(this, "openAutocompleteActivity");
        aq.id(R.id.icon_search).clicked(this, "openAutocompleteActivity");
        if (isPickFavAddr) {
            aq.id(R.id.chk_add_favorite_location).gone();
        }

        // Confirm starts disabled; updateAddress shows a seeded address and ignores a null or
        // empty one.
        setIsReadyToConfirm(false);
        updateAddress(mCurrentAddress);

        // The MapView gets its lifecycle calls forwarded here and in onResume, onPause and
        // onDestroyView.
        mMapView = (MapView) view.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);

        MapsInitializer.initialize(getActivity());

        // When no map is returned, none of the map settings or the camera listener are applied.
        mGoogleMap = mMapView.getMap();
        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Top padding equal to the search bar's height keeps the camera target, which is the
            // picked point, below that bar.
            int topOffset = getResources().getDimensionPixelSize(R.dimen.booking_location_picker_edit_place_height);
            mGoogleMap.setPadding(0, topOffset, 0, 0);
            mGoogleMap.setOnCameraChangeListener(mOnCameraChangeListener);

            UiSettings uiSettings = mGoogleMap.getUiSettings();
            if (uiSettings != null) {
                uiSettings.setZoomControlsEnabled(true);
                uiSettings.setZoomGesturesEnabled(true);
                uiSettings.setTiltGesturesEnabled(false);
                uiSettings.setScrollGesturesEnabled(true);
                uiSettings.setCompassEnabled(true);
                uiSettings.setRotateGesturesEnabled(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // Connecting here leads to onConnected, which centres the camera.
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Updates are removed only while connected, and before disconnecting.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            }
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, LocationUtils.getLatLng(location));
    }

    public void confirm() {
        if (isReadyToConfirm) {
            // The favorite dialog is shown in pick-favorite mode or when the box is checked.
            // Otherwise the address goes straight to the host activity.
            if (isPickFavAddr || aq.id(R.id.chk_add_favorite_location).getCheckBox().isChecked()) {
                showAddToFavLocationDialog();
            } else {
                setAddressData();
            }
        }
    }

    /**
     * Requires the host to be a MainActivity; sends the type, the composed address line, the
     * coordinates and the literal source "google".
     */
    private void setAddressData() {
        ((MainActivity) getActivity()).setBookingAddress(mAddressType, getAddressLine(),
                mCurrentLatitude, mCurrentLongitude, "google");
    }

    @NonNull
    public String getAddressLine() {
        // With no place, returns mCurrentAddress; for a street-address place, its full address;
        // otherwise the name, a full-width comma and the canonical line, e.g. "Station" and "1
        // Main Rd" give "Station，1 Main Rd".
        return mPlace == null ? mCurrentAddress
                : mPlace.getPlaceTypes().contains(Place.TYPE_STREET_ADDRESS) ? mPlace.getAddress().toString()
                : mPlace.getName().toString() + "，" + mCanonicalAddress;
    }

    private boolean isPreviousLocationAvailable() {
        return (mCurrentLatitude != 0 && mCurrentLongitude != 0);
    }

    /**
     * Prefers seeded or geocoded coordinates, then the last known device location, and otherwise
     * subscribes for one update.
     */
    private void getLocation() {
        if (isPreviousLocationAvailable()) {
            // We were told where to put the marker
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLatitude, mCurrentLongitude),
                    currentMapLevel));
        } else {
            // Get last known recent location.
            Location location = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
            // Note that this can be null if the last location is unavailable.
            if (location != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        location.getLatitude(), location.getLongitude()), currentMapLevel));
                Log.d(TAG, LocationUtils.getLatLng(location));
            } else {
                // Otherwise wait for a location update
                fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, REQUEST, mLocationListener);
            }
        }
    }

    private void getAddress(double latitude, double longitude) {
        // Reverse geocoding runs asynchronously; the result arrives in
        // LocationChooserGetAddressTask.onPostExecute.
        new LocationChooserGetAddressTask(getActivity()).execute(latitude, longitude);
    }

    private void getCanonicalAddress(double latitude, double longitude) {
        new GetCanonicalAddressTask(getActivity()).execute(latitude, longitude);
    }

    private boolean isServicesConnected() {
        // Check that Google Play services is available
        return ((BaseActivity) getActivity()).checkPlayServices();
    }

    /**
     * Set when the address came from arguments or typed input; the next user-driven camera change
     * reads it once and clears it.
     */
    private boolean mUserManualInputAddress = false;

    /**
     * An empty address is ignored, so the previous text stays; a real one also hides the canonical
     * line.
     */
    private void updateAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            mCurrentAddress = address;
            aq.id(R.id.name).text(mCurrentAddress).animate(R.anim.abc_fade_in);
            setCanonicalAddress(null);
        }
    }

    private void setCanonicalAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            mCanonicalAddress = address;
            aq.id(R.id.address).text(address).visible();
        } else {
            mCanonicalAddress = null;
            aq.id(R.id.address).gone();
        }
    }

    /**
     * Toggles the soft keyboard if an input method is active; otherwise asks the window to show it.
     */
    private void requestSoftKeyboard() {
        if (inputManager.isActive()) {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        } else {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Forward-geocodes the inherited inputLocation text, showing a dialog from construction until
     * the result arrives.
     */
    public class GetUserInputAddressLocationTask extends GetLocationTask {
        public GetUserInputAddressLocationTask(Context context) {
            super(context);
            showReceivingDialog();
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);
            dismissReceivingDialog();
            // A null list means the lookup failed and an empty list means no match; each shows its
            // own toast.
            if (addresses != null) {
                if (addresses.size() > 0) {
                    mUserManualInputAddress = true;
                    Address address = addresses.get(0);
                    mCurrentLatitude = address.getLatitude();
                    mCurrentLongitude = address.getLongitude();
                    updateAddress(inputLocation);
                    // The coordinates are now nonzero, so getLocation moves the camera there, and
                    // the resulting camera change only enables confirm because
                    // mUserManualInputAddress is set.
                    getLocation();
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_such_location, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_getting_location, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openAutocompleteActivity() {
        try {
            // The autocomplete activity requires Google Play Services to be available. The intent
            // builder checks this and throws an exception if it is not the case.
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(getActivity());

            // The overlay's result comes back to onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date. Prompt
            // the user to correct the issue.
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                    e.getConnectionStatusCode(), 0 /* requestCode */).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            Log.e(TAG, message);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                mPlace = PlaceAutocomplete.getPlace(getActivity(), data);
                Log.i(TAG, "Place Selected: " + mPlace.getName());
                Log.i(TAG, "TYPE_STREET_ADDRESS: " + mPlace.getPlaceTypes().contains(Place.TYPE_STREET_ADDRESS));
                Log.i(TAG, mPlace.toString());
                final LatLng latLng = mPlace.getLatLng();
                // Confirm stays disabled and place info hidden until the camera reaches the place
                // and, for non-street places, the canonical address has arrived.
                setIsReadyToConfirm(false);
                aq.id(R.id.place_info).invisible();
                // Street addresses show their full address and need no canonical line; the
                // progress bar runs until the animation ends.
                if (mPlace.getPlaceTypes().contains(Place.TYPE_STREET_ADDRESS)) {
                    aq.id(R.id.name).text(mPlace.getAddress());
                    setCanonicalAddress(null);
                    aq.id(R.id.progressBar).visible();
                } else {
                    aq.id(R.id.name).text(mPlace.getName());
                    // Cleared so onFinish can tell whether GetCanonicalAddressTask has returned
                    // yet.
                    mCanonicalAddress = null;
                    getCanonicalAddress(latLng.latitude, latLng.longitude);
                }
                // Makes the next camera change skip reverse geocoding, so the selected place is
                // not replaced, and makes GetCanonicalAddressTask defer enabling confirm.
                isCameraAnimating = true;
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, currentMapLevel),
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                // Coordinates are committed only when the animation completes, not
                                // when it starts.
                                mCurrentLatitude = latLng.latitude;
                                mCurrentLongitude = latLng.longitude;
                                if (mPlace.getPlaceTypes().contains(Place.TYPE_STREET_ADDRESS)) {
                                    aq.id(R.id.progressBar).gone();
                                    aq.id(R.id.place_info).visible().animate(R.anim.abc_fade_in);
                                    setIsReadyToConfirm(true);
                                } else if (mCanonicalAddress != null) {
                                    aq.id(R.id.progressBar).gone();
                                    aq.id(R.id.place_info).visible().animate(R.anim.abc_fade_in);
                                    setIsReadyToConfirm(true);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Clears the flag so the next camera change is handled as
                                // user-driven.
                                isCameraAnimating = false;
                            }
                        });
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // Errors are only logged; a cancelled picker changes nothing.
                Status status = PlaceAutocomplete.getStatus(getActivity(), data);
                Log.e(TAG, "Error: Status = " + status.toString());
            }
        }
    }

    private final GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        @DebugLog
        public void onCameraChange(CameraPosition cameraPosition) {
            // Consumes the single change caused by the programmatic animation.
            if (isCameraAnimating) {
                isCameraAnimating = false;
            } else {
                if (isServicesConnected()) {
                    // A supplied or typed address is kept, and the user can confirm it as is.
                    if (mUserManualInputAddress) {
                        setIsReadyToConfirm(true);
                    } else {
                        // Otherwise the new camera target becomes the picked point, any
                        // autocomplete place and canonical line are dropped, and the address is
                        // looked up again.
                        mCurrentLatitude = cameraPosition.target.latitude;
                        mCurrentLongitude = cameraPosition.target.longitude;
                        mPlace = null;
                        aq.id(R.id.place_info).invisible();
                        setCanonicalAddress(null);
                        getAddress(mCurrentLatitude, mCurrentLongitude);
                    }
                }
                // Cleared after every user-driven change, including when the services check fails,
                // so the manual address survives only one move.
                mUserManualInputAddress = false;
            }
        }
    };

    private boolean isCameraAnimating = false;

    /**
     * Moves the camera to the first fix and then unregisters itself.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    location.getLatitude(), location.getLongitude()), currentMapLevel));
            fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
    };

    /**
     * Reverse-geocodes the camera target; progress shows and confirm stays disabled while it runs.
     */
    private class LocationChooserGetAddressTask extends GetAddressTask {

        public LocationChooserGetAddressTask(Context context) {
            super(context, 5);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            aq.id(R.id.progressBar).visible();
            setIsReadyToConfirm(false);
        }

        @Override
        protected void onPostExecute(String address) {
            aq.id(R.id.progressBar).gone();
            aq.id(R.id.place_info).visible().animate(R.anim.abc_fade_in);
            // No address, or the task's not-found or error code, leaves confirm disabled.
            setIsReadyToConfirm(!TextUtils.isEmpty(address) && !address.equals(ERROR_ADDRESS_NOTFOUND)
                    && !address.equals(ERROR_EXCEPTION));
            updateAddress(address);
        }
    }

    /**
     * Fetches the second line for a non-street autocomplete place.
     */
    private class GetCanonicalAddressTask extends GetAddressTask {

        public GetCanonicalAddressTask(Context context) {
            super(context, 5);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            aq.id(R.id.progressBar).visible();
            setIsReadyToConfirm(false);
        }

        @Override
        protected void onPostExecute(String address) {
            // While the animation is still running, the progress bar stays and onFinish does the
            // enabling once it sees mCanonicalAddress.
            if (!isCameraAnimating) {
                aq.id(R.id.progressBar).gone();
                aq.id(R.id.place_info).visible().animate(R.anim.abc_fade_in);
                setIsReadyToConfirm(true);
            }
            // Stored even while animating so onFinish can find it; an empty result leaves it null
            // and the line hidden.
            setCanonicalAddress(address);
        }
    }

    /**
     * Requires the host to be a PassengerActivity; this fragment is passed as the callback that
     * runs when the dialog finishes.
     */
    public void showAddToFavLocationDialog() {
        ((PassengerActivity) getActivity()).showAddToFavLocationDialog(getAddressLine(), mCurrentLatitude, mCurrentLongitude, null, this);
    }

    @Override
    public void onAddToFavLocationFinished() {
        // Pick-favourite mode returns to the previous screen; otherwise the address continues to
        // the booking.
        if (isPickFavAddr) {
            getActivity().onBackPressed();
        } else {
            setAddressData();
        }
    }
}

/*
 * Lets the user choose a pickup or destination address by panning an osmdroid map. Each debounced
 * scroll reads the map centre, reverse-geocodes it in a background task, shows the result and
 * enables the confirm button. The start position comes from the fragment arguments; when either
 * coordinate is zero, a GoogleApiClient connection to the fused location provider supplies the
 * last known location or a single fresh fix. Confirming either hands the centre coordinates and
 * address to MainActivity.setBookingAddress or first opens the add-to-favourite dialog, whose
 * callback finishes the flow.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;
import org.welnedor.android.taxi.util.GetAddressDataTask;
import org.welnedor.android.taxi.util.TileSource;
import org.welnedor.util.LocationUtils;

/**
 * Location Picker
 */
public class BookingLocationPickerOSMFragment extends BaseFragment
    implements LocationListener, AddToFavLocationCallback {

  public static final String TAG = BookingLocationPickerOSMFragment.class.getSimpleName();

  /**
   * Bound to the inflated view in onCreateView, so setIsReadyToConfirm and every other method that
   * touches views must run after that.
   */
  AQuery aq;

  // Current location during android location service is off
  double mCurrentLatitude = 0;
  /**
   * Zero in either coordinate means no previous location (see isPreviousLocationAvailable); a
   * point such as lat 0, lon 10 is treated as unknown.
   */
  double mCurrentLongitude = 0;

  // Current address
  String mCurrentAddress;

  // Address type
  int mAddressType;

  // Ready to confirm the address
  private boolean isReadyToConfirm;

  private TaxiApp mTaxiApp;

  // GoogleAPIClient
  private GoogleApiClient mGoogleApiClient;
  /**
   * Used both for getLastLocation and for the one-shot update request through mLocationListener.
   */
  private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;

  // Location Request
  private static final LocationRequest REQUEST = LocationRequest.create()
      .setInterval(5000)         // 5 seconds
      .setFastestInterval(16)    // 16ms = 60fps
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

  // Map View Mode
  private static final int MODE_DISPLAY_ADDRESS = 0;
  private static final int MODE_DISPLAY_DRIVER = 1;
  private static final int MODE_CHOOSE_LOCATION = 2;
  /**
   * Starts in choose mode, and onCreate builds the location client only in this mode.
   */
  int mMapMode = MODE_CHOOSE_LOCATION;

  // Pick location from favorite address screen
  private boolean isPickFavAddr;

  // Mark as Fav location
  private String fav_name;

  /*
   * Set whether ready to submit the address
   */
  public void setIsReadyToConfirm(boolean isReady) {
    // The flag is stored before the recolour so confirm() and the button colour agree.
    this.isReadyToConfirm = isReady;
    aq.id(R.id.confirm)
        .textColorId(isReadyToConfirm ? R.color.text_color_gray : R.color.text_color_gray_disable);
  }

  // Responsible for getLastLocation
  private final LocationListener mLocationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      // One-shot handler: the first fix moves the map without animation, then the listener
      // unregisters itself so later fixes do not pull the map away from where the user panned.
      moveMapViewToLocation(location.getLatitude(), location.getLongitude());
      fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
    }
  };

  /**
   * Create Location Picker
   *
   * @param type           Pickup or Destination
   */
  public static BookingLocationPickerOSMFragment newInstance(double latitude, double longitude,
                                                             String currentAddress, int type) {
    // Keys written here are read back in onCreate.
    BookingLocationPickerOSMFragment instance = new BookingLocationPickerOSMFragment();
    Bundle bundle = new Bundle();
    bundle.putDouble("latitude", latitude);
    bundle.putDouble("longitude", longitude);
    if (!TextUtils.isEmpty(currentAddress)) {
      bundle.putString("location", currentAddress);
    }
    bundle.putInt("type", type);
    instance.setArguments(bundle);
    return instance;
  }

  /**
   * Create Location Picker from favorite address
   */
  public static BookingLocationPickerOSMFragment newInstancePickFav() {
    // Only the favourite flag is set, so onCreate reads latitude and longitude as 0.0 and the map
    // is positioned from the device location instead.
    BookingLocationPickerOSMFragment instance = new BookingLocationPickerOSMFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("isPickFavAddr", true);
    instance.setArguments(bundle);
    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.pickup_location_title);

    mTaxiApp = (TaxiApp) getActivity().getApplication();

    // Get parameters
    Bundle bundle = getArguments();
    // Bundle.getDouble returns 0.0 for a missing key, which isPreviousLocationAvailable reads as
    // no location.
    mCurrentLatitude = bundle.getDouble("latitude");
    mCurrentLongitude = bundle.getDouble("longitude");
    mAddressType = bundle.getInt("type");
    isPickFavAddr = bundle.getBoolean("isPickFavAddr", false);

    // The client is only built here; onStart connects it and onStop disconnects it on every
    // start/stop cycle.
    if(mMapMode == MODE_CHOOSE_LOCATION) {
      // Build GoogleApiClient
      mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
              .addApi(LocationServices.API)
              .addConnectionCallbacks(
                      new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                          Log.d(TAG, "@isServicesConnected()");
                          // The map is moved only when BaseActivity.checkPlayServices reports Play
                          // Services as usable.
                          if (isServicesConnected()) {
                            getLocation();
                          }
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {

                        }
                      }
              )
              .addOnConnectionFailedListener(
                      new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {

                        }
                      }
              )
              .build();
    }
    // Lets the first scroll event leave the pick hint visible; later scrolls fade it out.
    isInitMove = true;
    mTaxiApp.trackScreenName("/Location");
  }

  @Override
  public void onStart() {
    super.onStart();
    // Without coordinates from the arguments, the activity is asked to connect Play Services as
    // well.
    if (!isPreviousLocationAvailable()) {
      ((MainActivity) getActivity()).connectPlayService();
    }
    if (mGoogleApiClient != null) {
      mGoogleApiClient.connect();
    }
  }

  @Override
  public void onStop() {
    if (mGoogleApiClient != null) {
      if (mGoogleApiClient.isConnected()) {
        // Pending one-shot updates are removed only while connected, before the disconnect.
        fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
      }
      mGoogleApiClient.disconnect();
    }
    super.onStop();
  }

  private MapView map;

  boolean isInitMove;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.booking_location_picker_osm, container, false);
    aq = new AQuery(view);
    // AQuery finds these handlers by method name through reflection, so confirm and
    // moveToMyLocation must stay public and take no arguments.
    aq.id(R.id.confirm).clicked(this, "confirm");
    aq.id(R.id.btn_my_location).clicked(this, "moveToMyLocation");

    // In favourite mode confirm always opens the favourite dialog, so the checkbox would have no
    // effect.
    if (isPickFavAddr) {
      aq.id(R.id.chk_add_favorite_location).gone();
    }

    map = view.findViewById(R.id.map);
    map.setVisibility(View.VISIBLE);
    TileSource.initTileSource(map,getContext());
    map.setMultiTouchControls(true);

    IMapController mapController = map.getController();
    mapController.setZoom(18);
    GeoPoint startPoint = new GeoPoint(mCurrentLatitude, mCurrentLongitude);
    mapController.setCenter(startPoint);
    // isInitMove is false here only when the view is recreated after a scroll has already
    // happened, so the hint is not shown again.
    if(!isInitMove)
      aq.id(R.id.text_pick_hint).gone();

    map.setMapListener(new DelayedMapListener(new MapAdapter() {
      @Override
      public boolean onScroll(ScrollEvent event) {
        Log.d(TAG, "onScroll:"+event.toString());
        // The first event only clears the flag. Later events fade the hint out if it is still
        // visible. Every event stores the new centre and starts a new address lookup, so several
        // lookups can overlap.
        if (isInitMove) {
          isInitMove = false;
        } else if(aq.id(R.id.text_pick_hint).getView().getVisibility() == View.VISIBLE){
          aq.id(R.id.text_pick_hint).animate(android.R.anim.fade_out).gone();
        }
        mCurrentLatitude = map.getMapCenter().getLatitude();
        mCurrentLongitude = map.getMapCenter().getLongitude();
        getAddress(mCurrentLatitude, mCurrentLongitude);
        return super.onScroll(event);
      }
    }));
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Confirm stays disabled until a lookup returns a non-empty address.
    setIsReadyToConfirm(false);
    // On first creation mCurrentAddress is null and nothing is shown; after view recreation this
    // restores the last address text.
    updateAddress(mCurrentAddress);
  }

  /**
   * Move the map to the current location.
   * <p>
   * If the current location is not available previously it will be acquired.
   */
  public void moveToMyLocation() {
    // Does nothing at all while the client is absent or not yet connected.
    if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
      return;
    }

    Location currentLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
    if (currentLocation != null) {
      moveMapViewToLocationWithAnimation(currentLocation.getLatitude(), currentLocation.getLongitude());
      Log.d(TAG, LocationUtils.getLatLng(currentLocation));
    } else {
      // With no cached location, the one-shot listener later moves the map without animation.
      fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, REQUEST, mLocationListener);
    }
  }

  /*
   * Move map view to the current location
   */
  private void moveMapViewToCurrent() {
    // Re-centres on the stored coordinates, unlike the two methods below, which first overwrite
    // them.
    IMapController mapController = map.getController();
    mapController.setZoom(18);
    GeoPoint startPoint = new GeoPoint(mCurrentLatitude, mCurrentLongitude);
    mapController.setCenter(startPoint);
  }

  /**
   * Move map view to the specified location
   */
  private void moveMapViewToLocation(double latitude, double longitude) {
    // Stored before moving so the coordinates are set even before the scroll listener reports the
    // new centre.
    mCurrentLatitude = latitude;
    mCurrentLongitude = longitude;
    IMapController mapController = map.getController();
    mapController.setZoom(18);
    GeoPoint startPoint = new GeoPoint(latitude, longitude);
    mapController.setCenter(startPoint);
  }

  /**
   * Move map view to the specified location with default animation
   */
  private void moveMapViewToLocationWithAnimation(double latitude, double longitude) {
    mCurrentLatitude = latitude;
    mCurrentLongitude = longitude;
    IMapController mapController = map.getController();
    mapController.setZoom(18);
    GeoPoint startPoint = new GeoPoint(latitude, longitude);
    // animateTo pans smoothly, whereas setCenter jumps.
    mapController.animateTo(startPoint);
  }

  /*
   * Location Update Callback
   */
  @Override
  public void onLocationChanged(Location location) {
    // Only logs; the fused updates requested in this fragment go to mLocationListener, not here.
    Log.d(TAG, LocationUtils.getLatLng(location));
  }

  /*
   * On confirm booking address
   */
  public void confirm() {
    // Taps are ignored while a lookup runs or after one failed or returned an empty address.
    if (!isReadyToConfirm) {
      return;
    }
    // Remember favorite address
    if (isPickFavAddr || aq.id(R.id.chk_add_favorite_location).getCheckBox().isChecked()) {
      showAddToFavLocationDialog();
    } else {
      setAddressData();
    }
  }

  /**
   * Callback to set new booking address
   */
  private void setAddressData() {
    ((MainActivity) getActivity()).setBookingAddress(mAddressType, mCurrentAddress, mCurrentLatitude, mCurrentLongitude, "map-auto");
  }

  /**
   * Previous location is set
   */
  private boolean isPreviousLocationAvailable() {
    // Both coordinates must be non-zero; a stored point on the equator or the prime meridian
    // counts as unavailable.
    return (mCurrentLatitude != 0 && mCurrentLongitude != 0);
  }

  /**
   * Get current location
   */
  private void getLocation() {
    Log.d(TAG, "@getLocation " + "isPreviousLocationAvailable:" + isPreviousLocationAvailable() + mCurrentLatitude + " " + mCurrentLongitude);
    // Order of preference: coordinates from the arguments, then the provider's last known
    // location, then a single update request.
    if (isPreviousLocationAvailable()) {

      // Move the map to the location
      moveMapViewToCurrent();

    } else {

      Location currentLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);

      if (currentLocation != null) {

        moveMapViewToLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
        Log.d(TAG, LocationUtils.getLatLng(currentLocation));

      } else {

        // Did not get last location
        fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, REQUEST, mLocationListener);
      }
    }
  }

  /**
   * Get address data
   */
  private void getAddress(double latitude, double longitude) {
    // A new task is created per call because an AsyncTask-style task can be executed only once.
    new LocationChooserGetAddressTask(getActivity()).execute(latitude, longitude);
  }

  /**
   * Update address view
   */
  private void updateAddress(String address) {
    // Null or empty input is ignored, so the previous text and mCurrentAddress stay unchanged.
    if (!TextUtils.isEmpty(address)) {
      this.mCurrentAddress = address;
      aq.id(R.id.name).text(mCurrentAddress).animate(R.anim.abc_fade_in);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Check whether google play services is available
   *
   * @return true: available
   */
  private boolean isServicesConnected() {
    // Assumes the host activity is a BaseActivity; any other host throws ClassCastException.
    return ((BaseActivity) getActivity()).checkPlayServices();
  }

  /**
   * Get address from the latitude and longitude of the map view center
   */
  private class LocationChooserGetAddressTask extends GetAddressDataTask {

    public LocationChooserGetAddressTask(Context paramContext) {
      super(paramContext);
    }

    @Override
    protected void onPreExecute() {
      // Progress replaces the address text and confirm is disabled for the duration of the lookup.
      super.onPreExecute();
      aq.id(R.id.progressBar).visible();
      aq.id(R.id.name).invisible();
      setIsReadyToConfirm(false);
    }

    @Override
    protected void onPostExecute(String jString) {
      aq.id(R.id.progressBar).gone();
      aq.id(R.id.name).visible();
      // On error the message is shown in the address field and stored as mCurrentAddress, but
      // confirm stays disabled.
      if (error != null) {
        setIsReadyToConfirm(false);
        updateAddress(error.getMessage());
      } else {
        JSONObject result = null;
        try {
          result = new JSONObject(jString);
          // Set detail_address as primary
          String address = result.optString("detail_address");
          updateAddress(address);
          setIsReadyToConfirm(!TextUtils.isEmpty(address));
        } catch (JSONException e) {
          // A reply that is not JSON is shown as the address as it stands; any non-empty reply,
          // for example a plain street name, enables confirm.
          updateAddress(jString);
          setIsReadyToConfirm(!TextUtils.isEmpty(jString));
        }
      }
    }
  }

  @Override
  public void onAddToFavLocationFinished() {
    // In favourite mode the dialog's result ends the screen; otherwise the booking address is set
    // now.
    if (isPickFavAddr) {
      getActivity().onBackPressed();
    } else {
      setAddressData();
    }
  }

  /**
   * Passes the current centre and address, a null fourth argument, and this fragment as the
   * completion callback.
   */
  public void showAddToFavLocationDialog() {
    ((MainActivity) getActivity()).showAddToFavLocationDialog(mCurrentAddress, mCurrentLatitude, mCurrentLongitude, null, this);
  }
}

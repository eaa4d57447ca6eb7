/*
 * A map-based picker where the user pans a Google map to choose a pickup or favourite-address
 * location. The map centre is turned into an area name, shown on screen and passed on when the
 * user confirms. onCreate reads the starting coordinates and mode from the factory arguments. A
 * Play Services location client, connected in onStart and disconnected in onStop, supplies the
 * device position when no start point was given. Each time the camera settles, the idle listener
 * stores the centre and getAddress resolves its area, loading a Geo2Area lookup once and reusing
 * it; the search menu hands Places autocomplete results to the hosting MainActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;
import java.util.List;

import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.util.Geo2AreaUtil;
import org.welnedor.util.LocationUtils;

import timber.log.Timber;

public class BookingLocationPickerAreaFragment extends BaseFragment implements
		LocationListener {
	/**
	 * Entry point for last-known location and update requests; every call on it passes
	 * mGoogleApiClient, which must be connected first.
	 */
	private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;

	public static final String TAG = "BookingLocationPickerAreaFragment";
	private static final int MODE_DISPLAY_ADDRESS = 0;

	private static final int MODE_DISPLAY_DRIVER = 1;

	private static final int MODE_CHOOSE_LOCATION = 2;

	/**
	 * Asks for high-accuracy fixes every 5000 ms, accepting them as often as every 16 ms; it is
	 * used only when no last-known location exists, and mLocationListener removes itself after the
	 * first fix.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private MapView mMapView;

	AQuery aq;

	/**
	 * Current map centre; 0/0 is read as "no known position" by both nearbyConfirmed in onCreate
	 * and isPreviousLocationAvailable.
	 */
	double mCurrentLatitude = 0;

	double mCurrentLongitude = 0;

	int mAddressType;

	/**
	 * Starts at MODE_CHOOSE_LOCATION, and onCreate builds the location client only in that mode.
	 */
	int mMapMode = MODE_CHOOSE_LOCATION;

	/**
	 * Gates confirm(); stays false until the first Geo2Area lookup returns a non-null result.
	 */
	private boolean isReadyToConfirm;

	private GoogleMap mGoogleMap;

	/**
	 * Zoom 18 is used once the nearby position is accepted and for autocomplete results;
	 * currentMapLevel keeps the user's zoom across pauses and animated moves.
	 */
	private float MAP_LEVEL = 18F;
	private float currentMapLevel = 16F;
	private boolean isPickFavAddr;
	/**
	 * True until the first camera idle, which then zooms in if the position is already confirmed.
	 */
	boolean isInitMove;
	private GoogleApiClient mGoogleApiClient;
	private boolean isInitPickHint;
	String mCurrentArea;
	/**
	 * Loaded once by getAddress, then reused for every later area lookup.
	 */
	private Geo2Area geo2Area;
	/**
	 * Keeps the menu from opening a second autocomplete overlay while one is pending;
	 * onActivityResult clears it.
	 */
	private boolean isAutoCompleteShow;
	/**
	 * Controls whether the search menu, confirm bar and my-location button show, or the
	 * nearby-confirm panel instead.
	 */
	private boolean nearbyConfirmed;
	private int REQUEST_PLACE_PICKER_START_ADDRESS = 101;
	private TaxiApp mTaxiApp;
	private float MAP_AREA_LEVEL = 16F;
	public boolean isEditFavAddr;

	/**
	 * The text colour is only a visual cue, since confirm() checks the flag itself; aq must exist,
	 * so onCreateView has to have run.
	 */
	public void setIsReadyToConfirm(boolean isReady) {
		isReadyToConfirm = isReady;
		aq.id(R.id.confirm).textColorId(
				isReady ? R.color.text_color_gray
						: R.color.text_color_gray_disable);
	}

	/**
	 * type comes back unchanged as mAddressType when the user confirms or picks an autocomplete
	 * result.
	 */
	public static BookingLocationPickerAreaFragment newInstance(double latitude,
			double longitude, String address, int type) {
		BookingLocationPickerAreaFragment fragment = new BookingLocationPickerAreaFragment();
		Bundle args = new Bundle();
		args.putDouble("latitude", latitude);
		args.putDouble("longitude", longitude);
		if (!TextUtils.isEmpty(address)) {
			args.putString("location", address);
		}
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * No "type" key is stored, so mAddressType reads as 0 from getInt's default.
	 */
	public static BookingLocationPickerAreaFragment newInstancePickFav(
			double latitude, double longitude, boolean isEditFav) {
		BookingLocationPickerAreaFragment fragment = new BookingLocationPickerAreaFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPickFavAddr", true);
		args.putDouble("latitude", latitude);
		args.putDouble("longitude", longitude);
		args.putBoolean("isEditFavAddr", isEditFav);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTaxiApp = (TaxiApp) getActivity().getApplication();
		Bundle arg = getArguments();
		// getDouble yields 0 for a missing key, which later counts as "no position".
		mCurrentLatitude = arg.getDouble("latitude");
		mCurrentLongitude = arg.getDouble("longitude");
		mAddressType = arg.getInt("type");
		isEditFavAddr = arg.getBoolean("isEditFavAddr", false);
		isPickFavAddr = arg.getBoolean("isPickFavAddr", false);
		if (isPickFavAddr) {
			setTitle(R.string.pick_from_map_and_edit);
		} else {
			setTitle(R.string.pickup_location_title);
		}
		if (mMapMode == MODE_CHOOSE_LOCATION) {
			// onConnected checks Play Services through the host activity before fetching a
			// location; the suspension and failure handlers do nothing, so the map keeps its
			// current centre.
			mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(
							new GoogleApiClient.ConnectionCallbacks() {
								@Override
								public void onConnected(Bundle connectionHint) {
									Log.d(TAG, "@isServicesConnected()");
									if (isServicesConnected()) {
										getLocation();
									}
								}

								@Override
								public void onConnectionSuspended(int cause) {
								}
							})
					.addOnConnectionFailedListener(
							new GoogleApiClient.OnConnectionFailedListener() {
								@Override
								public void onConnectionFailed(
										ConnectionResult result) {
								}
							}).build();
		}

		isInitMove = true;
		isInitPickHint = true;
		setHasOptionsMenu(true);
		isAutoCompleteShow = false;
		// Example: newInstance(0, 0, ...) gives false, so the nearby-confirm panel shows and there
		// is no search menu; latitude 0 with longitude 10 gives true, though
		// isPreviousLocationAvailable still reports false for it.
		if (mCurrentLatitude == 0 && mCurrentLongitude == 0) {
			nearbyConfirmed = false;
		} else {
			nearbyConfirmed = true;
		}
		mTaxiApp.trackScreenName("/Location");
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// nearbyConfirmPositive calls invalidateOptionsMenu, so the search item appears once the
		// user accepts.
		if (nearbyConfirmed) {
			inflater.inflate(R.menu.menu_search, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_search) {
			// Returns true even when the overlay is already open, so the tap is still consumed.
			if (!isAutoCompleteShow)
				startAutocompleteActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void startAutocompleteActivity() {
		// Places is initialised lazily on the first search, using the app's API key string.
		if (!Places.isInitialized()) {
			Places.initialize(getActivity(), getString(R.string.google_api_key));
			// Create a new Places client instance.
			Places.createClient(getActivity());
		}
		// NAME, ADDRESS, TYPES and LAT_LNG must stay in the list because
		// startAutocompleteConfirmFragment reads each of them from the result.
		List<Place.Field> fields = Arrays.asList(Place.Field.ID,
				Place.Field.NAME, Place.Field.ADDRESS, Place.Field.TYPES,
				Place.Field.LAT_LNG);
		// Start the autocomplete intent.
		Intent intent = new Autocomplete.IntentBuilder(
				AutocompleteActivityMode.OVERLAY, fields)
						.setLocationBias(getRectangularBounds(150.0))
						.setHint(getString(R.string.picker_search_start))
						.build(getActivity());
		startActivityForResult(intent, REQUEST_PLACE_PICKER_START_ADDRESS);
		// Set after launching; onActivityResult resets it for any result, including cancellation.
		isAutoCompleteShow = true;
	}

	/**
	 * Each corner lies radius metres from the centre, along bearings 45 and 225, so 150 m gives a
	 * square roughly 212 m on a side (150 × √2) to bias suggestions.
	 */
	private RectangularBounds getRectangularBounds(double radius) {
		LatLng location = new LatLng(mCurrentLatitude, mCurrentLongitude);
		Timber.d("location: %s", location);

		// 45, 225 degrees are the directions to north-east and south-west from the center of the circle
		LatLng northEast = SphericalUtil.computeOffset(location, radius, 45);
		LatLng southWest = SphericalUtil.computeOffset(location, radius, 225);

		return RectangularBounds.newInstance(new LatLngBounds(southWest, northEast));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without start coordinates the host activity connects its own Play service; this
		// fragment's client then connects, and its onConnected drives getLocation.
		if (!isPreviousLocationAvailable()) {
			((MainActivity) getActivity()).connectPlayService();
		}
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Updates must be removed while still connected, and only then is the client disconnected.
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient,
						mLocationListener);
			}
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.booking_location_picker, container,
				false);
		// AQuery's clicked(this, name) invokes the named method by reflection, so confirm,
		// moveToMyLocation and the nearbyConfirm handlers must stay public with these exact names.
		aq = new AQuery(v);
		aq.id(R.id.confirm).clicked(this, "confirm");
		aq.id(R.id.confirm_layout).invisible();
		aq.id(R.id.text_pick_hint).gone();
		aq.id(R.id.btn_my_location).clicked(this, "moveToMyLocation");
		if (!isInitMove) {
			aq.id(R.id.text_pick_hint).gone();
		}
		if (isPickFavAddr) {
			aq.id(R.id.text_pick_hint).text(R.string.save_location_hint);
			aq.id(R.id.confirm).text(R.string.confirm_save_location);
		}
		// An unconfirmed start hides the my-location button and leaves the map overlay in place
		// until the user answers the nearby prompt.
		if (nearbyConfirmed) {
			aq.id(R.id.layout_nearby_confirm).gone();
			aq.id(R.id.view_overlay_map).gone();
			aq.id(R.id.confirm_layout).visible();
			aq.id(R.id.btn_my_location).visible();
		} else {
			aq.id(R.id.layout_nearby_confirm).visible();
			aq.id(R.id.text_nearby_confirm_negative).clicked(this,
					"nearbyConfirmNegative");
			aq.id(R.id.text_nearby_confirm_positive).clicked(this,
					"nearbyConfirmPositive");
			aq.id(R.id.btn_my_location).gone();
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// MapView needs its lifecycle forwarded by hand: onCreate and onResume here, then
		// onResume, onPause and onDestroyView below.
		mMapView = (MapView) view.findViewById(R.id.map);
		mMapView.setVisibility(View.VISIBLE);
		mMapView.onCreate(savedInstanceState);
		mMapView.onResume();
		// Gets to GoogleMap from the MapView and does initialization stuff
		MapsInitializer.initialize(getActivity());
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				Log.d(TAG, "onMapReady");
				mGoogleMap = googleMap;
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mGoogleMap.setOnCameraIdleListener(mOnCameraIdleListener);
				UiSettings uiSettings = mGoogleMap.getUiSettings();
				if (uiSettings != null) {
					uiSettings.setZoomGesturesEnabled(true);
					uiSettings.setTiltGesturesEnabled(false);
					uiSettings.setScrollGesturesEnabled(true);
					uiSettings.setCompassEnabled(true);
					uiSettings.setRotateGesturesEnabled(false);
				}
				Log.d(TAG, "isInitMove:" + isInitMove);
				// After this, the camera jumps to the stored centre at currentMapLevel, which is
				// 16 on first creation and the saved zoom after a pause.
				if (isInitMove) {
					mGoogleMap.animateCamera(CameraUpdateFactory
							.zoomTo(MAP_AREA_LEVEL));
				}
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(mCurrentLatitude, mCurrentLongitude),
						currentMapLevel));
			}

		});
		// Area loading starts before the map is ready; the idle listener re-runs it once the
		// camera settles.
		getAddress();
	}

	/**
	 * Does nothing until the client is connected; with no last location it requests updates, and
	 * mLocationListener recentres the map on the first fix.
	 */
	public void moveToMyLocation() {
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
			return;
		}
		Location location = fusedLocationProviderApi
				.getLastLocation(mGoogleApiClient);
		if (location != null) {
			moveMapViewToLocationWithAnimation(location.getLatitude(),
					location.getLongitude());
			getAddress();
			Log.d(TAG, LocationUtils.getLatLng(location));
		} else {
			fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient,
					REQUEST, mLocationListener);
		}
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
		if (mGoogleMap != null) {
			// Read after the MapView is paused, so onMapReady on a recreated view restores this
			// zoom.
			currentMapLevel = mGoogleMap.getCameraPosition().zoom;
		}
	}

	@Override
	public void onDestroyView() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroyView();
	}

	/**
	 * Keeps the current zoom and resolves the area even when the map is not ready yet.
	 */
	private void moveMapViewToCurrent() {
		if (mGoogleMap != null) {
			mGoogleMap
					.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							mCurrentLatitude, mCurrentLongitude), currentMapLevel));
		}
		getAddress();
	}

	private void moveMapViewToLocation(double latitude, double longitude) {
		// The coordinates are stored before the null check, so a later onMapReady still centres
		// there.
		mCurrentLatitude = latitude;
		mCurrentLongitude = longitude;
		if (mGoogleMap == null) {
			return;
		}
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				mCurrentLatitude, mCurrentLongitude), MAP_AREA_LEVEL));
	}
	private void moveMapViewToLocationWithAnimation(double latitude, double longitude) {
		mCurrentLatitude = latitude;
		mCurrentLongitude = longitude;
		// mGoogleMap must be non-null here; the only caller reaches it after the client is
		// connected.
		currentMapLevel = mGoogleMap.getCameraPosition().zoom;

		mGoogleMap
				.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						mCurrentLatitude, mCurrentLongitude), currentMapLevel));
	}

	/**
	 * Only logs; location requests register mLocationListener instead of the fragment.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, LocationUtils.getLatLng(location));
	}

	public void confirm() {
		if (!isReadyToConfirm) {
			return;
		}
		CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
		((MainActivity) getActivity()).starBookingAddressEditFragment(
				mAddressType, mCurrentArea, "", mCurrentLatitude,
				mCurrentLongitude, (int) cameraPosition.zoom, isPickFavAddr);
	}

	private boolean isPreviousLocationAvailable() {
		// Both coordinates must be non-zero, so a position on the equator or the prime meridian
		// counts as unknown.
		return mCurrentLatitude != 0 && mCurrentLongitude != 0;
	}

	private void getLocation() {
		Log.d(TAG, "@getLocation isPreviousLocationAvailable:"
				+ isPreviousLocationAvailable() + mCurrentLatitude + " "
				+ mCurrentLongitude);
		if (isPreviousLocationAvailable()) {
			moveMapViewToCurrent();
		} else {
			Location location = fusedLocationProviderApi
					.getLastLocation(mGoogleApiClient);
			if (location != null) {
				moveMapViewToLocation(location.getLatitude(),
						location.getLongitude());
				getAddress();
				Log.d(TAG, LocationUtils.getLatLng(location));
			} else {
				fusedLocationProviderApi.requestLocationUpdates(
						mGoogleApiClient, REQUEST, mLocationListener);
			}
		}

	}

	/**
	 * A one-shot listener: after moving the map it unregisters itself, and the resulting camera
	 * idle triggers the area lookup.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			moveMapViewToLocation(location.getLatitude(),
					location.getLongitude());
			fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient,
					mLocationListener);
		}
	};

	private final GoogleMap.OnCameraIdleListener mOnCameraIdleListener = new GoogleMap.OnCameraIdleListener() {

		@Override
		public void onCameraIdle() {
			CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
			LatLng latLng = cameraPosition.target;
			Log.d(TAG, "@@mCurrentLatitude:" + mCurrentLatitude
					+ " latLng.latitude:" + latLng.latitude);
			Log.d(TAG, "@@mCurrentLongitude:" + mCurrentLongitude
					+ " latLng.longitude:" + latLng.longitude);
			// The hint fades only when the camera moved off the stored centre and this is not the
			// first idle it was visible for.
			if (aq.id(R.id.text_pick_hint).getView().getVisibility() == View.VISIBLE) {
				if ((mCurrentLatitude != latLng.latitude || mCurrentLongitude != latLng.longitude)
						&& !isInitPickHint) {
					aq.id(R.id.text_pick_hint).animate(
							android.R.anim.fade_out).gone();
				}
				isInitPickHint = false;

			}
			if (isInitMove) {
				isInitMove = false;
				// An unconfirmed start is zoomed later by nearbyConfirmPositive instead.
				if (nearbyConfirmed) {
					mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(MAP_LEVEL));
				}
			}
			// The centre is stored before getAddress so the lookup uses the new position.
			mCurrentLatitude = latLng.latitude;
			mCurrentLongitude = latLng.longitude;
			getAddress();
		}
	};

	private void getAddress() {
		if (geo2Area == null) {
			new Geo2AreaUtil(getActivity(), new Geo2AreaUtil.Geo2AreaCallback() {

				@Override
				public void onStart() {
					setIsReadyToConfirm(false);
				}

				@Override
				public void onFinish(Geo2Area geo2Area) {
					// A null result leaves confirm disabled and geo2Area unset, so the next call
					// tries loading again.
					if (geo2Area == null) {
						return;
					}
					setIsReadyToConfirm(true);
					BookingLocationPickerAreaFragment.this.geo2Area = geo2Area;
					updateArea();
				}

			}).execute();
		} else {
			updateArea();
		}

	}

	public void updateArea() {
		// geo2Area must already be loaded; getAddress only calls this after that is true.
		mCurrentArea = geo2Area.getArea(mCurrentLatitude, mCurrentLongitude);
		aq.id(R.id.text_area).text(mCurrentArea);
	}

	private boolean isServicesConnected() {
		// The host activity must be a BaseActivity or this cast fails.
		BaseActivity mainActivity = (BaseActivity) getActivity();
		return mainActivity.checkPlayServices();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PLACE_PICKER_START_ADDRESS) {
			isAutoCompleteShow = false;
			if (resultCode == Activity.RESULT_OK) {
				startAutocompleteConfirmFragment(data);
				if (isPickFavAddr) {
					if (!isEditFavAddr) {
						mTaxiApp.getTracker()
								.send(new HitBuilders.EventBuilder()
										.setCategory("Google Place API")
										.setAction("New Fav Address")
										.setLabel("Places Details")
										.build());
					} else {
						mTaxiApp.getTracker()
								.send(new HitBuilders.EventBuilder()
										.setCategory("Google Place API")
										.setAction("Edit Fav Address")
										.setLabel("Places Details")
										.build());
					}
				} else {
					mTaxiApp.getTracker()
							.send(new HitBuilders.EventBuilder()
									.setCategory("Google Place API")
									.setAction("Booking Pickup")
									.setLabel("Places Details")
									.build());
				}
			}
		}
	}

	private void startAutocompleteConfirmFragment(Intent data) {
		Place place = Autocomplete.getPlaceFromIntent(data);
		String keyword;
		String address;
		// Example: for a point of interest such as a restaurant, its name becomes the keyword and
		// its street address the second line; for a plain address, the address is the keyword and
		// the second line is empty.
		if (place.getTypes().contains(Place.Type.POINT_OF_INTEREST)) {
			keyword = place.getName();
			address = place.getAddress();
		} else {
			keyword = place.getAddress();
			address = "";
		}
		LatLng latLng = place.getLatLng();
		((MainActivity) getActivity()).startAutocompleteConfirmFragment(
				mAddressType, keyword, address, latLng.latitude,
				latLng.longitude, (int) MAP_LEVEL, isPickFavAddr, true);
	}

	public void nearbyConfirmNegative() {
		// Declining the nearby position sends the user straight to search instead.
		startAutocompleteActivity();

	}

	public void nearbyConfirmPositive() {
		aq.id(R.id.layout_nearby_confirm).gone().animate(
				android.R.anim.fade_out);
		aq.id(R.id.confirm_layout).visible()
				.animate(android.R.anim.fade_in);
		// mGoogleMap must be ready by the time the user taps this panel.
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(MAP_LEVEL));
				aq.id(R.id.text_pick_hint).visible();
		aq.id(R.id.view_overlay_map).gone();
		aq.id(R.id.btn_my_location).visible();
		nearbyConfirmed = true;
		getActivity().invalidateOptionsMenu();
	}
}

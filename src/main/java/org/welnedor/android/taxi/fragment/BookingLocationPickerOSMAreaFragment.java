/*
 * Lets the user pick a location by panning an osmdroid map. The map center becomes the chosen
 * coordinate, and a Geo2Area loaded in the background turns it into an area name. The map starts
 * at the coordinates passed in the arguments. If either of them is 0.0, a GoogleApiClient asks the
 * fused location provider for the last known fix, or else for one update. Each scroll, location
 * move and view creation calls getAddress, which either starts loading the area data or, once it
 * is loaded, refreshes mCurrentArea. Confirm stays disabled until that load succeeds. A search
 * menu item opens the Places autocomplete screen, and its result goes to MainActivity instead of
 * the map position.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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
import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.geo.GeoUtil;
import org.welnedor.android.taxi.util.TileSource;
import org.welnedor.util.LocationUtils;

import timber.log.Timber;

public class BookingLocationPickerOSMAreaFragment extends BaseFragment implements LocationListener {

	public final static String TAG = BookingLocationPickerOSMAreaFragment.class.getSimpleName();
	private TaxiApp mTaxiApp;

	private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;

	/**
	 * Read from the arguments in onCreate. In the shown code it only picks which analytics action
	 * is sent after an autocomplete result.
	 */
	public boolean isEditFavAddr;

	int mAddressType;
	/**
	 * Holds the chosen coordinates, which follow the map center. If either value is exactly 0.0,
	 * isPreviousLocationAvailable treats the position as unknown.
	 */
	double mCurrentLatitude = 0.0;
	double mCurrentLongitude = 0.0;
	/**
	 * onCreate builds mGoogleApiClient only when this is MODE_CHOOSE_LOCATION, which is the
	 * initial value. Otherwise the client stays null, and onStart, onStop and moveToMyLocation
	 * skip it.
	 */
	int mMapMode = MODE_CHOOSE_LOCATION;

	private static final int    MODE_DISPLAY_ADDRESS = 0;
	private static final int    MODE_DISPLAY_DRIVER  = 1;
	private static final int    MODE_CHOOSE_LOCATION = 2;

	AQuery aq;


	/**
	 * Gates confirm() and switches the confirm text between the enabled and disabled gray. aq must
	 * already be bound, so this only works after onCreateView.
	 */
	public void setIsReadyToConfirm(boolean isReadyToConfirm) {
		this.isReadyToConfirm = isReadyToConfirm;

		aq.id(R.id.confirm).textColorId(isReadyToConfirm
				? R.color.text_color_gray
				: R.color.text_color_gray_disable
		);
	}

	private boolean isReadyToConfirm;

	/**
	 * The address is stored only when it is non-empty. Passing 0.0 coordinates makes the fragment
	 * look up the device location instead.
	 */
	public static BookingLocationPickerOSMAreaFragment newInstance(double lat, double lng, String address, int addrType) {
		BookingLocationPickerOSMAreaFragment fragment = new BookingLocationPickerOSMAreaFragment();
		Bundle args = new Bundle();
		args.putDouble("latitude", lat);
		args.putDouble("longitude", lng);
		if (!TextUtils.isEmpty(address)) {
			args.putString("location", address);
		}
		args.putInt("type", addrType);
		fragment.setArguments(args);

		return fragment;
	}

	private boolean isPickFavAddr;

	/**
	 * Sets isPickFavAddr, which changes the title, the hint, the confirm label and the analytics
	 * action. No "type" is stored, so mAddressType reads as 0.
	 */
	public static BookingLocationPickerOSMAreaFragment newInstancePickFav(double lat, double lng, boolean isEditFavAddr) {
		BookingLocationPickerOSMAreaFragment fragment = new BookingLocationPickerOSMAreaFragment();
		Bundle args = new Bundle();
		args.putBoolean("isPickFavAddr", true);
		args.putDouble("latitude", lat);
		args.putDouble("longitude", lng);
		args.putBoolean("isEditFavAddr", isEditFavAddr);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Used only for the one-shot requests made through mLocationListener, which removes itself
	 * after the first fix. The interval matters only until that fix arrives.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000)         // 5 seconds
			.setFastestInterval(16)    // 16 ms
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTaxiApp = (TaxiApp) getActivity().getApplication();

		// The arguments must be non-null, as they are when one of the factory methods created the
		// fragment; otherwise the getDouble calls below throw.
		Bundle args = getArguments();
		mCurrentLatitude = args.getDouble("latitude");
		mCurrentLongitude = args.getDouble("longitude");
		mAddressType = args.getInt("type");
		isEditFavAddr = args.getBoolean("isEditFavAddr", false);

		isPickFavAddr = args.getBoolean("isPickFavAddr", false);
		if (isPickFavAddr) {
			setTitle(R.string.pick_from_map_and_edit);
		} else {
			setTitle(R.string.pickup_location_title);
		}

		if (mMapMode == MODE_CHOOSE_LOCATION) {
			mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						@Override
						public void onConnected(Bundle bundle) {
							Log.d(TAG, "@isServicesConnected()");
							// getLocation runs only if the activity's Play Services check passes.
							if (isServicesConnected()) {
								getLocation();
							}
						}

						@Override
						public void onConnectionSuspended(int i) {
						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult connectionResult) {
						}
					})
					.build();
		}


		// The first scroll event only clears this flag, so the pick hint stays visible until a
		// later scroll.
		isInitMove = true;

		setHasOptionsMenu(true);

		// Blocks a second autocomplete launch until onActivityResult resets the flag.
		isAutoCompleteShow = false;

		mTaxiApp.trackScreenName("/Location");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.item_search:
				if (!isAutoCompleteShow) {
					startAutocompleteActivity();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void startAutocompleteActivity() {

		// Places is initialized lazily, once per process, with the app's API key.
		if (!Places.isInitialized()) {
			Places.initialize(getActivity(), getString(R.string.google_api_key));
			Places.createClient(getActivity());
		}

		// TYPES and LAT_LNG are needed by startAutocompleteConfirmFragment to pick the address
		// lines and the target coordinates.
		List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.TYPES, Place.Field.LAT_LNG);
		Intent intent = new Autocomplete.IntentBuilder(
				AutocompleteActivityMode.FULLSCREEN, fields)
				.setLocationBias(getRectangularBounds(150)) // bias towards 150 m around the current position
				.setHint(getString(R.string.picker_search_start))
				.build(getActivity());
		startActivityForResult(intent, REQUEST_PLACE_PICKER_START_ADDRESS);

		isAutoCompleteShow = true;
	}

	// Square bounds around the current position; radius in meters
	private RectangularBounds getRectangularBounds(double radius) {
		// Headings 45 and 225 place the corners on the diagonals, each radius meters from the
		// center. With 150 m, the box is about 212 m wide.
		LatLng location = new LatLng(mCurrentLatitude, mCurrentLongitude);
		Timber.d("location: %s", location);
		LatLng northeast = SphericalUtil.computeOffset(location, radius, 45);
		LatLng southwest = SphericalUtil.computeOffset(location, radius, 225);
		return RectangularBounds.newInstance(new LatLngBounds(southwest, northeast));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without stored coordinates, MainActivity is first asked to connect Play Services. The
		// client's onConnected callback then drives getLocation.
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
				// Cancels any pending one-shot request so no fix arrives after the fragment stops.
				// Removing updates needs a connected client, hence the check.
				fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
			}
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	private MapView mMapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.booking_location_picker_osm, container, false);

		aq = new AQuery(rootView);

		// Click handlers are looked up by method name
		aq.id(R.id.confirm).clicked(this, "confirm");
		aq.id(R.id.btn_my_location).clicked(this, "moveToMyLocation");

		mMapView = (MapView) rootView.findViewById(R.id.map);
		mMapView.setVisibility(View.VISIBLE);
		TileSource.initTileSource(mMapView, getContext());
		mMapView.setMultiTouchControls(true);

		IMapController controller = mMapView.getController();
		// Zoom 18 matches the move methods and the zoom passed to the autocomplete confirm screen.
		controller.setZoom(18);

		GeoPoint centerGeoPoint = new GeoPoint(mCurrentLatitude, mCurrentLongitude);
		controller.setCenter(centerGeoPoint);

		// When the view is recreated after a scroll has already happened, the hint starts hidden.
		if (!isInitMove) {
			aq.id(R.id.text_pick_hint).gone();
		}

		// DelayedMapListener delivers onScroll after scrolling pauses, not on every frame.
		mMapView.setMapListener(new DelayedMapListener(new MapAdapter() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				Log.d(TAG, "onScroll:" + event.toString());

				if (isInitMove) {
					isInitMove = false;
				} else {
					if (aq.id(R.id.text_pick_hint).getView().getVisibility() == View.VISIBLE) {
						aq.id(R.id.text_pick_hint).animate(android.R.anim.fade_out).gone();
					}
				}

				// The settled map center becomes the chosen position. getAddress then recomputes
				// the area for it.
				mCurrentLatitude = mMapView.getMapCenter().getLatitude();
				mCurrentLongitude = mMapView.getMapCenter().getLongitude();
				getAddress();
				return super.onScroll(event);
			}
		}));

		if (isPickFavAddr) {
			aq.id(R.id.text_pick_hint).text(R.string.save_location_hint);
			aq.id(R.id.confirm).text(R.string.confirm_save_location);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Starts the area data load, or refreshes the area for the initial center if the data is
		// already present.
		getAddress();
	}

	boolean isInitMove;

	/**
	 * Invoked by the AQuery click binding. It does nothing until the client is connected. With a
	 * last fix it animates there; otherwise it registers the one-shot listener, which moves
	 * without animation.
	 */
	public void moveToMyLocation() {
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
			return;
		}
		Location curr = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
		if (curr != null) {
			moveMapViewToLocationWithAnimation(curr.getLatitude(), curr.getLongitude());

			getAddress();

			Log.d(TAG, LocationUtils.getLatLng(curr));
		} else {
			fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, REQUEST, mLocationListener);
		}
	}

	/**
	 * Re-centers on the stored coordinates without changing them, then refreshes the area.
	 */
	private void moveMapViewToCurrent() {
		IMapController controller = mMapView.getController();
		controller.setZoom(18);
		GeoPoint centerGeoPoint = new GeoPoint(mCurrentLatitude, mCurrentLongitude);
		controller.setCenter(centerGeoPoint);

		getAddress();
	}

	/**
	 * Updates the stored coordinates before jumping there with setCenter. Unlike the method below,
	 * it does not animate.
	 */
	private void moveMapViewToLocation(double latitude, double longitude) {
		this.mCurrentLatitude = latitude;
		this.mCurrentLongitude = longitude;

		IMapController controller = mMapView.getController();
		controller.setZoom(18);
		GeoPoint centerGeoPoint = new GeoPoint(latitude, longitude);

		controller.setCenter(centerGeoPoint);
	}

	private void moveMapViewToLocationWithAnimation(double latitude, double longitude) {
		this.mCurrentLatitude = latitude;
		this.mCurrentLongitude = longitude;

		IMapController controller = mMapView.getController();
		controller.setZoom(18);
		GeoPoint centerGeoPoint = new GeoPoint(latitude, longitude);

		controller.animateTo(centerGeoPoint);
	}

	// One-shot listener: moves the map to the first fix, then unregisters itself
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Removing the listener inside its own callback makes it fire for a single fix only.
			moveMapViewToLocation(location.getLatitude(), location.getLongitude());
			fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
		}
	};

	/**
	 * The updates in this fragment are registered with mLocationListener, not with the fragment
	 * itself, so this only logs.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, LocationUtils.getLatLng(location));
	}

	/**
	 * Ignored until the area data has loaded. It passes mCurrentArea, an empty string, the
	 * coordinates and the current zoom level to MainActivity.
	 */
	public void confirm() {
		if (!isReadyToConfirm) {
			return;
		}

		((MainActivity)getActivity()).starBookingAddressEditFragment(mAddressType, mCurrentArea, "", mCurrentLatitude, mCurrentLongitude, mMapView.getZoomLevel(), isPickFavAddr);
	}

	private boolean isPreviousLocationAvailable() {
		// Both values must be non-zero. For example, (0.0, 10.5) counts as unavailable.
		return mCurrentLatitude != 0.00 && mCurrentLongitude != 0.00;
	}

	private void getLocation() {
		Log.d(TAG, "@getLocation isPreviousLocationAvailable:" + isPreviousLocationAvailable() + mCurrentLatitude + " " + mCurrentLongitude);
		if (isPreviousLocationAvailable()) {
			moveMapViewToCurrent();

		} else {
			// With no stored coordinates, the last known fix is used if there is one; otherwise a
			// single update is requested.
			Location curr = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
			if (curr != null) {
				moveMapViewToLocation(curr.getLatitude(), curr.getLongitude());
				getAddress();
				Log.d(TAG, LocationUtils.getLatLng(curr));
			} else {
				fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, REQUEST, mLocationListener);
			}
		}


	}

	private void getAddress() {
		// The area data is loaded once in the background, then reused
		if (geo2Area == null) {
			new InitGeo2AreaTask(getActivity()).execute();
		} else {
			updateArea();
		}
	}

	private Geo2Area geo2Area;
	String mCurrentArea;

	/**
	 * geo2Area must be non-null. Inside this fragment it is called only after the area data has
	 * loaded.
	 */
	public void updateArea() {
		mCurrentArea = geo2Area.getArea(mCurrentLatitude, mCurrentLongitude);
	}

	private GoogleApiClient mGoogleApiClient;
	private int REQUEST_PLACE_PICKER_START_ADDRESS = 101;

	private boolean isAutoCompleteShow;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PLACE_PICKER_START_ADDRESS) {
			// Reset on every result code, including cancel, so the search can be reopened.
			isAutoCompleteShow = false;
			if (resultCode == Activity.RESULT_OK) {
				startAutocompleteConfirmFragment(data);

				// On RESULT_OK the action is "Edit Fav Address" when picking and editing a
				// favourite, "New Fav Address" when only picking one, and "Booking Pickup"
				// otherwise.
				if (isPickFavAddr) {
					if (isEditFavAddr) {
						mTaxiApp.getTracker()
								.send(new HitBuilders.EventBuilder().setCategory("Google Place API").setAction("Edit Fav Address").setLabel("Places Details").build());
					} else {
						mTaxiApp.getTracker()
								.send(new HitBuilders.EventBuilder().setCategory("Google Place API").setAction("New Fav Address").setLabel("Places Details").build());
					}
				} else {
					mTaxiApp.getTracker()
							.send(new HitBuilders.EventBuilder().setCategory("Google Place API").setAction("Booking Pickup").setLabel("Places Details").build());
				}
			}
		}
	}

	private void startAutocompleteConfirmFragment(Intent data) {
		Place place = Autocomplete.getPlaceFromIntent(data);

		String mainAddress;
		String secondaryAddress;

		// For a point of interest, the name becomes the main line and the address the secondary
		// line. For any other place, the address is the main line and the secondary line is empty.
		if (place.getTypes().contains(Place.Type.POINT_OF_INTEREST)) {
			mainAddress = place.getName();
			secondaryAddress = place.getAddress();
		} else {
			mainAddress = place.getAddress();
			secondaryAddress = "";
		}

		LatLng latLng = place.getLatLng();

		((MainActivity) getActivity()).startAutocompleteConfirmFragment(mAddressType, mainAddress, secondaryAddress, latLng.latitude, latLng.longitude, 18, isPickFavAddr, true);
	}

	/**
	 * Checks whether Google Play Services are available on the device.
	 */
	private boolean isServicesConnected() {
		// Assumes the host activity is a BaseActivity.
		return ((BaseActivity)getActivity()).checkPlayServices();
	}

	/**
	 * Loads the Geo2Area off the UI thread, then stores it in the enclosing fragment.
	 */
	class InitGeo2AreaTask extends AsyncTask<Void, Void, Geo2Area> {
		private final Context ctx;

		public InitGeo2AreaTask(Context ctx) {
			// Keeps the application context, which outlives the activity the task was started
			// from.
			this.ctx = ctx.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before loading starts, disabling confirm while the data is
			// absent.
			setIsReadyToConfirm(false);
		}

		@Override
		protected Geo2Area doInBackground(Void... params) {
			try {
				return GeoUtil.getGeo2Area(ctx);
			} catch (IOException e) {
				e.printStackTrace();
				// A load failure returns null. onPostExecute then leaves confirm disabled.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Geo2Area area) {
			super.onPostExecute(area);
			// After a failure, geo2Area stays null, so the next getAddress call starts a new load.
			if (area == null) {
				return;
			}
			// The area is computed after storing the data, so it reflects the map center as it is
			// now, even if the user panned during the load.
			setIsReadyToConfirm(true);
			geo2Area = area;
			updateArea();
		}
	}
}

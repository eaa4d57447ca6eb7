/*
 * Shows a map in one of three modes, picked by which arguments the factory methods set: choosing a
 * location, showing a fixed address, or showing a driver's position. In choose mode, a Play
 * services client connects in onStart. The camera is then centred on the passed coordinates, the
 * last known location, or a single fresh fix. Each camera move reverse-geocodes the centre into
 * the address bar through an async task, while a submitted search forward-geocodes the query and
 * moves the map there. Confirm passes the chosen point to the host activity or posts a sticky
 * event, while the display modes draw a marker and offer navigation.
 */
package org.welnedor.android.taxi.fragment;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.Toast;

import com.androidquery.AQuery;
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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.CustomLocationEvent;
import org.welnedor.android.taxi.util.GetAddressTask;
import org.welnedor.android.taxi.util.GetLocationTask;
import org.welnedor.util.LocationUtils;

/**
 * The fragment's own onLocationChanged only logs; fixes requested in getLocation go to
 * mLocationListener instead.
 */
public class LocationFragment extends BaseFragment implements
		LocationListener {

	public static final String TAG = LocationFragment.class.getSimpleName();

	/**
	 * onCreate picks the mode from the argument keys: "type" gives choose-location, "address"
	 * gives display-address, and anything else gives display-driver.
	 */
	private static final int MODE_DISPLAY_ADDRESS = 0;
	private static final int MODE_DISPLAY_DRIVER = 1;
	private static final int MODE_CHOOSE_LOCATION = 2;
	/**
	 * High accuracy, 5000 ms interval, 16 ms fastest; it is used only when getLocation finds no
	 * last known location, and the listener drops it after the first fix.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Map mode: see MODE_DISPLAY_ADDRESS, MODE_DISPLAY_DRIVER and
	 * MODE_CHOOSE_LOCATION
	 */
	int mMapMode = MODE_CHOOSE_LOCATION;

	/**
	 * Holder for current address
	 */
	String mCurrentAddress;

	/**
	 * Both set to -1 means no known position, which isPreviousLocationAvailable checks; later
	 * values come from arguments, the camera target or a search result.
	 */
	double mCurrentLatitude = -1;
	double mCurrentLongitude = -1;

	/**
	 * Type 0 uses zoom 13, passes 1 to the address task and confirms through a
	 * CustomLocationEvent; other values go to setBookingAddress.
	 */
	int mAddressType;

	/**
	 * Zoom used by every camera move in this class.
	 */
	private int currentMapLevel = 16;

	/**
	 * When true, the next camera change skips reverse geocoding so a typed or passed address is
	 * not overwritten; that change then clears it. Example: a search moves the camera, the flag is
	 * true, the text stays; the next drag geocodes again.
	 */
	private boolean mUserManualInputAddress = false;

	AQuery aq;
	MapView mMapView;
	GoogleMap mGoogleMap;

	/**
	 * Built only in choose-location mode, so onStart and onStop skip it in the display modes.
	 */
	private GoogleApiClient mGoogleApiClient;
	private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;

	private InputMethodManager mInputManager;
	private TaxiApp mTaxiApp;

	/**
	 * Create new instance for DISPLAY mode
	 * 
	 * @param la
	 *            latitude
	 * @param lo
	 *            longitude
	 */
	public static LocationFragment newInstance(double la, double lo) {
		LocationFragment f = new LocationFragment();

		// Supply the input argument as an argument
		Bundle args = new Bundle();
		// No "type" or "address" key, so onCreate chooses MODE_DISPLAY_DRIVER.
		args.putDouble("latitude", la);
		args.putDouble("longitude", lo);
		f.setArguments(args);

		return f;
	}

	/**
	 * Create new instance for DISPLAY mode
	 * 
	 * @param la
	 *            latitude
	 * @param lo
	 *            longitude
	 */
	public static LocationFragment newInstance(double la, double lo,
			String address) {
		LocationFragment f = new LocationFragment();

		// Supply the input argument as an argument
		Bundle args = new Bundle();
		args.putDouble("latitude", la);
		args.putDouble("longitude", lo);
		// The "address" key makes onCreate choose MODE_DISPLAY_ADDRESS.
		args.putString("address", address);
		f.setArguments(args);

		return f;
	}

	/**
	 * Create new instance for CHOOSE_LOCATION mode
	 * 
	 * @param la
	 *            latitude
	 * @param lo
	 *            longitude
	 * @param loc
	 *            original location
	 * @param type
	 *            type of CHOOSE_LOCATING mode
	 */
	public static LocationFragment newInstance(double la, double lo,
			String loc, int type) {
		LocationFragment f = new LocationFragment();

		// Supply the input argument as an argument
		Bundle args = new Bundle();
		args.putDouble("latitude", la);
		args.putDouble("longitude", lo);
		// A null or empty loc leaves the key out, so the first camera change fills the address by
		// reverse geocoding.
		if (!TextUtils.isEmpty(loc)) {
			args.putString("location", loc);
		}
		// This key alone makes onCreate choose MODE_CHOOSE_LOCATION, including for type 0.
		args.putInt("type", type);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTaxiApp = (TaxiApp) getActivity().getApplication();
		mInputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// Without arguments the defaults stay: choose-location mode with coordinates -1, so the
		// map centres on the device location.
		Bundle b = getArguments();
		if (b != null) {
			if (b.containsKey("type")) {
				// CHOOSE_LOCATION mode
				mCurrentLatitude = b.getDouble("latitude");
				mCurrentLongitude = b.getDouble("longitude");
				if (b.containsKey("location")) {
					mCurrentAddress = b.getString("location");
					// The initial moveCamera fires a camera change; the flag keeps this passed
					// address from being replaced by it.
					mUserManualInputAddress = true;
				}
				mMapMode = MODE_CHOOSE_LOCATION;
				mAddressType = b.getInt("type");
				// address type 0 is a custom location: zoom out further
				if (mAddressType == 0) {
					currentMapLevel = 13;
				} else {
					currentMapLevel = 16;
				}
			} else {
				mCurrentLatitude = b.getDouble("latitude");
				mCurrentLongitude = b.getDouble("longitude");
				if (b.containsKey("address")) {
					mCurrentAddress = b.getString("address");
					mMapMode = MODE_DISPLAY_ADDRESS;
				} else {
					mMapMode = MODE_DISPLAY_DRIVER;
				}
			}
		}

		if (mMapMode == MODE_CHOOSE_LOCATION) {
			// Create the Google API client for location services
			mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
					.addApi(LocationServices.API)
					.addConnectionCallbacks(
							new GoogleApiClient.ConnectionCallbacks() {

								@Override
								public void onConnected(Bundle arg0) {
									// Camera moves only after BaseActivity confirms Play services
									// are available.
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
										ConnectionResult connectionResult) {
								}
							}).build();
		}
		mTaxiApp.trackScreenName("/Location");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location_chooser, container,
				false);
		aq = new AQuery(view);

		// AQuery binds the handler by method name, so confirm, startNavigation and
		// getUserInputAddress must keep these public names.
		aq.id(R.id.confirm).clicked(this, "confirm");

		if (mMapMode == MODE_DISPLAY_ADDRESS) {
			// The search input and centre marker go away; the address text and the navigation
			// button stay.
			aq.id(R.id.dummy).gone();
			aq.id(R.id.address_query).gone();
			aq.id(R.id.marker).gone();
			aq.id(R.id.navigation).clicked(this, "startNavigation");
		} else if (mMapMode == MODE_DISPLAY_DRIVER) {
			// Driver mode shows no address bar at all, only the map and its marker.
			aq.id(R.id.address_input_holder).gone();
			aq.id(R.id.marker).gone();
		} else {
			// Tapping the address text swaps it for the search view through getUserInputAddress.
			aq.id(R.id.navigation).gone();
			aq.id(R.id.address_display).clicked(this, "getUserInputAddress");
			SearchView searchView = (SearchView) aq.id(R.id.address_query)
					.getView();
			SearchManager searchManager = (SearchManager) getActivity()
					.getSystemService(Context.SEARCH_SERVICE);
			SearchableInfo mSearchableInfo = searchManager
					.getSearchableInfo(getActivity().getComponentName());
			// The inner text field of SearchView is looked up by its platform id name, so the
			// lookup may return null.
			AutoCompleteTextView search_text = (AutoCompleteTextView) searchView
					.findViewById(searchView
							.getContext()
							.getResources()
							.getIdentifier("android:id/search_src_text", null,
									null));
			// get text size from resource
			if (search_text != null) {
				search_text
						.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								getResources()
										.getDimensionPixelSize(
												R.dimen.location_chooser_address_text_size));
			}
			searchView.setIconifiedByDefault(false);
			searchView.setSubmitButtonEnabled(true);
			// Uses the host activity's searchable configuration, which supplies the suggestions
			// list.
			searchView.setSearchableInfo(mSearchableInfo);
			searchView
					.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								Log.d(TAG, "got focus");
								requestSoftKeyboard();
							} else {
								// Restores the address text that getUserInputAddress hid.
								aq.id(R.id.address_display).visible();
							}
						}
					});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning true marks the query as handled here, so SearchView does not
					// launch its default search intent.
					doSearch(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});

		}
		// Shows the passed address if any; empty values are ignored and the layout text stays.
		updateAddress(mCurrentAddress);

		mMapView = (MapView) view.findViewById(R.id.map);
		// MapView needs its lifecycle forwarded: onCreate here, then onResume, onPause and
		// onDestroy below.
		mMapView.onCreate(savedInstanceState);

		MapsInitializer.initialize(getActivity());

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When the map is null, all the setup below is skipped.
		mGoogleMap = mMapView.getMap();

		if (mGoogleMap != null) {
			mGoogleMap.setMyLocationEnabled(true);
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Set top padding below the address input
			if (mMapMode != MODE_DISPLAY_DRIVER) {
				// Padding equals input height plus margin, e.g. 48 px + 8 px = 56 px, so map
				// controls and the camera centre sit below the address bar.
				int paddingTop = getResources().getDimensionPixelSize(
						R.dimen.location_chooser_address_input_height)
						+ getResources()
								.getDimensionPixelSize(
										R.dimen.location_chooser_address_input_margin);
				mGoogleMap.setPadding(0, paddingTop, 0, 0);
			}
			if (mMapMode == MODE_CHOOSE_LOCATION) {
				// In choose mode camera moves drive the address lookup; the display modes draw
				// their marker once.
				mGoogleMap.setOnCameraChangeListener(mOnCameraChangeListener);
			} else {
				// no worry, we have location here
				showLocation();
			}
			UiSettings settings = mGoogleMap.getUiSettings();
			if (settings != null) {
				settings.setZoomControlsEnabled(true);
				settings.setZoomGesturesEnabled(true);
				settings.setTiltGesturesEnabled(false);
				settings.setScrollGesturesEnabled(true);
				settings.setCompassEnabled(true);
				settings.setRotateGesturesEnabled(false);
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
		// aq is null before onCreateView; clearing focus and hiding the keyboard stops it from
		// staying over the next screen.
		if (aq != null) {
			SearchView searchView = (SearchView) aq.id(R.id.address_query)
					.getView();
			searchView.clearFocus();
			mInputManager.hideSoftInputFromWindow(searchView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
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
	public void onStart() {
		super.onStart();
		if (mGoogleApiClient != null) {
			// Connection is asynchronous; onConnected then calls getLocation.
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		// Updates can be removed only while connected, so this comes before disconnect and stops a
		// pending single-fix request.
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				fusedLocationProviderApi.removeLocationUpdates(
						mGoogleApiClient, mLocationListener);
			}
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, LocationUtils.getLatLng(location));
	}

	public void setCustomLocation(String name, double lat, double lng) {
		// The fragment is popped first; the sticky post still reaches a subscriber that registers
		// afterwards.
		getActivity().getSupportFragmentManager().popBackStack();
		Location loc = new Location("custom");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		CustomLocationEvent c = new CustomLocationEvent(loc, name);
		EventBus.getDefault().postSticky(c);
	}

	private final GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(CameraPosition position) {
			// Reads the new camera target and reverse-geocodes it, unless the flag says the
			// address came from the user.
			if (isServicesConnected() && !mUserManualInputAddress) {
				mCurrentLatitude = position.target.latitude;
				mCurrentLongitude = position.target.longitude;
				getAddress(mCurrentLatitude, mCurrentLongitude);
			}

			// Cleared in every case, so at most one camera change is skipped.
			mUserManualInputAddress = false;
		}
	};

	public void confirm() {

		// Display modes only close; choose mode routes the point by role and address type.
		if (mMapMode == MODE_CHOOSE_LOCATION) {
			// role 1 is the driver
			if (mTaxiApp.getCurrentRole() == 1) {
				((DriverActivity) getActivity()).setScheduleAddress(
						mCurrentLatitude, mCurrentLongitude);
			} else {
				// Type 0 returns a named custom location by event; other types go to MainActivity
				// with PICKER_METHOD_MAP_AUTO.
				if (mAddressType == 0) {
					setCustomLocation(mCurrentAddress, mCurrentLatitude,
							mCurrentLongitude);
				} else {
					((MainActivity) getActivity()).setBookingAddress(
							mAddressType, mCurrentAddress, mCurrentLatitude,
							mCurrentLongitude, BookingFragment.PICKER_METHOD_MAP_AUTO);
				}
			}
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	private boolean isPreviousLocationAvailable() {
		// Both coordinates must differ from the -1 marker.
		return mCurrentLatitude != -1 && mCurrentLongitude != -1;
	}

	private void getLocation() {
		// Known coordinates come first, then the last known location, and only then a location
		// request.
		if (isPreviousLocationAvailable()) {
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(mCurrentLatitude, mCurrentLongitude),
					currentMapLevel));
		} else {
			Location mCurrentLocation = fusedLocationProviderApi
					.getLastLocation(mGoogleApiClient);
			if (mCurrentLocation != null) {
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(mCurrentLocation.getLatitude(),
								mCurrentLocation.getLongitude()),
						currentMapLevel));
				Log.d(TAG, LocationUtils.getLatLng(mCurrentLocation));
			} else {
				// mLocationListener removes itself after its first fix, so this produces one
				// camera move.
				fusedLocationProviderApi.requestLocationUpdates(
						mGoogleApiClient, REQUEST, mLocationListener);
			}
		}
	}

	private void getAddress(double lat, double lng) {
		LocationChooserGetAddressTask mLocationChooserGetAddressTask = new LocationChooserGetAddressTask(
				getActivity());
		// The lookup runs off the main thread; onPostExecute hands the text to updateAddress.
		mLocationChooserGetAddressTask.execute(new Double[] { lat, lng });
	}

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// This move fires onCameraChange, which reverse-geocodes the new centre.
			mGoogleMap
					.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							location.getLatitude(), location.getLongitude()),
							currentMapLevel));
			// remove listener here
			fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient,
					mLocationListener);
		}
	};

	private void showLocation() {
		LatLng ll = new LatLng(mCurrentLatitude, mCurrentLongitude);
		// Driver mode gets a custom pin; address mode uses the default marker.
		mGoogleMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(ll, currentMapLevel));
		MarkerOptions markerOptions = new MarkerOptions().position(ll);
		if (mMapMode == MODE_DISPLAY_DRIVER) {
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.pin_driver_location));
		}
		mGoogleMap.addMarker(markerOptions);
	}

	private boolean isServicesConnected() {
		// The cast requires the host activity to be a BaseActivity.
		return ((BaseActivity) getActivity()).checkPlayServices();
	}

	/**
	 * Expand search view
	 */
	public void getUserInputAddress() {
		// The address text is hidden so the search view, prefilled with the current address, takes
		// its place; focusing it raises the keyboard through the focus listener.
		aq.id(R.id.address_display).gone();
		SearchView searchView = (SearchView) aq.id(R.id.address_query)
				.getView();
		searchView.setQuery(mCurrentAddress, false);
		searchView.requestFocus();
	}

	private void updateAddress(String address) {
		// Null or empty results are ignored, so the previous address stays shown.
		if (!TextUtils.isEmpty(address)) {
			mCurrentAddress = address;
			aq.id(R.id.address_display).text(mCurrentAddress);
			SearchView searchView = (SearchView) aq.id(R.id.address_query)
					.getView();
			// Losing focus makes the focus listener show the address text again.
			searchView.clearFocus();
		}
	}

	private class LocationChooserGetAddressTask extends GetAddressTask {

		public LocationChooserGetAddressTask(Context context) {
			// Passes 1 to GetAddressTask for address type 0 and 5 for every other type.
			super(context, (mAddressType == 0 ? 1 : 5));
		}

		@Override
		protected void onPostExecute(String address) {
			updateAddress(address);
		}
	}

	public class GetUserInputAddressLocationTask extends GetLocationTask {

		public GetUserInputAddressLocationTask(Context context) {
			super(context);
			// The dialog is shown when the task is created, before execute, and dismissed in
			// onPostExecute.
			showReceivingDialog();
		}

		@Override
		protected void onPostExecute(List<Address> address) {
			super.onPostExecute(address);
			dismissReceivingDialog();
			// Null means the lookup failed, an empty list means no match, and otherwise only the
			// first result is used.
			if (address != null) {
				if (address.size() > 0) {
					// Set before getLocation so the camera change it causes keeps inputLocation as
					// the shown text.
					mUserManualInputAddress = true;
					Address a = address.get(0);
					mCurrentLatitude = a.getLatitude();
					mCurrentLongitude = a.getLongitude();
					updateAddress(inputLocation);
					// The coordinates are no longer -1, so getLocation moves the camera straight
					// to the result.
					getLocation();
				} else {
					Toast.makeText(getActivity(),
							R.string.error_no_such_location, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(getActivity(),
						R.string.error_getting_location, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void doSearch(String queryStr) {
		// Empty queries start no task and are not saved to recent suggestions.
		if (!TextUtils.isEmpty(queryStr)) {
			GetUserInputAddressLocationTask mGetUserInputAddressLocationTask = new GetUserInputAddressLocationTask(
					getActivity());
			mGetUserInputAddressLocationTask.execute(new String[] { queryStr });
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					getActivity(),
					"org.welnedor.android.taxi.util.SuggestionProvider", 1);
			suggestions.saveRecentQuery(queryStr, null);
		}
	}

	private void requestSoftKeyboard() {
		// With an active input method the keyboard is toggled on; otherwise the window is asked to
		// show it.
		if (mInputManager.isActive()) {
			mInputManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			getActivity()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	public void startNavigation() {
		// Locale.US keeps a dot decimal; in a comma locale 52.5 would format as 52,500000 and
		// break the URI.
		Uri mapIntentUri = Uri.parse(String.format(Locale.US,
				"google.navigation:q=%f,%f", mCurrentLatitude,
				mCurrentLongitude));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapIntentUri);
		if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(mapIntent);
		} else {
			// Fallback: the web directions URL pinned to the Maps app class, then the same URL for
			// any handler; if nothing resolves, nothing starts.
			mapIntentUri = Uri.parse(String.format(Locale.US,
					"http://maps.google.com/maps?daddr=%f,%f",
					mCurrentLatitude, mCurrentLongitude));
			mapIntent.setData(mapIntentUri);
			mapIntent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(mapIntent);
			} else {
				mapIntent = new Intent(Intent.ACTION_VIEW, mapIntentUri);
				if (mapIntent.resolveActivity(getActivity()
						.getPackageManager()) != null) {
					startActivity(mapIntent);
				}
			}
		}
	}
}

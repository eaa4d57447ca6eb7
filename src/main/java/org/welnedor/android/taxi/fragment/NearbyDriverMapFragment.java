/*
 * Shows nearby drivers on a Google map for a passenger and lets the passenger filter them by
 * service tag. A sticky location event sets mLocation and latlng, then starts a fetch of nearby
 * drivers whose result is kept in locationArray. The map and the data can arrive in either order,
 * so setMap runs either from onMapReady or from the location event, and setMarkers runs either
 * from setMap or from the fetch callback, each time only once mMap is set. Each marker's id is
 * mapped to its driver JSON in markers, which the info window adapter and the click listener both
 * read. Choosing a tag in the dialog comes back through onServiceTagSelected, which fetches the
 * data again with the tag filter.
 */
package org.welnedor.android.taxi.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.PassengerAddressEvent;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.PermissionUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ArrayApiCallbackV4;

public class NearbyDriverMapFragment extends BaseFragment implements OnMapReadyCallback,
		ServiceTagFragment.ServiceTagCallback {

	public static final String TAG = NearbyDriverMapFragment.class
			.getSimpleName();
	public static final String ARG_ID = "id";
	private GoogleMap mMap;
	/**
	 * Camera zoom used by setMap, set to 14 in onCreate.
	 */
	float zoom;
	private String mAddress;
	private TaxiApp mTaxiApp;
	/**
	 * Marker id to driver JSON, rebuilt in full on every setMarkers call.
	 */
	private Hashtable<String, JSONObject> markers;

	/**
	 * Null means no tag filter, so getTagFilter adds nothing to the URL.
	 */
	protected String mChooseTag;
	protected int mTagPosition;
	protected Location mLocation;

	/**
	 * Set only from a location event, so a non-null value means a location has arrived.
	 */
	LatLng latlng;
	/**
	 * Latest nearby-driver response; it stays null until the first successful fetch.
	 */
	private JSONArray locationArray;

	private SupportMapFragment mMapFragment;

	private AQuery aq;
	/**
	 * Bound to the shared info window view, created in the MarkerInfoWindowAdapter constructor.
	 */
	private AQuery aqm;

	public static NearbyDriverMapFragment newInstance() {
		NearbyDriverMapFragment fragment = new NearbyDriverMapFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);

		mTaxiApp = (TaxiApp) getActivity().getApplication();
		markers = new Hashtable<String, JSONObject>();
		zoom = 14.0F;
		mTagPosition = 0;
		this.setTitle(R.string.choose_role_passenger);
		mTaxiApp.trackScreenName("/NearbyDriverMap");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);
		View v = inflater.inflate(R.layout.nearby_map_fragment, container,
				false);

		aq = new AQuery(v);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// mMapFragment lives on the fragment instance, so when only the view is rebuilt this check
		// keeps a second map child from being added and the map from being requested again.
		if (mMapFragment == null) {
			// --- start MapFragment ---
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getChildFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(R.id.content_frame, mMapFragment);
			fragmentTransaction.commit();

			mMapFragment.getMapAsync(this);
		}

		setTagText();

		// AQuery finds the click handler by its method name, so renaming openChooseTagFragment or
		// speedyBooking breaks these bindings without any compile error.
		aq.id(R.id.relativeLayoutTagSpinnerContainer).clicked(this,
				"openChooseTagFragment");

		// 快速呼單 button
		 aq.id(R.id.booking).clicked(this, "speedyBooking");
	}

	public void openChooseTagFragment() {
		Log.d(TAG, "openChooseTagFragment");

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		// Any open "dialog" is removed first so that only one tag chooser shows, and the back
		// stack entry lets Back close it.
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		Bundle bundle = new Bundle();
		ServiceTagFragment newFragment = ServiceTagFragment
				.newInstance(false, mTagPosition);
		// The target lets the dialog reach this fragment, which implements ServiceTagCallback.
		newFragment.setTargetFragment(this, 0);
		newFragment.show(ft, "dialog");
	}

	public void trackFilterTagEvent(String tag) {
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory("browse").setAction("filter tag")
				.setLabel(tag);

		mTaxiApp.getTracker().send(event.build());
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	public void onStart() {
		super.onStart();
		// Sticky registration hands over the last posted location and address events at once, so
		// events posted before this fragment started are still received.
		EventBus.getDefault().registerSticky(this);

		// No location yet, so the activity is asked to connect to Play services; this cast
		// requires the host to be a MainActivity.
		if (mLocation == null) {
			((MainActivity) getActivity()).connectPlayService();
		}
	}

	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public void onEventMainThread(PassengerLocationEvent event) {
		// This compares references, so a sticky re-delivery of the same Location object at the
		// next onStart does not fetch again, while a new object with the same coordinates does.
		if (mLocation != event.location) {
			mLocation = event.location;

			latlng = new LatLng(mLocation.getLatitude(), mLocation
					.getLongitude());
			Log.d(TAG, "use latlng " + latlng);
			// If the map is not ready yet, onMapReady draws it later, because latlng is now set.
			if (mMap != null) {
				setMap();
			}

			getNearbyServiceData();
		}
	}

	public void onEventMainThread(PassengerAddressEvent event) {
		Log.d(TAG, event.toString());
		setAddress(event.address);
	}

	public void getNearbyServiceData() {
		Log.d(TAG, "getNearbyServiceData");

		final String url = getApiUrl();
		ArrayApiCallbackV4 cb = new ArrayApiCallbackV4(
				getActivity()) {

			@Override
			public void onSuccess(String url, JSONArray json,
					AjaxStatus status) {
				try {
					// Only toString(2) can throw here; if it does, locationArray keeps its old
					// value.
					Log.d(TAG, json.toString(2));
					// Stored before drawing so that setMap can place these markers later if the
					// map is not ready yet.
					locationArray = json;

					if (mMap != null) {
						setMarkers();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onHttpError(AjaxStatus bstatus) {

			}

			@Override
			public void onPostLoading() {

			}

			@Override
			public void onApiError(JSONArray json) {

			}
		};

		aq.ajax(url, null, JSONArray.class, cb);
	}

	private String getTagFilter() {
		String tag = "";
		// For example, a chosen tag "x" gives "&tag=x", appended to the nearby URL; with no tag
		// the URL stays unfiltered.
		if (mChooseTag != null) {
			tag = "&tag=" + mChooseTag;
		}
		return tag;
	}

	private String getApiUrl() {
		// Needs a non-null mLocation; the location event sets it first, and onServiceTagSelected
		// checks it.
		String url = API.driverNearby(mLocation.getLatitude(),
				mLocation.getLongitude())
				+ getTagFilter();
		return url;
	}

	public void setAddress(String address) {
		mAddress = address;

		// A null address leaves the text shown before.
		if (mAddress != null) {
			aq.id(R.id.textViewLocation).text(mAddress);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuUtil.addDriverList(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.nearby_list:
			startListView();
			break;
		}

		// The super call runs even after the list item has been handled.
		return super.onOptionsItemSelected(item);
	}

	private void startListView() {
		// Does nothing until both the data and a location are present.
		if (locationArray != null && mLocation != null) {
			JSONArray nearbyArray = new JSONArray();
			for (int i=0; i<locationArray.length(); i++) {
				JSONObject taxi = locationArray.optJSONObject(i);
				// A missing "visible" counts as visible, so only entries with an explicit false
				// are dropped; three drivers with one hidden give a list of two.
				if (!taxi.optBoolean("visible", true)) {
					continue;
				}
				nearbyArray.put(taxi);
			}
			PassengerActivity activity = (PassengerActivity) getActivity();
			activity.startNearbyDriverListFragment(nearbyArray, mLocation);
		}
	}

	/**
	 * setMap runs here only if a location or nearby data has already arrived. Otherwise the location event and
	 * fetch callback do the drawing.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG, "onMapReady");
		if (googleMap != null) {
			mMap = googleMap;
			if (latlng != null || locationArray != null) {
				setMap();
			}
		}
	}

	/**
	 * Runs again for each new location, which redoes the padding, camera and markers and installs
	 * a new info window adapter each time.
	 */
	private void setMap() {
		// Move google logo
		int relativeTagHeight = aq.id(R.id.relativeLayoutTagSpinnerContainer)
				.getView().getHeight();
		int padding = getResources().getDimensionPixelSize(
				R.dimen.google_logo_padding);
		mMap.setPadding(0, 0, 0, relativeTagHeight + padding);

		// Disable Google map toolbar
		mMap.getUiSettings().setMapToolbarEnabled(false);

		if (PermissionUtil.hasLocationPermissions(getActivity())) {
			mMap.setMyLocationEnabled(true);
		}

		// Move map
		if (latlng != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
		}

		if (locationArray != null) {
			setMarkers();
		}

		mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
		mMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
	}

	private void setMarkers() {
		// Both are cleared together so that no stale marker id still maps to a driver.
		mMap.clear();
		markers.clear();
		Log.d(TAG, "locationArray:" + locationArray);

		for (int i = 0; i < locationArray.length(); i++) {
			JSONObject json = locationArray.optJSONObject(i);
			JSONObject loc = json.optJSONObject("loc");
			double lat = loc.optDouble("lat");
			double lng = loc.optDouble("lng");
			LatLng latlng = new LatLng(lat, lng);
			Marker m = mMap.addMarker(new MarkerOptions().position(latlng)
					.title(json.optString("name"))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.pin_driver_location)));
			// Keyed by the map's marker id, which is what the info window adapter and the click
			// listener get back.
			markers.put(m.getId(), json);
		}
	}

	private void initImageLoader() {
		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);
		// Integer division: a memory class of 64 gives 8 MiB (8388608 bytes) and a FIFO limit of
		// 7388608; a class of 20 gives 2 MiB.
		final int memoryCacheSize = 1024 * 1024 * (am.getMemoryClass() / 8);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(memoryCacheSize)
				.memoryCache(
						new FIFOLimitedMemoryCache(memoryCacheSize - 1000000))
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Builds the whole window in getInfoWindow; when that returns null, the map falls back to
	 * getInfoContents, which also returns null, so the default window is used.
	 */
	public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private Marker markerShowingInfoWindow;
		/**
		 * One inflated view is reused for every marker's info window.
		 */
		private View v;
		/**
		 * URL of the avatar last loaded into v; a match with the current URL skips a reload.
		 */
		private String mLastUrl = "";
		private String mUrl = "";
		private Marker mMarker;

		public MarkerInfoWindowAdapter() {
			Log.d(TAG, "@MarkerInfoWindowAdapter");

			initImageLoader();
			// DisplayImageOptions
			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.img_profile_placeholder)
					.showImageOnFail(R.drawable.img_profile_placeholder)
					.showImageOnLoading(R.drawable.img_profile_placeholder)
					.build();

			v = getActivity().getLayoutInflater().inflate(
					R.layout.map_info_item, null);
			aqm = new AQuery(v);
		}

		@Override
		public View getInfoContents(Marker marker) {
			Log.d(TAG, "@getInfoWindow");

			return null;
		}

		/**
		 * The map draws an info window as a snapshot, so an image set after getInfoWindow returns
		 * shows only after the window is hidden and shown again.
		 */
		private void refreshInfoWindow() {
			// Refresh info window
			if (mMarker != null && mMarker.isInfoWindowShown()) {
				mMarker.hideInfoWindow();
				mMarker.showInfoWindow();

			}
		}

		@Override
		public View getInfoWindow(Marker marker) {
			Log.d(TAG, "@getInfoContents");
			mMarker = marker;

			// Markers not in the table get null, which leads to the default window.
			JSONObject taxi = markers.get(marker.getId());
			if (taxi == null) {
				return null;
			}

			// The taxi line is hidden by default and is shown only when its name is not empty.
			aqm.id(R.id.taxiline).gone();

			if (taxi.optBoolean("visible", true)) {

				aqm.id(R.id.name).visible();
				aqm.id(R.id.text_invisible).gone();
				aqm.id(R.id.frameLayoutAvgRank).visible();

				aqm.id(R.id.name).text(taxi.optString("name"));

				// Set avatar.
				String imageUrl = "";
				String driver_id = taxi.optString("id");
				String photo = null;

				// The photo URL is nested as photo.photo and is used only when both levels are
				// non-null.
				if (!taxi.isNull("photo")
						&& !taxi.optJSONObject("photo").isNull("photo")) {
					photo = taxi.optJSONObject("photo").optString("photo");
				}

				aqm.id(R.id.ratingBarAvgRank).gone();
				aqm.id(R.id.avatar_taxiline).gone();
				aqm.id(R.id.avatar_driver).visible();

				if (TaxiUtil.isFacebookAccount(driver_id)) {
					// Strips the first three characters, the length of "FB:", so "FB:123" gives
					// "123".
					String fid = driver_id.substring("FB:".length());

					if (photo != null && photo.length() > 0) {
						imageUrl = photo;
					} else {
						// Build FB avatar url
						imageUrl = FacebookUtil.pictureNormal(fid);
					}
				} else {
					// Check if driver account has photo.
					if (photo != null && photo.length() > 0) {
						imageUrl = photo;
					} else {
						// Use default drawable.
						imageUrl = "";
					}
				}

				mUrl = imageUrl;
				if (mUrl.isEmpty()) {
					aqm.id(R.id.avatar_driver).image(R.drawable.img_profile_placeholder);
					mLastUrl = mUrl;
					refreshInfoWindow();
				} else if (!mUrl.equals(mLastUrl)) {
					// Uses the memory and file caches, with a target width of 240 and no fallback
					// resource.
					aqm.id(R.id.avatar_driver).image(mUrl, true, true, 240, 0, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							// On success the URL is remembered; on failure mLastUrl is reset so
							// that the next opening tries the load again.
							if (status.getCode() == 200) {
								iv.setImageBitmap(bm);
								mLastUrl = mUrl;
								refreshInfoWindow();
							} else {
								aqm.id(R.id.avatar_driver).image(R.drawable.img_profile_placeholder);
								mLastUrl = "";
								refreshInfoWindow();
							}
						}
					});
				}

				// taxi line
				if (taxi.has("taxiline")
						&& taxi.optJSONObject("taxiline") != null) {
					JSONObject taxiJson = taxi.optJSONObject("taxiline");
					String taxiLine = taxiJson.optString("name");

					if (taxiLine.length() > 0) {
						aqm.id(R.id.taxiline).text(taxiLine).visible();
					}
				}

				LayoutUtil.setAvgRank(aqm, taxi);
				refreshInfoWindow();
			} else {
				aqm.id(R.id.name).gone();
				aqm.id(R.id.text_invisible).visible();
				aqm.id(R.id.frameLayoutAvgRank).gone();
				aqm.id(R.id.avatar_driver).image(R.drawable.img_profile_placeholder);
				mLastUrl = "";
				refreshInfoWindow();
			}

			return v;
		}
	}

	private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			JSONObject taxi = markers.get(marker.getId());

			// Only visible drivers open the detail screen.
			if (taxi.optBoolean("visible", true)) {
				PassengerActivity activity = (PassengerActivity) getActivity();
				activity.startDriverFragment(taxi, false, false);
			}
		}
	};

	@Override
	public void onServiceTagSelected(int position) {
		mTagPosition = position;

		// The position indexes TagUtil.TAGS; the chosen tag is used by every later getApiUrl call.
		mChooseTag = TagUtil.TAGS[mTagPosition];

		// With no location yet, nothing is fetched now; the next location event fetches with this
		// filter.
		if (mLocation != null) {
			getNearbyServiceData();
		}

		setTagText();

		trackFilterTagEvent(mChooseTag);
	}

	private void setTagText() {
		aq.id(R.id.text_tag).text(TagUtil.getStringFromTag(getActivity(), mChooseTag));
	}

	public void speedyBooking() {
		((MainActivity)getActivity()).speedCall(mTagPosition, true);
	}
}

/*
 * Shows a passenger's ongoing taxi task: driver details, pickup and driver pins on a map, the
 * distance to pickup, and a countdown to the next driver-location poll. The task JSON arrives as a
 * string argument, is parsed in onCreate, and is replaced whenever checkTaskStatus fetches a fresh
 * copy; each fetched location is written into the driver object. onViewCreated fills the views and
 * requests the map, onMapReady places the pins, and onResume/onPause start and stop a Handler loop
 * that ticks once a second and polls after ten ticks. Status changes arrive through sticky
 * EventBus events or the application's stored status pair, and either route can move to another
 * screen through PassengerActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.Changeable;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.dialog.DialogUtil;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.PermissionUtil;
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

/**
 * The host activity is cast to PassengerActivity for every navigation call and must implement
 * Changeable, which onCreate checks.
 */
public class PassengerTaskOnGoingFragment extends BaseFragment implements
		OnMapReadyCallback, GoogleMap.OnMapClickListener{

	protected AQuery aq;

	private static final String TAG = "PassengerTaskOnGoingFragment";

	/**
	 * Task JSON; checkTaskStatus replaces it with each successful fetch, but views filled from it
	 * in onViewCreated are not refilled then.
	 */
	protected JSONObject item;
	protected Changeable changeable;
	protected TaxiApp mTaxiApp;
	long updateTime;
	/**
	 * Latest status object of item, recomputed each time item is refetched.
	 */
	Status mStatus;


	/**
	 * Taken from item's driver entry in onCreate and again in onViewCreated; updateLocation writes
	 * each fetched location into its loc key, which getDistanceStr and getToastMessage then read.
	 */
	private JSONObject driver;
	/**
	 * Driver coordinates from the last location poll; -1 until the first successful response, and
	 * only animateToLocation reads them.
	 */
	double mCurrentLatitude = -1;
	double mCurrentLongitude = -1;

	/**
	 * Pickup coordinates read from item's pick_up.loc in onViewCreated; they stay -1 when pick_up
	 * or its loc is absent.
	 */
	double mCurrentLatitude_pickup = -1;
	double mCurrentLongitude_pickup = -1;
	/**
	 * Formats kilometres with at most one decimal, e.g. 1.2345 becomes "1.2" and 12.0 becomes
	 * "12".
	 */
	DecimalFormat distanceFormatter = new DecimalFormat("##.#");

	/**
	 * Set between startUpdateLocation and stopUpdateLocation; the request's onPostLoading
	 * reschedules the tick only while it is set, so a reply landing after onPause does not restart
	 * polling.
	 */
	private AtomicBoolean isUpdateLocation = new AtomicBoolean(false);

	private Marker mTaxiMarker, mPassengerMarker;

	MapView mMapView;
	GoogleMap mGoogleMap;

	public static final int DELAY_MILLIS_1_SECONDS = 1000;
	public static final int DELAY_MILLIS_10_SECONDS = 10000;

	/**
	 * Seconds since the last successful location fetch, shown in the update_time label; reset to 0
	 * in updateLocation's success path.
	 */
	private int update_second = 0;


	Handler handler = new Handler();

	/**
	 * Ticks once per second: bumps the counter, polls once it exceeds 9 (the tenth tick after a
	 * reset, and each later tick until a reply resets it), refreshes the label, then re-posts
	 * itself. Clearing before posting keeps at most one pending copy in the handler queue.
	 */
	Runnable getDriverLocationRunnable = new Runnable() {
		@Override
		public void run() {
			update_second += 1;
			if( update_second > 9 ) {
				updateLocation(true);
			}
			clearScheduleUpdate();

			// getString needs the fragment to be attached to an activity, so the label update is
			// skipped otherwise while the loop keeps going.
			if( isAdded() ) {

				String messageStr = getString(R.string.task_driver_distance_update_time, Integer.toString(update_second));
				aq.id(R.id.update_time).text(messageStr);
			}
			scheduleUpdate();
		}
	};


	/**
	 * Serialises the task to a string argument so it survives fragment recreation; onCreate parses
	 * it back.
	 */
	public static PassengerTaskOnGoingFragment newInstance(JSONObject item) {
		PassengerTaskOnGoingFragment f = new PassengerTaskOnGoingFragment();
		Bundle b = new Bundle();
		b.putString("item", item.toString());
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTaxiApp = (TaxiApp) getActivity().getApplication();
		try {
			item = new JSONObject(getArguments().getString("item"));
			mStatus = CallInfo.getLatestStatusObject(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Fails fast with a clearer message when the host activity does not implement
			// Changeable.
			changeable = (Changeable) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement Changeable");
		}
		updateTime = System.currentTimeMillis();
		driver = item.optJSONObject("driver");

		setTitle(R.string.task_info_title);
		setShowActionBar(false);

		mTaxiApp.trackScreenName("/user/TaskInfo");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.passenger_ongoing_task_info,
				container, false);
		aq = new AQuery(view);

		mMapView = view.findViewById(R.id.map);
		// MapView needs its lifecycle forwarded by hand: onCreate here, then onResume, onPause and
		// onDestroyView below.
		mMapView.onCreate(savedInstanceState);

		return view;
	}
	/**
	 * Receives the map requested by getMapAsync in onViewCreated. The my-location layer is enabled
	 * only when location permission is granted, and showLocation places both pins before the view
	 * is made visible.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG, "onMapReady");
		mGoogleMap = googleMap;
		if (mGoogleMap != null) {
			if (PermissionUtil.hasLocationPermissions(getActivity())) {
				mGoogleMap.setMyLocationEnabled(true);
			}
			this.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			showLocation();
			mMapView.setVisibility(View.VISIBLE);

			final UiSettings uiSettings = mGoogleMap.getUiSettings();
			if (uiSettings != null) {
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setZoomGesturesEnabled(true);
				uiSettings.setTiltGesturesEnabled(true);
				uiSettings.setScrollGesturesEnabled(true);
				uiSettings.setCompassEnabled(true);
				uiSettings.setRotateGesturesEnabled(true);
				uiSettings.setMyLocationButtonEnabled(true);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mMapView.getMapAsync(this);

		// AQuery's clicked(handler, name) binds by method name through reflection, so
		// showTaskDetail and the other click targets must stay public and keep their names.
		aq.id(R.id.text_detail).clicked(this, "showTaskDetail");



		updateDistanceView();
		aq.id(R.id.holder_budget).gone();

		// showLocation in onMapReady reads the pickup fields set here to place the pins and centre
		// the camera.
		JSONObject pick_up = item.optJSONObject("pick_up");
		if ( pick_up != null ) {
			JSONObject mPickupLoc = pick_up.optJSONObject("loc");
			if ( mPickupLoc != null ) {
				double latitude = mPickupLoc.optDouble("lat");
				double longitude = mPickupLoc.optDouble("lng");
				mCurrentLatitude_pickup = latitude;
				mCurrentLongitude_pickup = longitude;
			}
		}


		// The budget row is shown only when reservation_detail has a budget key; optInt yields 0
		// if the value is not numeric.
		if ( item.optJSONObject("reservation_detail") != null && item.optJSONObject("reservation_detail").has("budget") ){
			aq.id(R.id.holder_budget).visible();
			aq.id(R.id.budget).text(String.valueOf(item.optJSONObject("reservation_detail").optInt("budget")));
		}

		int estimate_time = item.optInt("estimate_time");
		// An estimate_time of 0, which is also what optInt returns for a missing key, hides the
		// arrival row.
		if( estimate_time != 0) {
			aq.id(R.id.estimate_time).text(mTaxiApp.getString(R.string.ongoing_arrival_time, LayoutUtil.getEstimateTime(getContext(), estimate_time)));
			aq.id(R.id.estimate_time).visible();
		} else {
			aq.id(R.id.estimate_time).gone();
		}

		updateTipsView();

		aq.id(R.id.driver).visible();
		aq.id(R.id.passengerHolder).gone();
		if (item.has("driver")) {
			driver = item.optJSONObject("driver");
			if (driver != null) {
				String driver_id = driver.optString("id");

				String photo_url = null;
				// photo_url stays null when the photo entry or its nested photo field is missing
				// or JSON null.
				if ( !driver.isNull("photo") && !driver.optJSONObject("photo").isNull("photo") ){
					photo_url = driver.optJSONObject("photo").optString("photo");
				}

				// For ids with the fb_ prefix and no photo URL, the Facebook picture for the id
				// after the three-character prefix is used; other drivers without a photo keep the
				// layout's default avatar.
				if( driver_id.startsWith("fb_") ) {
					if (photo_url != null) {
						aq.id(R.id.avatar).image(photo_url);
					} else {
						aq.id(R.id.avatar).image(FacebookUtil.pictureLarge(driver_id.substring(3)));

					}
					aq.id(R.id.avatar).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else if( photo_url != null ) {
					aq.id(R.id.avatar).image(photo_url);
					aq.id(R.id.avatar).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				String phone = driver.optString("phone");
				aq.id(R.id.name).text(driver.optString("name"));
				aq.id(R.id.plate).text(driver.optString("plate"));
				aq.id(R.id.model).text(driver.optString("model"));
				aq.id(R.id.phone).text(phone);
			}
			// The click is bound only when the task has a driver key; otherwise the whole driver
			// row is hidden.
			aq.id(R.id.driver).clicked(
					this,
					"onDriverClicked");
		} else {
			aq.id(R.id.driver).gone();
		}
		aq.id(R.id.btn_phone)
				.clicked(this, "call_driver");

		// Tapping the location-update hint text also calls the driver, sharing call_driver with
		// the phone button.
		aq.id(R.id.text_location_update_hint)
				.clicked(this, "call_driver");
		aq.id(R.id.img_location_update_hint_close)
				.clicked(this, "closeLocationHint");

		aq.id(R.id.btn_message)
				.clicked(this, "message");

		updateMessageCountView();
	}

	public void closeLocationHint(){
		aq.id(R.id.layout_location_update_hint).gone().animate(android.R.anim.fade_out);
	}

	private void updateMessageCountView() {
		// The count comes from the task JSON as loaded; 0 or a missing key leaves the layout's
		// label unchanged.
		int count = item.optInt("message_count");
		if( count > 0){
			aq.id(R.id.text_message).text(getString(R.string.message_call_short)+" ("+count+")");
		}
	}

	public void showTaskDetail() {
		PassengerActivity activity = (PassengerActivity) getActivity();
		// Passes true here, whereas showCallInfoFragment passes false for the same item.
		activity.startPassengerTaskInfoFragment(item, true);
	}

	private void updateTipsView() {
		// isNull is true for both a missing key and JSON null, so either hides the tip row.
		if( !item.isNull("extra") ) {
			aq.id(R.id.layout_tip).visible();
			aq.id(R.id.extra_tip).text(item.optString("extra"));
		} else {
			aq.id(R.id.layout_tip).gone();
		}
	}

	/**
	 * Appends the status message in parentheses, e.g. msg "late" gives " (late)", or an empty
	 * string when msg is null.
	 */
	String getMessage() {
		if (mStatus.msg != null) {
			return " (" + mStatus.msg + ")";
		} else {
			return "";
		}
	}

	/**
	 * Falls back to a localised default when no status was parsed; onResume compares the result
	 * with "arrived".
	 */
	protected String getLatestStatus() {
		if( mStatus != null) {
			return mStatus.status;
		}

		return getString(R.string.task_status_default);
	}



	/**
	 * onResume skips location polling once the status is complete or cancelled.
	 */
	private boolean isFinished() {
		return mStatus.isCOMPLETE() || mStatus.isCANCEL();
	}

	private boolean hasDriver() {
		return !item.isNull("driver");
	}

	void updateView(AQuery aq, String status, int color) {
		aq.id(R.id.status).text(status);
	}

	/**
	 * Hidden when either side lacks a location; otherwise the distance row becomes tappable to
	 * open the driver tracer. It runs again after every location poll, so the row can appear once
	 * the first driver loc arrives.
	 */
	private void updateDistanceView() {

		String distanceString = getDistanceStr();
		if( TextUtils.isEmpty(distanceString) ) {
			aq.id(R.id.distanceHolder).gone();
		} else {
			aq.id(R.id.distance).text(distanceString);
			aq.id(R.id.distanceHolder).clicked(this, "showDriverLocation").visible();
		}
	}

	/**
	 * Returns null unless driver, pick_up, driver.loc and pick_up.loc are all present.
	 */
	private String getDistanceStr() {
		if( driver != null && !item.isNull("pick_up") ) {
			JSONObject pickup = item.optJSONObject("pick_up");
			if(!driver.isNull("loc") && !pickup.isNull("loc") ){
				String distance = getFormattedDistance(
						driver.optJSONObject("loc"), pickup.optJSONObject("loc"));
				return distance;
			}
		}
		return null;
	}

	private void call(String driver_id, String phone) {
		PhoneUtils.callPhone(getActivity(), phone);
		User user = mTaxiApp.getUser_2();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("User").setAction("Phone Call")
				.setCustomDimension(1, driver_id);
		if (user != null) {
			builder.setCustomDimension(1, user.getId());
		}

		// Send the event
		mTaxiApp.getTracker().send(builder.build());
	}

	/**
	 * Reads the driver's last known loc; the distance row that triggers this becomes clickable
	 * only when both locations exist.
	 */
	public void showDriverLocation() {
		JSONObject loc = driver.optJSONObject("loc");
		((PassengerActivity) getActivity()).startDriverTracerFragment(loc.optDouble("lat"), loc.optDouble("lng"), driver.optString("id"));
	}

	public void onDriverClicked() {
		Log.d(TAG, "onDriverClicked");
		PassengerActivity activity = (PassengerActivity) getActivity();
		activity.startDriverFragment(item.optJSONObject("driver"));
	}

	/**
	 * getDistance returns -1 for a missing location object; otherwise e.g. a 2500 m gap gives 2.5,
	 * formatted as "2.5".
	 */
	private String getFormattedDistance(JSONObject locFrom, JSONObject locPickup) {

		float distance = getDistance(locFrom, locPickup);
		if (distance != -1) {
			return distanceFormatter.format(getDistance(locFrom, locPickup));
		}
		return null;
	}

	/**
	 * Straight-line distance in kilometres from Location.distanceTo, which returns metres; -1 when
	 * either object is null.
	 */
	private float getDistance(JSONObject locFrom, JSONObject locPickup) {
		if ( locFrom != null && locPickup != null) {

			// Location 1
			double lat1 = locFrom.optDouble("lat");
			double lon1 = locFrom.optDouble("lng");

			Location locationA = new Location("from");
			locationA.setLatitude(lat1);
			locationA.setLongitude(lon1);

			// Location 2
			double lat2 = locPickup.optDouble("lat");
			double lon2 = locPickup.optDouble("lng");

			Location locationB = new Location("to");
			locationB.setLatitude(lat2);
			locationB.setLongitude(lon2);
			// distanceTo is in meters, returned value is in kilometers
			return locationA.distanceTo(locationB)/1000;
		}
		return -1;
	}

	/**
	 * Clears the map, draws the pickup and driver pins and centres at zoom 16 on the pickup point.
	 * Both pins start at the pickup coordinates; animateToLocation moves the driver pin to the
	 * polled position later.
	 */
	private void showLocation() {
		LatLng location = new LatLng(mCurrentLatitude_pickup,
				mCurrentLongitude_pickup);
		if (mTaxiMarker != null) {
			mTaxiMarker.remove();
		}
		mGoogleMap.clear();

		LatLng p_location = new LatLng(mCurrentLatitude_pickup,
				mCurrentLongitude_pickup);
		MarkerOptions p_marker = new MarkerOptions().position(p_location);
		p_marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_passanger_location));
		mPassengerMarker = mGoogleMap.addMarker(p_marker);

		MarkerOptions op = new MarkerOptions().position(location);
		op.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_location));
		mTaxiMarker = mGoogleMap.addMarker(op);
		mTaxiMarker.showInfoWindow();

		mGoogleMap.setOnMapClickListener(this);
		// The taxi pin's info window shows the driver's plate; other pins get the map's default
		// window.
		mGoogleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());

		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
				p_location, 16);
		mGoogleMap.moveCamera(center);
	}

	/**
	 * Runs after each successful poll: pans to the driver at the current zoom level so the user's
	 * zoom is kept, then redraws both pins because clear() removes every marker.
	 */
	private void animateToLocation() {
		if (mGoogleMap == null) {
			return;
		}
		LatLng location = new LatLng(mCurrentLatitude,
				mCurrentLongitude);

		float currentZoomLevel = mGoogleMap.getCameraPosition().zoom;

		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location,
				currentZoomLevel);
		mGoogleMap.animateCamera(update);

		if (mTaxiMarker != null) {
			mTaxiMarker.remove();
		}

		if (mPassengerMarker != null) {
			mPassengerMarker.remove();
		}

		mGoogleMap.clear();

		location = new LatLng(mCurrentLatitude_pickup, mCurrentLongitude_pickup);
		MarkerOptions p_marker = new MarkerOptions().position(location);
		p_marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_passanger_location));
		mPassengerMarker = mGoogleMap.addMarker(p_marker);

		location = new LatLng(mCurrentLatitude,
				mCurrentLongitude);

		MarkerOptions op = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver_location));
		mTaxiMarker = mGoogleMap.addMarker(op);
		mTaxiMarker.showInfoWindow();

		mGoogleMap.setOnMapClickListener(this);
	}

	/**
	 * Fetches once immediately; that request's onPostLoading then starts the one-second tick loop.
	 */
	public void startUpdateLocation() {
		isUpdateLocation.set(true);
		updateLocation(false);
	}

	/**
	 * The flag is cleared first, so a request still in flight does not reschedule when it
	 * finishes.
	 */
	public void stopUpdateLocation() {
		isUpdateLocation.set(false);
		clearScheduleUpdate();
	}

	@Override
	public void onDestroyView() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroyView();
	}

	/**
	 * A task already at "arrived" pops this screen. Otherwise its status is reconciled and polling
	 * starts only for a task with a driver that is neither complete nor cancelled.
	 */
	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();

		if(this.getLatestStatus().equals("arrived")) {
			requireActivity().getSupportFragmentManager().popBackStack();
		} else {
			checkIfTaskStatusChange();

			if (hasDriver() && !isFinished()) {
				startUpdateLocation();
			}
		}

		// Sticky registration redelivers the last TaskStatusChangeEvent that was posted before
		// this resume.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		stopUpdateLocation();

		EventBus.getDefault().unregister(this);

		super.onPause();
	}



	/**
	 * Events for other task ids are ignored. Arrival shows the dialog and then switches to the
	 * task info screen; cancellation only switches; any other status triggers a server fetch to
	 * decide.
	 */
	public void onEventMainThread(TaskStatusChangeEvent event) {
		Log.d(TAG, event.toString());

		if (event.getTaskId().equals(item.optString("id"))) {

			if( event.isArrived() ) {
				showDriverArrivedDialog();
				showCallInfoFragment();
			} else if( event.isCancel() ) {
				showCallInfoFragment();
			} else {
				checkTaskStatus();
			}
		}
	}

	private void showDriverArrivedDialog(){
		Dialog dialog = DialogUtil.getDriverArrivedDialog(getActivity(), item.optJSONObject("driver"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Refetches the task; if the latest status is no longer any of the three accepted kinds, it
	 * switches to the task info screen. The getActivity check skips navigation if the fragment
	 * detached while the request was in flight.
	 */
	private void checkTaskStatus() {
		String taskUrl = API.userTask(mTaxiApp.getUserId_2(), item.optString("id"));
		aq.ajax(taskUrl, null,
				JSONObject.class,
				new ApiCallbackV4(getActivity()) {
					@Override
					public void onPostLoading() {
						super.onPostLoading();
					}

					@Override
					public void onSuccess(String url,
										  JSONObject item, AjaxStatus status) {

						// The callback's item parameter hides the field, hence the qualified
						// assignment.
						PassengerTaskOnGoingFragment.this.item = item;
						PassengerTaskOnGoingFragment.this.mStatus = CallInfo
								.getLatestStatusObject(PassengerTaskOnGoingFragment.this.item);
						Log.d(TAG, "checkTaskStatus mStatus:" + mStatus.isNEW());

						// Task is no longer accepted by a driver
						if (getActivity() != null && !mStatus.isACCEPT() && !mStatus.isFCFW_ACCEPT() && !mStatus.isUSER_PICK_ACCEPT()) {
							showCallInfoFragment();
						}

					}
				});
	}

	private void showCallInfoFragment(){
		PassengerActivity activity = (PassengerActivity) getActivity();
		activity.startPassengerTaskInfoFragment(item, false);
	}


	/**
	 * The application holds the last status change it saw for a task. If it concerns this task and
	 * differs from mStatus, the screen backs out through a posted runnable, which runs after the
	 * current lifecycle call; otherwise the task is fetched from the server.
	 */
	public void checkIfTaskStatusChange(){
		TaskStatusPair taskStatus = mTaxiApp.getTaskStatusChange();
		if( mStatus != null && taskStatus != null) {
			Log.d(TAG, "mStatus.status:"+mStatus.status+" taskStatus.status.status:"+ taskStatus.status.status);
		}
		if (taskStatus != null && taskStatus.task.equals(item.optString("id")) && !mStatus.status.equals(taskStatus.status.status) ) {

			this.getView().post(new Runnable() {
				@Override
				public void run() {
					requireActivity().getOnBackPressedDispatcher().onBackPressed();
				}
			});
		} else{
			checkTaskStatus();
		}
	}

	private void showDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setMessage(title);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fetches the driver's current location by id. On success the reply becomes driver.loc, the
	 * distance row and map update, and the tick counter resets; onPostLoading restarts the
	 * one-second tick loop only while isUpdateLocation is set.
	 */
	public void updateLocation(final boolean showResultAsToast) {
		Log.d(TAG, "click updateLocation");

		aq.ajax("https://api.example/api/v4/driver/" + driver.optString("id") + "/location", JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG, "status: " + status +", returned: "+ json );

				try {
					// The reply is stored and the distance row refreshed before getDouble; a reply
					// missing lat or lng throws here, skipping the counter reset, so the next tick
					// polls again.
					driver.putOpt( "loc", json );
					updateDistanceView();
					mCurrentLatitude = json.getDouble("lat");
					mCurrentLongitude = json.getDouble("lng");
					animateToLocation();
					update_second = 0;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostLoading() {
				clearScheduleUpdate();
				if( isUpdateLocation.get() ) {
					scheduleUpdate();
				}
			}
		});

	}

	/**
	 * Builds the hint text from the base string, followed by the formatted time of the driver's
	 * last location when that time is positive, and by the distance in km when both locations
	 * exist.
	 */
	public String getToastMessage() {
		long time = 0;
		if(!driver.isNull("loc")) {
			JSONObject location = driver.optJSONObject("loc");
			time = location.optLong("time");
		}

		String messageStr = getString(R.string.task_driver_distance_hint);

		if( time > 0 ) {
			messageStr += (" "+TimeDateFormat.getTaskDate(getActivity(), time));
		}

		String distance = getDistanceStr();
		if( distance != null )  {
			messageStr += (" "+getString(R.string.task_driver_distance, distance));
		}
		return messageStr;
	}

	public Tracker getTracker() {
		return mTaxiApp.getTracker();
	}

	/**
	 * Dials the driver's phone and logs a User/Phone Call event labelled with the driver id,
	 * adding the passenger id as dimension 2 when a user is signed in.
	 */
	public void call_driver() {
		PhoneUtils.callPhone(getActivity(), driver.optString("phone"));

		User user = mTaxiApp.getUser_2();
		com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("User").setAction("Phone Call")
				.setLabel(driver.optString("id")).setCustomDimension(1, driver.optString("id"));
		if (user != null) {
			builder.setCustomDimension(2, user.getId());
		}

		// Send the event
		Tracker tracker = mTaxiApp.getTracker();
		tracker.send(builder.build());
	}

	/**
	 * One second per tick, so ten ticks separate a successful poll from the next.
	 */
	public void scheduleUpdate() {
		handler.postDelayed(getDriverLocationRunnable, DELAY_MILLIS_1_SECONDS);
	}

	public void clearScheduleUpdate() {
		handler.removeCallbacks(getDriverLocationRunnable);
	}
	public void message() {
		Log.d(TAG, "message_driver");
		PassengerActivity activity = (PassengerActivity) getActivity();
		activity.startMessageChatFragment(item);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Map taps reopen the taxi pin's info window; the listener is set only after showLocation
		// has created mTaxiMarker.
		mTaxiMarker.showInfoWindow();
	}

	/**
	 * Inflates one view per adapter and reuses it for every call, overwriting the plate text each
	 * time.
	 */
	public class MarkerInfoWindowAdapter implements
			GoogleMap.InfoWindowAdapter {
		private View v = getActivity().getLayoutInflater().inflate(
				R.layout.map_ongoing_info, null);

		@Override
		public View getInfoWindow(Marker marker) {

			// Setting up the infoWindow with current's marker info
			if (marker.getId().equals(mTaxiMarker.getId())) {
				((TextView) v.findViewById(R.id.text_plate)).setText(driver.optString("plate"));
				return v;
			} else {
				return null;
			}
		}

		/**
		 * Hiding and then showing makes the map redraw the window, which it otherwise renders once
		 * as a static image.
		 */
		private void refreshInfoWindow(){
			if (mTaxiMarker != null && mTaxiMarker.isInfoWindowShown()) {
				mTaxiMarker.hideInfoWindow();
				mTaxiMarker.showInfoWindow();
			}
		}

		/**
		 * For non-taxi markers both methods return null, so the map uses its default window.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

}

/*
 * Drives the driver's task list screen, which shows the driver's current street address and a
 * switch that turns the driver's availability on or off. Location fixes arrive as sticky EventBus
 * events registered in onCreate. Each fix clears the cached address and, if the fragment is
 * visible, starts a reverse-geocoding task that writes into the location text view. The address
 * survives recreation through the saved instance state and is shown again in onStart; a new lookup
 * starts there only when a fix exists but no address does. Tapping the switch sends a PUT with the
 * inverted availability flag. Only on success is the local Driver flipped, stored back in the app,
 * and the switch redrawn.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.GetAddressTask;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.util.ApiCallback;

public class DriverTaskListFragment extends TaskLogFragment {

	/**
	 * Reverse-geocodes the coordinates passed to execute, asking the superclass for one result,
	 * and writes the outcome into the location text view on the UI thread.
	 */
	protected class NearbyGetAddressTask extends GetAddressTask {

		public NearbyGetAddressTask(Context context) {
			super(context, 1);
		}

		@Override
		protected void onPostExecute(String address) {
			if (address != null) {
				mAddress = address;
				// A null result and the task's "error_exception" result both show the not-found
				// message, but only a non-null result is stored in mAddress.
				if (mAddress.equals("error_exception")) {
					aq.id(R.id.textViewLocation).text(
							R.string.nearby_address_not_found);
				} else {
					aq.id(R.id.textViewLocation).text(mAddress);
				}
				
			} else {
				aq.id(R.id.textViewLocation).text(
						R.string.nearby_address_not_found);
			}
		}

	}
	
	/**
	 * Last resolved address, saved under "address". Null means none is known yet or the location
	 * has changed since.
	 */
	public String mAddress;
	private Driver mDriver;
	/**
	 * Latest fix from EventBus. It stays null until the first Location event arrives, and
	 * getAddress must not run while it is null.
	 */
	private Location mLocation;
	
	/**
	 * EventBus calls this on the main thread. Clearing mAddress means that if the fragment is
	 * hidden now, onStart will start the lookup later.
	 */
	public void onEventMainThread(Location loc) {
		Log.d(TAG, loc.toString());
		mLocation = loc;
		mAddress = null;
		if (isVisible()) {
			getAddress();
		}
	}
	
	/**
	 * Shows a positioning message until the task reports back, and does nothing when the
	 * activity's play-services check fails.
	 */
	public void getAddress () {
		if (((BaseActivity) getActivity()).checkPlayServices()) {
			aq.id(R.id.textViewLocation).text(
					R.string.nearby_positioning);
			new NearbyGetAddressTask(getActivity()).execute(
					mLocation.getLatitude(), mLocation.getLongitude());
		}
	}

	public static TaskLogFragment newInstance() {
		TaskLogFragment f = new DriverTaskListFragment();
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDriver = mTaxiApp.getDriver();
		mTaxiApp.trackScreenName("/driver/TaskList");
		// Sticky registration may deliver the last Location right here. isVisible() is still false
		// at this point, so no lookup touches aq before onCreateView creates it.
		EventBus.getDefault().registerSticky(this);
		
		if (savedInstanceState != null) {
			mAddress = savedInstanceState.getString("address");
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.driver_task_log, container, false);
		aq = new AQuery(view);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setEmptyView(aq.id(android.R.id.empty).getView());
		// AQuery binds the click to the public method named "submit" by reflection, so renaming
		// submit silently breaks the switch.
		aq.id(R.id.service_switch).clicked(this, "submit");
        return view;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// Needs aq from onCreateView and mDriver from onCreate, both already set by this point.
		updateServiceSwitch();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Checks run in order and only the first failing one acts. Location updates are requested
		// only when both settings pass and no fix is held yet.
		if (!isLocationModeEnabled()) {
			showEnableLocationDialog();
		} else if (!isLocationSourceReliable()) {
			showEnableNetworkPositionServiceDialog();
		} else if(mLocation == null) { 
			mTaxiApp.checkRequestLocationUpdates();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (mAddress != null) {
			aq.id(R.id.textViewLocation).text(mAddress);
		}
		
		// This case arises when a Location arrived while the fragment was not visible.
		if (mLocation != null && mAddress == null) {
			getAddress();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putString("address", mAddress);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// logged in
		if (!TextUtils.isEmpty(mTaxiApp.getProvider())) {
			MenuUtil.addEditProfile(menu);
			MenuUtil.addLogout(menu);
		}

		MenuUtil.addSuggestion(menu);
		MenuUtil.addAbout(menu);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Pairs with registerSticky in onCreate so the bus stops delivering events to a destroyed
		// fragment.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void setDefaultEmptyView() {
		super.setDefaultEmptyView();
		aq.id(R.id.emptyTipText).text(R.string.task_list_empty_driver);
		aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_reservation);
	}
	
	/**
	 * Available gives yellow text and the "on" drawable; unavailable gives white text and the
	 * "off" drawable. The description and the switch always share one color.
	 */
	private void updateServiceSwitch() {
		TextView service_switch = aq.id(R.id.service_switch).getTextView();
		int service_switch_description_color = getResources().getColor(R.color.text_color_yellow);
		if (mDriver.isAvailable()) {
			service_switch.setText(R.string.service_switch_on);
			service_switch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_switch_on, 0);
		} else {
			service_switch_description_color = getResources().getColor(R.color.text_color_white);
			service_switch.setText(R.string.service_switch_off);
			service_switch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_switch_off, 0);
		}
		aq.id(R.id.service_switch_description).getTextView().setTextColor(service_switch_description_color);
		service_switch.setTextColor(service_switch_description_color);
	}
	
	/**
	 * For example, a currently available driver sends {"available":false}. mDriver is left
	 * untouched until the server answers, so a failed request leaves the switch as it was.
	 */
	public void submit() {
		Log.d(TAG, "submit");
		try {
			JSONObject driver = new JSONObject().put("available", !mDriver.isAvailable());
			Log.d(TAG, "driver: " + driver.toString(2));
			StringEntity entity = new StringEntity(driver.toString(), "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
			Map<String, Object> params = new HashMap<String, Object>();
			// The "%entity" key tells AQuery to send the JSON entity as the raw request body
			// rather than as form parameters.
			params.put("%entity", entity);
			
			// Dismissed in onFinish, which runs after both success and error.
			showTransmittingDialog();
			aq.ajax(
					"http://api.taxi.example/driver/" + mDriver.getId(),
					params,
					JSONObject.class,
					new ApiCallback(getActivity()) {
						@Override
						public void onSuccess(String url, JSONObject json, AjaxStatus status) {
							try {
								// Flips the local flag rather than reading the server's reply, so
								// false becomes true and true becomes false.
								boolean available = false;
								if (!mDriver.isAvailable()) {
									available = true;
								}
								mDriver.setAvailable(available);
								mTaxiApp.setDriver(mDriver);

								updateServiceSwitch();
								Log.d(TAG, "driver json:" + json.toString(2));
								
								// The action text embeds the new state, e.g. "Turn switch to
								// true".
								mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
								.setCategory("Driver")
								.setAction("Turn switch to " + available)
								.build());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onHttpError(AjaxStatus status) {
							super.onHttpError(status);
							showTransmissionErrorDialog();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							dismissTransmittingDialog();
						}
						
					}.method(AQuery.METHOD_PUT));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	String getRole() {
		return "driver";
	}

	private void showTransmittingDialog() {
		((BaseActivity) getActivity()).showDialog("service_switch", null, getString(R.string.service_switching_message));
	}

	private void dismissTransmittingDialog() {
		((BaseActivity) getActivity()).dismissDialog("service_switch");
	}

	private void showTransmissionErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.service_switching_error_title);
		builder.setMessage(R.string.service_switching_error_message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void showEnableLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.nearby_location_not_enabled_title);
		builder.setMessage(R.string.nearby_location_not_enabled_message);
		builder.setPositiveButton(R.string.nearby_enable_gps,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
		// Not cancelable and with only the settings button, so it stays up until the user follows
		// the button to the location settings.
		builder.setCancelable(false);
		builder.show();
	}

	private void showEnableNetworkPositionServiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.nearby_gps_only_title);
		builder.setMessage(R.string.nearby_location_not_enabled_message);
		builder.setPositiveButton(R.string.nearby_enable_gps,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
		// The cancel button closes the dialog without changing anything, leaving the device on
		// GPS-only positioning.
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * On API 19 and later it reads LOCATION_MODE, and a missing setting keeps the OFF default, so
	 * it counts as disabled. Older versions treat an empty allowed-providers list as disabled.
	 */
	public boolean isLocationModeEnabled() {
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(getActivity().getContentResolver(),
				        Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			enabled = locationMode == Settings.Secure.LOCATION_MODE_OFF ? false : true;
		} else {
		    String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(),
		    		Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		    enabled = TextUtils.isEmpty(locationProviders) ? false : true;
		}
		return enabled;
	}
	
	/**
	 * Reliable means network-assisted positioning is on. On API 19 and later that is high-accuracy
	 * or battery-saving mode, so device-only (GPS) mode or a missing setting gives false. Older
	 * versions check whether the network provider is enabled.
	 */
	public boolean isLocationSourceReliable() {
		boolean reliable = true;
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(getActivity().getContentResolver(),
				        Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			reliable = (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
					locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) ? true : false;
		} else {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			reliable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return reliable;
	}
}

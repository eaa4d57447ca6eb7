/*
 * Shows two readiness checks for the driver's device: whether the app is exempt from battery
 * optimization, and whether the device is on external power. Each check sets a good or warning
 * icon and makes its row clickable only while the condition is unmet, so a tap opens a dialog
 * explaining the fix. Both checks run again in onResume, so coming back from the system settings
 * screen refreshes the battery row. A power listener, registered in onResume and removed in
 * onPause, refreshes the power row while the screen is visible.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.manager.PowerConnectivityManager;

public class DriverSystemStatusFragment extends BaseFragment {

	private TaxiApp mTaxiApp;

	private AQuery aq;

	/**
	 * Created in onCreate; onResume registers the listener on it and onPause unregisters it, so it
	 * must exist before the first resume.
	 */
	PowerConnectivityManager powerConnectivityManager;

	public static DriverSystemStatusFragment newInstance() {
		DriverSystemStatusFragment f = new DriverSystemStatusFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.system_status);

		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		powerConnectivityManager = new PowerConnectivityManager(getContext());
		mTaxiApp.trackCommonScreenName("/DriverSystemStatus");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.system_status_fragment, container, false);
		aq = new AQuery(view);

		// AQuery looks up the handler method by this name string, so these methods must stay
		// public and no-arg, and renaming one silently breaks the tap.
		aq.id(R.id.ignore_battery_optimize).clicked(this, "openIgnoreBatteryOptimizeDialog");
		aq.id(R.id.connect_power_supply).clicked(this, "openConnectPowerSupplyDialog");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checked on every resume because the exemption can change in the system settings
		// screen that the battery dialog launches.
		chkIgnoreBatteryOptimizeStatus();
		chkPowerConnect();
		// Registered after the first check, so later plug and unplug events keep the row current
		// until onPause.
		powerConnectivityManager.register(powerConnectivityListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		powerConnectivityManager.unregister();
	}

	private void chkIgnoreBatteryOptimizeStatus() {
		aq.id(R.id.ignore_battery_optimize).visible();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
		if (isIgnoringBatteryOptimizations) {
			aq.id(R.id.img_ignore_battery_optimize).image(R.drawable.screen_icon_good);
			// Once the exemption is granted the row stops responding, so the explanation dialog
			// can no longer be opened.
			aq.id(R.id.ignore_battery_optimize).clickable(false);
		} else {
			aq.id(R.id.img_ignore_battery_optimize).image(R.drawable.screen_icon_bad);
			aq.id(R.id.ignore_battery_optimize).clickable(true);
		}
	}

	private void chkPowerConnect() {
		boolean isPowerConnected = isPowerConnected();
		if (isPowerConnected) {
			aq.id(R.id.img_connect_power_supply).image(R.drawable.screen_icon_good);
			aq.id(R.id.connect_power_supply).clickable(false);
		} else {
			// The power row uses a warning icon rather than the bad icon, which sets it apart from
			// the battery check.
			aq.id(R.id.img_connect_power_supply).image(R.drawable.icon_warning);
			aq.id(R.id.connect_power_supply).clickable(true);
		}

	}

	public boolean isPowerConnected() {
		return powerConnectivityManager.isPowerConnected();
	}

	public void openIgnoreBatteryOptimizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.ignore_battery_optimize_message).setPositiveButton(R.string.start_setup,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						// The "package:" URI names this app, so the system asks about exempting
						// this app only; the outcome is read back by the check in onResume.
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
						startActivity(intent);
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void openConnectPowerSupplyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.connect_power_supply_message).setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Both callbacks re-read the current power state instead of trusting which event fired, so a
	 * missed or repeated event still ends with the right icon.
	 */
	private final PowerConnectivityManager.PowerConnectivityEventListener powerConnectivityListener = new PowerConnectivityManager.PowerConnectivityEventListener() {
		@Override
		public void onPowerConnected() {
			chkPowerConnect();
		}

		@Override
		public void onPowerDisconnected() {
			chkPowerConnect();
		}
	};
}

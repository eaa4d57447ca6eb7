package org.welnedor.android.taxi.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import timber.log.Timber;

/**
 * Passes power connect and disconnect broadcasts to a single listener, from register until
 * unregister.
 */
public class PowerConnectivityManager {

	public interface PowerConnectivityEventListener{
		void onPowerConnected();
		void onPowerDisconnected();
	}
	
	PowerConnectivityEventListener eventListener;
	Context ctx;
	
	
	
	private static IntentFilter powerConnectedFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
	BroadcastReceiver powerConnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.d("onReceive %s", intent.toString());
			eventListener.onPowerConnected();		
		}
	};
	
	private static IntentFilter powerDisconnectedFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
	BroadcastReceiver  powerDisconnectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.d("onReceive %s", intent.toString());
			eventListener.onPowerDisconnected();
		}
	};
	
	public PowerConnectivityManager(Context ctx) {
		this.ctx = ctx;
	}
	
	
	public void register(PowerConnectivityEventListener eventListener) {
		this.eventListener = eventListener;
		// From API 33 an exported flag can be given. System broadcasts such as these still reach a
		// not-exported receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(powerConnectedReceiver, powerConnectedFilter, Context.RECEIVER_NOT_EXPORTED);
			ctx.registerReceiver(powerDisconnectedReceiver, powerDisconnectedFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(powerConnectedReceiver, powerConnectedFilter);
			ctx.registerReceiver(powerDisconnectedReceiver, powerDisconnectedFilter);
		}
	}
	
	/**
	 * Must follow register, because unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	public void unregister() {
		ctx.unregisterReceiver(powerConnectedReceiver);
		ctx.unregisterReceiver(powerDisconnectedReceiver);
		eventListener=null;
	}
	

	public boolean isPowerConnected() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
		// anything.
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		
		// Are we charging / charged?
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean isUSB = plugged == BatteryManager.BATTERY_PLUGGED_USB;
		boolean isAC = plugged == BatteryManager.BATTERY_PLUGGED_AC;
		
		if (isUSB)
			Timber.d("USB cable plugged");
		if (isAC)
			Timber.d("AC cable plugged");
		// Only USB and AC count. Wireless charging, or a missing extra (-1), returns false.
		return isUSB || isAC;
	}

}

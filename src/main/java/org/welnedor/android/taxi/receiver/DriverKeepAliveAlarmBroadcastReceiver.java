/*
 * Runs on each keep-alive alarm and checks the app's current driver. For a driver who is not
 * offline, it posts DriverKeepAliveEvent on the default EventBus if the driver service is running.
 * If the service is not running, it asks the app to show a notification instead. With no driver,
 * or an offline one, it only logs.
 */
package org.welnedor.android.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.greenrobot.event.EventBus;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.DriverKeepAliveEvent;
import org.welnedor.android.taxi.model.Driver;

public class DriverKeepAliveAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = DriverKeepAliveAlarmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        TaxiApp app = (TaxiApp) context.getApplicationContext();
        Driver driver = app.getDriver();

        // A null driver is handled the same as an offline one.
        if (driver != null && !driver.isOffline()) {
            if (app.isDriverServiceRunning()) {
                Log.d(TAG, "Driver is online and service is running. Sending KeepAplveEvent...");
                EventBus.getDefault().post(new DriverKeepAliveEvent());
            }
            else {
                Log.d(TAG, "Driver is online but service is not running. Sending notification...");
                // The notification uses the service-boot title and message strings, since the
                // service has to be started again.
                app.sendRequestNotification(context.getString(R.string.notification_service_boot_title),
                        context.getString(R.string.notification_service_boot_msg));
            }
        }
        else {
            Log.d(TAG, "Driver is offline.");
        }
    }
}

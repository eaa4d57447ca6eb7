/*
 * Runs as a foreground service while a driver is signed in and reports the device's position to a
 * location server over UDP. Fused location fixes come back to this service through a sticky
 * EventBus event. The service turns the latest fix into a JSON message and sends it from a
 * background thread, then waits briefly for a reply datagram whose arrival time feeds the stall
 * checks. A repeating five-minute alarm is set, and each DriverKeepAliveEvent re-sends a stale fix
 * or, when no fix exists yet, an error report. Plugging in or unplugging power switches between a
 * high-accuracy and a battery-saving location request. The wake lock, alarm, listeners and
 * location updates set up in onCreate are released in onDestroy.
 */
package org.welnedor.android.taxi.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.event.EventBus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.DriverKeepAliveEvent;
import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;
import org.welnedor.android.taxi.event.DriverUIStatusUpdateEvent;
import org.welnedor.android.taxi.manager.PowerConnectivityManager;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.receiver.DriverKeepAliveAlarmBroadcastReceiver;

import timber.log.Timber;

public class DriverServiceDaemon extends Service {

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000). It is used as the alarm period and,
     * halved to 150000 ms, as the age after which a keep-alive re-sends the last fix.
     */
    public static final long KEEP_ALIVE_TRIGGER_AT_MILLIS = 5 * 60 * 1000;
    private static final String TAG = DriverServiceDaemon.class.getSimpleName();

    private static final float DISPLACEMENT_THRESHOLD_ACTIVE = 0.0f; // no dist
    // filter
    private static final int UPDATE_INTERVAL_ACTIVE = 10 * 1000; // milliseconds
    private static final long FASTEST_INTERVAL_ACTIVE = 5000; // milliseconds

    private static final float DISPLACEMENT_THRESHOLD = 0.0f; // no dist filter
    private static final int UPDATE_INTERVAL = 20 * 1000; // milliseconds
    private static final long FASTEST_INTERVAL = 10 * 1000; // milliseconds

    /**
     * Used while charging: high accuracy, a fix about every 10 s and at most every 5 s. There is
     * no distance filter, so fixes keep arriving even when the device is not moving.
     */
    public static final LocationRequest activeLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL_ACTIVE)
            .setFastestInterval(FASTEST_INTERVAL_ACTIVE)
            .setSmallestDisplacement(DISPLACEMENT_THRESHOLD_ACTIVE);

    /**
     * Used on battery: balanced power accuracy, a fix about every 20 s and at most every 10 s.
     */
    private static final LocationRequest idleLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)
            .setSmallestDisplacement(DISPLACEMENT_THRESHOLD);

    private static final int ONGOING_NOTIFICATION_ID = 101;
    private static final int REQ_CODE = 0;

    private TaxiApp mTaxiApp;
    private FusedLocationProviderClient mFusedLocationClient;
    private String driverId;

    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    private PowerManager.WakeLock mWakelock;
    private ConnectivityManager connectivityManager;

    /**
     * Latest fix received through the event bus. It stays null until the first fix arrives, and
     * while it is null keep-alives send the error report instead.
     */
    private Location mLocation;
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if (locationResult != null && locationResult.getLastLocation() != null) {
                // The sticky post runs on a new thread, and the main-thread subscriber below
                // receives it. Because the event is sticky, it also stays available to subscribers
                // that register later.
                new Thread(() -> EventBus.getDefault().postSticky(new DriverLocationUpdateEvent(locationResult.getLastLocation()))).start();
            }
        }
    };

    PowerConnectivityManager powerConnectivityManager;
    /**
     * Charging changes rebuild the location request, because getLocationRequest picks the active
     * or idle request from the current charging state.
     */
    private final PowerConnectivityManager.PowerConnectivityEventListener powerConnectivityListener = new PowerConnectivityManager.PowerConnectivityEventListener() {
        @Override
        public void onPowerConnected() {
            resetLocationUpdate();
        }

        @Override
        public void onPowerDisconnected() {
            resetLocationUpdate();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");

        mTaxiApp = (TaxiApp) getApplication();

        createNotificationChannel();
        // Goes foreground before the driver check, so the notification is posted even when the
        // service stops right below.
        showForegroundNotification();

        Driver driver = mTaxiApp.getDriver();
        // Without a driver there is no id to report, so the service stops before registering
        // anything. onDestroy null-checks the members set below, which covers this path.
        if (null == driver) {
            Timber.w("Driver is null in onCreate, stopping service.");
            stopSelf();
            return;
        }
        driverId = driver.getId();

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            Timber.e(e, "EventBus registration failed");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Must be created before resetLocationUpdate, which reads its charging state to choose the
        // request.
        powerConnectivityManager = new PowerConnectivityManager(this);
        powerConnectivityManager.register(powerConnectivityListener);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        resetLocationUpdate();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starting the acknowledgement clock here makes the stall checks measure from service
        // start until the first reply.
        lastAckTime = System.currentTimeMillis();

        setKeepAliveAlarm();
        acquireWakeLock();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name_driver_status);
            String description = getString(R.string.channel_description_driver_status);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("DRIVER_STATUS",
                    name, importance);
            channel.setDescription(description);
            // The channel has no sound and no badge, so each rebuild of the status notification
            // stays silent.
            channel.setSound(null, null);
            channel.setShowBadge(false);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reposts the foreground notification. START_REDELIVER_INTENT also asks
        // the system to redeliver the last intent when it recreates the service.
        showForegroundNotification();
        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    public void updateStatus() {
        showForegroundNotification();
    }

    /**
     * Reposts the ongoing notification with the driver's current availability text. Reusing the
     * same notification id replaces the earlier notification.
     */
    public void showForegroundNotification() {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, DriverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DRIVER_STATUS")
                .setContentTitle(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.icon_push_driver) // the status icon
                .setContentIntent(pendingIntent) // The intent to send when the
                // entry is clicked
                .setOngoing(true)
                .setShowWhen(false);

        Driver driver = mTaxiApp.getDriver();
        if (null != driver && driver.isAvailable()) {
            builder.setTicker(getString(R.string.notification_status_available))
                    .setContentText(getString(R.string.notification_status_available));
        } else {
            builder.setTicker(getString(R.string.notification_status_unavailable))
                    .setContentText(getString(R.string.notification_status_unavailable));
        }
        Notification notification = builder.build();

        // On API 29+ the location service type is used when a location permission is granted
        int serviceType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (fineLocationGranted || coarseLocationGranted) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }
        }

        // If the typed call throws, a plain startForeground is tried. If that also fails, the user
        // is notified and the service stops.
        try {
            if (serviceType != 0) {
                ServiceCompat.startForeground(this, ONGOING_NOTIFICATION_ID, notification, serviceType);
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to start foreground service");
            // Try starting it again without explicit type if the first attempt failed
            try {
                startForeground(ONGOING_NOTIFICATION_ID, notification);
            } catch (Exception e2) {
                Timber.e(e2, "Failed to start foreground service even without type");
                FirebaseCrashlytics.getInstance().recordException(e2);
                // Notify user about the failure
                mTaxiApp.sendRequestNotification(getString(R.string.notification_service_boot_title),
                        getString(R.string.notification_service_boot_msg));
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");

        if (null != powerConnectivityManager) {
            powerConnectivityManager.unregister();
        }

        cancelKeepAliveAlarm();

        removeLocationUpdate();

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // ignore
        }

        releaseWakeLock();
    }

    public void resetLocationUpdate() {
        Timber.d("resetLocationUpdate");

        // Removing the callback first lets the new request, chosen by the current charging state,
        // replace the old one.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);

        // Updates need fine or coarse location. With neither granted, the driver is asked to grant
        // permission and the service stops.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            mTaxiApp.sendPermissionRequestNotification();
            stopSelf();
            return;
        }

        mFusedLocationClient.requestLocationUpdates(getLocationRequest(),
                mLocationCallback, Looper.myLooper());
    }

    @NonNull
    public LocationRequest getLocationRequest() {
        LocationRequest request;

        // Example: charger plugged in gives activeLocationRequest with a 10 s interval; unplugged
        // gives idleLocationRequest with a 20 s interval.
        if (powerConnectivityManager.isPowerConnected()) {
            Timber.d("Power connected, enter active mode");
            request = activeLocationRequest;
        } else {
            Timber.d("Power disconnected, enter power saving mode");
            request = idleLocationRequest;
        }

        return request;
    }

    public void removeLocationUpdate() {
        if (null != mFusedLocationClient) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding returns no interface.
        return null;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DriverUIStatusUpdateEvent event) {
        updateStatus();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DriverLocationUpdateEvent event) {
        // Stores the fix, then sends it on a separate thread, because postUpdate waits on the
        // network.
        mLocation = event;
        new Thread(() -> postLocationUpdate(false)).start();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DriverKeepAliveEvent event) {
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!fineLocationGranted && !coarseLocationGranted) {
            Log.w(TAG, "Location permissions NOT granted. Sending notification to request permission.");
            mTaxiApp.sendPermissionRequestNotification();
            stopSelf();
        }

        if (null != mLocation) {
            // The age is measured from the fix's own time. Example: a fix 3 minutes old gives
            // 180000 ≥ 150000, so it is re-sent with keepAlive; a fix 1 minute old sends nothing,
            // since it was already posted when it arrived.
            long lastLocUpdate = System.currentTimeMillis() - mLocation.getTime();

            // Re-send the last location when it is at least half a keep-alive period old
            if (lastLocUpdate >= KEEP_ALIVE_TRIGGER_AT_MILLIS / 2) {
                postLocationUpdate(true);
            }
        } else {
            Timber.d("onDriverKeepAliveEvent, mLocation == null");
            // With no fix yet, the server still gets a message, marked as an error.
            postLocationUpdateError();
        }
    }

    public void postLocationUpdate(boolean keepAlive) {
        // Requires mLocation to be set; both callers reach this only after a fix is stored.
        Timber.d("mLocation = %s", mLocation.toString());

        try {
            // Builds lat, lng and time, plus accuracy and speed only when the fix has them, and
            // nests this loc object in a driver object with id and instance.
            JSONObject loc = new JSONObject().put("lat", mLocation.getLatitude())
                    .put("lng", mLocation.getLongitude())
                    .put("time", mLocation.getTime());

            if (mLocation.hasAccuracy()) {
                loc.put("accuracy", mLocation.getAccuracy());
            }

            if (mLocation.hasSpeed()) {
                loc.put("speed", mLocation.getSpeed());
            }

            if (keepAlive) {
                // Does not affect location time
                loc.put("keepAlive", true);
            }

            JSONObject driver = new JSONObject().put("id", driverId)
                    .put("loc", loc)
                    .put("instance", mTaxiApp.getInstanceId());

            // Only builds the message on the calling thread; the network send runs on
            // postUpdateAsync's thread.
            postUpdateAsync(driver);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The analytics event mirrors the sent message: dimension 1 is the driver id, metric 1 is
        // accuracy and metric 2 is speed.
        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder().setCategory("location")
                .setAction("location update")
                .setCustomDimension(1, driverId);

        if (mLocation.hasAccuracy()) {
            eb.setCustomMetric(1, mLocation.getAccuracy());
        }

        if (mLocation.hasSpeed()) {
            eb.setCustomMetric(2, mLocation.getSpeed());
        }

        if (keepAlive) {
            eb.setLabel("keepAlive");
        }

        mTaxiApp.getDriverTracker().send(eb.build());
    }

    public void postLocationUpdateError() {
        JSONObject driver = null;
        try {
            // Same shape as a real fix, but it uses getJail's fixed coordinates, the current time
            // and an error flag, and carries no instance id.
            driver = new JSONObject().put("id", driverId)
                    .put("loc", getJail()
                            .put("time", System.currentTimeMillis())
                            .put("error", true));

            postUpdateAsync(driver);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder().setCategory("location")
                .setAction("location update")
                .setLabel("error")
                .setCustomDimension(1, driverId);

        mTaxiApp.getDriverTracker().send(eb.build());
    }

    public JSONObject getJail() throws JSONException {
        // Fixed coordinates, lat -90 and lng 0, sent in place of a real position.
        return new JSONObject().put("lat", -90).put("lng", 0);
    }

    private void postUpdateAsync(final JSONObject driver) {
        // Each update gets its own short-lived thread, so several sends can overlap.
        new Thread() {
            @Override
            public void run() {
                postUpdate(driver);
            }
        }.start();
    }

    /**
     * Static, so it keeps the last acknowledgement time across service instances in the process.
     * Sender threads write it, and checkIfStalled reads it.
     */
    static public long lastAckTime;

    /**
     * 32-byte receive buffer; a longer reply datagram is cut to this length.
     */
    byte[] rxBuf = new byte[32];

    private void postUpdate(JSONObject driver) {
        // The gap since the previous acknowledgement is checked before sending, so a stall is
        // reported on the next attempt after it starts.
        checkIfStalled();

        try {
            Timber.d(driver.toString(2));
        } catch (JSONException e) {
            Timber.e(e);

            e.printStackTrace();
        }

        // getBytes() with no argument uses the platform default charset.
        byte[] txBuffer = driver.toString().getBytes();

        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            // If no reply arrives in time, receive throws, the catch logs it and lastAckTime keeps
            // its old value, so the gap the stall check measures keeps growing.
            s.setSoTimeout(UPDATE_INTERVAL_ACTIVE);

            DatagramPacket p = new DatagramPacket(txBuffer, txBuffer.length, getAddress());
            s.send(p);

            DatagramPacket ack = new DatagramPacket(rxBuf, rxBuf.length);
            // The socket timeout bounds how long this thread waits for a reply datagram.
            s.receive(ack);

            Timber.d("ACK: %s", new String(ack.getData(), 0, ack.getLength()));
            // Any reply datagram counts as an acknowledgement; its content is only logged.
            lastAckTime = System.currentTimeMillis();
        } catch (Exception e) {
            Timber.e(e);

            e.printStackTrace();
        } finally {
            if (s != null) {
                // The socket is closed on every path, so each attempt releases it.
                s.close();
            }
        }
    }

    private void checkIfStalled() {
        boolean isAvailable = isNetworkAvailable();
        Timber.d("IsNetworkAvailable: %s", isAvailable);

        // Seconds since the last acknowledgement. Example: a last reply 45 minutes ago gives 2700
        // s, which passes the 1800 check but not 3600, so 'stalled 30' is reported. Under 600 s
        // nothing is reported.
        long timeout = (System.currentTimeMillis() - lastAckTime) / 1000;

        Timber.d("Location update latency %s s", timeout);

        // Stalls are reported only while a network is connected, so gaps while offline send no
        // stall events.
        if (isAvailable) {
            if (timeout > 3600) { // 60 min
                // The network is available but there has been no ACK for more than an hour:
                // report it and send the permission request notification.
                sendStalledEvent("reset");
                mTaxiApp.sendPermissionRequestNotification();
            } else if (timeout > (60 * 30)) { // 30 min
                sendStalledEvent("stalled 30");
            } else if (timeout > (60 * 20)) { // 20 min
                sendStalledEvent("stalled 20");
            } else if (timeout > (60 * 10)) { // 10 min
                sendStalledEvent("stalled 10");
            }
        }
    }

    private void sendStalledEvent(String stalled) {
        mTaxiApp.getDriverTracker().send(
                new HitBuilders.EventBuilder().setCategory("location")
                        .setAction("location update").setLabel(stalled).build());
    }

    private SocketAddress getAddress() {
        return new InetSocketAddress("gps.example", 4455);
    }

    public void setKeepAliveAlarm() {
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, DriverKeepAliveAlarmBroadcastReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(this, REQ_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // Inexact repeating alarm on elapsed time that wakes the device. It first fires about five
        // minutes from now, then about every five minutes, and the system may shift deliveries.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_TRIGGER_AT_MILLIS,
                KEEP_ALIVE_TRIGGER_AT_MILLIS, alarmIntent);
    }

    public void cancelKeepAliveAlarm() {
        if (null != alarmMgr) {
            // Cancels with the same PendingIntent that was scheduled. alarmMgr is null only when
            // onCreate stopped before setting the alarm.
            alarmMgr.cancel(alarmIntent);
        }
    }

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        int WAKE_MODE = PowerManager.PARTIAL_WAKE_LOCK;
        mWakelock = powerManager.newWakeLock(WAKE_MODE, "daemon:driverService");
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and held until releaseWakeLock runs in onDestroy.
        mWakelock.acquire();
    }

    public void releaseWakeLock() {
        if (null != mWakelock) {
            mWakelock.release();
        }
    }
}

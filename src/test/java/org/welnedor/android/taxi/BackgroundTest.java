/*
 * Checks work the app does off screen, such as push tokens, device binding, the driver's location
 * stream, thumbnails, SMS codes and power changes. Each test drives the app through inherited
 * helpers and then polls backend records with waitUntil until the expected fields appear. record
 * turns a missing record into an empty object, so polling conditions read defaults instead of
 * failing on null. Services are built and started by hand with Robolectric, and battery, running
 * services and alarms are set through shadows.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.welnedor.android.taxi.fragment.PhoneValidatedFragment;
import org.welnedor.android.taxi.service.DriverServiceDaemon;
import org.welnedor.android.taxi.service.ImageService;
import org.welnedor.android.taxi.service.MyFirebaseMessagingService;
import org.welnedor.stub.host.ShadowFirebaseMessaging;
import org.welnedor.stub.server.BackendServer;

import java.io.File;
import java.util.Collections;

/** Token upload, instance registration and binding, the location stream, thumbnails, SMS codes and power events. */
public class BackgroundTest extends DeviceTest {

    static JSONObject record(String kind, String id) {
        try {
            String r = BackendServer.record(kind, id);
            // BackendServer.record gives the stored JSON text or null; text that does not parse
            // becomes an AssertionError.
            return new JSONObject(r == null ? "{}" : r);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signInRegistersTheDeviceAndBindsThePassenger() throws Exception {
        signInPassenger("1001", "Amy Lin");
        // The instance id keys the instance record, which after sign-in holds the platform and a
        // push token starting with fcm-.
        String instance = taxi.getInstanceId();
        JSONObject i = record("instance", instance);
        assertEquals("Android", i.getString("platform"));
        assertTrue(i.getString("push_token").startsWith("fcm-"));
        // Binding comes after registration, so this polls the passenger record fb_1001 until its
        // _instances list names the instance.
        waitUntil("bound", () -> record("user", "fb_1001").optJSONArray("_instances").toString().contains(instance));
    }

    @Test
    public void refreshedTokenReachesTheServerForBothRoles() throws Exception {
        String uid = passengerHere("1001", "Amy Lin"), did = driverHere("2001", "Ben Chen");
        String token = ShadowFirebaseMessaging.newToken();
        // onNewToken is called directly on a created service, as happens when the token changes.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        // The new token must reach the passenger, the driver and the instance records before the
        // wait ends.
        waitUntil("tokens", () -> token.equals(record("user", uid).optString("_fcm_token")) && token.equals(record("driver", did).optString("_fcm_token"))
                && token.equals(record("instance", taxi.getInstanceId()).optString("push_token")));
        // String.valueOf turns a missing _instances array into the text null, so the poll keeps
        // waiting instead of throwing.
        waitUntil("driver bound", () -> String.valueOf(record("driver", did).optJSONArray("_instances")).contains(taxi.getInstanceId()));
    }

    @Test
    public void onlineDriverStreamsItsLocationAndKeepsAlive() throws Exception {
        String did = driverHere("2001", "Ben Chen");
        // The device is unplugged (EXTRA_PLUGGED 0) before the daemon starts, so the battery
        // interval applies.
        battery(0);
        taxi.updateDriverServiceDaemon();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DriverServiceDaemon.class.getName(), started.getComponent().getClassName());
        // The daemon is built from the intent the app started and is given a start command, since
        // Robolectric does not run started services.
        DriverServiceDaemon daemon = Robolectric.buildService(DriverServiceDaemon.class, started).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DriverServiceDaemon.class);
        // For now the system lists the daemon as running; emptying this list near the end is what
        // changes the second keep-alive's outcome.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running)); // the system lists it
        assertEquals(app.getString(R.string.notification_status_available),
                shadowOf(daemon).getLastForegroundNotification().extras.getString("android.text"));
        LocationManager lm = app.getSystemService(LocationManager.class);
        // On battery the GPS request interval is 10 s; once power is connected the request is read
        // again and expected at 5 s.
        assertEquals(10_000, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        // The sticky battery state changes first, so the app sees AC power when the
        // power-connected broadcast arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(50);
        assertEquals(5_000, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(25.05);
        old.setLongitude(121.52);
        // A fix three minutes old still reaches the server and is recognised by its latitude,
        // 25.05, in the location record.
        old.setTime(System.currentTimeMillis() - 3 * 60_000);
        shadowOf(lm).simulateLocation(old);
        waitUntil("location", () -> record("location", did).optDouble("lat") == 25.05);
        ShadowAlarmManager.ScheduledAlarm keepAlive = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent runs the keep-alive at once instead of at its
        // scheduled time.
        keepAlive.operation.send();
        waitUntil("keep-alive", () -> record("location", did).optBoolean("keepAlive"));
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList()); // the system stopped it
        keepAlive.operation.send();
        idle(100);
        // With no daemon running, the keep-alive is expected to leave exactly one match for the
        // boot title, as count finds it.
        assertEquals(1, count(app.getString(R.string.notification_service_boot_title)));
    }

    void battery(int plugged) {
        // A sticky broadcast stays readable through registerReceiver with a null receiver, which
        // gives the current battery state; 0 means not plugged in.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void thumbnailIsScaledTurnedUprightAndWatermarked() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Bitmap red = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffcc0000);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(photo)) { red.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // EXIF orientation 6 asks for a 90° turn, so the 400×200 picture is 200×400 when upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); // taken with the phone upright
        exif.saveAttributes();
        Bitmap plain = thumbnail(photo, false), marked = thumbnail(photo, true);
        // Asked for at size 100, the upright 200×400 picture is expected at 50×100, with its long
        // side scaled to 100.
        assertEquals(50, plain.getWidth());
        assertEquals(100, plain.getHeight());
        int changed = 0;
        // Only the green byte is compared. The red fill 0xcc0000 has no green, so a difference
        // above 0x2000, or 32 green levels, counts as a changed pixel.
        for (int x = 0; x < 50; x++) for (int y = 0; y < 100; y++) if (Math.abs((plain.getPixel(x, y) & 0xff00) - (marked.getPixel(x, y) & 0xff00)) > 0x2000) changed++;
        // More than 50 of the 5,000 pixels must differ.
        assertTrue(changed > 50);
    }

    Bitmap thumbnail(File photo, boolean watermark) {
        // A one-element array lets the anonymous receiver hand the path out.
        String[] path = new String[1];
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { path[0] = i.getStringExtra(ImageService.INTENT_THUMBNAIL_PATH); }
        };
        // Registered before the service starts, so its broadcast is not missed, and unregistered
        // afterwards, so a later call does not fill a stale array.
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter(ImageService.ACTION_IMAGE_PROCESS));
        Robolectric.buildService(ImageService.class, ImageService.getThumbnailServiceIntent(app, Uri.fromFile(photo).toString(), false, 100, watermark))
                .create().startCommand(0, 1);
        waitUntil("thumbnail", () -> path[0] != null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        return BitmapFactory.decodeFile(path[0]);
    }

    @Test
    public void smsCodeIsFilledInByItself() throws Exception {
        ChooseRole home = startApp();
        click(home, R.id.btn_passenger_login);
        MainActivity main = follow(home);
        registerPassenger(main, "1001", "Amy Lin");
        click(main, R.id.btn_skip);
        PhoneValidateActivity pv = follow(main);
        requestSmsCode(pv, "0912345678");
        String text = BackendServer.lastSms("+886912345678");
        // Without the sender tag the message must be ignored: 500 ms later the screen is still not
        // validated.
        sms(text.replace("[Findtaxi]", "")); // not from the app's sender: left alone
        idle(500);
        assertFalse(fragment(pv) instanceof PhoneValidatedFragment);
        // The unchanged message is read by the app, and the code is filled in and checked with no
        // typing.
        sms(text);
        waitUntil("validated", () -> fragment(pv) instanceof PhoneValidatedFragment);
        // The server then marks passenger fb_1001 as phone-validated.
        assertTrue(record("user", "fb_1001").getBoolean("validation_phone"));
    }
}

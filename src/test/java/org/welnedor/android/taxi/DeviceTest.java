/*
 * Base class for device tests with a second party. It delivers pushes queued on the stub server to
 * the app's messaging service as FCM would, reads the notifications that result, and broadcasts
 * incoming SMS messages. It also makes the other party's HTTP requests to the stub API, throwing
 * AssertionError on any failure. Accounts come from a login followed by a signup, and this
 * device's own passenger or driver is stored on TaxiApp in the same way sign-in stores it.
 * freshDevice runs before each test and resets the stubbed FCM device state, including
 * subscriptions.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.service.MyFirebaseMessagingService;
import org.welnedor.stub.host.ShadowFirebaseMessaging;
import org.welnedor.stub.server.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushes as FCM delivers them, notifications, and the other party's requests. */
public abstract class DeviceTest extends AppTest {
    /**
     * Paths without a host go under V4 in call; login and signup use V5.
     */
    static final String V4 = "https://api.example/api/v4", V5 = "https://api.example/api/v5";
    TaxiApp taxi;

    @Before
    public void freshDevice() {
        ShadowFirebaseMessaging.resetDevice();
        taxi = (TaxiApp) app;
        // Every media source gets a 2000 ms duration and no preparation delay, so the shadow
        // player can prepare the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // the app's sounds play
    }

    /** FCM delivers, one at a time, what the server sent to `to` (an app id, or a topic this device subscribed to). */
    int deliver(String to) {
        // Pushes are taken first, so pushes for a topic this device did not subscribe to are
        // dropped and 0 is returned.
        List<Map<String, String>> pushes = BackendServer.takePushes(to);
        if (to.startsWith("/topics/") && !ShadowFirebaseMessaging.isSubscribed(to.substring(8))) return 0;
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (Map<String, String> p : pushes) {
            Map<String, String> m = new HashMap<>(p);
            // Topic pushes keep the topic as sender, while direct pushes carry a fixed numeric
            // sender.
            m.put("from", to.startsWith("/topics/") ? to : "1234567890");
            fcm.onMessageReceived(new RemoteMessage.Builder(to).setData(m).build());
            // Each message is handled in turn, with a short pause between them.
            sleep(2);
        }
        idle(100);
        // Returns how many pushes were handed over, or 0 for an unsubscribed topic.
        return pushes.size();
    }

    List<Notification> notifications() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    Notification lastNotification() {
        List<Notification> all = notifications();
        assertFalse("no notification", all.isEmpty());
        return all.get(all.size() - 1);
    }

    /**
     * Returns the first notification whose text or title contains the given text.
     */
    Notification notification(String text) {
        for (Notification n : notifications()) if (text(n).contains(text) || title(n).contains(text)) return n;
        throw new AssertionError("no notification with " + text);
    }

    long count(String text) { return notifications().stream().filter(n -> text(n).contains(text) || title(n).contains(text)).count(); }

    /**
     * String.valueOf turns a missing extra into "null", so contains never throws.
     */
    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** The person taps a notification. */
    <T extends Activity> T open(PendingIntent pi) { return start(shadowOf(pi).getSavedIntent()); }

    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent i) {
        assertNotNull("no activity started", i);
        try {
            // The activity class is loaded from the intent's component name; an intent with no
            // component would throw here.
            return launch((Class<T>) Class.forName(i.getComponent().getClassName()), i);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone receives an SMS (one GSM deliver PDU from +886900000000, UCS-2 text). */
    void sms(String text) {
        // The fixed header bytes are followed by the UTF-16BE text's length in bytes and then the
        // text. write(int) keeps only the low eight bits, so the text must stay within 127
        // characters.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{0, 4, 12, (byte) 0x91, (byte) 0x88, (byte) 0x96, 0, 0, 0, 0, 0, 8, 0x52, 0x21, 0x51, 0x01, 0x23, 0x45, 0x23});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.writeBytes(ud);
        // The PDU goes in the pdus extra with the 3gpp format, as an SMS_RECEIVED broadcast
        // carries it.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{o.toByteArray()}).putExtra("format", "3gpp"));
        idle(100);
    }

    /** The next activity started from a service or receiver. */
    Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    void clickInDialog(int id) {
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
        idle(100);
    }

    /** A request from the other party's app; a path without a host is under /api/v4. */
    static JSONObject call(String method, String url, String token, Object body) {
        try {
            // For example, "/task/7/status" becomes V4 + "/task/7/status", while a full URL is
            // used as given.
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? V4 + url : url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("x-findtaxi-api-key", "YOUR_FINDTAXI_API_KEY");
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                // The body's toString is sent, so a String goes as written and a JSONObject is
                // serialised.
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // The error stream is read for codes of 400 and up so the server's reply can appear in
            // the failure message.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(method + " " + url + ": " + code + " " + s, code < 400);
                // An array answer is wrapped as {"list": [...]} so every answer comes back as a
                // JSONObject.
                return new JSONObject(s.startsWith("[") ? "{\"list\":" + s + "}" : s); // a list comes as {list}
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject post(String path, String token, Object body) { return call("POST", path, token, body); }

    /** Signs a person up on the server; returns {id, token, profile}. */
    static JSONObject account(String role, String rawId, String name) throws Exception {
        // The login uses a token of "t" plus the raw id. The signup then uses the returned token,
        // and the plate is "ABC-" plus the raw id.
        String token = post(V5 + "/" + role + "/login", null, new JSONObject().put("provider", "fb").put("id", rawId).put("token", "t" + rawId)).getString("token");
        JSONObject p = post(V5 + "/" + role + "/signup", token, new JSONObject().put("name", name).put("plate", "ABC-" + rawId));
        // Returns the token from login together with the id and profile from signup.
        return new JSONObject().put("token", token).put("id", p.getString("id")).put("profile", p);
    }

    /** This device's passenger (guide seen), stored as the app stores one after sign-in. */
    String passengerHere(String rawId, String name) throws Exception {
        JSONObject a = account("user", rawId, name);
        taxi.setUser(new User(a.getJSONObject("profile")));
        taxi.setUserToken(a.getString("token"));
        // commit() writes at once, so the flag is set before any activity reads it.
        app.getSharedPreferences("guide", 0).edit().putBoolean("isPassengerGuideShown", true).commit();
        return a.getString("id");
    }

    /** This device's driver (guide seen), stored as the app stores one after sign-in. */
    String driverHere(String rawId, String name) throws Exception {
        JSONObject a = account("driver", rawId, name);
        taxi.setDriver(new Driver(a.getJSONObject("profile")));
        taxi.setDriverToken(a.getString("token"));
        app.getSharedPreferences("driver_guide", 0).edit().putBoolean("isViewed", true).commit();
        // The driver is also put online at the device's location.
        return online(a.getString("id"));
    }

    /** The driver's location stream has put the driver where this device is. */
    static String online(String did) throws Exception {
        BackendServer.locationDatagram(new JSONObject().put("id", did).put("loc", new JSONObject().put("lat", LAT).put("lng", LNG)).toString());
        return did;
    }

    /** A passenger books near the device: a nearby call (driver null) or a booking of that driver; pickup in `min` minutes. */
    static String book(String uid, String driver, int min) throws Exception {
        // The pick-up time is now plus min minutes; for example, 15 adds 900000 ms. A null driver
        // leaves the driver key out, because putOpt skips nulls.
        JSONObject t = post("https://api.example" + (driver == null ? "/speedy_task" : "/task"), null, new JSONObject().put("user", uid).putOpt("driver", driver)
                .put("pick_up", new JSONObject().put("time", System.currentTimeMillis() + min * 60_000L).put("loc", new JSONObject().put("lat", LAT).put("lng", LNG))));
        // A speedy answer nests the task under "task", while a driver booking answer is the task
        // itself.
        return (driver == null ? t.getJSONObject("task") : t).getString("id");
    }

    static void status(String tid, String role, String status) throws Exception { status(tid, role, status, null); }

    static void status(String tid, String role, String status, String msg) throws Exception {
        // putOpt leaves msg out when it is null.
        post("https://api.example/task/" + tid + "/status", null, new JSONObject().put("role", role).put("status", status).putOpt("msg", msg));
    }

    static void apply(String tid, String did, String token) { post("/task/" + tid + "/acceptance/driver/" + did + "/apply", token, "{}"); }

    /**
     * Picking uses acceptance/{did}, while applying uses acceptance/driver/{did}.
     */
    static void pick(String tid, String did, String token) { post("/task/" + tid + "/acceptance/" + did + "/pick", token, "{}"); }

    /** The driver's store takes in-app payments. */
    static void store(String did, String token) throws Exception {
        // Payments are switched on before the store signs up and is enabled, and both requests use
        // the driver's token.
        BackendServer.setPaymentsAccepted(true);
        post("/driver/" + did + "/store/signup", token, new JSONObject().put("login_account", "d").put("member_name", "D").put("bank_code", "004").put("bank_account", "1234567"));
        post("/driver/" + did + "/store/enable", token, "{}");
    }
}

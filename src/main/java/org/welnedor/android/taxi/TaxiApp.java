/*
 * Process-wide state shared by both roles. The signed-in passenger and driver are stored as Gson
 * JSON in private preference files and read back on every call; task status, current role,
 * estimate and flags live only in memory and are lost with the process. Sign-out reads the account
 * id first, unregisters push and unbinds, then wipes that role's preferences. Network refreshes
 * (profile version, favourites, blacklist, ringtone feature) write their results back into
 * preferences and log failures through Timber. onCreate sets up logging, the notification channel,
 * activity visibility tracking and the EventBus subscription behind onEvent.
 */
package org.welnedor.android.taxi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.event.CustomLocationEvent;
import org.welnedor.android.taxi.event.DriverServiceStatusUpdateEvent;
import org.welnedor.android.taxi.manager.FCMManager;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.receiver.NetPromoterScoreReceiver;
import org.welnedor.android.taxi.service.DriverBindingService;
import org.welnedor.android.taxi.service.DriverServiceDaemon;
import org.welnedor.android.taxi.service.FCMTokenRegistrationService;
import org.welnedor.android.taxi.service.InstanceRegistrationService;
import org.welnedor.android.taxi.service.UserBindingService;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.log.MethodDebugTree;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ApiUserCallbackV4;
import org.welnedor.util.ArrayApiUserCallbackV4;

import timber.log.Timber;

/**
 * The application: signed-in user and driver with their tokens (SharedPreferences), app-wide
 * flags, analytics trackers, notification channel, and the background work it starts.
 * Role numbers follow BaseActivity.getRole(): 1 = driver, 2 = passenger.
 */
public class TaxiApp extends Application {
    /**
     * Set in onCreate, so getInstance() returns null before the application is created.
     */
    private static TaxiApp instance;

    /** Analytics property ids (placeholders, like the other keys of this source). */
    private static final String PASSENGER_TRACKING_ID = "UA-XXXXXXXX-1";
    private static final String DRIVER_TRACKING_ID = "UA-XXXXXXXX-2";
    /**
     * Used by postNotification and created in createNotificationChannel.
     */
    public static final String CHANNEL_SYSTEM_HIGH = "SYSTEM_HIGH_CUSTOM";
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * 30 min = 1,800,000 ms.
     */
    private static final long BOOKING_SESSION_TIMEOUT = 30 * 60 * 1000L;
    /**
     * 30 min = 1,800,000 ms between the schedule call and the alarm.
     */
    private static final long NPS_DELAY = 30 * 60 * 1000L;
    /**
     * 30 days = 2,592,000,000 ms, more than an int holds, hence the long first factor.
     */
    private static final long NPS_INTERVAL = 30L * 24 * 60 * 60 * 1000;
    /**
     * 24 h = 86,400,000 ms.
     */
    private static final long RINGTONE_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * 7 days = 604,800,000 ms.
     */
    private static final long HIDDEN_TASK_KEEP = 7L * 24 * 60 * 60 * 1000;

    // preference files
    private static final String PREF_APP = "app", PREF_USER = "user", PREF_DRIVER = "driver",
            PREF_BOOKING = "last_booking", PREF_HIDDEN = "task_hidden", PREF_SOUND = "sound",
            PREF_FAV = "favDriverList", PREF_PASSENGER_BLACKLIST = "passenger_blacklist";

    /** Models are kept as Gson JSON; field names carry their class, since Driver and BaseUser share one. */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(f -> f.getDeclaringClass().getSimpleName() + "." + f.getName()).create();

    /**
     * Made lazily by the synchronized getters, one for each role.
     */
    private Tracker tracker, driverTracker;
    /**
     * 0 until setCurrentRole; held only in memory.
     */
    private int currentRole;
    /**
     * canNotifyNewTask starts true; aotpOnTop and passengerActivityVisible start false.
     */
    private boolean canNotifyNewTask = true, aotpOnTop, passengerActivityVisible;
    private String onTopMessageTaskId;
    /**
     * Cleared by the matching sign-out.
     */
    private TaskStatusPair taskStatus, driverTaskStatus;
    private JSONObject estimateData;
    private Location customLocation;

    /**
     * Null until onCreate has run.
     */
    public static TaxiApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // initializeApp returns null when no Firebase options are present, and then no Crashlytics
        // tree is planted.
        boolean firebase = FirebaseApp.initializeApp(this) != null;
        // Plants only if nothing has planted yet in this process; a release build without Firebase
        // logs nowhere.
        if (Timber.treeCount() == 0) {
            if (isDebuggable()) Timber.plant(new MethodDebugTree());
            else if (firebase) Timber.plant(new CrashlyticsTree());
        }
        // Made before anything can post to the channel.
        createNotificationChannel();
        registerActivityLifecycleCallbacks(new VisibilityCallbacks());
        // Needed for onEvent(CustomLocationEvent) to be delivered.
        EventBus.getDefault().register(this);
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private SharedPreferences pref(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private <T> T read(SharedPreferences p, String key, Class<T> type) {
        String json = p.getString(key, null);
        // A missing key gives null, so getUser_2 and getDriver return null when signed out.
        return json == null ? null : GSON.fromJson(json, type);
    }

    private void write(SharedPreferences p, String key, Object value) {
        // A null value removes the key, so read returns null afterwards.
        if (value == null) p.edit().remove(key).apply();
        else p.edit().putString(key, GSON.toJson(value)).apply();
    }

    // ============ passenger ============

    public User getUser_2() { return read(pref(PREF_USER), "user", User.class); }

    public String getUserId_2() {
        User user = getUser_2();
        // Null when no passenger is stored.
        return user == null ? null : user.getId();
    }

    /**
     * Passing null signs the passenger out of this file's "user" key.
     */
    public void setUser(User user) { write(pref(PREF_USER), "user", user); }

    public String getUserToken() { return pref(PREF_USER).getString("user_token", null); }

    public void setUserToken(String token) { pref(PREF_USER).edit().putString("user_token", token).apply(); }

    /** Local sign-out of the passenger; the server logout is done by the caller. */
    public void clearUser() {
        // Read before the keys are removed; afterwards the id would be null and the unregister and
        // unbind would be skipped.
        String uid = getUserId_2();
        if (uid != null) {
            FCMManager.getUserFCMManager(this, uid).unregister();
            UserBindingService.enqueueUnbind(this, uid);
        }
        // Only passenger keys go; other keys in this file are left.
        pref(PREF_USER).edit().remove("user").remove("user_token").remove("payment_enable")
                .remove("card_exp_date").apply();
        // Also drops the isFavListExist marker, so the list counts as not fetched.
        pref(PREF_FAV).edit().clear().apply();
        pref(PREF_PASSENGER_BLACKLIST).edit().clear().apply();
        // The in-memory passenger task status goes with the account.
        taskStatus = null;
    }

    public boolean isPassengerPhoneValidated() {
        User user = getUser_2();
        // Signed out reads as not verified.
        return user != null && user.isValidationPhone();
    }

    public void setPassengerPhoneValidated(boolean validated) {
        User user = getUser_2();
        // Signed out: nothing to update.
        if (user == null) return;
        user.setValidationPhone(validated);
        setUser(user);
    }

    public boolean isPassengerPaymentEnable() { return pref(PREF_USER).getBoolean("payment_enable", false); }

    public void setPassengerPaymentEnable(boolean enable) { pref(PREF_USER).edit().putBoolean("payment_enable", enable).apply(); }

    public void clearPassengerPayment() { pref(PREF_USER).edit().remove("payment_enable").remove("card_exp_date").apply(); }

    /** @param expDate card token expiry, epoch ms */
    public void setUserCardExpDate(long expDate) { pref(PREF_USER).edit().putLong("card_exp_date", expDate).apply(); }

    /**
     * Checks only that an expiry is stored, not whether it has passed.
     */
    public boolean isPassengerCreditCardHasExpiredDate() { return pref(PREF_USER).contains("card_exp_date"); }

    /** A missing expiry counts as expired (0), as the card screens treat it. */
    public boolean isPassengerPaymentExpired() {
        return System.currentTimeMillis() > pref(PREF_USER).getLong("card_exp_date", 0);
    }

    /** Sends this app's version code to the user profile when the stored profile has another one. */
    public void updateUserVersionCode() {
        final User user = getUser_2();
        final int version = getVersionCode();
        // No request when signed out or when the stored profile already has this version.
        if (user == null || user.getVersion() == version) return;
        try {
            JSONObject body = new JSONObject().put("version", version);
            // Sent as PUT with the version as form parameters.
            new AQuery(this).ajax(API.userProfile(user.getId()), HttpUtil.toParams(body), JSONObject.class,
                    new ApiUserCallbackV4(this) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            User stored = getUser_2();
                            // The account may have changed during the request, so only the same
                            // passenger gets the new version.
                            if (stored != null && stored.getId().equals(user.getId())) {
                                stored.setVersion(version);
                                setUser(stored);
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) { logHttpError("version", status); }
                    }.method(AQuery.METHOD_PUT));
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /** Mirrors the passenger's favourite drivers from the server into "favDriverList". */
    public void getFavDriverList() {
        String uid = getUserId_2();
        if (uid == null) return;
        // Failures only log; the stored list stays as it was.
        new AQuery(this).ajax(API.userAddFavDriver(uid), JSONArray.class, new ArrayApiUserCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONArray result, AjaxStatus status) {
                saveFavDriverList(result);
            }

            @Override
            public void onHttpError(AjaxStatus status) { logHttpError("favorites", status); }
        });
    }

    /** @param favorites [{driver:{id,...}}]; keys of "favDriverList" are the driver ids */
    public void saveFavDriverList(JSONArray favorites) {
        // Cleared first so drivers removed on the server vanish here too.
        SharedPreferences.Editor editor = pref(PREF_FAV).edit().clear();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item == null) continue;
            JSONObject driver = item.optJSONObject("driver");
            // Each item holds either a driver object with "id" or a bare driver id.
            String id = driver != null ? driver.optString("id") : item.optString("driver");
            // Items without an id are skipped.
            if (!id.isEmpty()) editor.putBoolean(id, true);
        }
        // The marker lives beside the driver ids and shows the list was fetched, even when it is
        // empty.
        editor.putBoolean("isFavListExist", true).apply();
    }

    /**
     * Adds one driver locally without touching the marker.
     */
    public void saveToFavDriverList(String driverId) { pref(PREF_FAV).edit().putBoolean(driverId, true).apply(); }

    /** Mirrors the passenger's blocked drivers into "passenger_blacklist" (driver id -> description). */
    public void getBlackList() {
        String uid = getUserId_2();
        if (uid == null) return;
        new AQuery(this).ajax(API.userBlacklist(uid), JSONArray.class, new ArrayApiUserCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONArray result, AjaxStatus status) {
                // Rebuilt from scratch on each successful response.
                SharedPreferences.Editor editor = pref(PREF_PASSENGER_BLACKLIST).edit().clear();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.optJSONObject(i);
                    JSONObject driver = item == null ? null : item.optJSONObject("driver");
                    // A driver without "id" is stored under the key "".
                    if (driver != null) editor.putString(driver.optString("id"), item.optString("description"));
                }
                // Written synchronously here, unlike the apply() used elsewhere.
                editor.commit();
            }

            @Override
            public void onHttpError(AjaxStatus status) { logHttpError("blacklist", status); }
        });
    }

    public void registerUserGCM() {
        User user = getUser_2();
        // Does nothing when no passenger is signed in.
        if (user != null) FCMTokenRegistrationService.enqueueRegister(this, user);
    }

    public void registerUserGCM(String token) {
        User user = getUser_2();
        if (user != null) FCMTokenRegistrationService.enqueueRegister(this, user, token);
    }

    // ============ driver ============

    /** The driver's preference file; also holds "donate_sum", read directly by the paywalled screens. */
    public SharedPreferences getPrefDriver() { return pref(PREF_DRIVER); }

    /**
     * Null when no driver is stored.
     */
    public Driver getDriver() { return read(getPrefDriver(), "driver", Driver.class); }

    public String getDriverId() {
        Driver driver = getDriver();
        return driver == null ? null : driver.getId();
    }

    /**
     * Passing null removes the stored driver.
     */
    public void setDriver(Driver driver) { write(getPrefDriver(), "driver", driver); }

    /** The copy edited by the registration and verification screens. */
    public Driver getDriverEdit() { return read(getPrefDriver(), "driver_edit", Driver.class); }

    public void setDriverEdit(Driver driver) { write(getPrefDriver(), "driver_edit", driver); }

    /**
     * Writing null removes the key.
     */
    public void clearDriverEdit() { write(getPrefDriver(), "driver_edit", null); }

    public String getDriverToken() { return getPrefDriver().getString("driver_token", null); }

    public void setDriverToken(String token) { getPrefDriver().edit().putString("driver_token", token).apply(); }

    /** Local sign-out of the driver: forgets the driver's data and stops the location daemon. */
    public void clearDriver() {
        // Read first, since the clear below would wipe it.
        String did = getDriverId();
        if (did != null) {
            FCMManager.getDriverFCMManager(this, did).unregister();
            DriverBindingService.enqueueUnbind(this, did);
        }
        // Wipes the whole driver file, including token, donation total and the edited copy.
        getPrefDriver().edit().clear().apply();
        driverTaskStatus = null;
        // Stops the location daemon with the account.
        stopService(new Intent(this, DriverServiceDaemon.class));
    }

    /** Donation total as last reported by the server or added after a payment. */
    public int getDonateSum() { return getPrefDriver().getInt("donate_sum", 0); }

    /**
     * Overwrites the total rather than adding to it.
     */
    public void setDonateSum(int sum) { getPrefDriver().edit().putInt("donate_sum", sum).apply(); }

    public boolean isDriverPhoneValidated() {
        Driver driver = getDriver();
        // Signed out reads as not verified.
        return driver != null && driver.isValidationPhone();
    }

    public void setDriverPhoneValidated(boolean validated) {
        Driver driver = getDriver();
        // Signed out: nothing to update.
        if (driver == null) return;
        driver.setValidationPhone(validated);
        setDriver(driver);
    }

    public boolean isDriverLicenseValidated() {
        Driver driver = getDriver();
        // Signed out reads as not verified.
        return driver != null && driver.isValidation_license();
    }

    /** Text appended to a driver's report mail. */
    public String getDriverInfo() {
        Driver d = getDriver();
        // Signed out: nothing to append.
        if (d == null) return "";
        return "Name: " + d.getName() + "\nPlate: " + d.getPlate()
                + "\nPhone: " + d.getPhone() + "\nDonate: " + getDonateSum() + "\n";
    }

    public void registerDriverGCM() {
        Driver driver = getDriver();
        // Does nothing when no driver is signed in.
        if (driver != null) FCMTokenRegistrationService.enqueueRegister(this, driver);
    }

    public void registerDriverGCM(String token) {
        Driver driver = getDriver();
        if (driver != null) FCMTokenRegistrationService.enqueueRegister(this, driver, token);
    }

    /** Runs the location daemon while a driver is signed in and online, stops it otherwise. */
    public void updateDriverServiceDaemon() {
        Driver driver = getDriver();
        Intent intent = new Intent(this, DriverServiceDaemon.class);
        // Offline or signed out falls to the stop branch.
        if (driver != null && !driver.isOffline()) {
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (IllegalStateException e) { // not allowed from the background
                Timber.w(e, "DriverServiceDaemon not started");
                // When the service may not start, the driver gets a notification that opens the
                // driver screen.
                sendRequestNotification(getString(R.string.notification_service_boot_title),
                        getString(R.string.notification_service_boot_msg));
            }
        } else {
            stopService(intent);
        }
        // Posted on both branches so listeners refresh whichever way it went.
        EventBus.getDefault().post(new DriverServiceStatusUpdateEvent());
    }

    /** Older name of {@link #updateDriverServiceDaemon()}, used by DriverTaskListFragment. */
    public void checkRequestLocationUpdates() { updateDriverServiceDaemon(); }

    @SuppressWarnings("deprecation") // still lists the caller's own services
    public boolean isDriverServiceRunning() {
        android.app.ActivityManager am = getSystemService(android.app.ActivityManager.class);
        // Integer.MAX_VALUE lists every running service with no cap.
        for (android.app.ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE)) {
            if (DriverServiceDaemon.class.getName().equals(s.service.getClassName())) return true;
        }
        return false;
    }

    /** Off while a dialog that must not be covered is shown (AlertDialogNoNotifyBuilder, new task screen). */
    public boolean canNotifyNewTask() { return canNotifyNewTask; }

    /**
     * Callers turn it off while their dialog is showing and back on after.
     */
    public void setCanNotifyNewTask(boolean can) { canNotifyNewTask = can; }

    public void setTaskHidden(String taskId) {
        SharedPreferences p = pref(PREF_HIDDEN);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = p.edit().putLong(taskId, now);
        // Prunes entries older than HIDDEN_TASK_KEEP on each call; an entry written at day 0 goes
        // at the first call after day 7.
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            // Every value in this file is a long written by this method, so the cast holds.
            if (now - (Long) e.getValue() > HIDDEN_TASK_KEEP) editor.remove(e.getKey());
        }
        editor.apply();
    }

    /**
     * Any stored id counts, even one past seven days that no later call has pruned.
     */
    public boolean isTaskHidden(String taskId) { return pref(PREF_HIDDEN).contains(taskId); }

    /**
     * In memory only; cleared by clearDriver.
     */
    public void setDriverTaskStatus(TaskStatusPair pair) { driverTaskStatus = pair; }

    public TaskStatusPair getDriverTaskStatusChange() { return driverTaskStatus; }

    /** The uploaded custom alert sound, or null for the bundled one. */
    public String getCustomSound() { return pref(PREF_SOUND).getString("uri", null); }

    /**
     * The custom ringtone is a donation feature: at most once a day the server is asked whether the
     * driver still has it, and the custom sound is dropped when not (or when no driver is signed in).
     */
    public void chkCustomizeRingtoneAvailable() {
        final SharedPreferences sound = pref(PREF_SOUND);
        // No custom sound set: nothing to check.
        if (sound.getString("uri", null) == null) return;
        String did = getDriverId();
        // With no driver signed in, the custom sound is dropped without asking the server.
        if (did == null) {
            sound.edit().remove("uri").remove("name").apply();
            return;
        }
        // At most one check a day: a check made 20 h ago is skipped, while chkTime of 0 always
        // checks.
        if (System.currentTimeMillis() - sound.getLong("chkTime", 0) < RINGTONE_CHECK_INTERVAL) return;
        String url = API.format("https://api.example/api/v4/driver/{0}/feature_checker?feature=customize_ringtone", did);
        new AQuery(this).ajax(url, JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // chkTime is stored only on success, so a failed check is retried on the next
                // call.
                SharedPreferences.Editor editor = sound.edit().putLong("chkTime", System.currentTimeMillis());
                // A missing "available" reads as false and drops the sound.
                if (!json.optBoolean("available")) editor.remove("uri").remove("name");
                editor.apply();
            }

            @Override
            public void onHttpError(AjaxStatus status) { logHttpError("feature_checker", status); }
        });
    }

    /** Tells the driver that the location service could not run. Opens the driver screen. */
    public void sendRequestNotification(String title, String msg) {
        // Tagged "service", so a new one replaces the previous one.
        postNotification("service", new Intent(this, DriverActivity.class), title, msg);
    }

    /** Asks for the location permission; ChooseRole hands over to PermissionActivity when it is missing. */
    public void sendPermissionRequestNotification() {
        // Tagged "permission"; opening ChooseRole leads to the permission screen.
        postNotification("permission", new Intent(this, ChooseRole.class), getString(R.string.app_name),
                getString(R.string.permission_request_location_msg));
    }

    private void postNotification(String tag, Intent intent, String title, String msg) {
        // NEW_TASK is required when starting from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tag's hash as request code keeps one PendingIntent per tag, so FLAG_UPDATE_CURRENT
        // does not overwrite another tag's intent.
        PendingIntent pi = PendingIntent.getActivity(this, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SYSTEM_HIGH)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setSound(getNotificationSoundUri())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Same tag and id 0 replace the earlier notification of that tag.
        getSystemService(NotificationManager.class).notify(tag, 0, builder.build());
    }

    // ============ both roles ============

    public int getCurrentRole() { return currentRole; }

    /**
     * Kept only in memory and read by getProvider, PermissionActivity and trackCommonScreenName.
     */
    public void setCurrentRole(int role) { currentRole = role; }

    /** Provider of the account of the current role ("fb", ...), or null when signed out. */
    public String getProvider() {
        // Role 1 reads the driver; any other role, 0 included, reads the passenger.
        org.welnedor.android.taxi.model.BaseUser account = currentRole == 1 ? getDriver() : getUser_2();
        return account == null ? null : account.getProvider();
    }

    /** The last phone number verified by SMS. */
    public String getPhone() { return pref(PREF_APP).getString("phone", null); }

    /**
     * Kept in the app file, so a role's sign-out leaves it.
     */
    public void setPhone(String phone) { pref(PREF_APP).edit().putString("phone", phone).apply(); }

    /** Stable id of this installation, registered as the device instance. */
    public synchronized String getInstanceId() {
        // synchronized plus commit() means two callers cannot each make and store a different id.
        SharedPreferences p = pref(PREF_APP);
        String id = p.getString("instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("instance_id", id).commit();
        }
        return id;
    }

    /** InstanceRegistrationService uploads the instance if it changed, then binds user and driver. */
    public void checkAndRegisterInstance() { InstanceRegistrationService.enqueueWork(this); }

    /**
     * In memory only; clearUser resets it.
     */
    public void setTaskStatus(TaskStatusPair pair) { taskStatus = pair; }

    public TaskStatusPair getTaskStatusChange() { return taskStatus; }

    public String getOnTopMessageTaskId() { return onTopMessageTaskId; }

    /** @param id task id + "_user" or "_driver", of the chat screen in front */
    public void setOnTopMessageTaskId(String id) { onTopMessageTaskId = id; }

    /**
     * Cleared when the chat screen leaves the front.
     */
    public void clearOnTopMessageTaskId() { onTopMessageTaskId = null; }

    public boolean isAOTPOnTop() { return aotpOnTop; }

    /**
     * Only held here; set and read by other code.
     */
    public void setAOTPOnTop(boolean onTop) { aotpOnTop = onTop; }

    /**
     * Kept up to date by VisibilityCallbacks.
     */
    public boolean isPassengerActivityVisible() { return passengerActivityVisible; }

    public Uri getNotificationSoundUri() {
        // Resource URI of the bundled sound, shared by the channel and pre-O notifications.
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
    }

    private void createNotificationChannel() {
        // Before Android O there are no channels; the sound is set on each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_SYSTEM_HIGH,
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(R.string.channel_description));
        // The system keeps a channel's sound from its first creation, so later changes here do not
        // reach existing installs.
        channel.setSound(getNotificationSoundUri(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * After a finished ride the passenger is asked for a score (NetPromoterScoreReceiver), at most
     * once per NPS_INTERVAL and NPS_DELAY after the ride.
     */
    public void setNetPromoterScoreNotification() {
        // Only for a signed-in passenger.
        if (getUser_2() == null) return;
        SharedPreferences p = pref(PREF_APP);
        long now = System.currentTimeMillis();
        // With nps_time of 0 the first call schedules; a score asked 10 days ago blocks a new one
        // until day 30.
        if (now - p.getLong("nps_time", 0) < NPS_INTERVAL) return;
        // Stored before scheduling, so repeat calls within the interval add nothing.
        p.edit().putLong("nps_time", now).apply();
        // The same request code and intent give the same PendingIntent, so a new set() replaces
        // any pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, NetPromoterScoreReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Wall-clock time that wakes the device when due.
        getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, now + NPS_DELAY, pi);
    }

    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) return true;
        // Resolvable errors get the Play services dialog; the others are only logged.
        if (api.isUserResolvableError(result)) {
            Dialog dialog = api.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
            if (dialog != null) dialog.show();
        } else {
            Log.i("TaxiApp", "This device is not supported by Google Play services: " + result);
        }
        // False whenever Play services are not ready, whether or not a dialog was shown.
        return false;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Null when there is no active network.
        return info != null && info.isConnected();
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    public int getVersionCode() { return packageInfo().versionCode; }

    public String getVersionName() { return packageInfo().versionName; }

    /** Device and app description put in support mails. */
    public String getDeviceInfo() {
        // Appended to support mails by their callers.
        return "\n\n----------\n"
                + getString(R.string.device) + ": " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + getString(R.string.version) + ": " + getVersionName() + " (" + getVersionCode() + ")\n"
                + "Locale: " + Locale.getDefault() + "\n"
                + "Instance: " + getInstanceId() + "\n";
    }

    /** Opens a mail to the support address, signed with the passenger id. */
    public void report(String title, String body, Context context) {
        sendMail(title, body + "\nUser: " + getUserId_2() + "\n", context);
    }

    /** Opens a mail to the support address, signed with the driver id. */
    public void reportDriver(String title, String body, Context context) {
        sendMail(title, body + "\nDriver: " + getDriverId() + "\n", context);
    }

    private void sendMail(String title, String body, Context context) {
        // ACTION_SENDTO with "mailto:" limits the chooser to mail apps.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, TaxiConstant.CONTACT_EMAIL)
                .putExtra(Intent.EXTRA_CC, TaxiConstant.CONTACT_CC)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(mail, getString(R.string.about_report));
        // A context that is not an Activity cannot start an activity without NEW_TASK.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // ============ last booking (BookingFragment) ============

    private SharedPreferences booking() { return pref(PREF_BOOKING); }

    /** Addresses and notes of the last booking are offered again only within one booking session. */
    private boolean inSession() {
        // A session lasts 30 min from the last updateSessionTime: 10 min later is inside it, 31
        // min later is not.
        return System.currentTimeMillis() - booking().getLong("session_time", 0) < BOOKING_SESSION_TIMEOUT;
    }

    public void updateSessionTime() { booking().edit().putLong("session_time", System.currentTimeMillis()).apply(); }

    private void setLastLocation(String prefix, Location loc, String address, String method) {
        // Doubles are stored as raw bits in a long, since SharedPreferences has no double type and
        // float would lose precision.
        booking().edit().putLong(prefix + "_lat", Double.doubleToRawLongBits(loc.getLatitude()))
                .putLong(prefix + "_lng", Double.doubleToRawLongBits(loc.getLongitude()))
                .putString(prefix + "_address", address).putString(prefix + "_method", method).apply();
    }

    private Location getLastLocation(String prefix) {
        SharedPreferences p = booking();
        // Out of session it returns null but keeps the stored values.
        if (!inSession() || !p.contains(prefix + "_lat")) return null;
        // The provider name only marks where the Location came from.
        Location loc = new Location("lastLocation");
        loc.setLatitude(Double.longBitsToDouble(p.getLong(prefix + "_lat", 0)));
        loc.setLongitude(Double.longBitsToDouble(p.getLong(prefix + "_lng", 0)));
        return loc;
    }

    private void clearLastLocation(String prefix) {
        booking().edit().remove(prefix + "_lat").remove(prefix + "_lng").remove(prefix + "_address")
                .remove(prefix + "_method").apply();
    }

    /**
     * "" both out of session and when nothing was stored.
     */
    private String sessionString(String key) { return inSession() ? booking().getString(key, "") : ""; }

    public void setLastPickUpLocation(Location loc, String address, String method) { setLastLocation("pickup", loc, address, method); }

    public Location getLastPickUpLocation() { return getLastLocation("pickup"); }

    /**
     * Unlike the location, the address is returned regardless of the session.
     */
    public String getLastPickUpAddress() { return booking().getString("pickup_address", null); }

    public String getLastPickUpMethod() { return booking().getString("pickup_method", null); }

    public void clearLastPickUpLocation() { clearLastLocation("pickup"); }

    public void setLastToLocation(Location loc, String address, String method) { setLastLocation("to", loc, address, method); }

    public Location getLastToLocation() { return getLastLocation("to"); }

    public String getLastToAddress() { return booking().getString("to_address", null); }

    public String getLastToMethod() { return booking().getString("to_method", null); }

    public void clearLastToLocation() { clearLastLocation("to"); }

    public String getLastPickupNote() { return sessionString("pickup_note"); }

    public void setLastPickupNote(String note) { booking().edit().putString("pickup_note", note).apply(); }

    public String getLastNote() { return sessionString("note"); }

    public void setLastNote(String note) { booking().edit().putString("note", note).apply(); }

    /**
     * Defaults to 4 seats.
     */
    public int getLastSeats() { return booking().getInt("seats", 4); }

    public void setLastSeats(int seats) { booking().edit().putInt("seats", seats).apply(); }

    public String getLastTaxiPayMethod() { return booking().getString("taxi_pay_method", null); }

    public void setLastTaxiPayMethod(String method) { booking().edit().putString("taxi_pay_method", method).apply(); }

    /** "meter" or "meter_quoter_price". */
    public String getLastAcceptChargingMethod() { return booking().getString("charging_method", "meter_quoter_price"); }

    public void setLastAcceptChargingMethod(String method) { booking().edit().putString("charging_method", method).apply(); }

    /** First come, first win (speedy booking option). */
    public boolean getFCFW() { return booking().getBoolean("fcfw", false); }

    public void setFCFW(boolean fcfw) { booking().edit().putBoolean("fcfw", fcfw).apply(); }

    /**
     * In memory only.
     */
    public JSONObject getEstimateData() { return estimateData; }

    public void setEstimateData(JSONObject estimate) { estimateData = estimate; }

    /** A location picked on the map (LocationFragment posts it), used when no last booking exists. */
    public Location getCustomLocation() { return customLocation; }

    public void setCustomLocation(Location location) { customLocation = location; }

    /**
     * Delivered through the EventBus registration made in onCreate.
     */
    @SuppressWarnings("unused") // EventBus
    public void onEvent(CustomLocationEvent event) { setCustomLocation(event.location); }

    // ============ analytics ============

    public synchronized Tracker getTracker() {
        // Lazy; synchronized so two callers cannot each make one.
        if (tracker == null) tracker = newTracker(PASSENGER_TRACKING_ID);
        return tracker;
    }

    public synchronized Tracker getDriverTracker() {
        if (driverTracker == null) driverTracker = newTracker(DRIVER_TRACKING_ID);
        return driverTracker;
    }

    private Tracker newTracker(String trackingId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Dry run in debug builds.
        analytics.setDryRun(isDebuggable()); // debug builds send no hits
        return analytics.newTracker(trackingId);
    }

    private static void sendScreen(Tracker t, String screenName) {
        // The screen name stays on the tracker for later hits.
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackScreenName(String screenName) { sendScreen(getTracker(), screenName); }

    public void trackDriverScreenName(String screenName) { sendScreen(getDriverTracker(), screenName); }

    /** Screens shared by both roles go to the tracker of the role in front. */
    public void trackCommonScreenName(String screenName) {
        // Role 1 uses the driver tracker; any other role uses the passenger one.
        sendScreen(currentRole == 1 ? getDriverTracker() : getTracker(), screenName);
    }

    // ============ helpers ============

    /** Background requests of the app log their failures instead of showing a toast. */
    private static void logHttpError(String what, AjaxStatus status) {
        // Status code and message only.
        Timber.w("%s failed: %s %s", what, status.getCode(), status.getMessage());
    }

    /** Only resume and pause matter here. */
    private class VisibilityCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Only PassengerActivity instances change the flag; other screens leave it as it was.
         */
        @Override public void onActivityResumed(Activity a) { if (a instanceof PassengerActivity) passengerActivityVisible = true; }
        @Override public void onActivityPaused(Activity a) { if (a instanceof PassengerActivity) passengerActivityVisible = false; }
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }

    /** Release builds: info and above go to the Crashlytics log, errors with a throwable are recorded. */
    private static class CrashlyticsTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // VERBOSE and DEBUG are dropped.
            if (priority < Log.INFO) return;
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log((tag == null ? "" : tag + ": ") + message);
            // Exceptions are recorded only at ERROR or above and only when one is passed.
            if (t != null && priority >= Log.ERROR) crashlytics.recordException(t);
        }
    }
}

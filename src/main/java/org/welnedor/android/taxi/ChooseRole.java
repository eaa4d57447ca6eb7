/*
 * Serves as the app's home screen, sending the user to passenger, driver, booking, search and
 * settings pages, mostly by starting MainActivity with a "page" extra once Google Play services
 * are confirmed. On creation it wires the buttons and acts on extras in the launching intent (push
 * payloads, analytics labels, a "speedy" shortcut). It also starts two update checks, fetches a
 * server config that may start a Play in-app update, and subscribes to a messaging topic. Every
 * resume re-checks the update state, refreshes the signed-in UI and the ongoing-task badge, and
 * may ask for notification permission; without location permission it hands off to
 * PermissionActivity and finishes. ongoing_count is filled in asynchronously by getOnGoingCount
 * and read by chkHasOngoingTask, and appUpdateType is set by chkVersion and read by both update
 * paths.
 */
package org.welnedor.android.taxi;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.store.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.ChangeLogPassenger;
import org.welnedor.android.taxi.util.EdgeToEdgeUtil;
import org.welnedor.android.taxi.util.PermissionUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

import timber.log.Timber;

public class ChooseRole extends Activity {
    protected static final String TAG = "ChooseRole";
    private TaxiApp mTaxiApp;
    /**
     * Request code for the immediate update flow; onActivityResult reacts only to this code, while
     * REQUEST_FLEXIBLE_UPDATE is passed to the flow but its result is not examined.
     */
    private static int REQUEST_IMMEDIATE_UPDATE = 4000;
    private static int REQUEST_FLEXIBLE_UPDATE = 5000;
    /**
     * Count of the passenger's ongoing tasks, filled in asynchronously; it stays 0 until the count
     * request succeeds, so a booking tap before then skips the ongoing-task reminder.
     */
    private int ongoing_count;
    private AQuery aq;
    // 0: flexible, 1: immediate
    private int appUpdateType = 0;
    /**
     * Created in onCreate, which runs before onResume, so setUI can use it on the first resume.
     */
    AppUpdateManager appUpdateManager;
    /**
     * Assigned only when an update flow is started; each new flow overwrites it, and onDestroy
     * unregisters only the latest one.
     */
    InstallStateUpdatedListener listener;
    /**
     * Limits the notification prompt to one per activity instance, since setUI runs on every
     * resume; onCreate resets it to false.
     */
    private boolean hasRequestPermission;
    /**
     * Snapshot of the rationale flag taken before the permission request, compared with the flag
     * after denial to detect a request the system no longer shows.
     */
    private boolean shouldShowNotificationPermissionRationale;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_NOTIFICATION = 50003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_role_2);
        EdgeToEdgeUtil.applyTopInsetPadding(findViewById(R.id.holder_top_controls));
        View bottomMenu = findViewById(R.id.holder_menu_content);
        // The layout may not contain holder_menu_content, so the padding falls back to
        // holder_menu.
        if (bottomMenu == null) {
            bottomMenu = findViewById(R.id.holder_menu);
        }
        EdgeToEdgeUtil.applyBottomInsetPadding(bottomMenu);
        View inviteRegister = findViewById(R.id.holder_invite_register);
        // The invite panel may be missing from the layout, so its login holder is padded only when
        // the panel exists.
        if (inviteRegister != null) {
            EdgeToEdgeUtil.applyBottomInsetPadding(inviteRegister.findViewById(R.id.holder_login));
        }
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // False asks for light status bar icons, which suit a dark background behind the top
        // controls.
        windowInsetsController.setAppearanceLightStatusBars(false);
        mTaxiApp = (TaxiApp) getApplication();
        hasRequestPermission = false;
        ongoing_count = 0;


        aq = new AQuery(this);

        // Each menu button delegates to a start* method; the three booking actions also pass
        // through phone validation and the ongoing-task reminder.
        aq.id(R.id.reservation).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "reservation");
                startReservation();
            }
        });

        aq.id(R.id.reservation_airport).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "reservation_airport");
                startReservationAirport();
            }
        });

        aq.id(R.id.speedy).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "find_taxi");
                startPassengerSpeedyActivity();
            }
        });


        aq.id(R.id.favorite).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "favorite");
                startFavorite();
            }
        });

        aq.id(R.id.passenger).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "find_taxi");
                startPassengerActivity();
            }
        });


        aq.id(R.id.taxiline).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "find_taxiline");
                startTaxiLineActivity();
            }
        });

        aq.id(R.id.booking_record).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "driver");
                startBookingRecord();
            }
        });

        aq.id(R.id.driver).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "driver");
                startDriverActivity();
            }
        });

        aq.id(R.id.search).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "search");
                startSearch();
            }
        });

        aq.id(R.id.setting).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setting");
                startSetting();
            }
        });


        // Runs before the update checks and can start other activities straight away, depending on
        // the extras.
        handleIntent();

        // The instance is not kept; the checker is configured through static setters and then
        // started. It runs separately from the Play in-app update flow set up below.
        new UpdateChecker(this);
        UpdateChecker.setStore( Store.GOOGLE_PLAY);
        UpdateChecker.setSuccessfulChecksRequired(1);
        UpdateChecker.setNoticeIcon(R.drawable.icon_notification);
        UpdateChecker.start();

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // The request is asynchronous; its JSON result decides in chkVersion whether an in-app
        // update is requested.
        getUserAppConfig();

        ChangeLogPassenger changeLog = new ChangeLogPassenger(this);
        // The invite-to-register panel appears only when neither a passenger nor a driver is
        // signed in; btn_skip hides it, and setUI hides it again on resume once either is signed
        // in.
        if (mTaxiApp.getUser_2() == null && mTaxiApp.getDriver() == null)
            aq.id(R.id.holder_invite_register).visible();

        // When isFirstRunEver is true the change log is skipped without being shown; otherwise,
        // when isFirstRun is true, it is shown. skipLogDialog is called in both branches.
        if (changeLog.isFirstRunEver()) {
            changeLog.skipLogDialog();
        } else if (changeLog.isFirstRun()) {
            changeLog.getLogDialog().show();
            changeLog.skipLogDialog();
        }



        aq.id(R.id.btn_skip).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                aq.id(R.id.holder_invite_register).gone();
            }
        });

        aq.id(R.id.btn_driver_login).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDriverActivity();
            }
        });

        aq.id(R.id.btn_passenger_login).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // Clears any custom location held by the app object each time this screen is created.
        mTaxiApp.setCustomLocation(null);

        mTaxiApp.trackCommonScreenName("/ChooseRole");

        // show tutorial
        SharedPreferences sharedPreferences = getSharedPreferences("guide", MODE_PRIVATE);
        // Missing flag defaults to false, so the guide opens; this screen only reads the flag and
        // never writes it.
        if (!sharedPreferences.getBoolean("isPassengerGuideShown", false))
            startActivity(new Intent(this, PassengerGuideActivity.class));

        // Called on every onCreate; the outcome is only logged.
        subscribeTopic();


    }

    /**
     * Fetches the user app config asynchronously; only a successful response reaches chkVersion.
     */
    private void getUserAppConfig() {
        String url = API.format(API.userAppConfig());
        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject result, AjaxStatus status) {
                Log.d(TAG, "@@item config:" + result);
                chkVersion(result);
            }
        });
    }

    /**
     * Compares the installed version code against two thresholds from the config, checking
     * force_update first and returning, so at most one flow is requested. optInt gives 0 for a
     * missing key, so an absent threshold cannot exceed a positive version code. For example, with
     * version 120: force_update 125 requests an immediate update; force_update 100 with
     * notify_update 121 requests a flexible one if the interval has passed.
     */
    private void chkVersion(JSONObject result) {
        int version_code = mTaxiApp.getVersionCode();

        if (version_code < result.optInt("force_update")) {
            Log.d(TAG, "@@force_update:" + result.optInt("force_update"));
            appUpdateType = AppUpdateType.IMMEDIATE;
            // appUpdateType is set before the call because the success lambda in
            // setAppUpdateManager reads the field when it runs.
            setAppUpdateManager(REQUEST_IMMEDIATE_UPDATE);
            return;
        }

        if (version_code < result.optInt("notify_update")) {
            Log.d(TAG, "@@notify_update:" + result.optInt("notify_update"));

            SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
            // A default of 0 means the first check on a device always passes the interval test.
            long lastCheckTime = sharedPreferences.getLong("lastCheckAppUpdateTime", 0);

            if (System.currentTimeMillis() - lastCheckTime > TaxiConfig.CHK_USER_APP_UPDATE_TIME_INTERVAL) {
                appUpdateType = AppUpdateType.FLEXIBLE;
                setAppUpdateManager(REQUEST_FLEXIBLE_UPDATE);
                // The timestamp is saved once the flexible request is made, whether or not Play
                // later offers the update, so the next prompt waits a full interval. commit writes
                // synchronously.
                sharedPreferences.edit().putLong("lastCheckAppUpdateTime", System.currentTimeMillis()).commit();
            }
        }
    }

    /**
     * Fetches update info asynchronously and starts the flow only when Play reports
     * UPDATE_AVAILABLE and allows the type in appUpdateType. If the info task fails, nothing
     * happens and no listener is registered.
     */
    private void setAppUpdateManager(int request_code) {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();


        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
                // Request the update.
                Log.d(TAG, "request update");
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            // Pass the intent that is returned by 'getAppUpdateInfo()'.
                            appUpdateInfo,
                            appUpdateType,
                            // The current activity making the update request.
                            this,
                            // In case of IMMEDIATE updates, your activity will have to handle any errors
                            // in onActivityResult(). You can provide an identifier that allows your activity
                            // to later recognize it was called for this intent.
                            request_code);

                    // The listener matters for flexible downloads: when the state reaches
                    // DOWNLOADED it offers a restart through the snackbar. Keeping it in the field
                    // lets onDestroy unregister it.
                    listener = new InstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(@NonNull InstallState installState) {
                            Log.d("installState", installState.toString());
                            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                                Log.d(TAG, "update downloaded");
                                popupSnackbarForCompleteUpdate();
                            }
                        }
                    };
                    appUpdateManager.registerListener(listener);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only the immediate flow's result is handled. RESULT_CANCELED finishes the screen because
     * that update is mandatory; every other result code is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMMEDIATE_UPDATE) {
            if (resultCode == RESULT_CANCELED) { //RESULT_OK / RESULT_CANCELED / RESULT_IN_APP_UPDATE_FAILED
                Log.d(TAG, "Update flow failed! Result code: " + resultCode);
                // The required update was cancelled, so close the screen.
                finish();
            } else
                Log.d(TAG, "@@REQUEST_IMMEDIATE_UPDATE:" + resultCode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("installState", "destroy");
        // listener is null when no update flow was started, so there is nothing to unregister.
        if (listener != null)
            appUpdateManager.unregisterListener(listener);
    }

    /**
     * LENGTH_INDEFINITE keeps the message up until the user acts. The action calls completeUpdate,
     * which installs the downloaded update and restarts the app. It can be shown from the install
     * listener and from setUI.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.main),
                        getString(R.string.update_app_msg),
                        Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(R.string.restart_app), view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.text_yellow));
        snackbar.show();
    }

    /**
     * Runs the four intent checks in a fixed order; several may start activities from the same
     * intent, one after another.
     */
    private void handleIntent() {
        chkNetPromoterScore();

        chkMessage();

        chkLaunchFrom();

        chkAction();
    }

    /**
     * Opens the score page only when the intent flag is set and the "nps" preferences hold
     * show=true. Clearing the whole file first means a second launch with the same flag does
     * nothing until show is written again.
     */
    private void chkNetPromoterScore() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isNetPromoterScore", false)) {
            SharedPreferences sp = getSharedPreferences("nps", MODE_PRIVATE);
            Boolean show = sp.getBoolean("show", false);
            if (show) {
                sp.edit().clear().commit();

                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("page", "NetPromoterScore");
                startActivity(i);
            }
        }
    }

    /**
     * Only the value "speedy" triggers navigation, but every action value is sent as an analytics
     * event with that value as the label.
     */
    private void chkAction() {
        if (getIntent().hasExtra("action")) {
            if (getIntent().getStringExtra("action").equals("speedy"))
                startPassengerSpeedyActivity();

            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("User")
                    .setAction("action")
                    .setLabel(getIntent().getStringExtra("action"))
                    .build());
        }
    }

    /**
     * Reports only the launch source to analytics; it has no effect on navigation.
     */
    private void chkLaunchFrom() {
        if (getIntent().hasExtra("launch_from")) {

            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("User")
                    .setAction("launch_from")
                    .setLabel(getIntent().getStringExtra("launch_from"))
                    .build());
        }
    }

    /**
     * The "data" extra is a JSON string. SYSTEM_MESSAGE and ADMIN show its "msg" in a dialog under
     * different titles. MESSAGE and REFUND open the booking record page with the raw JSON passed
     * on. Any other type, including a missing one (optString gives ""), is ignored, and malformed
     * JSON is only logged.
     */
    private void chkMessage() {
        String message = getIntent().getStringExtra("data");

        if (message != null) {
            try {
                JSONObject data = new JSONObject(message);
                Log.d(TAG, "data: " + data.toString(2));
                String type = data.optString("type");
                if (type.equals("SYSTEM_MESSAGE")) {
                    String msg = data.optString("msg");
                    showDialog(getString(R.string.notification_title_news), msg);
                } else if (type.equals("ADMIN")) {
                    String msg = data.optString("msg");
                    showDialog(getString(R.string.notification_title_admin), msg);
                } else if (type.equals("MESSAGE") || type.equals("REFUND")) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.putExtra("page", "booking_record");
                    i.putExtra("data", message);
                    startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void showDialog(String title, String message) {
        //建立連接資料
        final SpannableString s = new SpannableString(message);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into clickable spans.
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(s);

        // The button only closes the dialog; the empty handler adds no action of its own.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        //注意 最後一步要加上textView的Movement 負責開啟連結
        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each start* method follows the same guard: checkPlayServices must return true, otherwise the
     * tap is only logged.
     */
    private void startLogin() {

        // Check that Google Play services is available
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "login");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startDriverActivity() {

        // Check that Google Play services is available
        if (checkPlayServices()) {

            startActivity(new Intent(this, DriverActivity.class));

        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * A signed-in passenger whose phone is not validated gets the validation dialog instead.
     * Guests (getUser_2 null) and validated users go through the ongoing-task reminder before the
     * page opens.
     */
    private void startPassengerSpeedyActivity() {

        // Check that Google Play services is available
        if (checkPlayServices()) {
            if (needShowPhoneValidationDialog()) {
                showPhoneValidationDialog("speedy");
            } else {
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("page", "speedy");
                chkHasOngoingTask(i);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startPassengerActivity() {

        // Check that Google Play services is available
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "nearby_driver");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startTaxiLineActivity() {

        // Check that Google Play services is available
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "nearby_taxiline");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startFavorite() {
        // Check that Google Play services is available
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "favoite");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startBookingRecord() {
        // Check that Google Play services is available
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "booking_record");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Same flow as startReservation, but for the airport reservation page.
     */
    private void startReservationAirport() {

        if (checkPlayServices()) {
            if (needShowPhoneValidationDialog()) {
                showPhoneValidationDialog("reservation_airport");
            } else {

                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("page", "reservation_airport");
                chkHasOngoingTask(i);

            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

    }

    private void startReservation() {

        if (checkPlayServices()) {
            if (needShowPhoneValidationDialog()) {
                showPhoneValidationDialog("reservation");
            } else {

                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("page", "reservation");
                chkHasOngoingTask(i);

            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startSearch() {
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "search");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startSetting() {
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "setting");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private void startComment() {
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "comment");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }


    /**
     * Public and without arguments because setUI binds it by name through AQuery's clicked(this,
     * "startStatus").
     */
    public void startStatus() {
        // Check that Google Play services is available
        if (checkPlayServices()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("page", "status");
            startActivity(i);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    public boolean checkPlayServices() {
        // Delegates to the application object, passing this activity.
        return mTaxiApp.checkPlayServices(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume so changes made on other screens, such as login, logout or update
        // progress, show up here.
        setUI();
    }


    /**
     * Resumes an immediate update already in progress and offers a restart for any downloaded
     * update. It then rebuilds the login-dependent UI and may prompt for notifications, or leaves
     * for PermissionActivity if location permission is missing.
     */
    private void setUI() {
        // Checks the availability of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // appUpdateType starts as flexible and turns immediate only after the config response,
            // so the resume check applies only once chkVersion has picked an immediate update.
            if (appUpdateType == AppUpdateType.IMMEDIATE)
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update.
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                appUpdateType,
                                this,
                                REQUEST_IMMEDIATE_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            // Checked for any update type, so a flexible download finished while the app was in
            // the background still shows the restart prompt.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            }
        });


        // Location permission gates the whole screen. Without it the launching extras are
        // forwarded to PermissionActivity, so push data is not lost, and this activity finishes.
        if (PermissionUtil.hasLocationPermissions(this)) {
            // The badge is hidden and refetched on each resume, so it stays hidden when the count
            // is 0.
            aq.id(R.id.ongoing_count).invisible();
            aq.id(R.id.user_holder).gone();
            if (mTaxiApp.getUser_2() != null) {
                getOnGoingCount();
                aq.id(R.id.text_about_me).visible();
                // Binds the about-me area to startStatus for signed-in passengers; the guest
                // branch unbinds it with a null handler.
                aq.id(R.id.holder_about_me).clicked(this, "startStatus");

                // Load favorite driver list.
                SharedPreferences sPref = (SharedPreferences) getSharedPreferences("favDriverList", MODE_PRIVATE);
                // Favorites are fetched only while isFavListExist is false; this screen only reads
                // that flag.
                boolean isFavListExist = sPref.getBoolean("isFavListExist", false);
                if (!isFavListExist) {
                    getFavDriverList();
                }
                aq.id(R.id.holder_login).gone();
            } else {
                aq.id(R.id.holder_about_me).clicked(this, null);
                aq.id(R.id.text_about_me).gone();
                aq.id(R.id.holder_login).visible().clicked(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLogin();
                    }
                });
                // Reset so a guest's booking taps skip the ongoing-task reminder.
                ongoing_count= 0;
            }

            if (mTaxiApp.getDriver() != null)
                aq.id(R.id.driver).text(R.string.choose_role_driver_home);
            else
                aq.id(R.id.driver).text(R.string.choose_role_driver);

            if (mTaxiApp.getUser_2() != null || mTaxiApp.getDriver() != null)
                aq.id(R.id.holder_invite_register).gone();


            // Prompts only once per instance and only while notifications are not allowed. The
            // bottom sheet appears only on API 33 and above, where POST_NOTIFICATIONS is a runtime
            // permission; below that the flag is set and nothing is shown.
            if (!hasRequestPermission && !PermissionUtil.hasNotificationPermissions(ChooseRole.this)) {
                hasRequestPermission = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ChooseRole.this);

                    LayoutInflater layoutInflater = LayoutInflater.from(ChooseRole.this);
                    View view = layoutInflater.inflate(R.layout.dialog_notification_request, null);
                    AQuery aQuery = new AQuery(view);
                    bottomSheetDialog.setContentView(view);
                    EdgeToEdgeUtil.applyBottomInsetPadding(view);
                    // Captured before the request because onRequestPermissionsResult compares it
                    // with the flag after denial.
                    shouldShowNotificationPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(ChooseRole.this, Manifest.permission.POST_NOTIFICATIONS);

                    aQuery.id(R.id.btn_ok).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(ChooseRole.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_NOTIFICATION);
                            bottomSheetDialog.dismiss();
                        }
                    });

                    aQuery.id(R.id.btn_cancel).clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheetDialog.dismiss();
                        }
                    });

                    bottomSheetDialog.show();
                }
            }
        } else {
            startActivity(new Intent(this, PermissionActivity.class).putExtras(getIntent()));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ChooseRole.this, Manifest.permission.POST_NOTIFICATIONS) && (!shouldShowNotificationPermissionRationale)) {
                    showNotificationSettingDialog();
                }
            }
        }
    }

    /**
     * Points the user to this app's system details page, built from a "package" URI, where
     * notifications can be enabled by hand.
     */
    private void showNotificationSettingDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_notification_request_setting, null);
        AQuery aQuery = new AQuery(view);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ChooseRole.this, R.style.MaterialAlertDialog_rounded)
                .setView(view)
                .create();

        aQuery.id(R.id.btn_ok).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        aQuery.id(R.id.btn_cancel).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Fetches the count of ongoing tasks for getUserId_2. A count above 9 shows "9+", 1 to 9 shows
     * the number, and 0 leaves the badge hidden; for example, 12 shows "9+" and 3 shows "3".
     */
    public void getOnGoingCount() {
        String url = API.format("https://taxi-service.example/api/v4/user/{0}/task/ongoing/count", mTaxiApp.getUserId_2());

        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(this) {
            @Override
            public void onSuccess(String url, JSONObject result, AjaxStatus status) {
                ongoing_count = result.optInt(("count"));

                if (ongoing_count > 9)
                    aq.id(R.id.ongoing_count).text("9+").animate(com.facebook.R.anim.abc_fade_in).visible();
                else if (ongoing_count > 0)
                    aq.id(R.id.ongoing_count).text(String.valueOf(result.optInt("count"))).animate(com.facebook.R.anim.abc_fade_in).visible();
            }
        });
    }

    /**
     * OK opens the requested page with needVerifyPhone set to true. This path does not pass
     * through the ongoing-task reminder, and cancelling the dialog leaves the user on this screen.
     */
    public void showPhoneValidationDialog(final String page) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChooseRole.this);
        builder.setTitle(R.string.dialog_invalidate_phone_title)
                .setMessage(R.string.dialog_invalidate_phone_message)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent i = new Intent(ChooseRole.this, MainActivity.class);
                        i.putExtra("page", page);
                        i.putExtra("needVerifyPhone", true);
                        startActivity(i);
                    }
                }).show();
    }

    private boolean needShowPhoneValidationDialog() {
        // True only for a signed-in passenger whose phone is not validated.
        return (mTaxiApp.getUser_2() != null && !mTaxiApp.isPassengerPhoneValidated());
    }


    /**
     * With any ongoing task, confirming the reminder opens the page; dismissing it by back or an
     * outside tap cancels the navigation. With a count of 0 the page opens directly.
     */
    public void chkHasOngoingTask(final Intent intent) {
        if (ongoing_count > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.driver_reservation_task_remind_title).setMessage(R.string.booking_has_ongoing_task_hint);

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(intent);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else
            startActivity(intent);
    }

    /**
     * Saves the favorites array through the application object; HTTP errors are only logged.
     */
    private void getFavDriverList() {
        String url = API.format("https://taxi-service.example/api/v4/user/{0}/favorites", mTaxiApp.getUserId_2());

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(this) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());
            }

            @Override
            public void onSuccess(String url, JSONArray result, AjaxStatus status) {
                mTaxiApp.saveFavDriverList(result);
            }
        });
    }

    /**
     * The subscription result is only logged; failure does not stop the screen from loading.
     */
    public void subscribeTopic() {
        FirebaseMessaging.getInstance()
                .subscribeToTopic("SYSTEM_MESSAGE")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "subscribeTopic SYSTEM_MESSAGE success";
                        if (!task.isSuccessful()) {
                            msg = "subscribeTopic SYSTEM_MESSAGE failed";
                        }
                        Timber.d(msg);
                    }
                });
    }

}

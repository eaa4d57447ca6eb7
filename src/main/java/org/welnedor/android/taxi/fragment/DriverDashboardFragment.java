/*
 * Runs the driver's home dashboard. It shows the current location or area, counts of open,
 * accepted and ongoing tasks with unread badges, the two task-notification switches, power on/off,
 * license prompts and a device-status banner. Sticky EventBus events (location updates and service
 * status) and AQuery ajax replies feed the view updates, which all go through `aq`, bound to the
 * inflated layout. State is shared across callbacks: `mDriver` is replaced from each profile reply
 * and pushed to `TaxiApp`, while `mLocation`, `mAddress` and `geo2Area` drive the location line.
 * `onCreate` builds the managers before `onCreateView` binds the views, and `onViewCreated` then
 * calls `setStatus`.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.api.APIClient;
import org.welnedor.android.taxi.api.DialogApiCallback;
import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;
import org.welnedor.android.taxi.event.DriverServiceStatusUpdateEvent;
import org.welnedor.android.taxi.event.DriverUIStatusUpdateEvent;
import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.manager.PowerConnectivityManager;
import org.welnedor.android.taxi.manager.UnreadSystemMessageManager;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.service.DriverServiceDaemon;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.Geo2AreaUtil;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.LocationUtils;

import timber.log.Timber;

/**
 * Click handlers are public, no-argument methods because `initView` and `updateValidateHint` bind
 * them by name with AQuery's `clicked(this, "name")`, which finds the method by reflection.
 * Renaming any of them breaks its button without a compile error.
 */
public class DriverDashboardFragment extends BaseFragment {
    private static final String TAG = "DriverDashboardFragment";

    /**
     * Cached driver profile that every status method reads. It is replaced by the `Driver` built
     * from each successful profile reply and stored back into `TaxiApp`.
     * `onEventMainThread(DriverServiceStatusUpdateEvent)` reloads it from `TaxiApp`.
     */
    private Driver mDriver;
    private TaxiApp mTaxiApp;
    private AQuery aq;

    /**
     * Address text, saved in `onSaveInstanceState` and restored in `onCreate`. It is reset to null
     * on each new location so that `setStatus` resolves the place again from `mLocation`.
     */
    public String mAddress;
    /**
     * Last location received through `DriverLocationUpdateEvent`. It stays null until the first
     * event, and while null the open-task request, the lat/lng text and the area lookup are all
     * skipped.
     */
    private Location mLocation;

    /**
     * The listener is kept in a field so `rollbackSpeedySwitch` can detach it and then reattach
     * the same instance after setting the switch by code.
     */
    private CompoundButton.OnCheckedChangeListener mSpeedySwitchListener;

    private CompoundButton.OnCheckedChangeListener mReservationSwitchListener;
    private Switch switch_speedy_notification;
    private Switch switch_reservation_notification;
    private SharedPreferences pref_unread;
    /**
     * These status strings do three jobs: they pick the endpoint in `getApi`, they route replies
     * in `setNotificationView`, and they serve as keys into the "unread" preferences.
     */
    static public String STATUS_OPEN = "open";
    static public String STATUS_ACCEPT = "accept";
    static public String STATUS_ONGOING = "ongoing";
    static public String STATUS_HISTORY = "history";
    /**
     * Values compared with the "status" field of the driver store reply in `chkStoreStatus`.
     */
    public static final String STORE_PENDING = "pending";
    public static final String STORE_SUCCESS = "success";

    FrameLayout frameLayout;

    private final int REQUEST_SMS_VERIFY = 30004;

    /**
     * Re-evaluates the device-status banner each time a charger is plugged in or removed. It is
     * registered in `onResume` and unregistered in `onPause`, so it fires only while the screen is
     * in the foreground.
     */
    private final PowerConnectivityManager.PowerConnectivityEventListener powerConnectivityListener =
            new PowerConnectivityManager.PowerConnectivityEventListener() {
                @Override
                public void onPowerConnected() {
                    setSystemStatusUI();
                }

                @Override
                public void onPowerDisconnected() {
                    setSystemStatusUI();
                }
            };

    public static DriverDashboardFragment newInstance() {
        return new DriverDashboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The cast requires the application object to be a `TaxiApp`, and the driver is read once
        // here.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mDriver = mTaxiApp.getDriver();
        // Mode 0 is `MODE_PRIVATE`. This store holds a timestamp per status for open and ongoing
        // tasks, plus a boolean for accepted tasks, and `setNotificationView` compares replies
        // against them.
        pref_unread = getActivity().getSharedPreferences("unread", 0);
        unreadManager = new UnreadSystemMessageManager(getContext());
        powerConnectivityManager = new PowerConnectivityManager(getContext());

        setShowActionBar(false);

        // Only the address is restored. The location itself comes back through the sticky location
        // event once `onStart` registers.
        if (savedInstanceState != null) {
            mAddress = savedInstanceState.getString("address");
        }
        mTaxiApp.trackScreenName("/Driver/Dashboard");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Offline drivers keep the offline text set by `updatePowerServiceSwitch`. Online drivers
        // get either coordinates or the positioning placeholder.
        if (!mDriver.isOffline()) {
            updateLocationUI();
        }
    }

    /**
     * With a location, the lat/lng text is shown first and `getAddress` replaces it with the area
     * name once the area lookup finishes. Without a location, the placeholder is shown. The `aq`
     * null check covers a call before the view has been inflated.
     */
    private void updateLocationUI() {
        if (mLocation != null) {
            setLatLng();
            getAddress();
        } else if (aq != null) {
            aq.id(R.id.text_driver_location_info).text(R.string.nearby_positioning);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // `registerSticky` immediately delivers the latest sticky event of each handled type. A
        // dashboard that restarts after a location fix therefore receives `mLocation` again
        // without waiting for a new fix.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with `registerSticky` in `onStart`, so no event handler touches views while the
        // fragment is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseCrashlytics.getInstance().log(getClass().getName() + " onResume: Ensuring service is running.");
        // The daemon is brought in line with the driver's current state before the dashboard data
        // is refreshed.
        mTaxiApp.updateDriverServiceDaemon();
        if (!mDriver.isOffline()) {
            initNotificationIcon();
            getDashboardData();
        }
        setLastLocationUpdateTime();
        setSystemStatusUI();
        // Pairs with `unregister` in `onPause`. Without that pairing, the listener would keep
        // updating a paused screen.
        powerConnectivityManager.register(powerConnectivityListener);

        // The slate status-bar colour applies only while this screen is resumed, and `onPause`
        // restores `primaryDark`. Both casts require the host to be a `BaseActivity`.
        BaseActivity parentActivity = (BaseActivity) getActivity();
        parentActivity.updateStatusBarColor(R.color.status_bar_slate);
    }

    @Override
    public void onPause() {
        super.onPause();
        powerConnectivityManager.unregister();

        BaseActivity parentActivity = (BaseActivity) getActivity();
        parentActivity.updateStatusBarColor(R.color.primaryDark);
    }

    /**
     * `lastAckTime` is in milliseconds, and 0 means no acknowledgement yet, so the label is
     * hidden. Dividing by `60 * 1000.0` keeps the fraction. For example, 150000 ms gives 2.5
     * minutes, which `Math.round` shows as 3. A gap of 45000 ms gives 0.75, which is not above 1,
     * so the label is hidden.
     */
    private void setLastLocationUpdateTime() {
        if (!mDriver.isOffline() && DriverServiceDaemon.lastAckTime != 0) {
            double diffMiuntes = (System.currentTimeMillis() - DriverServiceDaemon.lastAckTime) / (60 * 1000.0);
            if (diffMiuntes > 1) {
                aq.id(R.id.text_last_location_update_time).text(
                    R.string.driver_dashboard_last_location_update_time,
                    Math.round(diffMiuntes)).visible();
            } else {
                aq.id(R.id.text_last_location_update_time).gone();
            }
        } else {
            aq.id(R.id.text_last_location_update_time).gone();
        }
    }

    /**
     * The open-task request needs coordinates, so it waits for the first location; accepted and
     * ongoing tasks are always requested. The three requests are independent, and each reply
     * updates only its own row, in whatever order the replies arrive. The service-centre badge is
     * re-queried only when the unread manager says a check is due; otherwise the cached state is
     * drawn.
     */
    private void getDashboardData() {
        if (mLocation != null) {
            getTaskData(STATUS_OPEN);
        }
        getTaskData(STATUS_ACCEPT);
        getTaskData(STATUS_ONGOING);
        if (unreadManager.isNeedCheck()) {
            getLastSystemMessageTime();
        } else {
            setUnreadView();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in `onCreate`.
        outState.putString("address", mAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The layout is wrapped in a `FrameLayout` that the fragment keeps, so
        // `onConfigurationChanged` can swap the inflated content while the fragment's root view
        // stays the same.
        frameLayout = new FrameLayout(getActivity());
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = mInflater.inflate(R.layout.driver_dashboard_dark, null);
        frameLayout.addView(contentView);
        // Every view lookup goes through `aq`. It must be rebuilt whenever the content is
        // re-inflated, or lookups would hit the detached old views.
        aq = new AQuery(frameLayout);
        initView();
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // `setStatus` writes to views, so it runs only after `onCreateView` has built them and
        // `initView` has bound `aq`.
        setStatus();
    }

    /**
     * Hides the new-task alert and the validate button, then binds click handlers by method name.
     * It seeds both switches from `mDriver` before attaching their listeners, so the initial
     * `setChecked` calls do not send a profile update. It is called again after each re-inflation
     * in `onConfigurationChanged`.
     */
    private void initView() {
        aq.id(R.id.alert_task_new).gone();

        aq.id(R.id.layout_device_status).clicked(this, "openSystemStatus");
        aq.id(R.id.layout_driver_location).clicked(this, "openCurrentLocation");

        aq.id(R.id.holder_task_new).clicked(this, "openNewTask");
        aq.id(R.id.holder_applying).clicked(this, "openApplyingTask");
        aq.id(R.id.holder_processing).clicked(this, "openProcessingTask");
        aq.id(R.id.holder_history).clicked(this, "openHistoryTask");

        aq.id(R.id.text_service_center).clicked(this, "openServiceCenter");
        aq.id(R.id.text_setting).clicked(this, "openSetting");
        aq.id(R.id.text_my_status).clicked(this, "openMyStatus");
        aq.id(R.id.text_vip).clicked(this, "openVip");

        initNotificationIcon();

        aq.id(R.id.btn_power_off).clicked(this, "powerOff");
        aq.id(R.id.text_power_on).clicked(this, "powerOn");

        aq.id(R.id.btn_validate).gone();

        switch_speedy_notification = (Switch) aq.id(R.id.switch_speedy_notification).getView();
        // `setChecked` comes before `setOnCheckedChangeListener` on purpose. In the other order,
        // seeding the switch would fire a PUT.
        switch_speedy_notification.setChecked(mDriver.isNotifyRealtime());

        mSpeedySwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchDriverNotifyRealTimeStatus();
            }
        };
        switch_speedy_notification.setOnCheckedChangeListener(mSpeedySwitchListener);

        switch_reservation_notification = (Switch) aq.id(R.id.switch_reservation_notification).getView();
        switch_reservation_notification.setChecked(mDriver.isNotifyReservation());

        mReservationSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchDriverNotifyReservationStatus();
            }
        };
        switch_reservation_notification.setOnCheckedChangeListener(mReservationSwitchListener);

        aq.id(R.id.btn_qrcode).clicked(this, "chkInAppPaymentStatus");
    }

    /**
     * Target of the QR code button; the real routing happens in `chkStoreStatus`.
     */
    public void chkInAppPaymentStatus() {
        chkStoreStatus();
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. OK also opens the settings
     * screen, which requires the host to be a `DriverActivity`.
     */
    public void showDriverStoreDisableDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_base_material, null);
        AQuery dialogAq = new AQuery(dialogView);

        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialAlertDialog_rounded)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        dialogAq.id(R.id.text_title).text(R.string.dialog_driver_store_unavailable_qrcode_title);
        dialogAq.id(R.id.text_msg).text(R.string.dialog_driver_store_unavailable_qrcode_msg);
        dialogAq.id(R.id.btn_ok).text(R.string.open_setting_page).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((DriverActivity)requireActivity()).startSettingFragment();
            }
        });
        dialogAq.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Routes the QR button by the store status in the reply. "pending" opens the store process
     * screen. "success" with a donate sum of at least 300 opens the QR screen if `is_enable` is
     * true, or the disable dialog if not. "success" below 300 opens the unavailable screen with
     * `true`. For example, "success" with a sum of 250 takes that last path. Any other status does
     * nothing. The transmitting dialog is closed in `onPostLoading` whether the call succeeds or
     * fails.
     */
    private void chkStoreStatus() {
        showTransmittingDialog();
        aq.ajax(API.driverStoreInfo(mTaxiApp.getDriverId()), JSONObject.class,
            new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    String status_store = json.optString("status");

                    // `optString` returns an empty string when "status" is missing. The
                    // comparisons cannot throw in that case; they simply match nothing.
                    if (status_store.equals(STORE_PENDING)) {
                        ((DriverBaseActivity)getActivity()).startDriverStoreProcessFragment();
                    } else if (status_store.equals(STORE_SUCCESS)) {
                        if (mTaxiApp.getDonateSum() >= 300) {
                            boolean is_enable = json.optBoolean("is_enable");
                            if (is_enable) {
                                ((DriverBaseActivity) getActivity()).startQRCodeFragment();
                            } else {
                                showDriverStoreDisableDialog();
                            }
                        } else {
                            ((DriverBaseActivity) getActivity()).startDriverStoreUnavailableFragment(true);
                        }
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // A "RECORD_NOT_FOUND" error means the driver has no store yet, so the
                    // unavailable screen opens with `false`. Every other error goes to the base
                    // handler.
                    if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
                        ((DriverBaseActivity)getActivity()).startDriverStoreUnavailableFragment(false);
                    } else {
                        super.onHttpError(status);
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }
            }
        );
    }

    public void switchDriverNotifyRealTimeStatus() {
        Log.d(TAG, "switchDriverNotifyStatus");
        try {
            // Inverse original value because this method is triggered after user changed status.
            boolean notifyOldStatus = mDriver.isNotifyRealtime();
            JSONObject json;

            // "available" stays true if either notification type will be on after the change. For
            // example, with realtime currently on and reservation off, the request sends
            // `notify_realtime` false and `available` false. With reservation on, `available`
            // stays true.
            json = new JSONObject()
                .put("notify_realtime", !notifyOldStatus)
                .put("available", !notifyOldStatus || mDriver.isNotifyReservation());

            Log.d(TAG, "driver: " + json.toString(2));
            showTransmittingDialog();
            // The profile is sent as a PUT with the JSON turned into form parameters. The switch
            // already shows the new value while the request is in flight.
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(json), JSONObject.class,
                new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                        try {
                            // The server reply replaces the local driver, so the toast and the
                            // stored profile reflect what the server accepted, not what was
                            // requested.
                            mDriver = new Driver(json);
                            mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Driver")
                                    .setAction("Turn real time switch to " + mDriver.isNotifyRealtime())
                                    .build());
                            mTaxiApp.setDriver(mDriver);
                            updateServiceNotification();
                            Log.d(TAG, "driver json:" + json.toString(2));

                           boolean notifyRealtime = mDriver.isNotifyRealtime();
                              if (notifyRealtime) {
                                  Toast.makeText(getActivity(), R.string.real_time_task_notification_on, Toast.LENGTH_SHORT).show();
                              } else {
                                  Toast.makeText(getActivity(), R.string.real_time_task_notification_off, Toast.LENGTH_SHORT).show();
                              }
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        super.onHttpError(status);
                        showTransmissionErrorDialog();

                        // Roll back value because error happened during communication.
                        rollbackSpeedySwitch(mDriver.isNotifyRealtime());
                    }

                    @Override
                    public void onPostLoading() {
                        super.onPostLoading();
                        dismissTransmittingDialog();
                    }
                }.method(AQuery.METHOD_PUT)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is removed while the switch is set by code so that `setChecked` does not send
     * another PUT. Reattaching `mSpeedySwitchListener` restores normal behaviour.
     */
    public void rollbackSpeedySwitch(boolean oldValue) {
        // Set status with listener disabled so that no new request is triggered.
        switch_speedy_notification.setOnCheckedChangeListener(null);
        switch_speedy_notification.setChecked(oldValue);
        switch_speedy_notification.setOnCheckedChangeListener(mSpeedySwitchListener);
    }

    public void switchDriverNotifyReservationStatus() {
        Log.d(TAG, "switchDriverNotifyStatus");
        try {
            // Inverse original value because this method is triggered after user changed status.
            boolean notifyOldStatus = mDriver.isNotifyReservation();
            JSONObject json;

            // This mirrors the realtime switch. For example, with reservation off and realtime on,
            // the request sends `notify_reservation` true and `available` true.
            json = new JSONObject()
                    .put("notify_reservation", !notifyOldStatus)
                    .put("available", !notifyOldStatus || mDriver.isNotifyRealtime());

            Log.d(TAG, "driver: " + json.toString(2));
            showTransmittingDialog();
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(json), JSONObject.class,
                new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                        try {
                            mDriver = new Driver(json);
                            mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Driver")
                                .setAction("Turn reservation switch to " + mDriver.isNotifyReservation())
                                .build());
                            mTaxiApp.setDriver(mDriver);
                            updateServiceNotification();
                            Log.d(TAG, "driver json:" + json.toString(2));

                            boolean notifyReservation = mDriver.isNotifyReservation();
                            if (notifyReservation) {
                                Toast.makeText(getActivity(), R.string.reservation_task_notification_on, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.reservation_task_notification_off, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        super.onHttpError(status);
                        showTransmissionErrorDialog();

                        // Roll back value because error happened during communication.
                        rollbackReservationSwitch(mDriver.isNotifyReservation());
                    }

                    @Override
                    public void onPostLoading() {
                        super.onPostLoading();
                        dismissTransmittingDialog();
                    }
                }.method(AQuery.METHOD_PUT)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This works like `rollbackSpeedySwitch`, using `mReservationSwitchListener` so the same
     * listener instance is restored.
     */
    public void rollbackReservationSwitch(boolean oldValue) {
        // Set status with listener disabled so that no new request is triggered.
        switch_reservation_notification.setOnCheckedChangeListener(null);
        switch_reservation_notification.setChecked(oldValue);
        switch_reservation_notification.setOnCheckedChangeListener(mReservationSwitchListener);
    }

    /**
     * The confirm button sends the toggle request. Cancelling with back or an outside tap sets the
     * switch back to on, because this dialog assumes the switch was just turned off. Dismissing
     * through the positive button does not call the cancel listener.
     */
    public void showSpeedyNotificationTurnOffDialog() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_speedy_notification_msg)
                .setPositiveButton(R.string.dialog_notification_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchDriverNotifyRealTimeStatus();
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        rollbackSpeedySwitch(true);
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * This is the reservation counterpart of `showSpeedyNotificationTurnOffDialog`, with the same
     * confirm and cancel behaviour.
     */
    public void showReservationNotificationTurnOffDialog() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
            .setMessage(R.string.dialog_reservation_notification_msg)
            .setPositiveButton(R.string.dialog_notification_off, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switchDriverNotifyReservationStatus();
                    dialog.dismiss();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    rollbackReservationSwitch(true);
                }
            })
            .create();

        dialog.show();
    }

    /**
     * The badges use `invisible` rather than `gone`, so each row keeps its layout space while they
     * are hidden.
     */
    private void initNotificationIcon() {
        aq.id(R.id.img_notification_task_new).invisible();
        aq.id(R.id.img_notification_applying).invisible();
        aq.id(R.id.img_notification_processing).invisible();
    }

    /**
     * Re-applies the whole dashboard state from `mDriver`: address text, the power-off cover, and
     * the license-ID and validation hints. When the license is not validated, it fetches the
     * private profile. It ends by posting a UI status event so listeners elsewhere refresh the
     * service notification.
     */
    private void setStatus() {
        // 可能還沒取得地址資訊 要重新設定
        if (mAddress != null) {
            aq.id(R.id.textViewLocation).text(mAddress);
        } else if (mLocation != null) {
            setLatLng();
            getAddress();
        }

        // The same visibility rule appears in `updatePowerServiceSwitch`, which also recolours the
        // location block.
        if (mDriver.isOffline()) {
            aq.id(R.id.layout_power_off).visible();
        } else {
            aq.id(R.id.layout_power_off).gone();
        }
        updateValidateLicenseId();
        updateValidateHint();
        if (!mDriver.isValidation_license()) {
            checkLicense();
        }

        updateServiceNotification();
    }

    private void updateServiceNotification() {
        EventBus.getDefault().post(new DriverUIStatusUpdateEvent());
    }

    /**
     * The banner stays hidden for offline drivers. For online drivers it is hidden only when
     * battery optimization is ignored and a charger is connected. For example, an online driver
     * who ignores optimizations but is unplugged sees the banner.
     */
    private void setSystemStatusUI() {
        if (mDriver.isOffline()) {
            aq.id(R.id.layout_device_status).gone();
        } else {
            if (isIgnoreBatteryOptimizeStatus() && isPowerConnected()) {
                aq.id(R.id.layout_device_status).gone();
            } else {
                aq.id(R.id.layout_device_status).visible();
            }
        }
    }

    /**
     * `isIgnoringBatteryOptimizations` asks whether this app's package is exempt from the system's
     * battery optimizations.
     */
    private boolean isIgnoreBatteryOptimizeStatus() {
        aq.id(R.id.ignore_battery_optimize).visible();
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName());
    }

    private UnreadSystemMessageManager unreadManager;
    PowerConnectivityManager powerConnectivityManager;

    public boolean isPowerConnected() {
        return powerConnectivityManager.isPowerConnected();
    }

    /**
     * `task_status` is captured by the callback so each reply updates its own row. API and HTTP
     * errors are dropped, so a failed request leaves that row's previous label and badge on
     * screen.
     */
    private void getTaskData(final String task_status) {
        aq.ajax(getApi(task_status), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray taskArray, AjaxStatus status) {
                try {
                    Log.d(TAG, taskArray.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setNotificationView(task_status, taskArray);
            }

            @Override
            public void onApiError(JSONArray response) {
                // Errors are silently ignored here.
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // Errors are silently ignored here.
            }
        });
    }

    /**
     * Maps a status to its endpoint. The open-task URL includes the driver id and the coordinates
     * via `Double.toString`, so `mLocation` must be non-null for `STATUS_OPEN`. Any unmatched
     * status returns null.
     */
    private String getApi(String task_status) {
        String api = null;
        if (task_status.equals(STATUS_OPEN)) {
            api = API.format("https://api.example/api/v4/driver/{0}/task/open?lat={1}&lng={2}",
                    mTaxiApp.getDriverId(), Double.toString(mLocation.getLatitude()), Double.toString(mLocation.getLongitude()));
        } else if (task_status.equals(STATUS_ACCEPT)) {
            api = API.driverAcceptTaskList(mTaxiApp.getDriverId());
        } else if (task_status.equals(STATUS_ONGOING)) {
            api = API.format("https://api.example/api/v4/driver/{0}/task/ongoing", mTaxiApp.getDriverId());
        } else if (task_status.equals(STATUS_HISTORY)) {
            api = API.format("https://api.example/api/v4/driver/{0}/task/history", mTaxiApp.getDriverId());
        }
        return api;
    }

    /**
     * Each call matches exactly one of the three status blocks. Open tasks are first filtered by
     * driver tag and by the hidden list, then recounted, so the label shows only tasks this driver
     * can see. A badge appears when the newest creation time (open) or update time (ongoing) is at
     * or after the stored timestamp. Accepted tasks use a stored boolean instead. A missing
     * timestamp defaults to 0.
     */
    private void setNotificationView(String task_status, JSONArray taskArray) {
        int count = taskArray.length();
        boolean hasUnread;

        if (task_status.equals(STATUS_OPEN)) {
            taskArray = TaskUtil.filterTaskByDriverTag(mTaxiApp.getDriver(), taskArray);
            taskArray = TaskUtil.filterHiddenTask(mTaxiApp, taskArray);
            count = taskArray.length();

            // The alert is reset before the recount so it does not remain after the filtered list
            // becomes empty.
            aq.id(R.id.alert_task_new).gone();
            aq.id(R.id.img_notification_task_new).invisible();
            aq.id(R.id.alert_task_new).invisible();

            if (count > 0) {
                // The count is appended to the label. For example, three visible open tasks show
                // as the ticket label followed by "(3)".
                aq.id(R.id.text_task_new).text(getString(R.string.driver_dashboard_ticket) + "(" + count + ")");
                long mLastUnReadTimestamp = pref_unread.getLong(task_status, 0);
                // 檢查是否有未讀
                if (TaskUtil.getLastCreateTime(taskArray) >= mLastUnReadTimestamp) {
                    aq.id(R.id.img_notification_task_new).visible();
                    aq.id(R.id.alert_task_new).animate(R.anim.tween_normal).visible();
                }
            } else {
                aq.id(R.id.text_task_new).text(R.string.driver_dashboard_ticket);
            }
        }

        if (task_status.equals(STATUS_ACCEPT)) {
            if (count > 0) {
                aq.id(R.id.text_applying).text(getString(R.string.driver_dashboard_apply) + "(" + count + ")");
                // 檢查是否有未讀
                hasUnread = pref_unread.getBoolean(STATUS_ACCEPT, false);

                Log.d(TAG, "@hasUnread:" + hasUnread);
                if (hasUnread) {
                    aq.id(R.id.img_notification_applying).visible();
                }
            } else {
                aq.id(R.id.text_applying).text(R.string.driver_dashboard_apply);
                aq.id(R.id.img_notification_applying).invisible();
            }
        }

        if (task_status.equals(STATUS_ONGOING)) {
            if (count > 0) {
                aq.id(R.id.text_processing).text(getString(R.string.driver_dashboard_processing) + "(" + count + ")");
                long tmpStamp = pref_unread.getLong(task_status, 0);
                // 檢查是否有未讀
                if (TaskUtil.getLastUpdateTime(taskArray) >= tmpStamp) {
                    aq.id(R.id.img_notification_processing).visible();
                }
            } else {
                aq.id(R.id.text_processing).text(R.string.driver_dashboard_processing);
                aq.id(R.id.img_notification_processing).invisible();
            }
        }
    }

    // methods
    public void openCurrentLocation() {
        // This does nothing until a location has arrived, since the map screen needs coordinates.
        if (mLocation != null) {
            ((DriverActivity) getActivity()).startMyLocationFragment(mLocation.getLatitude(), mLocation.getLongitude());
        }
    }

    public void openNewTask() {
        Log.d(TAG, "openNewTask");
        ((DriverBaseActivity)getActivity()).startDriverTaskOpenListFragment();
    }

    public void openApplyingTask() {
        Log.d(TAG, "openApplyingTask");
        ((DriverBaseActivity)getActivity()).startDriverTaskAcceptListFragment();
    }

    public void openProcessingTask() {
        Log.d(TAG, "openProcessingTask");
        ((DriverBaseActivity)getActivity()).startDriverTaskOngoingListFragment();
    }

    public void openHistoryTask() {
        Log.d(TAG, "openHistoryTask");
        ((DriverBaseActivity)getActivity()).startDriverTaskHistoryListFragment();
    }

    public void openServiceCenter() {
        ((DriverActivity) getActivity()).startServiceCenterFragment();
    }

    public void openSetting() {
        Log.d(TAG, "openSetting");
        ((DriverActivity) getActivity()).startSettingFragment();
    }

    public void openMyStatus() {
        ((DriverActivity) getActivity()).startDriverStatusPagerFragment();
    }

    public void openVip() {
        ((DriverActivity) getActivity()).startDriverStatusPlanFragment();
    }

    /**
     * Covers three states. A validated license hides the button. A license on file but not yet
     * validated shows the in-progress hint. No license shows the upload hint. Both hint states
     * open the verification screen.
     */
    private void updateValidateHint() {
        if (mDriver.isValidation_license()) {
            aq.id(R.id.btn_validate).gone();
        } else if (mDriver.getLicense() != null) {
            // 駕駛申請中
            aq.id(R.id.btn_validate).text(R.string.validate_license_inprogress_hint).visible()
                    .clicked(this, "startVerifyLicenseFragment");
        } else {
            aq.id(R.id.btn_validate).text(R.string.validate_license_upload_hint).visible()
                    .clicked(this, "startVerifyLicenseFragment");
        }
    }

    /**
     * A null or empty license ID shows the prompt. The driver is read from `TaxiApp` here, not
     * from `mDriver`.
     */
    private void updateValidateLicenseId() {
        if (mTaxiApp.getDriver().getLicenseId() == null ||
                mTaxiApp.getDriver().getLicenseId().isEmpty()) {
            aq.id(R.id.btn_validateId).visible()
                    .clicked(this, "startVerifyLicenseFragment");
        } else {
            aq.id(R.id.btn_validateId).gone();
        }
    }

    // 司機狀態更新
    public void onEventMainThread(DriverServiceStatusUpdateEvent event) {
        mDriver = mTaxiApp.getDriver();
        setStatus();
    }

    // 系統診斷
    public void openSystemStatus() {
        ((DriverActivity) getActivity()).startSystemStatusFragment();
    }

    // 審核未過
    public void openValidation() {
        ((DriverActivity) getActivity()).startVerifyCheckFragment();
    }

    /**
     * The verification screen edits a copy held in `TaxiApp`'s edit slot, so the current driver is
     * placed there first.
     */
    public void startVerifyLicenseFragment() {
        mTaxiApp.setDriverEdit(mTaxiApp.getDriver());
        ((DriverActivity) getActivity()).startDirectVerifyLicenseFragment();
    }

    // 司機位置更新
    public void onEventMainThread(DriverLocationUpdateEvent event) {
        Log.d(TAG, event.toString());
        if (mLocation != event) {
            mLocation = event;
            mAddress = null;

            getTaskData(STATUS_OPEN);
            updateLocationUI();
            setLastLocationUpdateTime();
        }
    }

    public void setLatLng() {
        aq.id(R.id.text_driver_location_info).text(LocationUtils.getLatLng(mLocation));
    }

    /**
     * The area data is loaded asynchronously the first time and cached in `geo2Area`. Later calls
     * go straight to `updateArea`.
     */
    public void getAddress() {
        if (geo2Area == null) {
            new Geo2AreaUtil(getActivity(), new Geo2AreaUtil.Geo2AreaCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(Geo2Area area) {
                    geo2Area = area;
                    updateArea();
                }
            }).execute();
        } else {
            updateArea();
        }
    }

    private Geo2Area geo2Area;

    /**
     * Looks up the area name for the current coordinates. A null area leaves the lat/lng text from
     * `setLatLng` in place. When `geo2Area` is set, `mLocation` must be non-null.
     */
    public void updateArea() {
        String area = geo2Area == null ? null : geo2Area.getArea(mLocation.getLatitude(), mLocation.getLongitude());
        if (area != null) {
            aq.id(R.id.text_driver_location_info).text(area);
        }
    }

    /**
     * Shared by both notification switches after a failed PUT. It only informs the user; the
     * rollback is done by the caller.
     */
    private void showTransmissionErrorDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.service_switching_error_title);
        builder.setMessage(R.string.service_switching_error_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Re-inflates the layout inside the kept frame. Because `aq` and both switch fields are
     * rebuilt by `initView`, all view state must be applied again: status, task rows when online,
     * and the last-update label.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        frameLayout.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = mInflater.inflate(R.layout.driver_dashboard_dark, null);
        frameLayout.addView(contentView);
        aq = new AQuery(frameLayout);
        initView();
        setStatus();
        if (!mDriver.isOffline()) {
            getDashboardData();
        }
        setLastLocationUpdateTime();
    }

    /**
     * On success, the returned profile replaces the local one and the service daemon is updated to
     * match. The power UI is then redrawn, which also reloads task rows when online. `setStatus`
     * runs, and the JSON is passed to the activity's donate check, which requires the host to be a
     * `DriverActivity`. No error callback is overridden here.
     */
    public void switchDriverOfflineStatus(final boolean isOffline) {
        Timber.d("switchDriverOfflineStatus");

        APIClient client = new APIClient(getActivity());
        client.setDriverOffline(mDriver.getId(), isOffline, new DialogApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    updateLocalDriverProfile(json);
                    FirebaseCrashlytics.getInstance().log(getClass().getName() + " switchDriverOfflineStatus");
                    mTaxiApp.updateDriverServiceDaemon();
                    updatePowerServiceSwitch();
                    setStatus();
                    ((DriverActivity) DriverDashboardFragment.this.getActivity()).chkDonateAmount(json);
                    Timber.d("driver json: %s", json.toString(2));

                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Driver")
                            .setAction("Turn power switch to " + isOffline)
                            .build());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When offline, the location block is dimmed with offline text and the pin is hidden. When
     * online, full colour returns with the positioning placeholder, the badges are reset and the
     * dashboard data is reloaded.
     */
    private void updatePowerServiceSwitch() {
        if (mDriver.isOffline()) {
            aq.id(R.id.layout_power_off).visible();
            aq.id(R.id.text_driver_location_title).textColorId(R.color.white_alpha);
            aq.id(R.id.text_driver_location_info).textColorId(R.color.white_alpha).text(R.string.driver_dashboard_status_loction_info_offline);
            aq.id(R.id.img_driver_location_info).gone();
        } else {
            aq.id(R.id.layout_power_off).gone();
            aq.id(R.id.text_driver_location_info).textColorId(R.color.white).text(R.string.nearby_positioning);
            aq.id(R.id.text_driver_location_title).textColorId(R.color.white);
            aq.id(R.id.img_driver_location_info).visible();
            initNotificationIcon();
            getDashboardData();
        }
    }

    /**
     * Bound by name to the power-off button; `powerOn` is the counterpart bound to the power-on
     * text.
     */
    public void powerOff() {
        switchDriverOfflineStatus(true);
    }

    public void powerOn() {
        switchDriverOfflineStatus(false);
    }

    /**
     * The license status comes from a fresh private-profile request rather than from the cached
     * driver.
     */
    private void checkLicense() {
        updateDriverProfile();
    }

    /**
     * The progress view is hidden in `onPostLoading` whether or not the call succeeds. On success,
     * the check time is recorded first so the manager can decide when the next check is due.
     * `optLong` yields 0 if "time" is missing.
     */
    private void getLastSystemMessageTime() {
        aq.id(R.id.progressContainer).visible();
        String api = API.sysMsgLastUpdateTime(mTaxiApp.getDriverId());
        aq.ajax(api, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                unreadManager.setLastMessageCheckTime();
                unreadManager.setLastMessageTime(json.optLong("time"));
                setUnreadView();
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    /**
     * Replaces only the top drawable of the service-centre text. `requireContext` throws if the
     * fragment is no longer attached when a late reply arrives.
     */
    private void setUnreadView() {
        int iconResId;
        if (unreadManager.hasUnread()) {
            iconResId = R.drawable.btn_servicecenter_badge;
        } else {
            iconResId = R.drawable.btn_servicecenter;
        }

        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
        AppCompatTextView button = (AppCompatTextView)aq.id(R.id.text_service_center).getView();
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    private void updateDriverProfile() {
        // This local `AQuery` is bound to the activity and shadows the field. Only the request
        // uses it; `updateValidateHint` still draws through the field `aq`.
        AQuery aq = new AQuery(getActivity());

        String api = API.driverPrivateProfile(mDriver.getId());
        aq.ajax(api, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                updateLocalDriverProfile(json);
            }
        });
    }

    /**
     * Replaces the local driver, publishes it to `TaxiApp` for other screens, and refreshes only
     * the validation hint. The other views are updated by the caller.
     */
    private void updateLocalDriverProfile(JSONObject json) {
        mDriver = new Driver(json);
        mTaxiApp.setDriver(mDriver);
        updateValidateHint();
    }
}

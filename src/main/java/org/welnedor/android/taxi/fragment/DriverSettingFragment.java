/*
 * Driver settings screen: it shows and changes the driver's store, visibility, searchability and
 * two notification ranges, and opens other screens or web pages from its rows. onCreate copies the
 * driver from the application into mDriver, onCreateView binds an AQuery to the layout, and
 * onViewCreated fills the switches and labels from mDriver and wires each row to a handler.
 * Profile changes go to the server through aq.ajax with an ApiCallbackV4, and only on success is
 * mDriver updated and pushed back with setDriver. The store switch works the other way: it is
 * moved first and moved back if the request fails. Store status is fetched from the server each
 * time the view is created, while the other switches and the range labels start from the cached
 * driver.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.api.APIClient;
import org.welnedor.android.taxi.api.DialogApiCallback;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

/**
 * Several handlers cast getActivity() to DriverActivity or DriverBaseActivity, so hosting this
 * fragment in any other activity throws ClassCastException when those rows are tapped.
 */
public class DriverSettingFragment extends BaseFragment {
    private static final String TAG = DriverSettingFragment.class.getSimpleName();

    private static final int RC_READ_EXTERNAL_STORAGE_PERM = 124;

    /**
     * Bound to the fragment's root view in onCreateView, so it is null before that. Every view
     * lookup and every network call in this class goes through it.
     */
    private AQuery aq;

    private TaxiApp mTaxiApp;
    /**
     * Local copy of the driver. The visibility and searchable handlers flip fields on it in place.
     * The range handlers replace it with a Driver built from the server reply. Both push it back
     * to the application with setDriver.
     */
    private Driver mDriver;

    private SwitchCompat switch_driverStore;
    private Switch switch_visible;
    private Switch switch_search;
    /**
     * Kept in fields so the HTTP error paths can detach and then reattach these same listener
     * objects around a programmatic setChecked.
     */
    private CompoundButton.OnCheckedChangeListener visibleListener;
    private CompoundButton.OnCheckedChangeListener searchListener;

    public static DriverSettingFragment newInstance() {
        DriverSettingFragment fragment = new DriverSettingFragment();
        return fragment;
    }

    public DriverSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.driver_dashboard_menu_setting);
        // getActivity() is dereferenced here, so the fragment must already be attached when
        // onCreate runs.
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/Driver/Setting");
        // Read once per fragment creation; onViewCreated takes the initial switch states and range
        // labels from this snapshot, not from the server.
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.driver_setting, container, false);
        // Scoping AQuery to the inflated view makes aq.id resolve ids inside this layout. It has
        // to be set here because onViewCreated uses it straight away, starting with
        // getStoreStatus.
        aq = new AQuery(v);

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        switch_driverStore = view.findViewById(R.id.switch_driver_store);
        // The store switch stays hidden behind a progress view until this request answers; its
        // checked state and listener are set only in the success path.
        getStoreStatus();

        switch_visible = view.findViewById(R.id.switch_visible);
        // The saved state is applied before the listener is attached, so filling in the initial
        // value does not send a request.
        switch_visible.setChecked(mDriver.isVisible());
        switch_visible.setOnCheckedChangeListener(visibleListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is ignored: switchDriverVisibleStatus sends the negation of
                // mDriver.isVisible(), which matches the switch only while the two are in step.
                switchDriverVisibleStatus();
            }
        });

        switch_search = view.findViewById(R.id.switch_search);
        switch_search.setChecked(mDriver.isSearchable());
        switch_search.setOnCheckedChangeListener(searchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Like the visibility switch, the value sent comes from mDriver, not from
                // isChecked.
                switchDriverSearchableStatus();
            }
        });

        // These handlers are named by string and looked up on this fragment by AQuery, so renaming
        // a handler method breaks its row without any compile error.
        aq.id(R.id.profile).clicked(this, "profile");
        aq.id(R.id.edit_profile).clicked(this, "profileEdit");
        aq.id(R.id.validate).clicked(this, "validate");
        aq.id(R.id.favorite_manager).clicked(this, "chkFavAvailable");

        aq.id(R.id.store_history).clicked(this, "chkStoreStatus");
        // The version label combines the application's version name and version code.
        aq.id(R.id.version).text(getString(R.string.about_current_version, mTaxiApp.getVersionName(), mTaxiApp
                .getVersionCode()));
        aq.id(R.id.check).clicked(this, "check");
        aq.id(R.id.fb_fanpage).clicked(this, "fanpage");
        aq.id(R.id.diary).clicked(this, "diary");
        aq.id(R.id.report).clicked(this, "report");
        aq.id(R.id.logout).clicked(this, "logout");
        aq.id(R.id.holder_agree).clicked(this, "agreement");
        aq.id(R.id.holder_question).clicked(this, "question");
        aq.id(R.id.speedy_notification_range).clicked(this, "showNotificationRangeDialog");
        // The range labels start from the cached driver; the range setters rewrite them only after
        // the server accepts a new value.
        aq.id(R.id.speedy_notification_range_km).text(String.valueOf(mDriver.getNotifyRange()));

        aq.id(R.id.reservation_notification_range).clicked(this, "showReservationNotificationRangeDialog");
        aq.id(R.id.reservation_notification_range_km).text(String.valueOf(mDriver.getNotifyReservationRange()));

        aq.id(R.id.donate).clicked(this, "settingDonate");
        aq.id(R.id.light_box).clicked(this, "applyLightBox");
        aq.id(R.id.shopping).clicked(this, "shopping");

        aq.id(R.id.notification_sound).clicked(this, "chkRingtoneAvailable");

        aq.id(R.id.text_account).text(getAccountText());
    }

    /**
     * Turns the provider code into a display label. "google" and "fb" map to fixed names, and any
     * other code such as "xyz" is shown unchanged next to the email. getProvider() must be
     * non-null, since equals is called on it.
     */
    private String getAccountText() {
        String provider = "";
        if (mDriver.getProvider().equals("google")) {
            provider = "Google";
        } else if (mDriver.getProvider().equals("fb")) {
            provider = "Facebook";
        } else {
            provider = mDriver.getProvider();
        }

        return getString(R.string.account_type_with_email, provider, mDriver.getEmail());
    }



    /**
     * Non-cancelable dialog on the shared dialog_base_material layout. OK closes it and opens the
     * plan screen, which requires a DriverActivity host; Cancel only closes it. getStoreStatus
     * wires the store row to it whenever the switch is kept hidden.
     */
    public void showDriverStoreUnavailableDialog() {
        Log.d(TAG, "@@showDriverStoreUnavailableDialog");
        View view = getLayoutInflater().inflate(R.layout.dialog_base_material, null);
        AQuery aq = new AQuery(view);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style
                .MaterialAlertDialog_rounded)
                .setView(view)
                .setCancelable(false)
                .create();

        aq.id(R.id.text_title).text(R.string.dialog_driver_store_unavailable_title);

        aq.id(R.id.text_msg).text(R.string.dialog_driver_store_unavailable_msg);

        aq.id(R.id.btn_ok).text(R.string.open_vip_page).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before navigating so it does not stay over the next
                // fragment.
                dialog.dismiss();
                ((DriverActivity) requireActivity()).startDriverStatusPlanFragment();
            }
        });

        aq.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * This dialog is the only path that turns the store off. The switch listener puts the switch
     * back on and opens it, and only the OK button sends the disable request.
     */
    public void showDriverStoreDisableConfirmDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_base_material, null);
        AQuery aq = new AQuery(view);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style
                .MaterialAlertDialog_rounded)
                .setView(view)
                .setCancelable(false)
                .create();

        aq.id(R.id.text_title).text(R.string.dialog_driver_store_disable_title);

        aq.id(R.id.text_msg).text(R.string.dialog_driver_store_disable_msg);

        aq.id(R.id.btn_ok).text(R.string.disable_function).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Goes through switchDriverStoreStatus, which moves the switch to off itself
                // before sending.
                switchDriverStoreStatus(false);
            }
        });

        aq.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fetches the store record and decides whether the switch is offered. On a "success" status
     * with a donation sum of at least 300, the switch is shown in the server's is_enable state. In
     * every other outcome the switch stays hidden and the row opens the unavailable dialog.
     */
    public void getStoreStatus() {
        aq.id(R.id.progress_store_switch).visible();
        // The switch is hidden by id while loading, so it cannot be tapped before its state and
        // listener are set.
        aq.id(R.id.switch_driver_store).gone();

        String url = API.driverStoreInfo(mTaxiApp.getDriverId());
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                aq.id(R.id.progress_store_switch).gone();
                if (json.optString("status").equals("success")) {
                    // Both conditions are needed to show the switch. For example, a "success"
                    // status with a donation sum of 299 still hides it and makes the row open the
                    // unavailable dialog, while 300 shows it.
                    if (mTaxiApp.getDonateSum() >= 300) {
                        aq.id(R.id.switch_driver_store).visible();
                        // optBoolean returns false when is_enable is missing, so a reply without
                        // it shows the store as off.
                        boolean isEnabled = json.optBoolean("is_enable");
                        // Setting the state through setSwitchStoreStatus keeps this server value
                        // from firing an enable or disable request.
                        setSwitchStoreStatus(isEnabled);
                    } else {
                        aq.id(R.id.switch_driver_store).gone();
                        aq.id(R.id.holder_driver_store).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDriverStoreUnavailableDialog();
                            }
                        });
                    }
                } else {
                    aq.id(R.id.switch_driver_store).gone();
                    aq.id(R.id.holder_driver_store).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDriverStoreUnavailableDialog();
                        }
                    });
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // A missing store record is treated as having no store: the spinner is hidden, the
                // switch stays hidden from the start of the call, and the row explains why. Other
                // HTTP errors go to the base callback.
                if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
                    aq.id(R.id.progress_store_switch).gone();
                    aq.id(R.id.holder_driver_store).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDriverStoreUnavailableDialog();
                        }
                    });
                } else {
                    super.onHttpError(status);
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }
        });
    }

    /**
     * The listener is cleared, the state set, then a new listener attached. This stops
     * programmatic updates, whether from the server, an optimistic move or a revert, from being
     * read as a user tap and sending a request.
     */
    private void setSwitchStoreStatus(boolean isEnabled) {
        switch_driverStore.setOnCheckedChangeListener(null);
        switch_driverStore.setChecked(isEnabled);
        switch_driverStore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on sends the enable request at once. Turning it off is undone
                // right away, and the disable waits for the confirmation dialog.
                if (isChecked) {
                    switchDriverStoreStatus(true);
                } else {
                    buttonView.setChecked(true);
                    showDriverStoreDisableConfirmDialog();
                }
            }
        });
    }

    /**
     * Optimistic update: the switch moves to the requested state before the request, and both
     * error callbacks move it back. For example, a failed disable returns the switch to on.
     * Success changes nothing else, so the switch alone holds the new state until getStoreStatus
     * runs again.
     */
    public void switchDriverStoreStatus(final boolean isEnabled) {
        Log.d(TAG, "switchDriverStoreStatus isChecked:" + isEnabled);
        Driver driver = mDriver;
        // The URL alone carries the direction, so the request body is an empty JSON object.
        String url = isEnabled ? API.driverStoreEnable(driver.getId()) : API.driverStoreDisable(driver.getId());

        setSwitchStoreStatus(isEnabled);

        aq.ajax(url, HttpUtil.toParams(new JSONObject()), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {

            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
                setSwitchStoreStatus(!isEnabled);
            }

            @Override
            public void onApiError(JSONObject json) {
                super.onApiError(json);
                setSwitchStoreStatus(!isEnabled);
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }
        }.method(1));
    }

    /**
     * Sends the flipped cached visibility and shows a transmitting dialog that onPostLoading
     * closes. mDriver changes only in onSuccess, so after an HTTP error it still holds the old
     * value, and the switch is reset to that value.
     */
    public void switchDriverVisibleStatus() {
        Log.d(TAG, "switchDriverNotifyStatus");

        try {
            final JSONObject json = new JSONObject()
                    .put("visible", !mDriver.isVisible());
            Log.d(TAG, "driver: " + json.toString(2));
            showTransmittingDialog();
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(json), JSONObject.class, new
                    ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                // The flag is flipped locally after the server accepts it. The
                                // response body is only logged, not parsed into the driver.
                                mDriver.setVisible(!mDriver.isVisible());
                                mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Driver")

                                        .setAction("Turn visible switch to " + mDriver.isVisible())
                                        .build());
                                // Writing the driver back to the application lets other screens
                                // that read it see the new flag.
                                mTaxiApp.setDriver(mDriver);
                                Log.d(TAG, "driver json:" + json.toString(2));
                            } catch (JSONException e) {
                                // The JSONException handled here can only come from
                                // json.toString(2) in the log line.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            // show error dialog
                            showTransmissionErrorDialog();
                            // On an HTTP error the switch is brought back to match the stored,
                            // unchanged state, with its listener off so no request is sent.
                            switch_visible.setOnCheckedChangeListener(null);
                            switch_visible.setChecked(mDriver.isVisible());
                            switch_visible.setOnCheckedChangeListener(visibleListener);
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            // Closes the transmitting dialog opened just before the request.
                            dismissTransmittingDialog();
                        }
                    }.method(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the visibility toggle, applied to the searchable flag and switch_search: it
     * sends the negated cached value, flips mDriver on success, and resets the switch on an HTTP
     * error.
     */
    public void switchDriverSearchableStatus() {
        Log.d(TAG, "switchDriverSearchableStatus");

        try {
            final JSONObject json = new JSONObject()
                    .put("searchable", !mDriver.isSearchable());
            Log.d(TAG, "driver: " + json.toString(2));
            showTransmittingDialog();
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(json), JSONObject.class, new
                    ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                // The cached flag flips only here, after the server accepts the
                                // change, so the error path can reset the switch to it.
                                mDriver.setSearchable(!mDriver.isSearchable());
                                mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Driver")

                                        .setAction("Turn searchable switch to " + mDriver.isSearchable())
                                        .build());
                                mTaxiApp.setDriver(mDriver);
                                Log.d(TAG, "driver json:" + json.toString(2));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            // show error dialog
                            showTransmissionErrorDialog();
                            // The switch is brought back to match the stored, unchanged searchable
                            // state, with its listener off so no request is sent.
                            switch_search.setOnCheckedChangeListener(null);
                            switch_search.setChecked(mDriver.isSearchable());
                            switch_search.setOnCheckedChangeListener(searchListener);
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            dismissTransmittingDialog();
                        }
                    }.method(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the framework AlertDialog rather than the AppCompat one used elsewhere in this class.
     * The single OK button only dismisses it. The visibility, searchable and range setters show it
     * after an HTTP error.
     */
    private void showTransmissionErrorDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.service_switching_error_title);
        builder.setMessage(R.string.service_switching_error_message);
        builder.setPositiveButton(android.R.string
                .ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void report() {
        // The report body is the device info followed directly by the driver info, with no
        // separator added here.
        mTaxiApp.reportDriver(getString(R.string.about_report_title), mTaxiApp.getDeviceInfo() + mTaxiApp
                .getDriverInfo(), getContext());
    }

    public void fanpage() {
        // Opens the page with ACTION_VIEW in whatever app handles the link. startActivity throws
        // ActivityNotFoundException if no app can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/example.page"));
        startActivity(intent);
    }

    public void diary() {
        // Same ACTION_VIEW pattern; the URL is used exactly as written.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://info.example/blog/category/%E5%B0%8F%E9%BB%83%E6%97%A5%E8%A8%98/"));
        startActivity(intent);
    }

    public void logout() {
        // Logs out on the server first. Only in onSuccess does it call logoutFacebook and finish
        // the activity, so if the call fails the driver stays on this screen.
        APIClient client = new APIClient(getContext());
        client.driverLogout(mDriver.getId(), new DialogApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                Timber.d("Driver logout success");
                ((DriverBaseActivity) getActivity()).logoutFacebook(getActivity());
                getActivity().finish();
            }
        });
    }

    /**
     * Handled by the hosting DriverActivity.
     */
    public void profile() {
        ((DriverActivity) getActivity()).startProfileFragment();
    }

    public void chkFavAvailable() {
        // Asks the server whether the liked-driver feature is enabled for this driver. If it is,
        // the favorites list opens. If not, the unavailable screen opens with the server's
        // threshold, which is 0 when the reply has no threshold field.
        String url = API.format("https://api.example/api/v4/driver/{0}/feature_checker?feature=show_liked",
                mTaxiApp.getDriverId());
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                boolean isAvailable = json.optBoolean("available");
                if (isAvailable) {
                    ((DriverActivity) getActivity()).startFavManagerListFragment();
                } else {
                    ((DriverActivity) getActivity()).startDriverFavManagerUnavailableFragment(json.optInt("threshold"));
                }
            }
        });
    }

    public void profileEdit() {
        ((DriverActivity) getActivity()).startProfileEditFragment();
    }

    public void validate() {
        ((DriverActivity) getActivity()).startVerifyCheckFragment();
    }

    public void settingDonate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }

    public void check() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens this app's store listing with ACTION_VIEW.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.welnedor.android.taxi"));
        startActivity(intent);
    }

    public void agreement() {
        // Opens the terms of service page with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://info.example/blog/terms_of_service/"));
        startActivity(intent);
    }

    /**
     * The slider holds the range minus one. With max 19, ranges run from 1 to 20. For example, a
     * stored range of 5 sets progress 4. Dragging to progress 9 shows "10", and OK sends 10.
     */
    public void showNotificationRangeDialog() {
        View layout = getLayoutInflater().inflate(R.layout.dialogfragment_setting_range, null);
        final TextView seekbarValue = layout.findViewById(R.id.seekbar_value);
        // The label starts from the cached range, so it matches the slider before any drag.
        seekbarValue.setText(String.valueOf(mDriver.getNotifyRange()));

        final SeekBar seekBar = layout.findViewById(R.id.seekbar);
        seekBar.setProgress(mDriver.getNotifyRange() - 1);
        seekBar.setMax(19);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors the progress to one plus the progress, which is the value OK will send.
                seekbarValue.setText(String.valueOf(progress + 1));
            }
        });

        new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(R.string.range_setting)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK sends a value; the dialog has no negative button, and closing it
                        // any other way leaves the range unchanged.
                        setDriverSpeedyNotificationRange(seekBar.getProgress() + 1);
                    }
                })
                .create()
                .show();
    }

    /**
     * Same mapping as the speedy range dialog, but max 29 gives ranges from 1 to 30. For example,
     * a stored range of 12 sets progress 11, and OK at progress 29 sends 30.
     */
    public void showReservationNotificationRangeDialog() {
        View layout = getLayoutInflater().inflate(R.layout.dialogfragment_setting_range, null);
        final TextView seekbarValue = layout.findViewById(R.id.seekbar_value);
        seekbarValue.setText(String.valueOf(mDriver.getNotifyReservationRange()));

        final SeekBar seekBar = layout.findViewById(R.id.seekbar);
        seekBar.setProgress(mDriver.getNotifyReservationRange() - 1);
        // The upper limit of 29 sets this dialog apart from the speedy range dialog.
        seekBar.setMax(29);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekbarValue.setText(String.valueOf(progress + 1));
            }
        });

        new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(R.string.range_setting)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK sends the reservation range; any other dismissal keeps the
                        // stored value.
                        setDriverReservationNotificationRange(seekBar.getProgress() + 1);
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends only notify_reservation_range in the profile update. On success the driver is rebuilt
     * from the reply, stored in the application, and the label is refreshed. No local state
     * changes before the reply.
     */
    public void setDriverReservationNotificationRange(final int notifyRange) {
        Log.d(TAG, "setDriverReservationNotificationRange");

        try {
            final JSONObject json = new JSONObject()
                    .put("notify_reservation_range", notifyRange);
            Log.d(TAG, "driver: " + json.toString(2));
            showTransmittingDialog();
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(json), JSONObject.class, new
                    ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                Log.d(TAG, "driver json:" + json.toString(2));
                                // Rebuilding from the reply picks up every field the server
                                // returns, not just the range. new Driver(json) may throw
                                // JSONException, which is caught below.
                                mDriver = new Driver(json);
                                mTaxiApp.setDriver(mDriver);
                                // The label shows the range as the server stored it in the reply,
                                // not the value that was sent.
                                aq.id(R.id.reservation_notification_range_km).text(String.valueOf(mDriver
                                        .getNotifyReservationRange()));
                                mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Driver")

                                        .setAction("Turn reservation notify range switch " + mDriver
                                                .getNotifyReservationRange())
                                        .build());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            // Nothing was changed locally before the request, so an error only
                            // needs the error dialog.
                            super.onHttpError(status);
                            // show error dialog
                            showTransmissionErrorDialog();
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            dismissTransmittingDialog();
                        }
                    }.method(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as setDriverReservationNotificationRange, but for the notify_range field and the
     * speedy label.
     */
    public void setDriverSpeedyNotificationRange(final int notifyRange) {
        Log.d(TAG, "setDriverSpeedyNotificationRange");

        try {
            final JSONObject json = new JSONObject()
                    .put("notify_range", notifyRange);
            Log.d(TAG, "driver: " + json.toString(2));
            showTransmittingDialog();
            aq.ajax(API.driverProfile(mDriver.getId()), HttpUtil.toParams(json), JSONObject.class, new
                    ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                Log.d(TAG, "driver json:" + json.toString(2));
                                // Replaces mDriver with the driver built from the reply, as the
                                // reservation setter does.
                                mDriver = new Driver(json);
                                mTaxiApp.setDriver(mDriver);
                                aq.id(R.id.speedy_notification_range_km).text(String.valueOf(mDriver.getNotifyRange()));
                                mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Driver")

                                        .setAction("Turn speedy notify range switch " + mDriver.getNotifyRange())
                                        .build());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            // The label still shows the last confirmed range, so only the error
                            // dialog is needed.
                            super.onHttpError(status);
                            // show error dialog
                            showTransmissionErrorDialog();
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            dismissTransmittingDialog();
                        }
                    }.method(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void question() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the FAQ page with ACTION_VIEW.
        intent.setData(Uri.parse("https://info.example/faq/"));
        startActivity(intent);
    }
    public void donate() {
        ((DriverActivity) getActivity()).startDriverDonateSingleFragment();
    }

    public void shopping() {
        // Opens the shop page with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://shopee.tw/example.shop?tab=product"));
        startActivity(intent);
    }

    public void applyLightBox() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Fills two %s slots in the form URL with the driver's name and plate. Both go through
        // Uri.encode first, so spaces and non-ASCII characters arrive intact.
        intent.setData(Uri.parse(String.format("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER" +
                "/viewform?entry.2065277814=%s&entry.1964583617&entry" +
                ".1403113504=%s&entry.284363761", Uri.encode(mDriver.getName()), Uri.encode(mDriver.getPlate()))));
        startActivity(intent);
    }

    public void chkRingtoneAvailable() {
        // Same check as chkFavAvailable, for the customize_ringtone feature: the ringtone settings
        // open when it is available, and otherwise the unavailable screen opens with the reply's
        // threshold, which is 0 if the reply has none.
        String url = API.format(
                "https://api.example/api/v4/driver/{0}/feature_checker?feature=customize_ringtone",
                mTaxiApp.getDriverId());
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                boolean isAvailable = json.optBoolean("available");
                if (isAvailable) {
                    ((DriverActivity) getActivity()).startDriverSettingRingtoneFragment();
                } else {
                    ((DriverActivity) getActivity()).startDriverRingtoneUnavailableFragment(json.optInt("threshold"));
                }
            }
        });
    }

    public void chkStoreStatus() {
        // The transmitting dialog stays up until onPostLoading closes it.
        showTransmittingDialog();
        String url = API.driverStoreInfo(mTaxiApp.getDriverId());
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                String storeStatus = json.optString("status");
                // "pending" opens the store process screen and "success" opens the payment
                // history. Any other status only closes the transmitting dialog.
                if (storeStatus.equals("pending")) {
                    ((DriverBaseActivity) getActivity()).startDriverStoreProcessFragment();
                } else if (storeStatus.equals("success")) {
                    ((DriverBaseActivity) getActivity()).startDriverStorePaymentHistoryListFragment();
                }
            }

            @Override
            public void onPostLoading() {
                dismissTransmittingDialog();
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // A missing store record opens the unavailable screen with the arguments 500 and
                // false. Other HTTP errors go to the base callback.
                if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
                    ((DriverBaseActivity) getActivity()).startDriverStoreUnavailableFragment(500, false);
                } else {
                    super.onHttpError(status);
                }
            }
        });
    }

}

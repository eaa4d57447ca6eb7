/*
 * Runs the driver's side of answering a new task: picking an arrival time and a charging method,
 * entering a quoted price, confirming, and sending the acceptance through the abstract sendAccept
 * that subclasses supply. Control usually goes from showArrivedTimeDialog(Location) or
 * showProposeMethodDialog to meter, propose or proposeExtra, then to showConfirmDialog, then to
 * one of the sendAccept* builders. Designated (specify) tasks skip pricing and go straight to
 * changeStatus and setAlarm. The same fragment fills the note and blacklist area, checks the
 * driver's store status for pay-first tasks, and blocks passengers. taskType is cached in onCreate
 * and read by showConfirmDialog, and the dialog field is shared by the time and confirm dialogs so
 * that onDestroy can cancel whichever is open.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.dialog.AlertDialogNoNotifyBuilder;
import org.welnedor.android.taxi.receiver.DriverAlarmReceiver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;

/**
 * Abstract because the final accept request is left to subclasses; every pricing path here ends in
 * sendAccept(JSONObject), except designated tasks, which use changeStatus.
 */
public abstract class DriverNewTaskFragment extends TaskInfoFragment {

    private static final String TAG = "DriverNewTaskFragment";
    protected TaxiApp mTaxiApp;
    /**
     * Holds the most recent confirm or arrival-time dialog; the method-list, price and block
     * dialogs are kept in locals instead, so onDestroy cancels only this one.
     */
    private AlertDialog dialog;
    /**
     * Task kind from TaskUtil.getTaskType, compared with TaskUtil.TASK_SPECIFY to choose the
     * designated-task branches.
     */
    String taskType;
    /**
     * Labels in the order they appear in the method list; onItemClick maps the tapped position
     * back to its label through this list.
     */
    public ArrayList<String> proposeArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast requires the application object to be a TaxiApp; mTaxiApp supplies the tracker,
        // driver, driver id, donate sum and the notify flag.
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        // Computed once here, so showConfirmDialog depends on onCreate having already run.
        taskType = TaskUtil.getTaskType(item);
    }

    @Override
    public Tracker getTracker() {
        return mTaxiApp.getDriverTracker();
    }

    /**
     * method is "meter", "propose", or any other string, which is handled as an extra-price offer
     * ("proposeExtra" is what is passed). price is ignored for meter, and designated tasks ignore
     * both method and price.
     */
    public void showConfirmDialog(final String method, final int estimateTime, final int price) {
        // Returns without showing anything once the fragment is detached, for example when a
        // button fires after the activity has gone.
        if (getActivity() == null) return;
        View view = getLayoutInflater().inflate(R.layout.dialog_apply_confirm, null);
        dialog = new AlertDialogNoNotifyBuilder(getActivity())
                .setView(view)
                .create();
        AQuery aq = new AQuery(view);

        // Designated tasks get a fixed service label and no hint; other tasks show their tag
        // label.
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            aq.id(R.id.text_service).text(R.string.service_booking_specify);
            aq.id(R.id.text_service_hint).gone();
        } else {
            String tagString = TagUtil.getStringFromTag(getActivity(), item.optString("tag"));
            // Falls back to the general label when the tag is null or maps to an empty string.
            if (item.isNull("tag") || tagString.isEmpty()) {
                aq.id(R.id.text_service).text(R.string.tag_general);
            } else {
                aq.id(R.id.text_service).text(tagString);
            }
        }

        // Appends the payment label to whatever the service text already holds, joined with "、".
        // pay-first is tested first, so at most one payment label is added. For example, a general
        // task with taxi_pay true reads "<general>、<pay with taxi pay>".
        if (item.optString("payment_preference").equals("taxi_pay_first")) {
            aq.id(R.id.text_service).text(aq.id(R.id.text_service).getText() + "、" + getString(R.string.taxi_pay_first));

        } else if (item.optString("payment_preference").equals("taxi_pay") ||
                item.optBoolean("taxi_pay")) {
            aq.id(R.id.text_service).text(aq.id(R.id.text_service).getText() + "、" + getString(R.string.pay_with_taxi_pay));
        }

        // 時間
        if (estimateTime == 0) {
            // Zero means no estimate, so the whole arrival row is hidden. 1 to 14 is shown as
            // minutes, so 9 shows "9". 15 or more shows the fixed "15+" text, which covers the 15
            // returned for the 15-plus radio.
            aq.id(R.id.layout_arrived_time).gone();
        } else if (estimateTime < 15) {
            aq.id(R.id.text_arrived_time).text(R.string.estimate_time, String.valueOf(estimateTime));
        } else {
            aq.id(R.id.text_arrived_time).text(R.string.in_15_minutes_plus);
        }

        // 顧客出價
        if (TaskUtil.isAcceptPropose(item)) {
            // Only tasks that accept proposals show the charging-method row; the branches below
            // still set its text even when it is hidden.
            aq.id(R.id.layout_charging_method).visible();

        } else {
            aq.id(R.id.layout_charging_method).gone();
        }


        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            // Designated tasks relabel the OK button and accept directly, without any
            // charging-method text.
            aq.id(R.id.btn_ok).text(R.string.dialog_confirm_accept).
                    clicked(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each OK handler dismisses first, so the dialog is already gone when
                            // the accept request starts.
                            dialog.dismiss();
                            sendAcceptSpecify();
                        }
                    });

        } else if (method.equals("meter")) {
            aq.id(R.id.text_charging_method).text(R.string.reservation_driver_meter);
            aq.id(R.id.btn_ok).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendAcceptMeter(estimateTime);
                }
            });

        } else if (method.equals("propose")) {
            // Shows the quoted price with an NT$ suffix, for example 500 becomes "<quoted 500>
            // NT$".
            aq.id(R.id.text_charging_method).text(getString(R.string.quoted_price_short, String.valueOf(price)) + " NT$");
            aq.id(R.id.btn_ok).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendAcceptQuoted(estimateTime, price);
                }
            });

        } else {
            // Fallback branch: any method other than "meter" and "propose" sends price as an extra
            // amount on top of the meter.
            aq.id(R.id.text_charging_method).text(getString(R.string.reservation_driver_meter_extra, price) + " NT$");
            aq.id(R.id.btn_ok).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    sendAcceptQuotedExtra(estimateTime, price);
                }
            });
        }

        dialog.show();
    }

    /**
     * Builds the passenger note as a charging-method sentence ending in "。" followed by the user's
     * trimmed preference. For example, a driver-propose task with preference " no smoking " gives
     * "<meter or quoted price>。no smoking".
     */
    public String getUserNote() {
        String comment;
        if (TaskUtil.isDriverPropose(item)) {
            comment = getString(R.string.accept_charging_methods_meter_or_quoted_price) + '。';
        } else {
            comment = getString(R.string.accept_charging_methods_meter) + '。';
        }
        // optString yields an empty string when the user has no preference, so the result then
        // ends right after "。".
        return comment + item.optJSONObject("user").optString("preference").trim();
    }

    /**
     * Fills the note area of the task page using the fragment's own aq, not a dialog's.
     */
    public void setNote() {

        String note = TaskUtil.getNoteInList(getActivity(), item);

        // All four note views are hidden first, so each later branch only has to turn on what
        // applies.
        aq.id(R.id.text_taxi_pay_first_title).gone();
        aq.id(R.id.text_taxi_pay_first_hint).gone();
        aq.id(R.id.text_note_title).gone();
        aq.id(R.id.note).gone();

        if (item.optString("payment_preference").equals("taxi_pay_first")) {
            aq.id(R.id.text_note_title).visible();
            aq.id(R.id.text_taxi_pay_first_title).visible();
            // The hint and the tap-to-check handler are added only for drivers without in-app
            // payment enabled.
            if (!mTaxiApp.getDriver().isInappPayment()) {
                aq.id(R.id.text_taxi_pay_first_hint).visible();
                // AQuery finds chkStoreStatus by name through reflection, so renaming it or
                // changing its signature breaks this tap without a compile error.
                aq.id(R.id.holder_note).clicked(this, "chkStoreStatus");
            }
        } else if (item.optString("payment_preference").equals("taxi_pay") ||
                item.optBoolean("taxi_pay")) {
            aq.id(R.id.text_note_title).visible();
            aq.id(R.id.text_taxi_pay_first_title).visible().text(R.string.pay_with_taxi_pay);
        }

        // A non-empty note shows the note title even when no payment label was shown.
        if (note.length() > 0) {
            aq.id(R.id.text_note_title).visible();
            aq.id(R.id.note).visible().text(note);
        }

        // Combines the passenger's blacklist and no-show counts. For example, blacklist 2 and
        // no-show 0 gives "<blacklisted 2>  " with two trailing spaces; both zero leaves it empty
        // and hides the whole holder.
        String blackListNote = "";
        int blacklistCount = item.optJSONObject("user").optInt("blacklist_count");
        if (blacklistCount > 0) {
            blackListNote = getString(R.string.driver_add_blacklist_count, blacklistCount) + "  ";
        }
        int noShowCount = item.optJSONObject("user").optInt("no_show_count");
        if (noShowCount > 0) {
            blackListNote = blackListNote + getString(R.string.user_no_show_count, noShowCount);
        }

        if (blackListNote.length() > 0) {
            aq.id(R.id.text_blacklist).text(blackListNote).visible();
        } else {
            // The empty case hides holder_blacklist, while the other case only sets text_blacklist
            // visible.
            aq.id(R.id.holder_blacklist).gone();
        }
    }

    /**
     * Asks the server for the driver's store record and routes by its status. "pending" opens the
     * store-process screen, "success" opens the unavailable screen with true, and any other status
     * leaves the page unchanged.
     */
    public void chkStoreStatus() {
        showTransmittingDialog();
        aq.ajax(API.driverStoreInfo(mTaxiApp.getDriverId()), JSONObject.class,
                new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                        String storeStatus = json.optString("status");
                        // The callbacks cast the current activity to DriverBaseActivity, so this
                        // fragment must be hosted by one.
                        if (storeStatus.equals("pending")) {
                            ((DriverBaseActivity) DriverNewTaskFragment.this.getActivity()).startDriverStoreProcessFragment();
                        } else if (storeStatus.equals("success")) {
                            ((DriverBaseActivity) DriverNewTaskFragment.this.getActivity()).startDriverStoreUnavailableFragment(true);
                        }
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        // A RECORD_NOT_FOUND error means the driver has no store yet and opens the
                        // unavailable screen with false; every other error goes to the default
                        // handling.
                        if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
                            ((DriverBaseActivity) DriverNewTaskFragment.this.getActivity()).startDriverStoreUnavailableFragment(false);
                        } else {
                            super.onHttpError(status);
                        }
                    }

                    @Override
                    public void onPostLoading() {
                        super.onPostLoading();
                        // Closes the transmitting dialog that was opened before the request.
                        dismissTransmittingDialog();
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns new-task notifications back on whenever this screen leaves the foreground.
        mTaxiApp.setCanNotifyNewTask(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a still-open confirm or time dialog so its window does not outlive the fragment.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }


    public void sendAcceptSpecify() {
        // Accepts a designated task with no payload and the accepted-task toast text, then
        // schedules the pickup reminder.
        changeStatus("driver", "accept", null, getString(R.string.task_accepted));
        setAlarm();
    }

    public void sendAcceptMeter(int estimateTime) {
        // Only a positive estimate is added, so a zero estimate is sent as an empty object.
        JSONObject data = new JSONObject();
        if (estimateTime > 0) {
            try {
                data.put("estimate_time", estimateTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendAccept(data);
    }

    public void sendAcceptQuoted(int estimateTime, int price) {
        try {
            // quoted_price is always set; estimate_time only when positive. For example, (9, 500)
            // sends {"quoted_price":500,"estimate_time":9}.
            JSONObject data = new JSONObject().put("quoted_price", price);
            if (estimateTime > 0) {
                data.put("estimate_time", estimateTime);
            }
            sendAccept(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendAcceptQuotedExtra(int estimateTime, int price) {
        try {
            // Same shape as the quoted request, but the price goes under "extra", meaning an
            // amount added to the meter fare.
            JSONObject data = new JSONObject().put("extra", price);
            if (estimateTime > 0) {
                data.put("estimate_time", estimateTime);
            }
            sendAccept(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by subclasses to send the accept with the meter, quote or extra payload built
     * above.
     */
    public abstract void sendAccept(JSONObject data);

    public void setAlarm() {
        // pick_up.time is compared with System.currentTimeMillis, so it is epoch milliseconds.
        long pickUpTime = item.optJSONObject("pick_up").optLong("time");
        // Schedules only when pickup is more than an hour away. Pickup 3 hours ahead rings 2 hours
        // from now (one hour before pickup); 40 minutes ahead schedules and stores nothing.
        if (pickUpTime - System.currentTimeMillis() > 60 * 60 * 1000) {
            long loadTime = pickUpTime - 60 * 60 * 1000;
            Intent intent = new Intent(getActivity().getBaseContext(), DriverAlarmReceiver.class);
            intent.putExtra("name", item.optJSONObject("user").optString("name"))
                    .putExtra("id", item.optString("id"));
            // The request code is the alarm time cast to int, which keeps only its low 32 bits.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getBaseContext(), (int) (loadTime), intent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock loadTime and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, loadTime, pendingIntent);

            // Stores the whole task JSON under its id in the "driver_alarm" preferences; commit
            // writes synchronously.
            getActivity().getSharedPreferences("driver_alarm", Context.MODE_PRIVATE)
                    .edit().putString(item.optString("id"), item.toString()).commit();
        }
    }

    public String getFormattedDistance(JSONObject lastLatlng, JSONObject currentLatlng) {
        // Distance in kilometres, formatted by distanceFormatter.
        float distance = getDistance(lastLatlng, currentLatlng);
        return distanceFormatter.format(distance);
    }

    // 兩點間距離（公里）
    public float getDistance(JSONObject lastLatlng, JSONObject currentLatlng) {
        Location l1 = new Location("from");
        l1.setLatitude(lastLatlng.optDouble("lat"));
        l1.setLongitude(lastLatlng.optDouble("lng"));
        Location l2 = new Location("to");
        l2.setLatitude(currentLatlng.optDouble("lat"));
        l2.setLongitude(currentLatlng.optDouble("lng"));
        // distanceTo returns metres, so dividing by 1000 gives kilometres; 2500 m becomes 2.5.
        // Missing lat or lng reads as NaN through optDouble.
        float distance = l1.distanceTo(l2);
        return distance / 1000;
    }

    /**
     * Kilometres from the given position to pick_up.loc; a null location returns 0, which keeps
     * every arrival option available.
     */
    private float getPickupDistance(Location location) {
        float distance = 0.0f;
        if (location != null) {
            JSONObject pickUpJson = item.optJSONObject("pick_up");
            try {
                // Wraps the device position in the same lat/lng JSON shape that getDistance reads.
                JSONObject currentLatLng = new JSONObject()
                        .put("lng", location.getLongitude())
                        .put("lat", location.getLatitude());
                Log.d(TAG, "taxiLoc:" + currentLatLng);
                distance = getDistance(currentLatLng, pickUpJson.optJSONObject("loc"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return distance;
    }

    /**
     * Builds the arrival-time and charging-method dialog. Near options are hidden and a later one
     * is preselected based on distance to pickup.
     */
    void showArrivedTimeDialog(Location location) {
        RadioGroup radioGroup;
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_driver_apply_time_charge_method, null);
        AQuery aq = new AQuery(view);

        radioGroup = (RadioGroup) aq.id(R.id.radio_group_minutes).getView();

        // Each threshold hides the fastest remaining option and selects the next one. At 7.2 km,
        // the 3- and 6-minute options are hidden and 9 is checked; above 9 km, 12 is checked. The
        // 15-plus option is never hidden.
        radioGroup.check(R.id.radio_3_minutes);
        if (getPickupDistance(location) > 3.0f) {
            aq.id(R.id.radio_3_minutes).gone();
            radioGroup.check(R.id.radio_6_minutes);
        }
        if (getPickupDistance(location) > 6.0f) {
            aq.id(R.id.radio_6_minutes).gone();
            radioGroup.check(R.id.radio_9_minutes);
        }
        if (getPickupDistance(location) > 9.0f) {
            aq.id(R.id.radio_9_minutes).gone();
            radioGroup.check(R.id.radio_12_minutes);
        }

        // Stored in the dialog field so the button handlers below and onDestroy can dismiss or
        // cancel it.
        dialog = new AlertDialogNoNotifyBuilder(getActivity())
                .setView(view)
                .show();

        // The extra-price button works only for tasks that accept extra offers; otherwise it is
        // greyed out and made non-clickable.
        if (TaskUtil.isAcceptProposeExtra(item)) {
            aq.id(R.id.btn_apply_extra).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    proposeExtra(getArrivedTime(radioGroup));
                }
            });
        } else {
            aq.id(R.id.btn_apply_extra).textColorId(R.color.text_disable_light).background(R.drawable.shape_circle_btn_black_white_disable).clickable(false);
        }

        // The quote button is enabled the same way, but only for driver-propose tasks.
        if (TaskUtil.isDriverPropose(item)) {
            aq.id(R.id.btn_apply_price).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    propose(getArrivedTime(radioGroup));
                }
            });
        } else {
            aq.id(R.id.btn_apply_price).textColorId(R.color.text_disable_light).background(R.drawable.shape_circle_btn_black_white_disable).clickable(false);
        }

        // The price section replaces the meter-only hint whenever either pricing option is
        // allowed.
        if (TaskUtil.isDriverPropose(item) || TaskUtil.isAcceptProposeExtra(item)) {
            aq.id(R.id.layout_extra_price).visible();
            aq.id(R.id.text_apply_meter_hint).gone();
        } else {
            aq.id(R.id.layout_extra_price).gone();
            aq.id(R.id.text_apply_meter_hint).visible();
        }

        // Meter is always offered, whatever the task's flags.
        aq.id(R.id.btn_apply_meter).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                meter(getArrivedTime(radioGroup));
            }
        });
    }


    /**
     * Maps the checked radio to minutes: 12, 9, 6, 15 for the 15-plus option, and 3 otherwise. The
     * default also covers -1 when nothing is checked.
     */
    private int getArrivedTime(RadioGroup radioGroup) {

        int selectedTime;
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_12_minutes:
                selectedTime = 12;
                break;
            case R.id.radio_9_minutes:
                selectedTime = 9;
                break;
            case R.id.radio_6_minutes:
                selectedTime = 6;
                break;
            case R.id.radio_15_minutes_plus:
                selectedTime = 15;
                break;
            case R.id.radio_3_minutes:
            default:
                selectedTime = 3;
                break;
        }
        return selectedTime;
    }

    /**
     * Shows the time dialog with the 3-minute option hidden and 9 preselected. No buttons are
     * wired, and it is stored in the dialog field.
     */
    private void showArrivedTimeDialog(final int method, int[] hideViews) {
        RadioGroup radioGroup;
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_driver_apply_time_charge_method, null);
        AQuery aq = new AQuery(view);

        // 隱藏無用的選項
        aq.id(R.id.radio_3_minutes).gone();

        radioGroup = (RadioGroup) aq.id(R.id.radio_group_minutes).getView();
        radioGroup.check(R.id.radio_9_minutes);

        dialog = new AlertDialogNoNotifyBuilder(getActivity())
                .setView(view)
                .show();
    }


    /**
     * Lists the allowed charging methods, always with meter first; the driver-propose and extra
     * options are appended when the task allows them. With both flags set, the list is meter,
     * propose, extra.
     */
    public void showProposeMethodDialog(final int estimateTime) {
        Log.d(TAG, "@showProposeMethodDialog");
        String[] array = {getString(R.string.reservation_driver_meter)};
        List<String> list = new ArrayList<>();
        list = Arrays.asList(array);
        proposeArrayList = new ArrayList<>(list);

        if (TaskUtil.isDriverPropose(item)) {
            proposeArrayList.add(getString(R.string.reservation_driver_propose));
        }
        if (TaskUtil.isAcceptProposeExtra(item)) {
            proposeArrayList.add(getString(R.string.reservation_driver_propose_extra));
        }

        final String[] items = proposeArrayList.toArray(new String[list.size()]);

        View view = getLayoutInflater().inflate(R.layout.dialog_driver_apply_method, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_large_item, items);
        listView.setAdapter(adapter);

        // Kept in a local that shadows the field, so onDestroy does not cancel this dialog.
        final AlertDialog dialog = new AlertDialogNoNotifyBuilder(getActivity())
                .setView(view)
                .show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                String selectedItem = proposeArrayList.get(position);
                // Routes by comparing label text rather than position, because the position of
                // propose and extra shifts with the task's flags.
                if (selectedItem.equals(getString(R.string.reservation_driver_meter))) {
                    // 依表訂費回報議價
                    meter(estimateTime);
                } else if (selectedItem.equals(getString(R.string.reservation_driver_propose))) {
                    // 回報出價
                    propose(estimateTime);
                } else if (selectedItem.equals(getString(R.string.reservation_driver_propose_extra))) {
                    // 加價接機單
                    proposeExtra(estimateTime);
                }
            }
        });
    }

    public void meter(int estimateTime) {
        // Meter needs no price, so 0 is passed and showConfirmDialog ignores it.
        showConfirmDialog("meter", estimateTime, 0);
    }

    public void propose(final int estimateTime) {
        final JSONObject estimateJson = item.optJSONObject("estimate");
        // Tasks without an estimate get the simpler price dialog; otherwise the estimate's
        // distance, duration and price range are shown.
        if (estimateJson == null) {
            setDialogApplyPriceNoEstimate(estimateTime);
        } else {
            setDialogApplyPrice(estimateTime, estimateJson);
        }
    }

    private void setDialogApplyPrice(final int estimateTime, JSONObject estimateJson) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_apply_price, null);
        AQuery aq = new AQuery(layout);

        // Absent estimate keys read as 0 through optInt.
        int estimateMin = estimateJson.optInt("price_min");
        int estimateMax = estimateJson.optInt("price_max");

        int estimateDistance = estimateJson.optInt("distance");
        // Distance is in metres: above 1000 it is shown as kilometres with one decimal, so 12345
        // shows "12.3" km; 1000 or less shows metres, so 1000 stays "1000" m.
        if (estimateDistance > 1000) {
            DecimalFormat df = new DecimalFormat("#.#");
            aq.id(R.id.text_estimate_distance).text(df.format(estimateDistance / 1000.0d));
            aq.id(R.id.text_estimate_distance_unit).text(R.string.km_unit);
        } else {
            aq.id(R.id.text_estimate_distance).text(String.valueOf(estimateDistance));
            aq.id(R.id.text_estimate_distance_unit).text(R.string.meter_unit);
        }

        int estimateDuration = estimateJson.optInt("duration");
        // Duration is treated as seconds. For example, 4500 gives 1 hour and 15 minutes, so both
        // hour and minute views show; 600 gives 0 hours, so only "10" minutes shows.
        int estimateDurationHour = estimateDuration / 60 / 60;
        int estimateDurationMin = (estimateDuration / 60) % 60;
        if (estimateDurationHour > 0) {
            aq.id(R.id.dialog_apply_price_estimate_duration_hour).text(String.valueOf(estimateDurationHour)).visible();
            aq.id(R.id.dialog_apply_price_estimate_duration_hour_unit).visible();
            aq.id(R.id.dialog_apply_price_estimate_duration_minute).text(String.valueOf(estimateDurationMin)).visible();
            aq.id(R.id.dialog_apply_price_estimate_duration_minute_unit).visible();
        } else {
            aq.id(R.id.dialog_apply_price_estimate_duration_hour).gone();
            aq.id(R.id.dialog_apply_price_estimate_duration_hour_unit).gone();
            aq.id(R.id.dialog_apply_price_estimate_duration_minute).text(String.valueOf(estimateDurationMin)).visible();
            aq.id(R.id.dialog_apply_price_estimate_duration_minute_unit).visible();
        }

        // Shows the estimated fare range as "min~max", for example "300~450".
        aq.id(R.id.text_estimate_price).text(estimateMin + "~" + estimateMax);

        final EditText editText = (EditText) layout.findViewById(R.id.edit_quoted_price);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final AlertDialog alertDialog;
        MaterialAlertDialogBuilder builder = new AlertDialogNoNotifyBuilder(getActivity());
        builder.setView(layout);
        alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Empty input only shows a toast and keeps the dialog open; a non-empty value is parsed as
        // an int and confirmed as a "propose" offer.
        aq.id(R.id.btn_ok).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String price = editText.getText().toString();
                if (!TextUtils.isEmpty(price)) {
                    alertDialog.dismiss();
                    int quotedPrice = Integer.parseInt(price);
                    showConfirmDialog("propose", estimateTime, quotedPrice);
                } else {
                    Toast.makeText(getActivity(), R.string.driver_reservation_task_quoted_price_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Trims the text and parses it as an int; empty or blank text gives 0.
     */
    private int convertTextToNumber(String src) {
        int result = 0;
        src = src.trim();
        if (!TextUtils.isEmpty(src)) {
            result = Integer.parseInt(src);
        }
        return result;
    }

    /**
     * Price entry for tasks without an estimate: same OK behaviour as setDialogApplyPrice, with
     * the keyboard forced open.
     */
    private void setDialogApplyPriceNoEstimate(final int estimateTime) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_apply_price_no_estimate, null);
        AQuery aq = new AQuery(layout);

        final EditText editText = (EditText) layout.findViewById(R.id.edit_quoted_price);

        final AlertDialog alertDialog;
        MaterialAlertDialogBuilder builder = new AlertDialogNoNotifyBuilder(getActivity());
        builder.setView(layout);
        alertDialog = builder.create();
        // The window flags and keyboard mode are set between create and show, so they apply when
        // the dialog first appears.
        showSoftKeyboardOnLockScreen(editText, alertDialog);
        alertDialog.show();
        aq.id(R.id.btn_ok).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String price = editText.getText().toString();
                if (!TextUtils.isEmpty(price)) {
                    alertDialog.dismiss();
                    int quotedPrice = Integer.parseInt(price);
                    showConfirmDialog("propose", estimateTime, quotedPrice);
                } else {
                    Toast.makeText(getActivity(), R.string.driver_reservation_task_quoted_price_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Collects the extra amount in its own layout and confirms it as "proposeExtra", which
     * showConfirmDialog handles in its fallback branch.
     */
    public void proposeExtra(final int estimateTime) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.driver_airport_task_info_quoted_price_dialog_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.quoted_price);

        final AlertDialog alertDialog;
        MaterialAlertDialogBuilder builder = new AlertDialogNoNotifyBuilder(getActivity());
        builder.setView(layout);
        alertDialog = builder.create();
        showSoftKeyboardOnLockScreen(editText, alertDialog);
        alertDialog.show();
        TextView okBtn = (TextView) layout.findViewById(R.id.text_ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String price = editText.getText().toString();
                if (!TextUtils.isEmpty(price)) {
                    alertDialog.dismiss();
                    int quotedPrice = Integer.parseInt(price);
                    showConfirmDialog("proposeExtra", estimateTime, quotedPrice);
                } else {
                    // Empty input uses its own extra-price toast, and the dialog stays open.
                    Toast.makeText(getActivity(), R.string.input_your_quoted_price_extra, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Lets the dialog appear over the lock screen, dismiss the keyguard and turn the screen on,
     * then focuses the field and asks for the soft keyboard to be visible.
     */
    public void showSoftKeyboardOnLockScreen(EditText editText, AlertDialog alertDialog) {
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        editText.requestFocus();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Opens the report screen with the passenger's id and the task's id.
     */
    public void startReportTaskFragment() {
        ((DriverBaseActivity) getActivity()).startReportTaskFragment(item.optJSONObject("user").optString("id"), item.optString("id"));
    }

    public void chkBlockPassengerStatus() {
        // Drivers whose donate sum is below 100 are first shown the donate-required dialog instead
        // of the block form.
        if (mTaxiApp.getDonateSum() < 100) {
            showBlockPassengerRequiredDialog();
        } else {
            showBlockPassengerDialog();
        }
    }

    /**
     * Offers block durations with 30 minutes preselected: 30 sends 30 minutes, one day sends 1440,
     * and any other choice sends 0, which leaves duration out of the request.
     */
    public void showBlockPassengerDialog() {
        View layout = getLayoutInflater().inflate(R.layout.dialog_block_user, null);
        final RadioGroup rgroup = (RadioGroup) layout.findViewById(R.id.group_rbtn);
        rgroup.check(R.id.rbtn_30);
        final EditText editBlockReason = (EditText) layout.findViewById(R.id.edit_block_reason);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.select_arrival_time).setTitle(R.string.dialog_block_user_title).
                setView(layout).setPositiveButton(R.string.block_user_notification, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String blockReason = editBlockReason.getText().toString().trim();
                if (rgroup.getCheckedRadioButtonId() == R.id.rbtn_30) {
                    blockUser(30, blockReason);
                } else if (rgroup.getCheckedRadioButtonId() == R.id.rbtn_1_day) {
                    blockUser(24 * 60, blockReason);
                } else {
                    blockUser(0, blockReason);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Sends the passenger's id, the trimmed reason and the task id; duration is added only when
     * positive. On success, the open list is refreshed, a toast is shown and a back press is
     * dispatched.
     */
    private void blockUser(int minutes, String reason) {
        try {
            JSONObject data = new JSONObject().put("user", item.optJSONObject("user").optString("id")).put("description", reason).putOpt("task", item.optString("id"));
            if (minutes > 0) {
                data.put("duration", minutes);
            }
            Log.d(TAG, "block: " + data.toString(2));


            showTransmittingDialog();
            // HttpUtil.toParams turns the JSON into request parameters, and the transmitting
            // dialog covers the call until onPostLoading.
            aq.ajax(API.driverBlockUserNotification(mTaxiApp.getDriverId()), HttpUtil.toParams(data),
                    JSONObject.class, new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                Log.d(TAG, json.toString(2));
                                reloadTaskOpenListData();
                                Toast.makeText(DriverNewTaskFragment.this.getActivity(), R.string.block_notification_submit_success, Toast.LENGTH_SHORT).show();
                                // Dispatching a back press leaves this task screen once the block
                                // has been accepted.
                                DriverNewTaskFragment.this.requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            dismissTransmittingDialog();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The foreign-number hint is hidden for numbers starting with "+886" or ten-digit numbers
     * starting with "09". For example, "0912345678" hides it, while "+1..." or "091234" shows it.
     */
    public void setUserPhoneShowForeign() {
        String phone = item.optJSONObject("user").optString("phone");
        Log.d(TAG, "@phone:" + phone);
        if (phone.startsWith("+886") || (phone.length() == 10 && phone.startsWith("09"))) {
            aq.id(R.id.text_phone_hint).gone();
        } else {
            aq.id(R.id.text_phone_hint).visible();
        }
    }

    private void reloadTaskOpenListData() {
        // Finds the open-task list by its "task_open_list" tag and casts it; nothing happens when
        // it is not in the fragment manager.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("task_open_list");
        if (fragment != null) {
            DriverTaskOpenListFragment openListFragment = (DriverTaskOpenListFragment) fragment;
            openListFragment.loadOpenRequests();
        }
    }

    public void showBlockPassengerRequiredDialog() {
        // The donate button dismisses this dialog and opens the donate menu through
        // DriverBaseActivity; close only dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.dialog_block_user_required_title)).setMessage(getActivity().getString(R.string.dialog_block_user_required_msg)).setPositiveButton(R.string.donate_active, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
            }
        }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

}

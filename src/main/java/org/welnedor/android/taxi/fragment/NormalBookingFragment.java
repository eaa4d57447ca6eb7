/*
 * Collects a scheduled taxi booking for one driver. The pickup moment lives in the shared Calendar
 * mDDay, which initTimer seeds 30 minutes ahead in GMT+8 during onCreate, so it must exist before
 * onViewCreated renders the date and time views. The date picker and the time dialog both write
 * into mDDay, then refresh their view and the time-zone notice. confirmTask validates the form
 * before handing the task JSON to the base class. submit builds the same JSON plus an estimate and
 * posts it, and the booking ends through MainActivity once the user acknowledges the success
 * notice.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;


import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallback;

public class NormalBookingFragment extends BookingFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Lead time in minutes passed to initTimer, so the default pickup is half an hour after the
     * fragment is created.
     */
    private static final int BOOKING_PREPARE_MENUTES = 30;
    private static final String TAG = NormalBookingFragment.class.getSimpleName();

    /**
     * Value of the ARG_ID argument, sent in the task JSON as the "driver" field.
     */
    private String id;
    /**
     * Pickup moment; the date part and the time part are edited separately, and each edit keeps
     * the other's fields. initTimer fixes its zone at GMT+8, so hour and minute are read and
     * written in that zone whatever the device's zone is.
     */
    public Calendar mDDay;
    /**
     * Stays false until the time dialog's OK is pressed. Until then the time view shows the select
     * prompt and isDataOk rejects the booking, even though mDDay already holds the default time.
     */
    public boolean isTimePicked = false;
    public static final String ARG_ID = "arg_id";

    /**
     * Called by the date picker; routes the chosen day through mCallback so date changes always
     * take the same update path.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        mCallback.onDateSet(year, monthOfYear, dayOfMonth);
    }

    public interface timeAdjustmentCallback {
        public void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * onCreate reads ARG_ID from the arguments without a null check, so this factory or
     * newInstanceGroup must be used to create the fragment.
     */
    public static NormalBookingFragment newInstance(String id) {
        NormalBookingFragment fragment = new NormalBookingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as newInstance, but also stores the given task's JSON text under the "re-booking_task"
     * argument.
     */
    public static NormalBookingFragment newInstanceGroup(String id, JSONObject task) {
        NormalBookingFragment fragment = new NormalBookingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString("re-booking_task", task.toString());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets only year, month and day, so a chosen hour and minute survive a date change; e.g. 10:35
     * on the 3rd becomes 10:35 on the 5th.
     */
    public final timeAdjustmentCallback mCallback = new timeAdjustmentCallback() {

        @Override
        public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
            mDDay.set(year, monthOfYear, dayOfMonth);
            updateDateView();
            checkTimeZone();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        id = args.getString(ARG_ID);

        // Must run before onViewCreated, which formats mDDay; it also resets mDDay every time the
        // fragment is created.
        initTimer(BOOKING_PREPARE_MENUTES);
        setTitle(R.string.booking);

        mTaxiApp.trackScreenName("/Booking");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AQuery invokes the public date() and time() methods by name on click, so renaming them
        // breaks these bindings.
        aq.id(R.id.date).clicked(this, "date");
        aq.id(R.id.time).clicked(this, "time");

        updateDateView();
        updateTimeView();
        checkTimeZone();

        // Attached after the initial updateTimeView, so only later time changes, such as
        // confirming the time dialog, refresh the estimate.
        aq.id(R.id.time).getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setEstimateView();
            }
        });
    }

    public void updateTimeView() {
        aq.id(R.id.time).text(getPickTimeText());
    }

    public void updateDateView() {
        aq.id(R.id.date).text(getDateText());
    }

    /**
     * Falls back to the select prompt until a time is confirmed, so the default time is never
     * displayed.
     */
    public String getPickTimeText() {
        if (isTimePicked) {
            return TimeDateFormat.formatTimeTW(mDDay.getTimeInMillis());
        }
        return getString(R.string.select);
    }

    public String getDateText() {
        return TimeDateFormat.formatDateTW(getActivity(), mDDay.getTimeInMillis());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The picker is shown with dismissOnPause(false), so it can outlive a recreation of this
        // fragment. Finding it by the same tag that date() uses and reattaching the listener makes
        // its result reach this instance.
        DatePickerDialog dpd = (DatePickerDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("Datepickerdialog");
        if (dpd != null) {
            dpd.setOnDateSetListener(this);
        }

    }

    @Override
    public void cancel() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Checks in order and stops at the first failure, showing one toast: a confirmed time, then a
     * pickup not earlier than now, then a start location, then an end location.
     */
    private boolean isDataOk() {
        if (!isTimePicked) {
            Toast.makeText(getActivity(), R.string.booking_empty_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        Time now = new Time();
        now.setToNow();
        // Both sides are absolute epoch milliseconds, so the GMT+8 zone of mDDay does not affect
        // this comparison.
        if (mDDay.getTimeInMillis() < now.toMillis(true)) {
            Toast.makeText(getActivity(), R.string.booking_wrong_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        // A location counts as missing when both coordinates equal -1 or its address field is
        // empty, so clearing the text alone also fails the check.
        if ((mStartLatitude == -1 && mStartLongitude == -1)
                || TextUtils.isEmpty(aq.id(R.id.start).getText().toString())) {
            Toast.makeText(getActivity(), R.string.booking_empty_start, Toast.LENGTH_SHORT).show();
            return false;
        } else if ((mEndLatitude == -1 && mEndLongitude == -1)
                || TextUtils.isEmpty(aq.id(R.id.end).getText().toString())) {
            Toast.makeText(getActivity(), R.string.booking_empty_end, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void confirmTask() {
        if (!isDataOk()) {
            return;
        }

        // Validation runs before getTaskInfo, so the JSON is built only for a complete form.
        super.confirmTask(TaskUtil.TASK_SPECIFY, getTaskInfo());
    }

    /**
     * putOpt skips null values, so "to" and "extra" are omitted when getEndLocation or
     * getExtraTips return null. pick_up.time is mDDay in epoch milliseconds, while "timezone" is
     * the device's default zone ID, not GMT+8. driver is reassigned only after the whole chain
     * succeeds, so a JSONException returns an empty object.
     */
    @Override
    JSONObject getTaskInfo() {
        JSONObject driver = new JSONObject();

        try {
            String sNote = aq.id(R.id.note).getText().toString().trim();
            String pickupNote = aq.id(R.id.pickup_note).getText().toString().trim();

            driver = new JSONObject().put("driver", id).put("user", mTaxiApp.getUserId_2())
                    .put("pick_up",
                            new JSONObject().putOpt("note", pickupNote).put("method", mPickupMethod)
                                    .put("time", mDDay.getTimeInMillis())
                                    .put("text", aq.id(R.id.start).getText().toString().trim())
                                    .put("loc", new JSONObject().put("lat", mStartLatitude).put("lng", mStartLongitude)))
                    .putOpt("to", getEndLocation()).putOpt("note", sNote).putOpt("extra", getExtraTips())
                    .putOpt("timezone", TimeZone.getDefault().getID()).put("create_at", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return driver;
    }

    @Override
    public void submit() {
        try {
            JSONObject driver = getTaskInfo();
            // Only submit adds "estimate"; the object passed on by confirmTask has no such field,
            // and putOpt leaves it out when getEstimateData returns null.
            driver.putOpt("estimate", this.getEstimateData());

            Log.d(TAG, "driver: " + driver.toString(2));

            // Each of onSuccess, onApiError and onHttpError below dismisses this dialog, so every
            // result path closes it.
            showTransmittingDialog();
            aq.ajax("https://taxi-api.example/task", HttpUtil.toParams(driver), JSONObject.class,
                    new ApiCallback(getActivity()) {

                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            dismissTransmittingDialog();
                            try {
                                Log.d(TAG, json.toString(2));

                                // The notice is shown before the analytics event is sent; its OK
                                // button ends the booking through MainActivity.
                                showNotice();
                                mTaxiApp.getTracker().send(new HitBuilders.EventBuilder().setCategory("User").setAction("Booking").build());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onApiError(JSONObject json) {
                            super.onApiError(json);
                            dismissTransmittingDialog();
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            dismissTransmittingDialog();
                        }

                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker at mDDay's current day; the tag must match the one onResume looks up.
     */
    public void date() {
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, mDDay.get(Calendar.YEAR), mDDay.get(Calendar.MONTH),
                mDDay.get(Calendar.DAY_OF_MONTH));
        dpd.setThemeDark(false);
        dpd.vibrate(true);
        dpd.dismissOnPause(false);
        dpd.showYearPickerFirst(false);

        dpd.show(getActivity().getSupportFragmentManager(), "Datepickerdialog");
    }

    public void time() {
        // Seeds the picker from mDDay, so the first open shows the default time 30 minutes ahead.
        final int hour = mDDay.get(Calendar.HOUR_OF_DAY);
        final int minute = mDDay.get(Calendar.MINUTE);

        final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);

        dialog.setContentView(R.layout.dialog_timepicker);

        final int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
        final int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
        // The window size comes from dimension resources and is set after setContentView and
        // before show.
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);

        final TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker);
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minute);
        tp.setIs24HourView(true);

        TextView ok = (TextView) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before updateTimeView so the view shows the formatted time
                // rather than the prompt.
                isTimePicked = true;
                int year = mDDay.get(Calendar.YEAR);
                int month = mDDay.get(Calendar.MONTH);
                int dayOfMonth = mDDay.get(Calendar.DAY_OF_MONTH);
                // Rewrites only hour, minute and second and keeps the picked date; e.g. the 2nd at
                // 10:35:20 with 14:05 chosen becomes the 2nd at 14:05:00. Milliseconds stay as
                // initTimer set them.
                mDDay.set(year, month, dayOfMonth, tp.getCurrentHour(), tp.getCurrentMinute(), 0);
                // The text change fires the TextWatcher, which refreshes the estimate.
                updateTimeView();
                checkTimeZone();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showNotice() {
        // The dialog cannot be cancelled, so OK is the only way out; it calls finishBooking on the
        // activity, which is cast to MainActivity.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.booking_submited_dialog_title)
                .setMessage(R.string.booking_submited_dialog_message).setCancelable(false)
                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).finishBooking();
                    }
                }).show();
    }

    // Timer for default time for booking
    public void initTimer(int min) {
        // Fixed GMT+8 zone; e.g. with min 30 and the time there at 10:05:20, mDDay becomes
        // 10:35:20 on the same day.
        mDDay = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        mDDay.setTimeInMillis(System.currentTimeMillis() + 60000 * min); // min * 60sec
    }

    /**
     * Shows the tpe_timezone view whenever TimeDateFormat.isTpeTimeZone() is false and hides it
     * otherwise. It runs on view creation and after every date or time change.
     */
    public void checkTimeZone() {
        if (TimeDateFormat.isTpeTimeZone()) {
            aq.id(R.id.tpe_timezone).gone();
        } else {
            aq.id(R.id.tpe_timezone).visible();
        }
    }
}

/*
 * Builds and submits an immediate taxi booking whose pickup time is five minutes from now, within
 * a fixed search range of 10. The factory methods store the taxiline, group name and tag selection
 * as arguments, which onCreate copies into inherited fields. When the view is created, the
 * listeners are wired. The nearby-driver count is then fetched again on resume, on seat or payment
 * changes, on tag selection and after a start/end swap, and is stored in mDriverCount for both the
 * status text and validation. confirmTask validates and hands the task JSON to the superclass, and
 * submit posts that JSON with the estimate and then finishes the booking flow from the server's
 * answer.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallback;
import org.welnedor.util.ApiCallbackV4;

/**
 * Implements the service-tag callback so the tag dialog opened by openChooseTagFragment can report
 * the user's choice back through onServiceTagSelected.
 */
public class SpeedyBookingFragment extends BookingFragment implements ServiceTagFragment.ServiceTagCallback {

    private static final String TAG = SpeedyBookingFragment.class.getSimpleName();

    private static final int BOOKING_PREPARE_MINUTES = 5; // 派車準備時間 5 分鐘

    /**
     * Last driver-count response, keyed by range strings such as "2", "5" and "10"; it stays null
     * until the first request succeeds, and both the status text and getDriverCount read it.
     */
    JSONObject mDriverCount;

    private static final String TAG_SELECTION = "tag_selection"; // bundle key

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static SpeedyBookingFragment newInstance() {
        SpeedyBookingFragment myFragment = new SpeedyBookingFragment();
        return myFragment;
    }

    /**
     * Starts the booking restricted to a taxiline; the group name is sent later inside
     * reservation_detail, and both values are read back in onCreate.
     */
    public static SpeedyBookingFragment newInstanceGroup(String taxiline, String groupName) {
        SpeedyBookingFragment myFragment = new SpeedyBookingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("taxiline", taxiline);
        bundle.putString("groupName", groupName);

        myFragment.setArguments(bundle);
        return myFragment;
    }

    public static SpeedyBookingFragment newInstance(int tag_selection) {
        SpeedyBookingFragment fragment = new SpeedyBookingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_SELECTION, tag_selection);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores the task as a JSON string under "re-booking_task", since a Bundle cannot hold a
     * JSONObject directly.
     */
    public static SpeedyBookingFragment newInstance(JSONObject rebooking_task_info) {
        SpeedyBookingFragment fragment = new SpeedyBookingFragment();
        Bundle args = new Bundle();
        args.putString("re-booking_task", rebooking_task_info.toString());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("taxiline")) {
                mTaxiline = args.getString("taxiline");
            }
            if (args.containsKey("groupName")) {
                mGroupName = args.getString("groupName");
            }
            if (args.containsKey(TAG_SELECTION)) {
                // Without this argument mTagSelection keeps the inherited value, and onViewCreated
                // applies that value as the initial tag.
                mTagSelection = args.getInt(TAG_SELECTION, 0);
            }
        }
        Log.d(TAG, "mTaxiline:" + mTaxiline);
        setTitle(R.string.speedy_booking);
        setShowActionBar(true);

        mTaxiApp.trackScreenName("/SpeedyBooking");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speedy_booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored first-come-first-served preference is applied to the radio group before its
        // listener is attached, so this initial check does not write the same value back through
        // setFCFW.
        mFCFW = mTaxiApp.getFCFW();
        updateFCFWSwitch();

        aq.id(R.id.speedy_call_range_notify_text).gone();

        // Applies the starting tag to the text and option views; the driver count is not fetched
        // here because the fragment is not resumed yet, and onResume fetches it instead.
        onServiceTagSelected(mTagSelection);

        aq.id(R.id.relativeLayoutTagSpinnerContainer).clicked(this, "openChooseTagFragment");

        RadioGroup seatsSwitch = (RadioGroup) view.findViewById(R.id.fcfw_switch);
        seatsSwitch.setOnCheckedChangeListener(mOnFCFWCheckedChangeListener);

        mSpinnerSeats = (Spinner) view.findViewById(R.id.spinner_seats);
        mSpinnerSeats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDriverCount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        aq.id(R.id.spinner_pay_method).getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the payment preference, so getTaskInfo omits the key and the
                // count URL omits taxi_pay; any position past 2 leaves the previous value
                // unchanged.
                switch (position) {
                    case 0:
                        mTaxiPayMethod = null;
                        break;

                    case 1:
                        mTaxiPayMethod = "taxi_pay";
                        break;

                    case 2:
                        mTaxiPayMethod = "taxi_pay_first";
                        break;
                }
                updateDriverCount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * True means the first-come-first-served radio button is checked, false means the specific
     * one; every change is saved to the application object so the choice survives a new fragment.
     */
    private boolean mFCFW = true;

    public void openChooseTagFragment() {
        Log.d(TAG, "openChooseTagFragment");

        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // repeated taps do not stack pickers; adding to the back stack lets Back close the picker.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        ServiceTagFragment fragment = ServiceTagFragment.newInstance(true, mTagSelection);
        // The target fragment is how the picker reaches this fragment's onServiceTagSelected; the
        // current selection is passed so the dialog opens on it.
        fragment.setTargetFragment(this, 0);
        fragment.show(ft, "dialog");
    }

    public void updateFCFWSwitch() {
        if (mFCFW) {
            aq.id(R.id.fcfw).checked(true);
        } else {
            aq.id(R.id.specific).checked(true);
        }
    }

    private final RadioGroup.OnCheckedChangeListener mOnFCFWCheckedChangeListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any checked id other than the fcfw button, including -1 when the group is
                    // cleared, counts as false.
                    mFCFW = checkedId == R.id.fcfw;
                    mTaxiApp.setFCFW(mFCFW);
                }
            };

    @Override
    public void onResume() {
        super.onResume();

        updateDriverCount();
    }

    /**
     * Builds the count query from the start point and the optional filters. For example, tag
     * "van", 6 seats, no taxiline and payment "taxi_pay" yield the base URL followed by
     * &tag=van&seats=6&user=<id>&taxi_pay=true. Seats are added only above 4, and the
     * "taxi_pay_first" method adds no payment parameter.
     */
    String getDriverCountUrl() {
        StringBuffer sb = new StringBuffer(
                API.format("https://taxi.example/api/v4/driver/nearby_count?lat={0}&lng={1}",
                        Double.toString(mStartLatitude), Double.toString(mStartLongitude)));
        if (tag != null) {
            sb.append("&tag=" + tag);
        }

        if (getSeatCount() > 4) {
            sb.append("&seats=" + getSeatCount());
        }

        if (mTaxiline != null) {
            sb.append("&taxiline=" + mTaxiline);
        }

        sb.append("&user=" + mTaxiApp.getUserId_2());

        if (mTaxiPayMethod != null && mTaxiPayMethod.equals("taxi_pay")) {
            sb.append("&taxi_pay=true");
        }

        return sb.toString();
    }

    void updateDriverCount() {
        // Without a start address there is nothing to count around, so mDriverCount keeps its
        // previous value, or null; isDataOk then treats a null value as zero drivers.
        if (mStartAddress == null) {
            return;
        }

        aq.ajax(getDriverCountUrl(), null, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    // Each successful response replaces the whole cached object; failed requests
                    // leave the old counts in place.
                    mDriverCount = json;
                    updateDriverCountUI();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Picks the smallest range whose count exceeds 20 and reports it as "20+". For example, counts
     * 2→3, 5→25 and 10→40 show range "5" with "20+". When no range passes 20, a count10 of 0 or
     * less shows a bold yellow no-driver warning; otherwise the exact 10-range count is shown,
     * such as "10" with "7". Keys missing from the response read as 0.
     */
    void updateDriverCountUI() {
        String text;
        int textAppearance;
        int textColor;

        int count2 = mDriverCount.optInt("2");
        int count5 = mDriverCount.optInt("5");
        int count10 = mDriverCount.optInt("10");

        textColor = getResources().getColor(R.color.text_color_input);
        if (count2 > 20 ) {
            text = getString(R.string.speedy_booking_notify_drivers, "2", "20+");
            textAppearance = Typeface.NORMAL;
        } else if (count5 > 20) {
            text = getString(R.string.speedy_booking_notify_drivers, "5", "20+");
            textAppearance = Typeface.NORMAL;
        } else if (count10 > 20) {
            text = getString(R.string.speedy_booking_notify_drivers, "10", "20+");
            textAppearance = Typeface.NORMAL;
        } else if (count10 <= 0) {
            text = getString(R.string.speedy_booking_no_driver_nearby);
            textAppearance = Typeface.BOLD;
            textColor = getResources().getColor(R.color.yellow);
        } else {
            text = getString(R.string.speedy_booking_notify_drivers, "10", Integer.toString(count10));
            textAppearance = Typeface.NORMAL;
        }

        aq.id(R.id.speedy_call_range_notify_text).getTextView().setTypeface(null, textAppearance);
        aq.id(R.id.speedy_call_range_notify_text).text(text).textColor(textColor).visible();

        chkEstimateHintView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes this fragment by dispatching a back press.
     */
    @Override
    public void cancel() {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Checks run in order, and the first failure shows its toast and stops. A location counts as
     * missing when both coordinates are -1 or when its text field is empty.
     */
    private boolean isDataOk() {
        if (!chkTagOption()) {
            return false;
        }

        if ((mStartLatitude == -1 && mStartLongitude == -1) ||
                (TextUtils.isEmpty(aq.id(R.id.start).getText().toString()))) {
            Toast.makeText(getActivity(), R.string.booking_empty_start, Toast.LENGTH_SHORT).show();
            return false;
        }

        if ((mEndLatitude == -1 && mEndLongitude == -1) ||
                (TextUtils.isEmpty(aq.id(R.id.end).getText().toString()))) {
            Toast.makeText(getActivity(), R.string.booking_empty_end, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Reads the count for the booking range of 10, so a stale or never-fetched count also
        // blocks confirmation.
        if (getDriverCount() == 0) {
            Toast.makeText(getActivity(), R.string.speedy_booking_no_driver_match, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private int getDriverCount() {
        if (mDriverCount == null) {
            return 0;
        }
        // getRange always returns 10, so this reads the "10" key, and a missing key gives 0.
        return mDriverCount.optInt(Integer.toString(getRange()));
    }

    @Override
    JSONObject getTaskInfo() {
        JSONObject json = new JSONObject();
        try {
            String note = aq.id(R.id.note).getText().toString().trim();
            String pickupNote = aq.id(R.id.pickup_note).getText().toString().trim();

            // putOpt skips null values, so an empty note, a null tip, a null tag or a missing
            // destination leaves its key out. put with a null payment_preference removes that key
            // as well. The pickup time is recalculated on every call.
            json.put("type", getType())
                    .put("range", getRange())
                    .put("user", mTaxiApp.getUserId_2())
                    .putOpt("taxiline", mTaxiline)
                    .put("pick_up", new JSONObject()
                            .putOpt("note", pickupNote)
                            .put("method", mPickupMethod)
                            .put("time", getPickupTime())
                            .put("text", aq.id(R.id.start).getText().toString().trim())
                            .put("loc", new JSONObject().put("lat", mStartLatitude).put("lng", mStartLongitude)))
                    .putOpt("to", getEndLocation())
                    .putOpt("note", note)
                    .putOpt("extra", getExtraTips()) // extra tips
                    .putOpt("tag", tag)
                    .putOpt("reservation_detail", getReservationDetail())
                    .putOpt("timezone", TimeZone.getDefault().getID())
                    .put("create_at", System.currentTimeMillis())
                    .put("payment_preference", mTaxiPayMethod);


            // Seat counts of 4 or fewer are not sent, matching the count URL, where only larger
            // vehicles add a seats filter.
            if (getSeatCount() > 4) {
                json.put("seats", getSeatCount());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONObject getReservationDetail() {
        JSONObject json = new JSONObject();

        // The superclass helpers fill in tag-specific options and the charging method first; the
        // group name from newInstanceGroup is added after them.
        json = putTagOptions(json);
        json = putChargingMethod(json);

        try {
            if (mGroupName != null) {
                json.put("groupName", mGroupName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static final String[] TAGS_PROPOSE_EXTRA = new String[]{
            "wheelchair-friendly",
            "pet-friendly",
            "cargo",
            "micro-moving",
            "baby-seat",
            "charter-service",
            "tourist-guide",
            "designated-driver",
            "van",
    };

    private static final String[] TAGS_DRIVER_PROPOSE = new String[]{
            "jump-start",
            "micro-moving",
            "charter-service",
            "tourist-guide",
            "designated-driver",
            "cargo",
    };

    /**
     * Marks tasks whose tag is in the driver-propose list as driver_propose, and marks those whose
     * tag is in the extra list, or any request for more than 4 seats, as accept_propose_extra.
     * Both sets are rebuilt from the arrays on every call, and a tag not in a set adds nothing.
     */
    private JSONObject putServiceProposeExtraOption(JSONObject json) {
        Set<String> supported_driver_propose = new HashSet<String>();
        supported_driver_propose.addAll(Arrays.asList(TAGS_DRIVER_PROPOSE));

        Set<String> supported_propose_extra = new HashSet<String>();
        supported_propose_extra.addAll(Arrays.asList(TAGS_PROPOSE_EXTRA));

        try {
            if (supported_driver_propose.contains(tag)) {
                json.put("driver_propose", true);
            }

            if (supported_propose_extra.contains(tag) || getSeatCount() > 4) {
                json.put("accept_propose_extra", true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void confirmTask() {
        if (!isDataOk()) {
            return;
        }

        // The task info is built here for the confirmation step; submit builds it again, so the
        // pickup time and create_at reflect the moment of sending.
        super.confirmTask(TaskUtil.TASK_SPEEDY, getTaskInfo());
    }

    public String getApiUrl() {
        return "https://taxi.example/speedy_task";
    }

    @Override
    public void submit() {
        try {
            JSONObject post = getTaskInfo();
            // The estimate is attached only on submit; putOpt leaves it out when no estimate is
            // available.
            post.putOpt("estimate", getEstimateData());
            Log.d(TAG, "speedy booking: " + post.toString(2));

            // The transmitting dialog is closed in the success, API-error and HTTP-error
            // callbacks.
            showTransmittingDialog();

            aq.ajax(getApiUrl(), HttpUtil.toParams(post), JSONObject.class, new ApiCallback(getActivity()) {
                @Override
                public void onSuccess(String url, final JSONObject json, AjaxStatus status) {
                    dismissTransmittingDialog();
                    try {
                        Log.d(TAG, json.toString(2));

                        // The dialog cannot be cancelled, so OK is the only way on; it routes to
                        // the user-pick screen when the returned task's type is "USER_PICK", and
                        // otherwise ends the booking.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.speedy_booking_submited_dialog_title)
                                .setMessage(getSentDialogMessage(json.optInt("drivers")))
                                .setCancelable(false)
                                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        JSONObject taskObject = json.optJSONObject("task");
                                        if (taskObject.optString("type").equals("USER_PICK")) {
                                            ((MainActivity) getActivity()).finishBookingAndOpenUserPick(taskObject);
                                        } else {
                                            ((MainActivity) getActivity()).finishBooking();
                                        }
                                    }
                                })
                                .show();

                        // Records the submission as an analytics event whose label is the task
                        // type.
                        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("SpeedyBooking")
                                .setLabel(SpeedyBookingFragment.this.getType())
                                .build());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onApiError(JSONObject jsonObject) {
                    super.onApiError(jsonObject);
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
     * Extra tips entered by the user, or null when the field is empty.
     */
    @Override
    public Float getExtraTips() {
        String input = aq.id(R.id.extra).getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            // A non-numeric entry makes parseFloat throw NumberFormatException, which getTaskInfo
            // does not catch.
            return Float.parseFloat(input);
        }
    }

    @Override
    public String getExtra() {
        // Unlike getExtraTips, this returns the raw trimmed text, which is an empty string rather
        // than null when the field is blank.
        return aq.id(R.id.extra).getText().toString().trim();
    }

    @Override
    void swapStartEndLocation() {
        super.swapStartEndLocation();
        // A swap changes the start point that the count is centred on, so the count is requested
        // again.
        updateDriverCount();
    }

    public String getSentDialogMessage(int drivers) {
        // Zero or a missing "drivers" value (optInt gives 0) selects the not-found message; a
        // positive count is inserted into the has-drivers message.
        if (drivers > 0) {
            return getString(R.string.speedy_booking_sent_dialog_message_has_drivers, drivers);
        } else {
            return getString(R.string.speedy_booking_sent_dialog_message_drivers_not_found);
        }
    }

    String getType() {
        return "USER_PICK";
    }

    private int getRange() {
        return 10;
    }

    /**
     * Example: 5 minutes × 60 × 1000 adds 300000 ms to the current time, and the result is in
     * epoch milliseconds.
     */
    private long getPickupTime() {
        return System.currentTimeMillis() + BOOKING_PREPARE_MINUTES * 60 * 1000;
    }

    @Override
    public void onServiceTagSelected(int selection) {
        mTagSelection = selection;
        // The selection is an index into TagUtil.TAGS, and the tag string found there is used in
        // the count URL, the task JSON and the propose-option checks.
        tag = TagUtil.TAGS[selection];

        // Before onResume, the fragment may not be attached to its activity, and onResume fetches
        // the count anyway, so the request is skipped until then.
        if (isResumed()) { // avoiding Fragment X not attached to Activity
            updateDriverCount();
        }

        setTagText();
        setTagOptionView();

        chkEstimateHintView();
    }

    private void setTagText() {
        aq.id(R.id.text_tag).text(TagUtil.getStringFromTag(getActivity(), tag));
    }

    /**
     * Shows the estimate hint unconditionally; it is called after tag changes, count updates and
     * estimate results so the hint stays visible.
     */
    private void chkEstimateHintView() {
        aq.id(R.id.text_estimate_hint).visible();
    }

    @Override
    public void showEstimateResultView() {
        super.showEstimateResultView();
        chkEstimateHintView();
    }
}

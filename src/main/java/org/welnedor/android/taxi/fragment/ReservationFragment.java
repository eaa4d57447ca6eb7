/*
 * Builds and submits a general reservation between two typed locations, optionally tied to a
 * taxiline and a group name from the arguments. The current service tag is set through
 * onServiceTagSelected, both on view creation and when the ServiceTagFragment dialog reports a
 * choice. The tag selects the tag text and option views. confirmTask runs isDataOk before handing
 * the assembled task to the parent, and submit posts getTaskInfo plus the estimate to getApiUrl
 * and passes the returned task to MainActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallback;

public class ReservationFragment extends NormalBookingFragment implements ServiceTagFragment.ServiceTagCallback {

    private static final String TAG = ReservationFragment.class.getSimpleName();

    /**
     * Sent as the "range" field of each task.
     */
    private static final int RANGE = 10;
    /**
     * Minutes handed to initTimer in onCreate.
     */
    private static final int BOOKING_PREPARE_MENUTES = 15;

    public static ReservationFragment newInstance() {
        ReservationFragment fragment = new ReservationFragment();

        Bundle args = new Bundle();
        args.putString("arg_id", "reservation");
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Group bookings carry a taxiline and a groupName. onCreate reads each only when its key is
     * present, and groupName ends up in reservation_detail.
     */
    public static ReservationFragment newInstanceGroup(String taxiline, String groupName) {
        ReservationFragment fragment = new ReservationFragment();

        Bundle args = new Bundle();
        args.putString("taxiline", taxiline);
        args.putString("groupName", groupName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores a previous task as its JSON string under "re-booking_task".
     */
    public static ReservationFragment newInstance(JSONObject task) {
        ReservationFragment fragment = new ReservationFragment();

        Bundle args = new Bundle();
        args.putString("re-booking_task", task.toString());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys that are missing leave the inherited fields at whatever values they already
            // hold.
            if (bundle.containsKey("taxiline")) {
                mTaxiline = bundle.getString("taxiline");
            }

            if (bundle.containsKey("groupName")) {
                mGroupName = bundle.getString("groupName");
            }
        }

        initTimer(BOOKING_PREPARE_MENUTES);
        setTitle(R.string.choose_role_reservation);

        Log.d(TAG, "mTaxiline:" + mTaxiline);

        mTaxiApp.trackScreenName("/Reservation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reservation_booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the current tag selection, so the tag text and option views match it before
        // anything is chosen in the dialog.
        onServiceTagSelected(mTagSelection);
        // AQuery calls the handler method by its name, so openChooseTagFragment must stay public
        // under that exact name.
        aq.id(R.id.relativeLayoutTagSpinnerContainer).clicked(this, "openChooseTagFragment");
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction and records the
     * transaction on the back stack. It then shows the tag dialog with this fragment as target, so
     * a choice can come back through onServiceTagSelected.
     */
    public void openChooseTagFragment() {
        Log.d(TAG, "openChooseTagFragment");

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Bundle args = new Bundle();
        ServiceTagFragment dialogFragment = ServiceTagFragment.newInstance(true, mTagSelection);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Checks tag options first, then that a time was picked, that it is not in the past, and that
     * start and end are set. The first failure returns false; every failure after the tag check
     * also shows a toast here.
     */
    private boolean isDataOk() {
        if (!chkTagOption()) {
            return false;
        }

        if (!isTimePicked) {
            Toast.makeText(getActivity(), R.string.booking_empty_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        Time now = new Time();
        now.setToNow();
        if (mDDay.getTimeInMillis() < now.toMillis(true)) {
            Toast.makeText(getActivity(), R.string.booking_wrong_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        // A location counts as set when either coordinate differs from the -1 marker and its text
        // field is not empty.
        if ((mStartLatitude != -1 || mStartLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.start).getText().toString())) {
            // OK
        } else {
            Toast.makeText(getActivity(), R.string.booking_empty_start, Toast.LENGTH_SHORT).show();
            return false;
        }

        if ((mEndLatitude != -1 || mEndLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.end).getText().toString())) {
            // OK
        } else {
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
        super.confirmTask(TaskUtil.TASK_RESERVATION, getTaskInfo());
    }

    @Override
    JSONObject getTaskInfo() {
        JSONObject taskJo = new JSONObject();
        try {
            String note = aq.id(R.id.note).getText().toString().trim();
            String dropOffNote = aq.id(R.id.pickup_note).getText().toString().trim();

            // pick_up always takes the typed start. "to", "tag" and the taxiline are left out when
            // null, while empty notes are still sent.
            taskJo = new JSONObject()
                    .put("type", getType())
                    .put("range", RANGE)
                    .put("user", mTaxiApp.getUserId_2())
                    .putOpt("taxiline", mTaxiline)
                    .put("pick_up", new JSONObject()
                            .putOpt("note", dropOffNote)
                            .put("method", mPickupMethod)
                            .put("time", mDDay.getTimeInMillis())
                            .put("text", aq.id(R.id.start).getText().toString().trim())
                            .put("loc", new JSONObject()
                                    .put("lat", mStartLatitude)
                                    .put("lng", mStartLongitude)))
                    .putOpt("to", getEndLocation())
                    .putOpt("note", note)
                    .putOpt("tag", tag)
                    .put("reservation", true)
                    .putOpt("reservation_detail", getReservationDetail())
                    .putOpt("timezone", TimeZone.getDefault().getID())
                    .put("create_at", System.currentTimeMillis())
                    .put("payment_preference", mTaxiPayMethod);

            // Seats are sent only above four: 5 is sent, 4 is omitted.
            if (getSeatCount() > 4) {
                taskJo.put("seats", getSeatCount());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskJo;
    }

    /**
     * Combines the parent's charging-method fields, the tag options, and groupName when it is set.
     * After a JSONException, the partly filled object is still returned.
     */
    private JSONObject getReservationDetail() {
        JSONObject jo = putChargingMethod(new JSONObject());
        try {
            putTagOptions(jo);
            if (mGroupName != null) {
                jo.put("groupName", mGroupName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * submit reads the endpoint only through this method, so overriding it redirects the post.
     */
    public String getApiUrl() {
        return "https://api.example/speedy_task";
    }

    @Override
    public void submit() {
        try {
            JSONObject taskJo = getTaskInfo();
            taskJo.putOpt("estimate", getEstimateData());

            Log.d(TAG, "≈: " + taskJo.toString(2));
            showTransmittingDialog();

            String url = getApiUrl();
            ApiCallback callback = new ApiCallback(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    dismissTransmittingDialog();
                    try {
                        Log.d(TAG, json.toString(2));

                        // A missing task object passes null on. The cast requires the host
                        // activity to be MainActivity.
                        JSONObject task = json.optJSONObject("task");
                        ((MainActivity) ReservationFragment.this.getActivity()).finishBookingAndOpenUserPick(task);
                        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Booking")
                                .setLabel("reservation")
                                .build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onApiError(JSONObject jo) {
                    super.onApiError(jo);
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
            };

            aq.ajax(url, HttpUtil.toParams(taskJo), JSONObject.class, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    void swapStartEndLocation() {
        super.swapStartEndLocation();
    }

    @Override
    public boolean canLocationBeSwapped() {
        return false;
    }

    private String getType() {
        return "USER_PICK";
    }

    @Override
    public void onServiceTagSelected(int tagSelection) {
        mTagSelection = tagSelection;
        tag = TagUtil.TAGS[tagSelection];
        setTagText();
        setTagOptionView();
    }

    private void setTagText() {
        // Shows the display string that TagUtil maps from the current tag.
        aq.id(R.id.text_tag).text(TagUtil.getStringFromTag(getActivity(), tag));
    }
}

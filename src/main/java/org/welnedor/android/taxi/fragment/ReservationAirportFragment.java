/*
 * Builds and submits an airport reservation. One end of the trip is chosen from a fixed airport
 * list and the other is a typed location. A radio group switches between drop-off (typed location
 * to airport) and pick-up (airport to typed location). The listener sets isDropOff and shows the
 * matching spinner and map. isCalculateDataOk and isDataOk validate the active side, getTaskInfo
 * builds the task JSON from the selected airport and the typed location, and submit posts that
 * task and passes the returned task to MainActivity. Spinner position p maps to
 * getAirportLocationList()[p - 1], and position 0 is a placeholder.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallback;

public class ReservationAirportFragment extends NormalBookingFragment {

    private static final String TAG = ReservationAirportFragment.class.getSimpleName();

    /**
     * Sent as the "range" field of each task built here.
     */
    private static final int RANGE = 10;
    /**
     * Minutes handed to initTimer in onCreate.
     */
    private static final int BOOKING_PREPARE_MENUTES = 15;

    /**
     * Argument key for the taxiline that onCreate reads; putOpt leaves "taxiline" out of the task
     * when it is null.
     */
    public static final String TAXILINE = "taxiline";
    private String mTaxiline;
    private RadioGroup rgroup;
    /**
     * True when the airport is the destination. Only the radio listener sets it, and validation,
     * getAirportLocation and getTaskInfo all branch on it.
     */
    private boolean isDropOff;

    public static ReservationAirportFragment newInstance() {
        ReservationAirportFragment fragment = new ReservationAirportFragment();

        Bundle args = new Bundle();
        args.putString("arg_id", "airport");
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Carries a previous task as its JSON string under "re-booking_task", next to the airport
     * arg_id.
     */
    public static ReservationAirportFragment newInstance(JSONObject task) {
        ReservationAirportFragment fragment = new ReservationAirportFragment();

        Bundle args = new Bundle();
        args.putString("arg_id", "airport");
        args.putString("re-booking_task", task.toString());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Unlike the other two factories, this one sets only the taxiline key and no arg_id.
     */
    public static ReservationAirportFragment newInstance(String taxiline) {
        ReservationAirportFragment fragment = new ReservationAirportFragment();
        Bundle args = new Bundle();
        args.putString(TAXILINE, taxiline);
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
            mTaxiline = bundle.getString(TAXILINE);
        }

        setTitle(R.string.choose_role_airport);
        initTimer(BOOKING_PREPARE_MENUTES);
        mTaxiApp.trackScreenName("/ReservationAirport");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.airport_booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached before the rgroup.check calls below, so the initial check runs
        // it. That sets isDropOff and the visible views before a spinner selection is restored.
        rgroup = (RadioGroup) aq.id(R.id.group_rbtn).getView();
        rgroup.setOnCheckedChangeListener(listener);

        airportList = getResources().getStringArray(R.array.airport);
        // The closed spinner shows each name in a view inflated from spinner_header, while the
        // drop-down rows keep the default layout.
        airportListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, airportList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView,parent);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflating the layout for the custom Spinner
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View layout = inflater.inflate(R.layout.spinner_header, parent, false);

                TextView tvLanguage = (TextView) layout.findViewById(R.id.title);

                // Setting the text using the array
                tvLanguage.setText(getItem(position));

                return layout;
            }
        };
        airportListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Both spinners share one adapter, so a position names the same airport in each, and a
        // selection in either spinner refreshes the estimate.
        aq.id(R.id.spinner_start).getSpinner().setAdapter(airportListAdapter);
        aq.id(R.id.spinner_start).getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setEstimateView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        aq.id(R.id.spinner_end).getSpinner().setAdapter(airportListAdapter);
        aq.id(R.id.spinner_end).getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setEstimateView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the last trip. If the start coordinates match no airport, the airport was the
        // destination: drop-off mode is chosen and spinner_end is set from the end coordinates.
        // Otherwise pick-up mode is chosen and spinner_start is set. Example: a start of
        // 22.570743/120.34499 equals list[4], getAirportPosition returns 5, and spinner_start
        // selects position 5.
        if (isLastDropOff()) {
            rgroup.check(R.id.rbtn_drop_off);
            aq.id(R.id.spinner_end).getSpinner().setSelection(getAirportPosition(mEndLatitude, mEndLongitude));
        } else {
            rgroup.check(R.id.rbtn_pick_up);
            aq.id(R.id.spinner_start).getSpinner().setSelection(getAirportPosition(mStartLatitude, mStartLongitude));
        }
    }

    /**
     * Drop-off shows the start map and the destination spinner and sets the destination method to
     * "airport". Pick-up mirrors this and sets the pickup method to "airport". Any other id leaves
     * all state unchanged.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rbtn_drop_off) {
                isDropOff = true;
                aq.id(R.id.startMap).visible();
                aq.id(R.id.endMap).gone();
                aq.id(R.id.spinner_start).gone();
                aq.id(R.id.spinner_end).visible();
                mToMethod = "airport";
            } else if (checkedId == R.id.rbtn_pick_up) {
                isDropOff = false;
                aq.id(R.id.startMap).gone();
                aq.id(R.id.endMap).visible();
                aq.id(R.id.spinner_start).visible();
                aq.id(R.id.spinner_end).gone();
                mPickupMethod = "airport";
            }
        }
    };

    @Override
    public boolean isCalculateDataOk() {
        if (isDropOff) {
            if ((mStartLatitude != -1 || mStartLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.start).getText().toString())) {
                // OK
            }

            // Position 0 is the placeholder, so no airport is chosen yet and getAirportLocation,
            // which reads list[position - 1], must not be reached.
            if (aq.id(R.id.spinner_end).getSpinner().getSelectedItemPosition() == 0) {
                return false;
            }

            JSONObject endJo = getAirportLocation().optJSONObject("loc");
            mEndLatitude = endJo.optDouble("lat");
            mEndLongitude = endJo.optDouble("lng");
        } else {
            if (aq.id(R.id.spinner_start).getSpinner().getSelectedItemPosition() == 0) {
                return false;
            }

            JSONObject startJo = getAirportLocation().optJSONObject("loc");
            mStartLatitude = startJo.optDouble("lat");
            mStartLongitude = startJo.optDouble("lng");
            if ((mEndLatitude != -1 || mEndLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.end).getText().toString())) {
                // OK
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void checkTimeZone() {
        super.checkTimeZone();
        // After the parent's check, also shows the tpe_timezone label with its text.
        aq.id(R.id.tpe_timezone).text(R.string.tpe_timezone).visible();
    }

    /**
     * Validates in a fixed order: a time was picked, the time is not in the past, the typed
     * location is set, and an airport is chosen for the current mode. The first failure shows its
     * toast and returns false, so later checks never run.
     */
    private boolean isDataOk() {
        if (!isTimePicked) {
            Toast.makeText(getActivity(), R.string.booking_empty_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        Time now = new Time();
        now.setToNow();
        // Both sides are epoch milliseconds; toMillis(true) ignores the DST flag when converting.
        if (mDDay.getTimeInMillis() < now.toMillis(true)) {
            Toast.makeText(getActivity(), R.string.booking_wrong_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (isDropOff) {
            // A location counts as set when either coordinate differs from the -1 marker and its
            // text field is not empty.
            if ((mStartLatitude != -1 || mStartLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.start).getText().toString())) {
                // OK
            } else {
                Toast.makeText(getActivity(), R.string.booking_empty_start, Toast.LENGTH_SHORT).show();
                return false;
            }

            if (aq.id(R.id.spinner_end).getSpinner().getSelectedItemPosition() == 0) {
                Toast.makeText(getActivity(), R.string.airport_default, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (aq.id(R.id.spinner_start).getSpinner().getSelectedItemPosition() == 0) {
                Toast.makeText(getActivity(), R.string.airport_default, Toast.LENGTH_SHORT).show();
                return false;
            }

            if ((mEndLatitude != -1 || mEndLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.end).getText().toString())) {
                // OK
            } else {
                Toast.makeText(getActivity(), R.string.booking_empty_end, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    public void confirmTask() {
        // Returning here keeps getTaskInfo from running unless a real airport position (1 or more)
        // is selected.
        if (!isDataOk()) {
            return;
        }
        super.confirmTask(TaskUtil.TASK_AIRPORT, getTaskInfo());
    }

    @Override
    JSONObject getTaskInfo() {
        JSONObject taskJo = new JSONObject();
        try {
            String note = aq.id(R.id.note).getText().toString().trim();
            // The pickup_note field feeds pick_up's "note". putOpt skips only null, so an empty
            // note is still sent.
            String dropOffNote = aq.id(R.id.pickup_note).getText().toString().trim();

            // The parent adds its charging-method fields on top of the airport flag.
            JSONObject detailJo = putChargingMethod(new JSONObject().put("airport", true));
            JSONObject pickUp = new JSONObject()
                    .put("time", mDDay.getTimeInMillis())
                    .putOpt("note", dropOffNote);
            JSONObject to;

            JSONObject airportObject = getAirportLocation();
            if (isDropOff) {
                pickUp.put("text", aq.id(R.id.start).getText().toString().trim())
                        .put("method", mPickupMethod)
                        .put("loc", new JSONObject()
                                .put("lat", mStartLatitude)
                                .put("lng", mStartLongitude));

                to = airportObject;
            } else {
                detailJo.put("pickup", true);
                pickUp.put("text", airportObject.get("text"))
                        .put("loc", airportObject.get("loc"));

                // getEndLocation returns null unless both end coordinates differ from -1, and put
                // with a null value leaves "to" out of the task.
                to = getEndLocation();
            }

            taskJo = new JSONObject()
                    .put("type", getType())
                    .put("range", RANGE)
                    .put("user", mTaxiApp.getUserId_2())
                    .putOpt("taxiline", mTaxiline)
                    .putOpt("note", note)
                    .put("pick_up", pickUp)
                    .put("to", to)
                    .put("reservation", true)
                    .put("reservation_detail", detailJo)
                    .putOpt("timezone", TimeZone.getDefault().getID())
                    .put("create_at", System.currentTimeMillis())
                    .put("payment_preference", mTaxiPayMethod);

            // Seats are sent only above four: 6 is sent, 4 is omitted.
            if (getSeatCount() > 4) {
                taskJo.put("seats", getSeatCount());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskJo;
    }

    @Override
    public void submit() {
        try {
            JSONObject taskJo = getTaskInfo();
            taskJo.putOpt("estimate", getEstimateData());

            // toString(2) and putOpt can throw JSONException, which the outer catch handles, and
            // then nothing is posted.
            Log.d(TAG, "≈: " + taskJo.toString(2));
            showTransmittingDialog();
            String url = "https://api.example/speedy_task";
            Log.d(TAG, "url:" + url);

            ApiCallback callback = new ApiCallback(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    dismissTransmittingDialog();
                    try {
                        Log.d(TAG, json.toString(2));

                        // optJSONObject gives null when the response has no task object, and that
                        // value is passed on as is. The cast requires the host activity to be
                        // MainActivity.
                        JSONObject task = json.optJSONObject("task");
                        ((MainActivity) ReservationAirportFragment.this.getActivity()).finishBookingAndOpenUserPick(task);
                        mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("AirportBooking")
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
        // Leaves the form the same way the back button would.
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    void swapStartEndLocation() {
        super.swapStartEndLocation();
    }

    @Override
    public boolean canLocationBeSwapped() {
        // Start and end are never reported as swappable on this form.
        return false;
    }

    private ArrayAdapter<String> airportListAdapter;
    private String[] airportList;

    private String getType() {
        return "USER_PICK";
    }

    @Override
    protected JSONObject getEndLocation() {
        if (mEndLatitude != -1 && mEndLongitude != -1) {
            try {
                return new JSONObject()
                        .put("text", aq.id(R.id.end).getText().toString().trim())
                        .put("method", mToMethod)
                        .put("loc", new JSONObject()
                                .put("lat", mEndLatitude)
                                .put("lng", mEndLongitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when the start coordinates match no listed airport, which includes the -1 unset marker.
     */
    private boolean isLastDropOff() {
        return getAirportPosition(mStartLatitude, mStartLongitude) == 0;
    }

    /**
     * Linear search with exact double equality, so a coordinate that differs in any digit misses.
     * It returns the list index plus one to line up with spinner positions, or 0 (the placeholder)
     * when nothing matches.
     */
    private int getAirportPosition(double latitude, double longitude) {
        JSONObject list[] = getAirportLocationList();
        for (int i = 0; i < list.length; i++) {
            JSONObject position = list[i];
            if (latitude == position.optDouble("lat")
                    && longitude == position.optDouble("lng")) {
                return i + 1;
            }
        }

        return 0;
    }

    /**
     * Reads the spinner for the current mode and returns {text, loc}, using the adapter's name at
     * that position and list[position - 1]. It expects a position of 1 or more, which both
     * validators check first.
     */
    protected JSONObject getAirportLocation() {
        JSONObject list[] = getAirportLocationList();
        JSONObject jo;
        try {
            int selectedItemPosition = aq.id(R.id.spinner_end).getSpinner().getSelectedItemPosition();
            if (!isDropOff) {
                selectedItemPosition = aq.id(R.id.spinner_start).getSpinner().getSelectedItemPosition();
            }
            // airportList comes from R.array.airport, so its entries after the placeholder must
            // follow the coordinate order in getAirportLocationList.
            jo = new JSONObject().put("text", airportList[selectedItemPosition]);
            jo.put("loc", list[selectedItemPosition - 1]);
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when building the object threw JSONException.
        throw new RuntimeException("Should never happen!");
    }

    /**
     * Builds a new array on every call, so a loc object put into one task is not shared with later
     * calls.
     */
    private JSONObject[] getAirportLocationList() {
        JSONObject list[];
        try {
            // Six entries, so spinner positions 1 to 6 are the valid airport choices.
            list = new JSONObject[6]; // spinner entry 0 is the placeholder, not an airport
            list[0] = new JSONObject()
                    .put("lat", 25.0803756)
                    .put("lng", 121.235619);
            list[1] = new JSONObject()
                    .put("lat", 25.0783317)
                    .put("lng", 121.233014);
            list[2] = new JSONObject()
                    .put("lat", 25.0660878)
                    .put("lng", 121.5486892);
            list[3] = new JSONObject()
                    .put("lat", 24.254972)
                    .put("lng", 120.6011066);
            list[4] = new JSONObject()
                    .put("lat", 22.570743)
                    .put("lng", 120.34499);
            list[5] = new JSONObject()
                    .put("lat", 22.571296)
                    .put("lng", 120.340425);

            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("This should never happen!");
        }
    }
}

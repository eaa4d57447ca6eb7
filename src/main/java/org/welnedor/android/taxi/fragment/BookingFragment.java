/*
 * Holds the state of a passenger booking form and turns it into a fare estimate, history entries
 * and a confirm step: pickup and destination text, coordinates and picker method, notes, seats,
 * pay method, charging method and tag options. onCreate fills that state either from a re-booking
 * task JSON in the arguments or from the last values kept on TaxiApp, onResume writes the
 * addresses into the start and end fields, and onPause saves everything back to TaxiApp. Each edit
 * of those fields reruns setEstimateView, which resolves an area for the pickup with Geo2AreaUtil
 * and then requests a route estimate. Confirming shows a dialog fragment whose answer comes back
 * as an UpdateDialogEvent on EventBus, registered only between onStart and onStop, and leads to
 * the subclass's submit plus saveHistory. Subclasses supply cancel, confirmTask, submit and
 * getTaskInfo.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.maps.android.SphericalUtil;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.event.UpdateDialogEvent;
import org.welnedor.android.taxi.geo.Geo2Area;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FareEstimateUtil;
import org.welnedor.android.taxi.util.Geo2AreaUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

public abstract class BookingFragment extends BaseFragment {

    private static final String TAG = BookingFragment.class.getSimpleName();
    /**
     * Key for the taxiline value read from a re-booking task JSON in onCreate.
     */
    public static final String TAXILINE = "taxiline";
    /**
     * Key for the group name, read from the task's reservation_detail object.
     */
    public static final String GROUP_NAME = "groupName";
    protected TaxiApp mTaxiApp;
    protected String mNote;
    protected String mPickup_note;
    protected String mStartAddress;
    protected String mEndAddress;
    public Spinner mSpinnerSeats;
    public int mSeats;
    public int mTagSelection;
    /**
     * Coordinates start at 0, and the code reads missing ones in different ways: isCalculateDataOk
     * and getEndLocation test for -1, saveHistory treats an end of 0,0 as absent, and manual input
     * stores 0,0.
     */
    protected double mStartLatitude = 0;
    protected double mStartLongitude = 0;
    protected double mEndLatitude = 0;
    protected double mEndLongitude = 0;
    public String mTaxiline;
    public String mGroupName;
    /**
     * Holds one of the PICKER_METHOD_* strings, or whatever method string TaxiApp or the
     * re-booking task supplied.
     */
    public String mPickupMethod;
    /**
     * Destination picker method; isDestinationHasLocation compares it with PICKER_METHOD_MANUALLY,
     * so it must be non-null once an estimate is attempted.
     */
    public String mToMethod;
    /**
     * Either null, "taxi_pay" or "taxi_pay_first", matching pay method spinner positions 0, 1 and
     * 2 in setPayMethodView.
     */
    public String mTaxiPayMethod;
    public boolean isTaxiPay;

    /**
     * Request codes that tell onActivityResult whether an autocomplete result is for the pickup or
     * the destination.
     */
    private int REQUEST_PLACE_PICKER_START_ADDRESS = 101;
    private int REQUEST_PLACE_PICKER_END_ADDRESS = 102;

    private static final int MAP_DIMENSION = 256;
    protected AQuery aq;
    /**
     * Latest device location from PassengerLocationEvent; the place picker and the map-edit option
     * do nothing but request a location update while it is null.
     */
    private Location mLocation;
    public static final String PICKER_METHOD_GOOGLE_AUTOCOMPLETE = "google-autocomplete";
    public static final String PICKER_METHOD_FAVORITE = "favorite";
    public static final String PICKER_METHOD_HISTORY = "history";
    public static final String PICKER_METHOD_MAP_AUTO = "map-auto";
    public static final String PICKER_METHOD_MAP_EDIT = "map-edit";
    public static final String PICKER_METHOD_AIRPORT = "airport";
    public static final String PICKER_METHOD_MANUALLY = "manually";
    /**
     * Argument key whose value is a JSON string of an earlier task to book again.
     */
    public static final String RE_BOOKING_TASK = "re-booking_task";
    /**
     * Labels of the location dialog shown last; its click handler indexes into this array and
     * matches labels by string, not by position.
     */
    private String[] mBookingArray;
    /**
     * Flags passed to setAddress and to the activity's list and picker fragments to say which end
     * of the trip is being chosen.
     */
    public static final int START_ADDRESS = 1;
    public static final int END_ADDRESS = 2;
    /**
     * Tag key read by setTagOptionView and putTagOptions; null shows no tag options and adds none
     * to the request.
     */
    String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        // Stays null when the argument is absent or fails to parse, and then the saved last values
        // are used.
        JSONObject reBookingTask = null;
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(RE_BOOKING_TASK)) {
            String str = bundle.getString(RE_BOOKING_TASK);
            try {
                reBookingTask = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (reBookingTask == null) {
            // Restore path: a saved pickup wins; otherwise only the custom location's coordinates
            // are copied and the address stays null.
            Location pickUpLocation = mTaxiApp.getLastPickUpLocation();
            Location lastToLocation = mTaxiApp.getLastToLocation();
            Location customLocation = mTaxiApp.getCustomLocation();

            if (pickUpLocation != null) {
                setStartAddress(mTaxiApp.getLastPickUpAddress(),
                        pickUpLocation.getLatitude(), pickUpLocation.getLongitude(),
                        mTaxiApp.getLastPickUpMethod());
            } else if (customLocation != null) {
                mStartLatitude = customLocation.getLatitude();
                mStartLongitude = customLocation.getLongitude();
            }
            // Same choice for the destination, so with no saved destination both ends can share
            // the custom location's coordinates.
            if (lastToLocation != null) {
                setEndAddress(mTaxiApp.getLastToAddress(),
                        lastToLocation.getLatitude(), lastToLocation.getLongitude(),
                        mTaxiApp.getLastToMethod());
            } else if (customLocation != null) {
                mEndLatitude = customLocation.getLatitude();
                mEndLongitude = customLocation.getLongitude();
            }

            mPickup_note = mTaxiApp.getLastPickupNote();
            mNote = mTaxiApp.getLastNote();
            mSeats = mTaxiApp.getLastSeats();
            mTaxiPayMethod = mTaxiApp.getLastTaxiPayMethod();
        } else {
            // Re-booking path expects "pick_up" and "to" objects, each with "text", "method" and a
            // "loc" object holding "lat" and "lng".
            JSONObject start_address = reBookingTask.optJSONObject("pick_up");
            setStartAddress(start_address.optString("text"), start_address.optJSONObject("loc").optDouble("lat"), start_address.optJSONObject("loc").optDouble("lng"), start_address.optString("method"));
            JSONObject end_address = reBookingTask.optJSONObject("to");
            setEndAddress(end_address.optString("text"), end_address.optJSONObject("loc").optDouble("lat"), end_address.optJSONObject("loc").optDouble("lng"), end_address.optString("method"));
            // The pickup note comes from inside pick_up, while the general note sits at the task's
            // top level.
            mPickup_note = start_address.optString("note");
            mNote = reBookingTask.optString("note");
            mSeats = reBookingTask.optInt("seats");
            // The tag string is turned into a list position through TagUtil; chkTagOption later
            // reads TagUtil.TAGS at this position.
            mTagSelection = TagUtil.getTagPosition(getActivity(), reBookingTask.optString("tag"));
            isTaxiPay = reBookingTask.optBoolean("taxi_pay");
            // The null fallback leaves mTaxiline and mTaxiPayMethod null, not empty, when the keys
            // are absent, which setPayMethodView maps to position 0.
            mTaxiline = reBookingTask.optString(TAXILINE, null);
            if (reBookingTask.optJSONObject("reservation_detail") != null) {
                mGroupName = reBookingTask.optJSONObject("reservation_detail").optString(GROUP_NAME);
            }
            mTaxiPayMethod = reBookingTask.optString("payment_preference", null);
        }

        // Clears the estimate kept on TaxiApp, which getEstimateData returns, before any new
        // estimate is made.
        mTaxiApp.setEstimateData(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All aq.id lookups below search within this fragment view.
        aq = new AQuery(view);
        // The charging method group is optional in the layout; each change is stored on TaxiApp
        // right away.
        if (aq.id(R.id.radio_group_charging_methods).getView() != null) {
            ((RadioGroup) aq.id(R.id.radio_group_charging_methods).getView()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if (i == R.id.rbtn_meter_quoter_price) {
                        mTaxiApp.setLastAcceptChargingMethod("meter_quoter_price");
                    } else if (i == R.id.rbtn_meter) {
                        mTaxiApp.setLastAcceptChargingMethod("meter");
                    }
                }
            });
        }
        // Any saved value other than "meter" checks the quoted-price option; putChargingMethod
        // later reads this radio button.
        if (mTaxiApp.getLastAcceptChargingMethod().equals("meter")) {
            aq.id(R.id.rbtn_meter).checked(true);
        } else {
            aq.id(R.id.rbtn_meter_quoter_price).checked(true);
        }

        // mStatus stays -1 until checkServerStatus gets a reply, so a view re-created on the same
        // fragment instance does not ask again.
        if (mStatus == -1) {
            checkServerStatus();
        }

        // AQuery binds these clicks by method name, so renaming cancel, confirmTask,
        // startLocationChooser or endLocationChooser breaks the binding silently.
        aq.id(R.id.cancel).clicked(this, "cancel");
        aq.id(R.id.submit).clicked(this, "confirmTask");
        aq.id(R.id.startMap).clicked(this, "startLocationChooser");
        aq.id(R.id.endMap).clicked(this, "endLocationChooser");
        if (!TextUtils.isEmpty(mNote)) {
            aq.id(R.id.note).text(mNote);
        }
        // The seats spinner is optional; without it getSeatCount returns 4.
        mSpinnerSeats = view.findViewById(R.id.spinner_seats);
        if (mSpinnerSeats != null) {
            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.booking_seats_item)) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return super.getDropDownView(position, convertView, parent);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The closed spinner inflates spinner_header for every call and shows only the
                    // item text in its title view.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.spinner_header, parent, false);
                    TextView tv = (TextView) view.findViewById(R.id.title);
                    tv.setText(getItem(position));
                    return view;
                }
            };
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerSeats.setAdapter(mAdapter);
            // Positions are seat counts minus 4: a saved mSeats of 6 selects position 2, and
            // getSeatCount adds the 4 back. The selection is applied only while the spinner still
            // sits at position 0.
            int selection = mSeats - 4;
            if (mSpinnerSeats.getSelectedItemPosition() == 0) {
                mSpinnerSeats.setSelection(selection, false);
            }
        }

        // The pay method spinner is optional in the layout.
        if (aq.id(R.id.spinner_pay_method).isExist()) {
            setPayMethodView();
        }

        //設定起訖點監聽事件
        aq.id(R.id.start).getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setEstimateView();
            }
        });

        // The destination field reruns the estimate the same way.
        aq.id(R.id.end).getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setEstimateView();
            }
        });
        // The estimate detail link passes estimateObj, as last built, to the fare estimate screen.
        aq.id(R.id.text_estimate_detail).clicked(this, "openFareEstimateFragment");
        // Hidden at first; isDestinationHasLocation shows it for a manually typed destination.
        aq.id(R.id.text_can_not_estimate).gone();
    }

    private void setPayMethodView() {
        String[] methods = getResources().getStringArray(R.array.menu_pay_method);
        // Indexed in step with methods, so both arrays must have the same length and order.
        final String[] methodsInfo = getResources().getStringArray(R.array.menu_pay_method_info);
        float px_12 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getActivity().getResources().getDisplayMetrics());
        ArrayAdapter<String> mPayMethodAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, methods) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Each dropdown row inflates item_payment_method anew, with the name, its info
                // line and the select icon hidden.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_payment_method, parent, false);
                AQuery aq = new AQuery(convertView);
                aq.id(R.id.text_name).text(getItem(position));
                aq.id(R.id.text_info).text(methodsInfo[position]);
                aq.id(R.id.img_select).gone();

                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.spinner_header, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.title);
                tv.setText(getItem(position));
                return view;
            }
        };
        mPayMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aq.id(R.id.spinner_pay_method).getSpinner().setAdapter(mPayMethodAdapter);
        // Restores the selection: null or empty goes to 0, "taxi_pay" to 1 and "taxi_pay_first" to
        // 2; any other value leaves the spinner where it is.
        if (mTaxiPayMethod == null || mTaxiPayMethod.isEmpty()) {
            aq.id(R.id.spinner_pay_method).getSpinner().setSelection(0);
        } else {
            if (mTaxiPayMethod.equals("taxi_pay")) {
                aq.id(R.id.spinner_pay_method).getSpinner().setSelection(1);
            } else if (mTaxiPayMethod.equals("taxi_pay_first")) {
                aq.id(R.id.spinner_pay_method).getSpinner().setSelection(2);
            }
        }
        aq.id(R.id.spinner_pay_method).getSpinner()
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // Reverse of the restore mapping; position 0 stores null, which
                        // setLastBookingData then saves as the preference.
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
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
    }

    /**
     * 設定預估車資UI
     */
    public void setEstimateView() {
        // isCalculateDataOk runs first and short-circuits, so the manual-destination hint is only
        // updated once both addresses are filled in.
        if (isCalculateDataOk() && isDestinationHasLocation()) {
            // The area lookup is asynchronous: onStart shows the estimate block in progress state,
            // and onFinish decides which area the route estimate is priced for.
            Geo2AreaUtil geo2AreaUtil = new Geo2AreaUtil(getActivity(), new Geo2AreaUtil.Geo2AreaCallback() {
                @Override
                public void onStart() {
                    aq.id(R.id.layout_estimate).visible();
                    showEstimateProgressView();
                }

                @Override
                public void onFinish(Geo2Area geo2Area) {
                    // The area is taken from the pickup coordinates only; a null Geo2Area or an
                    // unknown point gives null.
                    String area = geo2Area == null ? null : geo2Area.getArea(mStartLatitude, mStartLongitude);
                    if (area != null) {
                        estimateArea = area;
                        getRouteEstimate();
                    } else {
                        // 找不到地區時，沿用先前選定的地區
                        if (estimateArea != null) {
                            getRouteEstimate();
                        } else {
                            // With no resolved area and none chosen before, the no-area view
                            // offers the city menu; picking a city there sets estimateArea and
                            // requests the route.
                            showEstimateAreaErrorView();
                        }
                    }
                }
            });
            geo2AreaUtil.execute();


        } else {
            // Resets estimateObj to an empty object and not to null, so the detail link still
            // passes an object, and clears TaxiApp's copy.
            aq.id(R.id.layout_estimate).gone();
            estimateObj = new JSONObject();
            mTaxiApp.setEstimateData(null);
        }
    }

    /**
     * Area name used to price the estimate, set from Geo2Area or the city menu; setStartAddress
     * clears it, so a new pickup resolves its area again.
     */
    private String estimateArea;
    /**
     * Route estimate response with "pickUpTime" and "estimateArea" added; null until the first
     * estimate attempt.
     */
    private JSONObject estimateObj;

    /**
     * Assumes the host is a PassengerActivity.
     */
    public void openFareEstimateFragment() {
        ((PassengerActivity) getActivity()).startFareEstimateFragment(estimateObj);
    }

    /**
     * 取得路徑預測資訊
     */
    private void getRouteEstimate() {
        // Shown again here because the city menu calls this method directly, without the Geo2Area
        // onStart step.
        showEstimateProgressView();
        String url = API.routesEstimate(mStartLatitude, mStartLongitude, mEndLatitude, mEndLongitude);
        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject resultObj, AjaxStatus status) {
                // The pickup time comes from the subclass's getTaskInfo, which must contain a
                // "pick_up" object.
                long pickUpTime = getTaskInfo().optJSONObject("pick_up").optLong("time");
                FareEstimateUtil fareEstimateUtil = new FareEstimateUtil(getActivity(), aq, pickUpTime, resultObj, estimateArea);
                fareEstimateUtil.setEstimateView();
                showEstimateResultView();
                try {
                    // JSONObject.put returns the object it was called on, so estimateObj is the
                    // response itself with two keys added.
                    estimateObj = resultObj.put("pickUpTime", pickUpTime);
                    estimateObj.put("estimateArea", estimateArea);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiError(JSONObject result) {
                // A ZERO_RESULTS API error means no route was found and shows the error view
                // without retry; other API errors go to the default ApiCallbackV4 handling.
                if (result.optJSONObject("error") != null && result.optJSONObject("error").optString("code").equals("ZERO_RESULTS")) {
                    showEstimateErrorView();
                } else {
                    super.onApiError(result);
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // Transport failures show the retry link, which reruns the whole area lookup as
                // well as the route.
                showEstimateNetWorkErrorView();
            }
        });
    }

    /**
     * 顯示預估車資計算中UI
     */
    private void showEstimateProgressView() {
        // The four estimate layouts are exclusive: each show* method leaves exactly one of them
        // visible.
        aq.id(R.id.layout_estimate_progress).visible();
        aq.id(R.id.layout_estimate_result).gone();
        aq.id(R.id.layout_estimate_error).gone();
        aq.id(R.id.layout_estimate_no_area).gone();
    }

    public void showEstimateResultView() {
        aq.id(R.id.layout_estimate_progress).gone();
        aq.id(R.id.layout_estimate_result).visible();
        aq.id(R.id.layout_estimate_error).gone();
        aq.id(R.id.layout_estimate_no_area).gone();
    }

    /**
     * 顯示預估車資系統性錯誤訊息
     */
    private void showEstimateErrorView() {
        aq.id(R.id.layout_estimate_progress).gone();
        aq.id(R.id.layout_estimate_result).gone();
        aq.id(R.id.layout_estimate_no_area).gone();
        aq.id(R.id.layout_estimate_error).visible();
        // No retry link here, since asking again for a route that has no results would not change
        // the outcome.
        aq.id(R.id.text_estimate_error_msg).text(R.string.estimate_route_error_msg);
        aq.id(R.id.text_estimate_retry).gone();
    }

    /**
     * 顯示網路錯誤訊息
     */
    private void showEstimateNetWorkErrorView() {
        aq.id(R.id.layout_estimate_progress).gone();
        aq.id(R.id.layout_estimate_result).gone();
        aq.id(R.id.layout_estimate_no_area).gone();
        aq.id(R.id.layout_estimate_error).visible();
        aq.id(R.id.text_estimate_error_msg).text(R.string.estimated_fare_error);
        // The retry link is bound by name to setEstimateView, so it goes back through the area
        // lookup first.
        aq.id(R.id.text_estimate_retry).text(R.string.retry_estimate).clicked(this, "setEstimateView").visible();
    }

    /**
     * 顯示非服務地區訊息
     */
    private void showEstimateAreaErrorView() {
        aq.id(R.id.layout_estimate_progress).gone();
        aq.id(R.id.layout_estimate_result).gone();
        aq.id(R.id.layout_estimate_error).gone();
        aq.id(R.id.layout_estimate_no_area).visible();
        // The select link is bound by name to showAreaMenu.
        aq.id(R.id.text_estimate_area_select).text(R.string.estimate_area_select).clicked(this, "showAreaMenu").visible();
    }

    public void showAreaMenu() {
        // City names are used as area strings for FareEstimateUtil without conversion, so this
        // array must hold the names the estimate code expects.
        final String[] city = getResources().getStringArray(R.array.city_name);
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, city);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_estimate_area_select)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        estimateArea = city[i];
                        getRouteEstimate();
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * 確認預估車資計算資料是否齊全
     */
    public boolean isCalculateDataOk() {
        // Coordinates count as missing only when both equal -1, and the text fields must not be
        // empty: a pickup at 0,0 with text passes, while an empty pickup field fails whatever the
        // coordinates are.
        if ((mStartLatitude == -1 && mStartLongitude == -1) || TextUtils.isEmpty(aq.id(R.id.start).getText().toString())) {
            return false;
        }
        return (mEndLatitude != -1 || mEndLongitude != -1) && !TextUtils.isEmpty(aq.id(R.id.end).getText().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause lets a later booking screen restore the form through onCreate.
        setLastBookingData();
    }

    private void setLastBookingData() {
        // Notes and seats are read from the views, not from the fields, so unsaved edits are kept.
        mNote = aq.id(R.id.note).getText().toString();
        mTaxiApp.setLastNote(mNote);
        mSeats = getSeatCount();
        mTaxiApp.setLastSeats(mSeats);
        mPickup_note = aq.id(R.id.pickup_note).getText().toString();
        mTaxiApp.setLastPickupNote(mPickup_note);
        mTaxiApp.setLastTaxiPayMethod(mTaxiPayMethod);

        // A location is kept only when it has address text; otherwise it is cleared, and onCreate
        // then falls back to the custom location.
        if (mStartAddress != null && !mStartAddress.isEmpty()) {
            Location loc = new Location("lastLocation");
            loc.setLatitude(mStartLatitude);
            loc.setLongitude(mStartLongitude);
            mTaxiApp.setLastPickUpLocation(loc, mStartAddress, mPickupMethod);
        } else {
            mTaxiApp.clearLastPickUpLocation();
        }

        if (mEndAddress != null && !mEndAddress.isEmpty()) {
            Location loc = new Location("lastLocation");
            loc.setLatitude(mEndLatitude);
            loc.setLongitude(mEndLongitude);
            mTaxiApp.setLastToLocation(loc, mEndAddress, mToMethod);
        } else {
            mTaxiApp.clearLastToLocation();
        }
        mTaxiApp.updateSessionTime();
        mTaxiApp.setLastTaxiPayMethod(mTaxiPayMethod);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting this text fires the text watchers, so each resume reruns the estimate.
        aq.id(R.id.start).text(mStartAddress);
        aq.id(R.id.end).text(mEndAddress);
        if (!TextUtils.isEmpty(mPickup_note)) {
            aq.id(R.id.pickup_note).text(mPickup_note);
        }
    }

    /**
     * Type of the confirm dialog now open; only an UpdateDialogEvent of the same type is acted on,
     * and it is reset to "" once handled.
     */
    private String type;

    /**
     * Removes any fragment tagged "dialog" in the same transaction, so only one confirm dialog is
     * shown; the task JSON and the type go to it as strings.
     */
    public void confirmTask(String type, final JSONObject task) {
        this.type = type;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        Bundle bundle = new Bundle();
        bundle.putString("task", task.toString());
        bundle.putString("type", type);
        ConfirmTaskDialogFragment cancelMessageDialogFragment = ConfirmTaskDialogFragment.newInstance(bundle);

        cancelMessageDialogFragment.show(ft, "dialog");

    }

    public void onEventMainThread(UpdateDialogEvent event) {
        Timber.d("onEvent %s", event);
        // Both acceptance and a matching type are needed, so a cancelled dialog or another
        // dialog's event does nothing; clearing type afterwards stops the same event from
        // submitting twice.
        if (event.isAccept() && event.getType().equals(type)) {
            if (needShowBookingHint()) {
                showBookingFirstTimeHintDialog(type);
            } else {
                submit();
                saveHistory();
            }
            type = "";

        }
    }

    private boolean needShowBookingHint() {
        // The hint is shown until the user confirms it once, and never for TaskUtil.TASK_SPECIFY
        // bookings.
        return getActivity().getSharedPreferences("pref_booking", Context.MODE_PRIVATE).getBoolean("isBookingFirstTime", true) &&
                !type.equals(TaskUtil.TASK_SPECIFY);
    }

    private void showBookingFirstTimeHintDialog(String type) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MessageDialog);
        dialog.setContentView(R.layout.booking_first_hint);

        // The dialog is sized from dimension resources rather than wrapping its content.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_large);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_large);

        dialog.getWindow().setLayout(width, height);

        TextView btnSubmit = (TextView) dialog.findViewById(R.id.btn_submit);
        // Only this button submits; leaving the dialog any other way skips submit and saveHistory,
        // and leaves the first-time flag set.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes the flag at once, before the submit that follows.
                getActivity().getSharedPreferences("pref_booking", Context.MODE_PRIVATE)
                        .edit().putBoolean("isBookingFirstTime", false).commit();
                dialog.dismiss();
                submit();
                saveHistory();
            }
        });
        dialog.show();

    }

    public abstract void cancel();

    public abstract void confirmTask();

    public abstract void submit();

    abstract JSONObject getTaskInfo();

    /**
     * Prepends the new pickup and destination to a JSON history list in the "history" preferences,
     * capped at 10 entries.
     */
    public void saveHistory() {
        try {
            String note = aq.id(R.id.pickup_note).getText().toString();

            // putOpt skips a null note; the pickup record takes the pickup note field, and the
            // destination record's note is always "".
            JSONObject jsonObjStart = new JSONObject()
                    .putOpt("note", note)
                    .put("lat", mStartLatitude)
                    .put("lng", mStartLongitude)
                    .put("addr", aq.id(R.id.start).getText().toString().trim());

            JSONObject jsonObjEnd = new JSONObject()
                    .put("note", "")
                    .put("lat", mEndLatitude)
                    .put("lng", mEndLongitude)
                    .put("addr", aq.id(R.id.end).getText().toString().trim());

            SharedPreferences pref = getActivity().getSharedPreferences("history", Context.MODE_PRIVATE);

            //取得上一次的資料
            String lastHistory = pref.getString("data", null);
            JSONArray storageHistory = new JSONArray();

            if (lastHistory != null) {
                // Stored data that does not parse throws JSONException, which is caught below, and
                // nothing is saved.
                storageHistory = new JSONArray(lastHistory);
            }

            //最多儲存10筆
            int storeCount = 10;
            JSONArray newHistory = new JSONArray();

            //不重複才加入
            if (!isDuplicate(storageHistory, jsonObjStart)) {
                // A pickup that matches an earlier entry in coordinates and note is not added
                // again.
                newHistory.put(jsonObjStart);
            }

            //有終點座標且不重複才加入
            if ((mEndLatitude != 0 || mEndLongitude != 0) && !isDuplicate(storageHistory, jsonObjEnd)) {
                // A destination at 0,0, as set by manual input, is never added.
                newHistory.put(jsonObjEnd);
            }

            // Slots left for old entries; for example 2 new entries with 9 stored keep the first 8
            // old ones, for 10 in all.
            int storeLastCount = storeCount - newHistory.length();

            //舊紀錄不足剩餘筆數時，只取現有的筆數
            if (storeLastCount > storageHistory.length()) {
                // With fewer stored entries than free slots, all of them are kept; 2 new entries
                // with 3 stored gives 5.
                storeLastCount = storageHistory.length();
            }

            //加入舊的紀錄
            for (int i = 0; i < storeLastCount; i++) {
                // Old entries are kept from the front, so new ones come first and the oldest
                // beyond the cap drop off.
                newHistory.put(storageHistory.optJSONObject(i));
            }

            // commit writes the list at once rather than in the background.
            pref.edit().putString("data", newHistory.toString()).commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 比對原本紀錄是否有重複
     *
     * @param storageHistory
     * @param jsonObjStart
     * @return true 有重複
     */
    private boolean isDuplicate(JSONArray storageHistory, JSONObject jsonObjStart) {
        // Entries match on exact lat, lng and note equality; the address is not compared, so the
        // same point with a different note is stored as a separate entry.
        for (int i = 0; i < storageHistory.length(); i++) {
            JSONObject obj = storageHistory.optJSONObject(i);
            if (obj.optDouble("lat") == jsonObjStart.optDouble("lat") &&
                    obj.optDouble("lng") == jsonObjStart.optDouble("lng") &&
                    obj.optString("note").equals(jsonObjStart.optString("note"))) {
                return true;
            }
        }
        return false;
    }

    private void showPickUpLocationDialog(final double latitude, final double longitude, final String address) {
        // Options are found by comparing each label with string resources, so the array's order
        // does not matter but its texts must match those resources.
        mBookingArray = getResources().getStringArray(R.array.booking_location_item);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, mBookingArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.booking_location_dialog_title)
                .setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        String selectedRadioBtn = mBookingArray[i];
                        if (selectedRadioBtn.equals(getString(R.string.pick_from_map_and_edit))) {
                            // Map editing needs the current location; without it this only asks
                            // the activity for a location update and the user has to choose again.
                            if (mLocation == null) {
                                ((MainActivity) getActivity()).requestLocationUpdate();
                            } else {
                                ((BaseActivity) getActivity()).startBookingLocationPickerAreaFragment(latitude, longitude, address, START_ADDRESS);
                            }
                        } else if (selectedRadioBtn.equals(getString(R.string.fav_address))) {
                            ((PassengerActivity) getActivity()).startFavLocationListFragment(START_ADDRESS);
                        } else if (selectedRadioBtn.equals(getString(R.string.pick_from_history))) {
                            ((PassengerActivity) getActivity()).startHistoryListFragment(START_ADDRESS);
                        } else if (selectedRadioBtn.equals(getString(R.string.search_address_and_landmark))) {
                            // Opens Places autocomplete with the pickup request code.
                            showPlacePicker(REQUEST_PLACE_PICKER_START_ADDRESS);
                        }

                        // The list dialog closes after any choice, matched or not.
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    private void showToLocationDialog(final double latitude, final double longitude, final String address) {
        // The destination list uses a different array, which offers manual input and has no map
        // option.
        mBookingArray = getResources().getStringArray(R.array.manual_booking_location_item);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, mBookingArray);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.booking_location_dialog_title)
                .setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        String selectedRadioBtn = mBookingArray[i];
                        if (selectedRadioBtn.equals(getString(R.string.fav_address))) {
                            ((PassengerActivity) getActivity()).startFavLocationListFragment(END_ADDRESS);
                        } else if (selectedRadioBtn.equals(getString(R.string.pick_from_history))) {
                            ((PassengerActivity) getActivity()).startHistoryListFragment(END_ADDRESS);
                        } else if (selectedRadioBtn.equals(getString(R.string.manual_input_address))) {
                            // Manual input stores the destination without coordinates.
                            showManualInputAddressDialog(END_ADDRESS);
                        } else if (selectedRadioBtn.equals(getString(R.string.search_address_and_landmark))) {
                            // Opens Places autocomplete with the destination request code.
                            showPlacePicker(REQUEST_PLACE_PICKER_END_ADDRESS);
                        }

                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    private void showManualInputAddressDialog(final int isStartOrEnd) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_input_address, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_input);
        // mEndAddress is refreshed from the end field before the dialog opens; the field is
        // prefilled only when that text is non-empty.
        mEndAddress = aq.id(R.id.end).getText().toString().trim();
        if (isStartOrEnd == START_ADDRESS && !mEndAddress.isEmpty()) {
            editText.setText(mStartAddress);
        } else if (isStartOrEnd == END_ADDRESS && !mEndAddress.isEmpty()) {
            editText.setText(mEndAddress);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.manual_input_address)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString().trim();
                        // Empty input only shows a toast; the AlertDialog still closes on the
                        // positive button, so the user has to open it again.
                        if (input.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.detail_address_input_hint, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored at 0,0 with the "manually" method, which makes
                        // isDestinationHasLocation false and hides the fare estimate.
                        setAddress(isStartOrEnd, input, 0, 0, PICKER_METHOD_MANUALLY);
                        // Setting the field fires the text watcher and so reruns the estimate
                        // check.
                        aq.id(R.id.end).text(input);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();

        // Focuses the input and forces the soft keyboard open.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Java evaluates arguments left to right, so each returnFirst receives the old end value
     * before the assignment in its second argument copies the start into the end. With start A and
     * end B, the end becomes A and setStartAddress is given B, which also clears estimateArea.
     */
    void swapStartEndLocation() {
        // returnFirst 先取得舊的終點值，再把起點值寫入終點
        setStartAddress(returnFirst(mEndAddress, mEndAddress = mStartAddress),
                returnFirst(mEndLatitude, mEndLatitude = mStartLatitude),
                returnFirst(mEndLongitude, mEndLongitude = mStartLongitude),
                returnFirst(mToMethod, mToMethod = mPickupMethod));
        // Writing both fields fires the text watchers, which rerun the estimate for the swapped
        // trip.
        aq.id(R.id.start).text(mStartAddress);
        aq.id(R.id.end).text(mEndAddress);
    }

    public boolean canLocationBeSwapped() {
        // Only null blocks a swap; empty addresses may still be swapped.
        return mStartAddress != null && mEndAddress != null;
    }

    /**
     * Bound by name to the startMap click in onViewCreated.
     */
    public void startLocationChooser() {
        showPickUpLocationDialog(mStartLatitude, mStartLongitude, mStartAddress);
    }

    /**
     * Bound by name to the endMap click in onViewCreated.
     */
    public void endLocationChooser() {
        showToLocationDialog(mEndLatitude, mEndLongitude, mEndAddress);
    }

    public void setAddress(int addr_flag, String address, double latitude, double longitude, String method) {
        // Any flag other than START_ADDRESS or END_ADDRESS is ignored.
        switch (addr_flag) {
            case START_ADDRESS:
                setStartAddress(address, latitude, longitude, method);
                break;
            case END_ADDRESS:
                setEndAddress(address, latitude, longitude, method);
                break;
        }
    }

    public void setAddress(int addr_flag, String address, double latitude, double longitude, String note, String method) {
        switch (addr_flag) {
            case START_ADDRESS:
                setStartAddress(address, latitude, longitude, note, method);
                break;

            // The note applies to the pickup only; a destination ignores it.
            case END_ADDRESS:
                setEndAddress(address, latitude, longitude, method);
                break;
        }
    }

    public void setStartAddress(String address, double latitude, double longitude, String method) {
        mStartAddress = address;
        mStartLatitude = latitude;
        mStartLongitude = longitude;
        mPickupMethod = method;
        // The area was resolved for the old pickup, so it is dropped to make the next estimate
        // resolve it again; the text fields are not touched here.
        estimateArea = null;
    }

    public void setStartAddress(String address, double latitude, double longitude, String note, String method) {
        setStartAddress(address, latitude, longitude, method);
        mPickup_note = note;
        estimateArea = null;
    }

    /**
     * estimateArea is kept, because the area depends only on the pickup coordinates.
     */
    public void setEndAddress(String address, double latitude, double longitude, String method) {
        mEndAddress = address;
        mEndLatitude = latitude;
        mEndLongitude = longitude;
        mToMethod = method;
    }

    @SuppressWarnings("deprecation")
    private String getMapUrl(double latitude, double longitude, int width, int height) {
        // Builds a static map request centred on the point at zoom 16, with a marker on the same
        // point.
        String latlng = latitude + "," + longitude;
        return "http://maps.googleapis.com/maps/api/staticmap?" +
                "&zoom=16" +
                "&size=" + width + "x" + height +
                "&maptype=roadmap&sensor=true" +
                "&center=" + latlng +
                "&markers=color:black|" + latlng;
    }

    protected JSONObject getEndLocation() {
        // Returns null if either coordinate is -1; the text is read from the end field, not from
        // mEndAddress.
        if (mEndLatitude != -1 && mEndLongitude != -1) {
            JSONObject endLoc = null;
            try {
                endLoc = new JSONObject()
                        .put("text", aq.id(R.id.end).getText().toString().trim())
                        .put("method", mToMethod).put("loc", new JSONObject()
                                .put("lat", mEndLatitude)
                                .put("lng", mEndLongitude)
                        );
            } catch (JSONException e) {
                // On a JSONException the stack trace is printed and null is returned.
                e.printStackTrace();
            }
            return endLoc;
        }
        return null;
    }

    public Float getExtraTips() {
        // Returns null for empty text; text that is not a number makes Float.parseFloat throw
        // NumberFormatException to the caller.
        String extra = aq.id(R.id.extra).getText().toString().trim();
        if (TextUtils.isEmpty(extra)) {
            return null;
        } else {
            return Float.parseFloat(extra);
        }
    }

    /**
     * Returns the raw trimmed text without parsing it.
     */
    public String getExtra() {
        String extra = aq.id(R.id.extra).getText().toString().trim();
        return extra;
    }

    public int getSeatCount() {
        if (mSpinnerSeats != null) {
            // Position plus 4: position 2 gives 6 seats.
            return mSpinnerSeats.getSelectedItemPosition() + 4;
        }
        return 4;
    }

    private void showPlacePicker(int requestCode) {
        // The search box is biased around the current location, so with none it asks for an update
        // and returns.
        if (mLocation == null) {
            ((MainActivity) getActivity()).requestLocationUpdate();
            return;
        }
        // Places is set up only once for the app process.
        if (!Places.isInitialized()) {
            Places.initialize(getActivity(), getString(R.string.google_api_key));
            Places.createClient(getActivity());
        }
        // startAutocompleteConfirmFragment needs the types, name, address and coordinates fields
        // requested here.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.TYPES, Place.Field.LAT_LNG);
        Intent intent;
        if (requestCode == REQUEST_PLACE_PICKER_START_ADDRESS) {
            // Pickup search is biased to a box around the device of about 150 m, and destination
            // search to about 5000 m.
            intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, placeFields)
                    .setLocationBias(getRectangularBounds(150))
                    .setHint(getString(R.string.picker_search_start))
                    .build(getActivity());
        } else {
            intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, placeFields)
                    .setLocationBias(getRectangularBounds(5000))
                    .setHint(getString(R.string.picker_search_end))
                    .build(getActivity());
        }
        // The result comes back in onActivityResult with the same request code.
        startActivityForResult(intent, requestCode);
    }

    private RectangularBounds getRectangularBounds(double distance) {
        LatLng cLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        Timber.d("location: %s", cLatLng);
        // Corners lie distance metres away at headings 45 and 225, so the box reaches about 0.71 ×
        // distance north, south, east and west: about 106 m each way for 150.
        LatLng northEast = SphericalUtil.computeOffset(cLatLng, distance, 45);
        LatLng southWest = SphericalUtil.computeOffset(cLatLng, distance, 225);
        return RectangularBounds.newInstance(new LatLngBounds(southWest, northEast));
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only a successful result with a known request code is handled here; cancels and other
        // codes go to the superclass.
        if (requestCode == REQUEST_PLACE_PICKER_START_ADDRESS &&
                resultCode == Activity.RESULT_OK) {
            startAutocompleteConfirmFragment(START_ADDRESS, data);
            // Each successful place pick also sends an analytics event that names which end was
            // chosen.
            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Google Place API")
                    .setAction("Booking Pickup")
                    .setLabel("Places Details")
                    .build());
        } else if (requestCode == REQUEST_PLACE_PICKER_END_ADDRESS &&
                resultCode == Activity.RESULT_OK) {
            startAutocompleteConfirmFragment(END_ADDRESS, data);
            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Google Place API")
                    .setAction("Booking End")
                    .setLabel("Places Details")
                    .build());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 從google places 回傳的結果，開啟起訖點確認畫面
     */
    private void startAutocompleteConfirmFragment(int type, Intent data) {
        String name;
        String address ;
        // A point of interest is shown as its name with the address below; a plain address becomes
        // the name, with an empty address.
        Place place = Autocomplete.getPlaceFromIntent(data);
        if (place.getTypes().contains(Place.Type.POINT_OF_INTEREST)) {
            name = place.getName();
            address = place.getAddress();
        } else {
            // 地址
            name = place.getAddress();
            address = "";
        }

        LatLng latLng = place.getLatLng();
        double lat = latLng.latitude;
        double lon = latLng.longitude;
        ((MainActivity) getActivity()).startAutocompleteConfirmFragment(type, name, address, lat, lon, 18, false, false);
    }

    /**
     * Shows the chosen place on a fixed map preview; OK sets the address and the negative button
     * opens the picker again for the same end.
     */
    private void showConfirmAddressDialog(final int type, Intent data) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_address_confirm, null);
        AQuery aq = new AQuery(view);
        final Place place = Autocomplete.getPlaceFromIntent(data);
        if (place.getTypes().contains(Place.Type.POINT_OF_INTEREST)) {
            aq.id(R.id.text_name).text(place.getName());
        } else {
            aq.id(R.id.text_name).gone();
        }

        aq.id(R.id.text_address).text(place.getAddress());

        Dialog dialog = builder.setTitle(R.string.picker_place_confirm)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (type == START_ADDRESS) {
                            setStartAddress(place);
                        } else {
                            setEndAddress(place);
                        }
                    }
                })
                .setNegativeButton(R.string.picker_place_confirm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (type == START_ADDRESS) {
                            showPlacePicker(REQUEST_PLACE_PICKER_START_ADDRESS);
                        } else {
                            showPlacePicker(REQUEST_PLACE_PICKER_END_ADDRESS);
                        }
                    }
                }).create();

        final LatLng latLng = place.getLatLng();

        // A MapView inside a dialog does not follow the fragment's lifecycle, so onCreate and
        // onResume are called on it here before getMapAsync.
        MapView mapView = (MapView) aq.id(R.id.map).getView();
        mapView.setVisibility(View.VISIBLE);

        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        MapsInitializer.initialize(getActivity());

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.d(TAG, "onMapReady");
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                UiSettings mapUI = googleMap.getUiSettings();
                // All gestures are switched off so the preview stays fixed on the place.
                if (mapUI != null) {
                    mapUI.setZoomGesturesEnabled(false);
                    mapUI.setTiltGesturesEnabled(false);
                    mapUI.setScrollGesturesEnabled(false);
                    mapUI.setCompassEnabled(false);
                    mapUI.setRotateGesturesEnabled(false);
                }
                // Zoom 18 with the passenger pin on the place.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                googleMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_passanger_location)));
            }
        });
        dialog.show();
    }

    /**
     * setAddress stores the combined label, then the field update fires the estimate.
     */
    private void setStartAddress(Place place) {
        LatLng latLng = place.getLatLng();
        setAddress(START_ADDRESS, getPlace(place), latLng.latitude, latLng.longitude, PICKER_METHOD_GOOGLE_AUTOCOMPLETE);
        aq.id(R.id.start).text(mStartAddress);
    }

    private void setEndAddress(Place place) {
        LatLng latLng = place.getLatLng();
        setAddress(END_ADDRESS, getPlace(place), latLng.latitude, latLng.longitude, PICKER_METHOD_GOOGLE_AUTOCOMPLETE);
        aq.id(R.id.end).text(mEndAddress);
    }

    /**
     * A point of interest becomes "name，address" joined with a full-width comma; any other place
     * gives only its address.
     */
    private String getPlace(Place place) {
        Timber.d("place.getTypes: %s", place.getTypes());
        String address;
        if (place.getTypes().contains(Place.Type.POINT_OF_INTEREST)) {
            address = place.getName() + "，" + place.getAddress();
        } else {
            address = place.getAddress();
        }
        return address;
    }

    public boolean isDestinationHasLocation() {
        // Also sets the visibility of the can-not-estimate hint: shown for a typed destination
        // without coordinates, hidden for any other method.
        if (mToMethod.equals(PICKER_METHOD_MANUALLY)) {
            aq.id(R.id.text_can_not_estimate).visible();
            return false;
        } else {
            aq.id(R.id.text_can_not_estimate).gone();
            return true;
        }
    }

    /**
     * Returns the estimate held on TaxiApp, which onCreate and a reset setEstimateView set to
     * null; it is not estimateObj.
     */
    public JSONObject getEstimateData() {
        return mTaxiApp.getEstimateData();
    }

    public void setTagOptionView() {
        // Both option layouts are hidden first, so at most one is visible for the current tag.
        aq.id(R.id.layout_pet_option).gone();
        aq.id(R.id.layout_baby_seat_option).gone();
        if (tag == null) {
            return;
        }

        if (tag.equals("pet-friendly")) {
            aq.id(R.id.layout_pet_option).visible();
        } else if (tag.equals("baby-seat")) {
            aq.id(R.id.layout_baby_seat_option).visible();
            String[] methods = getResources().getStringArray(R.array.menu_baby_seat_name);
            float px_12 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getActivity().getResources().getDisplayMetrics());
            // Baby seat choices use item_baby_seat rows in the dropdown and spinner_header for the
            // closed spinner.
            ArrayAdapter<String> mPayMethodAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, methods) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_baby_seat, parent, false);
                    AQuery aq = new AQuery(convertView);
                    aq.id(R.id.text_name).text(getItem(position));

                    return convertView;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.spinner_header, parent, false);
                    TextView tv = (TextView) view.findViewById(R.id.title);
                    tv.setText(getItem(position));
                    return view;
                }
            };
            mPayMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            aq.id(R.id.spinner_baby_seat_option).getSpinner().setAdapter(mPayMethodAdapter);

        }
    }

    public JSONObject putChargingMethod(JSONObject params) {
        // Only the quoted-price option adds the two true flags; meter adds nothing. The same
        // params object is changed and returned.
        if (aq.id(R.id.rbtn_meter_quoter_price).isChecked()) {
            try {
                params.put("driver_propose", true);
                params.put("accept_propose_extra", true);
            } catch (JSONException e) {
                // A JSONException is rethrown unchecked rather than printed.
                throw new RuntimeException(e);
            }
        }
        return params;
    }

    /**
     * 各標籤選項
     */
    JSONObject putTagOptions(JSONObject params) {

        // Adds pet_option or baby_seat_option2 to the request according to tag, and nothing when
        // tag is null or another value.
        try {
            if (tag != null) {
                if (tag.equals("pet-friendly")) {
                    params.put("pet_option", getPetOption());
                } else if (tag.equals("baby-seat")) {
                    params.put("baby_seat_option2", getBabySeatOption());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public JSONObject getPetOption() {
        JSONObject petOption = new JSONObject();
        try {
            //Pet Type
            RadioGroup radioGroup = (RadioGroup) aq.id(R.id.rgroup_type).getView();
            // The checked button's view tag is used as the value; an unchecked group leaves its
            // key out, which chkTagOption then reports.
            if (radioGroup.getCheckedRadioButtonId() != -1) {
                // findViewById searches the whole activity for the checked button.
                petOption.put("type", getActivity().findViewById(radioGroup.getCheckedRadioButtonId()).getTag());
            }

            //Pet size
            radioGroup = (RadioGroup) aq.id(R.id.rgroup_size).getView();
            if (radioGroup.getCheckedRadioButtonId() != -1) {
                petOption.put("size", getActivity().findViewById(radioGroup.getCheckedRadioButtonId()).getTag());
            }

            //in a cage
            radioGroup = (RadioGroup) aq.id(R.id.rgroup_in_a_cage).getView();
            if (radioGroup.getCheckedRadioButtonId() != -1) {
                // Stored as a boolean: true only when the checked button's tag equals "in_cage".
                petOption.put("in_cage", getActivity().findViewById(radioGroup.getCheckedRadioButtonId()).getTag().equals("in_cage"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return petOption;
    }

    public JSONObject getBabySeatOption() {
        JSONObject babySeatOption = new JSONObject();
        int babySeatSelectPosition = aq.id(R.id.spinner_baby_seat_option).getSpinner().getSelectedItemPosition();
        try {
            //age
            switch (babySeatSelectPosition) {
                case 1:
                    babySeatOption.put("age", "0");
                    break;
                case 2:
                    babySeatOption.put("age", "1");
                    break;
                case 3:
                    babySeatOption.put("age", "2");
                    break;
                case 4:
                    babySeatOption.put("age", "4");
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "baby_seat_option:" + babySeatSelectPosition + " " + babySeatOption);
        return babySeatOption;
    }

    public boolean chkTagOption() {

        // This local tag comes from TagUtil.TAGS at mTagSelection and hides the field of the same
        // name; a null entry passes the check.
        String tag = TagUtil.TAGS[mTagSelection];
        if (tag == null) {
            return true;
        }

        if (tag.equals("pet-friendly")) {
            JSONObject petOption = getPetOption();
            Log.d(TAG, "pet_option:" + petOption);
            // Checks type, then size, then cage, and shows the toast for the first one missing.
            if (!petOption.has("type")) {
                Toast.makeText(getActivity(), R.string.pet_type, Toast.LENGTH_SHORT).show();
                return false;
            } else if (!petOption.has("size")) {
                Toast.makeText(getActivity(), R.string.pet_size, Toast.LENGTH_SHORT).show();
                return false;
            } else if (!petOption.has("in_cage")) {
                Toast.makeText(getActivity(), R.string.pet_in_a_cage, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (tag.equals("baby-seat")) {
            JSONObject petOption = getBabySeatOption();
            // Passes only when baby seat position 1 to 4 is selected.
            if (!petOption.has("age")) {
                Toast.makeText(getActivity(), R.string.select_baby_weight_year, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * -1 means no status reply has arrived yet.
     */
    private int mStatus = -1;

    public void checkServerStatus() {
        aq.ajax(API.serverStatus(), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                mStatus = object.optInt("status");
                String title = object.optString("title");
                String message = object.optString("message");
                // Status 1 shows a banner that can be dismissed; status 2 shows a banner with no
                // dismiss button; any other value shows nothing.
                if (mStatus == 1) {
                    aq.id(R.id.layout_status).visible();
                    aq.id(R.id.text_status_title).text(title);
                    aq.id(R.id.text_status_message).text(message);
                    aq.id(R.id.img_status).image(R.drawable.screen_status_rush);
                    aq.id(R.id.btn_got_it).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            aq.id(R.id.layout_status).gone();
                        }
                    });
                } else if (mStatus == 2) {
                    aq.id(R.id.layout_status).visible();
                    aq.id(R.id.text_status_title).text(title);
                    aq.id(R.id.text_status_message).text(message);
                    aq.id(R.id.img_status).image(R.drawable.screen_status_full);
                    aq.id(R.id.btn_got_it).gone();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration also delivers the last posted event of each handled type at once,
        // such as a location already known.
        EventBus.getDefault().registerSticky(this);
        // Without a known location, MainActivity is asked to connect to Play services so a
        // PassengerLocationEvent can arrive.
        if(mLocation == null) {
            ((MainActivity)getActivity()).connectPlayService();
        }
    }

    @Override
    public void onStop() {
        // Unregistering here means events posted while the fragment is stopped are not handled.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(PassengerLocationEvent event) {
        Timber.d("onEventMainThread" + event);
        // Locations are compared by reference, so each new event object replaces the stored one.
        if (mLocation != event.location) {
            mLocation = event.location;
        }
    }

    /**
     * Returns its first argument; in swapStartEndLocation that captures the old value before the
     * assignment in the second argument runs.
     */
    private double returnFirst(double first, double second) {
        return first;
    }

    /**
     * String form of the same helper, used for the address and the method.
     */
    private String returnFirst(String first, String second) {
        return first;
    }
}

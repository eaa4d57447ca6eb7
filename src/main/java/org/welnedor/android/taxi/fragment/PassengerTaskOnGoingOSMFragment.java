/*
 * Shows a passenger's ongoing taxi task on an osmdroid map: a pickup pin, a driver marker that
 * follows the driver's polled location, and a panel with driver details, budget, tip, arrival
 * estimate and distance. The task JSON comes in through the fragment arguments and is parsed in
 * onCreate. checkTaskStatus later replaces it with server responses, and each location poll writes
 * a fresh loc into its driver object. Between onResume and onPause the fragment listens on
 * EventBus for status changes. While a driver is assigned and the task is unfinished, it polls the
 * driver location, driven by a one-second Handler tick.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.Changeable;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.dialog.DialogUtil;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.android.taxi.util.TileSource;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

public class PassengerTaskOnGoingOSMFragment extends BaseFragment {
    private static final String TAG = PassengerTaskOnGoingOSMFragment.class
            .getSimpleName();
    /**
     * Single marker for the driver, created in initDriverMarker and moved by animateToLocation
     * each time a location poll succeeds.
     */
    private Marker driverMarker;
    /**
     * Holds only the pickup pin; showPickupLocation empties it before adding, so it never has more
     * than one item.
     */
    private ItemizedOverlayWithFocus<OverlayItem> mMyLocationOverlay;

    /**
     * A Bundle cannot hold a JSONObject, so the task is stored as its string form and parsed back
     * in onCreate.
     */
    public static PassengerTaskOnGoingOSMFragment newInstance(JSONObject item) {
        PassengerTaskOnGoingOSMFragment f = new PassengerTaskOnGoingOSMFragment();

        Bundle args = new Bundle();
        args.putString("item", item.toString());
        f.setArguments(args);

        return f;
    }

    protected JSONObject item;

    Status mStatus;
    protected Changeable changeable;
    protected AQuery aq;

    protected TaxiApp mTaxiApp;
    long updateTime;

    /**
     * -1 marks that no driver location has arrived yet; the driver marker sits at (-1, -1) until
     * the first poll succeeds.
     */
    double mCurrentLatitude = -1;
    double mCurrentLongitude = -1;

    /**
     * Pickup coordinates, filled in onViewCreated from pick_up.loc; if either is absent the pin is
     * drawn at (-1, -1).
     */
    double mCurrentLatitude_pickup = -1;
    double mCurrentLongitude_pickup = -1;

    /**
     * Formats kilometres to at most one decimal, e.g. 1.2345 becomes "1.2" and 12.0 becomes "12".
     */
    DecimalFormat distanceFormatter = new DecimalFormat("##.#");

    MapView mMapView;
    /**
     * True between startUpdateLocation and stopUpdateLocation; a location response only schedules
     * the next tick while this is set, so a late response after onPause does not restart polling.
     */
    private AtomicBoolean isUpdateLocation = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTaxiApp = (TaxiApp) getActivity().getApplication();
        try {
            item = new JSONObject(getArguments().getString("item"));
            // mStatus is derived from the parsed task and is read by onResume, isFinished and
            // checkIfTaskStatusChange.
            mStatus = CallInfo.getLatestStatusObject(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The host activity must implement Changeable; the cast failure is rethrown with a
            // message naming the activity.
            changeable = (Changeable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement Changeable");
        }

        updateTime = System.currentTimeMillis();

        // The driver object is taken from the task here, before any view exists, because
        // getDistanceStr, the info window and the polling all read it.
        driver = item.optJSONObject("driver");
        setTitle(R.string.task_info_title);
        setShowActionBar(false);
        mTaxiApp.trackScreenName("/user/TaskInfo");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passenger_ongoing_task_info_osm,
                container, false);
        aq = new AQuery(view);

        initMapView(view);
        return view;
    }

    public void initMapView(View view) {
        mMapView = (MapView) view.findViewById(R.id.mapview);
        // Tile source setup must precede the overlays added below, which draw on top of the tiles.
        TileSource.initTileSource(mMapView,getContext());
        mMapView.setMultiTouchControls(true);
        mMapView.setVisibility(View.VISIBLE);
        mMapView.getController().setZoom(16);
        // The driver marker is added first, so the pickup overlay added next is drawn above it.
        initDriverMarker();
        initMyLocationOverlay();
    }

    public void initDriverMarker(){
        driverMarker = new Marker(mMapView);
        driverMarker.setPosition(new GeoPoint(mCurrentLatitude,mCurrentLongitude));
        driverMarker.setIcon(getResources().getDrawable(R.drawable.pin_driver_location));
        driverMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        driverMarker.setInfoWindow(new MyInfoWindow(mMapView));
        mMapView.getOverlays().add(driverMarker);
    }

    public void initMyLocationOverlay() {
        mMyLocationOverlay = new ItemizedOverlayWithFocus<>(getContext(),
                new ArrayList<OverlayItem>(),
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }
                }

        );
        mMapView.getOverlays().add(mMyLocationOverlay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery's clicked(this, "name") finds the handler by its method name, so showTaskDetail,
        // showDriverLocation, onDriverClicked, call_driver and message must stay public and keep
        // their names.
        aq.id(R.id.text_detail).clicked(this, "showTaskDetail");
        updateDistanceView();

        // Hidden by default and shown again only when reservation_detail has a budget.
        aq.id(R.id.holder_budget).gone();
        JSONObject pick_up = item.optJSONObject("pick_up");

        if (pick_up != null) {

            JSONObject pick_up_loc = pick_up.optJSONObject("loc");
            if (pick_up_loc != null) {
                double lat = pick_up_loc.optDouble("lat");
                double lng = pick_up_loc.optDouble("lng");
                mCurrentLatitude_pickup = lat;
                mCurrentLongitude_pickup = lng;
            }
        }

        if (item.optJSONObject("reservation_detail") != null) {
            if (item.optJSONObject("reservation_detail").has("budget")) {
                aq.id(R.id.holder_budget).visible();
                aq.id(R.id.budget).text(
                        String.valueOf(item.optJSONObject("reservation_detail")
                                .optInt("budget")));
            }
        }

        int estimate_time;
        // optInt returns 0 when estimate_time is missing, so a missing value and a zero estimate
        // both hide the arrival line.
        if ((estimate_time = item.optInt("estimate_time")) != 0) {
            aq.id(R.id.estimate_time).text(
                    mTaxiApp.getString(R.string.ongoing_arrival_time,
                            LayoutUtil.getEstimateTime(getContext(),estimate_time)));
            aq.id(R.id.estimate_time).visible();
        } else {
            aq.id(R.id.estimate_time).gone();
        }
        updateTipsView();

        aq.id(R.id.driver).visible();

        aq.id(R.id.passengerHolder).gone();
        if (item.has("driver")) {

            driver = item.optJSONObject("driver");
            if (driver != null) {
                String id = driver.optString("id");
                String driverPhoto = null;

                // The photo URL is nested as driver.photo.photo, and both levels must be non-null
                // before it is read.
                if (!driver.isNull("photo")
                        && !driver.optJSONObject("photo").isNull("photo")) {
                    driverPhoto = driver.optJSONObject("photo").optString(
                            "photo");
                }
                // For ids such as "fb_123", a missing photo falls back to the Facebook picture for
                // "123"; other drivers without a photo keep the layout's default avatar.
                if (id.startsWith("fb_")) {
                    if (driverPhoto != null) {
                        aq.id(R.id.avatar).image(
                                driverPhoto);
                    } else {
                        aq.id(R.id.avatar).image(
                                FacebookUtil.pictureLarge(id.substring("fb_"
                                        .length())));
                    }
                    aq.id(R.id.avatar).getImageView()
                            .setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    if (driverPhoto != null) {
                        aq.id(R.id.avatar).image(
                                driverPhoto);
                        aq.id(R.id.avatar).getImageView()
                                .setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }

                String phoneNumber = driver.optString("phone");

                aq.id(R.id.name).text(driver.optString("name"));
                aq.id(R.id.plate).text(driver.optString("plate"));
                aq.id(R.id.model).text(driver.optString("model"));
                aq.id(R.id.phone).text(phoneNumber);

            }
            aq.id(R.id.driver).clicked(this, "onDriverClicked");

        } else {
            aq.id(R.id.driver).gone();
        }

        aq.id(R.id.btn_phone).clicked(this, "call_driver");
        aq.id(R.id.text_location_update_hint).clicked(this, "call_driver");
        aq.id(R.id.btn_message).clicked(this, "message");
        updateMessageCountView();
        // Called last, once the pickup coordinates above have been read; it also centers the map
        // on the pin.
        showPickupLocation();
    }

    private void updateMessageCountView() {
        // Missing counts read as 0, and then the button keeps its plain label; e.g. 3 gives the
        // short message label followed by " (3)".
        int message_count = item.optInt("message_count");
        if (message_count > 0) {
            aq.id(R.id.text_message).text(
                    getString(R.string.message_call_short) + " (" + message_count
                            + ")");
        }

    }

    public void showTaskDetail() {
        PassengerActivity act = (PassengerActivity) this.getActivity();
        act.startPassengerTaskInfoFragment(item, true);
    }

    private void updateTipsView() {
        // isNull is true both for a missing key and a JSON null, so either hides the tip row.
        if (!item.isNull("extra")) {
            aq.id(R.id.layout_tip).visible();
            aq.id(R.id.extra_tip).text(item.optString("extra"));
        } else {
            aq.id(R.id.layout_tip).gone();
        }
    }

    String getMessage() {
        String str = mStatus.msg != null ? " (" + mStatus.msg + ")" : "";
        return str;
    }

    protected String getLatestStatus() {
        // Falls back to the default status text when no status could be parsed.
        return mStatus != null ? mStatus.status : getString(R.string.task_status_default);
    }

    private boolean isFinished() {
        // COMPLETE and CANCEL are the two end states; onResume does not start location polling in
        // either.
        return mStatus.isCOMPLETE() || mStatus.isCANCEL();
    }

    private boolean hasDriver() {
        return !item.isNull("driver");
    }

    void updateView(AQuery aq, String status, int delay) {

        aq.id(R.id.status).text(status);

    }

    private void updateDistanceView() {
        String str = getDistanceStr();
        // With no distance available, the holder is hidden and no tap handler for the driver
        // tracer is attached.
        if (TextUtils.isEmpty(str)) {
            aq.id(R.id.distanceHolder).gone();
        } else {
            aq.id(R.id.distance).text(str);
            aq.id(R.id.distanceHolder).clicked(this, "showDriverLocation");

        }
    }

    /**
     *
     * @return the string to describe the distance between driver and pick-up location
     */
    private String getDistanceStr() {
        String distanceStr = null;

        // A distance needs both the driver's loc, set by location polls, and the pickup loc;
        // otherwise null is returned.
        if (driver != null && !item.isNull("pick_up")) {
            JSONObject pick_up = item.optJSONObject("pick_up");
            if (!driver.isNull("loc") && !pick_up.isNull("loc")) {
                distanceStr = getFormattedDistance(driver.optJSONObject("loc"),
                        pick_up.optJSONObject("loc"));
            }

        }
        return distanceStr;
    }

    private void call(String number, String label) {
        PhoneUtils.callPhone(getActivity(), label);

        User user = mTaxiApp.getUser_2();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory("User")
                .setAction("Phone Call").setCustomDimension(1, number);
        if (user != null) {
            event.setCustomDimension(1, user.getId());
        }
        mTaxiApp.getTracker().send(event.build());
    }

    public void showDriverLocation() {
        // Only reachable through the distance holder, which is wired up only after the driver has
        // a loc.
        JSONObject loc = driver.optJSONObject("loc");
        ((PassengerActivity) getActivity()).startDriverTracerFragment(loc.optDouble("lat"), loc.optDouble("lng"), driver.optString("id"));
    }

    public void onDriverClicked() {
        Log.d(TAG, "onDriverClicked");

        PassengerActivity act = (PassengerActivity) this.getActivity();
        act.startDriverFragment(item.optJSONObject("driver"));
    }

    private String getFormattedDistance(JSONObject from, JSONObject to) {
        // -1 stands for missing endpoints; a real distance is never negative, so the check cannot
        // hide a valid result.
        return getDistance(from, to) != -1 ? distanceFormatter
                .format(getDistance(from, to)) : null;

    }

    /**
     * Returns kilometres: Location.distanceTo gives metres, e.g. 1234.5 m becomes 1.2345.
     */
    private float getDistance(JSONObject from, JSONObject to) {
        if (from != null && to != null) {
            Location a = new Location("from");
            a.setLatitude(from.optDouble("lat"));
            a.setLongitude(from.optDouble("lng"));

            Location b = new Location("to");
            b.setLatitude(to.optDouble("lat"));
            b.setLongitude(to.optDouble("lng"));
            // Missing lat or lng read as NaN through optDouble and carry through into the
            // distance.
            return a.distanceTo(b) / 1000;
        } else {
            return -1;
        }
    }

    private void showPickupLocation() {
        GeoPoint point = new GeoPoint(mCurrentLatitude_pickup, mCurrentLongitude_pickup);
        // Clears the previous pin first, so repeated calls never stack pins.
        mMyLocationOverlay.removeAllItems();
        OverlayItem item = new OverlayItem("me","my location",point);
        Drawable myCurrentLocationMarker = getResources().getDrawable(
                R.drawable.pin_passanger_location);
        item.setMarker(myCurrentLocationMarker);
        mMyLocationOverlay.addItem(item);
        mMapView.getController().setCenter(point);
    }
    private void animateToLocation() {
        GeoPoint p = new GeoPoint(mCurrentLatitude,mCurrentLongitude);
        driverMarker.setPosition(p);
        // Opening the info window runs MyInfoWindow.onOpen, which writes the driver's plate.
        driverMarker.showInfoWindow();
        // Animates rather than jumps, so the map pans smoothly after each poll.
        mMapView.getController().animateTo(p);
        mMapView.invalidate();
    }

    /**
     * Fetches once right away; the one-second tick chain starts from that request's onFinish.
     */
    public void startUpdateLocation() {
        isUpdateLocation.set(true);
        updateLocation(false);
    }

    public void stopUpdateLocation() {
        isUpdateLocation.set(false);
        // Sets the flag first so an in-flight response will not reschedule, then removes any
        // queued tick.
        clearScheduleUpdate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An "arrived" task leaves this screen at once by popping the back stack, without polling.
        if(getLatestStatus().equals("arrived")){
            getActivity().getSupportFragmentManager().popBackStack();
        }else{
            checkIfTaskStatusChange();
            if (hasDriver() && !isFinished()) {
                startUpdateLocation();
            }
        }
        // Sticky registration delivers the last posted TaskStatusChangeEvent at once, so a change
        // that happened while paused is still handled.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        // Polling and event delivery stop whenever the fragment is not in the foreground.
        stopUpdateLocation();
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * The onEventMainThread name makes EventBus deliver on the UI thread, which the dialogs and
     * fragment switches need.
     */
    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());
        // Events for other tasks are ignored.
        if (event.getTaskId().equals(item.optString("id"))) {
            if (event.isArrived()) {
                showDriverArrivedDialog();
                showCallInfoFragment();
            } else if (event.isCancel()) {
                showCallInfoFragment();
            } else {
                // Any other status is confirmed against the server before the screen changes.
                checkTaskStatus();
            }
        }
    }

    private void showDriverArrivedDialog() {
        DialogUtil
                .getDriverArrivedDialog(getActivity(),
                        item.optJSONObject("driver"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }

                        }).show();
    }

    private void checkTaskStatus() {
        String url = API.userTask(mTaxiApp.getUserId_2(), item.optString("id"));
        // The response replaces item wholesale, so later reads of the driver, pickup and extra
        // fields see the server's copy.
        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(getActivity()) {

            @Override
            public void onPostLoading() {
                super.onPostLoading();
            }

            @Override
            public void onSuccess(String url, JSONObject object,
                                  AjaxStatus status) {
                item = object;
                mStatus = CallInfo.getLatestStatusObject(item);
                Log.d(TAG, "checkTaskStatus mStatus:" + mStatus.isNEW());
                // getActivity() can be null if the fragment detached before the reply; any status
                // other than the three accept variants leaves this screen.
                if (getActivity() != null && !mStatus.isACCEPT() && !mStatus.isFCFW_ACCEPT() && !mStatus.isUSER_PICK_ACCEPT()) {
                    showCallInfoFragment();
                }
            }
        });
    }

    private void showCallInfoFragment() {
        PassengerActivity act = (PassengerActivity) this.getActivity();
        act.startPassengerTaskInfoFragment(item, false);
    }

    public void checkIfTaskStatusChange() {
        TaskStatusPair taskStatus = mTaxiApp.getTaskStatusChange();
        // Logging only; the branch below does the real comparison.
        if (mStatus != null && taskStatus != null) {
            Log.d(TAG, "mStatus.status:" + mStatus.status
                    + " taskStatus.status.status:" + taskStatus.status.status);
        }
        // Only a stored change for this same task whose status differs from the cached one counts
        // as a change; anything else is re-checked with the server.
        if (taskStatus != null
                && taskStatus.task.equals(item.optString("id"))
                && !mStatus.status.equals(taskStatus.status.status)) {

            // Posting onBackPressed to the view's queue defers it until the current onResume has
            // returned.
            getView().post(new Runnable() {

                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });

        } else {
            checkTaskStatus();
        }
    }

    /**
     * Popup above the driver marker, inflated from map_ongoing_info and showing only the plate.
     */
    private class MyInfoWindow extends InfoWindow {
        public MyInfoWindow(MapView mapView){
            super(R.layout.map_ongoing_info,mapView);
        }
        @Override
        public void onOpen(Object o) {
            // mView is the inflated popup layout supplied by InfoWindow.
            AQuery aq = new AQuery(mView);
            aq.id(R.id.text_plate).text(driver.optString("plate"));
        }

        @Override
        public void onClose() {

        }
    }



    private void showDialog(String string) {
        DialogInterface.OnClickListener mOnEnglishClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(string).setMessage(string);
        dialog.setPositiveButton(R.string.confirm, mOnEnglishClickListener);
        dialog.create().show();
    }

    private JSONObject driver;

    /**
     * Fetches the driver's current location; it is called from startUpdateLocation and, once the
     * counter passes 9, from every tick.
     */
    public void updateLocation(boolean isManual) {
        Log.d(TAG, "click updateLocation");

        aq.ajax("https://taxi.example/api/v4/driver/"
                        + driver.optString("id") + "/location",
                JSONObject.class, new ApiCallbackV4(getActivity()) {

                    @Override
                    public void onSuccess(String url, JSONObject object,
                                          AjaxStatus status) {
                        Log.d(TAG, "status: " + status + ", returned: " + object);

                        try {
                            // update driver location
                            JSONObject loc = object;
                            // Stored on the driver so getDistanceStr and getToastMessage see it,
                            // and updateDistanceView runs next so the distance row refreshes.
                            driver.putOpt("loc", loc);
                            updateDistanceView();
                            // getDouble throws if lat or lng is missing; the marker then stays put
                            // and update_second is not reset.
                            mCurrentLatitude = loc
                                    .getDouble("lat");
                            mCurrentLongitude = loc
                                    .getDouble("lng");
                            animateToLocation();

                            // Resetting here means the next request waits for another ten ticks.
                            update_second = 0;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Clearing before scheduling leaves at most one queued tick, even when the
                        // runnable has already queued one itself.
                        clearScheduleUpdate();
                        if (isUpdateLocation.get()) {
                            scheduleUpdate();
                        }

                    }

                });
    }

    public String getToastMessage() {
        long time = 0;
        // time is 0 when no loc has arrived or it carries no time, and then the time part is left
        // out.
        if (!driver.isNull("loc")) {
            JSONObject loc = driver.optJSONObject("loc");
            time = loc.optLong("time");
        }

        String str = getString(R.string.task_driver_distance_hint);

        if (time > 0) {
            // E.g. a positive time appends its formatted date; a known distance then appends the
            // distance text.
            str = str + " " + TimeDateFormat.getTaskDate(getActivity(), time);
        }

        String distanceStr = getDistanceStr();
        if (distanceStr != null) {
            str = str
                    + " "
                    + getString(R.string.task_driver_distance,
                    distanceStr);
        }

        return str;
    }

    public Tracker getTracker() {
        return mTaxiApp.getTracker();
    }

    public void call_driver() {
        // Analytics record the driver id in dimension 1 and, when a user is signed in, the user id
        // in dimension 2.
        PhoneUtils.callPhone(getActivity(), driver.optString("phone"));
        User user = mTaxiApp.getUser_2();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory("User")
                .setAction("Phone Call")
                .setLabel(driver.optString("id"))
                .setCustomDimension(1, driver.optString("id"));
        if (user != null) {
            event.setCustomDimension(2, user.getId());
        }
        mTaxiApp.getTracker().send(event.build());

    }

    /**
     * Seconds since the last successful location update, shown in the update_time text.
     */
    private int update_second = 0;
    /**
     * Created with no looper argument, so it binds to the thread that builds the fragment and runs
     * the ticks there.
     */
    Handler handler = new Handler();
    public static final int DELAY_MILLIS_10_SECONDS = 10 * 1000;
    public static final int DELAY_MILLIS_1_SECONDS = 1 * 1000;

    // Ticks once a second; requests the driver location once more than nine seconds passed without an update.
    Runnable getDriverLocationRunnable = new Runnable() {
        @Override
        public void run() {

            // Counts up from 0: at 10 it exceeds 9 and a request is sent; until a success resets
            // it, each later tick sends another.
            update_second++;

            if (update_second > 9) {
                updateLocation(true);
            }

            clearScheduleUpdate();
            // getString and the view need the fragment attached, so the label is skipped when it
            // is not.
            if (isAdded()) {
                String time_hint = getString(R.string.task_driver_distance_update_time,
                        Integer.toString(update_second));
                aq.id(R.id.update_time).text(time_hint);
            }
            // Re-queues itself, so ticks continue until stopUpdateLocation removes the pending
            // one.
            scheduleUpdate();

        }
    };

    public void scheduleUpdate() {
        // Queues one tick a second from now; callers clear first so ticks do not double up.
        handler.postDelayed(getDriverLocationRunnable, DELAY_MILLIS_1_SECONDS);
    }

    public void clearScheduleUpdate() {
        handler.removeCallbacks(getDriverLocationRunnable);
    }

    public void message() {
        Log.d(TAG, "message_driver");

        PassengerActivity act = (PassengerActivity) this.getActivity();
        act.startMessageChatFragment(item);
    }

}

/*
 * Shows a driver one incoming task offer, held as a task JSON object in `item`, and lets the
 * driver accept, apply with a quoted price, reject, block the passenger or report the task. The
 * view is filled from `item` according to `taskType`. onResume either leaves at once, when a newer
 * recorded status exists for this task, or refetches the task through checkTaskStatus, which
 * replaces `item` and re-renders the view. Accept and reject requests post to the server, and each
 * reply opens a result dialog; most of these dialogs call onBackPressed on confirm. EventBus feeds
 * it driver locations for the distance text and task status changes, between registration in
 * onCreate and unregistration in onDestroy.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.dialog.AlertDialogNoNotifyBuilder;
import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.manager.NotificationMediaManager;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

/**
 * Implements DialogRejectCallback so that TaskRejectDialogFragment, opened by reject() with this
 * fragment as its target, can return the chosen reason through onReject.
 */
public class DriverNewTaskNotificationFragment extends DriverNewTaskFragment implements TaskRejectDialogFragment.DialogRejectCallback {
    private static final String TAG = "DriverNewTaskNotificationFragment";
    /**
     * Latest driver position from EventBus, or null until the first DriverLocationUpdateEvent
     * arrives. getDistanceText reads it, and accept passes it on for speedy tasks.
     */
    public Location mLocation;
    /**
     * Cached once in onCreate from the "type" field. It is not refreshed when checkTaskStatus
     * replaces `item`, whereas sendAccept calls isTypeFCFW() again and so reads the current
     * `item`.
     */
    boolean isTypeFCFW;
    /**
     * Screen name reported to the driver tracker in onCreate.
     */
    public String trackScreenName = "/Driver/PublicSpeedyTask";
    /**
     * Read from the arguments in onCreate; when false, no media manager is obtained and no sound
     * starts.
     */
    public boolean playSound;
    /**
     * Result strings compared against the "result" field of apply replies in sendAccept and
     * sendAcceptQuoted.
     */
    private static String TASK_CLOSED = "task_closed";
    private static String USER_CANCEL = "user_cancel";
    /**
     * Kept across recreation through onSaveInstanceState and restored in onViewCreated.
     */
    private String mStartAddress;
    /**
     * Stays null when playSound is false, which is why stopNotificationMedia checks it before
     * calling stop.
     */
    private NotificationMediaManager mMediaManager;
    /**
     * Set only in the success callback of sendTaskShowAck, so a failed ack is sent again on the
     * next checkTaskStatus, and a successful one is never repeated.
     */
    private boolean isAck;
    /**
     * Holds the most recently created result or price dialog, so onDestroy can cancel it if it is
     * still showing; each new dialog overwrites the reference.
     */
    private AlertDialog dialog;


    /**
     * Convenience factory that always enables the alert sound.
     */
    public static DriverNewTaskNotificationFragment newInstance(JSONObject item) {
        return newInstance(item, true);
    }

    public static DriverNewTaskNotificationFragment newInstance(JSONObject item, boolean playSound) {
        DriverNewTaskNotificationFragment f = new DriverNewTaskNotificationFragment();
        Bundle args = new Bundle();
        // The task is stored in its string form under "item"; "playSound" is read back in onCreate
        // with a default of true.
        args.putString("item", item.toString());
        args.putBoolean("playSound", playSound);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads `item`, so `item` must already be populated when this line runs.
        isTypeFCFW = isTypeFCFW();
        // Sticky registration delivers any matching sticky event that was posted earlier as soon
        // as registration happens. A location posted before this fragment existed can therefore
        // fill mLocation immediately.
        EventBus.getDefault().registerSticky(this);
        setShowActionBar(false);
        isAck = false;
        mTaxiApp.trackDriverScreenName(trackScreenName);
        // Missing argument defaults to true, the same value the one-argument newInstance passes.
        playSound = getArguments().getBoolean("playSound", true);
        if (playSound) {
            startNotificationMedia();
        }
    }

    /**
     * Public so that callers can restart the alert. Within this code it runs only from onCreate,
     * so the sound does not resume after onPause stops it.
     */
    public void startNotificationMedia() {
        mMediaManager = NotificationMediaManager.getInstance(getActivity());
        mMediaManager.startInstant();
    }

    public void stopNotificationMedia() {
        if (mMediaManager != null) {
            mMediaManager.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a result dialog that is still showing before the fragment goes away, so it does
        // not outlive its host.
        if(dialog!=null && dialog.isShowing()){
            dialog.cancel();
        }
        super.onDestroy();
        // Unregisters after super.onDestroy; both onEventMainThread handlers stop receiving events
        // from here on.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(DriverLocationUpdateEvent event) {
        Log.d(TAG, event.toString());
        // The event itself is a Location and is stored as is. Nothing is redrawn here; the
        // distance text changes only the next time setTaskTypeView runs.
        mLocation = event;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the start address is saved; the task data in `item` is not written here.
        outState.putString("mStartAddress", mStartAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_new_task_notification_fragment, container, false);
        // The AQuery instance is bound to the inflated view, so every aq.id(...) lookup in this
        // fragment searches this layout.
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (savedInstanceState != null) {
            mStartAddress = savedInstanceState.getString("mStartAddress");
        }

        // Starts the tween animation on the outer accept and cancel images as soon as the view
        // exists.
        aq.id(R.id.img_accept_out).animate(R.anim.tween_fast);
        aq.id(R.id.img_cancel_out).animate(R.anim.tween_fast);

        aq.id(R.id.text_user_preference).gone();
        aq.id(R.id.text_user_name).text(item.optJSONObject("user").optString("name"));

        // The preference text is hidden first and made visible only when the note is non-empty, so
        // an empty note leaves no blank row.
        String notes = getUserNote();
        Log.d(TAG, "@@getUserNote:" + item);
        if (notes.isEmpty()) {
            aq.id(R.id.text_user_preference).gone();
        } else {
            aq.id(R.id.text_user_preference).text(notes).visible();
        }

        aq.id(R.id.text_accept).text(getAcceptText());
        // AQuery's clicked(handler, name) calls the named method by reflection on click, so each
        // target (cancel, routePlanning, accept, showStartAddressMap, showMenu and the others in
        // this class) must keep that exact name as a public method. Renaming one breaks its
        // button.
        aq.id(R.id.cancel).clicked(this, "cancel");
        aq.id(R.id.route_planning).clicked(this, "routePlanning");
        aq.id(R.id.accept).clicked(this, "accept");
        // Type-specific texts replace the accept label set just above for specify tasks.
        setTaskTypeView();

        setRank();
        setNote();
        aq.id(R.id.layout_start).clicked(this, "showStartAddressMap");
        aq.id(R.id.img_menu).clicked(this, "showMenu");
    }


    public void showMenu() {
        // The popup is themed through a wrapper context so it takes the dark popup style rather
        // than the activity theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.dark_PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, aq.id(R.id.img_menu).getView());
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.driver_new_task_notification_menu, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the block and report items are handled. Any other id is ignored, but the
                // click still counts as consumed because true is returned.
                switch (item.getItemId()) {
                    case R.id.block_passenger_task_notification:
                        chkBlockPassengerStatus();
                        break;

                    case R.id.report_task:
                        startReportTaskFragment();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returns the pick-up note wrapped for display, or an empty string when there is no pick_up
     * object or no note. For example, the note "Gate 3" gives " ( Gate 3 )".
     */
    public String getPickUpNote() {
        JSONObject pickUp = item.optJSONObject("pick_up");
        if (pickUp != null && !pickUp.optString("note").isEmpty())
            return " ( " + pickUp.optString("note") + " )";
        return "";
    }

    /**
     * Renders the colored type badge and its description for four task types. Any other type
     * leaves the badge untouched, although it still becomes clickable. The descriptions join parts
     * with a full-width comma: a speedy task gives "<create time>，<distance><acceptance count>",
     * and with no location yet the distance part is empty.
     */
    private void setTaskTypeView() {
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            aq.id(R.id.text_type).text(R.string.driver_task_notification_title);
            aq.id(R.id.holder_type).backgroundColorId(R.color.dark_gray_alpha);
            aq.id(R.id.text_type_description).text(getPickupTimeText() + "，" + getDistanceText());
            aq.id(R.id.text_accept).text(R.string.speedy_accept);
        } else if (taskType.equals(TaskUtil.TASK_SPEEDY)) {
            aq.id(R.id.text_type).text(R.string.choose_role_speedy);
            aq.id(R.id.holder_type).backgroundColorId(R.color.red_alpha);
            aq.id(R.id.text_type_description).text(getCreateTimeText() + "，" + getDistanceText() + getAcceptanceCount());
            // Only speedy tasks make the description clickable.
            aq.id(R.id.text_type_description).clicked(this, "showPassengerLocation");
        } else if (taskType.equals(TaskUtil.TASK_RESERVATION)) {
            aq.id(R.id.holder_type).backgroundColorId(R.color.green_alpha);
            aq.id(R.id.text_type).text(R.string.choose_role_reservation);
            aq.id(R.id.text_type_description).text(getPickupTimeText() + getAcceptanceCount());
        } else if (taskType.equals(TaskUtil.TASK_AIRPORT)) {
            aq.id(R.id.holder_type).backgroundColorId(R.color.blue_alpha);
            aq.id(R.id.text_type).text(R.string.choose_role_airport);
            aq.id(R.id.text_type_description).text(getPickupTimeText() + getAcceptanceCount());
        }
        aq.id(R.id.holder_type).clicked(this, "showTypeInfo");
    }

    private String getAcceptanceCount() {
        int acceptanceCount = item.optInt("acceptance_count");
        // Formats the server's acceptance count into the resource string; a missing field gives 0,
        // so the string receives "0".
        return getString(R.string.task_notification_acceptance_count, Integer.toString(acceptanceCount));
    }

    private String getPickupTimeText() {
        String pickupTimeText = "";
        JSONObject pickUp = item.optJSONObject("pick_up");
        if (pickUp != null) {
            // A pick_up object without "time" yields 0, and that 0 is still formatted as a date.
            long pickupTime = pickUp.optLong("time");
            pickupTimeText = TimeDateFormat.getTaskDate(getActivity(), pickupTime);
        }
        return pickupTimeText;

    }

    private String getCreateTimeText() {
        // Uses the task's "create_at" timestamp, despite the local variable name; a missing field
        // is formatted as 0.
        long pickupTime = item.optLong("create_at");
        return TimeDateFormat.getTaskDate(getActivity(), pickupTime);
    }

    /**
     * Tells the server that this driver has been shown this task. It posts an empty JSON body and
     * records a "booking" event with the driver id and task id as custom dimensions.
     */
    private void sendTaskShowAck() {
        final String id = mTaxiApp.getDriverId();
        final String task = item.optString("id");
        // Uses a fresh AQuery on the activity instead of the view-bound `aq`.
        AQuery aq = new AQuery(getActivity());
        String url = API.driverShowTaskAck(task, id);
        JSONObject json = new JSONObject();
        aq.ajax(url, HttpUtil.toParams(json), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, "sendTaskShowAck:" + json.toString(2));
                    isAck = true;
                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("booking")
                            .setAction("show ")
                            .setCustomDimension(1, id)
                            .setCustomDimension(2, task)
                            .build());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setRank() {
        JSONObject user = item.optJSONObject("user");
        LayoutUtil.setAvgRank(aq, user);
        user.optInt("rank_count");
        aq.id(R.id.holder_user).clicked(this, "openUserComment");
    }

    /**
     * Builds a lng/lat JSON from mLocation and passes it, together with pick_up.loc, to
     * getFormattedDistance. The result is wrapped in the distance_km string; for example, a
     * formatted size of "2.3" fills that resource's placeholder. It returns "" when no location
     * has arrived yet or when building the JSON throws.
     */
    private String getDistanceText() {
        String size = "";
        JSONObject pickUp = item.optJSONObject("pick_up");
        String TAG = "DriverNewTaskNotificationFragment";
        Log.d(TAG, "updateDistanceView pickUp: " + pickUp);

        try {
            Log.d(TAG, "mLocation: " + mLocation);
            if (mLocation != null) {

                JSONObject taxiLoc = new JSONObject().put("lng", mLocation.getLongitude())
                        .put("lat", mLocation.getLatitude());
                Log.d(TAG, "taxiLoc:" + taxiLoc);
                size = getFormattedDistance(taxiLoc, pickUp.optJSONObject("loc"));

                String distanceText = getString(R.string.distance_km, size);
                return distanceText;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only for an exact, case-sensitive "FCFW" type; a missing type gives "" and so false.
     */
    private boolean isTypeFCFW() {
        return item.optString("type").equals("FCFW");
    }

    /**
     * FCFW tasks show the accept label and all other types show the apply label.
     */
    private int getAcceptText() {
        if (isTypeFCFW) {
            return R.string.speedy_accept;
        } else {
            return R.string.speedy_apply;
        }
    }

    /**
     * Title for the type info dialog: specify tasks take priority, and other tasks fall back to
     * the FCFW flag.
     */
    private int getTitle() {
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            return R.string.task_specify;
        }
        if (isTypeFCFW) {
            return R.string.speedy_fcfw;
        } else {
            return R.string.speedy_user_pick;
        }
    }

    /**
     * Description for the type info dialog, chosen by the same precedence as getTitle.
     */
    private int getDescription() {
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            return R.string.task_spcify_description;
        }
        if (isTypeFCFW) {
            return R.string.speedy_fcfw_description;
        } else {
            return R.string.speedy_user_pick_description;
        }
    }

    /**
     * Label used inside the analytics action strings, for example "Apply fcfw" or "reject
     * user_pick".
     */
    private String getType() {
        if (isTypeFCFW) {
            return "fcfw";
        } else {
            return "user_pick";
        }
    }

    /**
     * Stops the alert sound before any dialog opens. Speedy tasks ask for an arrival time using
     * the current location, which may still be null. Specify tasks confirm with a null method.
     * Every other type, including reservation and airport, either offers a choice between meter
     * and quoted price or goes straight to the "meter" confirmation.
     */
    public void accept() {
        stopNotificationMedia();
        if (taskType.equals(TaskUtil.TASK_SPEEDY)) {
            showArrivedTimeDialog(mLocation);
        } else if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            showConfirmDialog(null, 0, 0);
        } else {
            if(isProposeShow()){
                showApplyMethodDialog();
            }else {
                showConfirmDialog("meter", 0, 0);
            }
        }
    }
    private boolean isProposeShow(){
         // isNull is true for a missing key as well as for a JSON null, so the offer appears only
         // when reservation_detail is present and its driver_propose is true; optBoolean defaults
         // to false.
         return !item.isNull("reservation_detail")
                 && item.optJSONObject("reservation_detail").optBoolean("driver_propose");
    }
    private void showApplyMethodDialog(){
        ArrayAdapter<String> taxiTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.dialog_large_item, getResources().getStringArray(R.array.apply_method));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.apply_method)
                .setAdapter(taxiTypeAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 of the apply_method array selects the meter, and any
                                // other index opens the price entry.
                                if (which == 0) {
                                    showConfirmDialog("meter", 0, 0);
                                }else {
                                    propose();
                                }
                            }
                        }
                ).show();
    }
    public void propose() {
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View view = factory.inflate(R.layout.driver_airport_task_info_quoted_price_dialog_layout, null);
        final EditText editText = view.findViewById(R.id.quoted_price);
        TextView title = view.findViewById(R.id.text_title);
        title.setText(R.string.driver_reservation_task_quoted_price_dialog_title);
        // Only the builder's positive label matters; its empty listener is replaced after show()
        // below.
        MaterialAlertDialogBuilder builder = new AlertDialogNoNotifyBuilder(getActivity());
        builder.setView(view)
                .setPositiveButton(R.string.driver_reservation_task_quoted_price_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                    }
                });
        dialog = builder.create();
        dialog.show();
        // Create listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String input = editText.getText().toString();
                        // Check if the field was blank.
                        if (!TextUtils.isEmpty(input)) {
                            dialog.dismiss();
                            // The entered text becomes the price, so an entry of "800" leads to
                            // showConfirmDialog("propose", 0, 800).
                            int price = Integer.parseInt(input);
                            showConfirmDialog("propose", 0, price);
                        } else {
                            Toast.makeText(getActivity(), R.string.driver_reservation_task_quoted_price_toast, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts {"quoted_price": price} to the same apply endpoint as sendAccept. task_closed and
     * user_cancel open their dialogs. Any other result counts as applied: the task is hidden, the
     * unread flag is set and the fragment leaves. The analytics event afterwards is labelled with
     * the raw result in every case.
     */
    public void sendAcceptQuoted(int price) {
        try {
            JSONObject body = new JSONObject().put("quoted_price", price);
            Log.d(TAG, "body: " + body.toString(2));
            // The transmitting dialog shown before the request is dismissed in the callback's
            // onPostLoading.
            showTransmittingDialog();
            aq.ajax(getAPI(), HttpUtil.toParams(body), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        String result = json.optString("result");
                        Log.d(TAG, "sendAcceptQuote result:" + result);
                        if (result.equals(TASK_CLOSED)) {
                            showPassengerChooseOthersDialog();
                        } else if (result.equals(USER_CANCEL)) {
                            showUserCancelDialog();
                        } else {
                            Toast.makeText(getActivity(), R.string.speedy_driver_user_pick_applied, Toast.LENGTH_SHORT).show();
                            mTaxiApp.setTaskHidden(item.optString("id"));
                            updateUnreadTime();
                            onBackPressed();
                        }

                        mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Booking")
                                .setAction("Apply Reservation Airport")
                                .setLabel(result)
                                .setCustomDimension(1, mTaxiApp.getDriverId())
                                .setCustomDimension(2, item.optString("id"))
                                .build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Apply endpoint for this task and the current driver, shared by sendAccept and
     * sendAcceptQuoted.
     */
    private String getAPI() {
        return API.driverApply(item.optString("id"), mTaxiApp.getDriverId());
    }

    private void updateUnreadTime() {
        // Stores true under DriverDashboardFragment.STATUS_ACCEPT in the private "unread"
        // preferences; commit() writes synchronously.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("unread", Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(DriverDashboardFragment.STATUS_ACCEPT, true).commit();
    }

    /**
     * Posts the accept object built elsewhere to the apply endpoint. FCFW and other tasks read the
     * "result" field differently, and both branches end with an "Apply <type>" analytics event
     * labelled with the raw result.
     */
    @Override
    public void sendAccept(JSONObject acceptObj) {
        try {
            Log.d(TAG, "acceptObj: " + acceptObj.toString(2));
            showTransmittingDialog();
            aq.ajax(getAPI(), HttpUtil.toParams(acceptObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }

                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        String result = json.optString("result");

                        // For FCFW, "win", "lose" and user_cancel each open a dialog, and any
                        // other result opens none. In every FCFW case a driver "fcfw_accept"
                        // status is recorded with the task id and the current time, which are the
                        // fields onResume compares.
                        if (isTypeFCFW()) {
                            if (result.equals("win")) {
                                showFCFWSuccessDialog();
                            } else if (result.equals("lose")) {
                                showFCFWFailDialog();
                            } else if (result.equals(USER_CANCEL)) {
                                showUserCancelDialog();
                            }

                            mTaxiApp.setDriverTaskStatus(new TaskStatusPair(
                                    item.optString("id"),
                                    new Status("driver", System.currentTimeMillis(), "fcfw_accept", null)));

                        } else {
                            // Same result handling as sendAcceptQuoted: task_closed and
                            // user_cancel open dialogs, and anything else is treated as a
                            // successful application.
                            if (result.equals(TASK_CLOSED)) {
                                showPassengerChooseOthersDialog();
                            } else if (result.equals(USER_CANCEL)) {
                                showUserCancelDialog();
                            } else {
                                Toast.makeText(getActivity(), R.string.speedy_driver_user_pick_applied, Toast.LENGTH_SHORT).show();
                                mTaxiApp.setTaskHidden(item.optString("id"));
                                updateUnreadTime();
                                onBackPressed();
                            }
                        }

                        mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Booking")
                                .setAction("Apply " + getType())
                                .setLabel(result)
                                .setCustomDimension(1, mTaxiApp.getDriverId())
                                .setCustomDimension(2, item.optString("id"))
                                .build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    /**
     * Success is checked first. A failure is split into cancel and plain fail, and an event that
     * is neither is only logged. Both handled branches first clear this task's system
     * notification.
     */
    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());
        if (event.isSpeedyApplySuccess()) {
            clearNotificaitonIfVisible(event);
            showApplySuccessDialog();
        } else if (event.isSpeedyApplyFail()) {
            clearNotificaitonIfVisible(event);
            if (event.isSpeedyCancel()) {
                showApplyCancelDialog();
            } else {
                showApplyFailDialog();
            }
        }
    }

    /**
     * Non-cancelable, so the driver must confirm. Confirming hands control to the activity's
     * onApplySuccess instead of going back.
     */
    private void showFCFWSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.speedy_driver_fcfw_success))
                .setMessage(getActivity().getString(R.string.speedy_driver_fcfw_success_msg));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((DriverBaseActivity) getActivity()).onApplySuccess();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Non-cancelable; confirming leaves the fragment through onBackPressed.
     */
    private void showFCFWFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.speedy_driver_fcfw_fail))
                .setMessage(getActivity().getString(R.string.speedy_driver_fcfw_fail_msg));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the server reports user_cancel, for both FCFW accepts and applications;
     * confirming leaves the fragment.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.speedy_driver_fcfw_user_cancel))
                .setMessage(getActivity().getString(R.string.speedy_driver_fcfw_user_cancel_msg));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the same string as title and message. The activity is null-checked before
     * onApplySuccess because this dialog can come from an EventBus event at any time.
     */
    private void showApplySuccessDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_success);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    ((DriverBaseActivity) getActivity()).onApplySuccess();
                }
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Non-cancelable failure notice; confirming goes back.
     */
    public void showApplyFailDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_fail);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown for a task_closed result; it reuses the apply-fail title with a separate message.
     */
    public void showPassengerChooseOthersDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_fail);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(R.string.driver_speedy_task_status_apply_fail);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when a failed application event is also a cancel.
     */
    public void showApplyCancelDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_cancel);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The notification is cleared only while this fragment is visible; otherwise the system
     * notification for the event's id is left alone.
     */
    public void clearNotificaitonIfVisible(TaskStatusChangeEvent event) {
        if (isVisible()) {
            ((BaseActivity) getActivity()).clearNotification(event.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves when a status recorded for this same task is newer than updateTime. For example,
        // with updateTime 1000 and a status time of 1500 it goes back; otherwise the task is
        // refetched.
        TaskStatusPair statusChange = mTaxiApp.getDriverTaskStatusChange();
        if (statusChange != null
                && statusChange.task.equals(item.optString("id"))
                && statusChange.status.time > updateTime) {
            // Posting to the view queue defers onBackPressed until after onResume returns, instead
            // of navigating inside the lifecycle callback.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        } else {
            checkTaskStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sound whenever the fragment leaves the foreground; nothing restarts it on
        // resume.
        stopNotificationMedia();
    }

    /**
     * Specify tasks ask for a rejection reason through a dialog, and all other types reject at
     * once without a reason.
     */
    public void cancel() {
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            reject();
        } else {
            sendReject();
        }
    }

    public void reject() {
        Log.d(TAG, "reject");
        // Standard DialogFragment pattern: a previous "dialog" fragment is removed so that two
        // never stack, and the back stack entry lets Back close the new one.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TaskRejectDialogFragment newFragment = TaskRejectDialogFragment.newInstance(new Bundle());
        // Target fragment is how the reject dialog reaches onReject on this instance.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "dialog");
    }

    /**
     * Posts an empty body to the reject endpoint. On success it shows a toast, leaves, and then
     * logs a "reject <type>" booking event.
     */
    public void sendReject() {
        Log.d(TAG, "sendReject");
        AQuery aq = new AQuery(getActivity());
        String url = getRejectUrl();
        JSONObject json = new JSONObject();
        showTransmittingDialog();
        aq.ajax(url, HttpUtil.toParams(json), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    Toast.makeText(getActivity(), R.string.driver_public_speedy_task_rejected, Toast.LENGTH_SHORT).show();
                    onBackPressed();
                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("booking")
                            .setAction("reject " + getType())
                            .setCustomDimension(1, mTaxiApp.getDriverId())
                            .setCustomDimension(2, item.optString("id"))
                            .build());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public String getRejectUrl() {
        String url = API.driverReject(item.optString("id"), mTaxiApp.getDriverId());
        return url;
    }

    /**
     * Explains the task type using getTitle and getDescription. This dialog is cancelable and is
     * not stored in `dialog`, so onDestroy does not cancel it.
     */
    public void showTypeInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setMessage(getDescription());
        builder.setIcon(R.drawable.logo_small);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the passenger's comment list with the task's user object.
     */
    public void openUserComment() {
        Log.d(TAG, "showUserComment");
        ((DriverBaseActivity)getActivity()).startCommentPassengerListFragment(item.optJSONObject("user"), true);

    }

    private Uri getAudioUri() {
        return Uri.parse("android.resource://" + mTaxiApp.getPackageName() + "/" + getAudioResourceId());
    }

    private int getAudioResourceId() {
        // Speedy and specify tasks use sounds_30, and all other types use sounds.
        if (taskType.equals(TaskUtil.TASK_SPEEDY) || taskType.equals(TaskUtil.TASK_SPECIFY)) {
            return R.raw.sounds_30;
        } else {
            return R.raw.sounds;
        }
    }


    /**
     * Fetches the current task from the server and replaces `item` with the reply; the callback
     * parameter is also named item, hence the qualified field writes. When the task is no longer
     * NEW, the sound stops and a status dialog explains why. When it is still NEW, the type view
     * is redrawn with fresh counts and distance. In both cases the show-ack is sent if it is still
     * pending, and the estimate and phone views are refreshed.
     */
    private void checkTaskStatus() {
        aq.ajax(API.task(item.optString("id")), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject item, AjaxStatus status) {
                DriverNewTaskNotificationFragment.this.item = item;
                DriverNewTaskNotificationFragment.this.mStatus = CallInfo.getLatestStatusObject(DriverNewTaskNotificationFragment.this.item);
                Log.d(TAG, "checkTaskStatus mStatus:" +mStatus.isNEW());
                if (!mStatus.isNEW()) {
                    stopNotificationMedia();
                    // The dialog is skipped when the fragment is hidden or being removed, because
                    // the reply can arrive after the driver has already left.
                    if (isVisible()&&!isRemoving()) {
                        // No driver means the task was cancelled. A driver id equal to this driver
                        // means this driver got it, and any other id means another driver was
                        // picked.
                        if (DriverNewTaskNotificationFragment.this.item.isNull("driver")) {
                            showTaskStatusDialog(getString(R.string.task_cancel_message));
                        } else {
                            boolean isSpeedyTask = DriverNewTaskNotificationFragment.this.item.optJSONObject("driver")
                                    .optString("id").equals(mTaxiApp.getDriverId());
                            if (isSpeedyTask) {
                                showTaskStatusDialog(getString(R.string.speedy_driver_apply_success_msg));
                            } else {
                                showTaskStatusDialog(getString(R.string.task_pick_other_message));
                            }
                        }
                    }
                } else {
                    setTaskTypeView();
                }

                if (!isAck) {
                    sendTaskShowAck();
                }
                setEstimateView();
                setUserPhoneShowForeign();
            }
        });
    }

    /**
     * Non-cancelable status notice. The isAdded check keeps onBackPressed from running after the
     * fragment has been detached while the dialog was open.
     */
    private void showTaskStatusDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isAdded()) {
                    onBackPressed();
                }
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onReject(String reason) {
        Log.d(TAG, "@@onReceivedCancelReason reason:" + reason);
        // Records a driver "reject" status with the reason chosen in TaskRejectDialogFragment,
        // plus the rejected message string.
        changeStatus("driver", "reject", reason, getString(R.string.task_rejected));
    }

    @Override
    public String getStartAddress() {
        // Appends the pick-up note to the partial start address, for example "Main St" plus " (
        // Gate 3 )".
        String addr = TaskUtil.getPartialStartAddress(item);
        return addr + getPickUpNote();
    }

    @Override
    public String getEndAddress() {
        return TaskUtil.getPartialToAddress(getActivity(), item);
    }

    @Override
    public Location getPickUpLocation() {
        Location loc = super.getPickUpLocation();
        return TaskUtil.obfuscate(loc);
    }

    @Override
    public Location getEndLocation() {
        Location loc = super.getEndLocation();
        return TaskUtil.obfuscate(loc);
    }
}

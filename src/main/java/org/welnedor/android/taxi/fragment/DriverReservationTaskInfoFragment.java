/*
 * Shows one reservation-style task (specify, speedy, airport or plain reservation) to a driver and
 * lets them apply, reject, withdraw an application or hide the task. The task JSON arrives through
 * the arguments bundle; every onResume re-fetches it from the server, replaces the inherited item
 * and rebuilds the view. chkTaskStatus then picks a view from the task's latest status. For a new,
 * non-specify task, a second request for this driver's acceptance record decides between the reply
 * buttons and the already-applied panel. Between onStart and onStop the fragment is on EventBus,
 * which feeds it driver locations for the pick-up distance and task status changes that end in
 * dialogs.
 */
package org.welnedor.android.taxi.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

public class DriverReservationTaskInfoFragment extends DriverNewTaskFragment implements TaskRejectDialogFragment.DialogRejectCallback {

    /**
     * Log tag for Log.d calls; Timber calls carry their own tags.
     */
    private static final String TAG = DriverReservationTaskInfoFragment.class.getSimpleName();
    /**
     * Value of the server "result" field meaning the passenger cancelled; compared in both the
     * FCFW and non-FCFW branches of sendAccept.
     */
    private static String USER_CANCEL = "user_cancel";
    /**
     * Minimum gap in milliseconds (3 × 1000 = 3000) between driver_accept_at and a tap on cancel
     * before the withdraw confirmation is offered.
     */
    private static long MIN_TIME_TO_CANCEL = 1000 * 3;
    /**
     * Value of the server "result" field meaning the task went to someone else; checked only for
     * non-FCFW applications.
     */
    private static String TASK_CLOSED = "task_closed";
    private boolean mAccept = false;
    private ProgressDialog pd;
    /**
     * Latest driver location from DriverLocationUpdateEvent. It stays null until the first event,
     * so the distance suffix is left out before then.
     */
    private Location mLocation;
    /**
     * Read from the arguments in onCreate. It controls the hide menu item and whether a withdrawn
     * application gets a status line.
     */
    private boolean isOpenArea;

    /**
     * Use this overload for tasks listed in an open area, where the hide menu and the
     * cancelled-application view apply.
     */
    public static DriverReservationTaskInfoFragment newInstance(JSONObject item, boolean isOpenArea) {
        DriverReservationTaskInfoFragment f = new DriverReservationTaskInfoFragment();
        Bundle args = new Bundle();
        args.putString("item", item.toString());
        args.putBoolean("isOpenArea", isOpenArea);
        f.setArguments(args);
        return f;
    }

    /**
     * Leaves isOpenArea out of the bundle, so onCreate falls back to false.
     */
    public static DriverReservationTaskInfoFragment newInstance(JSONObject item) {
        DriverReservationTaskInfoFragment f = new DriverReservationTaskInfoFragment();
        Bundle args = new Bundle();
        args.putString("item", item.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOpenArea = getArguments().getBoolean("isOpenArea", false);
        // Cached once here, so item must already be populated when super.onCreate returns, since
        // isTypeFCFW() dereferences it. getType keeps reading this snapshot even after item is
        // replaced by the server copy.
        isTypeFCFW = isTypeFCFW();
        // Created already showing. getReservationTaskStatus shows it again on each onResume and
        // its callback dismisses it, so the first load reuses this dialog.
        pd = ProgressDialog.show(getActivity(),
                getString(R.string.receive_dialog_title),
                getString(R.string.receive_dialog_message), true);
        // Lets the driver dismiss the loading dialog with back while the request is still running.
        pd.setCancelable(true);
        setHasOptionsMenu(true);
        mTaxiApp.trackDriverScreenName("/driver/DriverReservationTaskInfo");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted event of each subscribed type straight
        // away, so a location posted before this screen opened still fills in the distance.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop means no location or status event reaches a fragment
        // that is no longer started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The hide entry exists only for open-area tasks. The other ids handled in
        // onOptionsItemSelected are not inflated here.
        if (isOpenArea) {
            inflater.inflate(R.menu.menu_hide, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.item_hide) {
            // On confirmation the task is marked hidden and the back stack is popped; dismissing
            // the dialog changes nothing.
            showTaskHideConfirmDialog();
            return true;
        } else if (item.getItemId() == R.id.report_task) {
            startReportTaskFragment();
            return true;
        } else if (item.getItemId() == R.id.block_passenger_task_notification) {
            chkBlockPassengerStatus();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // Runs on every resume, not only the first, so returning from another screen picks up a
        // status change made meanwhile.
        getReservationTaskStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reservation_task_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setView();
    }

    /**
     * Resets the layout to a neutral state: every status and reply area is hidden, and
     * chkTaskStatus or the acceptance lookup reveals the right one afterwards. It runs once from
     * onViewCreated with the argument copy of item, then again after each fetch. The string click
     * handlers are AQuery reflective bindings resolved by method name on this fragment, so
     * renaming those methods breaks the buttons.
     */
    private void setView() {
        aq.id(R.id.cancel).clicked(this, "cancel");
        aq.id(R.id.status).gone();
        aq.id(R.id.driver_reply_linearlayout_sepcify).gone();

        aq.id(R.id.apply_info).gone();
        aq.id(R.id.task_status).gone();
        aq.id(R.id.holder_apply_info).gone();
        aq.id(R.id.driver_reply_linearlayout_reservation).gone();

        aq.id(R.id.route_planning).clicked(this, "routePlanning");
        aq.id(R.id.text_user_preference).gone();
        aq.id(R.id.layout_start).clicked(this, "showStartAddressMap");

        aq.id(R.id.progress_driver_reply).gone();
        // With a location, the start line reads address + pick-up note + " (" + formatted distance
        // string + ")". Without one it shows only address and note.
        if (mLocation != null) {
            String display_distance = " (" + getString(R.string.task_driver_distance, TaskUtil.getFormattedDistance(item.optJSONObject("pick_up"), mLocation)) + ")";
            aq.id(R.id.start).text(TaskUtil.getPartialStartAddress(item) + getPickUpNote() + display_distance);
        } else {
            aq.id(R.id.start).text(TaskUtil.getPartialStartAddress(item) + getPickUpNote()).visible();
        }

        // Assumes the task always carries a "user" object; optJSONObject returns null otherwise
        // and this line would throw.
        aq.id(R.id.text_user_name).text(item.optJSONObject("user").optString("name"));
        setRank();

        String note = getUserNote();
        // An empty note hides the row instead of leaving a blank line.
        if (note.isEmpty()) aq.id(R.id.text_user_note).gone();
        else aq.id(R.id.text_user_note).text(note).visible();

        setNote();
    }

    /**
     * Returns the pick-up note prefixed with a full-width comma so it can be appended to the
     * address. For example, note "Gate 2" gives "，Gate 2". A missing pick_up object or an empty
     * note gives "".
     */
    private String getPickUpNote() {
        JSONObject pick_up = item.optJSONObject("pick_up");
        if (pick_up != null && !pick_up.optString("note").isEmpty()) {
            return "，" + pick_up.optString("note");
        }
        return "";
    }

    /**
     * Dispatched on the UI thread by EventBus because of the method name. The event is itself a
     * Location and is stored directly as mLocation.
     */
    public void onEventMainThread(DriverLocationUpdateEvent location) {
        Log.d(TAG, location.toString());
        // Reference comparison only; a redelivered identical object is skipped, but a new event
        // with the same coordinates still redraws the start line.
        if (mLocation != location) {
            mLocation = location;
            if (mLocation != null) {
                String display_distance = " (" + getString(R.string.task_driver_distance, TaskUtil.getFormattedDistance(item.optJSONObject("pick_up"), mLocation)) + ")";
                aq.id(R.id.start).text(TaskUtil.getPartialStartAddress(item) + getPickUpNote() + display_distance);
            }
        }
    }

    /**
     * Snapshot of the task type taken in onCreate; see isTypeFCFW() for the live check on the
     * current item.
     */
    boolean isTypeFCFW = false;

    /**
     * True only when the task's "type" string is exactly "FCFW"; a missing type gives "" and so
     * false.
     */
    private boolean isTypeFCFW() {
        return item.optString("type").equals("FCFW");
    }

    /**
     * Uses the cached flag, not the current item.
     */
    private String getType() {
        if (isTypeFCFW) return "fcfw";
        else return "user_pick";
    }

    /**
     * Title chosen from the inherited taskType: specify, speedy and airport get their own titles,
     * and any other type falls back to the generic reservation title.
     */
    private String getTitleByType() {
        int title = 0;
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) title = R.string.specify_driver;
        else if (taskType.equals(TaskUtil.TASK_SPEEDY)) title = R.string.speedy_task_title;
        else if (taskType.equals(TaskUtil.TASK_AIRPORT)) title = R.string.reservation_airport_task_title;
        else title = R.string.reservation_task_title;
        return getString(title);
    }

    /**
     * Wires and reveals the reply controls for the task type. Specify tasks get accept/reject
     * buttons. Speedy, airport and reservation tasks get the apply button in the other layout. Any
     * other type leaves both layouts as setView left them, hidden.
     */
    private void setReplyTypeView() {
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            aq.id(R.id.driver_reply_linearlayout_reservation).gone();
            aq.id(R.id.driver_reply_linearlayout_sepcify).visible();
            aq.id(R.id.accept).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Direct acceptance of a task addressed to this driver, with no
                    // charging-method choice.
                    showConfirmDialog(null, 0, 0);
                }
            });
            aq.id(R.id.reject).clicked(this, "reject");
            return;
        }
        if (taskType.equals(TaskUtil.TASK_SPEEDY)) {
            aq.id(R.id.apply).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mLocation is passed as-is and may still be null if no location event has
                    // arrived yet.
                    showArrivedTimeDialog(mLocation);
                }
            });
            aq.id(R.id.driver_reply_linearlayout_reservation).visible();
            aq.id(R.id.driver_reply_linearlayout_sepcify).gone();
            return;
        }
        if (taskType.equals(TaskUtil.TASK_AIRPORT)) {
            aq.id(R.id.apply).clicked(this, "showReservationProposeMethodDialog");
            aq.id(R.id.driver_reply_linearlayout_reservation).visible();
            aq.id(R.id.driver_reply_linearlayout_sepcify).gone();
            return;
        }
        if (taskType.equals(TaskUtil.TASK_RESERVATION)) {
            aq.id(R.id.apply).clicked(this, "showReservationProposeMethodDialog");
            aq.id(R.id.driver_reply_linearlayout_reservation).visible();
            aq.id(R.id.driver_reply_linearlayout_sepcify).gone();
        }
    }

    /**
     * Public because it is bound by name through AQuery clicked(). If the task accepts proposals,
     * the propose-method dialog opens; otherwise it goes straight to the confirm dialog with
     * "meter".
     */
    public void showReservationProposeMethodDialog() {
        Log.d(TAG, "@@" + "showReservationProposeMethodDialog:" + TaskUtil.isAcceptPropose(item));
        if (TaskUtil.isAcceptPropose(item)) {
            showProposeMethodDialog(0);
        } else {
            showConfirmDialog("meter", 0, -1);
        }
    }

    private void setRank() {
        JSONObject user = item.optJSONObject("user");
        LayoutUtil.setAvgRank(aq, user);
        // Tapping the passenger block opens the passenger's comment list through userComment.
        aq.id(R.id.holder_passenger).clicked(this, "userComment");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Records the new state locally as a driver-side Status stamped with the current time, flags
     * the shared changeable (if one was set) so the previous screen knows to refresh, then leaves
     * this screen.
     */
    @Override
    public void onFinishStateChange(String newState) {
        mTaxiApp.setDriverTaskStatus(new TaskStatusPair(item.optString("id"),
                new Status("driver", System.currentTimeMillis(), newState, null)));

        if (changeable != null) changeable.setChanged(true);
        onBackPressed();
    }

    /**
     * Posts the application body to the driver-apply endpoint for this task and driver.
     * body.toString(2) runs first, so a JSONException there skips the request entirely.
     */
    @Override
    public void sendAccept(JSONObject body) {
        try {
            Log.d(TAG, "acceptObj: " + body.toString(2));
            showTransmittingDialog();
            String url = API.driverApply(item.optString("id"), mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(body), JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // Runs whether the request succeeded or failed, so the transmitting dialog
                    // never outlives the request.
                    dismissTransmittingDialog();
                }

                @Override
                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                    try {
                        // If pretty-printing the response throws, none of the result handling or
                        // analytics below runs.
                        Log.d(TAG, object.toString(2));
                        String result = object.optString("result");
                        // Checks the live item here, unlike getType, which uses the snapshot from
                        // onCreate.
                        if (isTypeFCFW()) {
                            if (result.equals("win")) {
                                showFCFWSuccessDialog();
                            } else if (result.equals("lose")) {
                                showFCFWFailDialog();
                            } else if (result.equals(USER_CANCEL)) {
                                showPassengerCancelDialog();
                            }
                            // Set after the result check and for every FCFW response, including
                            // results other than win, lose and user_cancel.
                            mTaxiApp.setDriverTaskStatus(new TaskStatusPair(item.optString("id"),
                                    new Status("driver", System.currentTimeMillis(), "fcfw_accept", null)));
                        } else {
                            if (result.equals(TASK_CLOSED)) {
                                showPassengerChooseOthersDialog();
                            } else if (result.equals(USER_CANCEL)) {
                                showPassengerCancelDialog();
                            } else {
                                Toast.makeText(getActivity(), R.string.speedy_driver_user_pick_applied, Toast.LENGTH_SHORT).show();
                                mTaxiApp.setTaskHidden(item.optString("id"));
                                updateUnreadTime();
                                onBackPressed();
                            }
                        }
                        // Sent for every parsed response, labelled with the raw result string,
                        // including empty when the field is missing.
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

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so the only exit is confirm, which hands control to the host activity's
     * onApplySuccess. The cast assumes the host is a DriverBaseActivity.
     */
    private void showFCFWSuccessDialog() {
        Builder builder = new Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.speedy_driver_fcfw_success))
                .setMessage(getActivity().getString(R.string.speedy_driver_fcfw_success_msg));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        ((DriverBaseActivity) getActivity()).onApplySuccess();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Not cancelable. Confirm simply leaves the screen.
     */
    private void showFCFWFailDialog() {
        Builder builder = new Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.speedy_driver_fcfw_fail))
                .setMessage(getActivity().getString(R.string.speedy_driver_fcfw_fail_msg));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Only speedy apply success and fail events do anything; others are logged and ignored. Cancel
     * is checked only inside the fail branch, so a cancel event must also report fail to show the
     * cancel dialog. The event's id is used only to clear its notification.
     */
    public void onEventMainThread(TaskStatusChangeEvent changeEvent) {
        Log.d(TAG, changeEvent.toString());

        if (changeEvent.isSpeedyApplySuccess()) {
            clearNotificaitonIfVisible(changeEvent);
            showApplySuccessDialog();
        } else if (changeEvent.isSpeedyApplyFail()) {
            clearNotificaitonIfVisible(changeEvent);
            if (changeEvent.isSpeedyCancel()) showApplyCancelDialog();
            else showApplyFailDialog();
        }
    }

    /**
     * Writes the STATUS_ACCEPT flag to the "unread" preferences in private mode (0). commit()
     * writes synchronously on the calling thread.
     */
    private void updateUnreadTime() {
        SharedPreferences sharePref = getActivity().getSharedPreferences("unread", 0);
        sharePref.edit().putBoolean(DriverDashboardFragment.STATUS_ACCEPT, true).commit();
    }


    /**
     * The same string serves as title and message. Like the other status dialogs, it can only be
     * closed through confirm.
     */
    private void showApplySuccessDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_success);
        Builder builder = new Builder(getActivity());
        builder.setTitle(title).setMessage(title);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        ((DriverBaseActivity) getActivity()).onApplySuccess();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Public counterpart of the success dialog; confirm closes this screen.
     */
    public void showApplyFailDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_fail);
        Builder builder = new Builder(getActivity());
        builder.setTitle(title).setMessage(title);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Shown for a failed speedy apply that is flagged as a cancel; confirm closes this screen.
     */
    public void showApplyCancelDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_cancel);
        Builder builder = new Builder(getActivity());
        builder.setTitle(title).setMessage(title);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * No negative button is set; tapping outside or back dismisses without hiding.
     */
    private void showTaskHideConfirmDialog() {
        new Builder(getActivity())
                .setMessage(R.string.dialog_confirm_task_hide_msg)
                .setPositiveButton(R.string.confirm_hide_task,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                mTaxiApp.setTaskHidden(item.optString("id"));
                                requireActivity().getSupportFragmentManager().popBackStack();
                            }
                        }).create().show();
    }

    /**
     * Notifications are cleared only while this fragment is on screen, so one arriving while
     * hidden stays in the tray. The cast assumes the host is a BaseActivity.
     */
    public void clearNotificaitonIfVisible(TaskStatusChangeEvent changeEvent) {
        if (isVisible()) ((BaseActivity) getActivity()).clearNotification(changeEvent.getId());
    }

    /**
     * Fetches the full task by id and replaces item wholesale with the server copy. The order
     * matters: setView must re-hide the reply areas before chkTaskStatus reveals the ones that fit
     * the fresh status.
     */
    public void getReservationTaskStatus() { // 取得預約任務狀態
        Log.d(TAG, "getReservationTask");
        pd.show();
        String url = API.task(item.optString("id"));
        aq.ajax(url, null, JSONObject.class, new ApiCallbackV4(getActivity()) {

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                pd.dismiss();
            }

            @Override
            public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                item = object;
                Log.d(TAG, "getReservationTaskStatus:" + item);
                setEstimateView();
                setUserPhoneShowForeign();
                setView();
                chkTaskStatus();
            }
        });
    }

    /**
     * Branches on the latest status. NEW specify tasks show their reply buttons immediately, while
     * other NEW tasks wait for this driver's acceptance record. CANCEL shows the cancelled line.
     * Otherwise the task was dispatched: if the assigned driver id equals ours it shows success,
     * and anything else, including a missing or JSON-null driver, shows failure.
     */
    private void chkTaskStatus() {
        mStatus = CallInfo.getLatestStatusObject(item);
        Log.d(TAG, "chkTaskStatus mStatus:" + mStatus);
        if (mStatus.isNEW()) {
            if (!taskType.equals(TaskUtil.TASK_SPECIFY)) {
                getAcceptDriverStatus();
                updateAcceptanceCount();
            } else {
                setReplyTypeView();
            }
        } else if (mStatus.isCANCEL()) {
            showCancelView();
        } else if (!item.isNull("driver") && item.optJSONObject("driver").optString("id").equals(mTaxiApp.getDriverId())) {
            showSuccessView();
        } else {
            // other driver dispatched
            showFailedView();
        }
    }

    /**
     * Only the title carries the count, so refreshing the title is all that is needed once item is
     * fresh.
     */
    private void updateAcceptanceCount() {
        updateTitle();
    }

    /**
     * No-op when the host has no action bar. The title is the type title followed by the
     * acceptance-count suffix.
     */
    private void updateTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getTitleByType() + getAcceptanceCountString());
        }
    }

    /**
     * For acceptance_count 3, the task_info_acceptance_count string is formatted with "3"; zero, a
     * negative or a missing count gives "".
     */
    private String getAcceptanceCountString() {
        if (item.optInt("acceptance_count") > 0) {
            return getString(R.string.task_info_acceptance_count, Integer.toString(item.optInt("acceptance_count")));
        }
        return "";
    }

    private void showCancelView() {
        Timber.d("showCancelView");
        showTaskStatus(R.string.speedy_driver_apply_cancel_msg);
    }

    private void showFailedView() {
        showTaskStatus(R.string.speedy_driver_apply_fail_msg);
    }

    private void showSuccessView() {
        showTaskStatus(R.string.speedy_driver_apply_success_msg);
    }

    /**
     * Every outcome view funnels through here: it shows the message and hides the applied panel
     * and both reply layouts, so no action button stays active.
     */
    private void showTaskStatus(int statusString) {
        aq.id(R.id.task_status).text(statusString).visible();
        aq.id(R.id.apply_info).gone();
        aq.id(R.id.driver_reply_linearlayout_reservation).gone();
        aq.id(R.id.driver_reply_linearlayout_sepcify).gone();
    }

    /**
     * Asks the server for this driver's acceptance record on the current task and decides the
     * bottom area from it. A progress spinner covers the request and is hidden in onPostLoading on
     * either outcome.
     */
    public void getAcceptDriverStatus() {
        Log.d(TAG, "getAcceptDriverList");
        aq.id(R.id.progress_driver_reply).visible();
        aq.ajax(getAcceptStatusApiUrl(), null, JSONObject.class, new ApiCallbackV4(getActivity()) {

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                aq.id(R.id.progress_driver_reply).gone();
            }

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, "getAcceptDriverStatus:" + json.toString(2));
                    // A withdrawn application wins over any accept time. Outside an open area,
                    // nothing is revealed, so the bottom area stays empty.
                    if (json.optLong("driver_cancel_at") > 0) {
                        if (isOpenArea) showApplyCancelledView();
                        return;
                    }
                    // Missing fields read as 0 through optLong, so a driver with no record falls
                    // through to the reply buttons.
                    long accept_at = json.optLong("driver_accept_at");
                    if (accept_at > 0) {
                        showApplyInfoView(json);
                    } else {
                        setReplyTypeView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showApplyCancelledView() {
        Timber.d("showApplyCancelledView");
        showTaskStatus(R.string.speedy_driver_applied_cancel_success);
    }

    /**
     * Shows what this driver already applied with. The cancel button's listener set here replaces
     * the reflective one set in setView.
     */
    private void showApplyInfoView(JSONObject json) {
        aq.id(R.id.apply_info).visible();
        aq.id(R.id.driver_reply_linearlayout_reservation).gone();
        aq.id(R.id.status).text(R.string.speedy_driver_user_pick_applied).visible();
        aq.id(R.id.cancel).visible().clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are epoch milliseconds. Accepted at T, a tap at T+2000 shows the
                // too-soon hint, while a tap at T+3500 opens the withdraw confirmation.
                long accept_at = json.optLong("driver_accept_at");
                long now = System.currentTimeMillis();
                if (now - accept_at > MIN_TIME_TO_CANCEL)
                    chkCancelApplyDialog();
                else Toast.makeText(getActivity(), R.string.cancel_apply_task_hint, Toast.LENGTH_SHORT).show();
            }
        });
        aq.id(R.id.holder_apply_info).visible();
        if (TaskUtil.isAcceptPropose(item)) {
            // Quoted price 0 means metered: quoted_price 0 with extra 100 shows the
            // meter-plus-extra string with 100, and quoted_price 1200 shows the quoted-price
            // string with "1200".
            int price = json.optInt("quoted_price");
            String quoted_price;
            if (price == 0) {
                quoted_price = getString(R.string.charging_methods_meter);
                int extra = json.optInt("extra");
                if (extra > 0) quoted_price = getString(R.string.reservation_driver_meter_extra, extra);
            } else
                quoted_price = getString(R.string.speedy_user_pick_acceptance_item_quoted_price, Integer.toString(price));

            aq.id(R.id.quoted_price).text(R.string.my_apply_info, quoted_price).visible();
        } else {
            aq.id(R.id.quoted_price).gone();
        }

        String time = getEstimateTimeText(json);
        // LayoutUtil may return null for the estimate; then the row is hidden instead of showing
        // an empty label.
        if (time != null) {
            aq.id(R.id.estimate_time).text(R.string.task_estimate_time, time);
            aq.id(R.id.estimate_time).visible();
        } else {
            aq.id(R.id.estimate_time).gone();
        }
    }

    public String getEstimateTimeText(JSONObject json) {
        int time = json.optInt("estimate_time");
        return LayoutUtil.getEstimateTime(getActivity(), time);
    }

    private String getAcceptStatusApiUrl() {
        // {0} is the task id and {1} this driver's id; the cancel endpoint below uses the same
        // path plus "/cancel".
        return API.format("https://rides.example/api/v4/task/{0}/acceptance/{1}", item.optString("id"), mTaxiApp.getDriverId());
    }

    /**
     * Public because it is bound by name from setRank.
     */
    public void userComment() {
        Log.d(TAG, "showUserComment");
        ((DriverBaseActivity) getActivity()).startCommentPassengerListFragment(item.optJSONObject("user"), true);
    }

    /**
     * Reached when a non-FCFW application comes back task_closed. Confirm closes this screen.
     */
    public void showPassengerChooseOthersDialog() {
        String title = getString(R.string.speedy_task_dialog_title_apply_fail);
        Builder builder = new Builder(getActivity());
        builder.setTitle(title).setMessage(R.string.driver_speedy_task_status_apply_fail);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Shared by both application types for the user_cancel result. Confirm closes this screen.
     */
    private void showPassengerCancelDialog() {
        Builder builder = new Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.speedy_driver_fcfw_user_cancel))
                .setMessage(getActivity().getString(R.string.speedy_driver_fcfw_user_cancel_msg));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Replaces any existing fragment tagged "dialog" so two reject dialogs cannot stack. The
     * transaction goes on the back stack so back closes it, and this fragment is set as target so
     * the dialog can reach onReject.
     */
    public void reject() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);

        TaskRejectDialogFragment newFragment = TaskRejectDialogFragment.newInstance(new Bundle());
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "dialog");
    }

    /**
     * Posts an empty body to the reject endpoint; on success it only logs and sends analytics,
     * with no change to the view.
     */
    public void sendReject() {
        Log.d(TAG, "sendReject");
        JSONObject body = new JSONObject();
        aq.ajax(getRejectUrl(), HttpUtil.toParams(body), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                try {
                    Log.d(TAG, object.toString(2));
                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("booking")
                            .setAction("reject specify")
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
        return API.driverReject(item.optString("id"), mTaxiApp.getDriverId());
    }

    /**
     * Cancelable confirmation; only the positive button goes on to cancelApply.
     */
    public void chkCancelApplyDialog() {
        Builder builder = new Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.dialog_speedy_driver_applied_cancel_title))
                .setMessage(getActivity().getString(R.string.dialog_speedy_driver_applied_cancel_message))
                .setIcon(R.drawable.icon_alert_large);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        cancelApply();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Reuses the loading dialog while the withdraw request runs and dismisses it in onPostLoading.
     */
    public void cancelApply() {
        Log.d(TAG, "cancelApply");
        pd.show();
        try {
            JSONObject body = new JSONObject();
            body.put("driver", mTaxiApp.getDriverId());
            Log.d(TAG, "body: " + body.toString(2));
            aq.ajax(getCancelApplyUrl(), HttpUtil.toParams(body), JSONObject.class, new ApiCallbackV4(getActivity()) {

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    pd.dismiss();
                }

                @Override
                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                    try {
                        Log.d(TAG, object.toString(2));
                        String result = object.optString("result");
                        // Maps each known result to its own toast, and any other value gets the
                        // generic failure toast. The screen closes whatever the result, so the
                        // list beneath reflects it on return.
                        if (result.equals("success")) {
                            Toast.makeText(getActivity(), R.string.speedy_driver_applied_cancel_success, Toast.LENGTH_SHORT).show();
                        } else if (result.equals("duplicated")) {
                            Toast.makeText(getActivity(), R.string.speedy_driver_applied_cancel_duplicate, Toast.LENGTH_SHORT).show();
                        } else if (result.equals("user_accepted")) {
                            Toast.makeText(getActivity(), R.string.speedy_driver_applied_cancel_user_pick, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.speedy_driver_applied_cancel_failed, Toast.LENGTH_SHORT).show();
                        }
                        onBackPressed();
                        mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("booking")
                                .setAction("cancel apply")
                                .setCustomDimension(1, mTaxiApp.getDriverId())
                                .setCustomDimension(2, item.optString("id"))
                                .build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getCancelApplyUrl() {
        return API.format("https://rides.example/api/v4/task/{0}/acceptance/{1}/cancel", item.optString("id"), mTaxiApp.getDriverId());
    }

    @Override
    public void onReject(String note) {
        changeStatus("driver", "reject", note, getString(R.string.task_rejected));
    }

    @Override
    public String getStartAddress() {
        // Start address comes from TaskUtil's partial-address helper, the same one used for the
        // start line on screen.
        return TaskUtil.getPartialStartAddress(item);
    }

    @Override
    public String getEndAddress() {
        return TaskUtil.getPartialToAddress(getActivity(), item);
    }

    @Override
    public Location getPickUpLocation() {
        // Callers of this override get the superclass pick-up location after it passes through the
        // TaskUtil helper, not the superclass value directly.
        return TaskUtil.obfuscate(super.getPickUpLocation());
    }

    @Override
    public Location getEndLocation() {
        // Same treatment as the pick-up location, applied to the destination.
        return TaskUtil.obfuscate(super.getEndLocation());
    }
}

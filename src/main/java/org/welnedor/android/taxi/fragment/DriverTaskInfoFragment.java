/*
 * Shows one taxi task to the driver and lets the driver move it through its steps: accept or
 * reject, confirm arrival at pickup, complete, cancel and archive. It also offers map navigation,
 * chat, comments, reports and passenger blacklisting. The shared state is the inherited task JSON
 * in item and its latest status in mStatus. updateView turns these into view visibility plus a
 * status line, and checkTaskStatus replaces both from the server on every resume and renders
 * again. Status actions go through the inherited changeStatus, and onFinishStateChange handles a
 * finished step, either updating the screen in place for arrival or leaving it.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.receiver.DriverAlarmReceiver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.util.ApiCallback;
import org.welnedor.util.ApiDriverCallbackV4;

/**
 * Implements the reject and cancel callback interfaces; reject and cancel set this fragment as the
 * target of the dialog or screen that collects the reason.
 */
public class DriverTaskInfoFragment extends TaskInfoFragment implements TaskRejectDialogFragment.DialogRejectCallback, DriverCancelTaskFragment.DialogCancelCallback {
    private static final String TAG = "DriverTaskInfoFragment";
    /**
     * Pickup address text captured in updateView and shown in the arrival question. It is only
     * updated when the task has a pick_up object, so it keeps an older value, or stays null,
     * otherwise.
     */
    private String pickup_addr;
    /**
     * Local blacklist store, keyed by passenger id with the block reason as value. It is assigned
     * in chkBlackListStatus, which every updateView runs, so delBlackList relies on a render
     * having happened first.
     */
    private SharedPreferences pref_blacklist;

    /**
     * Serializes the task JSON to a string under the "item" argument key, since a Bundle holds
     * strings but not JSONObject.
     */
    public static DriverTaskInfoFragment newInstance(JSONObject json) {
        DriverTaskInfoFragment f = new DriverTaskInfoFragment();
        Bundle b = new Bundle();
        b.putString("item", json.toString());
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.task_info_title);
        mTaxiApp.trackDriverScreenName("/driver/TaskInfo");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // called, so the share, note and archive items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inf,
            ViewGroup container, Bundle savedInstanceState) {
        return inf.inflate(R.layout.task_info_driver, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first render uses the task JSON as it was passed in; onResume then fetches the
        // current task and renders again.
        updateView();
    }

    /**
     * Rebuilds the whole task screen from item and mStatus and runs again after each refresh, so
     * it first resets every view it may later show. Without that reset, a view left visible by an
     * earlier status, such as the finish button, would remain. The three-argument updateView
     * overload sets the status text and icon, chosen by task type: SPECIFIED defers to setStatus,
     * while FCFW and USER_PICK branch on who set the status and what it is.
     */
    private void updateView() {
        aq.id(R.id.accepted_linearlayout).gone();
        aq.id(R.id.arrived).visible();
        aq.id(R.id.finish).gone();
        aq.id(R.id.driver_reply_linearlayout).gone();
        aq.id(R.id.driver).gone();

        // Requires item to contain a user object; the rank and blacklist lookups further down need
        // it as well.
        aq.id(R.id.passenger_name).text(item.optJSONObject("user").optString("name"));

        aq.id(R.id.comment_linearlayout).gone();
        // edit_comment, showMessageWarningDialog and editTaskNote are named here as strings, so
        // renaming any of those methods requires changing these strings too.
        aq.id(R.id.comment_edit).clicked(this, "edit_comment");

        aq.id(R.id.btn_message).clicked(this, "showMessageWarningDialog");

        aq.id(R.id.layout_fare_note).gone();
        aq.id(R.id.note_edit).clicked(this, "editTaskNote");

        aq.id(R.id.block_reason).gone();

        Log.d(TAG, "item:" + item.toString());

        // pickup_addr is refreshed only when pick_up exists; without it the field keeps whatever
        // the previous render stored.
        JSONObject pick = item.optJSONObject("pick_up");
        if (pick != null) {
            pickup_addr = pick.optString("text");
            JSONObject pickLoc = pick.optJSONObject("loc");
            if (pickLoc != null) {
                double pickLat = pickLoc.optDouble("lat");
                double pickLon = pickLoc.optDouble("lng");
            }
        }

        // A tap on the destination area is handled in onEndAddressClicked, which picks its dialog
        // by whether the destination has usable coordinates.
        aq.id(R.id.endContainer).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndAddressClicked();
            }
        });

        // last_status is the fallback text for statuses that the branches below do not name.
        String type = item.optString("type");
        String last_status = getLatestStatus();

        // For SPECIFIED tasks, ACCEPT shows the arrived button and an arrival swaps arrived for
        // finish, with the accepted area visible in both cases. The text line itself is set by
        // setStatus.
        if (type.equals("SPECIFIED")) {
            // show accept&reject button
            if (mStatus.isNEW()) {
                aq.id(R.id.driver_reply_linearlayout).visible();
            } else if (mStatus.isACCEPT()) {
                aq.id(R.id.arrived).visible();
                aq.id(R.id.finish).gone();
                aq.id(R.id.accepted_linearlayout).visible();
            } else if (mStatus.isArrived()) {
                aq.id(R.id.arrived).gone();
                aq.id(R.id.finish).visible();
                aq.id(R.id.accepted_linearlayout).visible();
            } else if (mStatus.isCANCEL() || mStatus.isREJECT() || mStatus.isCOMPLETE()) {
            } else if (last_status.equals("N/A")) {
            }
            setStatus(aq);
        } else if (type.equals("FCFW")) {
            if (mStatus.isUser()) {
                if (mStatus.isCANCEL()) {
                    updateView(aq, getString(R.string.driver_speedy_task_status_user_cancel) + getMessage(), R.drawable.icon_rejected);
                } else if (mStatus.isCOMPLETE()) {
                    updateView(aq, getString(R.string.driver_speedy_task_info_status_complete), R.drawable.icon_completed);
                } else {
                    updateView(aq, last_status, R.drawable.icon_waiting);
                }
            } else if (mStatus.isDriver()) {
                if (mStatus.isFCFW_ACCEPT()) {
                    updateView(aq, getString(R.string.driver_speedy_task_status_apply_success), R.drawable.icon_accepted);
                    aq.id(R.id.accepted_linearlayout).visible();
                } else if (mStatus.isCANCEL()) {
                    updateView(aq, getString(R.string.driver_speedy_task_info_status_driver_cancel) + getMessage(), R.drawable.icon_rejected);
                } else if (mStatus.isCOMPLETE()) {
                    aq.id(R.id.accepted_linearlayout).visible();
                    aq.id(R.id.arrived).gone();
                    aq.id(R.id.finish).visible();
                    updateView(aq, getString(R.string.driver_speedy_task_info_status_complete), R.drawable.icon_completed);
                } else if (mStatus.isArrived()) {
                    aq.id(R.id.accepted_linearlayout).visible();
                    aq.id(R.id.arrived).gone();
                    aq.id(R.id.finish).visible();
                    updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
                } else {
                    updateView(aq, last_status, R.drawable.icon_waiting);
                }
            }
        } else if (type.equals("USER_PICK")) {
            if (isApplyCancel()) {
                updateView(aq, getString(R.string.speedy_task_dialog_title_apply_cancel) + getMessage(), R.drawable.icon_rejected);
                aq.id(R.id.quoted_price).gone();
                aq.id(R.id.passengerHolder).gone();
                aq.id(R.id.estimate_time).gone();
            } else if (isApplyFail()) {
                updateView(aq, getString(R.string.driver_speedy_task_status_apply_fail), R.drawable.icon_rejected);
                aq.id(R.id.quoted_price).gone();
                aq.id(R.id.passengerHolder).gone();
                aq.id(R.id.estimate_time).gone();
            } else {
                if (mStatus.isUser()) {
                    if (mStatus.isNEW()) {
                        // While the passenger has not yet chosen, the finish button stays hidden
                        // next to the waiting message.
                        aq.id(R.id.finish).gone();
                        updateView(aq, getString(R.string.driver_speedy_task_status_waiting_for_user_to_accept), R.drawable.icon_waiting);
                    } else if (mStatus.isUSER_PICK_ACCEPT()) {
                        updateView(aq, getString(R.string.driver_speedy_task_status_apply_success), R.drawable.icon_accepted);
                        aq.id(R.id.accepted_linearlayout).visible();
                    } else if (mStatus.isCANCEL()) {
                        updateView(aq, getString(R.string.driver_speedy_task_status_user_cancel) + getMessage(), R.drawable.icon_rejected);
                    } else if (mStatus.isCOMPLETE()) {
                        updateView(aq, getString(R.string.driver_speedy_task_info_status_complete), R.drawable.icon_completed);
                    } else if (mStatus.isArrived()) {
                        aq.id(R.id.accepted_linearlayout).visible();
                        aq.id(R.id.arrived).gone();
                        aq.id(R.id.finish).visible();
                        updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
                    } else {
                        updateView(aq, last_status, R.drawable.icon_waiting);
                    }
                } else if (mStatus.isDriver()) {
                    if (mStatus.isCANCEL()) {
                        updateView(aq, getString(R.string.driver_speedy_task_info_status_driver_cancel) + getMessage(), R.drawable.icon_rejected);
                    } else if (mStatus.isCOMPLETE()) {
                        updateView(aq, getString(R.string.driver_speedy_task_info_status_complete), R.drawable.icon_completed);
                    } else if (mStatus.isArrived()) {
                        aq.id(R.id.accepted_linearlayout).visible();
                        aq.id(R.id.arrived).gone();
                        aq.id(R.id.finish).visible();
                        updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
                    } else {
                        updateView(aq, last_status, R.drawable.icon_waiting);
                    }
                }
            }
        }

        // buttons
        aq.id(R.id.accept).clicked(this, "accept");
        // Like the accept binding above, these handlers are named by strings. Renaming reject,
        // showConfirmCancelDialog, chkCompleteDialog, chkArrivedDialog or report needs these
        // strings changed too.
        aq.id(R.id.reject).clicked(this, "reject");
        aq.id(R.id.cancel).clicked(this, "showConfirmCancelDialog");
        aq.id(R.id.finish).clicked(this, "chkCompleteDialog");
        aq.id(R.id.arrived).clicked(this, "chkArrivedDialog");
        aq.id(R.id.passenger_report_img).clicked(this, "report");
        aq.id(R.id.driver_report_img).gone();
        aq.id(R.id.btn_navigation_start).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start navigation targets the pickup object, read from item at tap time so that
                // it follows refreshed data.
                showNavigationDialog(item.optJSONObject("pick_up"));
            }
        });
        aq.id(R.id.btn_navigation_end).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationEndClicked();
            }
        });

        // A finished task switches to the archive menu in onPrepareOptionsMenu, so the menu must
        // be rebuilt when a refresh reveals a finished status.
        if (isTaskFinish()) {
            getActivity().invalidateOptionsMenu();
        }

        // Navigation to pickup is offered only after ACCEPT or USER_PICK_ACCEPT, and navigation to
        // the destination only after arrival. Both are recalculated on every render.
        if (mStatus.isACCEPT() || mStatus.isUSER_PICK_ACCEPT()) {
            aq.id(R.id.btn_navigation_start).visible();
        } else {
            aq.id(R.id.btn_navigation_start).gone();
        }
        if (mStatus.isArrived()) {
            aq.id(R.id.btn_navigation_end).visible();
        } else {
            aq.id(R.id.btn_navigation_end).gone();
        }

        LayoutUtil.setAvgRank(aq, item.optJSONObject("user"));
        int rankCount = item.optJSONObject("user").optInt("rank_count");

        aq.id(R.id.holder_passenger).clicked(this, "userComment");

        // Runs on each render, so the block or unblock label follows the local blacklist.
        chkBlackListStatus();

        setPayView();
    }

    /**
     * Complete, cancel and reject count as finished. This decides both the archive menu and the
     * menu rebuild in updateView.
     */
    public boolean isTaskFinish() {
        return mStatus.isCOMPLETE() || mStatus.isCANCEL() || mStatus.isREJECT();
    }

    /**
     * isNull is true for a missing key as well as for a JSON null, so these three checks split
     * tasks three ways: no driver (isApplyCancel), this driver (isApplySuccess) and another driver
     * (isApplyFail). Example: a driver id equal to the logged-in driver's id gives success, which
     * also routes getTaskUrl to the driver endpoint.
     */
    public boolean isApplySuccess() {
        return !item.isNull("driver") && item.optJSONObject("driver").optString("id").equals(mTaxiApp.getDriver().getId());
    }

    public boolean isApplyFail() {
        return !item.isNull("driver") && !item.optJSONObject("driver").optString("id").equals(mTaxiApp.getDriver().getId());
    }

    /**
     * updateView treats this as the driver's application having been cancelled for USER_PICK
     * tasks.
     */
    public boolean isApplyCancel() {
        return item.isNull("driver");
    }

    /**
     * Sets the status line and icon for SPECIFIED tasks; within this class updateView calls it
     * only for that type. User-set and driver-set statuses get separate wording, REJECT is handled
     * only when the driver set it, and any status not named here shows the raw latest status with
     * the unread icon.
     */
    protected void setStatus(AQuery aq) {
        String last_status = getLatestStatus();

        if (mStatus.isUser()) {
            if (mStatus.isNEW()) {
                updateView(aq, getString(R.string.driver_task_info_status_waiting_for_your_to_accept), R.drawable.icon_unread);
            } else if (mStatus.isCANCEL()) {
                updateView(aq, getString(R.string.driver_task_info_status_user_cancel) + getMessage(), R.drawable.icon_rejected);
            } else if (mStatus.isCOMPLETE()) {
                updateView(aq, getString(R.string.driver_task_info_status_complete), R.drawable.icon_completed);
            } else if (mStatus.isArrived()) {
                updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
            } else {
                updateView(aq, last_status, R.drawable.icon_unread);
            }
        } else if (mStatus.isDriver()) {
            if (mStatus.isACCEPT()) {
                updateView(aq, getString(R.string.driver_task_info_status_driver_accept), R.drawable.icon_accepted);
            } else if (mStatus.isREJECT()) {
                updateView(aq, getString(R.string.driver_task_info_status_driver_reject) + getMessage(), R.drawable.icon_rejected);
            } else if (mStatus.isCANCEL()) {
                updateView(aq, getString(R.string.driver_task_info_status_driver_cancel) + getMessage(), R.drawable.icon_rejected);
            } else if (mStatus.isCOMPLETE()) {
                updateView(aq, getString(R.string.driver_task_info_status_complete), R.drawable.icon_completed);
            } else if (mStatus.isArrived()) {
                updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
            } else {
                updateView(aq, last_status, R.drawable.icon_unread);
            }
        }
    }

    /**
     * Runs again after invalidateOptionsMenu. Finished tasks get the archive task menu and others
     * get the driver task menu from MenuUtil.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (canArchive()) {
            MenuUtil.addCanArchiveTaskMenu(menu);
        } else {
            MenuUtil.addDriverTaskMenu(menu);
        }
    }

    /**
     * Share and note edits still fall through to the superclass and return its result; only
     * archive reports the event as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.share_task) {
            share();
        } else if (itemId == R.id.edit_task_note) {
            editTaskNote();
        } else if (itemId == R.id.archive) {
            showArchiveTaskConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also bound by name as the note_edit click handler in updateView, so renaming it needs that
     * string changed.
     */
    public void editTaskNote() {
        ((DriverBaseActivity) getActivity()).startDriverTaskNoteFragment(item);
    }

    /**
     * Archiving is allowed exactly when isTaskFinish holds.
     */
    private boolean canArchive() {
        return isTaskFinish();
    }

    /**
     * Asks for confirmation before archiveTask runs; the negative button just closes the dialog.
     */
    private void showArchiveTaskConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.task_archive_confirm));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                archiveTask();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts an empty JSON body to the driver archive endpoint for this task. On success it flags
     * changeable, tells the activity to archive the task by id, goes back and sends an analytics
     * event. The transmitting dialog is dismissed in both onSuccess and onPostLoading.
     */
    private void archiveTask() {
        showTransmittingDialog();
        aq.ajax(API.driverArchiveTask(mTaxiApp.getDriverId(), item.optString("id")), HttpUtil.toParams(new JSONObject()),
                JSONObject.class,
                new ApiDriverCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                        dismissTransmittingDialog();
                        try {
                            // toString(2) is the call that can throw the JSONException caught
                            // below; if it throws, none of the following steps run.
                            Log.d(TAG, json.toString(2));
                            Toast.makeText(getActivity(), R.string.task_archive_done, Toast.LENGTH_SHORT).show();
                            // changeable may be null; when present, it is flagged before the
                            // screen is left.
                            if (changeable != null) {
                                changeable.setChanged(true);
                            }
                            ((DriverBaseActivity) getActivity()).archiveTask(item.optString("id"));
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                            mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Driver")
                                    .setAction("Archive Task")
                                    .build());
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
    }

    /**
     * The local status-change check runs before the server refresh. Either one can change the
     * screen, the first by leaving it.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkIfTaskStatusChange();
        checkTaskStatus();
    }

    /**
     * Leaves the screen when the app holds a status change for this task that is newer than
     * updateTime. Example: a pair for task "42" with status time 2000 against an updateTime of
     * 1500 triggers it, while time 1500 or a different task id does not. The back press is posted
     * to the view's queue rather than run inside onResume, and it checks isAdded again because the
     * fragment may be detached by then.
     */
    public void checkIfTaskStatusChange() {
        TaskStatusPair pair = mTaxiApp.getDriverTaskStatusChange();
        if (pair != null && pair.task.equals(item.optString("id")) && pair.status.time > updateTime) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return; // not attached to an activity

                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The ByAddress helpers pass the task's address text. The ByLocation helpers pass the
     * coordinate string that getLatLng builds from TaskUtil.getLocation.
     */
    private void searchByAddress(JSONObject addrObj) {
        String address = addrObj.optString("text");
        search(address);
    }

    private void searchByLocation(JSONObject addrObj) {
        Location loc = TaskUtil.getLocation(addrObj);
        search(getLatLng(loc));
    }

    private void navigationByAddress(JSONObject addrObj) {
        String address = addrObj.optString("text");
        navigate(address);
    }

    private void navigationByLocation(JSONObject addrObj) {
        Location loc = TaskUtil.getLocation(addrObj);
        navigate(getLatLng(loc));
    }

    /**
     * search and navigate put the query into a Google Maps URL and hand it to whichever app
     * handles ACTION_VIEW; navigate also asks for driving directions.
     */
    private void search(String coordinate) {
        String url = API.format("https://www.google.com/maps/search/?api=1&query={0}", coordinate);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void navigate(String coordinate) {
        String url = API.format("https://www.google.com/maps/dir/?api=1&destination={0}&travelmode=driving", coordinate);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A destination at exactly 0,0 is treated as having no coordinates, and the driver can close
     * the dialog or navigate by the address text instead. Any other location, even one with a
     * single axis at zero, opens the regular navigation choice dialog.
     */
    private void onNavigationEndClicked() {
        Location endLoc = getEndLocation();
        if (endLoc.getLatitude() == 0 && endLoc.getLongitude() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(getString(R.string.route_planning_error_message, getEndAddress()))
                    .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.try_google_map_search, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            navigationByAddress(item.optJSONObject("to"));
                        }
                    })
                    .create().show();
        } else {
            showNavigationDialog(item.optJSONObject("to"));
        }
    }

    /**
     * Uses the same 0,0 test as onNavigationEndClicked. Without coordinates the choices are to
     * copy the address or to search by its text; otherwise the full address action list is shown.
     */
    private void onEndAddressClicked() {
        final JSONObject addrObj = item.optJSONObject("to");
        Location endLoc = getEndLocation();
        if (endLoc.getLatitude() == 0 && endLoc.getLongitude() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(getString(R.string.location_error_message, getEndAddress()))
                    .setPositiveButton(R.string.dialog_address_copy_item, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            copyAddressToClipboard(addrObj);
                        }
                    })
                    .setNegativeButton(R.string.try_google_map_search, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            searchByAddress(addrObj);
                        }
                    })
                    .create().show();
        } else {
            showAddressActionDialog(addrObj);
        }
    }

    /**
     * The step strings passed to changeStatus in this class are accept, reject, cancel, complete
     * and arrived; onFinishStateChange compares against these same values.
     */
    public void accept() {
        Log.d(TAG, "accept");
        changeStatus("driver", "accept", null, getString(R.string.task_accepted));
    }

    /**
     * Shows the reject-reason dialog. Any fragment already tagged "dialog" is removed in the same
     * transaction so that two do not stack; cancel also uses that tag for its screen. Setting this
     * fragment as target gives the dialog a path to onReject.
     */
    public void reject() {
        Log.d(TAG, "reject");

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        TaskRejectDialogFragment d = TaskRejectDialogFragment.newInstance(new Bundle());
        d.setTargetFragment(this, 0);
        d.show(ft, "dialog");
    }

    /**
     * Uses a custom layout sized from dimension resources. OK dismisses first and then opens the
     * cancel-reason screen; the other button only dismisses.
     */
    public void showConfirmCancelDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
        dialog.setContentView(R.layout.dialog_driver_cancel_confirm);
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
        dialog.getWindow().setLayout(width, height);

        TextView ok = (TextView) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancel();
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Replaces the main content with the cancel screen and adds it to the back stack, so Back
     * returns here. commitAllowingStateLoss lets the commit go through even after the activity has
     * saved its state, at the cost of losing it if that state is restored.
     */
    public void cancel() {
        Log.d(TAG, "cancel");

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        DriverCancelTaskFragment fragment = DriverCancelTaskFragment.newInstance(item);
        fragment.setTargetFragment(this, 0);
        ft.replace(R.id.content_frame, fragment, "dialog");
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    /**
     * The reason from the cancel screen is sent along with the cancel step.
     */
    @Override
    public void onCancel(String reason) {
        changeStatus("driver", "cancel", reason, getString(R.string.task_canceled));
    }

    /**
     * Confirmation before complete; only OK proceeds.
     */
    public void chkCompleteDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage(R.string.chk_dialog_task_driver_complete_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        complete();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void complete() {
        Log.d(TAG, "complete");
        changeStatus("driver", "complete", null, getString(R.string.task_completed));
    }

    /**
     * Inflates a custom layout so the question can include pickup_addr; confirming calls arrived.
     */
    public void chkArrivedDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_driver_arrived_check, null);
        TextView txt_message = (TextView) layout.findViewById(R.id.text_message);
        txt_message.setText(getString(R.string.chk_dialog_task_arrived, pickup_addr));

        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        arrived();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void arrived() {
        Log.d(TAG, "arrived");
        changeStatus("driver", "arrived", null, getString(R.string.task_arrived));
    }

    /**
     * Records the step as the driver's latest status with the current time, and flags changeable.
     * Arrival keeps this screen and updates it in place, matching what updateView shows for a
     * driver arrival; every other step pops the back stack. Example: complete pops and then opens
     * the passenger comment screen, cancel pops and clears the reminder alarm, and accept or
     * reject only pop.
     */
    @Override
    public void onFinishStateChange(String step) {
        mTaxiApp.setDriverTaskStatus(new TaskStatusPair(item.optString("id"),
            new Status("driver", System.currentTimeMillis(), step, null)));
        if (changeable != null) {
            changeable.setChanged(true);
        }

        if (step.equals("arrived")) {
            aq.id(R.id.accepted_linearlayout).visible();
            aq.id(R.id.arrived).gone();
            aq.id(R.id.finish).visible();
            updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
            aq.id(R.id.btn_navigation_start).gone();
            aq.id(R.id.btn_navigation_end).visible();
        } else {
            requireActivity().getSupportFragmentManager().popBackStack();
            if (step.equals("cancel")) {
                removeAlarm();
            } else if (step.equals("complete")) {
                comment();
            }
        }
    }

    /**
     * Cancels the pickup reminder only if the driver_alarm prefs hold this task id. The
     * PendingIntent is rebuilt with the same receiver class and with a request code of alarmTime
     * cast to int; AlarmManager.cancel matches on those, not on the extras. Example: a pickup at
     * 7,200,000 ms gives alarmTime 3,600,000 and request code 3600000; larger values keep only
     * their low 32 bits in the cast.
     */
    private void removeAlarm() {
        SharedPreferences pref = getActivity().getSharedPreferences("driver_alarm", Context.MODE_PRIVATE);
        if (pref.contains(item.optString("id"))) {
            long pickUpTime = item.optJSONObject("pick_up").optLong("time");
            long alarmTime = pickUpTime - 60 * 60 * 1000;

            Intent alarmIntent = new Intent(getActivity(), DriverAlarmReceiver.class);
            alarmIntent.putExtra("name", item.optJSONObject("user").optString("name")).putExtra("id", item.optString("id"));

            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), (int) alarmTime, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            // commit writes synchronously, so a later check in this process no longer finds the
            // task id.
            pref.edit().remove(item.optString("id")).commit();
        }
    }

    /**
     * Also bound by name to the comment prompt in setRankInTask.
     */
    public void comment() {
        Log.d(TAG, "comment");

        String task_id = item.optString("id");
        ((DriverBaseActivity) getActivity()).startCommentPassengerFragment(task_id, item.optJSONObject("user"));
    }

    @Override
    public Tracker getTracker() {
        return mTaxiApp.getDriverTracker();
    }

    public void report() {
        String user_id = item.optJSONObject("user").optString("id");
        String task_id = item.optString("id");
        ((DriverBaseActivity) getActivity()).startReportPassengerFragment(user_id, task_id);
    }

    /**
     * Bound by name as the block label handler in chkBlackListStatus when the passenger is not
     * blacklisted.
     */
    public void block() {
        String user_id = item.optJSONObject("user").optString("id");
        String task_id = item.optString("id");
        ((DriverBaseActivity) getActivity()).startBlockPassengerFragment(user_id, task_id, true);
    }

    /**
     * Bound by name when the passenger is blacklisted; confirming calls unBlock.
     */
    public void showChkUnblockDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.unblock_user_title)
                .setMessage(R.string.unblock_user_confirm_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unBlock();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sends a DELETE for this passenger on the driver's blacklist. Only after onSuccess does it
     * remove the local entry and run chkBlackListStatus again, which changes the label back to
     * block and rebinds it. The transmitting dialog closes in onPostLoading.
     */
    public void unBlock() {
        showTransmittingDialog();
        String url = String.format("https://api.example/api/driver/%s/blacklist/%s", mTaxiApp.getDriverId(), item.optJSONObject("user").optString("id"));
        aq.ajax(url, HttpUtil.toParams(new JSONObject()), JSONObject.class, new ApiCallback(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    delBlackList();
                    Toast.makeText(getActivity(), R.string.unblock_user_submit_success, Toast.LENGTH_SHORT).show();
                    chkBlackListStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }
        }.method(AQuery.METHOD_DELETE));
    }

    /**
     * Uses pref_blacklist as last assigned by chkBlackListStatus.
     */
    private void delBlackList() {
        pref_blacklist.edit().remove(item.optJSONObject("user").optString("id")).commit();
    }

    /**
     * Reads the driver_blacklist prefs on each call. A listed passenger gets the unblock label
     * and, if a non-empty reason is stored, the reason line; because getString defaults to "", a
     * missing value also hides it. A passenger who is not listed gets the block label and no
     * reason.
     */
    private void chkBlackListStatus() {
        pref_blacklist = getActivity().getSharedPreferences("driver_blacklist", Context.MODE_PRIVATE);
        String user_id = item.optJSONObject("user").optString("id");
        if (pref_blacklist.contains(user_id)) {
            aq.id(R.id.text_block_passenger).text(R.string.unblock_user).clicked(this, "showChkUnblockDialog");
            String reason = pref_blacklist.getString(user_id, "");
            if (reason.isEmpty()) {
                aq.id(R.id.block_reason).gone();
            } else {
                aq.id(R.id.block_reason).text(reason).visible();
            }
        } else {
            aq.id(R.id.text_block_passenger).text(R.string.block_user).clicked(this, "block");
            aq.id(R.id.block_reason).gone();
        }
    }

    /**
     * The reason from the reject dialog is sent along with the reject step.
     */
    @Override
    public void onReject(String reason) {
        changeStatus("driver", "reject", reason, getString(R.string.task_rejected));
    }

    /**
     * Shows the comment section when either comment object exists. comment4driver is shown only if
     * its rank is 5 or TaskUtil.isCommentDelayFinish(item) holds, so rank 4 stays hidden until the
     * delay ends while rank 5 shows at once. A missing reply_time offers the reply edit; otherwise
     * the reply and its date are shown, and tapping them also opens reply_comment.
     */
    public void setRankInTask() {
        JSONObject comment4driver = item.optJSONObject("driver_comment");
        JSONObject comment4user = item.optJSONObject("user_comment");

        if (comment4driver != null || comment4user != null) {
            aq.id(R.id.layout_comment_task).visible();

            DateFormat dateFormat = DateFormat.getDateInstance();

            if (comment4driver != null && (comment4driver.optInt("rank") == 5 || TaskUtil.isCommentDelayFinish(item))) {
                aq.id(R.id.driver_comment).visible();
                aq.id(R.id.comment_driver).text(comment4driver.optString("comment"));
                aq.id(R.id.rating_driver).getRatingBar().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                aq.id(R.id.rating_driver).getRatingBar().setRating(comment4driver.optInt("rank"));
                // Date(long) reads the time fields as epoch milliseconds; the format is the
                // default locale's date style.
                aq.id(R.id.date_driver).text(dateFormat.format(new Date(comment4driver.optLong("time"))));

                if (comment4driver.isNull("reply_time")) {
                    aq.id(R.id.reply_comment_edit).visible().clicked(this, "reply_comment");
                    aq.id(R.id.reply_layout).gone();
                } else {
                    aq.id(R.id.reply_comment_edit).gone();
                    aq.id(R.id.reply_layout).visible().clicked(this, "reply_comment");
                    aq.id(R.id.reply_date).text("(" + dateFormat.format(new Date(comment4driver.optLong("reply_time"))) + ")");
                    aq.id(R.id.reply_comment).text(comment4driver.optString("reply_comment"));
                }
            } else {
                aq.id(R.id.driver_comment).gone();
            }

            if (comment4user != null) {
                aq.id(R.id.user_comment).visible();
                aq.id(R.id.comment).text(comment4user.optString("comment"));
                aq.id(R.id.rating).getRatingBar().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                aq.id(R.id.rating).getRatingBar().setRating(comment4user.optInt("rank"));
                aq.id(R.id.date).text(dateFormat.format(new Date(comment4user.optLong("time"))));

                // Once the delay has passed, the passenger comment can no longer be edited.
                if (TaskUtil.isCommentDelayFinish(item)) {
                    aq.id(R.id.comment_edit).gone();
                }
            } else {
                aq.id(R.id.user_comment).gone();
            }
        }

        // The comment prompt appears only for cancelled or completed tasks with no comment4user
        // yet, before the delay passes, and when isSpecifyAndNotAccept is false. updateView hid
        // it, so in every other case it stays hidden.
        if ((mStatus.isCANCEL() || mStatus.isCOMPLETE()) && comment4user == null && !TaskUtil.isCommentDelayFinish(item) && !isSpecifyAndNotAccept()) {
            aq.id(R.id.comment_linearlayout).visible().animate(android.R.anim.fade_in).clicked(this, "comment");
        }
    }

    /**
     * Bound by name to comment_edit in updateView; it passes the existing comment object so that
     * it can be edited.
     */
    public void edit_comment() {
        ((DriverBaseActivity) getActivity()).startCommentPassengerFragment(item.optString("id"),
                item.optJSONObject("user_comment"), item.optJSONObject("user"));
    }

    /**
     * Bound by name to both the reply edit and the reply layout in setRankInTask.
     */
    public void reply_comment() {
        ((DriverBaseActivity) getActivity()).startCommentReplyPassengerFragment(item.optString("id"),
                item.optJSONObject("driver_comment"));
    }

    /**
     * Fetches the current task, replaces item and mStatus, then renders again. The isAdded guard
     * drops replies that arrive after the fragment has left its activity. updateView must run
     * first, because it hides the fare note and the comment prompt, which setFareNoteUI and
     * setRankInTask only ever show.
     */
    private void checkTaskStatus() {
        aq.ajax(getTaskUrl(), JSONObject.class, new ApiDriverCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                if (!isAdded()) return; // not attached to an activity

                item = json;
                mStatus = CallInfo.getLatestStatusObject(item);

                updateView();
                setRankInTask();
                updateMessageView();
                setFareNoteUI();
            }
        });
    }

    /**
     * Uses the driver-scoped task endpoint when this driver holds the task, and the general task
     * endpoint otherwise, including when no driver is set.
     */
    String getTaskUrl() {
        return isApplySuccess() ? API.driverTask(mTaxiApp.getDriverId(), item.optString("id")) : API.task(item.optString("id"));
    }

    /**
     * The row is shown only when the integer value is positive, but it displays the raw string. A
     * string "12.5" passes the test as 12 and shows as 12.5, while a missing or zero amount hides
     * the row.
     */
    private void setPayView() {
        if (item.optInt("total_amount") > 0) {
            aq.id(R.id.text_total_amount).text(item.optString("total_amount"));
            aq.id(R.id.layout_total_amount).clicked(this, "openTaskPaymentHistory").visible();
        } else {
            aq.id(R.id.layout_total_amount).gone();
        }
    }

    /**
     * Bound by name to the total amount row in setPayView.
     */
    public void openTaskPaymentHistory() {
        ((DriverBaseActivity) getActivity()).startDriverTaskPaymentHistoryListFragment(item.optString("id"));
    }

    /**
     * Builds one line from driver_extra: the fare through the fare_and_note_info format, then the
     * note after a comma. Fare "300" with note "bags" gives the formatted fare followed by ",
     * bags", and a note alone gives just "bags". The isNull checks keep JSON nulls from showing as
     * text; with neither value the layout stays as updateView left it, hidden.
     */
    private void setFareNoteUI() {
        JSONObject driverExtra = item.optJSONObject("driver_extra");
        String fareNote = "";
        if (driverExtra != null) {
            if (!driverExtra.isNull("fare") && !driverExtra.optString("fare").isEmpty()) {
                fareNote = getString(R.string.fare_and_note_info, driverExtra.optString("fare"));
            }
            if (!driverExtra.isNull("note") && !driverExtra.optString("note").isEmpty()) {
                fareNote = fareNote.isEmpty() ? driverExtra.optString("note") : fareNote + ", " + driverExtra.optString("note");
            }
        }
        if (!fareNote.isEmpty()) {
            aq.id(R.id.layout_fare_note).visible();
            aq.id(R.id.text_fare_note).text(fareNote);
        }
    }

    /**
     * Appends message_count to the contact label when it is positive, so 3 adds " (3)". Zero
     * leaves the label as it already was, since it is never reset here.
     */
    private void updateMessageView() {
        int unread = item.optInt("message_count");
        if (unread > 0) {
            aq.id(R.id.text_message).text(getString(R.string.contact_passenger) + " (" + unread + ")");
        }
    }

    /**
     * Picks the action by comparing the tapped label with string resources rather than by its
     * index, so the array entries must equal those strings. A label that matches none only closes
     * the dialog.
     */
    @Override
    public void showAddressActionDialog(final JSONObject addrObj) {
        final String[] mArray = getResources().getStringArray(R.array.driver_address_item);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mArray);
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = mArray[which];
                        if (selected.equals(getString(R.string.dialog_search_by_location))) {
                            searchByLocation(addrObj);
                        } else if (selected.equals(getString(R.string.dialog_search_by_address))){
                            searchByAddress(addrObj);
                        } else if (selected.equals(getString(R.string.dialog_address_copy_item))) {
                            copyAddressToClipboard(addrObj);
                        }
                        dialog.dismiss();
                    }
                }).create();
        ad.show();
    }

    /**
     * Uses the same label matching as showAddressActionDialog, with navigate-by-location and
     * navigate-by-address choices.
     */
    public void showNavigationDialog(final JSONObject addrObj) {
        final String[] mArray = getResources().getStringArray(R.array.driver_navigation_address_item);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mArray);
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = mArray[which];
                        if (selected.equals(getString(R.string.dialog_navigate_by_location))) {
                            navigationByLocation(addrObj);
                        } else if (selected.equals(getString(R.string.dialog_navigate_by_address))){
                            navigationByAddress(addrObj);
                        }
                        dialog.dismiss();
                    }
                }).create();
        ad.show();
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it; OK then opens the chat
     * through message().
     */
    public void showMessageWarningDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_driver_chat_warning, null);
        AQuery query = new AQuery(view);
        final androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.MaterialAlertDialog_rounded)
                .setView(view)
                .setCancelable(false)
                .create();

        query.id(R.id.btn_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                message();
            }
        });

        query.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Passes the whole task JSON to the chat screen.
     */
    public void message() {
        Log.d(TAG, "message_driver");
        ((DriverBaseActivity) getActivity()).startDriverMessageChatFragment(item);
    }

    /**
     * Bound by name to the passenger holder; it opens the list of comments about this user.
     */
    public void userComment() {
        Log.d(TAG, "showUserComment");
        ((DriverBaseActivity) getActivity()).startCommentPassengerListFragment(item.optJSONObject("user"), true);
    }

    /**
     * Uses the address as both the clip label and its text, then confirms with a toast.
     */
    private void copyAddressToClipboard(JSONObject addrObj) {
        String address = addrObj.optString("text");
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(address, address);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.copy_address_success, Toast.LENGTH_SHORT).show();
    }

    public void openDriverProfile() {
    }
}

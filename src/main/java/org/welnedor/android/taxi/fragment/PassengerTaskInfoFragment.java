/*
 * Shows a passenger one taxi task: the driver card, a status banner picked from the task type and
 * latest status, the driver's distance to the pickup point, ratings, fare note, payment entry and
 * actions such as cancel, complete, archive, block, favourite and rebook. The task JSON in item,
 * the status in mStatus and the cached driver object are shared by every method and replaced
 * whenever checkTaskStatus gets a fresh copy of the task from the server. onViewCreated hides the
 * optional sections and draws from the initial item, then onResume refetches the task and the
 * set…View methods reveal what applies. While a driver is assigned and pickup is near, a Handler
 * loop re-reads the driver location every ten seconds between onResume and onPause. Many handlers
 * are bound by name through AQuery clicked(this, "name"), so renaming such a public method breaks
 * its button silently.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;
import org.welnedor.android.taxi.dialog.DialogUtil;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.model.CallInfo;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.model.User;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.FacebookUtil;
import org.welnedor.android.taxi.util.GooglePayHelper;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.PhoneUtils;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

import timber.log.Timber;

/**
 * Receives the cancel reason from TaskPassengerCancelDialogFragment through onCancel and the end
 * of the add-favourite-location flow through onAddToFavLocationFinished.
 */
public class PassengerTaskInfoFragment extends TaskInfoFragment implements
        TaskPassengerCancelDialogFragment.DialogCancelCallback,
        AddToFavLocationCallback {
    private static final String TAG = "PassengerTaskInfoFragment";

    /**
     * Task type from item, compared in setStatusView with "SPECIFIED", "FCFW" and "USER_PICK";
     * optString gives "" rather than null, so equals never throws here, and any other value leaves
     * the banner as the layout drew it.
     */
    private String type;
    /**
     * Cached driver object of the task, null when the task has no driver; updateDistance writes
     * the freshly fetched location into its "loc" key, so distance text reads from here and not
     * from item.
     */
    private JSONObject driver;
    /**
     * Delay between two driver location requests: 10 * 1000 = 10,000 ms.
     */
    public static final int DELAY_MILLIS_10_SECONDS = 10 * 1000;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the fragment; it only ever runs getDriverLocationRunnable.
     */
    Handler handler = new Handler();
    /**
     * Assigned in chkBlackListStatus; unBlockDriver edits it, so it depends on chkBlackListStatus
     * having run, which happens in onViewCreated only when the task has a driver.
     */
    private SharedPreferences pref_blacklist;
    /**
     * Polling switch: the request callback reschedules only while this is true, so
     * stopUpdateDistance also ends the loop when a request is still in flight.
     */
    private AtomicBoolean isUpdateDistance = new AtomicBoolean(false);

    /**
     * Passes the task as a JSON string under the "item" argument; item must not be null, since
     * toString is called on it.
     */
    public static PassengerTaskInfoFragment newInstance(JSONObject item) {
        PassengerTaskInfoFragment taskInfoFragment = new PassengerTaskInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("item", item.toString());
        taskInfoFragment.setArguments(bundle);
        return taskInfoFragment;
    }

    /**
     * Reads type and driver from item right after super.onCreate, so item has to be populated by
     * the time the base class returns; registering here pairs with unregistering in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        type = item.optString("type");
        driver = item.optJSONObject("driver");
        setTitle(R.string.task_info_title);
        mTaxiApp.trackScreenName("/user/TaskInfo");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Inflates the passenger task layout; all view setup is done afterwards in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.task_info_user, container, false);

    }

    /**
     * Order matters here: optional sections are hidden first and only the driver card and status
     * are filled from the initial item; checkTaskStatus later reveals message, fare, payment and
     * comment sections from the server copy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateDistanceView();
        aq.id(R.id.driver).visible();
        aq.id(R.id.passengerHolder).gone();
        aq.id(R.id.comment_linearlayout).gone();
        aq.id(R.id.holder_message).gone();
        aq.id(R.id.layout_fare_note).gone();
        // AQuery clicked(this, "name") looks the handler up by method name, so the string must
        // match a public no-argument method of this class.
        aq.id(R.id.note_edit).clicked(this, "editTaskNote");
        aq.id(R.id.text_pay).clicked(this, "chkPayStatus");
        aq.id(R.id.layout_pay).gone();
        aq.id(R.id.block_reason).gone();
        aq.id(R.id.text_driver_location_hint).gone();

        // When the task has no driver the whole driver card is hidden and no blacklist state is
        // read.
        if (!item.isNull("driver")) {
            driver = item.optJSONObject("driver");
            final String driverId = driver.optString("id");

            String photoUrl = null;
            // The photo URL sits one level deeper, at driver.photo.photo; both levels must be
            // non-null before it is used.
            if (!driver.isNull("photo") && !driver.optJSONObject("photo").isNull("photo")) {
                photoUrl = driver.optJSONObject("photo").optString("photo");
            }
            // Ids prefixed "fb_" fall back to the Facebook profile picture of the id without its
            // three-character prefix, so "fb_12345" asks for the picture of "12345"; other drivers
            // keep the layout's default avatar when no photo URL is given.
            if (driverId.startsWith("fb_")) {
                if (photoUrl != null) {
                    aq.id(R.id.avatar).image(photoUrl);
                } else {
                    aq.id(R.id.avatar).image(FacebookUtil
                            .pictureLarge(driverId.substring(3)));
                }
                aq.id(R.id.avatar).getImageView()
                        .setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (photoUrl != null) {
                aq.id(R.id.avatar).image(photoUrl);
                aq.id(R.id.avatar).getImageView()
                        .setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            String phone = driver.optString("phone");
            aq.id(R.id.name).text(driver.optString("name"));
            aq.id(R.id.plate).text(driver.optString("plate"));
            aq.id(R.id.model).text(driver.optString("model"));
            aq.id(R.id.phone).text(phone);
            aq.id(R.id.driver).clicked(this, "onDriverClicked");
            // Sets the block/unblock button text and handler from the local blacklist, and loads
            // pref_blacklist for unBlockDriver.
            chkBlackListStatus();
        } else {
            aq.id(R.id.driver).gone();
        }

        // Kept hidden until a task is completed here or setRankInTask decides a rating can still
        // be given.
        aq.id(R.id.comment_linearlayout).gone().clicked(this, "comment");

        setStatusView();


        aq.id(R.id.cancel).clicked(this, "cancel");
        aq.id(R.id.finish).clicked(this, "chkCompleteDialog");
        aq.id(R.id.passenger_report_img).gone();
        aq.id(R.id.driver_report_img).clicked(this, "report");

        aq.id(R.id.btn_phone).clicked(this, "call_driver");
        aq.id(R.id.btn_message).clicked(this, "message");
        aq.id(R.id.comment_edit).clicked(this, "comment_edit");
        // Needs hasDriver and the driver field, both set above, so it must stay after the driver
        // block.
        setFavBtn();
        setDriverActionView();

        setPayView();
    }

    /**
     * Rebuilds the banner, distance holder and rebook/cancel buttons from type and mStatus;
     * checkTaskStatus calls it last after every refresh. SPECIFIED tasks hand the banner to
     * setStatus, while FCFW and USER_PICK first split on whether the latest status was made by the
     * user or the driver.
     */
    private void setStatusView() {
        String statusText = getLatestStatus();

        if (type.equals("SPECIFIED")) {

            // Empty branches below leave the banner to setStatus; only NEW and ACCEPT need extra
            // view changes.
            if (mStatus.isNEW()) {
                aq.id(R.id.finish).gone();
            } else if (mStatus.isACCEPT()) {
                // The location hint is shown when the driver has accepted but pickup time is not
                // yet near, because the distance holder is not shown before then.
                if (!TaskUtil.isPickupTimeIsComing(item)) {
                    aq.id(R.id.text_driver_location_hint).visible();
                }
            } else if (mStatus.isCOMPLETE()) {

            } else if (mStatus.isCANCEL()) {

            } else if (mStatus.isREJECT()) {

            } else if (statusText.equals("N/A")) {

            } else {

            }
            setStatus(aq);
        } else if (type.equals("FCFW")) {
            // A latest status made by neither the user nor the driver leaves the banner unchanged.
            if (mStatus.isUser()) {
                if (mStatus.isNEW()) {
                    aq.id(R.id.finish).gone();
                    updateView(aq, getString(R.string.user_speedy_task_status_waiting_for_driver_to_accept), R.drawable.icon_waiting);
                } else if (mStatus.isCANCEL()) {
                    updateView(aq, getString(R.string.user_speedy_task_status_user_cancel) + getMessage(), R.drawable.icon_rejected);
                } else if (mStatus.isCOMPLETE()) {
                    updateView(aq, getString(R.string.user_task_info_status_complete), R.drawable.icon_completed);
                } else if (mStatus.isArrived()) {
                    updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
                } else {
                    updateView(aq, statusText, R.drawable.icon_waiting);

                }

            } else if (mStatus.isDriver()) {
                // Arrived counts as accepted when the driver set the status, so the banner reads
                // accepted rather than arrived.
                if (mStatus.isFCFW_ACCEPT() || mStatus.isArrived()) {
                    updateView(aq, getString(R.string.user_task_info_status_driver_accept), R.drawable.icon_accepted);
                } else if (mStatus.isCANCEL()) {
                    updateView(aq, getString(R.string.user_speedy_task_status_driver_cancel) + getMessage(), R.drawable.icon_rejected);
                } else if (mStatus.isCOMPLETE()) {
                    updateView(aq, getString(R.string.user_task_info_status_complete), R.drawable.icon_completed);
                } else {
                    updateView(aq, statusText, R.drawable.icon_waiting);
                }
            }

        } else if (type.equals("USER_PICK")) {
            if (mStatus.isUser()) {
                if (mStatus.isNEW()) {
                    aq.id(R.id.finish).gone();
                    updateView(aq, getString(R.string.user_speedy_task_status_waiting_for_driver_to_accept), R.drawable.icon_waiting);
                } else if (mStatus.isUSER_PICK_ACCEPT() || mStatus.isArrived()) {
                    updateView(aq, getString(R.string.user_speedy_task_status_user_picked), R.drawable.icon_accepted);
                    if (!TaskUtil.isPickupTimeIsComing(item)) {
                        aq.id(R.id.text_driver_location_hint).visible();
                    }

                } else if (mStatus.isCANCEL()) {
                    updateView(aq, getString(R.string.user_speedy_task_status_user_cancel) + getMessage(), R.drawable.icon_rejected);
                } else if (mStatus.isCOMPLETE()) {
                    updateView(aq, getString(R.string.user_task_info_status_complete), R.drawable.icon_completed);
                } else if (mStatus.isArrived()) {
                    updateView(aq, getString(R.string.driver_task_info_status_driver_arrived), R.drawable.icon_accepted);
                } else {
                    updateView(aq, statusText, R.drawable.icon_waiting);

                }
            } else if (mStatus.isDriver()) {
                if (mStatus.isCANCEL()) {
                    updateView(aq, getString(R.string.user_speedy_task_status_driver_cancel) + getMessage(), R.drawable.icon_rejected);
                } else if (mStatus.isCOMPLETE()) {
                    updateView(aq, getString(R.string.user_task_info_status_complete), R.drawable.icon_completed);
                } else if (mStatus.isArrived()) {
                    updateView(aq, getString(R.string.user_task_info_status_driver_arrived), R.drawable.icon_accepted);
                } else {
                    updateView(aq, statusText, R.drawable.icon_waiting);
                }
            }


        }
        // Visibility of the distance holder is decided only here; updateDistanceView just fills it
        // and hides it when there is no distance.
        aq.id(R.id.distanceHolder).gone();
        // && binds tighter than ||, so this reads (accepted or user-pick accepted, and pickup time
        // near) or arrived; an arrived task shows the holder whatever its pickup time.
        if ((mStatus.isACCEPT() || mStatus.isUSER_PICK_ACCEPT()) && TaskUtil.isPickupTimeIsComing(item) || mStatus.isArrived()) {
            aq.id(R.id.distanceHolder).visible();
        }
        // Rejected, completed and cancelled tasks can only be rebooked; any other state offers
        // cancellation instead.
        if (mStatus.isREJECT() || isFinished()) {
            aq.id(R.id.btn_rebooking).visible().clicked(this, "reBooking");
            aq.id(R.id.btn_cancel_task).gone();
        } else {
            aq.id(R.id.btn_rebooking).gone();
            aq.id(R.id.btn_cancel_task).visible().clicked(this, "cancel");
        }
    }

    /**
     * Rejected tasks are not counted as finished; callers that treat them alike test isREJECT
     * separately.
     */
    private boolean isFinished() {
        return mStatus.isCOMPLETE() || mStatus.isCANCEL();
    }

    private boolean hasDriver() {
        return !item.isNull("driver");
    }

    /**
     * Banner for SPECIFIED tasks, chosen by who made the latest status; unknown statuses fall back
     * to the raw status text with the unread icon, and a status by neither actor changes nothing.
     */
    protected void setStatus(AQuery aq) {
        final String statusText = getLatestStatus();
        if (mStatus.isUser()) {
            if (mStatus.isNEW()) {
                String message = getString(R.string.user_task_info_status_waiting_for_driver_to_accept);
                updateView(aq, message, R.drawable.icon_unread);
            } else if (mStatus.isCANCEL()) {
                updateView(aq, getString(R.string.user_task_info_status_user_cancel)
                        + getMessage(), R.drawable.icon_rejected);
            } else if (mStatus.isCOMPLETE()) {
                updateView(aq, getString(R.string.user_task_info_status_complete),
                        R.drawable.icon_completed);
            } else if (mStatus.isArrived()) {
                updateView(aq, getString(R.string.user_task_info_status_driver_arrived),
                        R.drawable.icon_accepted);
            } else
                updateView(aq, statusText, R.drawable.icon_unread);
        } else if (mStatus.isDriver()) {
            if (mStatus.isACCEPT()
            ) {
                updateView(aq, getString(R.string.user_task_info_status_driver_accept),
                        R.drawable.icon_accepted);
            } else if (mStatus.isREJECT()) {
                updateView(aq, getString(R.string.user_task_info_status_driver_reject)
                        + getMessage(), R.drawable.icon_rejected);
            } else if (mStatus.isCANCEL()) {
                updateView(aq, getString(R.string.user_task_info_status_driver_cancel)
                        + getMessage(), R.drawable.icon_rejected);
            } else if (mStatus.isCOMPLETE()) {
                updateView(aq, getString(R.string.user_task_info_status_complete),
                        R.drawable.icon_completed);
            } else if (mStatus.isArrived()) {
                updateView(aq, getString(R.string.user_task_info_status_driver_arrived),
                        R.drawable.icon_accepted);
            } else {
                updateView(aq, statusText, R.drawable.icon_unread);
            }
        }
    }

    /**
     * Called on first draw and after each location fetch; when the driver has arrived a fixed
     * trace label replaces the kilometre text, and the holder stays clickable to open the tracer
     * map.
     */
    private void updateDistanceView() {
        String distance = getDistanceStr();
        if (TextUtils.isEmpty(distance)) {
            aq.id(R.id.distanceHolder).gone();
        } else {
            if (mStatus.isArrived()) {
                aq.id(R.id.distance).text(R.string.task_info_driver_distance_trace);
            } else
                aq.id(R.id.distance).text(getString(R.string.task_driver_distance, distance) + getUpdateAt());
            aq.id(R.id.distanceHolder).clicked(this, "showDriverLocation");
        }

    }

    /**
     * Returns null when there is no driver, no pick_up object, or either side lacks a "loc" value,
     * so callers treat null or empty as no distance to show.
     */
    private String getDistanceStr() {
        String distance = null;
        if (driver != null
                && !item.isNull("pick_up")) {
            JSONObject pickup = item.optJSONObject("pick_up");
            if (!driver.isNull("loc") && !pickup.isNull("loc")) {
                distance = getFormattedDistance(driver.optJSONObject("loc"),
                        pickup.optJSONObject("loc"));
            }
        }
        return distance;
    }

    /**
     * Only reached after getDistanceStr produced a value, which requires driver.loc to be an
     * object, so the optJSONObject call here returns non-null; a missing or zero time gives an
     * empty suffix.
     */
    private String getUpdateAt() {
        long time = driver.optJSONObject("loc").optLong("time");
        if (time > 0) {
            return " (" + TimeDateFormat.getUpdateTime(getActivity(), time) + ")";
        } else
            return "";
    }

    /**
     * Dials the number and reports a User/Phone Call analytics event carrying an id in custom
     * dimension 1.
     */
    private void call(final String driverId, String phone) {
        PhoneUtils.callPhone(getActivity(), phone);
        User user = mTaxiApp.getUser_2();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Phone Call")
                .setCustomDimension(1, driverId);
        if (user != null)
            builder.setCustomDimension(1, user.getId());
        mTaxiApp.getTracker().send(builder.build());
    }

    /**
     * Casts the host to PassengerActivity, so this fragment may only be hosted there.
     */
    public void onDriverClicked() {
        Log.d(TAG, "onDriverClicked");
        ((PassengerActivity) getActivity()).startDriverFragment(item.optJSONObject("driver"));
    }

    /**
     * getDistance returns -1 for a missing location, which becomes null here; otherwise the
     * kilometre value goes through the base class distanceFormatter.
     */
    private String getFormattedDistance(JSONObject driverLoc, JSONObject pickupLoc) {
        if (getDistance(driverLoc, pickupLoc) != -1)
            return distanceFormatter.format(getDistance(driverLoc, pickupLoc));
        else return null;
    }

    /**
     * Location.distanceTo gives metres, so dividing by 1000 yields kilometres: 2,500 m becomes
     * 2.5.
     */
    private float getDistance(JSONObject driverLoc, JSONObject pickupLoc) {
        if (driverLoc != null && pickupLoc != null) {
            Location driver = new Location("from");
            driver.setLatitude(driverLoc.optDouble("lat"));
            driver.setLongitude(driverLoc.optDouble("lng"));

            Location pickup = new Location("to");
            pickup.setLatitude(pickupLoc.optDouble("lat"));
            pickup.setLongitude(pickupLoc.optDouble("lng"));

            return driver.distanceTo(pickup) / 1000f;
        }
        return -1;
    }

    /**
     * Bound to the distance holder; nothing happens when the driver or its last location is
     * missing.
     */
    public void showDriverLocation() {
        if (driver != null) {
            JSONObject location = driver.optJSONObject("loc");
            if (location != null) {
                double lat, lng;
                lat = location.optDouble("lat");
                lng = location.optDouble("lng");
                ((PassengerActivity) getActivity()).startDriverTracerFragment(lat, lng, this.driver.optString("id"));
            }

        }
    }

    /**
     * Polling starts only for an active task with a driver whose pickup time is near, judged from
     * the state held before the refresh; the task itself is refetched on every resume, so changes
     * made on other screens appear on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (hasDriver() && !isFinished() && !mStatus.isREJECT() && TaskUtil.isPickupTimeIsComing(item))
            startUpdateDistance();

        checkTaskStatus();


    }


    /**
     * Stopping here ensures no request is rescheduled and no runnable fires while the fragment is
     * not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopUpdateDistance();
    }

    /**
     * Re-run after each refresh because checkTaskStatus calls invalidateOptionsMenu; finished or
     * rejected tasks get the archive menu, and a specified task whose last status is still "new"
     * hides the complete entry.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (canArchive()) {
            MenuUtil.addCanArchiveTaskMenu(menu);
        } else {
            MenuUtil.addUserTaskMenu(menu);
            if (TaskUtil.getTaskType(item).equals(TaskUtil.TASK_SPECIFY) && item.optString("last_status").equals("new")) {
                menu.findItem(R.id.complete_task).setVisible(false);
            }
        }
    }

    /**
     * Archive returns true at once; the other handled items break out and still pass through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.complete_task:
                chkCompleteDialog();
                break;
            case R.id.share_task:
                share();
                break;
            case R.id.edit_task_note:
                editTaskNote();
                break;

            case R.id.archive:
                showArchiveTaskConfirmDialog();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void editTaskNote() {
        ((PassengerActivity) getActivity()).startTaskNoteFragment(item);
    }

    /**
     * Same condition that shows the rebook button in setStatusView, so the archive menu and
     * rebooking appear together.
     */
    private boolean canArchive() {
        return mStatus.isREJECT() || isFinished();
    }

    private void showArchiveTaskConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.task_archive_confirm));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        archiveTask();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Sends an empty parameter map to the archive endpoint; on success it marks the list as
     * changed so the previous screen reloads, leaves this screen, and reports the event. The
     * progress dialog is dismissed both in onSuccess and onPostLoading.
     */
    private void archiveTask() {
        showTransmittingDialog();

        String url = API.userArchiveTask(mTaxiApp.getUserId_2(), item.optString("id"));
        aq.ajax(url, HttpUtil.toParams(new JSONObject()), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                dismissTransmittingDialog();
                try {
                    // toString(2) declares JSONException, which is why the whole success block
                    // sits in this try.
                    Log.d(TAG, json.toString(2));
                    Toast.makeText(getActivity(), R.string.task_archive_done, Toast.LENGTH_SHORT).show();
                    if (changeable != null) changeable.setChanged(true);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();

                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("User")
                            .setAction("Archive Task").build());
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
     * greenrobot EventBus calls onEventMainThread on the main thread; events for other tasks are
     * ignored. Arrived shows a dialog and switches to call info, cancel only switches, and any
     * other change refetches the task.
     */
    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());
        if (event.getTaskId().equals(item.optString("id"))) {
            if (event.isArrived()) {
                showDriverArrivedDialog();
                showCallInfoFragment();
            } else if (event.isCancel()) {
                showCallInfoFragment();
            } else
                checkTaskStatus();
        }
    }

    /**
     * Acts only when an "ongoing_task" fragment exists: the back stack is popped through that
     * entry inclusive, then the call info screen opens for this task.
     */
    private void showCallInfoFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ongoing_task");
        if (fragment != null) {
            fm.popBackStack("ongoing_task", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((PassengerActivity) getActivity()).startCallInfoFragment(item, true);
        }
    }

    private void showDriverArrivedDialog() {
        DialogUtil.getDriverArrivedDialog(getActivity(), item.optJSONObject("driver"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Uses the same text as title and message; the confirm button has no action beyond the dialog
     * closing.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(message)
                .setMessage(message);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        builder.create().show();
    }

    /**
     * Clears any queued run first so a manual refresh and a scheduled one never overlap. The
     * fetched location replaces driver.loc and the distance text is redrawn; onPostLoading
     * reschedules the next run while polling is on, whatever the outcome, so the loop continues
     * after failed requests. driver must not be null.
     */
    public void updateDistance(final boolean isShowToast) {
        Log.d(TAG, "click updateDistance");
        clearScheduleUpdate();

        aq.ajax("https://service.example/api/v4/driver/" + driver.optString("id") + "/location",
                JSONObject.class, new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject returned,
                                          AjaxStatus status) {
                        Log.d(TAG, "status: " + status + ", returned: " + returned);
                        try {
                            driver.putOpt("loc", returned);
                            updateDistanceView();
                            if (isShowToast)
                                Toast.makeText(aq.getContext(), getToastMessage(), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostLoading() {
                        if (isUpdateDistance.get())
                            scheduleUpdate();
                    }
                });
    }

    /**
     * Joins the hint, the location timestamp when one exists and the distance when one can be
     * computed, e.g. hint + " " + date + " " + the distance string; missing parts are skipped.
     */
    public String getToastMessage() {
        long time = 0;
        if (!driver.isNull("loc")) time = driver.optJSONObject("loc").optLong("time");
        String out = getString(R.string.task_driver_distance_hint);
        if (time > 0) out = out + " " + TimeDateFormat.getTaskDate(getActivity(), time);
        String distance = getDistanceStr();
        if (distance != null) {
            out = out + " " + getString(R.string.task_driver_distance, distance);
        }
        return out;
    }

    /**
     * Removes any existing "dialog" fragment so only one cancel dialog is shown, then opens the
     * cancel dialog with this fragment as target; its reason comes back through onCancel.
     */
    public void cancel() {
        Log.d(TAG, "cancel");

        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Bundle bundle = new Bundle();
        bundle.putBoolean("hasDriver", true);

        TaskPassengerCancelDialogFragment newFragment = TaskPassengerCancelDialogFragment.newInstance(bundle);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "dialog");
    }

    /**
     * Confirmation step before complete; declining only closes the dialog.
     */
    public void chkCompleteDialog() {

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.chk_dialog_task_passenger_complete_info)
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

    /**
     * Asks the base class to record a user "complete" status with no reason and the completed
     * message.
     */
    public void complete() {
        Log.d(TAG, "complete");
        changeStatus("user", "complete", null, getString(R.string.task_completed));
    }

    /**
     * The parameter shadows the type field and holds the new status name. The status is stored
     * locally with the current time so other screens see it, the list is marked changed, and
     * complete or cancel schedules the net promoter prompt; completion stays here to collect a
     * rating, any other change leaves the screen.
     */
    @Override
    public void onFinishStateChange(String type) {
        mTaxiApp.setTaskStatus(new TaskStatusPair(item.optString("id"),
                new Status("user", System.currentTimeMillis(), type, null)));
        if (changeable != null) changeable.setChanged(true);

        if (type.equals("complete") || type.equals("cancel")) {
            mTaxiApp.setNetPromoterScoreNotification();
        }
        if (type.equals("complete")) {
            updateView(aq, getString(R.string.user_task_info_status_complete),
                    R.drawable.icon_completed);
            showCommentBtn();
            comment();
        } else {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void showCommentBtn() {
        aq.id(R.id.comment_linearlayout).visible();
    }

    public void comment() {
        Log.d(TAG, "comment");
        ((PassengerActivity) getActivity()).startCommentFragment(item.optString("id"), item.optJSONObject("driver"));
    }

    @Override
    public Tracker getTracker() {
        return mTaxiApp.getTracker();
    }

    /**
     * Casts the host to MainActivity, unlike most navigation here which uses PassengerActivity.
     */
    public void report() {
        ((MainActivity) getActivity()).startReportDriverFragment(driver.optString("id"), item.optString("id"));
    }

    /**
     * Dials the driver and reports the call with the driver id as label and dimension 1, and the
     * user id in dimension 2 when a user is present.
     */
    public void call_driver() {
        PhoneUtils.callPhone(getActivity(), driver.optString("phone"));

        User user = mTaxiApp.getUser_2();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Phone Call")
                .setLabel(driver.optString("id"))
                .setCustomDimension(1, driver.optString("id"));
        if (user != null)
            builder.setCustomDimension(2, user.getId());
        mTaxiApp.getTracker().send(builder.build());
    }

    /**
     * One step of the polling loop: run → updateDistance(false) → request → onPostLoading →
     * scheduleUpdate, repeating every DELAY_MILLIS_10_SECONDS until stopUpdateDistance.
     */
    public void scheduleUpdate() {
        handler.postDelayed(getDriverLocationRunnable, DELAY_MILLIS_10_SECONDS);
    }

    public void clearScheduleUpdate() {
        handler.removeCallbacks(getDriverLocationRunnable);
    }

    Runnable getDriverLocationRunnable = new Runnable() {

        @Override
        public void run() {
            updateDistance(false);
        }
    };

    /**
     * The flag is set before the first request so its onPostLoading schedules the following one.
     */
    public void startUpdateDistance() {
        isUpdateDistance.set(true);
        updateDistance(false);
    }

    public void stopUpdateDistance() {
        isUpdateDistance.set(false);
        clearScheduleUpdate();
    }

    /**
     * Called by the cancel dialog; an empty or null reason is passed through unchanged to the
     * status change.
     */
    @Override
    public void onCancel(String reason) {
        changeStatus("user", "cancel", reason,
                getString(R.string.task_canceled));
    }

    /**
     * Runs only for finished tasks with a driver. The driver_comment block shows when that comment
     * exists, with reply details only if reply_time is set; the user_comment block needs rank 5,
     * or rank 4 once the comment delay has finished. Missing ranks read as 0 and hide the user
     * block.
     */
    public void setRankInTask() {
        if (hasDriver() && isFinished()) {
            JSONObject driverComment = item.optJSONObject("driver_comment");
            JSONObject userComment = item.optJSONObject("user_comment");
            if (driverComment != null || userComment != null) {
                aq.id(R.id.layout_comment_task).visible();

                DateFormat dateFormat = DateFormat.getDateInstance();
                if (driverComment != null) {
                    aq.id(R.id.driver_comment).visible();
                    aq.id(R.id.comment_driver).text(driverComment.optString("comment"));
                    // Software layer type is set on each rating bar before setting the rating.
                    aq.id(R.id.rating_driver).getRatingBar().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    aq.id(R.id.rating_driver).getRatingBar().setRating(driverComment.optInt("rank"));
                    aq.id(R.id.date_driver).text(dateFormat.format(new Date(
                            driverComment.optLong("time"))));
                    if (driverComment.isNull("reply_time")) {
                        aq.id(R.id.reply_layout).gone();
                    } else {
                        aq.id(R.id.reply_date).text("(" + dateFormat.format(new Date(
                                driverComment.optLong("reply_time"))) + ")");
                        aq.id(R.id.reply_comment).text(driverComment.optString("reply_comment"));
                    }
                    if (TaskUtil.isCommentDelayFinish(item))
                        aq.id(R.id.comment_edit).gone();
                } else {
                    aq.id(R.id.driver_comment).gone();
                }
                // && binds tighter than ||: rank 5 always shows, rank 4 shows only after the
                // delay, so rank 4 during the delay stays hidden.
                if (userComment != null && (userComment.optInt("rank") == 5 || userComment.optInt("rank") == 4 && TaskUtil.isCommentDelayFinish(item))) {
                    aq.id(R.id.user_comment).visible();

                    aq.id(R.id.comment).text(userComment.optString("comment"));
                    aq.id(R.id.rating).getRatingBar().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    aq.id(R.id.rating).getRatingBar().setRating(userComment.optInt("rank"));
                    aq.id(R.id.date).text(dateFormat.format(new Date(userComment.optLong("time"))));
                } else {
                    aq.id(R.id.user_comment).gone();
                }

            }
            // Offers the comment button while no driver_comment exists and the delay has not
            // finished, except for specified tasks not yet accepted; the fade-in runs on every
            // refresh that passes.
            if ((driverComment == null && !TaskUtil.isCommentDelayFinish(item)) && !isSpecifyAndNotAccept())
                aq.id(R.id.comment_linearlayout).visible().animate(android.R.anim.fade_in);
        }
    }

    /**
     * Opens the comment screen with the existing driver_comment so it can be edited.
     */
    public void comment_edit() {
        ((PassengerActivity) getActivity()).startCommentFragment(item.optString("id"),
                item.optJSONObject("driver_comment"), item.optJSONObject("driver"));
    }

    /**
     * Fetches the current task and redraws every section from it. The isAdded check matters
     * because the reply can arrive after the fragment has left its activity, when getActivity
     * would be null. item, driver and mStatus are replaced before any view method runs, and
     * setStatusView runs last.
     */
    private void checkTaskStatus() {
        String url = API.userTask(
                mTaxiApp.getUserId_2(), item.optString("id"));

        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONObject task,
                                  AjaxStatus status) {
                if (!isAdded()) return; // not attached to an activity

                item = task;
                driver = item.optJSONObject("driver");
                mStatus = CallInfo.getLatestStatusObject(item);
                setRankInTask();
                updateMessageView();
                getActivity().invalidateOptionsMenu();
                setFareNoteUI();
                setPayView();
                setDriverActionView();
                setStatusView();

            }
        });
    }

    /**
     * Driver actions are hidden while a specified task is still awaiting acceptance.
     */
    public void setDriverActionView() {
        if (isSpecifyAndNotAccept()) {
            aq.id(R.id.layout_driver_action).gone();
        } else
            aq.id(R.id.layout_driver_action).visible();
    }

    /**
     * Builds "formatted fare, note" from user_extra; fare "300" and note "two bags" give the fare
     * string then ", two bags", and a note alone is shown as is. The section is only ever revealed
     * here, never hidden again.
     */
    private void setFareNoteUI() {
        JSONObject userExtra = item.optJSONObject("user_extra");
        String fareNote = "";
        if (userExtra != null) {
            if (!userExtra.isNull("fare") && !userExtra.optString("fare").isEmpty()) {
                fareNote = getString(R.string.fare_and_note_info, userExtra.optString("fare"));
            }
            if (!userExtra.isNull("note") && !userExtra.optString("note").isEmpty()) {
                if (fareNote.isEmpty()) {
                    fareNote = userExtra.optString("note");
                } else {
                    fareNote += ", ";
                    fareNote += userExtra.optString("note");
                }
            }
        }
        if (!fareNote.isEmpty()) {
            aq.id(R.id.layout_fare_note).visible();
            aq.id(R.id.text_fare_note).text(fareNote);
        }
    }

    /**
     * Specified tasks reveal messaging once the JSON text of the status array contains "accept" as
     * a substring; other types reveal it as soon as a driver is assigned. A count of 0 or less
     * keeps the label text from the layout.
     */
    private void updateMessageView() {
        String taskType = TaskUtil.getTaskType(item);

        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            if (item.optJSONArray("status").toString().contains("accept"))
                aq.id(R.id.holder_message).visible();
        } else {
            if (!item.isNull("driver")) {
                aq.id(R.id.holder_message).visible();
            }
        }
        int messageCount = item.optInt("message_count");
        if (messageCount > 0)
            aq.id(R.id.text_message).text(getString(R.string.message_call_short) + " (" + messageCount + ")");
    }

    public void message() {
        Log.d(TAG, "message_driver");
        ((PassengerActivity) getActivity()).startMessageChatFragment(item);
    }

    /**
     * Reads the blacklist from local preferences keyed by driver id, with the block reason as
     * value; an empty reason hides the reason line. Called again after unblocking to swap the
     * button back.
     */
    private void chkBlackListStatus() {
        pref_blacklist = getActivity().getSharedPreferences(
                "passenger_blacklist", Context.MODE_PRIVATE);
        final String driverId = driver.optString("id");

        Log.d(TAG, "pref_blacklist.contains(userId):"
                + pref_blacklist.contains(driverId) + " "
                + pref_blacklist.getAll());
        if (pref_blacklist.contains(driverId)) {
            aq.id(R.id.driver_blacklist).text(R.string.unblock_driver).clicked(this, "showChkUnblockDialog");
            String reason = pref_blacklist.getString(driverId, "");
            if (reason.isEmpty()) {
                aq.id(R.id.block_reason).gone();
            } else aq.id(R.id.block_reason).text(reason).visible();
        } else {
            aq.id(R.id.driver_blacklist).text(R.string.block_driver).clicked(this, "block");
            aq.id(R.id.block_reason).gone();
        }
    }

    /**
     * Opens the block screen for this driver and task.
     */
    public void block() {
        String driverId = item.optJSONObject("driver").optString("id");
        String taskId = item.optString("id");
        ((PassengerActivity) getActivity()).startBlockDriverFragment(driverId, taskId, true);
    }

    public void showChkUnblockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unblock_driver_title)
                .setMessage(R.string.unblock_driver_confirm_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        unBlockDriver();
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
     * Sends a DELETE to the blacklist endpoint; on success the local entry is removed with a
     * synchronous commit before chkBlackListStatus redraws from the same preferences.
     */
    public void unBlockDriver() {
        showTransmittingDialog();

        final String url = API.unBlockUserBlacklist(
                mTaxiApp.getUserId_2(), driver.optString("id"));
        aq.ajax(url, HttpUtil.toParams(new JSONObject()),
                JSONObject.class, new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(final String url, JSONObject json, AjaxStatus status) {
                        try {
                            Log.d(TAG, json.toString(2));
                            pref_blacklist
                                    .edit()
                                    .remove(driver.optString("id"))
                                    .commit();
                            Toast.makeText(getActivity(),
                                    R.string.unblocked_driver,
                                    Toast.LENGTH_SHORT).show();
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
     * Reports the action to analytics first, then posts {"driver": id}; on success the id is saved
     * to the local favourite list and the button is redrawn from it.
     */
    public void addDriverToFav() {
        User user = mTaxiApp.getUser_2();
        final String driverId = driver.optString("id");

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Fav Add")
                .setLabel("TaskInfo")
                .setCustomDimension(1, driverId);
        if (user != null)
            builder.setCustomDimension(2, user.getId());
        mTaxiApp.getTracker().send(builder.build());

        try {
            String url = API.userAddFavDriver(mTaxiApp.getUserId_2());
            final JSONObject favObj = new JSONObject().put("driver", driverId);
            Timber.d("fav favObj %s", favObj);
            showTransmittingDialog();
            aq.post(url, favObj, JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject returned, AjaxStatus status) {
                    Toast.makeText(aq.getContext(), getActivity().getString(R.string.driver_add_fav_success),
                            Toast.LENGTH_SHORT).show();
                    mTaxiApp.saveToFavDriverList(driverId);
                    setFavBtn();
                }

                @Override
                public void onPostLoading() {
                    dismissTransmittingDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirmation before addDriverToFav; cancel only closes the dialog.
     */
    public void showFavDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.fav)
                .setMessage(R.string.fav_message)
                .setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        addDriverToFav();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Airport tasks go straight to re-reservation. Other tasks offer a list whose chosen text is
     * compared with string resources, so entries of both arrays must equal those strings exactly;
     * tasks with a non-empty taxiline route through the group confirmation first.
     */
    public void reBooking() {
        final String taskType = TaskUtil.getTaskType(item);

        if (taskType.equals(TaskUtil.TASK_AIRPORT)) {
            ((MainActivity) getActivity()).startReReservationAirportFragment(item, true);
            return;
        }
        int itemsRes;
        if (taskType.equals(TaskUtil.TASK_SPECIFY)) {
            itemsRes = R.array.rebooking_specify;
        } else itemsRes = R.array.rebooking;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int itemArray = itemsRes;
        builder.setItems(itemArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] array = getResources().getStringArray(itemArray);
                String booking = array[which];
                if (booking.equals(getString(R.string.specify_driver))) {
                    ((PassengerActivity) getActivity()).startReBookingFragment(driver.optString("id"), item);
                } else if (booking.equals(getString(R.string.choose_role_speedy))) {
                    if (item.optString("taxiline").isEmpty()) {
                        ((PassengerActivity) getActivity())
                                .startSpeedyReBookingFragment(item, true);
                    } else showRebookingGroupConfirmDialog(booking);
                } else if (booking.equals(getString(R.string.choose_role_reservation))) {
                    if (item.optString("taxiline").isEmpty())
                        ((PassengerActivity) getActivity())
                                .startReservationReBookingFragment(item, true);
                    else
                        showRebookingGroupConfirmDialog(booking);
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Yes keeps the taxiline and strips the group part of the note; No also removes the taxiline,
     * since org.json drops a key put with null. removeNoteGroupData changes item in place, so the
     * fragment's own task loses that data too.
     */
    public void showRebookingGroupConfirmDialog(final String booking) {
        String message = getString(R.string.rebooking_group_confirm_msg);
        JSONObject reservation = item.optJSONObject("reservation_detail");
        String name = reservation.optString("groupName");
        if (!name.isEmpty()) {
            message = getString(R.string.rebooking_group_with_name_confirm_msg, name);
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject i = removeNoteGroupData(item);
                        if (booking.equals(getString(R.string.choose_role_speedy))) {
                            ((PassengerActivity) getActivity()).startSpeedyReBookingFragment(i, true);
                        } else if (booking.equals(getString(R.string.choose_role_reservation))) {
                            ((PassengerActivity) getActivity()).startReservationReBookingFragment(i, true);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject i = removeNoteGroupData(item);
                        try {
                            i = i.put("taxiline", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (booking.equals(getString(R.string.choose_role_speedy))) {
                            ((PassengerActivity) getActivity()).startSpeedyReBookingFragment(i, true);
                        } else if (booking.equals(getString(R.string.choose_role_reservation))) {
                            ((PassengerActivity) getActivity()).startReservationReBookingFragment(i, true);
                        }
                    }
                })
                .create()
                .show();

    }

    /**
     * Keeps text before the first "(" plus, when present, the piece after the first ")" up to any
     * next ")": "Home(Group)" gives "Home" and "A(G)B" gives "A B". Notes without both brackets
     * are returned untouched.
     */
    private JSONObject removeNoteGroupData(JSONObject item) {
        String note = item.optString("note");
        if (note.contains("(") && note.contains(")")) {
            String cleanedNote = note.split("\\(")[0];
            if (note.split("\\)").length > 1) cleanedNote += " " + note.split("\\)")[1];
            Log.d(TAG, "removeNoteGroupData note:" + cleanedNote);
            try {
                item = item.put("note", cleanedNote);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return item;
    }

    /**
     * Favourite state comes from local preferences; an already favoured driver only gets a toast
     * when tapped.
     */
    private void setFavBtn() {

        if (hasDriver()) {
            if (isInFavDriverList()) {
                aq.id(R.id.btn_fav).text(R.string.faved).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(aq.getContext(), getActivity().getString(R.string.driver_add_fav_success),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else aq.id(R.id.btn_fav).text(R.string.fav).clicked(this, "showFavDialog");
        } else aq.id(R.id.btn_fav).gone();
    }

    /**
     * driver must be non-null; callers reach this only after hasDriver.
     */
    private boolean isInFavDriverList() {
        SharedPreferences preferences = getActivity().getSharedPreferences("favDriverList", Context.MODE_PRIVATE);
        return preferences.contains(driver.optString("id"));
    }

    /**
     * The local driver shadows the field and is read from item. Drivers with in-app payment show
     * the pay button, for specified tasks only after acceptance; others show just the total when
     * something was paid. The total and the click handler are set whenever a driver exists.
     */
    private void setPayView() {
        JSONObject driver = item.optJSONObject("driver");
        if (driver != null) {
            if (!driver.isNull("vip_feature") && driver.optJSONObject("vip_feature").optBoolean("inapp_payment")) {
                if (TaskUtil.getTaskType(item).equals(TaskUtil.TASK_SPECIFY)) {
                    if (!item.isNull("status") && item.optJSONArray("status").toString().contains("accept")) {
                        aq.id(R.id.text_pay).visible();
                        aq.id(R.id.layout_pay).visible();
                    }

                } else {
                    aq.id(R.id.text_pay).visible();
                    aq.id(R.id.layout_pay).visible();
                }
            } else {
                if (item.optInt("total_amount") > 0) {
                    aq.id(R.id.text_pay).gone();
                    aq.id(R.id.layout_pay).visible();
                }

            }
            aq.id(R.id.text_total_amount).text(String.valueOf(item.optInt("total_amount")));
            aq.id(R.id.layout_pay).clicked(this, "openTaskPaymentHistory");
        }

    }

    public void openTaskPaymentHistory() {
        ((PassengerActivity) getActivity()).startTaskPaymentHistoryListFragment(item.optString("id"));
    }


    /**
     * Adds a favourite-location option to the address dialog; the map entry falls back to the base
     * class dialog. The local item string shadows the task field.
     */
    @Override
    public void showAddressActionDialog(final JSONObject addrObj) {
        final String[] mArray = getResources().getStringArray(R.array.passenger_address_item);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mArray);

        new AlertDialog.Builder(getActivity()).setCancelable(true)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        double lat = addrObj.optJSONObject("loc").optDouble("lat");
                        double lng = addrObj.optJSONObject("loc").optDouble("lng");
                        String text = addrObj.optString("text");
                        String note = addrObj.optString("note");
                        String item = mArray[which];

                        if (item.equals(getString(R.string.dialog_address_map_item))) {
                            PassengerTaskInfoFragment.super.showAddressActionDialog(addrObj);
                        } else if (item.equals(getString(R.string.dialog_address_add_fav_item)))
                            ((PassengerActivity) getActivity()).showAddToFavLocationDialog(text, lat, lng, note, PassengerTaskInfoFragment.this);
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onAddToFavLocationFinished() {

    }

    /**
     * Opens the card authorization web flow, used when passenger payment is not enabled yet.
     */
    public void openCreditCardAuthorizationAndPay() {
        ((PassengerActivity) getActivity()).startPassengerCreditCardAuthorizationWebFragment(item, false);
    }

    public void openPayment() {
        ((PassengerActivity) getActivity()).startPaymentFragment(item);
    }

    /**
     * An enabled payment with a known card expiry is checked at once; without an expiry the card
     * info is fetched first to learn it.
     */
    private void pay() {
        if (mTaxiApp.isPassengerPaymentEnable()) {
            if (mTaxiApp.isPassengerCreditCardHasExpiredDate()) {
                checkCreditCardIsExpired();
            } else {
                getCreditCardInfo();
            }
        } else
            openCreditCardAuthorizationAndPay();
    }

    /**
     * Stores token_life as the card expiry, then runs the expiry check; the dialog closes in
     * onPostLoading.
     */
    private void getCreditCardInfo() {
        showTransmittingDialog();

        final String url = API.userCreditCard(mTaxiApp.getUserId_2());

        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(final String url, JSONObject json, AjaxStatus status) {
                Long tokenLife = json.optLong("token_life");
                mTaxiApp.setUserCardExpDate(tokenLife);
                checkCreditCardIsExpired();
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }
        });
    }

    /**
     * An expired card shows the expiry dialog; otherwise the payment screen opens.
     */
    private void checkCreditCardIsExpired() {
        if (mTaxiApp.isPassengerPaymentExpired()) {
            ((PassengerActivity) getActivity()).showCreditCardExpDialog();
        } else {
            openPayment();
        }
    }

    /**
     * Order of tests matters: a finished expired task already paid warns about both, a finished
     * expired task warns only about expiry, a paid active task asks to pay again. For example
     * finished, expired and total_amount 0 gives the expiry message; every path ends in
     * selectPaymentMethod.
     */
    public void chkPayStatus() {
        if (isFinished() && TaskUtil.isTaskExpired(this.item) && isAlreadyPay()) {
            showPayConfirmDialog(getString(R.string.dialog_pay_expire_task_and_again_msg), getString(R.string.pay_again));
        } else if (isFinished() && TaskUtil.isTaskExpired(this.item)) {
            showPayConfirmDialog(getString(R.string.dialog_pay_expire_task_msg), getString(R.string.pay_ok));
        } else if (isAlreadyPay()) {
            showPayConfirmDialog(getString(R.string.dialog_pay__again_msg), getString(R.string.pay_again));
        } else {
            selectPaymentMethod();
        }
    }

    /**
     * A missing total_amount reads as 0, so the task counts as unpaid.
     */
    private boolean isAlreadyPay() {
        return item.optInt("total_amount") > 0;
    }

    private void showPayConfirmDialog(String message, String posMsg) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(posMsg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectPaymentMethod();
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
     * Taxi payment goes through pay with its card checks; Google Pay opens its own payment screen.
     */
    private void selectPaymentMethod() {
        GooglePayHelper.selectPaymentMethod(getActivity(), new GooglePayHelper.OnSelectListener() {
            @Override
            public void onTaxiPay() {
                pay();
            }

            @Override
            public void onGooglePay() {
                googlePay();
            }
        });
    }

    public void googlePay() {
        ((PassengerActivity) getActivity()).startPaymentGooglePayFragment(item);
    }
}

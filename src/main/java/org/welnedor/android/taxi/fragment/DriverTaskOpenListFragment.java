/*
 * Shows the driver the open tasks the server returns for the driver's current position, and lets
 * the driver re-sort them without fetching again. Nothing loads until a DriverLocationUpdateEvent
 * sets mLocation; that event arrives through the sticky EventBus registration in onStart.
 * loadOpenRequests fetches the tasks and stores the raw response in taskArray. setTaskListView
 * then filters, sorts and groups that array by task type and hands it to the adapter. The chosen
 * sort order is kept in the "driverTask" preferences, and updateTime lets onResume skip reloading
 * when no newer status change exists.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverTaskOpenListAdapter;
import org.welnedor.android.taxi.event.DriverAddressEvent;
import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.manager.NotificationMediaManager;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.LocationUtils;

import timber.log.Timber;

public class DriverTaskOpenListFragment extends BaseListFragment {

    private static final String TAG = DriverTaskOpenListFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_TASK_ID = "taskId";
    private static final String KEY_IS_NOTIFICATION = "isNotification";

    private AQuery aq;

    private String mAddress;
    private Location mLocation;

    private DriverTaskOpenListAdapter mDriverTaskOpenListAdapter;

    private TaxiApp mTaxiApp;

    /**
     * Becomes true only after the show-ack request succeeds, so later list rebuilds do not send
     * the ack again.
     */
    private boolean isAck;

    private NotificationMediaManager mMediaManager;

    /**
     * Task id from the arguments, or "" when none was passed; setTaskListView sends the ack only
     * when this is non-empty.
     */
    private String task;

    private SharedPreferences preferences;
    private int taskSortMethod;
    /**
     * Wall-clock millis of the last list rebuild; onResume compares it with the time of the latest
     * task status change.
     */
    private long updateTime;
    /**
     * Unfiltered server response, kept so that a new sort choice can rebuild the list from it
     * without another request.
     */
    private JSONArray taskArray;
    /**
     * Starts true, so the first setListShown(false) really switches to the progress view instead
     * of returning early.
     */
    boolean mListShown = true;

    public static DriverTaskOpenListFragment newInstance(boolean isNotification, String taskId) {
        DriverTaskOpenListFragment f = new DriverTaskOpenListFragment();

        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_NOTIFICATION, isNotification);
        args.putString(KEY_TASK_ID, taskId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        setTitle(R.string.ticket_area);
        mTaxiApp = (TaxiApp) getActivity().getApplication();

        mDriverTaskOpenListAdapter = new DriverTaskOpenListAdapter(getActivity(), true);
        mTaxiApp.trackDriverScreenName("/DriverTaskOpenListFragment");
        isAck = false;

        if (savedInstanceState != null) {
            mAddress = savedInstanceState.getString("address");
        }

        // When the fragment was opened from a notification, the reservation sound starts here;
        // onPause stops it.
        if (getArguments().getBoolean(KEY_IS_NOTIFICATION)) {
            startNotificationMedia();
        }

        task = getArguments().getString(KEY_TASK_ID, "");

        preferences = getActivity().getSharedPreferences("driverTask", Activity.MODE_PRIVATE);
        // 0: create time, 1: pickup time, 2: distance
        taskSortMethod = preferences.getInt("taskSortMethod", 0);

        taskArray = new JSONArray();
    }

    private void startNotificationMedia() {
        mMediaManager = NotificationMediaManager.getInstance(getActivity());
        mMediaManager.startReservation();
    }

    private void stopNotificationMedia() {
        if (mMediaManager != null) {
            mMediaManager.stop();
        }
    }

    /**
     * Stops first so that a sound already playing is halted before the manager starts it again.
     */
    public void restartNotification() {
        stopNotificationMedia();
        startNotificationMedia();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        return inflater.inflate(R.layout.driver_open_task_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq = new AQuery(view);

        // The empty view shows whenever the adapter has no rows; setEmptyView and
        // setNetworkErrorView change what it shows.
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());

        setListAdapter(mDriverTaskOpenListAdapter);
        aq.id(android.R.id.list).getListView().setDividerHeight(0);
        aq.id(android.R.id.list).getListView().setDivider(null);

        // While no location has arrived, this returns at once; the load then happens when the
        // location event comes in.
        loadOpenRequests();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted location event at once, so a location
        // posted before this fragment started still triggers a load; unregistering in onStop stops
        // reloads while the fragment is hidden.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        TaskStatusPair pair = mTaxiApp.getDriverTaskStatusChange();
        // Reloads only if a status change came after the last rebuild, e.g. a change at time 1000
        // with updateTime 900 reloads, but with updateTime 1200 it does not.
        if (pair != null && pair.status.time > updateTime) {
            loadOpenRequests();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    public void onEventMainThread(DriverLocationUpdateEvent event) {
        Timber.d("onEventMainThread %s", event.toString());

        // This is a reference comparison, so the same sticky event delivered again on a later
        // onStart is ignored; a new event clears the old address and reloads the list.
        if (mLocation != event) {
            mLocation = event;
            mAddress = null;

            setLatLng();
            loadOpenRequests();
        }
    }

    public void onEventMainThread(DriverAddressEvent event) {
        Log.d(TAG, event.toString());

        setAddress(event.address);
    }

    private void setLatLng() {
        aq.id(R.id.textViewLocation).text(LocationUtils.getLatLng(mLocation));
    }

    public void setAddress(String address) {
        mAddress = address;

        // A null address leaves the lat/lng text that setLatLng already wrote.
        if (address != null) {
            aq.id(R.id.textViewLocation).text(address);
        }
    }

    private void setTaskSortMethod() {
        // Called after every successful load, so the click listener is simply replaced each time.
        aq.id(R.id.text_task_sort_method).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), aq.id(R.id.text_task_sort_method).getView());
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.task_sort_method_menu, popupMenu.getMenu());
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.sort_method_create:
                                taskSortMethod = 0;
                                break;
                            case R.id.sort_method_pickup_time:
                                taskSortMethod = 1;
                                break;
                            case R.id.sort_method_distance:
                                taskSortMethod = 2;
                                break;
                            default:
                                break;
                        }

                        // An unknown item leaves taskSortMethod unchanged, but the value is still
                        // saved and the list is still rebuilt.
                        preferences.edit().putInt("taskSortMethod", taskSortMethod).apply();
                        setTaskListView();

                        return true;
                    }
                });
            }
        });
    }

    public void loadOpenRequests() {
        Log.d(TAG, "loadOpenRequests");

        // Without a location the request cannot be built, so no load happens and the list state is
        // left as it is.
        if (mLocation == null) return;

        // The network-error state is put into the empty view before the request. A failure
        // therefore shows it together with a reload button, and success replaces it through
        // setEmptyView.
        setNetworkErrorView();
        setListShown(false);

        String url = API.format("https://taxi.example/api/v4/driver/{0}/task/open?lat={1}&lng={2}", mTaxiApp.getDriverId(),
                Double.toString(mLocation.getLatitude()), Double.toString(mLocation.getLongitude()));

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    // Only toString(2) can throw here, and it runs before the assignment; if it
                    // throws, the old taskArray stays, but the empty view and list are still
                    // shown.
                    taskArray = json;

                    setTaskSortMethod();
                    setTaskListView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);
            }

            @Override
            public void onApiError(JSONArray body) {
                // On errors the list container is shown without animation, so the empty view with
                // its network-error message becomes visible.
                setListShownNoAnimation(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);
            }
        });
    }

    private void setTaskListView () {
        // A local copy hides the field, so the filtering and sorting below never overwrite the raw
        // response in this.taskArray.
        JSONArray taskArray = this.taskArray;
        updateTime = System.currentTimeMillis();
        taskArray = TaskUtil.filterHiddenTask(mTaxiApp, taskArray);
        taskArray = TaskUtil.filterTaskByDriverTag(mTaxiApp.getDriver(), taskArray);
        // The sort runs before the type grouping, and the grouping walks the array in order, so
        // each type group keeps the chosen sort order.
        taskArray = getTaskArrayBySortMethod(taskArray);
        taskArray = getTaskArraySortByTaskType(taskArray);

        mDriverTaskOpenListAdapter.setData(taskArray, mLocation);
        updateUnreadTime();

        // The ack goes out on the first rebuild after a task id was passed and keeps being tried
        // on each rebuild until one succeeds.
        if (!isAck && !task.isEmpty()) {
            sendTaskShowAck();
        }

        // The sort control is hidden when nothing is left after filtering.
        if (taskArray.length() > 0) {
            aq.id(R.id.layout_task_sort_method).visible();
        } else {
            aq.id(R.id.layout_task_sort_method).gone();
        }
    }

    private void sendTaskShowAck() {
        final String driver = mTaxiApp.getDriverId();
        // Posts an empty JSON object as parameters; the task and driver ids travel in the URL
        // built by API.driverShowTaskAck.
        new AQuery(getActivity()).ajax(
                API.driverShowTaskAck(task, driver),
                HttpUtil.toParams(new JSONObject()),
                JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, "sendTaskShowAck:" + json.toString(2));
                    isAck = true;

                    mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("booking")
                            .setAction("show ")
                            .setCustomDimension(1, driver)
                            .setCustomDimension(2, task).build());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateUnreadTime() {
        // Records when the open list was last shown, under the DriverDashboardFragment.STATUS_OPEN
        // key in the "unread" preferences.
        SharedPreferences pref = getActivity().getSharedPreferences("unread", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(DriverDashboardFragment.STATUS_OPEN, System.currentTimeMillis()).apply();
    }

    /**
     * The "waiting" state, shown after a successful load that leaves no rows; it hides the reload
     * button that setNetworkErrorView shows.
     */
    protected void setEmptyView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.img_waiting).animate(R.anim.tween);
        aq.id(R.id.emptyTipTextTitle).text(R.string.open_empty_title);
        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.BOLD);
        aq.id(R.id.emptyTipTextBody).text(R.string.open_empty_message).visible();
        aq.id(R.id.reloadButton).gone();
    }

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);
        aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
        aq.id(R.id.emptyTipTextBody).gone();
        aq.id(R.id.reloadButton).visible();
        // AQuery calls the method by its name through reflection, so renaming loadOpenRequests
        // would break the reload button without a compile error.
        aq.id(R.id.reloadButton).clicked(this, "loadOpenRequests");
    }

    @Override
    public void setListShownNoAnimation(boolean mListShown) {
        setListShown(mListShown, false);
    }

    @Override
    public void setListShown(boolean mListShown) {
        setListShown(mListShown, true);
    }

    /**
     * Returns early when the requested state is already in effect, so repeated calls do nothing.
     * Hiding uses invisible rather than gone, so the list keeps its layout space behind the
     * progress view.
     */
    public void setListShown(boolean shown, boolean animate) {
        Log.d(TAG, "setListShown:"+ mListShown + ", req:" + shown);

        if (mListShown == shown) return;
        mListShown = shown;

        if (shown) {
            if (!shown && animate) {
                aq.id(R.id.progressContainer).animate(android.R.anim.fade_out);
                aq.id(R.id.listContainer).animate(android.R.anim.fade_in);
            }
            aq.id(R.id.progressContainer).gone();
            aq.id(R.id.listContainer).visible();
        } else {
            aq.id(R.id.progressContainer).visible();
            aq.id(R.id.listContainer).invisible();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        ((DriverActivity)getActivity()).startOpenReservationInfoFragment(
                mDriverTaskOpenListAdapter.getItem(position), true);
    }

    /**
     * Any task status change reloads the whole list from the server.
     */
    public void onEventMainThread(TaskStatusChangeEvent statusEvent) {
        Timber.d("onEventMainThread %s", statusEvent.toString());

        loadOpenRequests();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuUtil.addRefresh(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            loadOpenRequests();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause () {
        super.onPause();
        // Pausing stops any notification sound started in onCreate or by restartNotification.
        stopNotificationMedia();
    }

    private JSONArray getTaskArrayBySortMethod(JSONArray taskArray) {
        Log.d(TAG, "taskSortMethod:" + taskSortMethod);

        // Each case sorts the array and sets the matching label; an unknown value leaves both the
        // order and the label unchanged.
        switch (taskSortMethod) {
            case 0:
                taskArray = TaxiUtil.sortByTaskCreateTime(taskArray);
                aq.id(R.id.text_task_sort_method).text(R.string.task_sort_create);
                break;
            case 1:
                taskArray = TaxiUtil.sortByTaskPickupTime(taskArray);
                aq.id(R.id.text_task_sort_method).text(R.string.task_sort_pickup_time);
                break;
            case 2:
                // mLocation is set here, because taskArray is only filled by a load that required
                // a location.
                taskArray = TaxiUtil.sortByTaskDistance(taskArray, mLocation);
                aq.id(R.id.text_task_sort_method).text(R.string.task_sort_distance);
                break;
            default:
                break;
        }

        return taskArray;
    }

    /**
     * Groups tasks as specify, then speedy, then all other types, and marks the first task of each
     * group as a header. E.g. [other A, specify B, speedy C, specify D] becomes [B, D, C, A], with
     * B, C and A as headers.
     */
    private JSONArray getTaskArraySortByTaskType(JSONArray taskArray) {
        JSONArray taskSpecifyArray = new JSONArray();
        JSONArray taskSpeedyArray = new JSONArray();
        JSONArray taskBoardingArray = new JSONArray();

        for (int i = 0; i < taskArray.length(); i++) {
            JSONObject task = taskArray.optJSONObject(i);

            if (TaskUtil.getTaskType(task).equals(TaskUtil.TASK_SPECIFY)) {
                addTask(taskSpecifyArray, task);
            } else if (TaskUtil.getTaskType(task).equals(TaskUtil.TASK_SPEEDY)) {
                addTask(taskSpeedyArray, task);
            } else {
                addTask(taskBoardingArray, task);
            }
        }

        return JSONUtil.join(taskSpecifyArray, taskSpeedyArray, taskBoardingArray);
    }

    /**
     * Writes isHeader into the task object itself and sets it on every rebuild, so a flag left
     * over from an earlier grouping is always overwritten.
     */
    private void addTask(JSONArray taskList, JSONObject task) {
        try {
            if (taskList.length() == 0) {
                task.put("isHeader", true);
            } else {
                task.put("isHeader", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        taskList.put(task);
    }

}

/*
 * Shows a passenger the drivers who have answered a pending ride task, lets them pick one, view a
 * driver's location or details, or cancel the task. On resume, chkTaskStatus fetches the task;
 * only when its last status is "new" does it record the pickup time and call getAcceptDriverList.
 * That call splits the responses into accepted, rejected and no-reply groups, fills the adapter
 * and derives a choosing deadline from the pickup time. The deadline's start time is kept per task
 * id in the "task_timer" preferences and drives a one-second countdown; expiry sends the same
 * cancel request that the cancel dialog sends through onCancel. Polling and countdown each use
 * their own Handler, and onPause clears both.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseActivity;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.Changeable;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.SpeedyUserPickAcceptanceAdapter;
import org.welnedor.android.taxi.dialog.SelectDriverConfirmDialog;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.model.Status;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TaskUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;

/**
 * Implements the cancel dialog's callback so that the reason the user picks there comes back
 * through onCancel and becomes the msg of the cancel request.
 */
public class SpeedyAcceptanceListFragment extends BaseListFragment implements TaskPassengerCancelDialogFragment.DialogCancelCallback {
    public static final String TAG = SpeedyAcceptanceListFragment.class.getSimpleName();
    public static final int DELAY_MILLIS_10_SECONDS = 10000;
    public static final int DELAY_MILLIS_1_SECONDS = 1000;
    /**
     * Durations in milliseconds: 1,800,000 for 30 minutes, 7,200,000 for two hours and 86,400,000
     * for one day, all small enough for int arithmetic before widening.
     */
    public static final long MIN_30 = 30 * 60 * 1000;
    public static final long HOUR_2 = 2 * 60 * 60 * 1000;
    public static final long DAY_1 = 24 * 60 * 60 * 1000;
    private AQuery aq;
    private SpeedyUserPickAcceptanceAdapter contentAdapter;
    private JSONObject task;
    private Location mLocation;
    private TaxiApp mTaxiApp;
    private int mAcceptedCount;
    private int mRejectedCount;
    private SharedPreferences preferences;
    /**
     * Absolute deadline in epoch milliseconds for choosing a driver; 0 means no accepted driver
     * has been seen yet, which keeps the timer hidden.
     */
    private long timeCancel;
    private int mNoReplyCount;
    /**
     * Set only when the countdown expires, so onFinishStateChange can tell an automatic cancel
     * from one the user asked for.
     */
    private boolean isAutoCancel;
    /**
     * Each Handler is bound to the looper of the thread that constructs the fragment; one carries
     * list polling, the other the countdown ticks.
     */
    Handler handler = new Handler();
    Handler handler_cancel = new Handler();
    protected Changeable changeable;
    /**
     * Filled from the task fetch in chkTaskStatus; while it is still 0 the deadline window falls
     * into the shortest case.
     */
    private long pickup_time;
    /**
     * Holds a menu item id, not the adapter's numeric rank code; setRatingView maps one to the
     * other.
     */
    private int ratingMethod;
    /**
     * Kept as a single instance so removeCallbacks can drop any pending poll before a new one is
     * posted.
     */
    Runnable getAcceptDriverListRunnable = new Runnable() {
        @Override
        public void run() {
            getAcceptDriverList();
        }
    };
    Runnable setCancelTimerRunnable = new Runnable() {
        @Override
        public void run() {
            setCancelTimer();
        }
    };

    /**
     * The task travels as a JSON string in the arguments so it survives fragment recreation;
     * onCreate parses it back.
     */
    public static SpeedyAcceptanceListFragment newInstance(JSONObject task) {
        SpeedyAcceptanceListFragment f = new SpeedyAcceptanceListFragment();
        Bundle args = new Bundle();
        args.putString("task", task.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            try {
                task = new JSONObject(args.getString("task"));
                Log.d(TAG, "task " + task.toString(2));
                // The pickup point is handed to the adapter with every data set it receives.
                mLocation = TaxiUtil.toLocation(task.optJSONObject("pick_up").optJSONObject("loc"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The host activity must implement Changeable; a wrong host fails here with a clearer
        // message instead of later.
        try {
            changeable = (Changeable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement Changeable");
        }
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        contentAdapter = new SpeedyUserPickAcceptanceAdapter(getActivity());
        // Routes row actions: selecting opens the confirm dialog, location opens the driver
        // tracer, detail opens the driver detail screen.
        contentAdapter.setActionListener(new SpeedyUserPickAcceptanceAdapter.ActionListener() {
            @Override
            public void onSelect(JSONObject screen) {
                chkAcceptDialog(screen);
            }

            @Override
            public void onShowLocation(JSONObject screen) {
                showDriverLocation(screen);
            }

            @Override
            public void onShowDetail(JSONObject screen) {
                openDriverDetail(screen);
            }
        });
        setTitle(R.string.acceptance_status_accepte_driver);
        isAutoCancel = false;
        // This preferences file maps a task id to the time its first accepted driver was seen.
        preferences = getActivity().getSharedPreferences("task_timer", Context.MODE_PRIVATE);
        // The default sort shows all ratings.
        ratingMethod = R.id.method_all;
        mAcceptedCount = 0;
        mTaxiApp.trackScreenName("/SpeedyUserPickFragment");
    }

    /**
     * The selector is visible only when someone has accepted; a popup choice stores the item id
     * and re-applies it through setRatingView.
     */
    private void setRatingMethod() {
        if (mAcceptedCount > 0) {
            aq.id(R.id.layout_rating_sort_method).visible();
        } else {
            aq.id(R.id.layout_rating_sort_method).gone();
        }
        aq.id(R.id.text_rating_sort_method).visible().clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(),
                        aq.id(R.id.text_rating_sort_method).getView());
                popup.getMenuInflater().inflate(R.menu.rating_method_menu, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ratingMethod = item.getItemId();
                        setRatingView();
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Maps menu ids to adapter rank codes: all is 0, unique is 1, last 30 days is 2. Any other id
     * leaves the label and adapter unchanged.
     */
    private void setRatingView() {
        if (ratingMethod == R.id.method_all) {
            aq.id(R.id.text_rating_sort_method).text(R.string.rating_sort_all);
            contentAdapter.setRankMethod(0);
        } else if (ratingMethod == R.id.method_unique) {
            aq.id(R.id.text_rating_sort_method).text(R.string.rating_sort_unique);
            contentAdapter.setRankMethod(1);
        } else if (ratingMethod == R.id.method_last_30_days) {
            aq.id(R.id.text_rating_sort_method).text(R.string.rating_sort_last_30_days);
            contentAdapter.setRankMethod(2);
        }
    }

    /**
     * Starts true; calls with the current value return early, so fade animations never replay for
     * an unchanged state.
     */
    private boolean mListShown = true;

    /**
     * Swaps the progress container for the list container; the hidden list is made invisible
     * rather than gone.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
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

    /**
     * Both base overrides route to this view's own container ids, with or without animation.
     */
    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        View root = inflater.inflate(R.layout.speedy_acceptance_list, container, false);
        aq = new AQuery(root);
        // The empty view shows only while the adapter has no rows, so setEmptyView and
        // setNetworkErrorView affect only that state.
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());
        // AQuery binds this click by method name, so chkTaskStatus must stay public under that
        // name; the same holds for cancel below.
        aq.id(R.id.reloadButton).text(R.string.reload).clicked(this, "chkTaskStatus");
        aq.id(R.id.holder_timer).gone();
        setRatingMethod();
        setRatingView();

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are drawn without dividers.
        getListView().setDividerHeight(0);
        setListAdapter(contentAdapter);
        aq.id(R.id.task_info).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskInfo();
            }
        });
        aq.id(R.id.cancel).clicked(this, "cancel");
    }


    /**
     * Needs a PassengerActivity host; the cast fails for any other activity.
     */
    public void taskInfo() {
        ((PassengerActivity) getActivity()).startCallInfoFragment(task, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Tapping a row opens the same driver detail as the adapter's detail action.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        JSONObject service = contentAdapter.getItem(position);
        openDriverDetail(service);
    }

    public void openDriverDetail(final JSONObject service) {
        ((PassengerActivity) getActivity()).speedyChooseDriver(service, task);
    }

    /**
     * Only the dialog's accept action reaches accept; closing the dialog any other way sends
     * nothing.
     */
    public void chkAcceptDialog(final JSONObject service) {
        SelectDriverConfirmDialog dialog = new SelectDriverConfirmDialog(getActivity());
        dialog.setDialogActionListener(new SelectDriverConfirmDialog.DialogActionListener() {
            @Override
            public void onAccept() {
                accept(service);
            }
        });
        dialog.show(task, service);
    }

    /**
     * Sends the pick for this task and driver with an empty body; the transmitting dialog opens
     * before the request and closes in onPostLoading if the fragment is still attached.
     */
    public void accept(final JSONObject service) {
        Log.d(TAG, "accept");

        try {
            final String taskId = task.optString("id");
            JSONObject body = new JSONObject();

            Log.d(TAG, "accept: " + body.toString(2));
            ((BaseActivity) getActivity()).showTransmittingDialog();
            String url = API.userPick(taskId, service.optString("id"));
            aq.ajax(url, HttpUtil.toParams(body), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onPostLoading() {
                            super.onPostLoading();
                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).dismissTransmittingDialog();
                            }
                        }

                        @Override
                        public void onSuccess(String url, JSONObject data,
                                              AjaxStatus status) {
                            try {
                                Log.d(TAG, data.toString(2));
                                String result = data.optString("result");
                                boolean isSuccess = result.equals("success");
                                // A result other than "success" becomes the title of an error
                                // dialog, whose dismissal reloads the list.
                                if (isSuccess) {
                                    mTaxiApp.getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("User")
                                            .setAction("ChooseDriver")
                                            .build());

                                    // Records a locally built "user_pick_accept" status for the
                                    // task in the app object, timestamped now.
                                    mTaxiApp.setTaskStatus(new TaskStatusPair(taskId, new Status(
                                            "user", System.currentTimeMillis(),
                                            "user_pick_accept", null)));
                                    // The choosing phase is over, so the stored deadline start for
                                    // this task is removed.
                                    if (preferences.contains(task.optString("id"))) {
                                        preferences.edit().remove(task.optString("id")).commit();
                                    }
                                    if (getActivity() != null) {
                                        ((PassengerActivity) getActivity()).onChooseDriverSuccess();
                                    }
                                } else {
                                    showErrorDialog(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            try {
                                // An error body is read as JSON with an "error" object; with no
                                // body, no such object or unparseable text, the base class handles
                                // the error.
                                String error = status.getError();
                                JSONObject err = error == null ? null
                                        : new JSONObject(error).optJSONObject("error");
                                if (err == null) {
                                    super.onHttpError(status);
                                    return;
                                }
                                String code =
                                        err.optString("code");
                                String message =
                                        err.optString("message");
                                // DRIVER_CANCELED gets its own dialog; any other coded error shows
                                // the server's message.
                                if (code.equals("DRIVER_CANCELED")) {
                                    showDriverCancelApplyDialog();
                                } else {
                                    showErrorDialog(message);
                                }
                            } catch (JSONException e) {
                                super.onHttpError(status);
                                e.printStackTrace();
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns quietly when detached; dismissing the dialog reloads the list so the withdrawn
     * driver disappears.
     */
    private void showDriverCancelApplyDialog() {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_choose_driver_cancel_apply_title)
                .setMessage(getString(R.string.dialog_choose_driver_cancel_apply_msg))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getAcceptDriverList();
            }
        });
        builder.show();
    }

    /**
     * The server's result or message is used as the dialog title, with no body text.
     */
    private void showErrorDialog(String result) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(result)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getAcceptDriverList();

            }
        });
        builder.show();
    }


    /**
     * Replaces the empty view with the no-network state and offers the reload button, which
     * rechecks the task.
     */
    private void setNetworkErrorView() {
        aq.id(R.id.status).gone();
        aq.id(R.id.emptyTipImage).image(R.drawable.icon_nointernet_large);
        aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
        aq.id(R.id.emptyTipTextBody).gone();
        aq.id(R.id.reloadButton).visible();
    }

    /**
     * With no accepted and no unanswered responses, the icon is dimmed to 0.23 alpha and the title
     * depends on whether the task is speedy or a reservation; otherwise the full icon and waiting
     * title show.
     */
    private void setEmptyView() {
        aq.id(R.id.reloadButton).gone();
        if (mAcceptedCount == 0 && mNoReplyCount == 0) {
            aq.id(R.id.emptyTipImage).image(R.drawable.icon_calling).getView().setAlpha(0.23f);
            if (TaskUtil.getTaskType(task).equals(TaskUtil.TASK_SPEEDY)) {
                aq.id(R.id.emptyTipTextTitle).text(R.string.speedy_acceptance_list_center_no_reply_hint);
            } else {
                aq.id(R.id.emptyTipTextTitle).text(R.string.sorry_there_is_no_driver_available_reservation);
            }
            // The body is made visible and animated with the waiting hint, then its text is set to
            // an empty string, so it ends up blank.
            aq.id(R.id.emptyTipTextBody).visible().animate(R.anim.tween).text(R.string.speedy_acceptance_list_center_waiting_hint);
            aq.id(R.id.emptyTipTextBody).text("");
        } else {
            aq.id(R.id.emptyTipImage).image(R.drawable.icon_calling).getView().setAlpha(1.0f);
            aq.id(R.id.emptyTipTextTitle).text(R.string.speedy_acceptance_list_center_waiting_title);
            aq.id(R.id.emptyTipTextBody).visible().animate(R.anim.tween).text(R.string.speedy_acceptance_list_center_waiting_hint);
        }
    }

    /**
     * Removing the pending poll first keeps direct calls from the event bus or dialog dismissals
     * from stacking extra polls.
     */
    public void getAcceptDriverList() {
        Log.d(TAG, "getAcceptDriverList");
        handler.removeCallbacks(getAcceptDriverListRunnable);
        // Progress replaces the list only on first load; refreshes with rows already shown keep
        // the list on screen.
        if (contentAdapter.getCount() == 0) {
            setListShown(false);
        }

        aq.ajax(getApiUrl(), null, JSONArray.class,
                new ArrayApiCallbackV4(getActivity()) {
                    // Overridden with an empty body, so nothing from the base class runs when
                    // loading ends.
                    @Override
                    public void onPostLoading() {
                    }

                    @Override
                    public void onSuccess(String url, JSONArray data,
                                          AjaxStatus status) {
                        try {
                            Log.d(TAG, data.toString(2));
                            // Example: five responses with two accepted, one rejected and two
                            // unanswered give counts of 2, 1 and 2; only the accepted ones become
                            // rows.
                            JSONArray accepted = JSONUtil.filter(data,
                                    new TaxiUtil.IsAccepted());
                            JSONArray rejected = JSONUtil.filter(data,
                                    new TaxiUtil.IsRejected());
                            JSONArray noReply = JSONUtil.filter(data,
                                    new TaxiUtil.NoReply());

                            mAcceptedCount = accepted.length();
                            mRejectedCount = rejected.length();
                            mNoReplyCount = noReply.length();

                            // Counts are stored before showStatus and setEmptyView read them, and
                            // the deadline is derived from the same accepted set.
                            showStatus();
                            setServiceList(accepted);
                            initTimer(accepted);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try block, so the empty view is updated even if parsing
                        // failed partway.
                        setEmptyView();
                        setListShown(true);
                        // Polling is rescheduled only on success, and only while the screen is
                        // resumed; onResume starts it again. The error paths leave it stopped
                        // until the reload button or another caller runs again.
                        if (isResumed()) {
                            handler.postDelayed(getAcceptDriverListRunnable, DELAY_MILLIS_10_SECONDS);
                        }
                    }

                    // An API error clears the rows and shows the waiting view; no further poll is
                    // posted.
                    @Override
                    public void onApiError(JSONArray data) {
                        setEmptyView();
                        setListShownNoAnimation(true);
                        setServiceList(null);
                    }

                    // A transport failure clears the rows and shows the network error view; no
                    // further poll is posted.
                    @Override
                    public void onHttpError(AjaxStatus status) {
                        setListShownNoAnimation(true);
                        setNetworkErrorView();
                        setServiceList(null);
                    }
                });
    }

    /**
     * Format arguments go in the order unanswered, accepted, rejected, matching the string
     * resource's placeholders.
     */
    public void showStatus() {
        aq.id(R.id.status).text(R.string.speedy_acceptance_list_status
                , mNoReplyCount
                , mAcceptedCount
                , mRejectedCount
        ).visible();
    }

    /**
     * The deadline is recomputed only when someone has accepted; otherwise timeCancel keeps any
     * earlier value.
     */
    private void initTimer(JSONArray accepted) {
        if (accepted.length() > 0) {
            getAcceptTimeFirst(accepted);
        }
        if (isVisible()) {
            setTimerView();
        }
    }

    /**
     * A zero deadline means no driver has accepted since the fragment was created, so the timer
     * stays hidden.
     */
    private void setTimerView() {
        if (timeCancel != 0) {
            aq.id(R.id.holder_timer).visible();
            setCancelTimer();
        } else {
            aq.id(R.id.holder_timer).gone();
        }
    }

    /**
     * Reusing the stored start keeps the deadline fixed across polls and recreation; only the
     * first call for a task writes it.
     */
    private void getAcceptTimeFirst(JSONArray accepted) {
        long timeCurrent = System.currentTimeMillis();
        if (preferences.contains(task.optString("id"))) {
            timeCurrent = preferences.getLong(task.optString("id"), timeCurrent);
        } else {
            preferences.edit().putLong(task.optString("id"), timeCurrent).commit();
        }
        // The choosing deadline is shorter the closer the pickup time is
        long timeStep = pickup_time - timeCurrent;
        // Example: pickup three hours after the start is more than two hours and less than a day,
        // so 30 minutes are added; two days away adds one hour; within two hours adds 300 seconds.
        if (timeStep > DAY_1) {
            timeCurrent += 60 * 60 * 1000;
        } else if (timeStep > HOUR_2) {
            timeCurrent += MIN_30;
        } else {
            timeCurrent += 300 * DELAY_MILLIS_1_SECONDS;
        }
        timeCancel = timeCurrent;
    }

    /**
     * Drops any pending tick first so repeated setTimerView calls never run two countdowns.
     */
    private void setCancelTimer() {
        handler_cancel.removeCallbacks(setCancelTimerRunnable);
        if (timeCancel > System.currentTimeMillis()) {
            // Remaining time is truncated to whole seconds; for example, 3725 seconds shows as
            // 01:02:05.
            int time = ((int) (timeCancel - System.currentTimeMillis()) / 1000);
            int hours = time / 3600;
            int minutes = time % 3600 / 60;
            int seconds = time % 60;
            aq.id(R.id.timer).text(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            handler_cancel.postDelayed(setCancelTimerRunnable, DELAY_MILLIS_1_SECONDS);
        } else {
            aq.id(R.id.timer).text("00:00:00");
            // Expiry marks the cancel as automatic before sending it, so the outcome handler shows
            // the timeout dialog.
            isAutoCancel = true;
            changeStatus("user", "cancel",
                    getString(R.string.reason_auto_cancel_choose_driver_timeout),
                    getString(R.string.task_canceled));
        }
    }

    /**
     * Only informs the user; its OK button just closes it.
     */
    public void showAutoCancelDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_auto_cancel_choose_driver_timeout_title)
                .setMessage(getString(R.string.dialog_auto_cancel_choose_driver_timeout))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    };

    /**
     * Null clears the adapter's rows; the sort selector is shown only when rows exist.
     */
    void setServiceList(JSONArray data) {
        contentAdapter.setData(task, data, mLocation);
        if (data != null && data.length() > 0) {
            aq.id(R.id.layout_rating_sort_method).visible();
        } else {
            aq.id(R.id.layout_rating_sort_method).gone();
        }
    }

    /**
     * The acceptance list endpoint for this task's id.
     */
    private String getApiUrl() {
        return API.format("https://ride-service.example/api/v4/task/{0}/acceptance",
                task.optString("id"));
    }

    /**
     * Unregisters from the event bus and stops polling and the countdown; onResume restarts both
     * through chkTaskStatus.
     */
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
        removeCallbacks();
    }

    private void removeCallbacks() {
        handler_cancel.removeCallbacks(setCancelTimerRunnable);
        handler.removeCallbacks(getAcceptDriverListRunnable);
    }

    /**
     * Delivered on the main thread by EventBus naming convention; any status change reloads the
     * list, and while visible the notification for the event's id is cleared.
     */
    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());
        getAcceptDriverList();
        if (isVisible()) {
            ((BaseActivity) getActivity()).clearNotification(event.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending status change held by the app sends the user back; the back press is posted so
        // it runs after resume finishes.
        if (mTaxiApp.getTaskStatusChange() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            });
        } else {
            // Cached counts and the timer are redrawn at once when rows exist, before the fresh
            // task check returns.
            if (contentAdapter.getCount() != 0) {
                showStatus();
                setTimerView();
            }
            chkTaskStatus();
        }

        // A sticky registration also delivers the last sticky TaskStatusChangeEvent right away.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Does nothing without a driver object; a driver without "loc" is passed as -1, -1, and a
     * "loc" lacking lat or lng gives NaN from optDouble.
     */
    private void showDriverLocation(final JSONObject screen) {
        JSONObject driver = screen.optJSONObject("driver");
        if (driver != null) {
            double driverLat = -1;
            double driverLng = -1;
            JSONObject location = driver.optJSONObject("loc");
            if (location != null) {
                driverLat = location.optDouble("lat");
                driverLng = location.optDouble("lng");
            }
            Location passengerLocation = null;
            JSONObject loc = task.optJSONObject("pick_up");
            // The passenger location is null when the task has no pickup location.
            if (loc != null && (loc = loc.optJSONObject("loc")) != null) {
                passengerLocation = TaxiUtil.toLocation(loc);
            }
            ((PassengerActivity) getActivity()).startDriverTracerFragment(passengerLocation, driverLat, driverLng, driver.optString("id"));
        }
    }

    /**
     * Builds a body with role, status and an optional msg. On failure the exception text is
     * toasted and nothing else happens; on a non-null reply the toast, the outcome handler and an
     * analytics event follow.
     */
    void changeStatus(String role, final String status, String msg, final String toastMsg) {
        JsonObject json = new JsonObject();
        json.addProperty("role", role);
        json.addProperty("status", status);
        if (!TextUtils.isEmpty(msg)) {
            json.addProperty("msg", msg);
        }
        String url = "https://ride-service.example"
                + "/" + "task" + "/" + task.optString("id")
                + "/" + "status";
        showTransmittingDialog();
        Ion.with(getActivity())
                .load(url)
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        dismissTransmittingDialog();
                        if (e != null) {
                            String message = e.getMessage() != null ? e.getMessage() : e.toString();
                            Log.d(TAG, message);
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (result != null) {
                            Log.d(TAG, result.toString());
                            Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                            onFinishStateChange(status);
                            // Example: role "user", status "cancel" and an empty msg give category
                            // "User" and action "Cancel Booking"; a msg adds ", Msg:" and the
                            // text.
                            mTaxiApp.getTracker().send(new HitBuilders.EventBuilder().setCategory(capitalize(role))
                                    .setAction(capitalize(status) + (TextUtils.isEmpty(msg) ? " Booking" : (" Booking, Msg:" + msg)))
                                    .build());
                        }
                    }

                });
    }

    /**
     * Uppercases only the first character; an empty string throws StringIndexOutOfBoundsException.
     */
    private String capitalize(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Marks the host as changed, then branches on status: "accept" needs a DriverBaseActivity
     * host, "cancel" clears the stored deadline start and leaves the screen, any other status just
     * goes back. Both calls here send "cancel".
     */
    public void onFinishStateChange(String status) {
        if (changeable != null) {
            changeable.setChanged(true);
        }
        if (status.equals("accept")) {
            getActivity().getFragmentManager().popBackStack();
            ((DriverBaseActivity) getActivity()).onApplySuccess();
        } else if (status.equals("cancel")) {
            try {
                // getString throws when "id" is missing, unlike optString elsewhere; the exception
                // is caught and the stored entry stays.
                if (preferences.contains(task.getString("id"))) {
                    preferences.edit().remove(task.getString("id")).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isAutoCancel) {
                showAutoCancelDialog();
            }
            mTaxiApp.setNetPromoterScoreNotification();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        } else {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Removes any fragment tagged "dialog" in the same transaction and adds it to the back stack,
     * so back closes the new dialog; the target fragment lets the dialog call onCancel here.
     */
    public void cancel() {
        Log.d(TAG, "cancel");
        final FragmentManager fm = getActivity()
                .getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TaskPassengerCancelDialogFragment cancelDF = TaskPassengerCancelDialogFragment
                .newInstance(new Bundle());
        cancelDF.setTargetFragment(this, 0);

        cancelDF.show(ft, "dialog");
    }

    /**
     * Both dialog helpers delegate to the host, which must be a BaseActivity.
     */
    @Override
    public void showTransmittingDialog() {
        ((BaseActivity) getActivity()).showTransmittingDialog();
    }

    @Override
    public void dismissTransmittingDialog() {
        ((BaseActivity) getActivity()).dismissTransmittingDialog();
    }

    /**
     * The reason chosen in the cancel dialog becomes the request's msg.
     */
    @Override
    public void onCancel(String reason) {
        changeStatus("user", "cancel", reason, getString(R.string.task_canceled));
    }

    /**
     * The task's current state decides what follows: "new" records the pickup time and loads the
     * list; any other state leaves the screen.
     */
    public void chkTaskStatus() {
        Log.d(TAG, "chkTaskStatus");

        if (contentAdapter.getCount() == 0) {
            setListShown(false);
        }

        String taskId = task.optString("id");

        String url = API.userTask(mTaxiApp.getUserId_2(), taskId);
        aq.ajax(url, null, JSONObject.class,
                new ApiCallbackV4(getActivity()) {
                    @Override
                    public void onPostLoading() {
                        super.onPostLoading();
                    }

                    @Override
                    public void onSuccess(String url, JSONObject data,
                                          AjaxStatus status) {
                        // Replies that arrive while the fragment is not visible are dropped, so no
                        // list load or navigation follows.
                        if (!isVisible()) {
                            return;
                        }
                        // A missing last_status reads as an empty string, which is not "new", so
                        // the screen is left.
                        boolean state = data.optString("last_status").equals("new");
                        if (state) {
                            pickup_time = data.optJSONObject("pick_up").optLong("time");
                            getAcceptDriverList();
                        } else {
                            requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        }
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        setListShownNoAnimation(true);
                        setNetworkErrorView();
                        setServiceList(null);
                    }
                });
    }
}

/*
 * Shows the signed-in passenger's booking history as a list, reusing the parent task-log list and
 * supplying only the history URL, the passenger row adapter, the empty-view texts and item-click
 * handling. The fragment stays registered on the default EventBus from onCreate to onDestroy and
 * reloads the list on each TaskStatusChangeEvent. When the app has no user id, loading is skipped
 * and the empty area becomes a login prompt.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.adapter.PassengerTaskListAdapter;
import org.welnedor.android.taxi.adapter.TaskLogAdapter;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.util.API;

public class PassengerTaskListFragment extends TaskLogFragment {
    final static String TAG = PassengerTaskListFragment.class.getSimpleName();

    public static TaskLogFragment newInstance() {
        return new PassengerTaskListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so status-change events reach this
        // fragment for its whole lifetime, not only while it is resumed.
        EventBus.getDefault().register(this);

        setTitle(R.string.choose_role_booking_record);

        mTaxiApp.trackScreenName("/passenger/TaskList");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }


    /**
     * Passenger rows are rendered by PassengerTaskListAdapter, built against the hosting activity.
     */
    TaskLogAdapter getTaskAdapter() {
        return new PassengerTaskListAdapter(getActivity());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void setDefaultEmptyView() {
        super.setDefaultEmptyView();

        aq.id(R.id.emptyTipText).text(R.string.task_list_empty_passenger);
        aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_record);
    }

    @Override
    public void loadTaskLog() {
        Log.d(TAG, "loadTaskLog");

        // Without a user id getUrl would format a null into the path, so no request is made.
        // setListShownNoAnimation(true) reveals the empty area at once instead of leaving the
        // loading state up.
        if (mTaxiApp.getUserId_2() == null) {
            showNotLoginView();
            setListShownNoAnimation(true);
        } else {
            super.loadTaskLog();
        }
    }

    private void showNotLoginView() {
        aq.id(R.id.reloadButton).visible();
        aq.id(R.id.emptyTipImage).gone();
        aq.id(R.id.emptyTipText).text(R.string.task_list_not_login);
        // The reload button is reused as a login button. AQuery's clicked(this, "startLogin")
        // finds the method by name through reflection, so startLogin must stay public and keep
        // that name.
        aq.id(R.id.reloadButton).text(R.string.login).clicked(this, "startLogin");
    }

    public void startLogin() {
        Log.d(TAG, "startLogin");
        ((MainActivity) getActivity()).startLoginFragment(null, 3);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row's JSON is handed to the host, which this cast requires to be a
        // PassengerActivity.
        JSONObject item = mCallLogAdapter.getItem(position);
        ((PassengerActivity) getActivity()).openTaskItem(item);
    }


    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());

        loadTaskLog();
    }


    @Override
    public String getUrl() {
        // API.format puts the user id in place of {0}.
        return API.format("https://app.example/api/v4/user/{0}/task/history", mTaxiApp.getUserId_2());
    }


    @Override
    public void checkIfNeedReload() {
        loadTaskLog();
        // After reloading, the task status held by the app is cleared.
        mTaxiApp.setTaskStatus(null);
    }

}

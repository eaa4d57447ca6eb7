/*
 * Shows a role-dependent task history list whose progress, empty and error views follow one
 * network request. onResume chooses between a first load and a change check. loadTaskLog records
 * the status-change object it saw, hides the list behind the progress container, and on the
 * callback fills the adapter and swaps the empty view. mTasks marks whether a load ever succeeded,
 * and mSeenChange is the change identity that checkIfNeedReload compares later. Item clicks open
 * the task in whichever driver or passenger activity hosts the fragment.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverTaskListAdapter;
import org.welnedor.android.taxi.adapter.TaskLogAdapter;
import org.welnedor.android.taxi.model.TaskStatusPair;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * A person's task history: loads the task array at getUrl() into a TaskLogAdapter. The first
 * resume loads it (again on each resume until a load succeeds); later resumes ask
 * checkIfNeedReload, which reloads when a task status change was recorded in TaxiApp meanwhile.
 * A failed load shows a network error with a reload button. It is a plain ListFragment with the
 * title and action-bar handling of BaseListFragment, as a subclass keeps its own private
 * transmitting-dialog methods.
 */
public abstract class TaskLogFragment extends ListFragment {
    static final String TAG = TaskLogFragment.class.getSimpleName();

    protected AQuery aq;
    protected TaxiApp mTaxiApp;
    protected TaskLogAdapter mCallLogAdapter;
    /**
     * Null until a load succeeds. It survives view recreation, so onViewCreated can restore the
     * normal empty view.
     */
    private JSONArray mTasks;
    /**
     * Compared by identity, not by value, in checkIfNeedReload.
     */
    private TaskStatusPair mSeenChange;
    /**
     * Kept so onResume can reapply the title when the fragment comes back to the front.
     */
    private CharSequence mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the application object is a TaxiApp.
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        // Created once per fragment instance, so its data outlives onDestroyView, which only
        // detaches it.
        mCallLogAdapter = getTaskAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_log, container, false);
        aq = new AQuery(view);
        ((ListView) view.findViewById(android.R.id.list)).setEmptyView(view.findViewById(android.R.id.empty));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mCallLogAdapter);
        // When the view is rebuilt after a successful load, the default empty view is restored
        // rather than the error view.
        if (mTasks != null) {
            setDefaultEmptyView();
        }
    }

    public void setTitle(int resId) {
        mTitle = getString(resId);
        BaseFragment.applyTitle(this, mTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a top-level fragment sets the activity's title and action bar; a nested one leaves
        // them to its parent.
        if (getParentFragment() == null) {
            BaseFragment.applyTitle(this, mTitle);
            BaseFragment.applyActionBar(this, true);
        }
        if (mTasks == null) {
            loadTaskLog();
        } else {
            checkIfNeedReload();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the destroyed ListView but keeps it for the next view.
        setListAdapter(null);
    }

    /** "driver" for the driver's own list; anything else is the passenger's. */
    String getRole() {
        // Subclasses override this, and the adapter, the URL and the status-change source all
        // follow from it.
        return "user";
    }

    TaskLogAdapter getTaskAdapter() {
        // Called from onCreate, so an override of getRole must not depend on state set later.
        return "driver".equals(getRole()) ? new DriverTaskListAdapter(getActivity()) : new TaskLogAdapter(getActivity());
    }

    public String getUrl() {
        boolean driver = "driver".equals(getRole());
        // For role "driver", {0} becomes driver and {1} the driver id from TaxiApp; any other role
        // uses user and getUserId_2.
        return API.format("https://app.example/api/v4/{0}/{1}/task/history", driver ? "driver" : "user",
                driver ? mTaxiApp.getDriverId() : mTaxiApp.getUserId_2());
    }

    /** Public: the reload button calls it by name. */
    public void loadTaskLog() {
        // A detached fragment has no activity for the request, so nothing is loaded.
        if (getActivity() == null) return;
        // Taken before the request starts, so a change object recorded while it runs differs from
        // mSeenChange and brings a reload on the next resume.
        mSeenChange = getStatusChange();
        Log.d(TAG, "loadTaskLog " + getUrl());
        setListShown(false);
        new AQuery(getActivity()).ajax(getUrl(), JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray tasks, AjaxStatus status) {
                // The data is stored even when the view is gone, so the next view shows it without
                // another request.
                mTasks = tasks;
                mCallLogAdapter.setData(tasks);
                // The response may arrive after onDestroyView, when there are no views left to
                // update.
                if (getView() == null) return;
                setDefaultEmptyView();
                setListShown(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
                if (getView() == null) return;
                // mTasks stays null, so the next resume tries the load again.
                setNetworkErrorView();
                setListShown(true);
            }
        });
    }

    /** Reloads when a task status change was recorded (for this role) since the last check. */
    public void checkIfNeedReload() {
        TaskStatusPair change = getStatusChange();
        // A null change means none was ever recorded, so nothing reloads. Any object other than
        // the one taken at the last load start triggers a full reload.
        if (change != null && change != mSeenChange) {
            loadTaskLog();
        }
    }

    private TaskStatusPair getStatusChange() {
        return "driver".equals(getRole()) ? mTaxiApp.getDriverTaskStatusChange() : mTaxiApp.getTaskStatusChange();
    }

    /** The empty view for a loaded, empty list; subclasses put in their text and picture. */
    protected void setDefaultEmptyView() {
        aq.id(R.id.reloadButton).gone();
        aq.id(R.id.emptyTipImage).visible();
    }

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi).visible();
        aq.id(R.id.emptyTipText).text(R.string.task_list_network_error);
        // AQuery calls loadTaskLog on this fragment by its name, which is why the method must stay
        // public and keep that name.
        aq.id(R.id.reloadButton).text(R.string.retry).visible().clicked(this, "loadTaskLog");
    }

    @Override
    public void setListShown(boolean shown) {
        // Both overrides go to the layout's own progressContainer and listContainer instead of
        // ListFragment's default containers.
        showList(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        showList(shown, false);
    }

    /** Switches the layout's progressContainer and listContainer (a layout may lack either). */
    private void showList(boolean shown, boolean animate) {
        View root = getView();
        // Called from network callbacks too, so a missing view is simply ignored.
        if (root == null) return;
        BaseListFragment.showContainers(getActivity(), root.findViewById(R.id.progressContainer),
                root.findViewById(R.id.listContainer), shown, animate);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        JSONObject item = mCallLogAdapter.getItem(position);
        // A row without task JSON opens nothing.
        if (item == null) return;
        // Hosts other than these two activities ignore the click.
        if (getActivity() instanceof DriverBaseActivity) {
            ((DriverBaseActivity) getActivity()).startCallInfoFragment(item, true);
        } else if (getActivity() instanceof PassengerActivity) {
            ((PassengerActivity) getActivity()).startCallInfoFragment(item, true);
        }
    }
}

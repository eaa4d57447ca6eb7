/*
 * Shows the driver's ongoing tasks fetched from the server. The list reloads when the view is
 * created, on each resume, from the reload button, and on every TaskStatusChangeEvent received
 * while started. loadOpenRequests first switches the empty view to a network-error layout and
 * shows the progress container. On success it fills the adapter, switches the empty view to the
 * no-ongoing-tasks text, shows the list and, if visible, stores the time in the "unread"
 * preferences. mListShown remembers the current state so containers switch only on change, and
 * tapping a row opens the call-info screen in DriverActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverTaskOngoingListAdapter;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * Lists the driver's ongoing tasks.
 */
public class DriverTaskOngoingListFragment extends BaseListFragment {
    private static final String TAG = "DriverTaskOngoingListFragment";
    private TaxiApp mTaxiApp;

    // Adapter for the task_list we are showing.
    private DriverTaskOngoingListAdapter mDriverTaskOngoingListAdapter;
    private AQuery aq;
    /**
     * Starts true, so the first loadOpenRequests call really switches to the progress container
     * instead of returning early.
     */
    boolean mListShown = true; // Whether list shown

    /**
     * Creates a new instance of this fragment.
     *
     * @return new fragment
     */
    public static DriverTaskOngoingListFragment newInstance() {
        return new DriverTaskOngoingListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        setTitle(R.string.ongoing_area);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        // The adapter is made once per fragment and attached in onViewCreated, then detached in
        // onDestroyView, so it outlives view recreation.
        mDriverTaskOngoingListAdapter = new DriverTaskOngoingListAdapter(getActivity());

        mTaxiApp.trackDriverScreenName("/DriverTaskOngoingListFragment");


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);

        return inflater.inflate(R.layout.driver_task_list, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aq = new AQuery(view);
        
        // The ListView shows this view whenever the adapter holds no rows, which is what the error
        // and empty layouts fill.
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());
        setListAdapter(mDriverTaskOngoingListAdapter);
        // onResume also calls loadOpenRequests, so the first display sends two requests.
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
        // Sticky registration delivers the last posted sticky event at once, so a status change
        // posted while stopped still triggers a reload on start.
        EventBus.getDefault().registerSticky(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with registerSticky in onStart, so events arrive only between onStart and onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadOpenRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);

    }

    public void loadOpenRequests() {
        Log.d(TAG, "loadOpenRequests");
        // The error layout is set before the request, so if it fails the empty list already shows
        // the reload button; success replaces it through setEmptyView.
        setNetworkErrorView();
        setListShown(false);

        String url = getUrl();
        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray array, AjaxStatus status) {
                try {
                    Log.d(TAG, array.toString(2));
                    mDriverTaskOngoingListAdapter.setData(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);
                // The time is recorded only while the fragment is visible, so a background reload
                // does not count as viewed.
                if (isVisible()) {
                    updateUnreadTime();
                }
            }

            @Override
            public void onApiError(JSONArray response) {
                // On API or HTTP errors the list is shown without animation and the network-error
                // layout stays as the empty view.
                setListShownNoAnimation(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);
            }
        });
    }

    private String getUrl() {
        return API.format("https://service.example/api/v4/driver/{0}/task/ongoing", mTaxiApp.getDriverId());
    }

    private void updateUnreadTime() {
        SharedPreferences sp = getActivity().getSharedPreferences("unread", 0);
        // The time is stored under the dashboard's ongoing status key in the "unread" file; commit
        // writes it synchronously.
        sp.edit().putLong(DriverDashboardFragment.STATUS_ONGOING, System.currentTimeMillis()).commit();
    }

    protected void setEmptyView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.icon_progress_empty);
        aq.id(R.id.emptyTipTextTitle).text(R.string.ongoing_empty_title);
        aq.id(R.id.emptyTipTextBody).text(R.string.ongoing_empty_message).visible();
        aq.id(R.id.reloadButton).gone();

    }

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);
        aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
        aq.id(R.id.emptyTipTextBody).gone();
        aq.id(R.id.reloadButton).visible();
        // The reload button calls loadOpenRequests by name through reflection, which is why that
        // method is public.
        aq.id(R.id.reloadButton).clicked(this, "loadOpenRequests");
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * The request is ignored when it matches the current state. For example, with mListShown true,
     * a call with false shows progress and hides the list, and a second false call returns early.
     */
    public void setListShown(boolean shown, boolean animate) {
        Log.d(TAG, "setListShown:" + mListShown + ", req:" + shown);
        if (mListShown == shown) {
            return;
        }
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
            // invisible rather than gone keeps the list's layout space while progress shows.
            aq.id(R.id.listContainer).invisible();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter row for the tapped position is passed on to DriverActivity along with true.
        super.onListItemClick(l, v, position, id);
        ((DriverActivity) getActivity()).startCallInfoFragment(mDriverTaskOngoingListAdapter.getItem(position), true);
    }

    /**
     * EventBus calls this on the main thread for each TaskStatusChangeEvent while registered, and
     * it simply reloads the list.
     */
    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());
        loadOpenRequests();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


}

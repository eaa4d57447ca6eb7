/*
 * Shows the ride history between the signed-in driver and one user, whose JSON comes in through
 * the arguments, by fetching a JSON array and handing it to a DriverTaskLogAdapter. Each load
 * first fills the empty view with a network-error message and a reload button, then switches to
 * the progress container. A successful response replaces the adapter data and turns the empty view
 * into a no-history message, while an API or HTTP error only reveals the list, so an empty list
 * then shows the error. Loads run when the view is created, on resume, on reload clicks and on
 * each TaskStatusChangeEvent received while started, and tapping a row hands that task to the
 * hosting DriverActivity.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Typeface;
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
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverTaskLogAdapter;
import org.welnedor.android.taxi.event.TaskStatusChangeEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverFavTaskHistoryListFragment extends BaseListFragment {
    private static final String TAG = DriverFavTaskHistoryListFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    private JSONArray dataArray;
    private AQuery aq;

    private DriverTaskLogAdapter mTaskLogAdapter;

    /**
     * Parsed from the "data" argument; its "name" goes into the title and its "id" into the
     * request path.
     */
    private JSONObject user;

    /**
     * Whether the list container is showing; it starts true and lets setListShown ignore requests
     * that would not change it.
     */
    boolean mListShown = true;

    /**
     * The user travels as a string argument so that it survives fragment re-creation; onCreate
     * parses it back.
     */
    public static DriverFavTaskHistoryListFragment newInstance(JSONObject user) {
        DriverFavTaskHistoryListFragment f = new DriverFavTaskHistoryListFragment();
        Bundle b = new Bundle();
        b.putString("data", user.toString());
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        try {
            user = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTitle(getString(R.string.user_history, user.optString("name")));

        mTaxiApp = (TaxiApp) getActivity().getApplication();

        // Created once per fragment and attached again in each onViewCreated, so its data outlives
        // a destroyed view.
        mTaskLogAdapter = new DriverTaskLogAdapter(getActivity());

        mTaxiApp.trackDriverScreenName("/DriverTaskHistoryListFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        return inflater.inflate(R.layout.driver_task_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aq = new AQuery(view);
        // Set empty view
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());

        setListAdapter(mTaskLogAdapter);

        loadHistoryTaskList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    // This method will be called when a TaskStatusChangeEvent is posted
    public void onEventMainThread(TaskStatusChangeEvent event) {
        Log.d(TAG, event.toString());
        loadHistoryTaskList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register when it's visible
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // EventBus unregister
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadHistoryTaskList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the ListView that is being destroyed; the adapter itself is
        // kept for the next view.
        setListAdapter(null);
    }

    public void loadHistoryTaskList() {
        Log.d(TAG, "loadHistoryTaskList");

        // The error content is set before the request, so a failed request already leaves the
        // network error and reload button in the empty view; only success swaps in the
        // empty-history content.
        setNetworkErrorView();
        setListShown(false);

        // The user's id fills {0} and this driver's id fills {1}.
        String url = API.format("https://api.example/api/v4/user/{0}/task/history/{1}", user.optString("id"), mTaxiApp.getDriverId());
        ArrayApiCallbackV4 callback = new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    dataArray = json;
                    mTaskLogAdapter.setData(dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setEmptyView();
                setListShown(true);
            }

            @Override
            public void onApiError(JSONArray json) {
                // Errors keep the old adapter data and only hide the progress container.
                setListShownNoAnimation(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);
            }
        };

        aq.ajax(url, JSONArray.class, callback);
    }

    /**
     * Content for a history that loaded but is empty: an animated waiting image, a bold title, a
     * message body and no reload button.
     */
    protected void setEmptyView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.img_waiting).animate(R.anim.tween);
        aq.id(R.id.emptyTipTextTitle).text(R.string.history_empty_title);
        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.BOLD);
        aq.id(R.id.emptyTipTextBody).text(R.string.history_empty_message).visible();
        aq.id(R.id.reloadButton).gone();
    }

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);
        aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
        aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
        aq.id(R.id.emptyTipTextBody).gone();
        aq.id(R.id.reloadButton).visible();
        // AQuery finds the handler by name through reflection, so loadHistoryTaskList must stay
        // public and keep this name.
        aq.id(R.id.reloadButton).clicked(this, "loadHistoryTaskList");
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
     * Requests equal to mListShown return at once. Trace: starting from true, a load asks for
     * false (progress visible, list invisible), and success asks for true (progress gone, list
     * visible).
     */
    public void setListShown(boolean shown, boolean animate) {
        Log.d(TAG, "setListShown:" + mListShown + ", req:" + shown);
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (!mListShown) {
                if (animate) {
                    aq.id(R.id.progressContainer).animate(android.R.anim.fade_out);
                    aq.id(R.id.listContainer).animate(android.R.anim.fade_in);
                }
            }
            aq.id(R.id.progressContainer).gone();
            aq.id(R.id.listContainer).visible();
        } else {
            aq.id(R.id.progressContainer).visible();
            // Invisible rather than gone, so the list container keeps its space in the layout
            // while loading.
            aq.id(R.id.listContainer).invisible();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        DriverActivity activity = (DriverActivity) getActivity();
        // The host must be a DriverActivity; the adapter item for the tapped row opens in the call
        // info screen.
        activity.startCallInfoFragment(mTaskLogAdapter.getItem(position), true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}

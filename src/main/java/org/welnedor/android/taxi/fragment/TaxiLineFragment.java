/*
 * Lists taxi services near the passenger's location. Location and address arrive as sticky
 * EventBus events, registered in onCreate and unregistered in onDestroy. A new location triggers a
 * fetch once the view exists; otherwise onActivityCreated starts it. The feature-group response is
 * ordered with TaxiUtil.sortByDistance, driver entries are dropped, and partners within 20000 m
 * are split from the rest and joined in front of them before reaching NearbyAdapter. A scroll
 * listener slides the location bar away when the list scrolls down and back when it scrolls up,
 * changing the list's top padding to match. The empty view switches between a network-error form
 * with reload and offline buttons and a plain nothing-nearby form.
 */
package org.welnedor.android.taxi.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.NearbyAdapter;
import org.welnedor.android.taxi.event.PassengerAddressEvent;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.event.TaxiServiceDataEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.LayoutAnimation;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.func.Predicate;

public class TaxiLineFragment extends BaseListFragment {
    public final static String TAG = TaxiLineFragment.class.getSimpleName();
    /**
     * getDistance multiplies driver distances by this; at 1f they are unchanged.
     */
    private static final float DRIVER_DISTANCE_BENEFIT = 1f;

    /**
     * Pixel height of the location bar, used as the list's top padding so the bar does not cover
     * the first row.
     */
    private int mPaddingTop;

    private NearbyAdapter contentAdapter;

    private TaxiApp mTaxiApp;

    public final static String ARG_ID = "id";

    private AQuery aq;

    private Location mLocation;

    private String mAddress;

    private LayoutAnimation mLocationLayoutAnimation;

    /**
     * Tracks the first visible row between calls. Moving down to a first row other than 1 removes
     * the padding, hides the bar and sets mJustHidden. The next one-row step up only clears that
     * flag, while any other upward move shows the bar. For example, after hiding at row 2, moving
     * to row 1 leaves the bar hidden, and then moving to row 0 shows it.
     */
    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        private int mLastFirstVisibleItem;
        boolean mJustHidden = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // Reaching the top always restores the padding.
            if (firstVisibleItem == 0) {
                // do padding
                getListView().setPadding(0, mPaddingTop, 0, 0);
            }

            if (mLastFirstVisibleItem < firstVisibleItem) {
                // scroll down 1 item
                if (firstVisibleItem != 1) {
                    // un-do padding
                    getListView().setPadding(0, 0, 0, 0);
                    mLocationLayoutAnimation.hide();

                    mJustHidden = true;
                }
            }

            if (mLastFirstVisibleItem > firstVisibleItem) {
                // scroll up 1 item
                if (mJustHidden == true
                        && mLastFirstVisibleItem == firstVisibleItem + 1) {
                    mJustHidden = false;
                } else {
                    mLocationLayoutAnimation.show();
                }
            }

            mLastFirstVisibleItem = firstVisibleItem;
        }
    };

    public static TaxiLineFragment newInstance() {
        TaxiLineFragment f = new TaxiLineFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        contentAdapter = new NearbyAdapter(getActivity());

        EventBus.getDefault().registerSticky(this);

        mPaddingTop = getResources().getDimensionPixelSize(
                R.dimen.nearby_location_height);

        setTitle(R.string.choose_role_taxiline);
        mTaxiApp.trackScreenName("/TaxiLine");
    }

    /**
     * Starts true; the guard below turns repeated calls with the same value into no-ops.
     */
    boolean mListShown = true;

    public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }

        mListShown = shown;
        if (shown) {
            if (animate) {
                // Fades run only on the switch to shown.
                aq.id(R.id.progressContainer).animate(android.R.anim.fade_out);
                aq.id(R.id.listContainer).animate(android.R.anim.fade_in);
            }
            aq.id(R.id.progressContainer).gone();
            aq.id(R.id.listContainer).visible();
        } else {
            aq.id(R.id.progressContainer).visible();
            // The list is made invisible rather than gone, so it keeps its place in the layout.
            aq.id(R.id.listContainer).invisible();
        }
    }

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
        View view = inflater.inflate(R.layout.taxiline, container, false);
        aq = new AQuery(view);

        aq.id(android.R.id.list).getListView()
                .setEmptyView(aq.id(android.R.id.empty).getView());
        aq.id(R.id.reloadButton).text(R.string.reload)
                .clicked(this, "getNearbyServiceData");
        aq.id(R.id.offlineButton).text(R.string.offline)
                .clicked(this, "offlineMode");

        // A saved address is used first; otherwise it is an address from an event that arrived
        // before the view existed.
        if (savedInstanceState != null) {
            setAddress(savedInstanceState.getString("address"));
        } else {
            if (mAddress != null) {
                setAddress(mAddress);
            }
        }

        mLocationLayoutAnimation = new LayoutAnimation(
                aq.id(R.id.location_layout).getView(),
                getResources().getDimensionPixelSize(
                        R.dimen.nearby_location_height),
                -1);

        // Padding is restored only after the bar finishes sliding in, matching the scroll
        // listener's padding rule.
        mLocationLayoutAnimation.setListener(new LayoutAnimation.Listener() {
            @Override
            public void onSlideInAnimationEnd() {
                getListView().setPadding(0, mPaddingTop, 0, 0);
            }
        });

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener and adapter are attached here because the list view must already exist.
        getListView().setOnScrollListener(mScrollListener);
        setListAdapter(contentAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the binding is dropped; the adapter and its rows outlive the view, which
        // onActivityCreated relies on when it checks getCount().
        setListAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        Log.d(TAG, "onActivityCreated " + savedState);
        super.onActivityCreated(savedState);

        setHasOptionsMenu(true);

        // Without a location, the network-error placeholder and the spinner stay until a location
        // event arrives. A location that arrived before the view loads the list now.
        if (mLocation == null) {
            setNetworkErrorView();
            setListShown(false);
        } else if (contentAdapter.getCount() == 0) {
            getNearbyServiceData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mLocation == null) {
            ((MainActivity) getActivity()).connectPlayService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuUtil.addRefresh(menu);
        MenuUtil.addOffline(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // getApiUrl reads mLocation, so refresh is ignored until a location has arrived.
            if (mLocation != null) {
                getNearbyServiceData();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        JSONObject content = contentAdapter.getItem(position);
        // Rows with no JSON item do not start the next fragment.
        if (content != null) {
            ((PassengerActivity) getActivity()).startFeatureGroupsFragment(content);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address is saved; the location returns as a sticky event when the fragment
        // registers again.
        outState.putString("address", mAddress);
    }

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).visible();

        aq.id(R.id.emptyTipText).text(R.string.nearby_network_error);

        aq.id(R.id.reloadButton).visible();

        aq.id(R.id.offlineButton).visible();
    }

    private void setEmpyView() {
        aq.id(R.id.emptyTipImage).gone();

        aq.id(R.id.emptyTipText).text(R.string.nearby_empty);

        aq.id(R.id.reloadButton).gone();
        aq.id(R.id.offlineButton).gone();
    }

    public void onEventMainThread(PassengerLocationEvent event) {
        Log.d(TAG, "PassengerLocationEvent " + event);
        // This compares references, so a re-delivered sticky Location object does not refetch, but
        // a new object with the same coordinates does.
        if (mLocation != event.location) {
            mLocation = event.location;

            // A sticky event can arrive in onCreate, before the view exists; onActivityCreated
            // then loads the list.
            if (aq != null) {
                getNearbyServiceData();
            }
        }
    }

    public void setAddress(String address) {
        mAddress = address;
        // the view may not exist yet when a sticky event arrives
        if (address != null && aq != null) {
            aq.id(R.id.textViewLocation).text(address);
        }
    }

    public void onEventMainThread(PassengerAddressEvent event) {
        Log.d(TAG, event.toString());
        setAddress(event.address);
    }

    /**
     * Example: a partner at 5000 m goes to the first group, while a partner at 25000 m and a
     * non-partner at 1000 m go to the second. The first group is passed to JSONUtil.join ahead of
     * the second.
     */
    private JSONArray processTaxiLineData(TaxiServiceDataEvent event) {
        JSONArray data = JSONUtil.filter(
                TaxiUtil.sortByDistance(event.data, mLocation),
                new IsTaxiLine());

        JSONArray partner = JSONUtil.filter(data, new IsNearbyPartner());
        JSONArray others = JSONUtil
                .filter(data, new IsNotNearbyPartner());
        JSONArray sorted = JSONUtil.join(partner, others);

        return sorted;
    }

    private static class IsTaxiLine implements Predicate<JSONObject> {

        @Override
        public boolean test(JSONObject value) {
            return !TaxiUtil.isDriver(value);
        }
    }

    private class IsNearbyPartner implements Predicate<JSONObject> {

        @Override
        public boolean test(JSONObject value) {
            boolean isPartner = TaxiUtil.isPartner(value);
            int distance = getDistance(value);

            // The non-short-circuit & computes the distance for every entry, so each one needs a
            // "loc" object and mLocation must be set. Exactly 20000 m does not count as near.
            return isPartner & distance < 20000;
        }
    }

    private class IsNotNearbyPartner implements Predicate<JSONObject> {

        /**
         * Negating the same test puts each entry in exactly one of the two groups.
         */
        IsNearbyPartner isNearbyPartner = new IsNearbyPartner();

        @Override
        public boolean test(JSONObject value) {
            return !isNearbyPartner.test(value);
        }
    }

    private int getDistance(JSONObject value) {
        Location location = new Location("taxi");
        JSONObject loc = value.optJSONObject("loc");
        location.setLatitude(loc.optDouble("lat"));
        location.setLongitude(loc.optDouble("lng"));
        // distanceTo gives metres as a float, rounded here to whole metres.
        int distance = Math.round(mLocation.distanceTo(location));
        if (TaxiUtil.isDriver(value)) {
            distance = Math.round(distance * DRIVER_DISTANCE_BENEFIT);
        }
        return distance;
    }

    public void offlineMode() {
        MainActivity activity = (MainActivity) getActivity();
        activity.startOfflineModeFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * With null or empty data, this only shows the spinner and returns, leaving the adapter's
     * previous rows in place.
     */
    void setServiceList(JSONArray featureGroups) {
        if (featureGroups == null) {
            featureGroups = new JSONArray();
        }
        TaxiServiceDataEvent event = new TaxiServiceDataEvent(featureGroups);

        if (event.data.length() == 0) {
            setListShown(false);
            return;
        }

        JSONArray sorted = processTaxiLineData(event);

        try {
            Log.d(TAG, sorted.toString(2));
            contentAdapter.setData(sorted, mLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Switching to the nothing-nearby form first means a list that filters down to zero rows
        // reads as empty, not as a network error.
        setEmpyView();
        setListShown(true);
    }

    public void getNearbyServiceData() {
        Log.d(TAG, "getNearbyServiceData");
        // Sets up the network-error form and spinner before the request; only onSuccess and
        // onApiError replace that form.
        setNetworkErrorView();
        setListShown(false);
        setServiceList(null);

        aq.ajax(getApiUrl(), null, JSONArray.class,
                new ArrayApiCallbackV4(getActivity()) {
                    @Override
                    public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                        try {
                            Log.d(TAG, json.toString(2));
                            setServiceList(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty response makes setServiceList return with the list hidden;
                        // these two calls then reveal the nothing-nearby form.
                        setEmpyView();
                        setListShown(true);
                    }

                    public void onApiError(JSONArray json) {
                        // An API error is shown as the nothing-nearby form, without animation.
                        setEmpyView();
                        setListShownNoAnimation(true);
                    };

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        // An HTTP error keeps the network-error form from the start, with its
                        // reload and offline buttons.
                        setListShownNoAnimation(true);
                    }

                    @Override
                    public void onPostLoading() {
                    }
                });
    }

    private String getApiUrl() {
        // Reads mLocation, so callers must wait for a location to arrive.
        return API.format(
                "https://service.example/api/v4/feature_group?lat={0}&lng={1}",
                Double.toString(mLocation.getLatitude()),
                Double.toString(mLocation.getLongitude()));
    }
}

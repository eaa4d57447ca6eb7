/*
 * Shows the drivers near the passenger's location as a list, filtered by a tag chosen in a
 * spinner. The location and the street address arrive as sticky EventBus events while the fragment
 * is started. A new location, a tag change, the refresh menu item or the reload button each call
 * getNearbyServiceData. That method clears the list, shows the progress view, fetches a JSON
 * array, drops drivers marked not visible into driverList and hands them to NearbyAdapter together
 * with the location. A scroll listener slides the location bar and the tag bar out and back in,
 * and moves the list padding to match.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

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
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.LayoutAnimation;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.util.ArrayApiCallbackV4;

public class NearbyFragment extends BaseListFragment {

    public static final String TAG = NearbyFragment.class.getSimpleName();

    public static final int DRIVER_LIST_MAX = 10;

    public static final String ARG_ID = "id";

    private AQuery aq;

    /**
     * Drivers from the latest response with hidden ones removed; setDriverList replaces it whole
     * on each load and never appends to it.
     */
    private JSONArray driverList;

    private NearbyAdapter contentAdapter;

    private String mAddress;

    /**
     * Last location from a PassengerLocationEvent. While it is null no request is sent, because
     * getApiUrl reads its coordinates.
     */
    protected Location mLocation;
    /**
     * Current tag filter from the spinner. It is null before the first selection, and then no tag
     * parameter is added to the URL.
     */
    protected String tag;

    private TaxiApp mTaxiApp;

    private LayoutAnimation mLocationLayoutAnimation;

    private LayoutAnimation mTagLayoutAnimation;

    /**
     * Top and bottom list padding, taken from the location-bar and tag-bar heights in onCreate and
     * dropped to zero while the bars are hidden.
     */
    private int mPaddingTop;

    private int mPaddingBottom;

    /**
     * Works out the scroll direction by comparing each first visible position with the previous
     * one; the state change callback is not used.
     */
    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        private int mLastFirstVisibleItem;

        // Set when the bars were hidden, so that the first one-row move back up after hiding can
        // be ignored.
        boolean mJustHidden = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Back at the top row, so the padding is restored whether or not the bars are
            // currently shown.
            if (firstVisibleItem == 0) {
                getListView().setPadding(0,mPaddingTop, 0,mPaddingBottom);
            }

            // Scrolling down
            if (mLastFirstVisibleItem < firstVisibleItem && firstVisibleItem != 1) {
                // Moving down to any position except 1 hides both bars and removes the padding.
                // For example 2 to 3 hides them, while 0 to 1 leaves them in place.
                getListView().setPadding(0,0, 0,0);
                mLocationLayoutAnimation.hide();
                mTagLayoutAnimation.hide();
                mJustHidden = true;
            }

            // Scrolling up
            if (mLastFirstVisibleItem > firstVisibleItem) {
                // Example: the bars hide on 3 to 4, then 4 to 3 is swallowed and clears the flag,
                // and 3 to 2 shows them. A jump of more than one row shows them at once and leaves
                // the flag set.
                if (mJustHidden && mLastFirstVisibleItem == firstVisibleItem + 1) {
                    mJustHidden = false;
                } else {
                    mLocationLayoutAnimation.show();
                    mTagLayoutAnimation.show();
                }
            }
            // Saved last so that the next callback compares against this scroll position.
            mLastFirstVisibleItem = firstVisibleItem;
        }
    };

    public static NearbyFragment newInstance() {
        NearbyFragment f = new NearbyFragment();
        Bundle arguments = new Bundle();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // The host application must be TaxiApp; it supplies screen and event tracking for this
        // fragment.
        mTaxiApp = ((TaxiApp) getActivity().getApplication());

        // Create an empty adapter we will use to display the loaded data.
        contentAdapter = new NearbyAdapter(getActivity());
        // These padding values match the heights given to the two LayoutAnimation instances in
        // onCreateView.
        mPaddingTop = (int) getResources().getDimensionPixelSize(R.dimen.nearby_location_height);
        mPaddingBottom = (int) getResources().getDimensionPixelSize(R.dimen.nearby_tag_height);

        setTitle(R.string.choose_role_passenger);
        mTaxiApp.trackScreenName("/Nearby");
    }

    /**
     * Starts true to match the list being visible when it is first shown. The early return in
     * setListShown stops repeated calls from replaying the fade animations.
     */
    boolean mListShown = true;

    /**
     * Animates only when showing the list. Hiding switches the views at once, and the list
     * container is set invisible rather than gone, so it keeps its layout space.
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

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        View view = inflater.inflate(R.layout.nearby, container, false);

        if (savedInstanceState != null) {
            // Restores the address saved in onSaveInstanceState so the header is filled before the
            // next address event arrives.
            mAddress = savedInstanceState.getString("address");
        }

        aq = new AQuery(view);

        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());
        // AQuery clicked(handler, name) calls the named public method by reflection, so renaming
        // reloadNearbyData or offlineMode silently breaks these buttons.
        aq.id(R.id.reloadButton).text(R.string.reload).clicked(this, "reloadNearbyData");
        aq.id(R.id.offlineButton).text(R.string.offline).clicked(this, "offlineMode");
        if (mAddress != null) {
            aq.id(R.id.textViewLocation).text(mAddress);
        }

        mLocationLayoutAnimation = new LayoutAnimation(aq.id(R.id.location_layout).getView(),
                (int) getResources().getDimensionPixelSize(R.dimen.nearby_location_height), -1);
        // When the location bar finishes sliding back in, the list padding is put back so the
        // first rows are not covered.
        mLocationLayoutAnimation.setListener(new LayoutAnimation.Listener() {
            @Override
            public void onSlideInAnimationEnd() {
                getListView().setPadding(0, mPaddingTop, 0, mPaddingBottom);
            }
        });
        mTagLayoutAnimation = new LayoutAnimation(aq.id(R.id.relativeLayoutTagSpinnerContainer).getView(),
                (int) getResources().getDimensionPixelSize(R.dimen.nearby_tag_height), 1);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add scroll listener
        getListView().setOnScrollListener(mScrollListener);

        // contentAdapter is created once in onCreate and survives view recreation; it is attached
        // here and detached in onDestroyView.
        setListAdapter(contentAdapter);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_tag);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.tags)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner always shows a freshly inflated header layout with the item
                // text. The drop-down rows use the standard layout set below.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.offline_location_spinner_header, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.title);
                tv.setText(getItem(position));
                return convertView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = parent.getItemAtPosition(position).toString();
                Log.d(TAG, "Select Location: " + value);
                Log.d(TAG, "tag: " + TagUtil.TAGS[position]);
                // The position indexes TagUtil.TAGS, so R.array.tags and that array must stay in
                // the same order and length. The spinner's initial selection also lands here and
                // sets the first tag.
                if (tag != TagUtil.TAGS[position]) {
                    tag = TagUtil.TAGS[position];
                    if (mLocation != null) {
                        getNearbyServiceData();
                    }
                    // The filter event is tracked even when no location is known yet and no
                    // request was sent.
                    trackFilterTagEvent(tag);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void trackFilterTagEvent(String tag) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("browse")
                .setAction("filter tag")
                .setLabel(tag);
        mTaxiApp.getTracker().send(builder.build());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets the old ListView go with the destroyed view while the adapter
        // and its data stay on the fragment.
        setListAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // menu added
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted location and address events right away.
        // That is how a restarted fragment picks up a location it missed while stopped.
        EventBus.getDefault().registerSticky(this);
        // Send location request if location is null
        if (mLocation == null) {
            ((MainActivity) getActivity()).connectPlayService();
        }
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with registerSticky in onStart, so events are handled only
        // while the fragment is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Refresh and map items are added every time the menu is prepared; both are ignored below
        // until a location exists.
        MenuUtil.addRefresh(menu);
        MenuUtil.addMap(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (mLocation != null) {
                    getNearbyServiceData();
                }
                break;
            case R.id.map:
                if (mLocation != null) {
                    startMapView();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG, "onListItemClick:" + position);
        ((PassengerActivity) getActivity()).startDriverFragment(contentAdapter.getItem(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the address survives recreation; the location comes back from the sticky event and
        // the driver list is fetched again.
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

    public void getNearbyServiceData() {
        Log.d(TAG, "getNearbyServiceData");
        // The empty view is set to the network-error state before the request. onHttpError only
        // reveals the list, so after a failed request this state shows the reload and offline
        // buttons.
        setNetworkErrorView();
        setListShown(false);
        // Clears the old drivers so a stale list is not shown under the progress view or after an
        // HTTP error.
        setDriverList(new JSONArray());

        // Success and API error both switch the empty view to the plain "no drivers" message;
        // onPostLoading has no work to do here.
        aq.ajax(getApiUrl(), null, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    // A JSONException here can only come from toString(2) for logging, which then
                    // also skips setDriverList, leaving the list empty.
                    setDriverList(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setEmpyView();
                setListShown(true);
            }

            @Override
            public void onApiError(JSONArray json) {
                setEmpyView();
                setListShownNoAnimation(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);
            }

            @Override
            public void onPostLoading() {
            }
        });
    }

    private String getApiUrl() {
        // Callers must ensure mLocation is non-null; every shown caller checks it first.
        return API.driverNearby(mLocation.getLatitude(), mLocation.getLongitude()) + getTagFilter();
    }

    private String getTagFilter() {
        if (tag != null) {
            // Example: tag "x" gives the nearby URL followed by "&tag=x"; a null tag leaves the
            // URL unchanged.
            return "&tag=" + tag;
        }
        return "";
    }

    public void setAddress(String address) {
        mAddress = address;
        // A null address still clears mAddress but leaves the text on screen. aq must already
        // exist, so this works only after onCreateView.
        if (address != null) {
            aq.id(R.id.textViewLocation).text(address);
        }
    }

    public void offlineMode() {
        ((MainActivity) getActivity()).startOfflineModeFragment();
    }

    public void reloadNearbyData() {
        if (mLocation != null) {
            getNearbyServiceData();
        }
    }

    void setDriverList(JSONArray array) {
        // Remove not visible to public driver
        driverList = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject driver = array.optJSONObject(i);
            // A driver is dropped only when "visible" is false; a missing key counts as visible.
            // For example [{visible:false},{},{visible:true}] keeps two drivers.
            if (driver.optBoolean("visible", true)) {
                driverList.put(driver);
            }
        }

        updateDriverListView();
    }

    private void updateDriverListView() {
        contentAdapter.setData(driverList, mLocation);
    }

    public void onEventMainThread(PassengerLocationEvent event) {
        // Compares object references, so any new Location instance triggers a fresh request, even
        // one with the same coordinates.
        if (mLocation != event.location) {
            mLocation = event.location;
            getNearbyServiceData();
        }
    }

    public void onEventMainThread(PassengerAddressEvent event) {
        Log.d(TAG, event.toString());
        // Updates both the saved address and the header text shown above the list.
        setAddress(event.address);
    }

    private void startMapView() {
        ((PassengerActivity) getActivity()).startDriverMapFragment(
                "nearby", mLocation.getLatitude(), mLocation.getLongitude(),
                contentAdapter.getData());
    }

}

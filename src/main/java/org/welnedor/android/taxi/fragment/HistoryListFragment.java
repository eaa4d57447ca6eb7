/*
 * Shows the user's saved address history from shared preferences as a list and passes the chosen
 * address back to MainActivity. In booking mode it becomes a booking address of the type given at
 * creation; in pick-favourite mode it becomes a favourite location. The stored JSON array is
 * loaded once the view exists. While the fragment is started it listens on the EventBus for
 * passenger location events, and each new location re-sorts that same array by distance and marks
 * the nearest entry. The host must be MainActivity, since start-up and item clicks cast to it.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.HistoryAdapter;
import org.welnedor.android.taxi.callback.AddToFavLocationCallback;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.util.TaxiUtil;

public class HistoryListFragment extends BaseListFragment implements AddToFavLocationCallback {
    private static final String TAG = HistoryListFragment.class.getSimpleName();
    private AQuery aq;
    private TaxiApp mTaxiApp;
    private HistoryAdapter mHistoryAdapter;
    private int mAddressType;
    /**
     * The parsed history. onViewCreated sets it before onStart can deliver a location event, and
     * it stays an empty array when nothing is stored.
     */
    private JSONArray dataArray;
    private JSONObject item;
    /**
     * True only when the fragment is built by newInstancePickFav; clicks then set a favourite
     * location instead of a booking address.
     */
    private boolean isPickFavAddr;

    protected Location mLocation;

    public static HistoryListFragment newInstance(int type) {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets no "type" argument, so mAddressType reads as 0 in this mode.
     */
    public static HistoryListFragment newInstancePickFav() {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPickFavAddr", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, which both factory methods ensure.
        mAddressType = getArguments().getInt("type");

        isPickFavAddr = getArguments().getBoolean("isPickFavAddr", false);
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mHistoryAdapter = new HistoryAdapter(getActivity());

        setTitle(R.string.history_title);

        mTaxiApp.trackDriverScreenName("/HistoryListFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);

        View v = inflater.inflate(R.layout.history_list_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mHistoryAdapter);
        getHistoryData();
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
        // Sticky registration delivers the most recently posted PassengerLocationEvent at once, so
        // a location found before this screen opened still sorts the list.
        EventBus.getDefault().registerSticky(this);
        // Asks MainActivity to connect location services only when the device setting allows
        // location and no location has arrived yet.
        if (isLocationEnabled(getActivity()) && mLocation == null) {
            ((MainActivity) getActivity()).connectPlayService();
        }
    }

    /**
     * Reads the system location mode. A missing setting counts as disabled, and any mode other
     * than off counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so events stop arriving while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(PassengerLocationEvent event) {
        // Compares references, so only a new Location object triggers a re-sort. An empty history
        // just stores the location for later use.
        if (mLocation != event.location) {
            mLocation = event.location;
            if (dataArray.length() > 0) {
                mHistoryAdapter.setShowNearestItem(true);
                mHistoryAdapter.setData(TaxiUtil.sortHistoryAddressListByDistance(dataArray, mLocation));
            }
        }
    }

    private void getHistoryData() {
        // Both indicators start hidden. The empty view is shown again only when the "history"
        // preferences have no "data" key.
        aq.id(R.id.progressContainer).gone();
        aq.id(android.R.id.empty).gone();

        // Reset first so that, on a missing key or bad JSON, the event handler sees an empty array
        // rather than stale data.
        dataArray = new JSONArray();
        SharedPreferences sp = getActivity().getSharedPreferences("history", Context.MODE_PRIVATE);
        try {
            String data = sp.getString("data", null);
            if (data == null) {
                aq.id(android.R.id.empty).visible();
                return;
            }
            dataArray = new JSONArray(data);

            if (mLocation != null) {
                mHistoryAdapter.setShowNearestItem(true);
                mHistoryAdapter.setData(TaxiUtil.sortHistoryAddressListByDistance(dataArray, mLocation));
            } else {
                mHistoryAdapter.setData(dataArray);
            }

        } catch (JSONException e) {
            // Unparseable stored data leaves the adapter's contents unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        item = mHistoryAdapter.getItem(position);

        Location location = new Location("lastLocation");
        location.setLatitude(item.optDouble("lat"));
        location.setLongitude(item.optDouble("lng"));

        String note = item.optString("note");
        // The note is not passed on for address type 2
        if (mAddressType == 2) {
            note = "";
        }

        // The favourite path passes the item's own note whatever the address type. The booking
        // path passes the possibly cleared note and tags the source as "history".
        if (isPickFavAddr) {
            ((MainActivity) getActivity()).setFavLocationAddressWithNote(item.optString("addr"),
                    item.optDouble("lat"), item.optDouble("lng"), item.optString("note"));
        } else {
            ((MainActivity) getActivity()).setBookingAddressWithNote(mAddressType, item.optString("addr"),
                    item.optDouble("lat"), item.optDouble("lng"), note, "history");
        }
    }

    @Override
    public void onAddToFavLocationFinished() {
        // Closes this screen once the favourite location has been saved.
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}

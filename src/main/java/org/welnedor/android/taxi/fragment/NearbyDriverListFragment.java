/*
 * Lists the drivers near a location, handing the JSON array and the location to NearbyAdapter,
 * which builds the rows. Both values are put in the arguments by newInstance and read back in
 * onCreate. The adapter is made once per fragment and attached each time a view is made. A row tap
 * asks the PassengerActivity host to open that driver's profile.
 */
package org.welnedor.android.taxi.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.NearbyAdapter;

/**
 * The nearby drivers of the map as a list, with their distance from the given location. Tapping a
 * driver opens the driver's profile, as the map's info window does.
 */
public class NearbyDriverListFragment extends BaseListFragment {

    private NearbyAdapter mAdapter;
    private JSONArray drivers;
    private Location location;

    public static NearbyDriverListFragment newInstance(JSONArray drivers, Location location) {
        NearbyDriverListFragment f = new NearbyDriverListFragment();
        Bundle args = new Bundle();
        // The array travels as a string and the location as a Parcelable, so both survive
        // recreation of the fragment.
        args.putString("drivers", drivers.toString());
        args.putParcelable("location", location);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            drivers = new JSONArray(getArguments().getString("drivers"));
        } catch (JSONException e) {
            // Unparseable driver data shows as an empty list rather than failing.
            drivers = new JSONArray();
        }
        location = getArguments().getParcelable("location");
        mAdapter = new NearbyAdapter(getActivity());
        setTitle(R.string.menu_driver_list);
        ((TaxiApp) getActivity().getApplication()).trackScreenName("/NearbyDriverList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nearby_driver_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter outlives the view, so it is attached and refilled on every new view.
        setListAdapter(mAdapter);
        mAdapter.setData(drivers, location);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the destroyed ListView so the view is not kept alive through
        // it.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItem may give null, and such a tap is ignored.
        JSONObject driver = mAdapter.getItem(position);
        if (driver != null) {
            ((PassengerActivity) getActivity()).startDriverFragment(driver, false, false);
        }
    }
}

/*
 * Shows the signed-in user's saved addresses, fetched from the server, as a list that works in one
 * of two modes. With a type argument it is in booking mode: tapping a row hands that address's
 * text, coordinates and note to the host activity as a booking address, and a long press opens an
 * edit/delete menu. Without one it is in edit mode, where the adapter's own edit and delete
 * actions call back into this fragment. Sticky location events re-sort the list by distance. A
 * delete posts the whole remaining list back to the server and shows it only once the server
 * accepts it.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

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
import org.welnedor.android.taxi.adapter.FavLocationAdapter;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * FavLocationList
 *
 */
public class FavLocationListFragment extends BaseListFragment {
    private static final String TAG = "FavLocationListFragment";

    private AQuery aq;
    protected Location mLocation;
    private TaxiApp mTaxiApp;
    private FavLocationAdapter mFavLocationAdapter;
    /**
     * The list being shown. Adapter positions index into it because setData always replaces this
     * field and the adapter's data together.
     */
    private JSONArray data;
    /**
     * -1 means no type argument was given, which selects edit mode. Any other value selects
     * booking mode and is handed back to the host with the chosen address.
     */
    private int mAddressType = -1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using type
     *
     * @param type help user to decide the destination
     *             type of tapped item
     */
    public static FavLocationListFragment newInstance(int type) {
        FavLocationListFragment fragment = new FavLocationListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment edit mode
     */
    public static FavLocationListFragment newEditInstance() {
        FavLocationListFragment fragment = new FavLocationListFragment();
        return fragment;
    }

    public FavLocationListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAddressType = getArguments().getInt("type", -1);
        }
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        // The adapter gets the inverse of booking mode, so its flag is true only in edit mode.
        mFavLocationAdapter = new FavLocationAdapter(getActivity(), !isBookingMode());
        mFavLocationAdapter.setActionListener(new FavLocationAdapter.ActionListener() {
            @Override
            public void onEdit(int position) {
                ((PassengerActivity) getActivity()).startEditFavLocation(data, position);
            }

            @Override
            public void onDel(int position) {
                showDelChkDialog(position);
            }
        });
        setTitle(R.string.fav_address);
        setHasOptionsMenu(true);

        // Starts empty, so the menu's add action and location re-sorting see a zero-length list
        // until the fetch returns.
        data = new JSONArray();
        mTaxiApp.trackDriverScreenName("/FavLocationListFragment");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuUtil.addFavAddressAddMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Passes the current list to the host's add flow. The call still reaches super
            // afterwards.
            case R.id.menu_add_fav_addr:
                // create new fav location
                ((PassengerActivity) getActivity()).startAddFavLocation(data);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        View v = inflater.inflate(R.layout.fav_location_list_fragment, container, false);
        // aq is bound to this view, and getFavLocation and postFavLocation both use it, so neither
        // may run before onCreateView.
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mFavLocationAdapter);
        // The adapter is attached before the fetch starts, so setData in the callback fills a list
        // that is already on screen.
        getFavLocation();

        // long click to edit or delete
        if (isBookingMode()) {
            getListView().setLongClickable(true);
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    Log.d(TAG, "onItemLongClick:" + getListAdapter().getItem(position));
                    showActionDialog(position);
                    // Returning true consumes the long press, so it does not also count as a tap.
                    return true;
                }
            });
        } else {
            // disable cache color
            getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
            getListView().setSelector(android.R.color.transparent);
        }
    }

    private void showDelChkDialog(final int position) {
        // The position is valid for data because setData keeps data and the adapter aligned.
        final JSONObject item = data.optJSONObject(position);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.dialog_del_from_fav_message, item.optString("name")))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion is only sent after the user confirms.
                        delFavAddress(position);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        b.create().show();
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
        // Sticky registration delivers the last posted PassengerLocationEvent at once, so
        // mLocation may be set before the list arrives.
        EventBus.getDefault().registerSticky(this);
        // Asks the host to connect only while no location is known. The cast requires the host to
        // be a MainActivity.
        if (mLocation == null) {
            ((MainActivity) getActivity()).connectPlayService();
        }
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so no events arrive while the
        // fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(PassengerLocationEvent locationEvent) {
        // This compares object references, so a new Location object with the same coordinates
        // still triggers a re-sort, while the same object posted again does not.
        if (mLocation != locationEvent.location) {
            mLocation = locationEvent.location;
            // recalculate
            if (data.length() > 0) {
                mFavLocationAdapter.setShowNearestItem(true);
                setData(TaxiUtil.sortByDistance(data, mLocation));
            }
        }
    }

    private void getFavLocation() {
        aq.id(R.id.progressContainer).visible();
        aq.id(android.R.id.empty).gone();
        String url = API.format("https://taxi.example/api/v4/user/{0}/addresses", mTaxiApp.getUserId_2());
        // The callback's data parameter shadows the field, so the field changes only through
        // setData.
        aq.ajax(url, null, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray data, AjaxStatus status) {
                try {
                    Log.d(TAG, data.toString(2));
                    int itemCount = data.length();
                    // With zero items the empty view is shown and the field keeps its previous
                    // contents.
                    if (itemCount > 0) {
                        if (mLocation != null) {
                            mFavLocationAdapter.setShowNearestItem(true);
                            setData(TaxiUtil.sortByDistance(data, mLocation));
                        } else {
                            setData(data);
                        }
                    } else {
                        aq.id(android.R.id.empty).visible();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // The spinner is hidden here rather than in onSuccess, so hiding it does not
                // depend on a successful result.
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Taps only choose an address in booking mode. In edit mode they do nothing beyond super.
        if (isBookingMode()) {
            JSONObject address = mFavLocationAdapter.getItem(position);
            JSONObject loc = address.optJSONObject("loc");
            // This Location object only feeds the log line below.
            Location l2lastLocation = new Location("lastLocation");
            l2lastLocation.setLatitude(loc.optDouble("lat"));
            l2lastLocation.setLongitude(loc.optDouble("lng"));
            Log.d(TAG, "@item:" + address.toString());
            Log.d(TAG, "@lastLocation:" + l2lastLocation.getLatitude() + " " + l2lastLocation.getLongitude());

            String note = address.optString("note");

            ((MainActivity) getActivity()).setBookingAddressWithNote(mAddressType,
                    address.optString("text"),
                    loc.optDouble("lat"), loc.optDouble("lng"), note, "favorite");
        }
    }

    public boolean isBookingMode() {
        return mAddressType != -1;
    }

    private void showActionDialog(final int position) {
        final String[] mArray =
                getResources().getStringArray(R.array.fav_manage_item);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mArray);
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String item = mArray[which];
                                // The chosen label is matched against string resources, so the
                                // array entries must equal these strings exactly. Any other entry
                                // just closes the dialog.
                                if (item.equals(getString(R.string.dialog_del_fav_item))) {
                                    showDelChkDialog(position);
                                } else if (item.equals(getString(R.string.edit))) {
                                    // open edit fragment
                                    ((PassengerActivity) getActivity()).startEditFavLocation(data, position);
                                }

                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void openGoogleMap(JSONObject address) {
        JSONObject loc = address.optJSONObject("loc");
        Uri gmmIntentUri = Uri.parse(API.format("geo:0,0?q={0},{1}({2})",
                loc.optString("lat"), loc.optString("lng"), address.optString("text")));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * Copies every item except idx. For example, a list of three with idx 1 becomes [item0,
     * item2]. An out-of-range idx copies all of them.
     */
    private void delFavAddress(int idx) {
        JSONArray newDataArray = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            if (i != idx) {
                JSONObject item = data.optJSONObject(i);
                newDataArray.put(item);
            }
        }
        // The local list stays unchanged until the server accepts the shortened one.
        postFavLocation(newDataArray);
    }

    private void postFavLocation(final JSONArray newDataArray) {
        String url = API.format("https://taxi.example/api/v4/user/{0}/addresses", mTaxiApp.getUserId_2());
        showTransmittingDialog();
        Log.d(TAG, "postFavLocation data:" + newDataArray.toString());
        // Sends the complete remaining list, not just the removed item, so the server's list is
        // replaced by newDataArray.
        aq.ajax(url, HttpUtil.toParams(newDataArray), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject response, AjaxStatus status) {
                try {
                    Log.d(TAG, response.toString(2));
                    // The toast always reports a delete, because delFavAddress is this method's
                    // only caller.
                    Toast.makeText(getActivity(), R.string.del_from_fav_success, Toast.LENGTH_SHORT).show();
                    // update data;
                    setData(newDataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // The transmitting dialog opened above is closed here.
                dismissTransmittingDialog();
            }
        });
    }

    /**
     * Replaces both the field and the adapter's data in one step, so list positions and data
     * indexes cannot drift apart.
     */
    public void setData(JSONArray data) {
        this.data = data;
        mFavLocationAdapter.setData(data);
    }
}

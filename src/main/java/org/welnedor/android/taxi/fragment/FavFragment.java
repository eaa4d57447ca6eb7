/*
 * Shows the signed-in passenger's favorite drivers as a list and lets them start a favorite
 * booking. On start the fragment registers for sticky EventBus events; a PassengerLocationEvent
 * stores the location and triggers a fetch, while with no location yet it asks MainActivity to
 * connect its location service. Each fetch keeps the driver object of every favorite entry, sorts
 * the drivers by distance from the location, moves online ones to the top and hands the result to
 * the adapter. While it exists, the fragment sets MainActivity.isInFavMode, and the booking bar is
 * visible only when the list has entries.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.NearbyAdapter;
import org.welnedor.android.taxi.event.PassengerAddressEvent;
import org.welnedor.android.taxi.event.PassengerLocationEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ArrayApiCallbackV4;

public class FavFragment extends BaseListFragment {

    final static public String TAG = FavFragment.class.getSimpleName();
    public final static String ARG_ID = "id";
    private JSONArray driverList;

    private AQuery aq;
    private NearbyAdapter contentAdapter;

    private String mAddress;

    private TaxiApp mTaxiApp;

    /**
     * Null until the first PassengerLocationEvent arrives; onStart and the refresh menu item fetch
     * only once it is set, and sorting and the adapter use it.
     */
    protected Location mLocation;
    protected String tag;

    /**
     * Starts true, so the first setListShown(false) really switches to the progress view instead
     * of returning early.
     */
    boolean mListShown = true;

    public static FavFragment newInstance() {
        FavFragment f = new FavFragment();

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

        setTitle(R.string.choose_role_favorite);

        // analytics
        mTaxiApp.trackScreenName("/Favorite");

        setFavMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setFavMode(false);
    }

    /**
     * The flag lives on the hosting MainActivity, so this fragment must be hosted by MainActivity
     * or the cast throws.
     */
    private void setFavMode(boolean fav) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.isInFavMode = fav;
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown         Whether the list is being displayed.
     * @param animate       If true, an animation will be used to transition to the new
     *                      state.
     */
    public void setListShown(boolean shown, boolean animate) {

        // Returning when the state is unchanged keeps repeated calls from replaying the fade
        // animations.
        if (mListShown == shown) {
            return;
        }

        mListShown = shown;
        if (shown) {
            if (animate) {
                // The fades only animate the change; the visibility calls below set the final
                // state either way.
                aq.id(R.id.progressContainer).animate(android.R.anim.fade_out);
                aq.id(R.id.listContainer).animate(android.R.anim.fade_in);
            }
            aq.id(R.id.progressContainer).gone();
            aq.id(R.id.listContainer).visible();
        } else {
            aq.id(R.id.progressContainer).visible();
            // The list is made invisible rather than gone, so it keeps its layout space while the
            // progress indicator shows.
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
        View view = inflater.inflate(R.layout.favorite_fragment, container, false);
        // Restores the address label saved by onSaveInstanceState, so the location text reappears
        // before a new PassengerAddressEvent arrives.
        if (savedInstanceState != null) {
            mAddress = savedInstanceState.getString("address");
        }

        aq = new AQuery(view);

        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());
        // AQuery calls these handlers by method name, so getFavoriteServiceData, offlineMode and
        // booking must keep their names and stay public.
        aq.id(R.id.reloadButton).text(R.string.reload).clicked(this, "getFavoriteServiceData");
        aq.id(R.id.offlineButton).text(R.string.offline).clicked(this, "offlineMode");

        if (mAddress != null) {
            aq.id(R.id.textViewLocation).text(mAddress);
        }

        // The booking bar stays hidden until updateDriverListView receives a non-empty list.
        aq.id(R.id.booking_holder).gone();
        aq.id(R.id.booking).clicked(this, "booking");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(contentAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the adapter link is dropped; contentAdapter survives and is attached again in
        // onViewCreated when the view is rebuilt.
        setListAdapter(null);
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

        // Sticky registration delivers the last posted location and address events at once, so a
        // location known before this fragment started still starts a fetch.
        EventBus.getDefault().registerSticky(this);

        // already have location, refresh
        if (mLocation == null) {
            ((MainActivity) getActivity()).connectPlayService();
        } else {
            getFavoriteServiceData();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuUtil.addRefresh(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // Refresh does nothing until a location has arrived.
                if (mLocation != null) {
                    getFavoriteServiceData();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes the adapter's current, already sorted data, so the row tapped is
        // the driver opened in the detail fragment.
        JSONObject selectedItem = contentAdapter.getItem(position);
        PassengerActivity mainActivity = (PassengerActivity) getActivity();
        mainActivity.startDriverFragment(selectedItem, true, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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

    public void getFavoriteServiceData() {
        // The network-error tip is set before the request, so if the HTTP call fails it stays with
        // its reload and offline buttons; success and API errors replace it with the plain empty
        // tip. Clearing the list also hides the booking bar until new data arrives.
        setNetworkErrorView();
        setListShown(false);
        setServiceList(null);

        String url = API.format("https://api.example/api/v4/user/{0}/favorites", mTaxiApp.getUserId_2());

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray array, AjaxStatus status) {

                try {
                    Log.d(TAG, array.toString(2));
                    JSONArray dataArray = new JSONArray();
                    // Each favorite entry wraps its driver under "driver"; only those inner
                    // objects go to the adapter, one per entry.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        JSONObject driver = item.optJSONObject("driver");
                        dataArray.put(driver);
                    }
                    // Sorting runs first, so moving online drivers to the top works on a list
                    // already in distance order.
                    dataArray = processData(dataArray);
                    setServiceList(dataArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a JSON error, so the view always leaves the progress state once
                // a response has arrived.
                setEmpyView();
                setListShown(true);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                setListShownNoAnimation(true);
            }

            @Override
            public void onApiError(JSONArray javaJson) {
                setEmpyView();
                setListShownNoAnimation(true);
            }

            @Override
            public void onPostLoading() {

            }
        });
    }

    private JSONArray processData(JSONArray array) {
        array = TaxiUtil.sortByDistance(array, mLocation);
        array = TaxiUtil.moveOnlineDriversToTop(array);

        return array;
    }

    public void setAddress(String address) {
        mAddress = address;
        // A null address leaves the label showing its previous text.
        if (address != null) {
            aq.id(R.id.textViewLocation).text(address);
        }
    }

    void setServiceList(JSONArray dataArray) {

        // Turning null into an empty array means the adapter and the length check below never see
        // null; getFavoriteServiceData relies on this to clear the list.
        if (dataArray == null) {
            dataArray = new JSONArray();
        }
        driverList = dataArray;
        updateDriverListView(dataArray);
    }

    private void updateDriverListView(JSONArray dataArray) {
        contentAdapter.setData(dataArray, mLocation);
        if (dataArray.length() > 0) {
            aq.id(R.id.booking_holder).visible();
        } else {
            aq.id(R.id.booking_holder).gone();
        }
    }

    public void onEventMainThread(PassengerLocationEvent locationEvent) {
        // Locations are compared by reference, so any new Location object from the bus starts a
        // new fetch, even one with the same coordinates.
        if (mLocation != locationEvent.location) {
            mLocation = locationEvent.location;
            getFavoriteServiceData();
        }
    }

    public void onEventMainThread(PassengerAddressEvent addressEvent) {
        Log.d(TAG, addressEvent.toString());
        setAddress(addressEvent.address);
    }

    public void offlineMode() {
        ((MainActivity) getActivity()).startOfflineModeFragment();
    }

    public void booking() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.fav_booking, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of R.array.fav_booking opens instant booking and index 1 opens
                // reservation booking; any other index falls back to instant booking.
                switch (which) {
                    case 0:
                        ((MainActivity) getActivity()).startFavoriteInstantBookingFragment();
                        break;
                    case 1:
                        ((MainActivity) getActivity()).startFavoriteReservationBookingFragment();
                        break;
                    default:
                        ((MainActivity) getActivity()).startFavoriteInstantBookingFragment();
                        break;
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();

    }


}

/*
 * Shows the drivers of one service group as a list, starting from the service JSON passed in
 * through the arguments. newInstance stores that JSON as a string, and onCreate parses it back
 * into a Service and attaches a NearbyAdapter. onViewCreated then puts the service name in the
 * action bar, binds the views and starts getTaxilineData. The downloaded array goes through
 * TaxiUtil.sortByDistance with the stored location, then moveOnlineDriversToTop, and then into the
 * adapter. Tapping a row hands that row's item to PassengerActivity.startDriverFragment, and the
 * location is kept across recreation through the saved instance state.
 */
package org.welnedor.android.taxi.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.NearbyAdapter;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ArrayApiCallbackV4;

public class MembersFragment extends ListFragment {
    /*-********************************
     * Constants
     **********************************/

    /* init logger */
    public static final String TAG = MembersFragment.class.getSimpleName();

    /*-********************************
     * Fields
     **********************************/

    private JSONObject jsonItem; // service data

    /**
     * Starts true, so the first setListShown(false) in getTaxilineData is a real change and is not
     * skipped by the early return.
     */
    private  boolean mListShown = true;

    /**
     * Bound to the view passed to onViewCreated, so every helper that touches views must run after
     * that callback.
     */
    private AQuery aq;
    private AQuery headerAq;

    private NearbyAdapter contentAdapter;
    /**
     * Comes from MainActivity in onCreate, or from saved state when one exists. It feeds both the
     * distance sort and the adapter.
     */
    private Location mLocation;
    private TaxiApp mTaxiApp;

    private Service service;

    /*-********************************
     * Factory
     **********************************/

    public static MembersFragment newInstance(JSONObject jsonItem){
        // A Bundle cannot hold a JSONObject, so the JSON travels as its string form and onCreate
        // parses it again.
        MembersFragment f = new MembersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("jsonItem", jsonItem.toString());
        f.setArguments(bundle);
        return f;
    }

    /*-********************************
     * Life Cycle
     **********************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);

        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null){
            try {
                // On a JSONException the trace is only printed, and both jsonItem and service keep
                // their earlier values.
                jsonItem = new JSONObject(arg.getString("jsonItem"));
                Log.d(TAG, "service " + jsonItem.toString(2));
                service = new Service(jsonItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // [ RETRIEVE ]
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mLocation = ((MainActivity) getActivity()).getLocation();

        // A saved location replaces the one just read from the activity, so a recreated fragment
        // sorts by the same point as before.
        if (savedInstanceState != null) {
            mLocation = savedInstanceState.getParcelable("location");
        }

        // [ TRACK ]
        mTaxiApp.trackScreenName("/TaxiLinePartner");

        // [ ADAPTER ]
        contentAdapter = new NearbyAdapter(getActivity());
        setListAdapter(contentAdapter);
    }

    public void setListShown(boolean shown, boolean animate) {
        // Returning when nothing changes keeps repeated calls from replaying the fade animations.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        // When showing, the fades run first and the final visibility is set afterwards, so the end
        // state is the same with or without animation. When hiding, the list is made invisible
        // rather than gone, so it keeps its layout space behind the progress view.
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

    /**
     * Both ListFragment overloads are routed to the two-argument version, so framework calls also
     * go through the aq-based toggling.
     */
    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView " + savedInstanceState);
        View rootView = inflater.inflate(R.layout.members, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(service.name);
        actionBar.setDisplayShowTitleEnabled(true);

        aq = new AQuery(view);

        // With this empty view, a list with no rows shows the tip container that
        // setNetworkErrorView and setEmpyView fill in.
        aq.id(android.R.id.list).getListView().setEmptyView(aq.id(android.R.id.empty).getView());
        // AQuery finds the handler by its method name through reflection, so renaming
        // getTaxilineData disconnects the reload button without a compile error.
        aq.id(R.id.reloadButton).text(R.string.reload).clicked(this, "getTaxilineData");

        getTaxilineData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // [ ACTION ] -> PassengerActivity
        PassengerActivity pa = (PassengerActivity) getActivity();
        pa.startDriverFragment(contentAdapter.getItem(position));
    }

    /*-********************************
     * Helper
     **********************************/

    private void setNetworkErrorView() {
        aq.id(R.id.emptyTipImage).visible();
        aq.id(R.id.emptyTipText).text(R.string.nearby_network_error);
        aq.id(R.id.reloadButton).visible();
        aq.id(R.id.offlineButton).gone();
    }

    private void setEmpyView() {
        aq.id(R.id.emptyTipImage).gone();
        aq.id(R.id.emptyTipText).text(R.string.nearby_empty);
        aq.id(R.id.reloadButton).gone(); // only shown on network error
        aq.id(R.id.offlineButton).gone();
    }

    // also invoked by name from the reload button
    @SuppressWarnings("unused")
    public void getTaxilineData() {
        Log.d(TAG, "getTaxilineData");

        // The empty view is set to the network-error state before the request. Only onSuccess and
        // onApiError switch it to the plain empty state, so after onHttpError the reload button
        // stays visible.
        setNetworkErrorView();
        setListShown(false);

        aq.ajax(getApiUrl(), null, JSONArray.class,
              new ArrayApiCallbackV4(getActivity()) {

                @Override
                public void onSuccess(String url, JSONArray data, AjaxStatus status) {
                    try {
                        Log.d(TAG, data.toString(2));
                        // The order matters here: the array is sorted by distance first, and only
                        // then are online drivers moved up.
                        data = TaxiUtil.sortByDistance(data, mLocation);
                        data = TaxiUtil.moveOnlineDriversToTop(data);
                        setServiceList(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The empty view and the list are reset even after a JSONException, in which
                    // case the adapter keeps its previous data.
                    setEmpyView();
                    setListShown(true);
                }

                @Override
                public void onApiError(JSONArray data) {
                    setEmpyView();
                    setListShownNoAnimation(true);
                    // Both error paths pass null to the adapter in place of a driver array.
                    setServiceList(null);
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    setListShownNoAnimation(true);
                    setServiceList(null);
                }

                // An empty body replaces the base class's post-loading handling, so nothing runs
                // after the request beyond the callbacks above.
                @Override
                public void onPostLoading() {
                    // skips the default post-loading handling
                }
            });
    }

    void setServiceList(JSONArray data) {
        contentAdapter.setData(data, mLocation);
    }

    @SuppressWarnings("all")
    private String getApiUrl() {
        // The service id fills the {0} placeholder.
        return API.format("https://api.taxi.example/api/v4/feature_group/{0}/drivers", service.id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same key that onCreate reads back.
        savedInstanceState.putParcelable("location", mLocation);
    }
}

/*
 * Lists the driver's past donations fetched from the API. onCreateView inflates the layout, hides
 * the empty message, binds the donate button and builds the adapter. onViewCreated attaches that
 * adapter and starts the request. The request's callback either fills the adapter or reveals the
 * empty message, and its onPostLoading hides the progress view.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DonateHistoryAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

public class DonateHistoryListFragment extends BaseListFragment {
    protected final static String TAG = DonateHistoryListFragment.class.getSimpleName();
    private TaxiApp mTaxiApp;

    private AQuery aq;
    private DonateHistoryAdapter mDonateHistoryAdapter;

    public static DonateHistoryListFragment newInstance() {
        DonateHistoryListFragment f = new DonateHistoryListFragment();
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.donate_history_title);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonateList");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_history_list_fragment, container, false);

        aq = new AQuery(v);
        // Stays hidden unless a response comes back with zero items.
        aq.id(R.id.empty).gone();

        // AQuery calls the public method with this name by reflection, so donate must keep both
        // its name and its public access.
        aq.id(R.id.btn_donate).clicked(
                this,
                "donate"
        );

        mDonateHistoryAdapter = new DonateHistoryAdapter(getActivity());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created in onCreateView and attached here, once the list view exists. It
        // starts empty until the request below fills it.
        setListAdapter(mDonateHistoryAdapter);
        getDonateHistoryData();
    }

    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }

    private void getDonateHistoryData() {

        aq.id(R.id.progressContainer).visible();

        // {0} is replaced with the current driver id.
        String url = API.format("https://api.example/api/v4/driver/{0}/donate", mTaxiApp.getDriverId());

        AjaxCallback<JSONArray> cb = new ArrayApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);

                // An empty array leaves the adapter untouched and shows the empty message instead.
                if (json.length() > 0) {
                    mDonateHistoryAdapter.setData(json);
                } else {
                    aq.id(R.id.empty).visible();
                }

            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();

                // Hides the progress view that getDonateHistoryData showed before sending the
                // request.
                aq.id(R.id.progressContainer).gone();
            }
        };

        aq.ajax(url, JSONArray.class, cb);

    }

}

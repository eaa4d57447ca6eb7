/*
 * Lists the driver's unpaid donations and, for a tapped one, opens the matching payment screen.
 * The fetched array is kept in dataArray. When the view is rebuilt while the fragment instance
 * survives, onViewCreated refills the new adapter from that array instead of requesting again. A
 * tap chooses the ATM, barcode or store-code screen based on which fields of the item are set.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DonatePendingAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

public class DonatePendingListFragment extends BaseListFragment {
    protected final static String TAG = DonatePendingListFragment.class.getSimpleName();
    private TaxiApp mTaxiApp;

    private AQuery aq;
    private DonatePendingAdapter mDonatePendingAdapter;
    /**
     * Cached API reply, null until the first successful fetch. onViewCreated uses that null to
     * decide whether to request.
     */
    private JSONArray dataArray;

    public static DonatePendingListFragment newInstance() {
        DonatePendingListFragment f = new DonatePendingListFragment();
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.donate_pending);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonatePendingList");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_pending_list_fragment, container, false);

        aq = new AQuery(v);
        aq.id(R.id.empty).gone();
        // The progress view starts hidden and only a fetch shows it, so refilling from the cache
        // never flashes it.
        aq.id(R.id.progressContainer).gone();

        // A new adapter is built for every view, which is why setData must run again after each
        // view creation.
        mDonatePendingAdapter = new DonatePendingAdapter(getActivity());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mDonatePendingAdapter);

        if (dataArray == null) {
            getDonateHistoryData();
        } else {
            setData();
        }

    }

    public void donate() {
        ((DriverActivity) getActivity()).startDriverDonateSingleFragment();
    }

    /**
     * Loads the pending list from the donate/pending endpoint, keeps the reply in dataArray, then
     * fills the adapter through setData.
     */
    private void getDonateHistoryData() {

        aq.id(R.id.progressContainer).visible();

        String url = API.format("https://api.example/api/v4/driver/{0}/donate/pending", mTaxiApp.getDriverId());

        AjaxCallback<JSONArray> cb = new ArrayApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);

                dataArray = json;

                setData();

            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();

                aq.id(R.id.progressContainer).gone();
            }
        };

        aq.ajax(url, JSONArray.class, cb);

    }

    private void setData() {
        // dataArray must be non-null here. Both callers reach this only after it has been
        // assigned.
        if (dataArray.length() > 0) {
            mDonatePendingAdapter.setData(dataArray);
        } else {
            aq.id(R.id.empty).visible();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        JSONObject data = mDonatePendingAdapter.getItem(position);

        // Checked in the order ATM, barcode, store code. An item with both atm and barcode set
        // opens the ATM screen. One where both are missing or JSON null opens the store-code
        // screen.
        if (!data.isNull("atm")) {
            ((DriverActivity) getActivity()).startDonateATMFragment(data);
        } else if (!data.isNull("barcode")) {
            ((DriverActivity) getActivity()).startDonateBarcodeFragment(data);
        } else {
            ((DriverActivity) getActivity()).startDonateStoreCodeFragment(data);
        }
    }

}

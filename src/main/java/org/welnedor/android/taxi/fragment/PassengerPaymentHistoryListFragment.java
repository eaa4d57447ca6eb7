/*
 * Shows the signed-in user's payment records as a list and opens the task or driver behind a
 * tapped record. onCreateView inflates the layout and creates the adapter; onViewCreated attaches
 * it and starts the fetch, so the adapter exists before the list is bound. The fetch callback
 * fills the adapter or shows the empty view. A tap reads the record back from the adapter and
 * either hands its task id to the activity or fetches the driver's profile first and passes that
 * JSON on.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.PaymentHistoryAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * 消費紀錄列表
 */
public class PassengerPaymentHistoryListFragment extends BaseListFragment {

    protected static final String TAG = "PassengerPaymentHistoryListFragment";

    /**
     * Bound to the inflated root in onCreateView, so id lookups resolve inside this fragment's
     * layout; the fetch callbacks also use it.
     */
    private AQuery aq;
    private TaxiApp mTaxiApp;
    /**
     * Filled only by the fetch callback; onListItemClick reads its items back as JSONObject
     * records.
     */
    private PaymentHistoryAdapter mPaymentHistoryAdapter;

    public PassengerPaymentHistoryListFragment() {
    }

    public static PassengerPaymentHistoryListFragment newInstance() {
        return new PassengerPaymentHistoryListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.payment_history);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/PassengerPaymentHistory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_history_list_fragment, container, false);

        aq = new AQuery(v);

        // The empty view starts hidden so the "no records" state appears only after a fetch has
        // returned zero records.
        aq.id(R.id.empty).gone();
        mPaymentHistoryAdapter = new PaymentHistoryAdapter(getActivity());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached before the fetch starts, so setData in the success callback
        // updates the list already on screen.
        setListAdapter(mPaymentHistoryAdapter);

        getDonateHistoryData();
    }


    public void donate() {
        ((DriverActivity) getActivity()).startDriverDonateSingleFragment();
    }

    private void getDonateHistoryData() {
        // The spinner shown here is hidden again in onPostLoading.
        aq.id(R.id.progressContainer).visible();

        // The user id from getUserId_2 fills the {0} placeholder; for example, id 42 gives
        // .../user/42/payment.
        String url = API.format("https://service.example/api/v4/user/{0}/payment", mTaxiApp.getUserId_2());

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);
                // A non-empty array replaces the adapter's data. An empty array leaves the list as
                // it was and reveals the empty view instead.
                if (json.length() > 0) {
                    mPaymentHistoryAdapter.setData(json);
                } else {
                    aq.id(R.id.empty).visible();
                }
            }

            @Override
            public void onPostLoading() {
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG, "onListItemClick:" + position);

        JSONObject json = mPaymentHistoryAdapter.getItem(position);

        // isNull is true both for a missing key and for a JSON null. A record with both fields
        // opens its task, and a record with neither does nothing.
        if (!json.isNull("task")) {
            ((PassengerActivity) getActivity()).openTaskById(json.optString("task"));
        } else if (!json.isNull("driver")) {
            getDriverData(json.optString("driver"));
        }

    }

    private void getDriverData(String driverId) {
        // The blocking dialog stays up until onPostLoading dismisses it.
        showTransmittingDialog();
        // The driver id from the record is appended to the path as it is.
        String url = "https://service.example/api/v4/driver/" + driverId;

        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                ((PassengerActivity) getActivity()).startDriverFragment(json);
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }
        });
    }
}

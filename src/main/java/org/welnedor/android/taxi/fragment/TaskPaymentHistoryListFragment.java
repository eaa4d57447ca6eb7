/*
 * Shows the payment records of one task as a list. newInstance stores the task id in the
 * arguments, and onCreate reads it back. onCreateView inflates the layout, hides the empty marker
 * and the donate button, and creates the adapter. onViewCreated binds that adapter and then
 * requests the records for the id. A non-empty JSON array is handed to the adapter; an empty one
 * reveals the empty marker instead, and the progress spinner is hidden once loading ends.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.PaymentHistoryAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ArrayApiCallbackV4;

public class TaskPaymentHistoryListFragment extends BaseListFragment {
    protected static final String TAG = TaskPaymentHistoryListFragment.class
            .getSimpleName();

    private AQuery aq;

    /**
     * The id stored here is the one onCreate reads back under the same "id" key and puts into the
     * request URL.
     */
    public static TaskPaymentHistoryListFragment newInstance(String id) {
        TaskPaymentHistoryListFragment f = new TaskPaymentHistoryListFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    private String id;

    private PaymentHistoryAdapter mPaymentHistoryAdapter;

    private TaxiApp mTaxiApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.payment_history);

        // Requires the arguments set by newInstance; the value is used only to build the payment
        // URL.
        id = getArguments().getString("id");
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/PassengerPaymentHistory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.payment_history_list_fragment, container, false);

        aq = new AQuery(view);
        aq.id(R.id.empty).gone();
        aq.id(R.id.btn_donate).gone();

        // Created here but bound in onViewCreated, once the list view exists.
        mPaymentHistoryAdapter = new PaymentHistoryAdapter(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mPaymentHistoryAdapter);
        // Runs after the adapter is bound, so setData fills a list that is already attached.
        getDonateHistoryData();
    }

    public void donate() {
        // The cast means this only works when the host is a DriverActivity.
        DriverActivity driverActivity = (DriverActivity) getActivity();
        driverActivity.startDriverDonateSingleFragment();
    }

    private void getDonateHistoryData() {
        aq.id(R.id.progressContainer).visible();
        String api = API.format("https://service.example/api/v4/task/{0}/payment", id);
        aq.ajax(api, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);
                // An empty array leaves the adapter untouched and only reveals the empty marker
                // hidden in onCreateView.
                if (json.length() > 0) {
                    mPaymentHistoryAdapter.setData(json);
                } else {
                    aq.id(R.id.empty).visible();
                }
            }

            @Override
            public void onPostLoading() {
                // Reverses the visible() call made at the start of getDonateHistoryData.
                aq.id(R.id.progressContainer).gone();
            }
        });
    }
}

/*
 * Lists the driver's store payment history in pages and lets the driver request a refund on an
 * entry. getPaymentHistory loads the first page into dataArray, which the adapter displays; when
 * the adapter asks for more, getMorePaymentHistory appends the next page to that same array and
 * hands it back to the adapter. A refund starts at the adapter's RefundCallBack, which records
 * refundPosition, then goes through a confirmation dialog to refund, whose success handler patches
 * the entry at that position. Tapping an entry opens its linked task through the hosting activity,
 * which must be a DriverActivity or DriverBaseActivity for the casts here.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverStorePaymentHistoryAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.JSONUtil;
import org.welnedor.util.OnGetMoreCallback;
import org.welnedor.util.RefundCallBack;

public class DriverStorePaymentHistoryListFragment extends BaseListFragment {

    protected static final String TAG = DriverStorePaymentHistoryListFragment.class.getSimpleName();

    /**
     * Page size the server returns when a page is full. A page of exactly 30 items sets hasMore,
     * so a final page of 12 stops paging, while a history of exactly 30 triggers one more request
     * that comes back empty.
     */
    private final static int GET_TASK_MAX_LENGTH = 30;

    private TaxiApp mTaxiApp;

    private AQuery aq;

    /**
     * Index of the last page already loaded, starting at 0. getMorePaymentHistory requests page +
     * 1 and increments it only in onSuccess, so after a failed load the next request asks for the
     * same page number.
     */
    private int page;

    /**
     * Set while a next-page request is in flight, so repeated onGetMore calls from the adapter do
     * not issue duplicate requests for the same page.
     */
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);

    private String id;

    private DriverStorePaymentHistoryAdapter mDriverStorePaymentHistoryAdapter;

    /**
     * Single array shared by the adapter and by the paging and refund callbacks. It is held on the
     * fragment, not the view, so it outlives a rebuilt view.
     */
    private JSONArray dataArray;

    private View moreView;

    private boolean hasMore;

    /**
     * Written by the adapter's refund callback when an entry is tapped and read later in the
     * refund success handler, so it points at whichever entry was tapped most recently when the
     * response arrives.
     */
    private int refundPosition;

    public static DriverStorePaymentHistoryListFragment newInstance() {
        DriverStorePaymentHistoryListFragment f = new DriverStorePaymentHistoryListFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_store_history);

        id = getArguments().getString("id");

        page = 0;
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DriverStorePaymentHistoryList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.payment_history_list_fragment,
                container, false);

        aq = new AQuery(v);
        aq.id(R.id.progressContainer).gone();
        aq.id(R.id.empty).gone();
        aq.id(R.id.btn_donate).gone();

        mDriverStorePaymentHistoryAdapter = new DriverStorePaymentHistoryAdapter(getActivity());
        mDriverStorePaymentHistoryAdapter.setOnRefund(new RefundCallBack() {
            @Override
            public void onRefund(int position) {
                Log.d(TAG, "position:" + position + " dataArray:" + dataArray.optJSONObject(position));
                refundPosition = position;
                showConfirmRefundDialog(dataArray.optJSONObject(position));
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        setListAdapter(mDriverStorePaymentHistoryAdapter);
        mDriverStorePaymentHistoryAdapter.setOnGetMoreCallback(new OnGetMoreCallback() {

            @Override
            public void onGetMore() {
                if (hasMore) {
                    if (!fetchingMore.get()) {
                        // The request asks for the next page; page advances only once it loads.
                        getMorePaymentHistory();
                    }
                } else {
                    // With no further pages, the loading footer is removed when the adapter next
                    // asks for more.
                    getListView().removeFooterView(moreView);
                }
            }
        });
        // When the view is rebuilt for a fragment instance that has already loaded data, the
        // adapter is re-bound instead of fetching page 0 again.
        if (dataArray == null) {
            getPaymentHistory();
        } else {
            mDriverStorePaymentHistoryAdapter.setData(dataArray);
        }
    }

    private void showConfirmRefundDialog(final JSONObject item) {
        LayoutInflater inflater = getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_refund_confirm, null);
        TextView dialogText = (TextView) dialogView
                .findViewById(R.id.text_refund_confirm_msg);

        dialogText.setText(getString(R.string.dialog_refund_confirm_msg_1, item.optString("amount")));

        new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(
                        R.string.dialog_refund_confirm_title,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refund(item);
                            }
                        }).create().show();
    }

    public void refund(final JSONObject refundObj) {
        showTransmittingDialog();
        // The refund targets the payment's id. The request below passes a params map, so AQuery
        // sends it as a POST, here with an empty JSON body.
        String url = API.driverRefund(mTaxiApp.getDriverId(), refundObj.optString("id"));

        ApiCallbackV4 callback = new ApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, "refund:" + json.toString(2));

                    // The entry at refundPosition is updated with the server's status and refund
                    // time; put returns its receiver, which allows the chained calls.
                    JSONObject refundObj = mDriverStorePaymentHistoryAdapter.getItem(refundPosition)
                            .put("status", json.optString("status"))
                            .put("refund_at", json.optLong("refund_at"));

                    Log.d(TAG, "refundObj:" + refundObj);

                    // JSONArray.put(index, value) replaces the element at that index, and setData
                    // then refreshes the list so the entry shows its refunded state.
                    dataArray = dataArray.put(refundPosition, refundObj);

                    mDriverStorePaymentHistoryAdapter.setData(dataArray);
                    Toast.makeText(getActivity(), R.string.refund_success, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiError(JSONObject json) {
                // Error bodies come in three shapes. Error can be a plain string, an object with a
                // nested spgateway_error whose message is used, or an object with its own message.
                String errorMsg = null;
                JSONObject errorObj = json.optJSONObject("error");
                if (errorObj == null) {
                    errorMsg = json.optString("error");
                } else if (errorObj.has("spgateway_error")) {
                    JSONObject spgatewayErrorObj = errorObj.optJSONObject("spgateway_error");
                    errorMsg = spgatewayErrorObj.optString("message");
                } else {
                    errorMsg = errorObj.optString("message");
                }
                ((DriverActivity) getActivity()).showRefundErrorDialog(errorMsg);
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "@@onHttpError");
                int code = status.getCode();
                // A network failure gets its own dialog; any other HTTP status is turned into a
                // message by HttpUtil and shown by the activity.
                if (code == AjaxStatus.NETWORK_ERROR) {
                    showRefundNetworkErrorDialog();
                } else {
                    String errorMessage = HttpUtil.getRefundErrorMessage(status);
                    ((DriverActivity) getActivity()).showRefundErrorDialog(errorMessage);
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // Pairs with showTransmittingDialog at the top of refund.
                dismissTransmittingDialog();
            }
        };
        aq.ajax(url, HttpUtil.toParams(new JSONObject()), JSONObject.class, callback);
    }

    private void showRefundNetworkErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_refund_error_title)
                .setMessage(R.string.dialog_refund_network_error_msg)
                .setPositiveButton(
                        R.string.dialog_close,
                        new DialogInterface.OnClickListener() {
                            // The close button needs no action because an AlertDialog dismisses
                            // itself when a button is pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                ).create().show();
    }

    public void donate() {
        DriverActivity activity = (DriverActivity) getActivity();
        activity.startDriverDonateSingleFragment();
    }

    private void getPaymentHistory() {
        aq.id(R.id.progressContainer).visible();

        String url = API.driverPaymentHistory(mTaxiApp.getDriverId(), page);

        ArrayApiCallbackV4 callback = new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);

                // The first page replaces dataArray outright; later pages are appended to it in
                // getMorePaymentHistory.
                dataArray = json;
                if (dataArray.length() > 0) {
                    mDriverStorePaymentHistoryAdapter.setData(dataArray);
                    // The loading footer is added only when the first page has entries; an empty
                    // history shows the empty view and no footer.
                    getListView().addFooterView(moreView);
                } else {
                    aq.id(R.id.empty).visible();
                }
                if (json.length() == GET_TASK_MAX_LENGTH) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
            }

            @Override
            public void onPostLoading() {
                aq.id(R.id.progressContainer).gone();
            }
        };
        aq.ajax(url, JSONArray.class, callback);
    }

    private void getMorePaymentHistory() {
        fetchingMore.set(true);

        String url = API.driverPaymentHistory(mTaxiApp.getDriverId(), page + 1);
        ArrayApiCallbackV4 callback = new ArrayApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);
                page += 1;
                // Appends into the existing array, so the adapter and the refund positions keep
                // indexing one continuous list.
                JSONUtil.append(dataArray, json);
                mDriverStorePaymentHistoryAdapter.setData(dataArray);
                if (json.length() == GET_TASK_MAX_LENGTH) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
            }

            @Override
            public void onPostLoading() {
                // Cleared here rather than in onSuccess, so the guard in onGetMore is released
                // through the loading-finished hook.
                fetchingMore.set(false);
            }
        };
        aq.ajax(url, JSONArray.class, callback);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        JSONObject item = mDriverStorePaymentHistoryAdapter.getItem(position);
        // isNull is true for a missing key as well as for an explicit JSON null, so both cases
        // show the no-task message.
        if (item.isNull("task")) {
            Toast.makeText(getActivity(), R.string.payment_without_task_message, Toast.LENGTH_SHORT).show();
        } else {
            DriverBaseActivity driverBaseActivity = (DriverBaseActivity) getActivity();
            driverBaseActivity.openTaskById(item.optString("task"), true);
        }
    }
}

/*
 * Lists the payments recorded for one task and lets the driver refund any of them. The list loads
 * once after the view is created: the server's JSON array goes into dataArray and the adapter. A
 * refund tap in a row stores the row position, then opens a confirmation dialog with that
 * payment's amount. Confirming posts a refund request. On success, the returned object replaces
 * the entry at the stored position. dataArray and refundPosition are the shared state that link
 * the adapter callback, the dialog and the request callback, so a refund tap assumes the list has
 * already loaded.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverPaymentHistoryAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.RefundCallBack;

public class DriverTaskPaymentHistoryListFragment extends BaseListFragment {

    protected static final String TAG = "DriverTaskPaymentHistoryListFragment";

    private DriverPaymentHistoryAdapter mPaymentHistoryAdapter;
    /**
     * Task id taken from the arguments; it fills the placeholder in the payment-list URL.
     */
    private String id;
    private AQuery aq;

    private TaxiApp mTaxiApp;
    /**
     * Latest payment list. A load replaces it as a whole; a successful refund replaces one entry
     * in place.
     */
    private JSONArray dataArray;
    /**
     * Written when a row's refund is tapped and read when the refund succeeds. Because there is a
     * single slot, the latest tap decides which entry gets overwritten.
     */
    private int refundPosition;

    public DriverTaskPaymentHistoryListFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the task id under "id" in the arguments bundle, which onCreate reads back. Arguments
     * are restored with the fragment when it is recreated.
     */
    public static DriverTaskPaymentHistoryListFragment newInstance(String id) {
        DriverTaskPaymentHistoryListFragment fragment = new DriverTaskPaymentHistoryListFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.payment_history);

        Bundle args = getArguments();

        // Expects the fragment to come from newInstance, the only code shown that sets the "id"
        // argument.
        id = args.getString("id");
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/DriverTaskPaymentHistoryList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_history_list_fragment, container, false);
        aq = new AQuery(view);

        // The empty view starts hidden and is shown only when a load returns zero items; this
        // screen never uses the donate button.
        aq.id(R.id.empty).gone();
        aq.id(R.id.btn_donate).gone();

        mPaymentHistoryAdapter = new DriverPaymentHistoryAdapter(getActivity());
        // The adapter reports a row position, and the same index is used in dataArray because the
        // adapter is fed that same array.
        mPaymentHistoryAdapter.setOnRefund(new RefundCallBack() {

            @Override
            public void onRefund(int position) {
                Log.d(TAG, "position:" + position + " dataArray:" + dataArray.optJSONObject(position));
                refundPosition = position;
                showConfirmRefundDialog(dataArray.optJSONObject(position));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the adapter
        setListAdapter(mPaymentHistoryAdapter);

        getDonateHistoryData();
    }

    /**
     * The message is formatted from the item's "amount", which becomes an empty string if the key
     * is missing. There is only a confirm button, so leaving the dialog any other way sends no
     * request.
     */
    private void showConfirmRefundDialog(final JSONObject item) {
        View view = getLayoutInflater().inflate(R.layout.dialog_refund_confirm, null);
        TextView tvMsg = view.findViewById(R.id.text_refund_confirm_msg);
        tvMsg.setText(getString(R.string.dialog_refund_confirm_msg_1, item.optString("amount")));

        new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.dialog_refund_confirm_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refund(item);
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows the transmitting dialog, builds the refund URL from the logged-in driver id and the
     * payment's "id", and sends an empty JSON body. Giving AQuery a params map makes the request a
     * POST.
     */
    public void refund(JSONObject item) {
        showTransmittingDialog();
        String url = API.driverRefund(mTaxiApp.getDriverId(),
                item.optString("id"));

        aq.ajax(url, HttpUtil.toParams(new JSONObject()), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));
                    // JSONArray.put(index, value) overwrites the element at that index and returns
                    // the same array. For example, a refund on row 2 replaces dataArray[2] with
                    // the server's updated payment, and setData redraws the list.
                    dataArray = dataArray.put(refundPosition, json);
                    mPaymentHistoryAdapter.setData(dataArray);

                    Toast.makeText(getActivity(), R.string.refund_success, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiError(JSONObject jsonError) {
                // The message comes from one of three cases. If "error" is a plain string, it is
                // used directly, so {"error":"x"} gives "x". If "error" is an object holding
                // "spgateway_error", that inner object's "message" is used. Otherwise the object's
                // own "message" is used.
                JSONObject errorObject = jsonError.optJSONObject("error");
                String errorMsg = "";
                if (errorObject == null) {
                    errorMsg = jsonError.optString("error");
                } else if (errorObject.has("spgateway_error")) {
                    JSONObject spgatewayErrorObject = errorObject.optJSONObject("spgateway_error");
                    errorMsg = spgatewayErrorObject.optString("message");
                } else {
                    errorMsg = errorObject.optString("message");
                }

                // Casts to DriverActivity, so this fragment has to be hosted by that activity.
                DriverActivity actvity = (DriverActivity) getActivity();
                actvity.showRefundErrorDialog(errorMsg);

            }

            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "@@onHttpError");
                // A network failure gets its own dialog; any other HTTP failure has its message
                // built by HttpUtil and shown through the activity.
                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                    showRefundNetworkErrorDialog();
                } else {
                    String errorMsg = HttpUtil.getRefundErrorMessage(status);
                    DriverActivity actvity = (DriverActivity) getActivity();
                    actvity.showRefundErrorDialog(errorMsg);
                }

            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // Pairs with the showTransmittingDialog call at the start of refund.
                dismissTransmittingDialog();
            }

        });

    }

    /**
     * The close button has an empty handler; pressing it only dismisses the dialog.
     */
    private void showRefundNetworkErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_refund_error_title)
                .setMessage(R.string.dialog_refund_network_error_msg)
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    public void donate() {
        DriverActivity activity = (DriverActivity) getActivity();
        activity.startDriverDonateSingleFragment();
    }

    /**
     * Shows the progress container before the request, and onPostLoading hides it again. An empty
     * array leaves the adapter untouched and reveals the empty view instead.
     */
    private void getDonateHistoryData() {
        aq.id(R.id.progressContainer).visible();
        // The task id fills the {0} slot of the URL template.
        String url = API.format("https://ride-service.example/api/v4/task/{0}/payment", id);
        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);
                dataArray = json;
                if (dataArray.length() > 0) {
                    mPaymentHistoryAdapter.setData(dataArray);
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

}

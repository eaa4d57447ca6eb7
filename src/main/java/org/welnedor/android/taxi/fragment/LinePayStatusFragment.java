/*
 * Shows the outcome of a LINE Pay payment, either a donation or a subscription, identified by a
 * transaction id. A screen created as not yet successful shows a pending layout and queries the
 * payment status on each resume. A success reply adds the amount to the stored donation sum,
 * refreshes the driver profile, pops the back stack three times and opens a fresh instance created
 * as successful. That instance shows the success layout without polling and links either to the
 * subscription details or to the donation history. The host must be a DriverActivity, since the
 * success paths cast to it.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.api.RxDialogApiCallback;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class LinePayStatusFragment extends BaseFragment {

    public static final String TAG = LinePayStatusFragment.class.getSimpleName();
    /**
     * Amount taken from the successful transaction; addDonateSum reads it.
     */
    int amount;
    private AQuery aq;
    private TaxiApp mTaxiApp;
    private String linePayTransactionId;
    /**
     * isSuccess decides both the initial layout and whether onResume polls. It flips to true once
     * the server reports success.
     */
    boolean isSuccess, isFirstTime, isSubscription;

    public static LinePayStatusFragment newInstance(String linePayTransactionId, boolean isSuccess, boolean isSubscription) {
        LinePayStatusFragment fragment = new LinePayStatusFragment();
        Bundle args = new Bundle();
        args.putString("linePayTransactionId", linePayTransactionId);
        args.putBoolean("isSuccess", isSuccess);
        args.putBoolean("isSubscription", isSubscription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaxiApp = (TaxiApp) requireActivity().getApplicationContext();
        // A missing argument bundle is caught and logged, leaving the id null and both flags
        // false. The pending layout then shows and no status request is sent.
        try {
            linePayTransactionId = getArguments().getString("linePayTransactionId");
            isSuccess = getArguments().getBoolean("isSuccess");
            isSubscription = getArguments().getBoolean("isSubscription");
        } catch (Exception e) {
            e.printStackTrace();
        }
        isFirstTime = true;
        Log.d(TAG, "@onCreate");
        setShowActionBar(true);
        setTitle(getString(R.string.linepay_status));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "@@onResume");
        // Polls on every resume until success, so coming back to this screen re-checks a payment
        // that was still pending.
        if (isSuccess == false) {
            checkLinPayStatus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.donate_linepay_progress_fragment, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Picks the layout from the creation argument; a later status reply swaps it through the
        // same setView methods.
        if (isSuccess) {
            setViewSuccess();
        } else {
            setViewPending();
        }
    }

    private void setViewSuccess() {
        aq.id(R.id.layout_pending).gone();
        aq.id(R.id.layout_error).gone();
        aq.id(R.id.layout_success).visible();
        if (isSubscription) {
            aq.id(R.id.text_success_message).text(R.string.linepay_subscription_success_msg);
            aq.id(R.id.text_history)
                    .text(R.string.view_detail_msg)
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Loads the driver's current subscription first, because the next
                            // screen depends on the server's answer.
                            showTransmittingDialog();

                            String url = API.format("https://api.example/api/v4/driver/{0}/subscription", mTaxiApp.getDriverId());
                            aq.ajax(url, JSONObject.class, new RxDialogApiCallback(requireActivity()) {
                                @Override
                                public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Pops this screen before opening the next one, so back does
                                    // not return here.
                                    requireActivity().getSupportFragmentManager().popBackStack();
                                    // An empty object or a null amount means no active
                                    // subscription, so the subscribe screen opens with 0.
                                    // Otherwise the reply itself is handed to the info screen.
                                    if (object.length() == 0 || object.isNull("amount")) {
                                        ((DriverActivity) requireActivity()).startDriverDonateSubscribeFragment(0);
                                    } else {
                                        ((DriverActivity) requireActivity()).startDriverDonateSubscriptionInfoFragment(object);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    // Closes the dialog opened by the click.
                                    dismissTransmittingDialog();
                                }
                            });
                        }
                    });
        } else {
            aq.id(R.id.text_history).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces this screen with the donation history list.
                    requireActivity().getSupportFragmentManager().popBackStack();
                    ((DriverActivity)requireActivity()).startDonateHistoryListFragment();
                }
            });
        }
    }

    private void setViewError(String message) {
        aq.id(R.id.layout_pending).gone();
        aq.id(R.id.layout_error).visible();
        aq.id(R.id.layout_success).gone();
        // An empty message keeps whatever error text the layout already shows.
        if (!message.isEmpty()) {
            aq.id(R.id.text_error).text(message);
        }
    }

    private void setViewPending() {
        aq.id(R.id.layout_pending).visible();
        aq.id(R.id.layout_error).gone();
        aq.id(R.id.layout_success).gone();
        if (isSubscription) {
            aq.id(R.id.text_waiting_msg).text(R.string.linepa_waiting_subscription_msg);
        } else {
            aq.id(R.id.text_waiting_msg).text(R.string.linepay_waiting_msg);
        }
    }

    private void checkLinPayStatus() {
        // Without a transaction id there is nothing to query, and the pending layout stays.
        if (linePayTransactionId != null) {
            try {
                JSONObject param = new JSONObject().put("id", linePayTransactionId);
                ApiCallbackV4 realCallback = new ApiCallbackV4(requireActivity()) {
                    @Override
                    public void onSuccess(String url, JSONObject object, AjaxStatus status) {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // toString(2) declares JSONException, which is why this body sits
                            // inside a try.
                            Log.d(TAG, "@@" + object.toString(2));
                            String status2 = object.optString("status");
                            if (status2.equals("success")) {
                                // An earlier check of this screen has already taken the success.
                                if (isSuccess) {
                                    return;
                                }
                                // Set before the screen swap, so a repeated success reply stops at
                                // the check above.
                                isSuccess = true;
                                // A missing amount reads as 0. For example, an amount of 300 with
                                // a stored sum of 1200 leaves 1500 after addDonateSum.
                                amount = object.optJSONObject("transaction").optInt("amount");
                                addDonateSum();
                                DriverActivity activity = ((DriverActivity) requireActivity());
                                activity.getDriverProfile();
                                // Three pops clear this screen and the back stack entries beneath
                                // it; a new instance created as successful then takes their place.
                                requireActivity().getSupportFragmentManager().popBackStack();
                                requireActivity().getSupportFragmentManager().popBackStack();
                                requireActivity().getSupportFragmentManager().popBackStack();
                                ((DriverActivity)requireActivity()).startLinePayStatusFragment(linePayTransactionId, true, isSubscription);
                            } else if (status2.equals("failure")) {
                                // failure
                                String message = object.optString("message");
                                // optString yields an empty string when no message is sent, so the
                                // layout keeps its own error text.
                                setViewError(message);
                            } else {
                                // still pending
                                setViewPending();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpError(AjaxStatus status) {
                        Log.d(TAG, "@@onHttpError:"+status.getError()+" " +status.getMessage());
                        super.onHttpError(status);
                        // Shows the HTTP status message after the base class has handled the
                        // error.
                        setViewError(status.getMessage());
                    }

                    @Override
                    public void onApiError(JSONObject object) {
                        super.onApiError(object);
                        JSONObject error = object.optJSONObject("error");
                        // The text comes from the "message" field of the response's "error"
                        // object, or is the "error" value itself when that is not an object.
                        setViewError(error != null ? error.optString("message") : object.optString("error"));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                };
                ApiCallbackV4 callback = realCallback;
                // The transaction id travels as a query parameter on a GET request to the driver's
                // LINE Pay status endpoint.
                String url = API.driverPayLinePayStatus(mTaxiApp.getDriverId()) + "?id="+linePayTransactionId;
                aq.ajax(url, JSONObject.class, callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addDonateSum() {
        // Adds to the running total kept on the application object.
        mTaxiApp.setDonateSum(mTaxiApp.getDonateSum()+amount);
    }
}

/*
 * Shows a confirmation screen for a driver donation and submits it to the server with the payment
 * method chosen earlier. onCreate reads the amount, method, subscription flag and, for credit
 * cards, the card JSON from the fragment arguments. onCreateView binds an AQuery to the inflated
 * layout, and setCheckView fills in the amount, method labels and deadline text and wires the pay
 * button to one handler method by name. Each handler posts the amount (plus card_id for cards) to
 * a per-driver endpoint and blocks the screen with a dialog until the request ends. On success it
 * sends an analytics event and hands off to DriverActivity for the next screen, and failures are
 * shown through error or pay-fail dialogs.
 */
package org.welnedor.android.taxi.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.analytics.HitBuilders;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

/**
 * The host must be a DriverActivity: success handlers cast getActivity() to it, and invitation
 * tracking casts it to DriverBaseActivity, so any other host fails with a ClassCastException at
 * that point.
 */
public class DonateConfirmFragment extends BaseFragment {
    protected static final String TAG = "DonateConfirmFragment";
    /**
     * Bound to the inflated view in onCreateView; setCheckView and every pay handler use it, so
     * none of them may run before onCreateView.
     */
    private AQuery aq;
    /**
     * Donation amount from the "amount" argument, 0 when absent; posted unchanged to every
     * endpoint and added to the app's running donate sum after card and Newebpay successes.
     */
    private int amount;
    /**
     * Card display text from the card JSON's "ldsply" field, shown only in the credit-card layout;
     * stays null for other methods or when the card JSON fails to parse.
     */
    private String number;
    /**
     * Card id sent with single and subscription card payments; filled only for the credit-card
     * method.
     */
    private String card_id;
    private boolean isSubscription;
    private String donateMethod;
    private TaxiApp mTaxiApp;
    /**
     * Transaction id from the latest LinePay response, kept in a field so it outlives the callback
     * and handed to the LinePay status screen.
     */
    private String linePayTransactionId;

    /**
     * Expects arguments with "amount" (int), "isSubscription" (boolean), "method" (one of the
     * DriverDonateSingleFragment method constants) and, for credit cards, "data" holding the card
     * as a JSON string with "id" and "ldsply".
     */
    public static DonateConfirmFragment newInstance(Bundle bundle){
        DonateConfirmFragment fragment = new DonateConfirmFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.donate_confirm_title);
        amount = getArguments().getInt("amount", 0);
        // getBoolean defaults to false, so a missing flag means a single donation.
        isSubscription = getArguments().getBoolean("isSubscription");
        // A missing method falls back to credit card, which then expects the card JSON below.
        donateMethod = getArguments().getString("method", DriverDonateSingleFragment.DONATE_METHOD_CREDIT_CARD);
        if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_CREDIT_CARD)){
            try {
                // A malformed card string is only logged, leaving card_id and number null for the
                // rest of the fragment's life.
                JSONObject card = new JSONObject(getArguments().getString("data"));
                card_id = card.optString("id");
                number = card.optString("ldsply");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The application context is cast to TaxiApp, which supplies the driver id, donate sum and
        // analytics tracker used throughout.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonateCheck");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.donate_check_fragment, container, false);
        // AQuery scoped to this view resolves every id used in setCheckView.
        aq = new AQuery(view);

        setCheckView();
        return view;
    }

    private void setCheckView() {
        // The ATM and convenience-store deadline is three days from now: 3 days is 259,200,000 ms,
        // added to the current time before formatting.
        String date = TimeDateFormat.getDonateExpireDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
        // Each branch fills the same amount, method label and info views and binds btn_pay; a
        // method matching no branch leaves the layout defaults and btn_pay with no handler.
        if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_CREDIT_CARD)) {
            aq.id(R.id.donate_money).text(String.valueOf(amount));
            aq.id(R.id.text_barcode_hint).gone();
            aq.id(R.id.text_donate_method).text(R.string.credit_card_no);
            aq.id(R.id.text_donate_method_info).text(number);
            // Card subscriptions go through a confirmation dialog before paying; single card
            // donations pay on the first tap.
            if (isSubscription){
                // AQuery's clicked(handler, name) finds the method by name through reflection at
                // click time, so these handlers must stay public, and renaming one breaks the
                // button at run time with no compile error.
                aq.id(R.id.btn_pay).clicked(this, "showSubscriptionConfirmDialog");
                aq.id(R.id.donate_amount_title).text(R.string.donate_check_title_subscription);
                aq.id(R.id.text_deadline_msg).text(R.string.donate_subscription_cacnel_hint_msg);
            } else {
                aq.id(R.id.text_deadline_msg).gone();
                aq.id(R.id.btn_pay).clicked(this, "paySingle");

            }
        } else if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_LINE_PAY)) {
            aq.id(R.id.donate_money).text(String.valueOf(amount));
            aq.id(R.id.text_barcode_hint).gone();
            aq.id(R.id.text_donate_method).text(R.string.donate_method);
            aq.id(R.id.text_donate_method_info).text(R.string.linepay);
            if (isSubscription){
                // For LinePay the button is relabelled, and the chosen handler decides which
                // endpoint is called and which flag reaches the status screen.
                aq.id(R.id.btn_pay).clicked(this, "subscriptionWithLinePay").text(R.string.open_linepay);
                aq.id(R.id.donate_amount_title).text(R.string.donate_check_title_subscription);
                aq.id(R.id.text_deadline_msg).text(R.string.donate_subscription_cacnel_hint_msg);
            } else {
                aq.id(R.id.btn_pay).clicked(this, "payWithLinePay").text(R.string.open_linepay);
                aq.id(R.id.text_deadline_msg).gone();
            }
        } else if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_NEWEBPAY)){
            aq.id(R.id.donate_money).text(String.valueOf(amount));
            aq.id(R.id.text_barcode_hint).gone();
            aq.id(R.id.text_donate_method).text(R.string.donate_method);
            aq.id(R.id.text_donate_method_info).text(R.string.donate_newebpay);
            // From this branch on, isSubscription is not consulted; each of these methods has
            // exactly one handler.
            aq.id(R.id.btn_pay).clicked(this, "payWithNewebpay").text(R.string.confirm_donate_newebpay);
            // The deadline text doubles as a link that opens showNewebpayDialog.
            aq.id(R.id.text_deadline_msg).text(R.string.donate_newebpay_msg).clicked(this, "showNewebpayDialog");

        } else if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_ATM)){
            aq.id(R.id.donate_money).text(String.valueOf(amount));
            aq.id(R.id.text_barcode_hint).gone();
            aq.id(R.id.text_donate_method).text(R.string.donate_method);
            aq.id(R.id.text_donate_method_info).text(R.string.donate_atm);
            aq.id(R.id.btn_pay).clicked(this, "payWithATM").text(R.string.donate_generator_atm);
            // The formatted date from the top of this method fills the placeholder in the deadline
            // string.
            aq.id(R.id.text_deadline_msg).text(R.string.donate_atm_deadline_msg, date);

        } else if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_CONVENIENCE_STORE_CODE)){
            // The suffix is appended as text, not added: amount 100 displays as "100+28", while
            // the request still posts 100.
            aq.id(R.id.donate_money).text(String.valueOf(amount) + "+28");
            aq.id(R.id.text_barcode_hint).visible();
            aq.id(R.id.text_donate_method).text(R.string.donate_method);
            aq.id(R.id.text_donate_method_info).text(R.string.donate_store_code);
            aq.id(R.id.btn_pay).clicked(this, "payWithStoreCode").text(R.string.donate_generator_sotre_code);
            aq.id(R.id.text_deadline_msg).text(R.string.donate_convenience_store_code_deadline_msg, date);

        } else if (donateMethod.equals(DriverDonateSingleFragment.DONATE_METHOD_CONVENIENCE_STORE)){
            // Same text-only suffix as above, so 100 shows as "100+20".
            aq.id(R.id.donate_money).text(String.valueOf(amount) + "+20");
            aq.id(R.id.text_barcode_hint).visible();
            aq.id(R.id.text_donate_method).text(R.string.donate_method);
            aq.id(R.id.text_donate_method_info).text(R.string.donate_barcode);
            aq.id(R.id.btn_pay).clicked(this, "payWithBarcode").text(R.string.donate_generator_barcode);
            aq.id(R.id.text_deadline_msg).text(R.string.donate_convenience_store_deadline_msg, date);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The message is formatted with the current time from getStatisticsTime and the amount; only
     * the positive button goes on to paySubscription, after dismissing the dialog.
     */
    public void showSubscriptionConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_subsciption_confirm_title)
                .setMessage(getString(R.string.dialog_subsciption_confirm_message, TimeDateFormat.getStatisticsTime(System.currentTimeMillis()), amount))
                .setPositiveButton(R.string.confirm_donate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        paySubscription();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts a single LinePay donation: the server returns a transaction whose app payment URL is
     * opened externally, while DriverActivity shows a status screen for the transaction id.
     */
    public void payWithLinePay(){
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
        // Not cancelable, so the user can't dismiss it mid-request; it is closed only in onFinish.
        pd.setCancelable(false);

        try {
            JSONObject postData = new JSONObject()
                    .put("amount", amount);

            String url = API.driverPayLinePay(mTaxiApp.getDriverId());
            // HttpUtil.toParams turns the JSON into request parameters; the overrides below
            // replace or extend ApiCallbackV4's default handling.
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // toString(2) declares JSONException, which is why this block is wrapped
                        // in a try.
                        Log.d(TAG, json.toString(2));
                        // Reads transaction.info.paymentUrl.app for the URL and transaction.id for
                        // the id.
                        JSONObject info = json.optJSONObject("transaction").optJSONObject("info");
                        String linepayUrl = info.optJSONObject("paymentUrl").optString("app");
                        linePayTransactionId = json.optJSONObject("transaction").optString("id");
                        Log.d(TAG, "@@linePayTransactionId:" + linePayTransactionId);

                        // If no app can open the URL, launchLinePayUri only logs it, and the
                        // status screen is still started right after.
                        launchLinePayUri(linepayUrl);
                        ((DriverActivity)getActivity()).startLinePayStatusFragment(linePayTransactionId, false, false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // A 400 whose body parses to error.spgateway_error with status CIT10021 gets
                    // its own message and returns early; any other status, a body that isn't JSON,
                    // or a missing key falls through to the generic message built by HttpUtil.
                    if (status.getCode() == 400) {
                        try {
                            JSONObject errorObj = new JSONObject(status.getError()).optJSONObject("error");
                            if (errorObj != null && errorObj.has("spgateway_error")) {
                                Log.d("spgateway_error", "@@errorObj:" + errorObj);
                                JSONObject spgatewayError = errorObj.optJSONObject("spgateway_error");
                                if (spgatewayError.optString("status").equals("CIT10021")) {
                                    DonateConfirmFragment.this.showErrorDialog(getString(R.string.newebpay_not_enough_error));
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // super.onHttpError is never called, so these two lines are the whole
                    // HTTP-error handling for this request.
                    String message = HttpUtil.getSpgatewayErrorMessage(getString(R.string.pay_error_dialog_message), status);
                    DonateConfirmFragment.this.showErrorDialog(message);
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    // Base API-error handling runs first, then the generic pay-fail dialog.
                    showPayFailDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish is the dismiss point here, whereas the non-LinePay handlers dismiss
                    // in onPostLoading.
                    pd.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request and response handling as payWithLinePay, but against the LinePay subscription
     * endpoint, and it passes true instead of false as the last argument to
     * startLinePayStatusFragment.
     */
    public void subscriptionWithLinePay(){
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            JSONObject postData = new JSONObject()
                    .put("amount", amount);

            String url = API.driverPayLinePaySubscription(mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        JSONObject info = json.optJSONObject("transaction").optJSONObject("info");
                        String linepayUrl = info.optJSONObject("paymentUrl").optString("app");
                        linePayTransactionId = json.optJSONObject("transaction").optString("id");
                        Log.d(TAG, "@@linePayTransactionId:" + linePayTransactionId);

                        launchLinePayUri(linepayUrl);
                        ((DriverActivity)getActivity()).startLinePayStatusFragment(linePayTransactionId, false, true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    if (status.getCode() == 400) {
                        try {
                            JSONObject errorObj = new JSONObject(status.getError()).optJSONObject("error");
                            if (errorObj != null && errorObj.has("spgateway_error")) {
                                Log.d("spgateway_error", "@@errorObj:" + errorObj);
                                JSONObject spgatewayError = errorObj.optJSONObject("spgateway_error");
                                if (spgatewayError.optString("status").equals("CIT10021")) {
                                    DonateConfirmFragment.this.showErrorDialog(getString(R.string.newebpay_not_enough_error));
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String message = HttpUtil.getSpgatewayErrorMessage(getString(R.string.pay_error_dialog_message), status);
                    DonateConfirmFragment.this.showErrorDialog(message);
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    showPayFailDialog();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    pd.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URI with ACTION_VIEW; without a matching app the exception is caught and logged,
     * so callers carry on as if the launch had happened.
     */
    private void launchLinePayUri(String linePayUri) {
        Uri uri = Uri.parse(linePayUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to open payment URI", e);
        }
    }

    /**
     * Newebpay donation: on success the local sum is increased, one back-stack entry is popped,
     * the profile is refetched and the donation history list is opened, then the success dialog is
     * shown.
     */
    public void payWithNewebpay() {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            JSONObject postData = new JSONObject()
                    .put("amount", amount);

            String url = API.driverPayNewEBPay(mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        trackInvitationiType();
                        addDonateSum();
                        // Pops one back-stack entry, unlike the ATM, store-code and barcode paths,
                        // which pop two, before the history list is pushed.
                        requireActivity().getSupportFragmentManager().popBackStack();

                        ((DriverActivity)getActivity()).getDriverProfile();
                        ((DriverActivity)getActivity()).startDonateHistoryListFragment();
                        showPaySuccessDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // Same CIT10021 special case and generic fallback as the LinePay handlers.
                    if (status.getCode() == 400) {
                        try {
                            JSONObject errorObj = new JSONObject(status.getError()).optJSONObject("error");
                            if (errorObj != null && errorObj.has("spgateway_error")) {
                                Log.d("spgateway_error", "@@errorObj:" + errorObj);
                                JSONObject spgatewayError = errorObj.optJSONObject("spgateway_error");
                                if (spgatewayError.optString("status").equals("CIT10021")) {
                                    DonateConfirmFragment.this.showErrorDialog(getString(R.string.newebpay_not_enough_error));
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String message = HttpUtil.getSpgatewayErrorMessage(getString(R.string.pay_error_dialog_message), status);
                    DonateConfirmFragment.this.showErrorDialog(message);
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    showPayFailDialog();
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    // The progress dialog closes in onPostLoading for this handler and the card
                    // handlers below.
                    pd.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ATM donation: no local sum is added; after two pops, the server's JSON response is passed
     * whole to startDonateATMFragment.
     */
    public void payWithATM(){
        // Uses the base fragment's transmitting dialog rather than a ProgressDialog; it is closed
        // in onPostLoading.
        showTransmittingDialog();
        try {
            JSONObject postData = new JSONObject()
                    .put("amount", amount);
            // API.format puts the driver id into the {0} placeholder of the URL pattern.
            String url = API.format("https://donations.example/api/v4/driver/{0}/donate/atm", mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        trackInvitationiType();
                        // Two pops remove two back-stack entries before the ATM screen is pushed,
                        // so pressing back from it skips both.
                        requireActivity().getSupportFragmentManager().popBackStack();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        ((DriverActivity)getActivity()).startDonateATMFragment(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // No CIT10021 special case here: every HTTP error gets the generic HttpUtil
                    // message.
                    String message = HttpUtil.getSpgatewayErrorMessage(getString(R.string.pay_error_dialog_message), status);
                    DonateConfirmFragment.this.showErrorDialog(message);
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    showPayFailDialog();
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 0 opens the Newebpay website through ACTION_VIEW, item 1 delegates to openNewebpayApp,
     * and any other index does nothing.
     */
    public void showNewebpayDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_open_newebway).setItems(R.array.open_newebway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.newebpay.com")));
                        break;
                    case 1:
                        openNewebpayApp();
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Convenience-store code donation: follows payWithATM's success path against the store-code
     * endpoint, handing the response to startDonateStoreCodeFragment.
     */
    public void payWithStoreCode(){
        showTransmittingDialog();
        try {
            JSONObject postData = new JSONObject()
                    .put("amount", amount);
            String url = API.driverDonateStoreCode(mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        trackInvitationiType();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        ((DriverActivity)getActivity()).startDonateStoreCodeFragment(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    String message = HttpUtil.getSpgatewayErrorMessage(getString(R.string.pay_error_dialog_message), status);
                    DonateConfirmFragment.this.showErrorDialog(message);
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Barcode donation: follows payWithATM's success path against the barcode endpoint, handing
     * the response to startDonateBarcodeFragment.
     */
    public void payWithBarcode(){
        showTransmittingDialog();
        try {
            JSONObject postData = new JSONObject()
                    .put("amount", amount);
            String url = API.format("https://donations.example/api/v4/driver/{0}/donate/barcode", mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        trackInvitationiType();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        ((DriverActivity)getActivity()).startDonateBarcodeFragment(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    String message = HttpUtil.getSpgatewayErrorMessage(getString(R.string.pay_error_dialog_message), status);
                    DonateConfirmFragment.this.showErrorDialog(message);
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    dismissTransmittingDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the given text with a single OK button that only dismisses; the HTTP-error paths pass
     * in the HttpUtil or CIT10021 message.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adds the amount to the running total held by TaxiApp: a stored 500 and an amount of 100
     * leave 600. Called after successful card and Newebpay payments.
     */
    private void addDonateSum() {
        int sum = mTaxiApp.getDonateSum();
        mTaxiApp.setDonateSum(sum + amount);
    }

    /**
     * Single card donation posting card_id and amount; on success it runs the same steps as
     * payWithNewebpay. No error callback is overridden, so failures get only ApiCallbackV4's own
     * handling.
     */
    public void paySingle() {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            JSONObject postData = new JSONObject()
                    .put("card_id", card_id)
                    .put("amount", amount);
            String url = API.format("https://donations.example/api/v4/driver/{0}/donate", mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        trackInvitationiType();
                        addDonateSum();
                        requireActivity().getSupportFragmentManager().popBackStack();

                        ((DriverActivity)getActivity()).getDriverProfile();
                        ((DriverActivity)getActivity()).startDonateHistoryListFragment();
                        showPaySuccessDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    pd.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Card subscription, started from the confirmation dialog's positive button; on success the
     * server response is passed to startDriverDonateSubscriptionInfoFragment.
     */
    public void paySubscription() {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            JSONObject postData = new JSONObject()
                    .put("card_id", card_id)
                    .put("amount", amount);
            String url = API.format("https://donations.example/api/v4/driver/{0}/subscription", mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(postData), JSONObject.class, new ApiCallbackV4(getActivity()){
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        Log.d(TAG, json.toString(2));
                        trackInvitationiType();
                        addDonateSum();

                        ((DriverActivity)getActivity()).getDriverProfile();
                        // The profile is refetched before these two pops, and the subscription
                        // info screen is pushed after them.
                        requireActivity().getSupportFragmentManager().popBackStack();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        ((DriverActivity)getActivity()).startDriverDonateSubscriptionInfoFragment(json);
                        showPaySuccessDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpError(AjaxStatus status) {
                    // Unlike the other handlers, base HTTP-error handling runs and is followed by
                    // the fixed pay-fail dialog, so no server message is shown.
                    super.onHttpError(status);
                    showPayFailDialog();
                }

                @Override
                public void onApiError(JSONObject json) {
                    super.onApiError(json);
                    showPayFailDialog();
                }

                @Override
                public void onPostLoading() {
                    super.onPostLoading();
                    pd.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one Donation/InvitationType analytics event per successful request. The label is the
     * invitation type stored on the host activity, which is then cleared, so later donations
     * report "normal" until a new type is set.
     */
    private void trackInvitationiType() {
        String invitationType = ((DriverBaseActivity)getActivity()).getInvitationType();
        if (invitationType != null){
            mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Donation")
                    .setAction("InvitationType")
                    .setLabel(invitationType)
                    .build());
            ((DriverBaseActivity)getActivity()).setInvitationType(null);
        } else {
            mTaxiApp.getDriverTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Donation")
                    .setAction("InvitationType")
                    .setLabel("normal")
                    .build());
        }
    }

    /**
     * Inflates the success layout with no parent, so its root layout params are ignored, and shows
     * it with an OK button that only dismisses.
     */
    private void showPaySuccessDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_donate_success, null);
        new AlertDialog.Builder(getActivity()).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Fixed title and message whatever the error; used for API errors and for subscription HTTP
     * errors.
     */
    private void showPayFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_pay_fail_title).setMessage(R.string.dialog_pay_fail_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}

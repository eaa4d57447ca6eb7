/*
 * Confirms and submits a wallet-card payment of a fixed amount, either once or as a subscription.
 * The arguments carry amount, isSubscription and a "data" JSON describing the card; onCreate reads
 * them once into fields, and the view shows the amount and the card's display number. The pay
 * button sends the request to the single or subscription endpoint. Each request shows a
 * non-cancelable progress dialog and posts card_id and amount. On success it shows a success
 * dialog and steps back to open the donate history; on HTTP or API errors it shows a failure
 * dialog; onFinish dismisses the progress dialog.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class PaymentCheckFragment extends BaseFragment {
    protected static final String TAG = PaymentCheckFragment.class
            .getSimpleName();
    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Both stay null if "data" is not valid JSON, and the request would then go out without a
     * usable card id.
     */
    private String card_id, number;
    private int amount;
    private ProgressDialog pd;
    private boolean isSubscription;

    public static PaymentCheckFragment newInstance(Bundle bundle) {
        PaymentCheckFragment fragment = new PaymentCheckFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pay_with_wallet_card);
        // A missing amount defaults to 0, which is then both displayed and sent.
        amount = getArguments().getInt("amount", 0);
        // getBoolean defaults to false, so a missing flag means a single donation.
        isSubscription = getArguments().getBoolean("isSubscription");
        try {
            JSONObject data = new JSONObject(getArguments().getString("data"));
            card_id = data.optString("id");
            // optString gives an empty string when a key is absent, so the card number label is
            // then blank.
            number = data.optString("ldsply");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonateList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_check_fragment,
                container, false);
        aq = new AQuery(view);
        // Bound by method name, so pay must stay public with no parameters.
        aq.id(R.id.btn_pay).clicked(this, "pay");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shown as a plain integer, e.g. amount 300 displays as "300".
        aq.id(R.id.donate_money).text(String.valueOf(amount));
        aq.id(R.id.wallet_card_no).text(number);

    }

    public void pay() {
        if (isSubscription){
            paySubscription();
        } else {
            paySingle();
        }
    }

    public void paySingle() {
        // Non-cancelable so the user can't leave or tap pay again while the request is in flight;
        // only onFinish dismisses it.
        pd = ProgressDialog.show(getActivity(), "",
                getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            JSONObject payObj = new JSONObject().put("card_id", card_id)
                    .put("amount", amount);

            String api = MessageFormat.format("https://app.example/api/v4/driver/{0}/donate",
                    mTaxiApp.getDriverId());

            // Passing a params map makes AQuery send a POST with card_id and amount as form
            // fields.
            aq.ajax(api, HttpUtil.toParams(payObj), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json,
                                              AjaxStatus status) {
                            try {
                                // toString(2) declares JSONException, which is why this block has
                                // a try; if it threw, the dialog and navigation below would be
                                // skipped.
                                Log.d(TAG, json.toString(2));
                                // refresh donate history list
                                DriverActivity activity = (DriverActivity) PaymentCheckFragment.this.getActivity();
                                showPaySuccessDialog();
                                // The success dialog belongs to the activity, so it stays visible
                                // while one back press removes this screen and the history list
                                // opens on top.
                                activity.onBackPressed();
                                activity.startDonateHistoryListFragment();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            // Errors only show a dialog and leave this screen in place, so the
                            // user can tap pay again.
                            showPayFailDialog();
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
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void paySubscription() {
        pd = ProgressDialog.show(getActivity(), "",
                getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            JSONObject payObj = new JSONObject().put("card_id", card_id)
                    .put("amount", amount);

            // The same subscription URL that DriverSettingDonateFragment reads with a GET; here
            // posting card and amount sets up the subscription.
            String api = MessageFormat.format("https://app.example/api/v4/driver/{0}/subscription", mTaxiApp.getDriverId());

            aq.ajax(api, HttpUtil.toParams(payObj), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json,
                                              AjaxStatus status) {
                            try {
                                Log.d(TAG, json.toString(2));
                                // refresh donate history list
                                DriverActivity activity = (DriverActivity) PaymentCheckFragment.this.getActivity();
                                showPaySuccessDialog();
                                activity.onBackPressed();
                                // The subscription path unwinds one screen more than paySingle
                                // before opening history. If the screens leading here change, this
                                // count must change with them.
                                activity.onBackPressed();
                                activity.startDonateHistoryListFragment();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onHttpError(AjaxStatus status) {
                            super.onHttpError(status);
                            showPayFailDialog();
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
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void showPaySuccessDialog() {
        // A custom dialog sized from dimension resources instead of wrapping its content; its OK
        // button only dismisses it.
        final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
        dialog.setContentView(R.layout.dialog_donate_success);

        int width = getResources().getDimensionPixelSize(
                R.dimen.dialog_donate_success_width);
        int height = getResources().getDimensionPixelSize(
                R.dimen.dialog_donate_success_height);
        dialog.getWindow().setLayout(width, height);

        TextView btn_ok = (TextView) dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A fixed message with no server details, unlike the version in PaymentBundleFragment that
     * appends the server's message.
     */
    private void showPayFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_pay_fail_title)
                .setMessage(R.string.dialog_pay_fail_message)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}

/*
 * Displays the driver's taxi coin balance and lets the driver donate part of it. The balance is
 * fetched on every resume and cached in mTaxiCoin, which sets both the shown amount and whether
 * the donate button appears. Donating runs through an amount dialog checked against the cached
 * balance, then a confirmation, then a POST request. On success the app-wide donated total is
 * raised, an UpdateDonateEvent is posted, the amount is subtracted locally and the UI is
 * refreshed. The referral-code button shows the driver's code, and onCreate asks the
 * DriverActivity to fetch the profile when that code is missing.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.event.UpdateDonateEvent;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class TaxiCoinInfoFragment extends BaseFragment {
    public static final String TAG = TaxiCoinInfoFragment.class
            .getSimpleName();

    private AQuery aq;

    public static TaxiCoinInfoFragment newInstance() {
        TaxiCoinInfoFragment f = new TaxiCoinInfoFragment();

        return f;
    }

    /**
     * Cached balance from the server, lowered locally after each successful donation.
     */
    private int mTaxiCoin;

    private TaxiApp mTaxiApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays zero until the first balance request succeeds, so an input dialog opened before
        // then rejects every positive amount as too large.
        mTaxiCoin = 0;
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        String referralCode = mTaxiApp.getDriver().getReferralCode();
        // A missing code makes the host fetch the driver profile; showReferralCodeDialog later
        // reads the code from the same driver object.
        if (referralCode == null) {
            DriverActivity driverActivity = (DriverActivity)getActivity();
            driverActivity.getDriverProfile();
        }
        mTaxiApp.trackCommonScreenName("/TaxiPoint");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taxi_coin_info, container, false);
        aq = new AQuery(view);

        // AQuery's clicked(this, name) calls the named public method by reflection, so both dialog
        // methods must stay public and keep these names.
        aq.id(R.id.btn_referral_code).clicked(this, "showReferralCodeDialog");
        aq.id(R.id.btn_donate).clicked(this, "showInputDonateDialog");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each return to the foreground, so the balance is re-read from the server every
        // time.
        getTaxiCoin();
    }

    private void getTaxiCoin() {
        // The holder stays hidden and the spinner visible until onPostLoading reverses both.
        aq.id(R.id.holder_taxi_coin).gone();
        aq.id(R.id.progressContainer).visible();

        String api = API.driverTaxiCoin(mTaxiApp.getDriverId());
        aq.ajax(api, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // optInt yields 0 when the key is missing or not numeric, which also hides the
                // donate button.
                mTaxiCoin = json.optInt("taxi_coin");
                setTaxiCoinUI();
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();

                aq.id(R.id.holder_taxi_coin).visible();
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    private void setTaxiCoinUI() {
        aq.id(R.id.text_taxi_coin_amount).text(String.valueOf(mTaxiCoin));
        if (mTaxiCoin == 0) {
            aq.id(R.id.btn_donate).gone();
        } else {
            aq.id(R.id.btn_donate).visible();
        }
    }

    public void showReferralCodeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_referral_code)
                .setMessage(mTaxiApp.getDriver().getReferralCode())
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        // The message view is looked up after show(), because the dialog builds its views only
        // when shown.
        TextView tv = (TextView)dialog.findViewById(android.R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTextIsSelectable(true);
        tv.setTextColor(this.getResources().getColor(R.color.slate));
    }

    private void showDonateConfirmDialog(final int amount) {
        new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.dialog_taxi_coin_donate_confirm_msg, amount, amount))
        .setPositiveButton(R.string.dialog_taxi_coin_donate_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                donate(amount);
            }
        }).show();
    }

    public void showInputDonateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_input_donate, null);
        final EditText editText = (EditText)view.findViewById(R.id.edit_input);

        builder.setView(view)
        .setMessage(getString(R.string.dialog_taxi_coin_input_donate_msg, mTaxiCoin))
        .setPositiveButton(R.string.dialog_taxi_coin_input_donate_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blank input stays 0 and gets the prompt toast. With a balance of 30, an entry of
                // 50 gets the error toast, and an entry of 20 opens the confirmation for 20.
                int amount = 0;
                if (!editText.getText().toString().trim().isEmpty()) {
                    amount = Integer.valueOf(editText.getText().toString().trim());
                }

                if (amount == 0) {
                    Toast.makeText(getActivity(), R.string.input_donate_amount, Toast.LENGTH_SHORT).show();
                } else if (amount > mTaxiCoin) {
                    Toast.makeText(getActivity(), R.string.input_donate_amount_error, Toast.LENGTH_SHORT).show();
                } else {
                    showDonateConfirmDialog(amount);
                }
            }
        }).show();
    }

    private void showDonateSuccessDialog(int amount) {
        new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.dialog_taxi_coin_donate_success_msg, amount))
        .setPositiveButton(R.string.i_got_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            };
        }).show();
    }

    private void donate(final int amount) {
        // The transmitting dialog stays up until onPostLoading dismisses it.
        showTransmittingDialog();
        JSONObject obj;
        try {
            // The body {"amount": n, "type": "donation"} is sent as form parameters built by
            // HttpUtil.toParams.
            obj = new JSONObject()
                    .put("amount", amount)
                    .put("type", "donation");
            aq.ajax(API.driverDonateTaxiCoin(mTaxiApp.getDriverId()), HttpUtil.toParams(obj), JSONObject.class,
                    new ApiCallbackV4(getActivity()) {
                        @Override
                        public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                            try {
                                // toString(2) can throw JSONException; if it does, none of the
                                // updates below run.
                                Log.d(TAG, json.toString(2));
                                addDonateSum(amount);
                                showDonateSuccessDialog(amount);
                                EventBus.getDefault().post(new UpdateDonateEvent());
                                // The balance is adjusted locally instead of being refetched. For
                                // example, 30 minus a 20 donation shows 10 and keeps the button;
                                // donating all 30 shows 0 and hides it.
                                mTaxiCoin -= amount;
                                setTaxiCoinUI();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        public void onPostLoading() {
                            super.onPostLoading();
                            dismissTransmittingDialog();
                        };
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addDonateSum(int amount) {
        // Adds to the app-wide running total through a read, add and write.
        mTaxiApp.setDonateSum(mTaxiApp.getDonateSum() + amount);
    }

}

/*
 * Lets a driver start a monthly donation or change the amount of an existing one. An amount above
 * zero passed to newInstance puts the screen in edit mode: the amount is prefilled, the
 * payment-method section is hidden, and submitting opens a confirm dialog that posts the new
 * amount. Otherwise submitting routes by method: credit card checks the wallet first, LINE Pay
 * goes straight to DriverActivity's donate-check screen, both flagged as a subscription. After a
 * successful edit, the screen is popped and the fragment tagged "donate_subscribe_info" is given
 * the amount returned by the server.
 */
package org.welnedor.android.taxi.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverDonateSubscribeFragment extends BaseFragment {

    private static final String TAG = DriverDonateSubscribeFragment.class.getSimpleName();

    private AQuery aq;
    private TaxiApp mTaxiApp;

    private RadioGroup rgroup; // 付款方式
    private int amount;
    /**
     * Fixed once in onCreate from the argument; later edits to the amount field never change the
     * mode.
     */
    private boolean isEdit;

    public static DriverDonateSubscribeFragment newInstance(int amount) {
        DriverDonateSubscribeFragment f = new DriverDonateSubscribeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("amount", amount);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.donate_subscription);

        amount = getArguments().getInt("amount", 0);
        // For example, newInstance(300) gives edit mode and newInstance(0) gives a new
        // subscription.
        isEdit = amount > 0;

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonateSubscribe");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_subscription_input_fragment, container, false);
        aq = new AQuery(v);

        if (amount > 0) {
            aq.id(R.id.edit_amount).text(String.valueOf(amount));
            // In edit mode the method is not asked again, so rgroup is never consulted on that
            // path.
            aq.id(R.id.layout_pay_method).gone();
        }

        rgroup = (RadioGroup) aq.id(R.id.radio_group_donate_method).getView();

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The click is bound by method name, so chkPayMethod must stay public and keep this name.
        aq.id(R.id.btn_submit).clicked(this, "chkPayMethod");
    }

    public void chkPayMethod() {
        if (isDataOK()) {
            if (isEdit) {
                showSubscriptionEditConfirmDialog();
            } else {
                // Only credit card and LINE Pay are handled here; any other checked id, or none
                // (-1), does nothing.
                switch (rgroup.getCheckedRadioButtonId()) {
                    case R.id.radio_credit_card: // 信用卡
                        chkWalletStatus();
                        break;
                    case R.id.radio_line_pay:
                        Bundle bundle = new Bundle();
                        bundle.putInt("amount", amount);
                        // isEdit is always false on this branch, since edit mode went to the
                        // confirm dialog above.
                        bundle.putBoolean("isEdit", isEdit);
                        bundle.putBoolean("isSubscription", true);
                        bundle.putString("method", DriverDonateSingleFragment.DONATE_METHOD_LINE_PAY);
                        ((DriverActivity) getActivity()).startDonateCheckFragment(bundle);
                        break;
                }
            }
        }
    }

    private boolean isDataOK() {
        if (aq.id(R.id.edit_amount).getText().toString().isEmpty())
            amount = 0;
        else
            amount = Integer.valueOf(aq.id(R.id.edit_amount).getText().toString());

        // Empty text becomes 0, and any value parsed as zero shows the toast and blocks
        // submission.
        if (amount == 0) {
            Toast.makeText(getActivity(), getString(R.string.donate_edit_title), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    private void chkWalletStatus() {
        showTransmittingDialog();
        String url = API.format("https://api.example/api/v4/driver/{0}/wallet", mTaxiApp.getDriverId());
        // chkWalletStatus is reached only from the non-edit branch, so the bundle built below
        // always carries isEdit false.
        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);

                Bundle bundle = new Bundle();
                bundle.putInt("amount", amount);
                bundle.putBoolean("isEdit", isEdit);
                bundle.putBoolean("isSubscription", true);
                bundle.putString("method", DriverDonateSingleFragment.DONATE_METHOD_CREDIT_CARD);

                // With at least one saved card, the first one is passed as "data" to the check
                // screen; with none, card authorization opens instead.
                if (json.length() > 0) {
                    bundle.putString("data", json.optJSONObject(0).toString());
                    ((DriverActivity) getActivity()).startDonateCheckFragment(bundle);
                } else {
                    ((DriverActivity) getActivity()).startCreditCardAuthorizationFragment(bundle);
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();

                dismissTransmittingDialog();
            }
        });
    }

    public void showSubscriptionEditConfirmDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_base_material, null);
        // This local AQuery shadows the field, so lookups below search the dialog's view and not
        // the fragment's layout.
        AQuery aq = new AQuery(dialogView);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MaterialAlertDialog_rounded)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        aq.id(R.id.text_title).text(R.string.dialog_subsciption_edit_confirm_title);
        // Shows the amount just parsed by isDataOK, which is the value paySubscriptionEdit will
        // send.
        aq.id(R.id.text_msg).text(getString(R.string.dialog_subsciption_edit_confirm_message, amount));
        aq.id(R.id.btn_ok).text(R.string.confirm_edit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                paySubscriptionEdit();
            }
        });
        aq.id(R.id.btn_cancel).text(android.R.string.cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void paySubscriptionEdit() {
        // Not cancelable, so the driver waits until onPostLoading dismisses it.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
        pd.setCancelable(false);

        try {
            // The new amount is the only field in the body, converted to request parameters by
            // HttpUtil.
            JSONObject json = new JSONObject().put("amount", amount);
            String url = API.driverSubscriptionAmount(mTaxiApp.getDriverId());
            aq.ajax(url, HttpUtil.toParams(json), JSONObject.class, new ApiCallbackV4(getActivity()) {
                @Override
                public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // toString(2) pretty-prints with two-space indentation and can throw
                        // JSONException, hence the try.
                        Log.d(TAG, json.toString(2));

                        // Popping returns to the previous screen before that screen's fragment is
                        // looked up by tag and updated.
                        requireActivity().getSupportFragmentManager().popBackStack();

                        DriverDonateSubscriptionInfoFragment fragment = (DriverDonateSubscriptionInfoFragment) getActivity().getSupportFragmentManager().findFragmentByTag("donate_subscribe_info");
                        // optInt returns 0 when the response has no "amount" key.
                        fragment.updateAmount(json.optInt("amount"));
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
}

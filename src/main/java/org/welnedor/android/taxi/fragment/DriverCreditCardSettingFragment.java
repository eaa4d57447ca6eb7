/*
 * Shows the driver's saved credit card, if any, and lets them remove it or start adding one.
 * onCreateView hides both the empty and card panels and binds the two buttons by method name, and
 * onViewCreated calls getWalletStatus, which fills the card panel from the first wallet entry or
 * shows the empty view. mWalletId, set by that load, is the id that deleteCreditCard sends, and a
 * successful delete reloads the status. Adding a card passes an empty bundle to DriverActivity's
 * authorization screen, so no charge amount follows.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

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

public class DriverCreditCardSettingFragment extends BaseFragment {
    protected static final String TAG = DriverCreditCardSettingFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;

    private AQuery aq;

    /**
     * Id of the first wallet entry from the last getWalletStatus; it is set only when at least one
     * entry was returned.
     */
    private String mWalletId;

    public DriverCreditCardSettingFragment() {
    }

    public static DriverCreditCardSettingFragment newInstance() {
        return new DriverCreditCardSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.credit_card_info);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/driver_credit_card_setting");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_credit_card_setting_fragment, container, false);

        aq = new AQuery(view);

        // Both panels start hidden until getWalletStatus decides which one to show.
        aq.id(android.R.id.empty).gone();
        aq.id(R.id.layout_credit_card_info).gone();

        // Buttons are bound by method name, so showDeleteDialog and settingCreditCard must stay
        // public with these names.
        aq.id(R.id.btn_delete).clicked(this, "showDeleteDialog");
        aq.id(R.id.btn_setting_credit_card).clicked(this, "settingCreditCard");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getWalletStatus();
    }

    /**
     * The empty bundle carries no "amount", so after a successful authorization that screen only
     * closes instead of going on to a charge.
     */
    public void settingCreditCard() {
        Bundle args = new Bundle();
        ((DriverActivity) getActivity()).startCreditCardAuthorizationFragment(args);
    }

    /**
     * The card is removed only from the positive button; cancel just closes the dialog.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_credit_card_title)
                .setMessage(R.string.remove_credit_card_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteCreditCard();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Posts an empty JSON payload to the remove endpoint for mWalletId. The transmitting dialog is
     * dismissed in onPostLoading, and a success reloads the wallet so the panels follow the
     * server's state.
     */
    private void deleteCreditCard() {
        showTransmittingDialog();

        String url = API.format("https://backend.example/api/v4/driver/{0}/wallet/{1}/remove", mTaxiApp.getDriverId(), mWalletId);

        JSONObject payload = new JSONObject();

        aq.ajax(url, HttpUtil.toParams(payload), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.d(TAG, json.toString(2));

                    getWalletStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                super.onHttpError(status);
            }

            @Override
            public void onApiError(JSONObject json) {
                super.onApiError(json);
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                dismissTransmittingDialog();
            }
        });
    }

    /**
     * Shows the progress overlay, requests the driver's wallet list and, from its result, shows
     * either the card panel or the empty view.
     */
    private void getWalletStatus() {
        aq.id(R.id.progressContainer).visible();
        String url = API.format("https://backend.example/api/v4/driver/{0}/wallet", mTaxiApp.getDriverId());

        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);

                // Only the first entry is shown; if two cards come back, the first is displayed
                // and its id becomes mWalletId.
                if (json.length() > 0) {
                    JSONObject data = json.optJSONObject(0);
                    // The ldsply value is shown as the card number and is also what getCardType
                    // classifies.
                    String cardNumber = data.optString("ldsply");
                    mWalletId = data.optString("id");

                    aq.id(R.id.text_card_number).text(cardNumber);
                    aq.id(R.id.text_card_type).text(getCardType(cardNumber));

                    aq.id(R.id.layout_credit_card_info).visible();
                    aq.id(android.R.id.empty).gone();
                } else {
                    aq.id(android.R.id.empty).visible();
                    aq.id(R.id.layout_credit_card_info).gone();
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // The progress overlay is hidden when loading ends, as the last step of the
                // request.
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    /**
     * Classifies by the first character only: a number beginning with 4 gives Visa, one beginning
     * with 5 gives Master card, and one beginning with 3 gives Other.
     */
    private String getCardType(String cardNumber) {
        String type = "Other";

        if (cardNumber.startsWith("4")) {
            type = "Visa";
        } else if (cardNumber.startsWith("5")) {
            type = "Master card";
        }

        return type;
    }

}

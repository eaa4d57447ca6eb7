/*
 * Shows a one-off donation screen: the driver types an amount, picks a payment method and is
 * handed on to the hosting DriverActivity's donate-check or credit-card authorization screen. When
 * the view is built, the root layout and the newebpay options are hidden while the driver's store
 * info is fetched, and those options are shown again only on a "success" status. The pay button
 * calls chkPayMethod, which stores the parsed amount in a field through isDataOK and then branches
 * on the checked radio button. Credit card first fetches the driver's wallet, so which screen
 * opens depends on whether a saved card comes back.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverDonateSingleFragment extends BaseFragment {

    protected static final String TAG = DriverDonateSingleFragment.class.getSimpleName();

    // 支付方式
    public static String DONATE_METHOD_ATM = "atm";
    public static String DONATE_METHOD_CONVENIENCE_STORE = "convenience_store";
    public static String DONATE_METHOD_CONVENIENCE_STORE_CODE = "convenience_store_code";
    public static String DONATE_METHOD_NEWEBPAY = "newebpay";
    public static String DONATE_METHOD_CREDIT_CARD = "credit_card";
    public static String DONATE_METHOD_LINE_PAY = "line_pay";
    
    /**
     * Set by isDataOK on each pay tap and read later by startPaymentCheckFragment and the wallet
     * callback, so those always see the last validated input.
     */
    private int amount;

    private AQuery aq;
    private TaxiApp mTaxiApp;

    private RadioGroup rgroup; // 付款方式
    
    public static DriverDonateSingleFragment newInstance() {
        return new DriverDonateSingleFragment();
    }
    
    public static DriverDonateSingleFragment newInstance(boolean isEnable) {
        return new DriverDonateSingleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.donate_list_title);

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DonateSingle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_single_fragment, container, false);
        aq = new AQuery(v);

        // AQuery binds the click to a method looked up by name, so chkPayMethod must stay public
        // and keep this exact name.
        aq.id(R.id.btn_pay).clicked(this, "chkPayMethod");

        rgroup = (RadioGroup) aq.id(R.id.radio_group_donate_method).getView();

        // The hint text works as a larger tap target: tapping it checks the matching radio button
        // in the group.
        aq.id(R.id.radio_convenience_store_code_hint).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aq.id(R.id.radio_convenience_store_code).checked(true);
            }
        });

        aq.id(R.id.radio_convenience_store_hint).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aq.id(R.id.radio_convenience_store).checked(true);
            }
        });

        // Without LinkMovementMethod, links in the promotion text would render but not respond to
        // taps.
        aq.id(R.id.text_promotion).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
        
        aq.id(R.id.btn_uniform_invoice_warning).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with a web URI lets the system pick an app, usually a browser, to
                // open the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.mof.gov.tw/singlehtml/384fb3077bb349ea973e7fc6f13b6974?cntId=b83d1ee85c9240428108769534520e62"));
                startActivity(intent);
            }
        });

        // Runs on every view creation, so the store check repeats each time this fragment's view
        // is rebuilt.
        getStoreStatus();

        return v;
    }

    public void getStoreStatus() {
        // 查詢商店狀態後才顯示藍新金流
        aq.id(R.id.layout_root).invisible();
        aq.id(R.id.radio_newebpay).gone();
        aq.id(R.id.radio_newebpay_hint).gone();
        showTransmittingDialog();
        final String url = API.driverStoreInfo(mTaxiApp.getDriverId());
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String s, JSONObject json, AjaxStatus status) {
                // Any other status leaves both newebpay views gone, so that method cannot be
                // picked.
                if (json.optString("status").equals("success")) {
                    aq.id(R.id.radio_newebpay).visible();
                    aq.id(R.id.radio_newebpay_hint).visible();
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // 司機尚未建立商店
                if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
                    Log.d(TAG, "getStoreExpireDate DRIVER_STORE_NOT_FOUND");
                } else {
                    super.onHttpError(status);
                }
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();

                dismissTransmittingDialog();
                aq.id(R.id.layout_root).visible();
            }
        });
    }

    public void chkPayMethod() {
        if (isDataOK()) {
            // With no button checked the id is -1, which matches no case, so the tap does nothing
            // after validation.
            switch (rgroup.getCheckedRadioButtonId()) {
                case R.id.radio_credit_card: // 信用卡
                    chkWalletStatus();
                    break;
                case R.id.radio_atm:
                    startPaymentCheckFragment(DONATE_METHOD_ATM);
                    break;
                case R.id.radio_convenience_store:
                    startPaymentCheckFragment(DONATE_METHOD_CONVENIENCE_STORE);
                    break;
                case R.id.radio_convenience_store_code:
                    startPaymentCheckFragment(DONATE_METHOD_CONVENIENCE_STORE_CODE);
                    break;
                case R.id.radio_line_pay:
                    startPaymentCheckFragment(DONATE_METHOD_LINE_PAY);
                    break;
                case R.id.radio_newebpay:
                    startPaymentCheckFragment(DONATE_METHOD_NEWEBPAY);
                    break;
            }
        }
    }

    private void startPaymentCheckFragment(String method) {
        Bundle bundle = new Bundle();
        bundle.putInt("amount", amount);
        bundle.putString("method", method);
        ((DriverActivity) getActivity()).startDonateCheckFragment(bundle);
    }

    /**
     * Only a parsed value of zero is rejected: empty text is mapped to 0, and "00" also parses to
     * 0, so both show the toast and return false.
     */
    private boolean isDataOK() {
        if (aq.id(R.id.edit_amount).getText().toString().isEmpty())
            amount = 0;
        else
            amount = Integer.valueOf(aq.id(R.id.edit_amount).getText().toString());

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
        // The response is read as an array of saved cards; only the first one is passed on.
        aq.ajax(url, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONArray json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);
                
                Bundle bundle = new Bundle();
                bundle.putInt("amount", amount);
                bundle.putString("method", DONATE_METHOD_CREDIT_CARD);
                
                // A non-empty array, e.g. one saved card, goes to the check screen with that card
                // as "data"; an empty array sends the driver to add a card first.
                if (json.length() > 0) {
                    bundle.putString("data", json.optJSONObject(0).toString());
                    ((DriverActivity) getActivity()).startDonateCheckFragment(bundle);
                } else {
                    ((DriverActivity) getActivity()).startCreditCardAuthorizationFragment(bundle);
                }
            }

			@Override
			public void onPostLoading() {
				dismissTransmittingDialog();
			}
        });
    }
}

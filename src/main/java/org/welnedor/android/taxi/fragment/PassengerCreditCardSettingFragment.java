/*
 * Shows whether the passenger has a stored credit card and lets them remove it or start adding
 * one. When the view is created, a status request fills either the empty view or the card panel.
 * The panel shows the masked number, the brand icon, the expiry and an expired flag. Delete asks
 * for confirmation, then POSTs a removal and switches back to the empty view. The AQuery bound in
 * onCreateView must exist before onViewCreated starts the status request, because both requests
 * and every view update go through it.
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
import com.androidquery.util.Constants;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

import java.util.Map;

public class PassengerCreditCardSettingFragment extends BaseFragment {
    protected static final String TAG = PassengerCreditCardSettingFragment.class.getSimpleName();

    /**
     * Application object, set in onCreate; supplies the user id for both request URLs, screen
     * tracking and the cached payment state that is cleared or updated here.
     */
    private TaxiApp mTaxiApp;
    /**
     * Bound to the inflated root in onCreateView, so it is null before then; every view lookup and
     * both requests use it.
     */
    private AQuery aq;

    public static PassengerCreditCardSettingFragment newInstance() {
        return new PassengerCreditCardSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.credit_card_info);

        mTaxiApp = (TaxiApp)getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/passenger_credit_card_setting");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.credit_card_setting_fragment, container, false);

        aq = new AQuery(v);
        // Both the empty view and the card panel start hidden, so neither shows until the status
        // request answers and picks one.
        aq.id(android.R.id.empty).gone();
        aq.id(R.id.layout_credit_card_info).gone();
        // The handlers are looked up by method name, so showDeleteDialog and settingCreditCard
        // must stay public, take no arguments and keep these names.
        aq.id(R.id.btn_delete).clicked(this, "showDeleteDialog");
        aq.id(R.id.btn_setting_credit_card).clicked(this, "settingCreditCard");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started here rather than in onCreate because it needs the aq field created in
        // onCreateView.
        getCreditCardStatus();
    }

    public void settingCreditCard() {
        PassengerActivity p = (PassengerActivity)getActivity();
        p.startPassengerCreditCardAuthorizationWebFragment();
    }

    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_credit_card_title)
                .setMessage(R.string.remove_credit_card_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removal runs only from the OK button; cancel just closes the dialog.
                deleteCreditCard();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deleteCreditCard() {
        showTransmittingDialog();
        // The body is an empty JSON object, so the POST carries no fields; the user is identified
        // only by the id in the path.
        JSONObject json = new JSONObject();
        String url = API.format("https://api.example/api/v4/user/{0}/card/remove", mTaxiApp.getUserId_2());
        Map<String, Object> params = HttpUtil.toParams(json);
        aq.ajax(url, params, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // After removal the screen is flipped to the empty view locally instead of
                // fetching the status again.
                aq.id(android.R.id.empty).visible();
                aq.id(R.id.layout_credit_card_info).gone();

                mTaxiApp.clearPassengerPayment();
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

                // The transmitting dialog opened at the start of deleteCreditCard is closed here
                // rather than in onSuccess.
                dismissTransmittingDialog();
            }

        }.method(Constants.METHOD_POST));
    }

    private void getCreditCardStatus() {
        // The progress container stays visible until onPostLoading hides it.
        aq.id(R.id.progressContainer).visible();
        String url = API.userCreditCard(mTaxiApp.getUserId_2());
        aq.ajax(url, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                Log.d(TAG, "json:" + json);
                // An empty object means no card on file, so the empty view is shown.
                if (json.length() == 0) {
                    aq.id(android.R.id.empty).visible();
                    aq.id(R.id.layout_credit_card_info).gone();
                } else {
                    String creditCard = json.optString("creditcard");
                    // Four bullets and a space, then the last four characters, e.g.
                    // "4111111111111111" becomes "•••• 1111".
                    String maskCreditCard = "\u2022\u2022\u2022\u2022 " + creditCard.substring(creditCard.length() - 4);
                    aq.id(R.id.text_card_number).text(maskCreditCard);
                    // optLong gives 0 when "token_life" is missing; the value is stored on the app
                    // object as the card expiry.
                    Long card_exp_date = json.optLong("token_life");
                    aq.id(R.id.text_card_exp_date).text(R.string.creditcard_expird_date, TimeDateFormat.getCardExpDate(card_exp_date));

                    mTaxiApp.setUserCardExpDate(card_exp_date);

                    setCardType(creditCard);

                    if (isCardExpird(card_exp_date)) {
                        aq.id(R.id.text_card_expired).visible();
                    } else {
                        aq.id(R.id.text_card_expired).gone();
                    }

                    aq.id(R.id.layout_credit_card_info).visible();
                    aq.id(android.R.id.empty).gone();
                }
            }

            @Override
            public void onHttpError(AjaxStatus status) {
                // A RECORD_NOT_FOUND error is treated as "no card" and shows the empty view; any
                // other error goes to the base handler.
                if (status.getError() != null && status.getError().contains("RECORD_NOT_FOUND")) {
                    aq.id(android.R.id.empty).visible();
                    aq.id(R.id.layout_credit_card_info).gone();
                } else {
                    super.onHttpError(status);
                }
            }

            @Override
            public void onPostLoading() {
                aq.id(R.id.progressContainer).gone();
            }
        });
    }

    /**
     * Compares against the current time in milliseconds since the epoch; a value exactly equal to
     * now counts as not expired.
     */
    private boolean isCardExpird(long cardExpDate) {
        return (System.currentTimeMillis() > cardExpDate);
    }

    /**
     * Chooses the icon from the first digit only: 4 gives Visa, 5 gives Master, 3 gives JCB, and
     * anything else the generic card icon.
     */
    private void setCardType(String number) {
        if (number.startsWith("4")) {
            aq.id(R.id.img_card_type).image(R.drawable.icon_visa);
        } else if (number.startsWith("5")) {
            aq.id(R.id.img_card_type).image(R.drawable.icon_master);
        } else if (number.startsWith("3")) {
            aq.id(R.id.img_card_type).image(R.drawable.icon_jcb);
        } else {
            aq.id(R.id.img_card_type).image(R.drawable.icon_creditcard);
        }
    }
}

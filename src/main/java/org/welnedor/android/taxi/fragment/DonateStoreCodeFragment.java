/*
 * Shows a pending donation that is paid with a store payment code. It displays the amount split
 * into base plus fee, the code itself, its deadline, and a button that opens an external guide to
 * the payment steps. The payment JSON arrives as a string argument and is parsed in onCreate,
 * before onCreateView reads it.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DonateStoreCodeFragment extends BaseFragment {

    private final static String TAG = DonateStoreCodeFragment.class.getSimpleName();
    private JSONObject data;

    private AQuery aq;
    private TaxiApp mTaxiApp;

    public static DonateStoreCodeFragment newInstance(JSONObject data) {

        DonateStoreCodeFragment f = new DonateStoreCodeFragment();

        Bundle bundle = new Bundle();
        // Serialized to a string because a Bundle cannot carry a JSONObject; onCreate parses it
        // back.
        bundle.putString("data", data.toString());
        f.setArguments(bundle);

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.donate_store_code);

        try {
            // A parse error is only printed, leaving data unset.
            data = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName(TAG);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_store_code_fragment, container, false);
        aq = new AQuery(v);

        Log.d(TAG, "data:"+data);
        // The stored amount already includes a fixed fee of 28, which is shown separately: 128
        // displays as "100+28" followed by the fee label string.
        String amountStr = String.valueOf(data.optInt("amount") - 28);
        aq.id(R.id.text_amount).text(amountStr+"+28"+getString(R.string.convenience_store_fee));
        // The payment code is taken from the cvs_code field; expire_at below is formatted as the
        // deadline.
        aq.id(R.id.text_donate_code).text(data.optString("cvs_code"));
        aq.id(R.id.text_deadline).text(TimeDateFormat.getDonateExpireDate(data.optLong("expire_at")));

        // AQuery binds this by method name, so openStoreCodeStepWeb must stay public and keep its
        // name.
        aq.id(R.id.btn_store_code_step).clicked(
                this,
                "openStoreCodeStepWeb"
        );

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Hands the guide page to whichever app handles ACTION_VIEW for web links.
     */
    public void openStoreCodeStepWeb() {
        Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.newebpay.com/info/site_description/payment_teach")
        );

        startActivity(i);
    }

}

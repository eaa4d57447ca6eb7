/*
 * Shows the street-hail store screen for a driver whose store is usable. When the view is created
 * it wires the buttons and sends two independent AQuery requests keyed by the driver id: one fills
 * in the store login account and the other fills in the expiry date. The responses can arrive in
 * either order, because each callback only touches its own text view. The login account line stays
 * invisible until its success callback runs.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

public class DriverStoreStreetHailAvailableFragment extends BaseFragment {
    private final static String TAG = DriverStoreStreetHailAvailableFragment.class.getSimpleName();
    /**
     * Bound to the inflated view in onCreateView, and the request callbacks use it as well, so it
     * must be set before getStoreStatus and getStoreExpireDate are called.
     */
    private AQuery aq;
    private TaxiApp mTaxiApp;

    public static DriverStoreStreetHailAvailableFragment newInstance() {
        return new DriverStoreStreetHailAvailableFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.street_hail_store);
        // The application context is cast to TaxiApp, which later supplies the driver id for both
        // request URLs.
        mTaxiApp = (TaxiApp)getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Payment/DriverStoreStreetHailAvailableFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_store_street_hail_available_fragment, container, false);
        aq = new AQuery(v);
        // AQuery's clicked binds by method name through reflection, so each target must stay a
        // public no-argument method of this class under exactly this name.
        aq.id(R.id.btn_web).clicked(this, "openWeb");
        aq.id(R.id.btn_app).clicked(this, "openNewebpayApp");
        aq.id(R.id.btn_manual).clicked(this, "openManual");
        aq.id(R.id.btn_doc).clicked(this, "openDoc");
        // Hidden in advance so the line only appears once getStoreStatus has a login account to
        // show.
        aq.id(R.id.text_login_account).invisible();
        getStoreStatus();
        getStoreExpireDate();
        return v;
    }

    private void getStoreExpireDate() {
        String apiUrl = API.driverStoreExpireDate(mTaxiApp.getDriverId());
        aq.ajax(apiUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String apiUrl, JSONObject json, AjaxStatus status) {
                // optLong yields 0 when expire_at is absent, and that value still goes through
                // getDonateTime and into the formatted expiry string.
                String date = TimeDateFormat.getDonateTime(json.optLong("expire_at"));
                aq.id(R.id.text_expire_date).text(
                    getString(R.string.driver_store_status_available_expire_date, date))
                    .animate(android.R.anim.fade_in);
            }
        });
    }

    private void getStoreStatus() {
        String apiUrl = API.driverStoreInfo(mTaxiApp.getDriverId());
        aq.ajax(apiUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String apiUrl, JSONObject json, AjaxStatus status) {
                // This success callback is the only place that makes the login line visible, and
                // it fades the line in as it appears.
                aq.id(R.id.text_login_account).text(R.string.store_login_account, json.optString("login_account")).visible()
                        .animate(android.R.anim.fade_in);
            }
        });
    }

    /**
     * Each link handler sends an ACTION_VIEW intent with a fixed address, so the system picks the
     * app that opens it.
     */
    public void openManual() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/faq/fzNeaJ0y"));
        startActivity(intent);
    }

    public void openDoc() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/faq/tTcCZeIb"));
        startActivity(intent);
    }

    public void openWeb() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.newebpay.com"));
        startActivity(intent);
    }
}

/*
 * Shows the driver's store status screen. It inflates the layout, binds four buttons to public
 * methods by name, and loads two pieces of store data at the same time: getStoreStatus fills in
 * the login account text, which starts invisible and appears only when its response arrives, and
 * getStoreExpireDate fills in the expiry date. The other methods each fire an ACTION_VIEW intent
 * so an outside app opens a fixed web page. The AQuery instance created in onCreateView must exist
 * before onViewCreated binds clicks and before either response callback writes to the views.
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

public class DriverStoreAvailableFragment extends BaseFragment {

    private final static String TAG = DriverStoreAvailableFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    private AQuery aq;

    public static DriverStoreAvailableFragment newInstance() {
        DriverStoreAvailableFragment f = new DriverStoreAvailableFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.function_payment);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Payment/DriverPaymentAvailable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.driver_store_available_fragment,
                container, false);

        aq = new AQuery(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AQuery's clicked(handler, name) looks the method up by reflection, so each target must
        // stay public with no parameters and the string must match its name exactly.
        aq.id(R.id.btn_web).clicked(this, "openWeb");
        aq.id(R.id.btn_app).clicked(this, "openNewebpayApp");
        aq.id(R.id.btn_manual).clicked(this, "openManual");
        aq.id(R.id.btn_doc).clicked(this, "openDoc");
        // Hidden until getStoreStatus succeeds, so an empty label is not shown while the request
        // is pending.
        aq.id(R.id.text_login_account).invisible();

        // The two requests are independent and their callbacks may complete in either order; each
        // one touches only its own text view.
        getStoreStatus();
        getStoreExpireDate();
    }

    private void getStoreExpireDate() {
        String url = API.driverStoreExpireDate(mTaxiApp.getDriverId());
        ApiCallbackV4 callback = new ApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                // optLong yields 0 when the field is absent or not numeric, so a missing value is
                // still formatted rather than skipped.
                long expireAt = json.optLong("expire_at");
                String date = TimeDateFormat.getDonateTime(expireAt);
                aq.id(R.id.text_expire_date).text(getString(R.string.driver_store_status_available_expire_date, date)).animate(android.R.anim.fade_in);
            }
        };
        aq.ajax(url, JSONObject.class, callback);
    }

    private void getStoreStatus() {
        String url = API.driverStoreInfo(mTaxiApp.getDriverId());
        ApiCallbackV4 callback = new ApiCallbackV4(getActivity()) {

            @Override
            public void onSuccess(String url, JSONObject json, AjaxStatus status) {
                String loginAccount = json.optString("login_account");
                aq.id(R.id.text_login_account).text(R.string.store_login_account, loginAccount).visible().animate(android.R.anim.fade_in);
            }
        };
        aq.ajax(url, JSONObject.class, callback);
    }

    public void openManual() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://help.example/faq/lJd5ICf4"));
        startActivity(i);
    }

    public void openDoc() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://help.example/faq/tTcCZeIb"));
        startActivity(i);
    }

    public void openWeb() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.newebpay.com"));
        startActivity(i);
    }
}

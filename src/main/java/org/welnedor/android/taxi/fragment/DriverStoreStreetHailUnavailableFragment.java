/*
 * Shows the street-hail payment screen for a driver who can't use it yet, in one of two layouts
 * chosen by the hasStore argument. With a store, it shows the approved image, a message filled
 * with the threshold it was given and a donate button, and it fetches the store login account.
 * Without a store, it shows the not-applied state and an apply button that leads to the store
 * terms screen. Both values travel in the arguments bundle set by newInstance. The host must be a
 * DriverBaseActivity, because the apply and donate handlers cast to it.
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
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.API;
import org.welnedor.util.ApiCallbackV4;

public class DriverStoreStreetHailUnavailableFragment extends BaseFragment {
    private final static String TAG = DriverStoreStreetHailUnavailableFragment.class.getSimpleName();
    private Driver mDriver;

    private AQuery aq;
    /**
     * Read from the arguments in onCreate and used only as the format value of the approved-state
     * message.
     */
    private int threshold;
    private boolean hasStore;
    private TaxiApp mTaxiApp;

    /**
     * Stores both values in the arguments bundle rather than in fields, because a fragment rebuilt
     * by the system gets its arguments back but not its fields.
     */
    public static DriverStoreStreetHailUnavailableFragment newInstance(int threshold, boolean hasStore) {
        DriverStoreStreetHailUnavailableFragment fragment = new DriverStoreStreetHailUnavailableFragment();
        Bundle args = new Bundle();
        args.putInt("threshold", threshold);
        args.putBoolean("hasStore", hasStore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.driver_store_credit_card);
        // getArguments() must not be null here, so the fragment has to come from newInstance;
        // getInt gives 0 for a missing key.
        threshold = getArguments().getInt("threshold");
        hasStore = getArguments().getBoolean("hasStore", false);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverStoreStreetHailUnavailableFragment");
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_store_street_hail_unavailable_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden in both branches; only getStoreStatus, which runs just in the hasStore branch,
        // ever shows it, so a driver without a store never sees a login line.
        aq.id(R.id.text_login_account).invisible();
        // For example, newInstance(500, true) gives the approved layout with 500 in the message,
        // while newInstance(500, false) gives the not-applied text, which takes no number.
        if (hasStore) {
            aq.id(R.id.img_title).image(R.drawable.screen_function_hailingpay_approved);
            aq.id(R.id.text_title).text(R.string.driver_store_credit_card_apply_success);
            aq.id(R.id.text_threshold).text(R.string.driver_store_street_hail_unavailable_msg, threshold);
            // Apply and donate are exclusive: each branch wires one button and removes the other
            // with gone, so the removed one takes no layout space.
            aq.id(R.id.btn_apply).gone();
            aq.id(R.id.btn_donate).text(R.string.donate_now).clicked(this, "donate");
            aq.id(R.id.text_application_hint).gone();
            getStoreStatus();
        } else {
            aq.id(R.id.img_title).image(R.drawable.screen_function_hailingpay_off);
            aq.id(R.id.text_title).text(R.string.driver_store_credit_card_not_apply);
            aq.id(R.id.text_threshold).text(R.string.driver_store_street_hail_not_apply_msg);
            aq.id(R.id.btn_apply).clicked(this, "openPaymentAgreement");
            aq.id(R.id.btn_donate).gone();
            aq.id(R.id.text_application_hint).visible();
        }
        // Wired after the branch because both states offer the same manual link.
        aq.id(R.id.btn_manual).clicked(this, "openManual");
    }

    private void getStoreStatus() {
        String apiUrl = API.driverStoreInfo(mTaxiApp.getDriverId());
        aq.ajax(apiUrl, JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String apiUrl, JSONObject json, AjaxStatus status) {
                aq.id(R.id.text_login_account).text(R.string.store_login_account, json.optString("login_account")).visible()
                        .animate(android.R.anim.fade_in);
            }
        });
    }

    /**
     * Hands navigation to the host activity; the cast fails if the fragment is placed in an
     * activity that is not a DriverBaseActivity.
     */
    public void openPaymentAgreement() {
        ((DriverBaseActivity) getActivity()).startDriverStoreTermsFragment();
    }

    public void openManual() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/faq/lJd5ICf4"));
        startActivity(intent);
    }

    /**
     * Opens the donate menu through the host activity, which only the hasStore layout offers,
     * since the donate button is gone otherwise.
     */
    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }
}

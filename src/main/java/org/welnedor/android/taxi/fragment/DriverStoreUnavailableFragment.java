/*
 * Shows the in-app card payment screen for a driver who can't use it, split by the hasStore
 * argument like the street-hail version. Unlike that screen, it fetches the threshold from the
 * features endpoint instead of using a passed value. While the request runs, a progress view
 * stands in for the message; the success callback swaps them and picks the message text by
 * hasStore. On each resume it checks the driver held by TaxiApp, and if in-app payment is now on,
 * it pops itself and asks the host to open the available screen.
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

public class DriverStoreUnavailableFragment extends BaseFragment {
    private final static String TAG = DriverStoreUnavailableFragment.class.getSimpleName();
    private Driver mDriver;

    private AQuery aq;
    /**
     * Starts from the arguments, or 0 when the one-argument factory was used, but the features
     * response overwrites it before it is ever shown.
     */
    private int threshold;
    private boolean hasStore;
    private TaxiApp mTaxiApp;

    public static DriverStoreUnavailableFragment newInstance(int threshold, boolean hasStore) {
        DriverStoreUnavailableFragment fragment = new DriverStoreUnavailableFragment();
        Bundle args = new Bundle();
        args.putInt("threshold", threshold);
        args.putBoolean("hasStore", hasStore);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves out the threshold key, so getInt in onCreate yields 0; that does no harm, because the
     * shown value comes from getFeatureThreshold.
     */
    public static DriverStoreUnavailableFragment newInstance(boolean hasStore) {
        DriverStoreUnavailableFragment fragment = new DriverStoreUnavailableFragment();
        Bundle args = new Bundle();
        args.putBoolean("hasStore", hasStore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.driver_store_credit_card);
        // getArguments() must not be null, so the fragment has to be built by one of the
        // newInstance methods.
        threshold = getArguments().getInt("threshold");
        hasStore = getArguments().getBoolean("hasStore", false);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverPaymentUnavailable");
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_store_unavailable_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    /**
     * Runs on the first display and again each time the driver comes back to this screen, so a
     * status change made elsewhere is picked up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reads the driver from TaxiApp each time rather than the mDriver field captured in
        // onCreate, so a driver replaced since then is seen.
        if (mTaxiApp.getDriver().isInappPayment()) {
            // popBackStack only queues the pop, so the available screen is requested while this
            // one is still being removed.
            requireActivity().getSupportFragmentManager().popBackStack();
            ((DriverBaseActivity) getActivity()).startDriverStoreAvailableFragment();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aq.id(R.id.text_login_account).invisible();
        // Sent before the swap below; the callback runs later on the main thread, so the progress
        // view is already shown by the time it replaces the message.
        getFeatureThreshold();
        aq.id(R.id.text_threshold).invisible();
        aq.id(R.id.text_threshold_progress).visible();
        // Unlike the street-hail screen, neither branch sets text_threshold here;
        // getFeatureThreshold fills it for both.
        if (hasStore) {
            aq.id(R.id.img_title).image(R.drawable.screen_function_creditcard_approved);
            aq.id(R.id.text_title).text(R.string.driver_store_credit_card_apply_success);
            aq.id(R.id.btn_apply).gone();
            aq.id(R.id.btn_donate).text(R.string.donate_now).clicked(this, "donate");
            aq.id(R.id.text_application_hint).gone();
            getStoreStatus();
        } else {
            aq.id(R.id.img_title).image(R.drawable.screen_function_creditcard_off);
            aq.id(R.id.text_title).text(R.string.driver_store_credit_card_not_apply);
            aq.id(R.id.btn_apply).clicked(this, "openPaymentAgreement");
            aq.id(R.id.btn_donate).gone();
            aq.id(R.id.text_application_hint).visible();
        }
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

    public void openPaymentAgreement() {
        ((DriverBaseActivity) getActivity()).startDriverStoreTermsFragment();
    }

    private void getFeatureThreshold() {
        aq.ajax(API.featuresThreshold(), JSONObject.class, new ApiCallbackV4(getActivity()) {
            @Override
            public void onSuccess(String apiUrl, JSONObject json, AjaxStatus status) {
                // optInt gives 0 if inapp_payment is missing; for example, a value of 300 is
                // formatted into whichever message matches hasStore.
                threshold = json.optInt("inapp_payment");
                if (hasStore) {
                    aq.id(R.id.text_threshold).text(R.string.driver_store_credit_card_unavailable_msg, threshold);
                } else {
                    aq.id(R.id.text_threshold).text(R.string.driver_store_credit_card_not_apply_msg, threshold);
                }
                // The message fades in and the progress view hides only on success, so the two
                // never show together once loading is done.
                aq.id(R.id.text_threshold).animate(android.R.anim.fade_in).visible();
                aq.id(R.id.text_threshold_progress).invisible();
            }
        });
    }

    public void openManual() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/faq/lJd5ICf4"));
        startActivity(intent);
    }

    /**
     * Reached only from the hasStore layout, the one place the donate button is wired.
     */
    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }
}

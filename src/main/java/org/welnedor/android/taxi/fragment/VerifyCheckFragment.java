/*
 * Shows a two-row checklist for the driver's license and phone validation, picking a checked or
 * blank box icon for each from flags held on the application object. Each row also becomes a
 * button that opens the matching verification. Both click handlers first store the current driver
 * as the application's driver being edited, then ask the host, which must be a DriverActivity, to
 * switch screens.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;

public class VerifyCheckFragment extends BaseFragment {

    static final String TAG = VerifyCheckFragment.class.getSimpleName();
    private AQuery aq;
    private TaxiApp mTaxiApp;
    private Driver mDriver;

    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new VerifyCheckFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance() {
        Fragment fragment = new VerifyCheckFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The application must be a TaxiApp; this reference is set here and read by onViewCreated
        // and by both click handlers.
        mTaxiApp = (TaxiApp) getActivity().getApplication();
        mDriver = mTaxiApp.getDriver();

        setHasOptionsMenu(true);
        getArguments();
        setTitle(R.string.about_validate);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.validate_check_fragment, container, false);
        aq = new AQuery(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // license
        if (mTaxiApp.isDriverLicenseValidated()) {
            // The icons are picked only when the view is built; onResume does not redraw them, so
            // a flag changed while this view stays shown appears only after the view is recreated.
            aq.id(R.id.license_status).image(R.drawable.icon_check_box_outline);
        } else {
            aq.id(R.id.license_status).image(R.drawable.icon_check_box_outline_blank);
        }
        // The handler is looked up by this method name at click time, so the public method must
        // keep exactly this name.
        aq.id(R.id.license_holder).clicked(this, "startVerifyLicenseFragment");

        // phone
        if (mTaxiApp.isDriverPhoneValidated()) {
            aq.id(R.id.phone_status).image(R.drawable.icon_check_box_outline);
        } else {
            aq.id(R.id.phone_status).image(R.drawable.icon_check_box_outline_blank);
        }
        aq.id(R.id.phone_holder).clicked(this, "openVerifyPhone");

    }

    public void startVerifyLicenseFragment() {
        mTaxiApp.setDriverEdit(mTaxiApp.getDriver());
        ((DriverActivity) getActivity()).startDirectVerifyLicenseFragment();
    }

    public void openVerifyPhone() {
        // This must come before the host call, because VerifyPhoneFragment and VerifySMSFragment
        // both read their driver from this edit slot through getDriverEdit in onCreate.
        mTaxiApp.setDriverEdit(mTaxiApp.getDriver());
        ((DriverActivity) getActivity()).verifyPhoneBySMS(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}

/*
 * Shows the driver's store application status and offers a single contact action. onCreate takes
 * the application object and the current driver from it. onCreateView binds AQuery to the inflated
 * layout, and onViewCreated uses it to wire the contact button by method name. contact gathers
 * device information from the application and passes it, with a report title and the context, to
 * reportDriver.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;

public class DriverStoreProcessFragment extends BaseFragment {

    private final static String TAG = DriverStoreProcessFragment.class.getSimpleName();

    private TaxiApp mTaxiApp;
    private AQuery aq;
    private Driver mDriver;

    public static DriverStoreProcessFragment newInstance() {
        DriverStoreProcessFragment f = new DriverStoreProcessFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.driver_store_application_status);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverRingtoneUnavailable");
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.driver_store_process_fragment,
                container, false);

        aq = new AQuery(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound by reflection, so contact must remain public with no parameters.
        aq.id(R.id.btn_contact).clicked(this, "contact");
    }

    public void contact() {
        String report = mTaxiApp.getDeviceInfo();
        mTaxiApp.reportDriver(getString(R.string.about_report_title), report, getContext());
    }
}

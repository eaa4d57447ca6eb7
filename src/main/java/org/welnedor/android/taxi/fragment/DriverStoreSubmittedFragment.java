/*
 * Shows a confirmation after a store application is sent, with the action bar hidden and an empty
 * title. The OK button pops the fragment back stack to leave the screen, and the contact button
 * asks TaxiApp to start a driver report that carries the device info.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class DriverStoreSubmittedFragment extends BaseFragment {
    public static final String TAG = DriverStoreSubmittedFragment.class.getSimpleName();

    private AQuery aq;
    private TaxiApp mTaxiApp;

    public static DriverStoreSubmittedFragment newInstance() {
        return new DriverStoreSubmittedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");
        // Hiding the action bar is why the title is set to an empty string, since there is no bar
        // to show one.
        setShowActionBar(false);
        setTitle("");
        mTaxiApp = (TaxiApp)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_driver_store_submitted, container, false);
        aq = new AQuery(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both handlers are bound by name through AQuery reflection, so done and contact must stay
        // public with no parameters.
        aq.id(R.id.btn_ok).clicked(this, "done");
        aq.id(R.id.btn_contact).clicked(this, "contact");
    }

    public void done() {
        Log.d(TAG, "done");
        // Pops the most recent back stack transaction; requireActivity throws rather than
        // returning null if the fragment is no longer attached.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    public void contact() {
        Log.d(TAG, "contact");
        // Passes the report title string, the device info from TaxiApp and this context to
        // TaxiApp's reportDriver.
        mTaxiApp.reportDriver(getString(R.string.about_report_title), mTaxiApp.getDeviceInfo(), getContext());
    }
}

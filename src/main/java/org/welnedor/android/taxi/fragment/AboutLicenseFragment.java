/*
 * Shows the about and license page. It records a screen view under /AboutLicense when created and
 * wires the OSM text to a click handler.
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

public class AboutLicenseFragment extends BaseFragment {

    private TaxiApp mTaxiApp;

    public static AboutLicenseFragment newInstance() {
        return new AboutLicenseFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.about);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        // Screen tracking runs once per fragment creation, not on every resume.
        mTaxiApp.trackCommonScreenName("/AboutLicense");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootFragmentView = inflater.inflate(R.layout.about_license, container, false);

        AQuery aq = new AQuery(rootFragmentView);
        // AQuery invokes the method named openOSMUrl on this fragment by reflection when the text
        // is tapped.
        aq.id(R.id.text_osm).clicked(this, "openOSMUrl");

        return rootFragmentView;
    }
}

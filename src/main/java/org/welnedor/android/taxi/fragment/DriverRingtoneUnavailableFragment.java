/*
 * Displays a message built from a threshold count, plus a button that sends the driver to the host
 * activity's donate menu. The count travels through the fragment's arguments: newInstance stores
 * it, onCreate reads it into a field, and onViewCreated formats it into the message once the view
 * exists.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;

public class DriverRingtoneUnavailableFragment extends BaseFragment {
    private static final String TAG = DriverRingtoneUnavailableFragment.class.getSimpleName();

    private int threshold;

    private TaxiApp mTaxiApp;
    private Driver mDriver;
    private AQuery aq;

    /**
     * The count goes into the arguments bundle rather than a field because arguments are kept when
     * the framework recreates the fragment; onCreate reads it back.
     */
    public static DriverRingtoneUnavailableFragment newInstance(int thresholdCount) {
        DriverRingtoneUnavailableFragment instance = new DriverRingtoneUnavailableFragment();
        Bundle data = new Bundle();
        data.putInt("threshold", thresholdCount);
        instance.setArguments(data);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_ringtone_title);
        // The fragment must be created through newInstance, because getArguments() has no bundle
        // otherwise.
        threshold = getArguments().getInt("threshold");
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverRingtoneUnavailable");
        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ringtone_unavailable_fragment, container, false);
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aq.id(R.id.btn_donate).clicked(this, "donate");
        // The threshold is a format argument to the string resource, so a count of 5 fills the
        // message's placeholder with 5.
        aq.id(R.id.text_threshold).text(R.string.ringtone_donate_msg, threshold);
    }

    /**
     * AQuery calls this handler by name through reflection, so it must stay public and keep this
     * name. The host must be a DriverBaseActivity for the cast to succeed.
     */
    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }

}

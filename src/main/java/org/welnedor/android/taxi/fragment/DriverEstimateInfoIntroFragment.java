/*
 * Shows an intro screen for the estimate-info function whose content depends on the isEnable
 * argument. When enabled, it shows the enabled title and active image and hides the donate button;
 * otherwise the donate button opens the activity's donate menu.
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

public class DriverEstimateInfoIntroFragment extends BaseFragment {

    private static final String TAG = "DriverEstimateInfoIntroFragment";

    private TaxiApp mTaxiApp;
    private AQuery aq;
    private boolean isEnable;

    
    public static DriverEstimateInfoIntroFragment newInstance(boolean isEnable) {
        DriverEstimateInfoIntroFragment f = new DriverEstimateInfoIntroFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEnable", isEnable);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.function_estimate_info);

        // A missing key reads as false, which gives the disabled layout.
        isEnable = getArguments().getBoolean("isEnable");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverEstimateInfoIntroFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.estimate_info_intro_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (isEnable) {
            aq.id(R.id.text_title).text(R.string.function_estimate_info_enable);
            aq.id(R.id.btn_donate).gone();
            aq.id(R.id.img_title).image(R.drawable.screen_function_itinerary_active);
        } else {
            aq.id(R.id.text_title).text(R.string.function_estimate_info);
            // Bound by method name, so donate must stay public and keep this exact name.
            aq.id(R.id.btn_donate).clicked(this, "donate");
            aq.id(R.id.img_title).image(R.drawable.screen_function_itinerary);
        }
    }

    /**
     * Casts the host to DriverBaseActivity, so this fragment must be shown inside that activity
     * type.
     */
    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }
}

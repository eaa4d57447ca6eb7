/*
 * Introduces the ad-free feature in one of two states, chosen by the isEnable argument. When
 * enabled, it shows the active title and image and hides the donate button and intro text.
 * Otherwise it shows the intro and binds the donate button to open the donate menu.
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

public class DriverAdFreeIntroFragment extends BaseFragment {
    private final static String TAG = DriverAdFreeIntroFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate, so the chosen state survives recreation of the
     * fragment.
     */
    private boolean isEnable;
    private TaxiApp mTaxiApp;
    private Driver mDriver;

    private AQuery aq;

    public static DriverAdFreeIntroFragment newInstance(
            boolean isEnable
    ) {
        DriverAdFreeIntroFragment f = new DriverAdFreeIntroFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean("isEnable", isEnable);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.function_ad_free);
        isEnable = getArguments().getBoolean("isEnable");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverAdFreeIntroFragment");

        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ad_free_intro_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The donate button is bound only in the disabled branch. In the enabled branch it is
        // hidden, so it needs no handler.
        if (isEnable) {
            aq.id(R.id.text_title).text(R.string.function_ad_free_enable);
            aq.id(R.id.btn_donate).gone();
            aq.id(R.id.text_intro).gone();
            aq.id(R.id.img_title).image(R.drawable.screen_function_noad_active);
        } else {
            aq.id(R.id.text_title).text(R.string.function_ad_free);
            // AQuery looks up donate by name when the button is clicked, so that method must stay
            // public.
            aq.id(R.id.btn_donate).clicked(
                    this,
                    "donate"
            );
            aq.id(R.id.text_intro).text(R.string.function_ad_free_intro);
            aq.id(R.id.img_title).image(R.drawable.screen_function_noad);
        }

    }

    /**
     * The cast requires the hosting activity to be a DriverBaseActivity; any other host makes it
     * throw.
     */
    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }

}

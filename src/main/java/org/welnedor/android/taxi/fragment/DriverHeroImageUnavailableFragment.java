/*
 * Tells the driver that the cover photo setting needs donations to reach a threshold, and links to
 * the donate menu. The threshold arrives through the arguments, is read in onCreate and is
 * formatted into the message once the view exists. The button is bound by method name to donate,
 * which asks the host activity to open the donate menu.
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

/**
 * Shown instead of the cover photo (hero image) setting while the driver's donations are below its
 * threshold: it states the threshold and offers the donate menu.
 */
public class DriverHeroImageUnavailableFragment extends BaseFragment {

    private AQuery aq;
    private int threshold;

    /** The threshold travels in the arguments so it survives recreation. */
    public static DriverHeroImageUnavailableFragment newInstance(int threshold) {
        DriverHeroImageUnavailableFragment f = new DriverHeroImageUnavailableFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("threshold", threshold);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.function_hero_image);
        // getInt yields 0 when the key is absent, so a fragment not made through newInstance shows
        // a threshold of 0.
        threshold = getArguments().getInt("threshold");
        ((TaxiApp) getActivity().getApplicationContext()).trackCommonScreenName("/Driver/Setting/DriverHeroImageUnavailable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hero_image_unavailable_fragment, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound by name: donate must stay public.
        aq.id(R.id.btn_donate).clicked(this, "donate");
        // The threshold fills the placeholder in the hero_image_donate_msg format string.
        aq.id(R.id.text_threshold).text(R.string.hero_image_donate_msg, threshold);
    }

    /**
     * The host must be a DriverBaseActivity, or the cast fails.
     */
    public void donate() {
        ((DriverBaseActivity) getActivity()).startDonateMenuFragment();
    }
}

/*
 * Shows the intro screen for the driver's block-user feature in one of two states, chosen by the
 * boolean passed to newInstance. onCreate reads that flag back and caches the app and the current
 * driver. onViewCreated then fills the inflated layout through the AQuery built in onCreateView.
 * It either marks the feature as active and hides the donate button, or shows the intro text and
 * wires the donate button to donate(), which hands navigation to the hosting activity.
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

public class DriverBlockUserIntroFragment extends BaseFragment {
    private final static String TAG = "DriverBlockUserIntroFragment";

    private AQuery aq;
    private TaxiApp mTaxiApp;
    private Driver mDriver;

    private boolean isEnable;

    /**
     * The flag travels in the arguments bundle under the key "isEnable", so it survives recreation
     * of the fragment; onCreate reads it back with the same key.
     */
    public static DriverBlockUserIntroFragment newInstance(boolean isEnable) {
        DriverBlockUserIntroFragment f = new DriverBlockUserIntroFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEnable", isEnable);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.function_block_user);

        isEnable = getArguments().getBoolean("isEnable");

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();

        mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverBlockUserIntroFragment");

        mDriver = mTaxiApp.getDriver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_user_intro_fragment, container, false);

        // onViewCreated depends on this AQuery, which is bound to the freshly inflated view, so it
        // must be created here before onViewCreated runs.
        aq = new AQuery(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(isEnable) {
            aq.id(R.id.text_title).text(R.string.function_block_user_enable);
            aq.id(R.id.btn_donate).gone();
            aq.id(R.id.img_title).image(R.drawable.screen_function_block_active);
        }
        else {
            aq.id(R.id.text_title).text(R.string.function_block_user);
            aq.id(R.id.btn_donate).clicked(this, "donate");
            aq.id(R.id.text_intro).text(R.string.function_block_user_intro);
            aq.id(R.id.img_title).image(R.drawable.screen_function_block);
        }

    }

    /**
     * Invoked by name through AQuery's clicked binding, so it has to stay public with no
     * parameters; the cast assumes the host is a DriverBaseActivity and throws ClassCastException
     * otherwise.
     */
    public void donate() {
        DriverBaseActivity activity = (DriverBaseActivity) getActivity();
        activity.startDonateMenuFragment();
    }

}

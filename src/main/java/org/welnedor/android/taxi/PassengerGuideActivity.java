/*
 * Hosts the first-run passenger guide pager as a passenger-side screen that signs out the
 * passenger only.
 */
package org.welnedor.android.taxi;

import android.os.Bundle;

import org.welnedor.android.taxi.fragment.PassengerGuidePagerFragment;

/**
 * First-run passenger guide, opened over ChooseRole while the "guide" preference
 * isPassengerGuideShown is false. The pager's start button sets that flag and goes back, which
 * closes this screen.
 */
public class PassengerGuideActivity extends BaseActivity {

    @Override
    int getRole() {
        // Uses role 0, whereas TaxiApp names 1 for driver and 2 for passenger.
        return 0;
    }

    @Override
    void clearUser() {
        mTaxiApp.clearUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_guide);
        // On recreation the fragment manager restores the pager, so adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            startFragment(PassengerGuidePagerFragment.newInstance(false), "passenger_guide_pager", false);
        }
    }
}

/*
 * Pages between two fragments. Position 0 creates a new DriverStatusStatisticsFragment and every
 * other position creates a TaxiCoinInfoFragment. FragmentStatePagerAdapter calls getItem only when
 * a page must be built, and it saves the state of off-screen pages.
 */
package org.welnedor.android.taxi.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.welnedor.android.taxi.fragment.DriverStatusStatisticsFragment;
import org.welnedor.android.taxi.fragment.TaxiCoinInfoFragment;

public class StatusPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = StatusPagerAdapter.class.getSimpleName();


    public StatusPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        if (0 == position)
            return DriverStatusStatisticsFragment.newInstance();
        else
            return TaxiCoinInfoFragment.newInstance();
    }

    @Override
    public int getCount() {
        // Must match the branches in getItem. A count above 2 would add more TaxiCoinInfoFragment
        // pages, because any non-zero position takes the else branch.
        return 2;
    }
}

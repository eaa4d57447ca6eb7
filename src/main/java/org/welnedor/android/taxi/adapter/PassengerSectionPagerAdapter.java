/*
 * Feeds three passenger tabs to a view pager: nearby drivers, taxilines and the task list. The tab
 * titles are resolved from string resources once, in the constructor.
 */
package org.welnedor.android.taxi.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.fragment.NearbyFragment;
import org.welnedor.android.taxi.fragment.PassengerTaskListFragment;
import org.welnedor.android.taxi.fragment.TaxiLineFragment;

public class PassengerSectionPagerAdapter extends FragmentPagerAdapter {
    /**
     * Tab positions; getItem and the title array must use the same order.
     */
    private static final int SECTION_DRIVER_LIST = 0;
    private static final int SECTION_TAXILINE_LIST = 1;
    private static final int SECTION_LOG = 2;

    private String[] title;

    public PassengerSectionPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        title = new String[]{
                context.getString(R.string.feature_driver),
                context.getString(R.string.taxiline),
                context.getString(R.string.task_list_title)
        };
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the three constants returns null, and a getCount of 3 keeps requests
        // within 0 to 2.
        Fragment fragment = null;

        if (position == SECTION_DRIVER_LIST) {
            fragment = new NearbyFragment();
        } else if (position == SECTION_TAXILINE_LIST) {
            fragment = new TaxiLineFragment();
        } else if (position == SECTION_LOG) {
            fragment = PassengerTaskListFragment.newInstance();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the constructor's array directly, so position must be 0, 1 or 2.
        return title[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}

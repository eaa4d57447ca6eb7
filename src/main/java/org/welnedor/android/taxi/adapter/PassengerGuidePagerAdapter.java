/*
 * Supplies the three passenger guide pages to a view pager, creating a new fragment each time a
 * page is requested.
 */
package org.welnedor.android.taxi.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.welnedor.android.taxi.fragment.PassengerGuide1Fragment;
import org.welnedor.android.taxi.fragment.PassengerGuide2Fragment;
import org.welnedor.android.taxi.fragment.PassengerGuide3Fragment;

public class PassengerGuidePagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = "PassengerGuidePagerAdapter";
	
	public PassengerGuidePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public Fragment getItem(int position) {
		// Positions 0 and 1 map to the first two guides; any other position, including 2, gives
		// the third.
		if (position == 0) {
			return PassengerGuide1Fragment.newInstance();
		} else if (position == 1) {
			return PassengerGuide2Fragment.newInstance();
		} else {
			return PassengerGuide3Fragment.newInstance();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}

}

/*
 * Hosts the passenger guide as a three-page pager with a dot indicator, in one of two modes chosen
 * by the showOSM argument. When showOSM is set, it shows a sound-license link that opens a web
 * page and hides the start area. Otherwise a start button appears only on the last page. Tapping
 * it records in shared preferences that the guide was shown and then goes back.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.PassengerGuidePagerAdapter;

public class PassengerGuidePagerFragment extends BaseFragment {

	protected static final String TAG = PassengerGuidePagerFragment.class.getSimpleName();

	private TaxiApp mTaxiApp;
	private AQuery aq;
	private ViewPager pager;
	private PassengerGuidePagerAdapter mPassengerGuidePagerAdapter;
	/**
	 * Read from the arguments in onCreate and used both in onCreateView and on every page change.
	 */
	boolean showOSM;

	public static PassengerGuidePagerFragment newInstance(boolean showOSM) {
		PassengerGuidePagerFragment f = new PassengerGuidePagerFragment();

		Bundle args = new Bundle();
		args.putBoolean("showOSM", showOSM);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showOSM = getArguments().getBoolean("showOSM", false);
		setTitle(R.string.about);

		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/PassengerGuide");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_guide_fragment, container, false);

		aq = new AQuery(v);

		if (showOSM) {
			// clicked binds by method name through reflection, so openSoundsUrl and start must
			// stay public and keep these names.
			aq.id(R.id.text_sound_license).visible().clicked(this, "openSoundsUrl");
			aq.id(R.id.holder_action_start).gone();
		} else {
			aq.id(R.id.text_sound_license).gone();
			aq.id(R.id.holder_action_start).visible();
			// The start button begins invisible rather than gone, so it keeps its space until the
			// last page reveals it.
			aq.id(R.id.btn_start)
				.clicked(this, "start")
				.invisible();
		}

		pager = (ViewPager) aq.id(R.id.pager).getView();

		mPassengerGuidePagerAdapter = new PassengerGuidePagerAdapter(getChildFragmentManager());

		pager.setAdapter(mPassengerGuidePagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onPageSelected(int position) {

				// All three dots are reset first and then only the selected page's dot is set
				// active; a position past 2 would leave every dot normal.
				aq.id(R.id.img_dot_1).image(R.drawable.dot_normal);
				aq.id(R.id.img_dot_2).image(R.drawable.dot_normal);
				aq.id(R.id.img_dot_3).image(R.drawable.dot_normal);

				switch (position) {
					case 0:
						aq.id(R.id.img_dot_1).image(R.drawable.dot_active);
						break;
					case 1:
						aq.id(R.id.img_dot_2).image(R.drawable.dot_active);
						break;
					case 2:
						aq.id(R.id.img_dot_3).image(R.drawable.dot_active);
						break;
				}

				// For example, swiping to position 2 without showOSM fades the start button in,
				// and moving back to 1 hides it again.
				if (position == 2 && !showOSM) {
					aq.id(R.id.btn_start).visible().animate(android.R.anim.fade_in);
				} else {
					aq.id(R.id.btn_start).invisible();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

		return v;
	}

	public void start() {
		// apply writes the "isPassengerGuideShown" flag asynchronously, then the back dispatcher
		// leaves the guide the same way a back press would.
		getActivity().getSharedPreferences("guide", Context.MODE_PRIVATE).edit()
				.putBoolean("isPassengerGuideShown", true).apply();

		requireActivity().getOnBackPressedDispatcher().onBackPressed();
	}

	public void openSoundsUrl() {

		startActivity(new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("https://notificationsounds.com/")));

	}
}

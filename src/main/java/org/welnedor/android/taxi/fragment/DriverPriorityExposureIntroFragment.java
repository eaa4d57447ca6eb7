/*
 * Introduces the priority exposure function in one of two layouts, chosen by the isEnable
 * argument. The enabled layout shows the driver's avatar and a message that includes the stored
 * donate_sum, with a button to add more. Otherwise the enabled section is hidden and the button
 * asks for a donation. Either way the donate button opens the donate menu through
 * DriverBaseActivity, and a second button opens a help page in a browser.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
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
import org.welnedor.android.taxi.util.LayoutUtil;

public class DriverPriorityExposureIntroFragment extends BaseFragment{
	private static final String TAG = DriverPriorityExposureIntroFragment.class.getSimpleName();
	
	private AQuery aq;
	private boolean isEnable;
	private TaxiApp mTaxiApp;
	private Driver mDriver;
	
	public static DriverPriorityExposureIntroFragment newInstance(boolean isEnable){
		DriverPriorityExposureIntroFragment fragment = new DriverPriorityExposureIntroFragment();
		Bundle args = new Bundle();
		args.putBoolean("isEnable", isEnable);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.function_priority_exposure);
		// Read from the arguments that newInstance sets, so the fragment should be created through
		// newInstance.
		isEnable = getArguments().getBoolean("isEnable");
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/Driver/Setting/DriverPriorityExposureIntroFragment");
		// The driver is read once here and used only for the avatar in the enabled layout.
		mDriver = mTaxiApp.getDriver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.priority_exposure_intro_fragment, container, false);
		aq = new AQuery(view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(isEnable){
			LayoutUtil.setDriverAvatar(aq.id(R.id.avatar_driver).getImageView(), mDriver);
			aq.id(R.id.layout_priority_exposure_enable).visible();
			// donate_sum fills the format argument of the string resource; a missing value shows
			// as 0.
			aq.id(R.id.text_function_priority_exposure_enable_msg)
				.text(R.string.function_priority_exposure_enable_msg, mTaxiApp.getPrefDriver().getInt("donate_sum", 0));
			aq.id(R.id.btn_donate)
				.text(R.string.function_priority_exposure_add_msg)
				.clicked(this, "donate");
		}else{
			aq.id(R.id.layout_priority_exposure_enable).gone();
			aq.id(R.id.btn_donate)
				.text(R.string.function_priority_exposure_donate_msg)
				.clicked(this, "donate");
		}
		// Bound in both layouts; AQuery calls openWeb by name through reflection, so the method
		// must stay public.
		aq.id(R.id.btn_priority_exposure_web).clicked(this, "openWeb");
	}
	
	public void openWeb(){
		// Hands the help page to whatever app handles ACTION_VIEW for a web address.
		startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("https://app.example/faq/wg6uS5sw")));
	}
	
	public void donate(){
		((DriverBaseActivity) getActivity()).startDonateMenuFragment();
	}
}

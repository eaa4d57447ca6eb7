/*
 * Tells the driver that message templates are unavailable and offers a donate button, which asks
 * the hosting DriverBaseActivity to open the donate menu. The template list's feature check opens
 * it. It sets the shared message template title, records a screen view, and wires the button by
 * method name once the view exists.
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

public class DriverMessageTemplateUnavailableFragment extends BaseFragment{
	private static final String TAG = DriverMessageTemplateUnavailableFragment.class.getSimpleName();
	
	public static DriverMessageTemplateUnavailableFragment newInstance(){
		DriverMessageTemplateUnavailableFragment fragment = new DriverMessageTemplateUnavailableFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public DriverMessageTemplateUnavailableFragment() {
	}
	
	private AQuery aq;
	private TaxiApp mTaxiApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.message_template);
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/DriverMessageTemplateUnavailableFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_template_unavailable_fragment, container, false);
		aq = new AQuery(view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// AQuery finds the public method named donate by reflection, so renaming it or making it
		// private breaks the button.
		aq.id(R.id.btn_donate).clicked(this, "donate");
	}
	
	public void donate(){
		((DriverBaseActivity) getActivity()).startDonateMenuFragment();
	}
}

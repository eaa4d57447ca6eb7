/*
 * Shows the first static page of the passenger guide and records a screen view under
 * "/PassengerGuide1" when created.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class PassengerGuide1Fragment extends BaseFragment {

	private TaxiApp mTaxiApp;

	public static PassengerGuide1Fragment newInstance() {
		PassengerGuide1Fragment f = new PassengerGuide1Fragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is cast to TaxiApp, so the app's Application class must be
		// TaxiApp or this cast throws.
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/PassengerGuide1");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_guide_1, container, false);
	}
}

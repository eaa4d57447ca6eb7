/*
 * Shows the third static page of the passenger guide and records a screen view under
 * "/PassengerGuide3" when created.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;

public class PassengerGuide3Fragment extends BaseFragment {

	private TaxiApp mTaxiApp;

	public static PassengerGuide3Fragment newInstance() {
		PassengerGuide3Fragment f = new PassengerGuide3Fragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is cast to TaxiApp, so the app's Application class must be
		// TaxiApp or this cast throws.
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/PassengerGuide3");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_guide_3, container, false);
	}
}

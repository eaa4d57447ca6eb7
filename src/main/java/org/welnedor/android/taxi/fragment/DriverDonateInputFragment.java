/*
 * Collects a subscription amount from a text field and, on submit, checks the driver's wallet to
 * choose the next screen. The flow matches the preset donation screen, except that the bundle also
 * marks the payment as a subscription. An amount that is empty, zero or not a valid int shows a
 * toast instead of a request. A valid amount starts a wallet fetch under a transmitting dialog.
 * The result leads to the payment check screen when a stored card exists, or to card setup
 * otherwise.
 */
package org.welnedor.android.taxi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.util.ArrayApiCallbackV4;

public class DriverDonateInputFragment extends BaseFragment {
	
	private final static String TAG = DriverDonateInputFragment.class.getSimpleName();
	
	private AQuery aq;
	
	private TaxiApp mTaxiApp;
	private Driver mDriver;
	
	public static DriverDonateInputFragment newInstance() {
		DriverDonateInputFragment fragment = new DriverDonateInputFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.donate_edit_title);
		
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		
		mTaxiApp.trackCommonScreenName("/Driver/Setting/DonateInput");

		mDriver = mTaxiApp.getDriver();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(
					R.layout.donate_subscription_input_fragment, 
					container, 
					false);

		aq = new AQuery(view);
		
		return view;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The submit button is bound here by reflection to the public submit method; aq already
		// exists because onCreateView has run.
		aq.id(R.id.btn_submit).clicked(this, "submit");
	}
	
	public void submit() {

    	// Reads the raw text of the edit_money field through AQuery.
    	String edit_money = aq.id(R.id.edit_money).getText().toString();
    	
    	try {
    		
    		// Examples: "" or "0" trigger the toast, "abc" or "99999999999" throw
    		// NumberFormatException and also trigger it, and "300" continues with 300.
    		if(edit_money.isEmpty() || Integer.valueOf(edit_money) == 0) {
    			
    			Toast.makeText(getActivity(), getString(R.string.donate_edit_title), Toast.LENGTH_LONG).show();
    			
    		} else {
    			
    			chkWalletStatus(Integer.valueOf(edit_money));
    			
    		}
    		
    	} catch (NumberFormatException e) {
    		// Not a valid int amount
    		Toast.makeText(getActivity(), getString(R.string.donate_edit_title), Toast.LENGTH_LONG).show();
    	}

	}
	
	/**
	 * The amount is final so the anonymous callback can put it into the bundle after the response
	 * arrives.
	 */
	private void chkWalletStatus(final int amount) {
		
		showTransmittingDialog();
		
		String api = MessageFormat.format("https://taxi.example/api/v4/driver/{0}/wallet", 
				mTaxiApp.getDriverId());
		
		aq.ajax(api, 
				JSONArray.class,
				new ArrayApiCallbackV4(getActivity()) {
					
					@Override
					public void onSuccess(String url, JSONArray json,
							AjaxStatus status) {

						
						Log.d(TAG, "json:" + json);
						
						Bundle bundle = new Bundle();
						bundle.putInt("amount", amount);
						// Both payment screens receive isSubscription set to true, which
						// distinguishes this flow from one-off donations that omit the flag.
						bundle.putBoolean("isSubscription", true);
						
						// With at least one wallet entry, the first one goes under "data" to the
						// payment check. Otherwise card setup receives only the amount and the
						// subscription flag.
						if(json.length() > 0) {

							bundle.putString("data", json.optJSONObject(0).toString());

							((DriverActivity)getActivity()).startPaymentCheckFragment(bundle);
							
						} else {
	
							((DriverActivity)getActivity()).startPaymentBundleFragment(bundle);
							
						}
						
					}
					
					@Override
					public void onFinish() {
						// Closes the transmitting dialog opened at the start of chkWalletStatus.
						dismissTransmittingDialog();
					}
			
		});
				
	}

}

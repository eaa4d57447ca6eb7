/*
 * Offers a donation with preset amounts of 1000, 500 and 300, or a custom amount typed into a
 * dialog. Every path ends in chkWalletStatus. That method fetches the driver's wallet and decides
 * the next screen: if an entry exists, the payment check screen receives the amount and the first
 * entry. Otherwise the card setup screen receives just the amount. A transmitting dialog covers
 * the fetch.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.util.ArrayApiCallbackV4;

public class DonateListFragment extends BaseFragment {
	
	protected static final String TAG = DonateListFragment.class.getSimpleName();
	
	private TaxiApp mTaxiApp;
	
	private AQuery aq;
	
	public static DonateListFragment newInstance() {
		DonateListFragment fragment = new DonateListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.donate_list_title);
		
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		
		mTaxiApp.trackCommonScreenName("/DonateList");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.donate_list_fragment, container, false);

		aq = new AQuery(view);

		
		// The preset buttons map to fixed amounts. As with all AQuery clicked bindings, the target
		// methods are found by name through reflection and must stay public.
		aq.id(R.id.donate_1000).clicked(this, "donate1000");
		aq.id(R.id.donate_500).clicked(this, "donate500");
		aq.id(R.id.donate_300).clicked(this, "donate300");
		aq.id(R.id.donate_custom).clicked(this, "donateCustom");
		
		return view;
	}
	
	public void donate1000() {
		
		chkWalletStatus(1000);
		
	}
	
	public void donate500() {
		
		chkWalletStatus(500);
		
	}
	
	public void donate300() {
		
		chkWalletStatus(300);
		
	}
	
	public void donateCustom() {
		
		showDonateEditDialog();
		
	}
	
	public void showDonateEditDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    	alert.setTitle(R.string.donate_edit_title);

    	// The EditText is built in code and captured as final, so the OK listener can read it
    	// after the dialog closes.
    	final EditText input = new EditText(getActivity());
    	input.setHint(R.string.donate_edit_hint);
    	// TYPE_CLASS_NUMBER without the signed flag gives a digits-only keyboard, so negative
    	// amounts are not typed in normally.
    	input.setInputType(InputType.TYPE_CLASS_NUMBER);        
    	alert.setView(input);

    	alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {  
                
            	String edit_money = input.getText().toString();
            	
            	try {
            		
            		// Empty text, or a value that parses to zero such as "0" or "00", shows a
            		// toast instead of continuing. "250" goes on as 250.
            		if(edit_money.isEmpty() || Integer.valueOf(edit_money) == 0) {
            			
            			Toast.makeText(getActivity(), getString(R.string.donate_edit_title), Toast.LENGTH_LONG).show();
            			
            		} else {
            			
            			chkWalletStatus(Integer.valueOf(edit_money));
            			
            		}
            		
            	} catch (NumberFormatException e) {
            		// Amount too large for an int
            		Toast.makeText(getActivity(), getString(R.string.donate_edit_title), Toast.LENGTH_LONG).show();
            	}
            	
            }  
    	});  

    	alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
    		public void onClick(DialogInterface dialog, int whichButton) {  
    			// Canceled.  
    			dialog.cancel();  
    		}  
    	});  
    	
    	AlertDialog alertDialog = alert.create();
		alertDialog.show();
		
	}

	
	/**
	 * The amount is final so the anonymous callback can put it into the bundle after the network
	 * response arrives.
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
						// The amount is always passed on, whichever screen follows.
						bundle.putInt("amount", amount);
						
						// A non-empty wallet means a card is already stored, so the flow skips
						// card setup and goes to the payment check. Both branches cast the host to
						// DriverActivity.
						if(json.length() > 0) {

							// Only the first wallet entry is forwarded, serialized as a JSON
							// string under the key "data".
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

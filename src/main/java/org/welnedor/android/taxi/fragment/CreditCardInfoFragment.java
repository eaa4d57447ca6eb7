/*
 * Shows the driver's first stored card from the wallet endpoint, or an empty state when none is
 * stored, and lets the driver remove that card or open the card setup screen. onViewCreated starts
 * getWalletStatus, which fills the card panel and records mWalletId. The delete button opens a
 * confirmation dialog. On OK, deleteCreditCard posts to a URL built from that id and reloads the
 * wallet on success, so the panels reflect whatever the server now holds. A card can only be
 * removed after a fetch has set mWalletId.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

public class CreditCardInfoFragment extends BaseFragment {
	
	protected static final String TAG = CreditCardInfoFragment.class.getSimpleName();
	
	private TaxiApp mTaxiApp;
	
	private AQuery aq;
	/**
	 * Id of the first wallet entry from the last successful fetch. An empty response does not
	 * clear it; deleteCreditCard puts it in the removal URL.
	 */
	private String mWalletId;
	
	public static CreditCardInfoFragment newInstance() {
		CreditCardInfoFragment fragment = new CreditCardInfoFragment();
		return fragment;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.credit_card_info);
		
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		
		mTaxiApp.trackCommonScreenName("/DonateList");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.credit_card_info_fragment, container, false);

		// AQuery is bound to the inflated view, so every later aq.id lookup searches inside this
		// fragment's layout.
		aq = new AQuery(view);
		
		// Both the empty-state view and the card panel start hidden, so neither shows until
		// getWalletStatus decides which one applies.
		aq.id(android.R.id.empty).gone();
		
		aq.id(R.id.layout_credit_card_info).gone();
		
		// AQuery's clicked(handler, name) calls the named method by reflection. showDeleteDialog
		// and settingCreditCard must therefore stay public and keep these exact names.
		aq.id(R.id.btn_delete).clicked(this, "showDeleteDialog");
		
		aq.id(R.id.btn_setting_credit_card).clicked(this, "settingCreditCard");
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The wallet is fetched only once the view exists, because the callback writes straight
		// into views through aq.
		getWalletStatus();
	}
	
	/**
	 * The host activity must be a DriverActivity. An empty bundle is passed, whereas the donation
	 * screens pass an amount.
	 */
	public void settingCreditCard() {
		((DriverActivity)getActivity()).startPaymentBundleFragment(new Bundle());
	}
	
	public void showDeleteDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    	alert.setTitle(R.string.remove_bundle_card_title)
    			.setMessage(R.string.remove_bundle_card_message);
    	
    	
    	// Only the OK button goes on to the server call; the negative button just closes the
    	// dialog.
    	alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {
	        	deleteCreditCard();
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
	
	private void deleteCreditCard() {
				
		showTransmittingDialog();
		
		// MessageFormat puts the driver id into {0} and mWalletId into {1}, so the wallet to
		// remove is identified by the path alone.
		String api = MessageFormat.format("https://taxi.example/api/v4/driver/{0}/wallet/{1}/remove", 
													mTaxiApp.getDriverId(), mWalletId);
		
		// The body is an empty JSON object converted to params; the request carries no data beyond
		// the URL.
		aq.ajax(api, 
				HttpUtil.toParams(new JSONObject()), 
				JSONObject.class, 
				new ApiCallbackV4(getActivity()) {
			
			@Override
			public void onSuccess(String url, JSONObject json,
					AjaxStatus status) {
				
				try {
					
					// toString(2) pretty-prints with an indent of two and can throw JSONException,
					// which is why this block sits in a try.
					Log.d(TAG, json.toString(2));
					// Reloading after removal switches the screen to the empty state when no card
					// remains, or shows the next entry if the server returns one.
					getWalletStatus();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onHttpError(AjaxStatus status) {
				super.onHttpError(status);
			}
			
			@Override
			public void onApiError(JSONObject json) {
				super.onApiError(json);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Closes the transmitting dialog that was opened just before the request was sent.
				dismissTransmittingDialog();
			}
			
		});		
	}

	
	private void getWalletStatus() {
		
		// The progress container stays visible until onFinish hides it.
		aq.id(R.id.progressContainer).visible();

		String api = MessageFormat.format("https://taxi.example/api/v4/driver/{0}/wallet", 
				mTaxiApp.getDriverId());
		
		aq.ajax(api, 
				JSONArray.class,
				new ArrayApiCallbackV4(getActivity()) {
					
					@Override
					public void onSuccess(String url, JSONArray json,
							AjaxStatus status) {

						
						Log.d(TAG, "json:" + json);
						
						// Only element 0 is read; any further wallet entries are ignored.
						if(json.length() > 0) {
							
							JSONObject item = json.optJSONObject(0);
							
							// optString returns an empty string when the key is absent, so
							// getCardType then yields "Other".
							String number = item.optString("ldsply");
							mWalletId = item.optString("id");
							
							aq.id(R.id.text_card_number).text(number);
							aq.id(R.id.text_card_type).text(getCardType(number));
							
							aq.id(R.id.layout_credit_card_info).visible();
							aq.id(android.R.id.empty).gone();
							
						} else {
							
							aq.id(android.R.id.empty).visible();
							aq.id(R.id.layout_credit_card_info).gone();
							
						}
						
					}
					
					@Override
					public void onFinish() {
						aq.id(R.id.progressContainer).gone();
					}
			
		});
		
		
	}
	
	/**
	 * Picks a label from the first digit alone: "4111…" gives "Visa", "5500…" gives "Master card",
	 * and anything else, including an empty string, gives "Other".
	 */
	private String getCardType(String number) {
		
		if(number.startsWith("4"))
			return "Visa";
		else if(number.startsWith("5"))
			return "Master card";
		else
			return "Other";
		
	}

}

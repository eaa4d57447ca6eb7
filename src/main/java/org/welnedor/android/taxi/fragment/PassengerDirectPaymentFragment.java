/*
 * Collects a whole-number amount from the amount field and pays the given driver directly. It
 * sends either a plain direct-pay request or, when a credit card object was passed in, a combined
 * card-authorisation-and-pay request. The pay button calls checkPaymentStatus, which validates the
 * amount and hides the keyboard, then opens a confirm dialog whose OK button checks connectivity
 * and calls authAndPay or pay. Both requests share the amount and pd fields: a non-cancelable
 * progress dialog opens before the AQuery ajax call and is dismissed in onPostLoading. On success
 * the fragment pops the back stack, shows a success dialog and opens the payment history list;
 * failures are mapped to one of several alert dialogs.
 */
package org.welnedor.android.taxi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class PassengerDirectPaymentFragment extends BaseFragment {

	protected static final String TAG = PassengerDirectPaymentFragment.class.getSimpleName();

	private TaxiApp mTaxiApp;
	private AQuery aq;
	/**
	 * Driver record parsed from the arguments; its "id" picks the payment endpoint and its "name"
	 * is shown in the confirm dialog.
	 */
	private JSONObject driver;
	/**
	 * Card data from the two-argument newInstance; authAndPay adds "amount" and "user" to this
	 * same object and sends all of its keys as request parameters.
	 */
	private JSONObject creditCard;
	/**
	 * Set by isDataOK from the amount field, then read by the confirm dialog and both requests, so
	 * it has to be validated before showConfirmDialog runs.
	 */
	private int amount;
	/**
	 * True only when a credit card argument parsed successfully; it chooses authAndPay over pay in
	 * the confirm dialog.
	 */
	private boolean isAuthAndPay = false;
	/**
	 * Progress dialog shared by pay and authAndPay; each request replaces it and that request's
	 * onPostLoading dismisses it.
	 */
	private ProgressDialog pd;

	/**
	 * Stores the driver as a JSON string in the arguments bundle, since Bundle has no JSONObject
	 * type; onCreate parses it back. Without a card argument the fragment uses the plain
	 * direct-pay flow.
	 */
	public static PassengerDirectPaymentFragment newInstance(JSONObject driver) {
		PassengerDirectPaymentFragment f = new PassengerDirectPaymentFragment();

		Bundle args = new Bundle();
		args.putString("driver", driver.toString());
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Adds the card as a second JSON string; its presence in the arguments is what turns on the
	 * auth-and-pay flow.
	 */
	public static PassengerDirectPaymentFragment newInstance(JSONObject driver, JSONObject creditCard) {
		PassengerDirectPaymentFragment f = new PassengerDirectPaymentFragment();

		Bundle args = new Bundle();
		args.putString("driver", driver.toString());
		args.putString("creditCard", creditCard.toString());
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.pay_title);

		// A parse failure is only printed. A bad driver string leaves driver null and skips the
		// card, and a bad card string leaves isAuthAndPay false.
		try {
			driver = new JSONObject(getArguments().getString("driver"));
			if (getArguments().containsKey("creditCard")) {
				creditCard = new JSONObject(getArguments().getString("creditCard"));
				isAuthAndPay = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/Direct_PayInput");
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pay_input_fragment, container, false);

        aq = new AQuery(v);
        
        // AQuery binds the click by method name through reflection, so checkPaymentStatus must
        // stay public and keep that name.
        aq.id(R.id.btn_pay).clicked(this, "checkPaymentStatus");

        return v;
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Asks for the keyboard at once for the amount field.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(aq.id(R.id.edit_pay).getEditText(), InputMethodManager.SHOW_IMPLICIT);
        // 200 ms later on the main thread, sends a synthetic down and then up touch at (0,0) to
        // the amount field, as if the user had tapped it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                // Touch
                aq.id(R.id.edit_pay).getEditText().dispatchTouchEvent(
                		MotionEvent.obtain(
                				SystemClock.uptimeMillis(), 
                				SystemClock.uptimeMillis(), 
                				MotionEvent.ACTION_DOWN, 
                				0, 
                				0, 
                				0
				));
                aq.id(R.id.edit_pay).getEditText().dispatchTouchEvent(
                		MotionEvent.obtain(
                				SystemClock.uptimeMillis(), 
                				SystemClock.uptimeMillis(), 
                				MotionEvent.ACTION_UP, 
                				0, 
                				0, 
                				0
            	));
            }
        }, 200);
	}
	
	private boolean isDataOK() {
		try {
			// Integer.valueOf accepts only a whole number in int range. For example "150" gives
			// 150, while "", "12.5" or a value past int range throw and fall back to 0.
			amount = Integer.valueOf(aq.id(R.id.edit_pay).getText().toString());
		} catch (NumberFormatException e) {
			// Empty or invalid input counts as no amount
			amount = 0;
		}
		
		// Only zero is rejected here, whether typed or produced by a failed parse; the toast tells
		// the user and the caller stops before any dialog.
		if (amount == 0) {
			Toast.makeText(getActivity(), R.string.pay_empty_warning_msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
		
	}
	
	// Validate the amount and ask the user to confirm the payment
	public void checkPaymentStatus() {
		
		// isDataOK must run first because it sets amount, which the confirm dialog and the
		// requests read.
		if (!isDataOK()) {
			return;
		}

		hiddenKeyboard();

		showConfirmDialog();
	}

	public void showConfirmDialog() {

		// Custom dialog sized from dimension resources; it shows the amount and the driver's name
		// so the user can check them before anything is sent.
		final Dialog dialog = new Dialog(getActivity(), R.style.MessageDialog);
		dialog.setContentView(R.layout.dialog_paid_check);

		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
		
		dialog.getWindow().setLayout(width, height);

		((TextView) dialog.findViewById(R.id.text_paid)).setText(String.valueOf(amount));
		((TextView) dialog.findViewById(R.id.text_driver_info)).setText(driver.optString("name"));

		((TextView) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Connectivity is checked only when the user confirms; when offline, no request is
				// made and the network error dialog appears instead.
				if (mTaxiApp.isNetworkAvailable()) {
					if (isAuthAndPay) {
						authAndPay();
					} else {
						pay();
					}
				} else {
					showNetworkErrorDialog();
				}
				
				// The confirm dialog closes in every case, so a retry starts again from the pay
				// button.
				dialog.dismiss();
			}
		});

		((TextView) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	private void authAndPay() {
		try {
			// The progress dialog cannot be cancelled, which keeps the user on this screen until
			// onPostLoading dismisses it.
			pd = ProgressDialog.show(getActivity(), "", 
					getString(R.string.dialog_pay_progress_message));
			pd.setCancelable(false);
			
			// amount and user are written into the card object itself, so they are posted together
			// with its card fields as parameters.
			creditCard.put("amount", amount)
					  .put("user", mTaxiApp.getUserId_2());
			Log.d(TAG, "authAndPay amount:" + amount);
			
			String url = API.userCreditCardAuthAndDirectPay(driver.optString("id"));
			aq.ajax(url, HttpUtil.toParams(creditCard), JSONObject.class, new ApiCallbackV4(getActivity()) {

				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(PassengerDirectPaymentFragment.TAG, json.toString(2));
						
						// Pops two back-stack entries, one more than pay does, then marks
						// passenger payment as enabled in the app before showing the success
						// dialog and the payment history list.
						requireActivity().getSupportFragmentManager().popBackStack();
						requireActivity().getSupportFragmentManager().popBackStack();
						mTaxiApp.setPassengerPaymentEnable(true);
						showPaySuccessDialog();
						((PassengerActivity) PassengerDirectPaymentFragment.this.getActivity()).startPaymentHistoryListFragment();

					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
				
				@Override
				public void onHttpError(AjaxStatus status) {
					// A -101 code opens the non-cancelable dialog that leads to payment history.
					// Other codes show the generic bundle error text, passed with the status
					// through HttpUtil.getSpgatewayErrorMessage.
					if (status.getCode() == -101) {
						showNetworkErrorAndCheckPayHistoryDialog();
					} else {
						String errorMsg = getString(R.string.dialog_bundle_error_msg);
						errorMsg = HttpUtil.getSpgatewayErrorMessage(errorMsg, status);
						showErrorDialog(errorMsg);
					}
				}
				
				@Override
				public void onApiError(JSONObject json) {
					super.onApiError(json);
					
				}
				
				@Override
				public void onPostLoading() {
					super.onPostLoading();
					// Dismisses the progress dialog opened at the start of this request.
					pd.dismiss();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a titled alert whose only button, labelled retry, just dismisses it; any retry starts
	 * again from the pay button.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.dialog_bundle_error_title)
    		   .setMessage(msg)
    		   .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    	
    	AlertDialog dialog = builder.create();
        dialog.show();
	}

	public void pay() {
		pd = ProgressDialog.show(getActivity(), "", 
						getString(R.string.dialog_pay_progress_message));
		pd.setCancelable(false);

		try {
			// The plain payment sends only the amount and the user id, with no card data.
			JSONObject params = new JSONObject();
			params.put("amount", amount)
				  .put("user", mTaxiApp.getUserId_2());

			String url = API.userDirectPay(driver.optString("id"));

			aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(PassengerDirectPaymentFragment.TAG, json.toString(2));
						
						// Pops one back-stack entry, then shows the success dialog and opens the
						// payment history list.
						requireActivity().getSupportFragmentManager().popBackStack();
						showPaySuccessDialog();
						((PassengerActivity) PassengerDirectPaymentFragment.this.getActivity()).startPaymentHistoryListFragment();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onHttpError(AjaxStatus status) {
					if (status.getCode() == -101) {
						showNetworkErrorAndCheckPayHistoryDialog();
					} else {
						// For codes other than -101, a status that HttpUtil marks as needing 3D
						// verification opens the 3D web fragment on the link it extracts. Only the
						// remaining failures get the pay-fail text via
						// HttpUtil.getSpgatewayErrorMessage.
						if (HttpUtil.required3D(status)) {
							String redirectUrl = HttpUtil.get3DLink(status);
							((PassengerActivity) PassengerDirectPaymentFragment.this.getActivity()).startPassengerCreditCard3DWebFragment(redirectUrl, true);
						} else {
							String errorMsg = getString(R.string.dialog_pay_fail_message);
							errorMsg = HttpUtil.getSpgatewayErrorMessage(errorMsg, status);
							showErrorDialog(errorMsg);
						}
					}
				}

				@Override
				public void onApiError(JSONObject json) {
					super.onApiError(json);
					// Unlike authAndPay, an API-level error here also shows the fixed pay-fail
					// dialog after the base handling.
					showPayFailDialog();
				}
				
				@Override
				public void onPostLoading() {
					super.onPostLoading();
					pd.dismiss();
				}
			}.method(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showPaySuccessDialog() {
		// Success notice sized from dimension resources; its OK button only dismisses it.
		final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
		dialog.setContentView(R.layout.dialog_pay_success);
		
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_donate_success_width);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_small);
		
		dialog.getWindow().setLayout(width, height);
		
		((TextView) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Fixed-text failure alert, used by the API-error path in pay.
	 */
	private void showPayFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_pay_fail_title)
        	   .setMessage(R.string.dialog_pay_fail_message)
               .setPositiveButton(R.string.confirm, 
            		   new DialogInterface.OnClickListener() {
	            	   @Override
	            	   public void onClick(DialogInterface dialog, int id) {
	            		   dialog.dismiss();
	            	   }
               });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	private void showNetworkErrorAndCheckPayHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cannot be cancelled by back or by an outside touch, so the only way out is the button,
        // which opens the payment history list through the host cast to MainActivity.
        builder.setTitle(R.string.pay_error_network_dialog_title)
               .setMessage(R.string.pay_error_network_dialog_message)
               .setCancelable(false)
               .setPositiveButton(R.string.pay_error_dialog_check_pay_record, 
            		   new DialogInterface.OnClickListener() {
	            	   @Override
	            	   public void onClick(DialogInterface dialog, int id) {
	            		   ((MainActivity) getActivity()).startPaymentHistoryListFragment();
	            		   dialog.dismiss();
	            	   }
               });

        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Shown when the device is offline at confirm time; its retry button only closes it.
	 */
	private void showNetworkErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pay_error_dialog_title)
               .setMessage(R.string.pay_error_dialog_message)
               .setPositiveButton(R.string.retry, 
            		   new DialogInterface.OnClickListener() {
	            	   @Override
	            	   public void onClick(DialogInterface dialog, int id) {
	            		   dialog.dismiss();
	            	   }
               });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
}

/*
 * Takes a fare amount from the passenger and pays it through Google Pay for the task passed in the
 * arguments. After the amount is validated and confirmed, getDriverStoreId fetches the driver's
 * merchant id. createPaymentDataRequest then builds a Google Pay request around that id, and
 * AutoResolveHelper launches the payment sheet under request code 991. The sheet's result arrives
 * in onActivityResult, which hands the token to pay() to post together with the amount. The amount
 * and merchant id fields carry state between these asynchronous steps, so each must be set before
 * the step that reads it.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class PassengerPaymentGooglePayFragment extends BaseFragment {

	protected static final String TAG = PassengerPaymentGooglePayFragment.class.getSimpleName();

	/**
	 * Set by isDataOK and read three more times: by the confirm dialog, as the Google Pay total
	 * price, and by pay() once the token returns.
	 */
	private int amount;

	private JSONObject task;

	private AQuery aq;
	private ProgressDialog pd;
	/**
	 * Created for the production Google Pay environment in onCreate. It loads the payment data for
	 * every request built in this fragment.
	 */
	private PaymentsClient mPaymentsClient;
	private TaxiApp mTaxiApp;
	/**
	 * Filled from the driver's store info response and read by createPaymentDataRequest, so the
	 * store lookup must finish before the request is built.
	 */
	private String mGatewayMerchantId;

	public static PassengerPaymentGooglePayFragment newInstance(JSONObject task) {
		PassengerPaymentGooglePayFragment ppf = new PassengerPaymentGooglePayFragment();
		Bundle args = new Bundle();
		args.putString("task", task.toString());
		ppf.setArguments(args);
		return ppf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.pay_title);

		mPaymentsClient =
			Wallet.getPaymentsClient(getActivity(),
				new Wallet.WalletOptions.Builder()
					.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
					.build());

		try {
			task = new JSONObject(getArguments().getString("task"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/PassengerPaymentGooglePayFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay_input_google_fragment, container, false);
		aq = new AQuery(view);
		// AQuery calls the public method with this exact name through reflection, so a rename
		// breaks the button silently.
		aq.id(R.id.btn_pay).clicked(this, "checkPaymentStatus");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(aq.id(R.id.edit_pay).getEditText(), InputMethodManager.SHOW_IMPLICIT);
		// hack for keyboard show
		Handler h = new Handler();
		// After 200 ms, a synthetic ACTION_DOWN and ACTION_UP pair at point 0,0 is sent to the
		// amount field to imitate a tap, backing up the showSoftInput call above.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				aq.id(R.id.edit_pay).getEditText().dispatchTouchEvent(
					MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				aq.id(R.id.edit_pay).getEditText().dispatchTouchEvent(
					MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult, " + requestCode);
		// 991 is the same request code passed to AutoResolveHelper.resolveTask; any other code
		// falls through untouched.
		switch (requestCode) {
			case 991:
				// A cancelled sheet matches neither case, so nothing happens and the form stays as
				// it was.
				switch (resultCode) {
					case Activity.RESULT_OK:
						// On success, the gateway token is read from the payment method token and
						// charged through pay(), which uses the amount stored earlier.
						PaymentData paymentData = PaymentData.getFromIntent(data);
						String token = paymentData.getPaymentMethodToken().getToken();
						pay(token);
						break;

					case AutoResolveHelper.RESULT_ERROR:
						AutoResolveHelper.getStatusFromIntent(data);
						break;
				}
				break;
		}

	}

	/**
	 * Accepts only a whole integer other than zero: "300" gives 300, while "", "abc" or "3.5" fail
	 * to parse, become 0, show the warning toast and return false.
	 */
	private boolean isDataOK() {
		String amountStr = aq.id(R.id.edit_pay).getText().toString();
		try {
			amount = Integer.valueOf(amountStr);
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount == 0) {
			Toast.makeText(getActivity(), R.string.pay_empty_warning_msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Validation comes first because it sets amount, which the confirm dialog shows and the later
	 * request reuses.
	 */
	public void checkPaymentStatus() {
		if (!isDataOK())
			return;

		hiddenKeyboard();
		showConfirmDialog();
	}

	public void showConfirmDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.MessageDialog);
		dialog.setContentView(R.layout.dialog_paid_check);

		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
		dialog.getWindow().setLayout(width, height);

		((TextView) dialog.findViewById(R.id.text_paid)).setText(String.valueOf(amount));
		JSONObject driver = task.optJSONObject("driver");
		((TextView) dialog.findViewById(R.id.text_driver_info)).setText(driver.optString("name"));

		((TextView) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closes the dialog, then starts the store lookup. No network check is made before
				// this request.
				dialog.dismiss();
				getDriverStoreId();
			}
		});
		((TextView) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void getDriverStoreId() {
		// The transmitting dialog covers only the store lookup; onPostLoading closes it once the
		// lookup has run.
		showTransmittingDialog();
		String url = API.driverStoreInfo(task.optJSONObject("driver").optString("id"));
		aq.ajax(url,
			JSONObject.class,
			new ApiCallbackV4(getActivity()) {

				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					// Stored in the field because createPaymentDataRequest reads it from there
					// rather than taking it as an argument.
					mGatewayMerchantId = json.optString("merchant_id");
					PaymentDataRequest request = createPaymentDataRequest();
					if (request != null) {
						// The sheet is resolved against the host activity. Its outcome comes back
						// under request code 991 to onActivityResult, not to this callback.
						AutoResolveHelper.resolveTask(
							mPaymentsClient.loadPaymentData(request),
							// AppCompatActivity's start activity call
							getActivity(),
							// Request code
							991);
					}
				}

				@Override
				public void onPostLoading() {
					dismissTransmittingDialog();
				}
			});
	}

	private void showErrorDialog(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_bundle_error_title);
		builder.setMessage(errorMessage)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}

	/**
	 * Builds a final-price request: an amount of 150 becomes total price "150" in TWD. Card and
	 * tokenized card payments on JCB, Visa or Mastercard are allowed, and the token is issued for
	 * the named payment gateway using the driver's merchant id.
	 */
	private PaymentDataRequest createPaymentDataRequest() {
		PaymentDataRequest.Builder request =
			PaymentDataRequest.newBuilder()
				.setTransactionInfo(TransactionInfo.newBuilder()
					.setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
					.setTotalPrice(String.valueOf(amount))
					.setCurrencyCode("TWD")
					.build())
				.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
				.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
				.setCardRequirements(
					CardRequirements.newBuilder()
						.addAllowedCardNetworks(
							Arrays.asList(WalletConstants.CARD_NETWORK_JCB,
								WalletConstants.CARD_NETWORK_VISA,
								WalletConstants.CARD_NETWORK_MASTERCARD))
						.build());

		PaymentMethodTokenizationParameters params =
			PaymentMethodTokenizationParameters.newBuilder()
				.setPaymentMethodTokenizationType(
					WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
				.addParameter("gateway", "stpath")
				.addParameter("gatewayMerchantId", mGatewayMerchantId)
				.build();

		request.setPaymentMethodTokenizationParameters(params);
		return request.build();
	}

	/**
	 * Posts the Google Pay token and the amount to the task's Google Pay URL. The progress dialog
	 * cannot be cancelled and is closed only in onPostLoading.
	 */
	private void pay(String token) {
		pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
		pd.setCancelable(false);
		try {
			JSONObject params = new JSONObject();
			params.put("token", token).put("amount", amount);
			String url = API.userGooglePay(task.optString("id"));
			aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));
						// Pops one back stack entry and then shows the success dialog.
						requireActivity().getSupportFragmentManager().popBackStack();
						showPaySuccessDialog();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHttpError(AjaxStatus status) {
					// HTTP errors show the message HttpUtil builds from the pay-fail text and the
					// status. Its retry button only closes the dialog.
					String errorMessage = getString(R.string.dialog_pay_fail_message);
					showErrorDialog(HttpUtil.getSpgatewayErrorMessage(errorMessage, status));
				}

				@Override
				public void onApiError(JSONObject json) {
					// API-level errors run the base handling before the fixed payment-failed
					// dialog appears.
					super.onApiError(json);
					showPayFailDialog();
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					pd.dismiss();
				}
			}.method(AQuery.METHOD_POST));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showPaySuccessDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
		dialog.setContentView(R.layout.dialog_pay_success);

		int width = getResources().getDimensionPixelSize(R.dimen.dialog_donate_success_width);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_small);
		dialog.getWindow().setLayout(width, height);

		((TextView) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Its title and message both come from the pay-fail strings, and the confirm button only
	 * closes it.
	 */
	private void showPayFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_pay_fail_title)
			.setMessage(R.string.dialog_pay_fail_message)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}

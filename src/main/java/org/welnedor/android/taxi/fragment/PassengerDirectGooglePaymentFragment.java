/*
 * Pays a driver directly with Google Pay, with no task involved. The pay button runs
 * checkPaymentStatus, which checks the amount and asks for confirmation. Confirming fetches the
 * driver's store merchant id, then opens the Google Pay sheet with a request built around that id.
 * The sheet's result is routed by the activity back into onActivityResult, and pay posts the
 * returned token with the amount. amount and mGatewayMerchantId are shared across these steps and
 * saved in the instance state, because the sheet runs in another activity and this fragment may be
 * recreated before the result arrives.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

/**
 * Pays a driver directly (no task) with Google Pay. The passenger enters an amount and confirms;
 * the driver's store merchant id is fetched, the Google Pay sheet returns a gateway token, and
 * token and amount are posted to the driver's pay_google endpoint. MainActivity hands the sheet's
 * result (request code 992) to this screen, found by its tag "direct_google_payment".
 */
public class PassengerDirectGooglePaymentFragment extends BaseFragment {

	protected static final String TAG = PassengerDirectGooglePaymentFragment.class.getSimpleName();

	private JSONObject driver;
	/**
	 * Set by isDataOK; read later by the confirm dialog, the payment request and pay.
	 */
	private int amount;
	/**
	 * Comes from the driver's store info and must be set before createPaymentDataRequest runs.
	 */
	private String mGatewayMerchantId;

	private AQuery aq;
	private ProgressDialog pd;
	private PaymentsClient mPaymentsClient;
	private TaxiApp mTaxiApp;

	/** @param driver the driver to pay, as DriverFragment holds it (id, name) */
	public static PassengerDirectGooglePaymentFragment newInstance(JSONObject driver) {
		PassengerDirectGooglePaymentFragment f = new PassengerDirectGooglePaymentFragment();
		Bundle args = new Bundle();
		args.putString("driver", driver.toString());
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pay_title);
		// Production environment: the sheet works with real cards.
		mPaymentsClient = Wallet.getPaymentsClient(getActivity(),
				new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build());
		try {
			driver = new JSONObject(getArguments().getString("driver"));
		} catch (JSONException e) {
			// Missing or broken driver data leaves an empty object, so id and name read as empty
			// strings.
			driver = new JSONObject();
		}
		// Restores what the flow had reached before recreation, so a late sheet result can still
		// be paid.
		if (savedInstanceState != null) {
			amount = savedInstanceState.getInt("amount");
			mGatewayMerchantId = savedInstanceState.getString("merchantId");
		}
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/Direct_GooglePayInput");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay_input_google_fragment, container, false);
		aq = new AQuery(view);
		// Bound by name: checkPaymentStatus must stay public.
		aq.id(R.id.btn_pay).clicked(this, "checkPaymentStatus");
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("amount", amount);
		outState.putString("merchantId", mGatewayMerchantId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult, " + requestCode);
		// The same request code is given to resolveTask, so any other result is not for this
		// screen.
		if (requestCode != MainActivity.LOAD_DIRECT_PAYMENT_DATA_REQUEST_CODE) return;
		if (resultCode == Activity.RESULT_OK) {
			// The payment method token holds the gateway token that the server charges.
			PaymentData paymentData = PaymentData.getFromIntent(data);
			pay(paymentData.getPaymentMethodToken().getToken());
		} else if (resultCode == AutoResolveHelper.RESULT_ERROR) {
			Log.d(TAG, "Google Pay error: " + AutoResolveHelper.getStatusFromIntent(data));
			showErrorDialog(getString(R.string.dialog_pay_fail_message));
		}
		// A cancelled sheet leaves the amount on screen for another try.
	}

	/**
	 * Parses the field into amount. " 150 " gives 150. Blank text, letters or a number beyond int
	 * range give 0, and like negatives it is refused with a toast. It always overwrites amount,
	 * even when it returns false.
	 */
	private boolean isDataOK() {
		try {
			amount = Integer.parseInt(aq.id(R.id.edit_pay).getText().toString().trim());
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0) {
			Toast.makeText(getActivity(), R.string.pay_empty_warning_msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void checkPaymentStatus() {
		if (!isDataOK()) return;
		hiddenKeyboard();
		showConfirmDialog();
	}

	private void showConfirmDialog() {
		// Shows the amount and the driver's name so the passenger confirms both before any
		// request.
		final Dialog dialog = new Dialog(getActivity(), R.style.MessageDialog);
		dialog.setContentView(R.layout.dialog_paid_check);
		dialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_width_medium),
				getResources().getDimensionPixelSize(R.dimen.dialog_height_medium));
		((TextView) dialog.findViewById(R.id.text_paid)).setText(String.valueOf(amount));
		((TextView) dialog.findViewById(R.id.text_driver_info)).setText(driver.optString("name"));
		dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
			dialog.dismiss();
			// Offline: the store lookup is not attempted, and the failure dialog shows at once.
			if (mTaxiApp.isNetworkAvailable()) {
				getDriverStoreId();
			} else {
				showErrorDialog(getString(R.string.dialog_pay_fail_message));
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	/** The driver's store gives the merchant id the Google Pay request needs. */
	private void getDriverStoreId() {
		// The transmitting dialog stays up until the store request ends.
		showTransmittingDialog();
		aq.ajax(API.driverStoreInfo(driver.optString("id")), JSONObject.class, new ApiCallbackV4(getActivity()) {
			@Override
			public void onSuccess(String url, JSONObject json, AjaxStatus status) {
				mGatewayMerchantId = json.optString("merchant_id");
				// resolveTask is given the activity, so the sheet's result reaches the activity
				// first, which forwards it here by this fragment's tag.
				AutoResolveHelper.resolveTask(mPaymentsClient.loadPaymentData(createPaymentDataRequest()),
						getActivity(), MainActivity.LOAD_DIRECT_PAYMENT_DATA_REQUEST_CODE);
			}

			@Override
			public void onPostLoading() {
				dismissTransmittingDialog();
			}
		});
	}

	private PaymentDataRequest createPaymentDataRequest() {
		// Builds a final total of amount whole units in TWD, for example 150 becoming "150". It
		// allows cards and tokenized cards on JCB, Visa and Mastercard. Tokens are made for the
		// "stpath" gateway under the fetched merchant id.
		return PaymentDataRequest.newBuilder()
				.setTransactionInfo(TransactionInfo.newBuilder()
						.setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
						.setTotalPrice(String.valueOf(amount))
						.setCurrencyCode("TWD")
						.build())
				.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
				.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
				.setCardRequirements(CardRequirements.newBuilder()
						.addAllowedCardNetworks(Arrays.asList(WalletConstants.CARD_NETWORK_JCB,
								WalletConstants.CARD_NETWORK_VISA, WalletConstants.CARD_NETWORK_MASTERCARD))
						.build())
				.setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
						.setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
						.addParameter("gateway", "stpath")
						.addParameter("gatewayMerchantId", mGatewayMerchantId)
						.build())
				.build();
	}

	private void pay(String token) {
		// Not cancelable, so the passenger cannot leave while the charge request runs.
		pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
		pd.setCancelable(false);
		try {
			// Body: the Google Pay token, the amount and the signed-in passenger's user id.
			JSONObject params = new JSONObject()
					.put("token", token)
					.put("amount", amount)
					.put("user", mTaxiApp.getUserId_2());
			aq.ajax(API.userDirectGooglePay(driver.optString("id")), HttpUtil.toParams(params), JSONObject.class,
					new ApiCallbackV4(getActivity()) {
						@Override
						public void onSuccess(String url, JSONObject json, AjaxStatus status) {
							Log.d(TAG, "paid: " + json);
							// Leaves the input screen first, then shows success and opens the
							// payment history.
							requireActivity().getSupportFragmentManager().popBackStack();
							showPaySuccessDialog();
							((PassengerActivity) PassengerDirectGooglePaymentFragment.this.getActivity()).startPaymentHistoryListFragment();
						}

						@Override
						public void onHttpError(AjaxStatus status) {
							if (status.getCode() == -101) {
								// The charge may have gone through: the history tells.
								showErrorDialog(getString(R.string.dialog_pay_fail_message));
								((PassengerActivity) PassengerDirectGooglePaymentFragment.this.getActivity()).startPaymentHistoryListFragment();
							} else {
								// The message comes from HttpUtil, which uses the generic failure
								// text as its fallback.
								showErrorDialog(HttpUtil.getSpgatewayErrorMessage(getString(R.string.dialog_pay_fail_message), status));
							}
						}

						@Override
						public void onApiError(JSONObject json) {
							super.onApiError(json);
							showErrorDialog(getString(R.string.dialog_pay_fail_message));
						}

						@Override
						public void onPostLoading() {
							super.onPostLoading();
							// Closes the progress dialog opened at the start of pay.
							pd.dismiss();
						}
					}.method(AQuery.METHOD_POST));
		} catch (JSONException e) {
			// The body could not be built, so no request was sent and only the progress dialog is
			// closed.
			pd.dismiss();
			Log.d(TAG, "pay: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Shared failure dialog for network, sheet, server and API errors.
	 */
	private void showErrorDialog(String message) {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_pay_fail_title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm, (dialog, which) -> dialog.dismiss())
				.create().show();
	}

	/**
	 * Success notice shown after a successful charge, as the screen moves on to the history.
	 */
	private void showPaySuccessDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
		dialog.setContentView(R.layout.dialog_pay_success);
		dialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_donate_success_width),
				getResources().getDimensionPixelSize(R.dimen.dialog_height_small));
		dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}
}

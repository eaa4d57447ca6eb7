/*
 * Collects a fare amount typed by the passenger, confirms it in a dialog with the driver's name,
 * and submits it to the server for the task passed in. The task JSON, and optionally a credit card
 * JSON, travel as strings in the fragment arguments and are parsed in onCreate. If a card is
 * present, the submit path switches from pay() to authAndPay(). The pay button calls
 * checkPaymentStatus, which stores the validated value in the shared amount field that the confirm
 * dialog and both requests then read. Each request shows a non-cancelable progress dialog that its
 * onPostLoading callback dismisses, and reports outcomes through the dialog helpers below.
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
import android.view.View.OnClickListener;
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

public class PassengerPaymentFragment extends BaseFragment {

	protected static final String TAG = PassengerPaymentFragment.class.getSimpleName();

	/**
	 * Fare entered by the passenger. It is written only by isDataOK, which stores 0 on a parse
	 * failure, and is read afterwards by the confirm dialog and by whichever request runs.
	 */
	private int amount;
	/**
	 * True only when a credit card was passed to newInstance. It makes the confirm button call
	 * authAndPay instead of pay.
	 */
	private boolean isAuthAndPay = false;

	/**
	 * Task being paid for. Its id builds both request URLs, and its nested driver object supplies
	 * the name shown in the confirm dialog.
	 */
	private JSONObject task;
	/**
	 * Card details sent for authorization. The amount is put into this same object right before
	 * sending, so a second attempt overwrites the key rather than adding another.
	 */
	private JSONObject creditCard;

	private AQuery aq;
	private ProgressDialog pd;
	private TaxiApp mTaxiApp;

	public static PassengerPaymentFragment newInstance(JSONObject task) {
		PassengerPaymentFragment ppf = new PassengerPaymentFragment();
		Bundle args = new Bundle();
		args.putString("task", task.toString());
		ppf.setArguments(args);
		return ppf;
	}

	/**
	 * Also stores the card under the creditCard key. onCreate checks for that key to turn on the
	 * authorize-and-pay path.
	 */
	public static PassengerPaymentFragment newInstance(JSONObject task, JSONObject cc) {
		PassengerPaymentFragment ppf = new PassengerPaymentFragment();
		Bundle args = new Bundle();
		args.putString("task", task.toString());
		args.putString("creditCard", cc.toString());
		ppf.setArguments(args);
		return ppf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pay_title);
		try {
			task = new JSONObject(getArguments().getString("task"));
			// The path is chosen by whether the key exists, not by a null test, so a fragment
			// built with the one-argument newInstance always uses pay().
			if (getArguments().containsKey("creditCard")) {
				creditCard = new JSONObject(getArguments().getString("creditCard"));
				isAuthAndPay = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackCommonScreenName("/PayInput");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay_input_fragment, container, false);
		aq = new AQuery(view);
		// AQuery binds the click by method name through reflection, so renaming checkPaymentStatus
		// breaks the button without any compile error.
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
		// 200 ms later, sends a synthetic ACTION_DOWN and then ACTION_UP at point 0,0 to the
		// amount field, as if the user had tapped it. This backs up the showSoftInput request made
		// just above.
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

	/**
	 * Parses the field as a whole integer: "150" gives 150, while an empty field or "12.5" throws
	 * NumberFormatException and becomes 0. Zero, whether typed or from a failed parse, shows the
	 * warning toast and returns false; any other integer passes.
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
	 * Validation must run first because it sets amount, which the confirm dialog displays next.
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
				// Network is checked only at confirm time. If it is down, no request is sent, and
				// the retry dialog merely closes itself, so the passenger has to press pay again.
				if (mTaxiApp.isNetworkAvailable()) {
					if (isAuthAndPay)
						authAndPay();
					else
						pay();
				} else
					showNetworkErrorDialog();
				dialog.dismiss();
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

	private void authAndPay() {
		try {

			// Non-cancelable, so the passenger cannot dismiss the wait while the request is
			// pending. onPostLoading is the only place it is dismissed.
			pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
			pd.setCancelable(false);

			creditCard.put("amount", amount);

			String url = API.userCreditCardAuthAndPay(task.optString("id"));
			// HttpUtil.toParams converts the card JSON, now including amount, into request
			// parameters. Unlike pay(), no method(...) call is chained onto this callback.
			aq.ajax(url, HttpUtil.toParams(creditCard), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));
						// Pops two back stack entries where pay() pops one. It then marks
						// passenger payment as enabled in the app before showing the success
						// dialog.
						requireActivity().getSupportFragmentManager().popBackStack();
						requireActivity().getSupportFragmentManager().popBackStack();
						mTaxiApp.setPassengerPaymentEnable(true);
						showPaySuccessDialog();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHttpError(AjaxStatus status) {
					// A NETWORK_ERROR status opens a non-cancelable dialog whose only button leads
					// to the task's call info. Every other status shows the message HttpUtil
					// builds from the bundle error text and the status.
					if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
						showNetworkErrorAndCheckTaskDialog();
					} else {
						String errorMessage = getString(R.string.dialog_bundle_error_msg);
						showErrorDialog(HttpUtil.getSpgatewayErrorMessage(errorMessage, status));
					}
				}

				@Override
				public void onApiError(JSONObject json) {
					super.onApiError(json);
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					pd.dismiss();
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The retry button only closes the dialog; an actual retry means pressing pay again.
	 */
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
	 * Charges the entered amount with only amount in the body, sent as POST to the task's pay URL.
	 */
	public void pay() {

		pd = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_pay_progress_message));
		pd.setCancelable(false);
		try {
			JSONObject params = new JSONObject();
			params.put("amount", amount);
			String url = API.userPay(task.optString("id"));
			aq.ajax(url, HttpUtil.toParams(params), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));
						requireActivity().getSupportFragmentManager().popBackStack();
						showPaySuccessDialog();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHttpError(AjaxStatus status) {

					// When HttpUtil finds that 3D verification is required, the link it extracts
					// opens in the passenger 3D web fragment with false as the second argument.
					// This requires the host to be a PassengerActivity. Otherwise, the pay-fail
					// text and the status become the error message.
					if (HttpUtil.required3D(status)) {
						String url = HttpUtil.get3DLink(status);
						((PassengerActivity) getActivity()).startPassengerCreditCard3DWebFragment(url, false);
					} else {
						String errorMessage = getString(R.string.dialog_pay_fail_message);
						showErrorDialog(HttpUtil.getSpgatewayErrorMessage(errorMessage, status));
					}
				}

				@Override
				public void onApiError(JSONObject json) {
					super.onApiError(json);
					// API-level errors run the base handling first and then show the fixed
					// payment-failed dialog.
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

	private void showPayFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pay_error_network_dialog_title)
			.setMessage(R.string.dialog_pay_fail_message)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showNetworkErrorAndCheckTaskDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Because setCancelable(false) is set, the check-task button is the only way out. That
		// button casts the host to MainActivity and opens the call info for this task.
		builder.setTitle(R.string.pay_error_network_dialog_title)
			.setMessage(R.string.pay_error_network_dialog_message)
			.setCancelable(false)
			.setPositiveButton(R.string.pay_error_dialog_check_task, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((MainActivity) getActivity()).startCallInfoFragment(task, true);
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showNetworkErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pay_error_dialog_title)
			.setMessage(R.string.pay_error_dialog_message)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void hiddenKeyboard() {
		// Uses the focused view's window token; if no view has focus, nothing is hidden.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}

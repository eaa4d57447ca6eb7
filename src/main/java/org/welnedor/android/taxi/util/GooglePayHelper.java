/*
 * Shows a bottom-sheet payment picker with a taxi-pay row and a Google Pay row, and checks Google
 * Pay readiness asynchronously. The Google Pay row starts hidden behind a progress bar and appears
 * only when the readiness task completes with true; a failed or false check leaves it hidden.
 * Choosing a row dismisses the sheet, then calls the matching OnSelectListener method.
 */
package org.welnedor.android.taxi.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.welnedor.android.taxi.R;

public class GooglePayHelper {
    static final String TAG = GooglePayHelper.class.getSimpleName();

    public static void selectPaymentMethod(final Activity activity, final OnSelectListener onSelectListener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.NoPaddingBottomSheetDialog);
        View view =  activity.getLayoutInflater().inflate(R.layout.dialog_pay_method, null);
        final AQuery aq = new AQuery(view);
        dialog.setContentView(view);
        EdgeToEdgeUtil.applyBottomInsetPadding(view);
        aq.id(R.id.text_taxi_pay).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onSelectListener.onTaxiPay();
            }
        });

        aq.id(R.id.text_google_pay).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onSelectListener.onGooglePay();
            }
        });
        // Hidden until readiness is known, so Google Pay cannot be chosen on a device where the
        // check then fails.
        aq.id(R.id.text_google_pay).gone();
        aq.id(R.id.progressBar).visible();
        isReadyToPay(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                boolean isGooglePayAvailable = false;
                try {
                    isGooglePayAvailable = task.getResult(ApiException.class);
                } catch (ApiException e) {
                    // treated as not available
                }
                Log.d(TAG, "isGooglePayAvailable:" + isGooglePayAvailable);
                aq.id(R.id.progressBar).gone();
                if (isGooglePayAvailable) {
                    aq.id(R.id.text_google_pay).visible();
                } else {
                    aq.id(R.id.text_google_pay).gone();
                }
            }
        });

        // The sheet is shown at once; the completion callback updates its rows later through the
        // same AQuery.
        dialog.show();
    }

    public static void isReadyToPay(Activity activity, OnCompleteListener<Boolean> callback) {

        // Readiness is asked for both plain card and tokenized card payment methods.
        IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                .build();

        // Uses the production Wallet environment, not the test one.
        PaymentsClient paymentsClient =
                Wallet.getPaymentsClient(
                        activity,
                        new Wallet.WalletOptions.Builder()
                                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                .build());
        Task<Boolean> task = paymentsClient.isReadyToPay(request);
        // Binding the listener to the activity removes it when the activity stops, so the callback
        // may never run and the spinner would stay up.
        task.addOnCompleteListener(activity, callback);
    }


    public interface OnSelectListener {
        public abstract void onTaxiPay();

        public abstract void onGooglePay();
    }
}

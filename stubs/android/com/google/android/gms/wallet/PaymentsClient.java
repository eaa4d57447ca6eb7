// Stand-in for Google Pay, a billing service (needs Play services and an account): not ready and unpaid unless a test sets it.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyForTest;
    private static String paymentTokenForTest;

    final Activity activity;
    final int environment;

    PaymentsClient(Activity activity, Wallet.WalletOptions options) {
        this.activity = activity;
        this.environment = options.environment;
    }

    /** For tests only: whether isReadyToPay answers true. */
    public static synchronized void setReadyForTest(boolean ready) { readyForTest = ready; }

    /** For tests only: the next loadPaymentData is paid with this gateway token (null: the sheet is cancelled). */
    public static synchronized void setPaymentForTest(String token) { paymentTokenForTest = token; }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        synchronized (PaymentsClient.class) {
            return Tasks.forResult(readyForTest && !request.allowedPaymentMethods.isEmpty());
        }
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        String problem = request.problem();
        if (problem != null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, problem)));
        String token;
        synchronized (PaymentsClient.class) {
            token = paymentTokenForTest;
            // Each test token pays for one call only; later calls are cancelled until a test sets
            // another.
            paymentTokenForTest = null;
        }
        if (token != null) return Tasks.forResult(new PaymentData(token));
        // With no test token the task ends cancelled at once, and no sheet is shown.
        CancellationTokenSource cancel = new CancellationTokenSource();
        TaskCompletionSource<PaymentData> sheet = new TaskCompletionSource<>(cancel.getToken());
        cancel.cancel();
        return sheet.getTask();
    }
}

// Stand-in for Google Pay's PaymentData (play-services-wallet is not served).
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";
    private final PaymentMethodToken token;

    /**
     * Only a token is held; the public class also has card info.
     */
    PaymentData(String token) { this.token = new PaymentMethodToken(token); }

    /** The payment in a RESULT_OK intent, or null when there is none. */
    public static PaymentData getFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        return token == null ? null : new PaymentData(token);
    }

    public PaymentMethodToken getPaymentMethodToken() { return token; }

    void putInto(Intent data) { data.putExtra(EXTRA_TOKEN, token.getToken()); }
}

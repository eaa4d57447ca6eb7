// Stand-in for Google Pay's PaymentMethodToken (play-services-wallet is not served).
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private final String token;

    PaymentMethodToken(String token) { this.token = token; }

    public String getToken() { return token; }
}

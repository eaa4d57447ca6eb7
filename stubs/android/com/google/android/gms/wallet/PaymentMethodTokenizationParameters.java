// Stand-in for Google Pay's PaymentMethodTokenizationParameters (play-services-wallet is not served).
package com.google.android.gms.wallet;

import android.os.Bundle;

/**
 * Unlike Google Pay's class, this stub has no getters for the tokenization type or the parameters.
 */
public final class PaymentMethodTokenizationParameters {
    int tokenizationType;
    final Bundle parameters = new Bundle();

    private PaymentMethodTokenizationParameters() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final PaymentMethodTokenizationParameters params = new PaymentMethodTokenizationParameters();

        public Builder setPaymentMethodTokenizationType(int type) { params.tokenizationType = type; return this; }
        public Builder addParameter(String name, String value) { params.parameters.putString(name, value); return this; }

        public PaymentMethodTokenizationParameters build() { return params; }
    }
}

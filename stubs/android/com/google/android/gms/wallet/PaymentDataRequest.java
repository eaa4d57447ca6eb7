// Stand-in for Google Pay's PaymentDataRequest (play-services-wallet is not served).
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google Pay's class, this stub has no fromJson and no getters; its contents can be read
 * only through package fields and problem().
 */
public final class PaymentDataRequest {
    TransactionInfo transactionInfo;
    final List<Integer> allowedPaymentMethods = new ArrayList<>();
    CardRequirements cardRequirements;
    PaymentMethodTokenizationParameters tokenization;

    private PaymentDataRequest() {}

    public static Builder newBuilder() { return new Builder(); }

    /** What a payment sheet could not work with, or null. */
    String problem() {
        if (transactionInfo == null || transactionInfo.currencyCode == null) return "transaction info with a currency is required";
        if (transactionInfo.totalPriceStatus == WalletConstants.TOTAL_PRICE_STATUS_FINAL && transactionInfo.totalPrice == null) return "a final price is required";
        if (allowedPaymentMethods.isEmpty()) return "no allowed payment method";
        if (allowedPaymentMethods.contains(WalletConstants.PAYMENT_METHOD_CARD) && (cardRequirements == null || cardRequirements.allowedCardNetworks.isEmpty())) return "card networks are required";
        if (tokenization == null) return "tokenization parameters are required";
        if (tokenization.tokenizationType == WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY && tokenization.parameters.getString("gateway") == null) return "a gateway is required";
        return null;
    }

    public static final class Builder {
        private final PaymentDataRequest request = new PaymentDataRequest();

        public Builder setTransactionInfo(TransactionInfo info) { request.transactionInfo = info; return this; }
        public Builder addAllowedPaymentMethod(int method) { request.allowedPaymentMethods.add(method); return this; }
        public Builder setCardRequirements(CardRequirements requirements) { request.cardRequirements = requirements; return this; }
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters params) { request.tokenization = params; return this; }

        public PaymentDataRequest build() { return request; }
    }
}

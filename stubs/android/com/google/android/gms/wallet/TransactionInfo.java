// Stand-in for Google Pay's TransactionInfo (play-services-wallet is not served).
package com.google.android.gms.wallet;

/**
 * Unlike Google Pay's class, this stub has no getters for the price, its status or the currency.
 */
public final class TransactionInfo {
    int totalPriceStatus;
    String totalPrice, currencyCode;

    private TransactionInfo() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final TransactionInfo info = new TransactionInfo();

        public Builder setTotalPriceStatus(int status) { info.totalPriceStatus = status; return this; }
        public Builder setTotalPrice(String price) { info.totalPrice = price; return this; }
        public Builder setCurrencyCode(String code) { info.currencyCode = code; return this; }

        public TransactionInfo build() { return info; }
    }
}

package com.galnevik.common.billing;

/**
 * Holds the SKU details type of the older billing helper, which callers read as strings.
 */
public class InAppBillingHelper2 {

    /**
     * Price of one product: micros as a decimal string, and the ISO 4217 currency code.
     */
    public static class SkuDetails {
        private final String priceAmountMicros;
        private final String priceCurrencyCode;

        public SkuDetails(String priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}

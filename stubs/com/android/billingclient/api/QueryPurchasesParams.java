// Plain stand-in for Google Play Billing's QueryPurchasesParams (a billing service, not rebuilt): the product type of the owned purchases asked for.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private final String productType;

    public static final class Builder {
        private String productType;

        Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }
}

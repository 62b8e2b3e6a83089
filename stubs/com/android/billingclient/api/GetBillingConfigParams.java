// Plain stand-in for Google Play Billing's GetBillingConfigParams (a billing service, not rebuilt).
package com.android.billingclient.api;

public class GetBillingConfigParams {

    public static final class Builder {
        Builder() {
        }

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }

    private GetBillingConfigParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}

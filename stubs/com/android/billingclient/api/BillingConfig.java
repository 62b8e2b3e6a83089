// Plain stand-in for Google Play Billing's BillingConfig (a billing service, not rebuilt): the country of the Play account.
package com.android.billingclient.api;

public class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}

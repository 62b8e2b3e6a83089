// Plain stand-in for Google Play Billing's BillingConfigResponseListener (a billing service, not rebuilt).
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}

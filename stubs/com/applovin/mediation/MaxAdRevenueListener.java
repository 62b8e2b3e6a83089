// Plain stand-in for AppLovin MAX's MaxAdRevenueListener (the MAX ad service, not rebuilt).
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}

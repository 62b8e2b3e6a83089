package com.caltanix.sdk.advertising;

/**
 * One ad format (reward, interstitial, open) of an ad platform, found by name:
 * com.caltanix.sdk.advertising.max.MaxRewardFunction for the max reward ads.
 */
public interface AdFunction {
    boolean isAdLoaded(String adUnitId);

    void loadAd(String adUnitId);

    void showAd(String adUnitId);
}

// Plain stand-in for AppLovin MAX's MaxRewardedAdListener (the MAX ad service, not rebuilt).
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}

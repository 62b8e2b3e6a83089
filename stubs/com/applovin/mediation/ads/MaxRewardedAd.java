// Plain stand-in for AppLovin MAX's MaxRewardedAd (the MAX ad service, not rebuilt): one per ad unit; see MaxFullscreenAd; after it is displayed it grants the reward a test set (default "reward" x 1).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private static MaxReward reward = new MaxReward("reward", 1);

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public static void setReward(String label, int amount) {
        reward = new MaxReward(label, amount);
    }

    public void setListener(MaxRewardedAdListener listener) {
        setAdListener(listener);
    }

    @Override
    void onShown(MaxAd ad) {
        if (getAdListener() instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) getAdListener()).onUserRewarded(ad, reward);
        }
    }
}

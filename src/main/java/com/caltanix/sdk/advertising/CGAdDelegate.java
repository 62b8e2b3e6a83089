/*
 * Callbacks for an advertising component: whether ads initialised, each placement's lifecycle,
 * rewards, dialog prompts and income notices.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGAdDelegate extends Proguard {
    void onAdInited(CGAdvertising.CGAdvertisingType adType);
    void onAdInitedFail(CGError error);

    /**
     * Each lifecycle callback carries the duty and placement id, so one delegate can tell apart
     * events from several placements.
     */
    void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String placeId);
    void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String placeId, CGError error);
    void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String placeId);
    void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String placeId, CGError error);
    void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String placeId);
    void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String placeId);

    void onRewarded(String rewardName, double rewardAmount,  String placeId);

    void onShouldShowDialog(boolean isAd, CGError error);
    void onShowDialogSuccessful();
    void onShowDialogFail(CGError error);
    /**
     * This is the only callback that returns a value, so an implementation must hand back an
     * AdIncomeData.
     */
    AdIncomeData onAdIncomeNotice(AdIncomeData data);
}

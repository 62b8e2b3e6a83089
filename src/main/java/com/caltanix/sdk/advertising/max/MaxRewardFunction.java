/*
 * Wraps AppLovin MAX rewarded ads behind the AdFunction interface as a lazily created singleton.
 * Every operation fetches the MaxRewardedAd for a unit id and the current Activity through
 * getRewardedAd; loadAd sets the listeners and then loads through a further lookup, so callbacks
 * only fire if MAX hands back the same per-unit object each time. Callers are expected to call
 * loadAd before showAd, and showAd reports a show failure when the ad is not ready. Each MAX
 * callback is logged through CGAdvertising.reportLifeCycleLog and, when a delegate is set on
 * CGMaxHelper, forwarded to it tagged as RewardAd. Paid-revenue events fan out to BI, TGA and, by
 * reflection, Adjust.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

/**
 * Keeps no fields of its own; all per-unit ad state lives in the MAX SDK objects looked up on
 * demand.
 */
public class MaxRewardFunction implements AdFunction {
    private static final String TAG = "MaxRewardFunction";

    /**
     * The nested holder class is initialised on first use, so the instance is created lazily, and
     * JVM class initialisation keeps the creation thread-safe without locking.
     */
    public static MaxRewardFunction getInstance() {
        return MaxRewardFunction.InstanceHolder.instance;
    }

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // Returns false without touching MAX when there is no current Activity or the unit id is
        // null or empty; otherwise the answer is MAX's own isReady for that unit.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null && !TextUtils.isEmpty(adUnitId)) {
            return getRewardedAd(adUnitId, activity).isReady();
        }
        return false;
    }

    @Override
    public void loadAd(final String adUnitId) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();

        // MAX needs an Activity to create the ad object, so loading stops here and the failure
        // goes straight to the log and the delegate, with no listener ever set.
        if (activity == null) {
            CGError error = CGError.MaxLoadingAdFail;
            error.setExtra("activity is null");

            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "loadAd", "ad-loaded-fail",
                    String.format("LoadTag,MaxRewardFunction loadAd fail!adUnitId:%s, error:%s", adUnitId, error.toJsonString()));

            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, error);
            }
            return;
        }

        // amazon
        try {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max : amazon channel MaxRewardedAdLoad start");
            // The ad object is fetched before the Amazon step so the adapter receives the same
            // instance that is loaded at the end of this method.
            MaxRewardedAd rewardedAd = getRewardedAd(adUnitId, activity);

            // The Amazon step runs only when both the Amazon app id and the rewarded-video slot id
            // are non-empty on CGMaxHelper.
            if (!TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonAppId) && !TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonRVSlotId)) {
                // The adapter is reached by class name through reflection, so this code builds
                // without it; a null result skips the step, and any exception is caught below and
                // only logged, so loading continues either way.
                Object obA = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if (obA != null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max : amazon channel MaxRewardedAdLoad AmazonAdapter !=null");
                    ReflectionUtils.invokeInstanceMethod(obA, "rewardVideoLoaded", new Class[]{String.class, MaxRewardedAd.class}, CGMaxHelper.getInstance().mAmazonRVSlotId, rewardedAd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadAd max error: amazon channel MaxRewardedAdLoad " + e.getMessage());
        }

        // Each loadAd call sets a fresh listener on the unit's ad object. Every callback logs a
        // lifecycle event first and then notifies the delegate only if one is registered, so a
        // missing delegate never throws here.
        getRewardedAd(adUnitId, activity).setListener(new MaxRewardedAdListener() {

            @Override
            public void onAdLoaded(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdLoaded", "ad-loaded-success",
                        String.format("LoadTag,MaxRewardFunction:onAdLoaded. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }

                // Waterfall details are logged only when MAX attaches them to the loaded ad.
                if (ad.getWaterfall() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + ad.getWaterfall().getName()
                                    + " and Test Name: " + ad.getWaterfall().getTestName())
                            .build());
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                CGError cgError = CGError.MaxLoadingAdFail;
                // The MAX error's string form becomes the extra detail of the reported error.
                cgError.setExtra(error.toString());

                CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "onAdFailedToLoad", "ad-loaded-fail",
                        String.format("LoadTag,MaxRewardFunction:onAdLoadFailed.adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId)
                                + " Error:" + cgError.toJsonString());

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                }

                // On failure the waterfall comes from the MaxError rather than an ad, and is
                // logged at error level.
                if (error.getWaterfall() != null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + error.getWaterfall().getName()
                                    + " and Test Name: " + error.getWaterfall().getTestName())
                            .build());
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdOpened", "ad-show-success",
                        String.format("ShowTag,MaxRewardFunction:onAdOpened. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                CGError cgError = CGError.MaxShowAdFail;
                // Display failures use MaxShowAdFail, unlike load failures which use
                // MaxLoadingAdFail, so the delegate can tell the two apart.
                cgError.setExtra(error.toString());

                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdFailedToShow", "ad-show-fail",
                        String.format("ShowTag,MaxRewardFunction:onAdFailedToShow. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId())
                                + " Error:" + cgError.toJsonString());

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId(), cgError);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "loadAd", "ad-close",
                        String.format("ShowTag,MaxRewardFunction:onAdClosed. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                // The close is forwarded before the report id is removed.
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
                // report
                CGAdvertising.getInstance().removeReportId(adUnitId);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdClicked", "ad-clicked",
                        String.format("ShowTag,MaxRewardFunction:onAdClicked. adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClicked(CGAdvertising.CGAdvertisingDuty.RewardAd, ad.getAdUnitId());
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onUserRewarded", "ad-rewarded",
                        String.format("ShowTag,MaxRewardFunction:onRewarded.adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", ad.getAdUnitId()));

                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    // The reward amount and label are passed to the delegate exactly as MAX
                    // supplies them.
                    CGMaxHelper.getInstance().getDelegate().onRewarded(ad.getAdUnitId(), reward.getAmount(), reward.getLabel());
                }
            }
        });

        // 广告收益统计
        getRewardedAd(adUnitId, activity).setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(final MaxAd ad) {
                // One new UUID per paid event is shared by the lifecycle log, the BI bean and the
                // TGA report so the three records can be matched.
                String id = DeviceUtils.createUuid();
                CGAdvertising.getInstance().reportLifeCycleLog(TAG, ad.getAdUnitId(), "onAdRevenuePaid", "ad-paid-event",
                       String.format("ShowTag,MaxRewardFunction setRevenueListener: ad_source:%s rit_id:%s id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s",
                               "max", ad.getAdUnitId(), id, "REWARDED", ad.getNetworkName(), ad.getRevenue(), "USD", AppLovinSdk.VERSION));

                // The ad format "REWARDED", the currency "USD" and the source "max" are fixed
                // here; revenue and network name come from the MAX ad.
                BiEventBean data = new BiEventBean("REWARDED", ad.getRevenue(), id, "USD", ad.getNetworkName(), "max");
                // BI delivery is gated by CGMaxHelper's flag, while the TGA report on the next
                // line is always sent.
                if (CGMaxHelper.getInstance().isSendDataToBi()) {
                    CGMaxHelper.getInstance().sendDataToBi(data);
                }
                CGAdvertising.getInstance().sendDataToTGA("max", ad.getAdUnitId(), id, "REWARDED",ad.getNetworkName(), ad.getRevenue(), "USD", AppLovinSdk.VERSION);

                try {
                    // Adjust is called by class name through reflection; if that module is absent
                    // or the call throws, the catch logs it as unsupported and the BI and TGA
                    // reports already made still stand.
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "reportAdMaxRevenueToAdjust",
                            new Class[]{Double.class, String.class, String.class, String.class},
                            new Object[]{ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()});
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("%s detail, Revenue:%s, NetworkName:%s, AdUnitId:%s, Placement:%s ", "max_sdk", ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement()))
                            .build());
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace()))
                            .build());
                }
            }
        });

        // The start-of-loading event is logged before loadAd so it always precedes the load
        // callbacks.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-loading")
                .logs(String.format("LoadTag,MaxRewardFunction ad-start-loading,adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build());
        // Starts the asynchronous load; the outcome arrives only through the listener set above.
        getRewardedAd(adUnitId, activity).loadAd();
    }

    @Override
    public void showAd(String adUnitId) {
        // The Activity is read here and used only for the error message or the show call; the
        // readiness check does its own lookup.
        Activity activity = ContextConstantUtils.getCurrentActivity();

        // isAdLoaded is false for a null Activity or an empty id, so showAd is reached only with a
        // non-null Activity.
        if (this.isAdLoaded(adUnitId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("ad-start-showing")
                    .logs(String.format("ShowTag,MaxRewardFunction start showing, adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId))
                    .build());
            getRewardedAd(adUnitId, activity).showAd();
        } else {
            CGError error = CGError.MaxShowAdFail;
            // The message defaults to the not-loaded text, e.g. "RewardedAd,unit1 unloading or
            // loading fail." for unit id "unit1", and is replaced by "activity is null" when there
            // is no Activity.
            String errorMsg = String.format("RewardedAd,%s unloading or loading fail.", adUnitId);
            if (activity == null) {
                errorMsg = "activity is null";
            }

            // This log is written before the extra message is set, so the JSON here reflects the
            // error as it stood before this call's detail.
            CGAdvertising.getInstance().reportLifeCycleLog(TAG, adUnitId, "showAd", "ad-show-fail",
                    String.format("ShowTag,MaxRewardFunction: Not Loaded, adFuncType: MaxReward, adPlatformType: Max, adUnitId: %s,", adUnitId)
                            + " Error:" + error.toJsonString());

            // The extra detail is attached only when a delegate exists to receive it.
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                error.setExtra(errorMsg);
                CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, error);
            }
        }
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private MaxRewardFunction() {
    }

    private MaxRewardedAd getRewardedAd(String adUnitId, Activity activity) {
        // All MAX lookups go through here, keyed by unit id and the given Activity.
        return MaxRewardedAd.getInstance(adUnitId, activity);
    }

    private static class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, which happens on the first getInstance
         * call.
         */
        private static MaxRewardFunction instance = new MaxRewardFunction();
    }
}

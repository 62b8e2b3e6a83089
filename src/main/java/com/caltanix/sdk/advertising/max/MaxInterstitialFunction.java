/*
 * Wraps an AppLovin MAX interstitial ad behind the AdFunction interface as a single shared
 * instance. loadAd builds a new MaxInterstitialAd for the current activity and may hand it to an
 * Amazon adapter found by reflection. It then attaches listeners for load, display and revenue
 * events and starts the load; showAd checks readiness before displaying. Each listener callback
 * writes a lifecycle log through CGAdvertising and forwards the event to the delegate held by
 * CGMaxHelper when one is set. Paid events also go to BI, TGA and, through reflection, an Adjust
 * helper. Only one ad object is held, so every call works on the ad from the most recent load that
 * had an activity.
 */
package com.caltanix.sdk.advertising.max;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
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

public class MaxInterstitialFunction implements AdFunction {
    /**
     * The one ad object that loadAd, isAdLoaded and showAd share. It stays null until a loadAd
     * call finds an activity, and each later such call replaces it.
     */
    private MaxInterstitialAd interstitialAd;
    /**
     * Set to a new UUID at the start of every loadAd call, before the activity check, so the
     * early-failure path refreshes it too.
     */
    private String loadId = "";

    /**
     * Returns the holder's instance, which the JVM creates once, when InstanceHolder is first
     * initialised by this call.
     */
    public static MaxInterstitialFunction getInstance() {
        return MaxInterstitialFunction.InstanceHolder.instance;
    }

    private MaxInterstitialFunction() {
    }

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // All four conditions must hold. The adUnitId is only tested for being non-empty and is
        // not compared with the unit the held ad was built for. Short-circuit order means isReady
        // is reached only when the ad is non-null. For example, a ready ad still gives false while
        // no activity is current.
        return ContextConstantUtils.getCurrentActivity() != null
                && this.interstitialAd != null
                && !TextUtils.isEmpty(adUnitId)
                && this.interstitialAd.isReady();
    }

    @Override
    public void loadAd(final String adUnitId) {
        loadId = DeviceUtils.createUuid();
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // A MaxInterstitialAd needs an activity to be built. Without one, the failure goes to the
        // delegate and the lifecycle log, and the method returns with the previously held ad
        // unchanged.
        if (activity == null) {
            CGError error = CGError.MaxLoadingAdFail;
            error.setExtra("activity is null");
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, error);
            }
            CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "loadAd", "ad-loaded-fail", String.format("LoadTag,MaxInterstitialFunction loadAd fail!adUnitId:%s, error:%s",
                    adUnitId, error.toJsonString()));
            return;
        }
        // Replaces the field's reference, so isAdLoaded and showAd now see only this new,
        // not-yet-loaded ad.
        this.interstitialAd = new MaxInterstitialAd(adUnitId, activity);
        try {
            // The Amazon step runs only when both the app id and the interstitial slot id are
            // non-empty. Any exception from the reflective calls is printed and swallowed, so the
            // MAX load goes ahead either way.
            if (!TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonAppId) && !TextUtils.isEmpty(CGMaxHelper.getInstance().mAmazonIntSlotId)) {
                // The adapter is looked up by class name. When this lookup returns null, the
                // Amazon step is skipped.
                Object amazonAdapter = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter", "getInstance", null);
                if (amazonAdapter != null) {
                    // Receives the slot id and the freshly built ad before the listeners are set
                    // and before loadAd is called at the end of this method.
                    ReflectionUtils.invokeInstanceMethod(amazonAdapter, "InterstitialLoaded", new Class[]{String.class, MaxInterstitialAd.class},
                            CGMaxHelper.getInstance().mAmazonIntSlotId, this.interstitialAd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callbacks capture this call's adUnitId and use it as the lifecycle-log key, while
        // the log text and delegate calls use the unit id the SDK reports on the MaxAd.
        this.interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "loadAd", "ad-loaded-success", String.format("LoadTag,MaxInterstitialFunction:onAdLoaded. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", maxAd.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.InterstitialAd, maxAd.getAdUnitId());
                }
                // Waterfall name and test name are logged only when the SDK supplies a waterfall.
                if (maxAd.getWaterfall() != null)
                    LogUtil.terminal(new CGNormalReportLog.Builder("MaxInterstitialFunction", CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + maxAd.getWaterfall().getName() + " and Test Name: " + maxAd.getWaterfall().getTestName())
                            .build());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "onAdOpened", "ad-show-success", String.format("ShowTag,MaxInterstitialFunction:onAdOpened. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", maxAd.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.InterstitialAd, maxAd.getAdUnitId());
                }
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "onAdClosed", "ad-close", String.format("ShowTag,MaxInterstitialFunction:onAdClosed. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", maxAd.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.InterstitialAd, maxAd.getAdUnitId());
                }
                // When the ad closes, the report id stored under this call's adUnitId is dropped
                // through CGAdvertising.
                CGAdvertising.getInstance().removeReportId(adUnitId);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "onAdClicked", "ad-clicked", String.format("ShowTag,MaxInterstitialFunction:onAdClicked. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", maxAd.getAdUnitId()));
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdClicked(CGAdvertising.CGAdvertisingDuty.InterstitialAd, maxAd.getAdUnitId());
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId1, MaxError maxError) {
                CGError error = CGError.MaxLoadingAdFail;
                error.setExtra(maxError.getMessage());
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId1, "onAdFailedToLoad", "ad-loaded-fail", String.format("Load tag,MaxInterstitialFunction:onAdFailedToLoad.adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", adUnitId1) + " Error:" + error.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId1, error);
                }
                if (maxError.getWaterfall() != null)
                    LogUtil.terminal(new CGNormalReportLog.Builder("MaxInterstitialFunction", CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                            .logs("Waterfall Name: " + maxError.getWaterfall().getName() + " and Test Name: " + maxError.getWaterfall().getTestName())
                            .build());
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                CGError ogError = CGError.MaxShowAdFail;
                // The extra text here comes from maxError.toString(), whereas the load-failure
                // path uses getMessage().
                ogError.setExtra(maxError.toString());
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "onAdFailedToShow", "ad-show-fail", String.format("ShowTag,MaxInterstitialFunction:onAdFailedToShow. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", maxAd.getAdUnitId()) + " Error:" + ogError.toJsonString());
                if (CGMaxHelper.getInstance().getDelegate() != null) {
                    CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.InterstitialAd, maxAd.getAdUnitId(), ogError);
                }
            }
        });
        this.interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                // One UUID per paid event is shared by the log line, the BI bean and the TGA
                // report, so the three records can be matched.
                String revenueId = DeviceUtils.createUuid();
                CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", maxAd.getAdUnitId(), "onAdRevenuePaid", "ad-paid-event", String.format("ShowTag,MaxInterstitialFunction setRevenueListener: ad_source:%s rit_id:%s id:%s adunit_format:%s network_name:%s amount_usd:%s currency:%s ad_sdk_version:%s",
                        "max", maxAd.getAdUnitId(), revenueId, "INTERSTITIAL", maxAd.getNetworkName(), Double.valueOf(maxAd.getRevenue()), "USD", AppLovinSdk.VERSION));
                BiEventBean biEventBean = new BiEventBean("INTERSTITIAL", maxAd.getRevenue(), revenueId, "USD", maxAd.getNetworkName(), "max");
                // BI gets the event only when CGMaxHelper says sending is enabled. TGA below is
                // always sent.
                if (CGMaxHelper.getInstance().isSendDataToBi()) {
                    CGMaxHelper.getInstance().sendDataToBi(biEventBean);
                }
                CGAdvertising.getInstance().sendDataToTGA("max", maxAd.getAdUnitId(), revenueId, "INTERSTITIAL", maxAd.getNetworkName(), maxAd.getRevenue(), "USD", AppLovinSdk.VERSION);
                try {
                    // Boxed to Double because the reflective Adjust call declares Double.class as
                    // its first parameter type.
                    Double revenue = Double.valueOf(maxAd.getRevenue());
                    String networkName = maxAd.getNetworkName();
                    String adUnitId = maxAd.getAdUnitId();
                    String placement = maxAd.getPlacement();
                    Class[] parameterTypes = new Class[]{Double.class, String.class, String.class, String.class};
                    Object[] args = new Object[]{revenue, networkName, adUnitId, placement};
                    // The Adjust helper is resolved by class name. Any Exception from this block
                    // is logged as the module not being supported, so a missing Adjust module does
                    // not escape the revenue callback.
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                            "reportAdMaxRevenueToAdjust", parameterTypes, args);

                    LogUtil.terminal(new CGNormalReportLog.Builder("MaxInterstitialFunction",
                            CGNormalReportLog.ADVERTISING_MODULE
                    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("%s detail, Revenue:%s, NetworkName:%s, AdUnitId:%s, Placement:%s ",
                                    "max_sdk", revenue, networkName, adUnitId, placement))
                            .build());
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder("MaxInterstitialFunction",
                            CGNormalReportLog.ADVERTISING_MODULE
                    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("reportAdMaxRevenueToAdjust")
                            .logs(String.format("CGAdjust module not support(%s)", e.fillInStackTrace()))
                            .build());
                }
            }
        });
        // Emitted after both listeners are attached and just before the load starts.
        LogUtil.terminal(new CGNormalReportLog.Builder("MaxInterstitialFunction",
                CGNormalReportLog.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-loading")
                .logs("LoadTag,MaxInterstitialFunction start loading , adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId::" + adUnitId)
                .build());
        // Called last so every listener is in place before the SDK can report a result.
        this.interstitialAd.loadAd();
    }

    @Override
    public void showAd(String adUnitId) {
        // On failure the extra text is chosen by activity: with no activity it is "activity is
        // null", otherwise it is the formatted message, for example "InterstitialAd ,u1 unloading
        // or loading fail." for unit u1.
        if (!this.isAdLoaded(adUnitId)) {
            CGError ogError = CGError.MaxShowAdFail;
            String errMsg = String.format("InterstitialAd ,%s unloading or loading fail.", adUnitId);
            ogError.setExtra(ContextConstantUtils.getCurrentActivity() == null ? "activity is null" : errMsg);
            CGAdvertising.getInstance().reportLifeCycleLog("MaxInterstitialFunction", adUnitId, "showAd", "ad-show-fail", String.format("ShowTag,Not Loaded. adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", adUnitId) + " Error:" + ogError.toJsonString());
            if (CGMaxHelper.getInstance().getDelegate() != null) {
                CGMaxHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, ogError);
            }
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("MaxInterstitialFunction",
                CGNormalReportLog.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                .eTag("ad-start-showing")
                .logs(String.format("ShowTag,MaxInterstitialFunction start showing,adFuncType: MaxInterstitial, adPlatformType: Max, adUnitId: %s,", adUnitId))
                .build());
        // The outcome of the show arrives later through onAdDisplayed or onAdDisplayFailed on the
        // listener set in loadAd.
        this.interstitialAd.showAd();
    }

    /**
     * Holds the single instance. The nested class is initialised only when getInstance first reads
     * it.
     */
    private static class InstanceHolder {
        private static MaxInterstitialFunction instance = new MaxInterstitialFunction();

        private InstanceHolder() {
        }
    }
}

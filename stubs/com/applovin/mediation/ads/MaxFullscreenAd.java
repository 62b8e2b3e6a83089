// Plain stand-in for the full-screen ad of AppLovin MAX (the MAX ad service, not rebuilt): loads when asked (ready after load, a load fails for a unit marked failing in AppLovinSdk), shows once per load (displayed, revenue paid, hidden); callbacks arrive on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public abstract class MaxFullscreenAd {
    public static final String NETWORK_NAME = "AppLovin";

    /**
     * Each loaded ad carries this one shared value as its revenue, with no network pricing, unlike
     * MAX.
     */
    private static double impressionRevenue = 0.01;

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public static void setImpressionRevenue(double revenue) {
        impressionRevenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    MaxAdListener getAdListener() {
        return listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /**
     * No network request is made: a load fails only for a unit listed by
     * AppLovinSdk.markAdUnitFailing.
     */
    public void loadAd() {
        post(new Runnable() {
            @Override
            public void run() {
                if (AppLovinSdk.isAdUnitFailing(adUnitId)) {
                    loadedAd = null;
                    if (listener != null) {
                        listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
                    }
                    return;
                }
                loadedAd = new MaxAd(adUnitId, format, NETWORK_NAME, impressionRevenue);
                if (listener != null) {
                    listener.onAdLoaded(loadedAd);
                }
            }
        });
    }

    /**
     * The whole show runs through posts with no user, so hidden follows displayed at once, where a
     * real MAX ad stays up until the user closes it.
     */
    public void showAd() {
        final MaxAd ad = loadedAd;
        if (ad == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdDisplayFailed(new MaxAd(adUnitId, format, NETWORK_NAME, 0),
                                new MaxError(MaxError.AD_NOT_READY, "Ad is not ready"));
                    }
                }
            });
            return;
        }
        loadedAd = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                onShown(ad);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdHidden(ad);
                }
            }
        });
    }

    void onShown(MaxAd ad) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

package com.caltanix.sdk.advertising;

import com.caltanix.sdk.BaseModule;

/**
 * An ad platform of the advertising module (com.caltanix.sdk.advertising.max.CGMaxHelper for "max"),
 * initialized with its part of the module's config; it gets the module's lifecycle and user events.
 */
public abstract class BaseAdvertisingHelper extends BaseModule {
    public abstract void setDelegate(CGAdDelegate delegate);

    protected abstract CGAdDelegate getDelegate();

    public abstract boolean isAdLoaded(AdFunction func, String adUnitId);

    public abstract void loadAd(AdFunction func, String adUnitId);

    public abstract void showAd(AdFunction func, String adUnitId);

    public abstract boolean isShouldShowConsentRevocation();

    public abstract void showConsentRevocation();
}

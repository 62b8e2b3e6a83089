package com.caltanix.sdk.unity3d.advertising;

/**
 * The callback Unity hands to CGAdvertisingUnityWrapper.setDelegate; every ad result arrives as one JSON string.
 */
public interface CGAdvertisingUnityCallBack {
    void onAdvertisingCommon(String json);
}

package com.caltanix.sdk.unity3d.core;

/**
 * The callback Unity hands to the wrappers; every result arrives as one JSON string.
 */
public interface CGSDKUnityCallBack {
    void onCommonResult(String json);
}

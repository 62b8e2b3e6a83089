package com.caltanix.sdk.utils;

import org.json.JSONObject;

/**
 * The device description that the game hands in to rate the device (CGSdkUtilsWrapper.quaryDeviceLevel).
 */
public class DeviceInfo {
    private final JSONObject info;

    public DeviceInfo(JSONObject info) {
        this.info = info;
    }

    public JSONObject toJson() {
        return info;
    }
}

package com.caltanix.sdk.marketing.adjust.deeplink;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

/**
 * What the game asks of a short link (CGAdjustWrapper.buildShortDynamicLink / shareToMessenger JSON):
 * the adjust campaign, adgroup and creative, the tracker codes, the payload the link carries; the scene is set by the SDK.
 */
public class ShortDynamicLinkBean implements Proguard {
    private String campaign;
    private String adgroup;
    private String creative;
    private String payload;
    private String trackingCodeAndroid;
    private String trackingCodeIOS;
    private String scene;

    public String getCampaign() {
        return campaign;
    }

    public String getAdgroup() {
        return adgroup;
    }

    public String getCreative() {
        return creative;
    }

    public String getPayload() {
        return payload;
    }

    public String getTrackingCodeAndroid() {
        return trackingCodeAndroid;
    }

    public String getTrackingCodeIOS() {
        return trackingCodeIOS;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}

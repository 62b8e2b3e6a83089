/*
 * Holds the parameters for an adjust short-link request as a Gson JsonObject plus a request URL.
 * The constructor is private, so it is filled only through the nested Builder. Each getter reads
 * one key and returns "" when that key is absent. getParamsJson serializes the whole object,
 * including the "os" and "type" entries the Builder adds first. isAvailable checks the request URL
 * and four required keys, collects the missing names into the caller's StringBuilder and logs
 * them. getType ties the config to CGBuildShortLinkTypeAdjust.
 */
package com.caltanix.sdk.shortlink.config;

import android.text.TextUtils;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

/**
 * adjust<br>
 * Configuration for constructing short links through adjust.<br>
 * The parameters are collected into a JSON object with "os":"android" and "type":"adjust".<br>
 */

public class CGSLAdjustConfig extends CGShortLinkBaseConfig {

    protected static final String LOG_TAG = CGSLAdjustConfig.class.getSimpleName();

    /**
     * Public key names, shared by the Builder setters and the matching getters so both read and
     * write the same JSON entry.
     */
    public static final String TRACKING_CODE_IOS = "adjust_trace_code_ios";
    public static final String TRACKING_CODE_ANDROID = "adjust_trace_code_android";
    public static final String CAMPAIGN = "campaign";
    public static final String ADGROUP = "adgroup";
    public static final String CREATIVE = "creative";
    public static final String SCENE = "scene";


    private CGSLAdjustConfig() {
        super();
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        // Unlike the Facebook config there is no null guard here; the Builder always sets
        // mJsonObject before handing out the instance.
        return mJsonObject.toString();
    }

    /**
     * No Builder setter writes "host", "deep_link", "app_store_id", "package_name" or
     * "ios_bundle_id", so this getter and the four that follow return "" for configs built by
     * Builder.
     */
    @Override
    public String getDomain() {
        return mJsonObject.has("host") ? mJsonObject.get("host").getAsString() : "";
    }

    @Override
    public String getBaseLink() {
        return mJsonObject.has("deep_link") ? mJsonObject.get("deep_link").getAsString() : "";
    }

    @Override
    public String getPayLoad() {
        return mJsonObject.has("payload") ? mJsonObject.get("payload").getAsString() : "";
    }

    @Override
    public String getAppleAppStoreId() {
        return mJsonObject.has("app_store_id") ? mJsonObject.get("app_store_id").getAsString() : "";
    }

    @Override
    public String getAndroidPackageName() {
        return mJsonObject.has("package_name") ? mJsonObject.get("package_name").getAsString() : "";
    }

    @Override
    public String getIosBundleId() {
        return mJsonObject.has("ios_bundle_id") ? mJsonObject.get("ios_bundle_id").getAsString() : "";
    }

    @Override
    public String getSenderId() {
        return mJsonObject.has("sender_id") ? mJsonObject.get("sender_id").getAsString() : "";
    }

    /**
     * These private getters serve only isAvailable, which needs the three required keys that have
     * no public accessor.
     */
    private String getAppId() {
        return mJsonObject.has("app_id") ? mJsonObject.get("app_id").getAsString() : "";
    }

    private String getDataVersion() {
        return mJsonObject.has("data_version") ? mJsonObject.get("data_version").getAsString() : "";
    }

    private String getGameId() {
        return mJsonObject.has("game_id") ? mJsonObject.get("game_id").getAsString() : "";
    }


    /**
     * adjust tracker code used on iOS.
     */
    public String getTrackerIOS() {
        return mJsonObject.has(TRACKING_CODE_IOS) ? mJsonObject.get(TRACKING_CODE_IOS).getAsString() : "";
    }

    /**
     * adjust tracker code used on Android.
     */
    public String getTrackerAndroid() {
        return mJsonObject.has(TRACKING_CODE_ANDROID) ? mJsonObject.get(TRACKING_CODE_ANDROID).getAsString() : "";
    }

    public String getCampaign() {
        return mJsonObject.has(CAMPAIGN) ? mJsonObject.get(CAMPAIGN).getAsString() : "";
    }

    public String getAdgroup() {
        return mJsonObject.has(ADGROUP) ? mJsonObject.get(ADGROUP).getAsString() : "";
    }

    public String getCreative() {
        return mJsonObject.has(CREATIVE) ? mJsonObject.get(CREATIVE).getAsString() : "";
    }

    public String getScene() {
        return mJsonObject.has(SCENE) ? mJsonObject.get(SCENE).getAsString() : "";
    }

    @Override
    public boolean isAvailable(StringBuilder reason) {
        // Set to true as soon as any required value is missing. The method returns its negation.
        boolean void_lost = false;
        // With a null argument, a local builder collects the names so the log still lists them,
        // but the caller receives no reason text.
        if (reason == null) {
            reason = new StringBuilder();
        }
        // Example: with SenderId and GameId missing, reason becomes "SenderId,GameId,are lost!".
        // The log then reads "Missing required parametersSenderId,GameId,are lost!" and the method
        // returns false.
        if (isEmpty(getRequestUrl())) {
            reason.append("RequestUrl");
            reason.append(",");
            void_lost = true;
        }
        if (isEmpty(getSenderId())) {
            reason.append("SenderId");
            reason.append(",");
            void_lost = true;
        }
        if (isEmpty(getAppId())) {
            reason.append("AppId");
            reason.append(",");
            void_lost = true;
        }
        if (isEmpty(getDataVersion())) {
            reason.append("DataVersion");
            reason.append(",");
            void_lost = true;
        }
        if (isEmpty(getGameId())) {
            reason.append("GameId");
            reason.append(",");
            void_lost = true;
        }

        // Tracker, campaign, adgroup, creative, scene and payload are never checked, so a config
        // without them still counts as available.
        if (void_lost) {
            reason.append("are lost!");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .methodName("isAvailable")
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("Missing required parameters%s", reason))
                    .build());
        }
        return !void_lost;
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
    }


    public static class Builder {

        /**
         * The config under construction. Every setter writes straight into its JSON object.
         */
        private CGSLAdjustConfig currentLog;

        /**
         * Seeds the fixed "os" and "type" entries. requestUrl is stored unchecked, and an empty
         * value is reported later by isAvailable.
         */
        public Builder(String requestUrl) {
            currentLog = new CGSLAdjustConfig();
            currentLog.mJsonObject = new JsonObject();
            currentLog.mJsonObject.addProperty("os", "android");
            currentLog.mJsonObject.addProperty("type", "adjust");
            currentLog.mRequestUrl = requestUrl;
        }

        public Builder setAppId(String appId) {
            // Each setter skips null or empty values, leaving the key absent so its getter returns
            // "". A repeated non-empty call overwrites the earlier value.
            if (!TextUtils.isEmpty(appId)) {
                currentLog.mJsonObject.addProperty("app_id", appId);
            }
            return this;
        }

        public Builder setDataVersion(String dataVersion) {
            if (!TextUtils.isEmpty(dataVersion)) {
                currentLog.mJsonObject.addProperty("data_version", dataVersion);
            }
            return this;
        }

        public Builder setGameId(String gameId) {
            if (!TextUtils.isEmpty(gameId)) {
                currentLog.mJsonObject.addProperty("game_id", gameId);
            }
            return this;
        }

        public Builder setTrackerIOS(String trackerIOS) {
            if (!TextUtils.isEmpty(trackerIOS)) {
                currentLog.mJsonObject.addProperty(TRACKING_CODE_IOS, trackerIOS);
            }
            return this;
        }

        public Builder setTrackerAndroid(String trackerAndroid) {
            if (!TextUtils.isEmpty(trackerAndroid)) {
                currentLog.mJsonObject.addProperty(TRACKING_CODE_ANDROID, trackerAndroid);
            }
            return this;
        }

        public Builder setCampaign(String campaign) {
            if (!TextUtils.isEmpty(campaign)) {
                currentLog.mJsonObject.addProperty(CAMPAIGN, campaign);
            }
            return this;
        }

        /**
         * The inner ternary only runs for a non-empty payload, so the stored value is always the
         * argument itself.
         */
        public Builder setPayload(String payload) {
            if (!TextUtils.isEmpty(payload)) {
                currentLog.mJsonObject.addProperty("payload", currentLog.isEmpty(payload) ? "" : payload);
            }
            return this;
        }

        public Builder setAdgroup(String adgroup) {
            if (!TextUtils.isEmpty(adgroup)) {
                currentLog.mJsonObject.addProperty(ADGROUP, adgroup);
            }
            return this;
        }

        public Builder setCreative(String creative) {
            if (!TextUtils.isEmpty(creative)) {
                currentLog.mJsonObject.addProperty(CREATIVE, creative);
            }
            return this;
        }

        public Builder setScene(String scene) {
            if (!TextUtils.isEmpty(scene)) {
                currentLog.mJsonObject.addProperty(SCENE, scene);
            }
            return this;
        }

        /**
         * This is the one setter without the "set" prefix, yet it follows the same skip-empty rule
         * for "sender_id".
         */
        public Builder senderId(String senderId) {
            if (!TextUtils.isEmpty(senderId)) {
                currentLog.mJsonObject.addProperty("sender_id", senderId);
            }
            return this;
        }

        /**
         * Returns the same object the builder keeps filling, not a copy. Setter calls after build
         * still change the returned config.
         */
        public CGSLAdjustConfig build() {
            return currentLog;
        }
    }
}

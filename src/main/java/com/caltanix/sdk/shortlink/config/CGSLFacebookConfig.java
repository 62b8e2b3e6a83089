/*
 * Holds the parameters for a Facebook-share short-link request as a Gson JsonObject plus a request
 * URL. The nested Builder fills it, starting from fixed "os", "type" and "data_version" entries
 * and empty title, content and payload. The getters return "" for an absent key. getParamsJson
 * serializes everything, and getType reports CGBuildShortLinkTypeFacebook. isAvailable lists every
 * missing required field and prints the list to standard output.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

/**
 * <i>Facebook</i><br>
 * Configuration for constructing short links through Facebook sharing.<br>
 * The parameters are collected into a JSON object with "os":"android" and "type":"fbshare".<br>
 */

public class CGSLFacebookConfig extends CGShortLinkBaseConfig {

    /**
     * Key names matching the literal strings the Builder and getters use for the same entries.
     */
    public static final String CONTENT = "content";
    public static final String TITLE = "title";
    public static final String IMAGE_URL = "img_url";
    public static final String FACEBOOK_APP_ID = "facebook_app_id";
    public static final String ANDROID_MAIN_ACTIVITY = "android_class";
    public static final String IOS_SCHEMA_URL = "ios_url";

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        // Returns "" when no JSON object has been set, which can only happen for an instance not
        // made through Builder.
        return mJsonObject != null ? mJsonObject.toString() : "";
    }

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
     * These private getters exist for isAvailable. They read the share-specific keys that have no
     * public accessor.
     */
    private String getImageUrl() {
        return mJsonObject.has("img_url") ? mJsonObject.get("img_url").getAsString() : "";
    }

    private String getFacebookAppId() {
        return mJsonObject.has("facebook_app_id") ? mJsonObject.get("facebook_app_id").getAsString() : "";
    }

    private String getAndroidMainActivity() {
        return mJsonObject.has("android_class") ? mJsonObject.get("android_class").getAsString() : "";
    }

    private String getIosSchemaUrl() {
        return mJsonObject.has("ios_url") ? mJsonObject.get("ios_url").getAsString() : "";
    }

    /**
     * Checks thirteen keys. Title, content and payload are not checked, so their empty presets
     * never make a config unavailable.
     */
    @Override
    public boolean isAvailable(StringBuilder reason) {
        boolean is_ok = true;
        // A null argument is replaced by a local builder, so the missing names are still printed
        // but not returned to the caller.
        if (reason == null) {
            reason = new StringBuilder();
        }
        // Example: a config with only the Builder presets fails every check except DataVersion. It
        // returns false with reason "domain,BaseLink,AppleAppStoreId,…,IosSchemaUrl,are lost!"
        // listing twelve names.
        if (isEmpty(getDomain())) {
            reason.append("domain");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getBaseLink())) {
            reason.append("BaseLink");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getAppleAppStoreId())) {
            reason.append("AppleAppStoreId");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getAndroidPackageName())) {
            reason.append("AndroidPackageName");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getIosBundleId())) {
            reason.append("IosBundleId");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getSenderId())) {
            reason.append("SenderId");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getAppId())) {
            reason.append("AppId");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getDataVersion())) {
            reason.append("DataVersion");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getGameId())) {
            reason.append("GameId");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getImageUrl())) {
            reason.append("ImageUrl");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getAndroidMainActivity())) {
            reason.append("AndroidMainActivity");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getFacebookAppId())) {
            reason.append("FacebookAppId");
            reason.append(",");
            is_ok = false;
        }
        if (isEmpty(getIosSchemaUrl())) {
            reason.append("IosSchemaUrl");
            reason.append(",");
            is_ok = false;
        }

        // The list goes to System.out rather than through LogUtil, so it carries no log tag or
        // level.
        if (!is_ok) {
            reason.append("are lost!");
            System.out.println(reason.toString());
        }
        return is_ok;
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeFacebook;
    }


    public static class Builder {

        private CGSLFacebookConfig currentLog;

        /**
         * The "2.0" preset lets the DataVersion check see a value even when dataVersion() is never
         * called. The empty title, content and payload ensure those keys always appear in
         * getParamsJson.
         */
        public Builder(String requestUrl) {
            currentLog = new CGSLFacebookConfig();
            currentLog.mJsonObject = new JsonObject();
            currentLog.mJsonObject.addProperty("os", "android");
            currentLog.mJsonObject.addProperty("type", "fbshare");
            currentLog.mJsonObject.addProperty("data_version", "2.0");
            currentLog.mJsonObject.addProperty("title", "");
            currentLog.mJsonObject.addProperty("content", "");
            currentLog.mJsonObject.addProperty("payload", "");
            currentLog.mRequestUrl = requestUrl;
        }

        /**
         * Unlike the adjust Builder, these setters store any argument without an emptiness check.
         * A later call, or an empty string, overwrites a preset or earlier value.
         */
        public Builder domain(String domain) {
            currentLog.mJsonObject.addProperty("host", domain);
            return this;
        }

        public Builder baseLink(String baseLink) {
            currentLog.mJsonObject.addProperty("deep_link", baseLink);
            return this;
        }

        /**
         * Replaces the empty payload preset from the constructor.
         */
        public Builder payload(String payLoad) {
            currentLog.mJsonObject.addProperty("payload", payLoad);
            return this;
        }

        public Builder appStoreId(String appStoreId) {
            currentLog.mJsonObject.addProperty("app_store_id", appStoreId);
            return this;
        }

        public Builder androidPackageName(String androidPackageName) {
            currentLog.mJsonObject.addProperty("package_name", androidPackageName);
            return this;
        }

        public Builder iosBundleId(String iosBundleId) {
            currentLog.mJsonObject.addProperty("ios_bundle_id", iosBundleId);
            return this;
        }

        public Builder senderId(String senderId) {
            currentLog.mJsonObject.addProperty("sender_id", senderId);
            return this;
        }

        public Builder appId(String appId) {
            currentLog.mJsonObject.addProperty("app_id", appId);
            return this;
        }

        /**
         * Overwrites the "2.0" preset. Passing an empty value makes the DataVersion check in
         * isAvailable fail.
         */
        public Builder dataVersion(String dataVersion) {
            currentLog.mJsonObject.addProperty("data_version", dataVersion);
            return this;
        }

        public Builder gameId(String gameId) {
            currentLog.mJsonObject.addProperty("game_id", gameId);
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            currentLog.mJsonObject.addProperty("img_url", imageUrl);
            return this;
        }

        public Builder title(String title) {
            currentLog.mJsonObject.addProperty("title", title);
            return this;
        }

        public Builder content(String content) {
            currentLog.mJsonObject.addProperty("content", content);
            return this;
        }

        public Builder androidMainActivity(String androidMainActivity) {
            currentLog.mJsonObject.addProperty("android_class", androidMainActivity);
            return this;
        }

        public Builder fbAppId(String fbAppId) {
            currentLog.mJsonObject.addProperty("facebook_app_id", fbAppId);
            return this;
        }

        public Builder iosSchemaUrl(String iosSchemaUrl) {
            currentLog.mJsonObject.addProperty("ios_url", iosSchemaUrl);
            return this;
        }

        /**
         * Returns the instance being filled rather than a copy, so setter calls after build still
         * modify it.
         */
        public CGSLFacebookConfig build() {
            return currentLog;
        }

    }

}

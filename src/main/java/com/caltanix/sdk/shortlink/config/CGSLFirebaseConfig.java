/*
 * Holds the Firebase short-link settings in a Gson JsonObject that the nested Builder fills and
 * getParamsJson later serializes. The Builder constructor seeds the object with "os" and "type"
 * entries and the request URL. Each setter adds one key named by the base class constants. Getters
 * read those keys back and return an empty string when a key is absent, and isAvailable uses them
 * to report which required keys are empty or missing.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFirebaseConfig extends CGShortLinkBaseConfig {

    protected static final String LOG_TAG = "CGSLFirebaseConfig";

    /**
     * Private so that instances come only from Builder, which is what makes mJsonObject non-null
     * before any getter runs.
     */
    private CGSLFirebaseConfig(){}

    public String getRequestUrl(){return mRequestUrl;}

    /**
     * Serializes every stored entry, including the seeded "os" and "type" keys; for example
     * Builder(url).domain(null) yields {"os":"android","type":"firebase","host":""}.
     */
    public String getParamsJson(){return mJsonObject.toString();}

    /**
     * Like the getters below, this returns "" when the key was never set, so callers and
     * isAvailable treat absent and empty values alike.
     */
    public String getDomain(){
        if(mJsonObject.has(DOMAIN)){
            return mJsonObject.get(DOMAIN).getAsString();
        }else {
            return "";
        }
    }

    public String getBaseLink(){
        if(mJsonObject.has(BASELINK)){
            return mJsonObject.get(BASELINK).getAsString();
        }else {
            return "";
        }
    }

    public String getPayLoad(){
        if(mJsonObject.has(PAYLOAD)){
            return mJsonObject.get(PAYLOAD).getAsString();
        }else {
            return "";
        }
    }

    public String getAppleAppStoreId(){
        if(mJsonObject.has(APP_STORE_ID)){
            return mJsonObject.get(APP_STORE_ID).getAsString();
        }else {
            return "";
        }
    }

    public String getAndroidPackageName(){
        if(mJsonObject.has(ANDROID_PACKAGE_NAME)){
            return mJsonObject.get(ANDROID_PACKAGE_NAME).getAsString();
        }else {
            return "";
        }
    }

    public String getIosBundleId(){
        if(mJsonObject.has(IOS_BUNDLE_ID)){
            return mJsonObject.get(IOS_BUNDLE_ID).getAsString();
        }else {
            return "";
        }
    }

    public String getSenderId(){
        if(mJsonObject.has(SENDER_ID)){
            return mJsonObject.get(SENDER_ID).getAsString();
        }else {
            return "";
        }
    }

    /**
     * Private, unlike the getters above, and read within this class only by isAvailable.
     */
    private String getAppId(){
        if(mJsonObject.has(APP_ID)){
            return mJsonObject.get(APP_ID).getAsString();
        }else {
            return "";
        }
    }

    private String getDataVersion(){
        if(mJsonObject.has(DATA_VERSION)){
            return mJsonObject.get(DATA_VERSION).getAsString();
        }else {
            return "";
        }
    }

    private String getGameId(){
        if(mJsonObject.has(GAME_ID)){
            return mJsonObject.get(GAME_ID).getAsString();
        }else {
            return "";
        }
    }

    /**
     * Checks nine keys in a fixed order and appends each missing key's name plus a comma to
     * lostParams; payload is not checked. With only domain and GameId empty, lostParams ends as
     * "domain,GameId,are lost!", the message is printed to standard output and false is returned.
     * When lostParams is null, a local builder collects the names, so the caller sees only the
     * return value.
     */
    public boolean isAvailable(StringBuilder lostParams){
        if(lostParams == null){
            lostParams = new StringBuilder();
        }
        // A single-element array holds the result flag, and each failing check clears it.
        final boolean[] isAvailable = {true};

        if (isEmpty(getDomain())){
            isAvailable[0] = false;
            lostParams.append("domain").append(",");
        }
        if (isEmpty(getBaseLink())){
            isAvailable[0] = false;
            lostParams.append("BaseLink").append(",");
        }
        if (isEmpty(getAppleAppStoreId())){
            isAvailable[0] = false;
            lostParams.append("AppleAppStoreId").append(",");
        }
        if (isEmpty(getAndroidPackageName())){
            isAvailable[0] = false;
            lostParams.append("AndroidPackageName").append(",");
        }
        if (isEmpty(getIosBundleId())){
            isAvailable[0] = false;
            lostParams.append("IosBundleId").append(",");
        }
        if (isEmpty(getSenderId())){
            isAvailable[0] = false;
            lostParams.append("SenderId").append(",");
        }
        if (isEmpty(getAppId())){
            isAvailable[0] = false;
            lostParams.append("AppId").append(",");
        }
        if (isEmpty(getDataVersion())){
            isAvailable[0] = false;
            lostParams.append("DataVersion").append(",");
        }
        if (isEmpty(getGameId())){
            isAvailable[0] = false;
            lostParams.append("GameId").append(",");
        }
        // The trailing text is appended only on failure, so a passing check leaves the caller's
        // builder unchanged.
        if(!isAvailable[0]){
            lostParams.append("are lost!");
            System.out.println(lostParams.toString());
        }
        return isAvailable[0];
    }

    public CGBuildShortLinkType getType(){return CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;}

    /**
     * Each Builder wraps one config instance, and build returns that same instance rather than a
     * copy, so setter calls made after build still change the returned config.
     */
    public static class Builder {
        private CGSLFirebaseConfig currentLog = new CGSLFirebaseConfig();
        /**
         * Creates the JsonObject and its fixed "os" and "type" entries first, since every setter
         * below writes into it.
         */
        public Builder(String requestUrl){

            currentLog.mJsonObject = new JsonObject();
            currentLog.mJsonObject.addProperty("os","android");
            currentLog.mJsonObject.addProperty("type","firebase");
            currentLog.mRequestUrl = requestUrl;
        }

        /**
         * Stores the value as given, unlike domain or baseLink, which turn null into "".
         */
        public CGSLFirebaseConfig.Builder appId(String appId){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.APP_ID,appId);
            return this;
        }

        public CGSLFirebaseConfig.Builder dataVersion(String dataVersion){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.DATA_VERSION,dataVersion);
            return this;
        }

        public CGSLFirebaseConfig.Builder gameId(String gameId){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.GAME_ID,gameId);
            return this;
        }

        public CGSLFirebaseConfig.Builder domain(String domain){
            // Null or empty input is stored as "", so the key exists after this call and both
            // getDomain and isAvailable see "" for it.
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.DOMAIN,currentLog.isEmpty(domain)? "":domain);
            return this;
        }

        public CGSLFirebaseConfig.Builder baseLink(String baseLink){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.BASELINK,currentLog.isEmpty(baseLink)? "":baseLink);
            return this;
        }

        public CGSLFirebaseConfig.Builder payload(String payload){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.PAYLOAD,currentLog.isEmpty(payload)? "":payload);
            return this;
        }

        public CGSLFirebaseConfig.Builder appStoreId(String appStoreId){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.APP_STORE_ID,currentLog.isEmpty(appStoreId)? "":appStoreId);
            return this;
        }

        public CGSLFirebaseConfig.Builder androidPackageName(String AndroidPackageId){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.ANDROID_PACKAGE_NAME,currentLog.isEmpty(AndroidPackageId)? "":AndroidPackageId);
            return this;
        }
        public CGSLFirebaseConfig.Builder iosBundleId(String iosBundleId){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.IOS_BUNDLE_ID,currentLog.isEmpty(iosBundleId)? "":iosBundleId);
            return this;
        }
        public CGSLFirebaseConfig.Builder senderId(String senderId){
            currentLog.mJsonObject.addProperty(CGShortLinkBaseConfig.SENDER_ID,senderId);
            return this;
        }

        public CGSLFirebaseConfig build(){
            return currentLog;
        }
    }
}

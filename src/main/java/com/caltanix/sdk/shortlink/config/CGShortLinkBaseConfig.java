/*
 * Declares the JSON key names and two fields, a JsonObject of parameters and a request URL, that
 * subclasses such as CGSLFirebaseConfig fill and read. It also declares the abstract accessors
 * that every short-link config provides.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public abstract class CGShortLinkBaseConfig implements Proguard {

    public static final String DOMAIN = "host";
    public static final String BASELINK = "deep_link";
    public static final String PAYLOAD = "payload";
    public static final String APP_STORE_ID = "app_store_id";
    public static final String ANDROID_PACKAGE_NAME = "package_name";
    public static final String IOS_BUNDLE_ID = "ios_bundle_id";
    public static final String SENDER_ID = "sender_id";
    public static final String APP_ID = "app_id";
    public static final String DATA_VERSION = "data_version";
    public static final String GAME_ID = "game_id";
    /**
     * Public and null until a subclass builder assigns it, so the getters that read it depend on a
     * builder having run.
     */
    public JsonObject mJsonObject = null;
    protected String mRequestUrl = null;

    public CGShortLinkBaseConfig(){};

    /**
     * Treats only null and "" as empty; a whitespace-only string counts as present.
     */
    protected boolean isEmpty(String url){
        if (url == null) return true;

        return "".equals(url);
    }

    public abstract String getRequestUrl();

    public abstract String getParamsJson();

    public abstract String getDomain();

    public abstract String getBaseLink();

    public abstract String getPayLoad();

    public abstract String getAppleAppStoreId();

    public abstract String getAndroidPackageName();

    public abstract String getIosBundleId();

    public abstract String getSenderId();

    public abstract boolean isAvailable(StringBuilder lostParams);

    public abstract CGBuildShortLinkType getType();
}

/*
 * BI settings built through the nested Builder, which fills one private instance field by field
 * and hands it out from build().
 */
package com.caltanix.sdk.bi;

/**
 * where CGBiManager sends the queued BI events: the app tag, its signing key and the log endpoint
 */
public class CGBiConfig {
    private String appid;
    private String appkey;
    private String endpoint;

    private CGBiConfig() {
    }

    public String getAppid() {
        return appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public static class Builder {
        private final CGBiConfig config = new CGBiConfig();

        public Builder addAppId(String appid) {
            config.appid = appid;
            return this;
        }

        public Builder addAppKey(String appkey) {
            config.appkey = appkey;
            return this;
        }

        public Builder addEndPoint(String endpoint) {
            config.endpoint = endpoint;
            return this;
        }

        /**
         * build() returns the same instance on every call and checks nothing, so unset fields stay
         * null, and adder calls made after build() still change the config already returned.
         */
        public CGBiConfig build() {
            return config;
        }
    }
}

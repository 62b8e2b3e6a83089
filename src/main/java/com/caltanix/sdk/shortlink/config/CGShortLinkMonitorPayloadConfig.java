/*
 * Holds a payload request URL and a short-link type, both set through the nested Builder, whose
 * build call returns the same instance every time.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * 功能：本地化短链PayLoad辅助类
 *    此类保存短链Payload请求地址与类型
 **/
public class CGShortLinkMonitorPayloadConfig {

    private String mRequestUrl;
    private CGBuildShortLinkType mType;

    private CGShortLinkMonitorPayloadConfig(){}

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public CGBuildShortLinkType getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Calls name() on the type, so the type must have been set through the Builder before this
        // runs, or a NullPointerException is thrown.
        return String.format("type:%s,requestUrl:%s",getType().name(),getRequestUrl());
    }

    public static class Builder {
        private CGShortLinkMonitorPayloadConfig currentLog = new CGShortLinkMonitorPayloadConfig();

        public Builder(){

        }

        public CGShortLinkMonitorPayloadConfig.Builder requestUrl(String requestUrl){
            currentLog.mRequestUrl = requestUrl;
            return this;
        }

        public CGShortLinkMonitorPayloadConfig.Builder type(CGBuildShortLinkType type){
            currentLog.mType = type;
            return this;
        }

        public CGShortLinkMonitorPayloadConfig build(){
            return currentLog;
        }
    }
}

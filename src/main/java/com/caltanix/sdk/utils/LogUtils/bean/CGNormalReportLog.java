/*
 * Carries a general report log as a Gson JsonObject built through the nested Builder. The Builder
 * writes each value as a JSON property. For module, sub-module, event type, error codes and
 * service name it also writes the value into inherited fields of the base bean. The getters read
 * back log_type, call_stack_symbols, log_level and log, giving an empty string when a key is
 * absent. isSend() reports a flag the Builder can switch off, and build() returns the single
 * instance every setter wrote to.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

public class CGNormalReportLog extends CGBaseLogBean {

    /**
     * Defaults to true, and only Builder.isSend changes it.
     */
    private boolean isInerSend=true;

    @Override
    public String getParamsJson() {
        // Serializes every property written by the Builder, including ones no getter exposes, such
        // as error_code or http_url.
        return mJsonObject.toString();
    }

    @Override
    public String getType(){
        if (mJsonObject.has("log_type")) {
            return mJsonObject.get("log_type").getAsString();
        }else {
            return "";
        }
    }

    @Override
    public String getTag() {
        if (mJsonObject.has("call_stack_symbols")) {

            return mJsonObject.get("call_stack_symbols").getAsString();
        }else {
            return "";
        }
    }

    @Override
    public String getLogLevel() {
        if (mJsonObject.has("log_level")) {
            return mJsonObject.get("log_level").getAsString();
        } else {
            return "";
        }
    }

    @Override
    public String getLogs() {
        // logs(null) stores a JSON null under "log", and getAsString would throw on it, so the
        // isJsonNull check turns that case into an empty string as well.
        if (mJsonObject.has("log") && !mJsonObject.get("log").isJsonNull()) {
            return mJsonObject.get("log").getAsString();
        }else {
            return "";
        }
    }

    @Override
    public boolean isSend() {
        return isInerSend;
    }

    public static class Builder {
        private CGNormalReportLog currentLog;

        public Builder() {
            currentLog = new CGNormalReportLog();
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * Acts as className(...) plus module(...): the class name becomes the tag returned by
         * getTag(), and the module is set both as a field and as a JSON property.
         */
        public Builder(String className,String module) {
            currentLog = new CGNormalReportLog();
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = module;
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            currentLog.mJsonObject.addProperty("module", module);

        }

        public Builder isSend(boolean send) {
            currentLog.isInerSend = send;
            return this;
        }

        public Builder eventType(StatisticsAlarmsParams.EventType eventType) {
            currentLog.eventType = eventType;
            // name() is called on the argument, so eventType must be non-null.
            currentLog.mJsonObject.addProperty("event_type", eventType.name());
            return this;
        }

        public Builder thirdSdkErrorCode(String errorCode) {
            currentLog.thirdSdkErrorCode = errorCode;
            currentLog.mJsonObject.addProperty("thirdsdk_error_code", errorCode);
            return this;
        }

        public Builder thirdSdkErrorCode(int errorCode) {
            // The field keeps a string while the JSON keeps a number: errorCode 404 gives the
            // field "404" and the JSON value 404. The String overload stores a JSON string
            // instead.
            currentLog.thirdSdkErrorCode = String.valueOf(errorCode);
            currentLog.mJsonObject.addProperty("thirdsdk_error_code", errorCode);
            return this;
        }

        public Builder errorCode(int errorCode) {
            currentLog.errorCode = errorCode;
            // Kept as an int in the inherited field and as a JSON number.
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }


        public Builder eTag(String eTag) {
            currentLog.mJsonObject.addProperty("config_etag", eTag);
            return this;
        }

        /**
         * log 的级别
         **/
        public Builder logLevel(CGLog.LogLevel level) {
            // There is no null check here, unlike logType, so level must be non-null.
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        /**
         * log 的类型
         **/
        public Builder logType(CGLog.LogType type) {
            // A null type is written as "", so getType() returns an empty string whether the type
            // was null or never set.
            currentLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
            return this;
        }

        public Builder module(String module) {
            currentLog.module = module;
            // Gson replaces an existing key, so this overrides the module passed to the
            // two-argument constructor, in both the field and the JSON.
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }



        /**
         * sub module
         */
        public Builder subModule(String subModule) {
            // Set both as the inherited field and as the sub_module property.
            currentLog.subModule = subModule;
            currentLog.mJsonObject.addProperty("sub_module", subModule);
            return this;
        }

        /**
         * 调用栈
         **/
        public Builder className(String tag) {
            // Uses the same key as the two-argument constructor. The last call wins and becomes
            // the result of getTag().
            currentLog.mJsonObject.addProperty("call_stack_symbols", tag);
            return this;
        }


        /**
         * 事件参数
         **/
        public Builder eventParams(String params) {
            // The value is stored under the key target_user_id.
            currentLog.mJsonObject.addProperty("target_user_id", params);
            return this;
        }


        /**
         * 当前状态
         **/
        public Builder currentState(String state) {
            // Stored only in the JSON. No getter reads it back.
            currentLog.mJsonObject.addProperty("current_state", state);

            return this;
        }

        /**
         * 报错的 log
         **/
        public Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public Builder methodName(String methodName) {
            // The method name is kept as serviceName and sent as service_name.
            currentLog.serviceName = methodName;
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        public Builder setHttpUrl(String httpUrl) {
            // Only goes into the JSON payload, under http_url.
            currentLog.mJsonObject.addProperty("http_url", httpUrl);
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so later setter calls still alter
         * it.
         */
        public CGNormalReportLog build() {
            return currentLog;
        }
    }
}

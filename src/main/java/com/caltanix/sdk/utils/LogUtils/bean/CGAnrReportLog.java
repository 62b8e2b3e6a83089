/*
 * Holds an ANR report as a Gson JsonObject filled by the nested Builder. The overridden getters
 * read values back from that same object and return an empty string for any key that was never
 * set. The Builder writes into one instance that it creates up front, and build() hands back that
 * instance.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

public class CGAnrReportLog extends CGBaseLogBean {

    public static String ACCOUNT_MODULE = "account";
    public static String ADJUST_MODULE = "adjust";
    public static String FIREBASE_MODULE = "firebase";
    public static String SHARE_MODULE = "share";
    public static String MARKETING_MODULE = "marketing";
    public static String PAYMENT_MODULE = "payment";
    public static String BI_MODULE = "bi";
    public static String CORE_MODULE = "core";
    public static String CAFFEINE_MODULE = "caffeine";
    public static String DB_MODULE = "database";
    public static String ADVERTISING_MODULE = "advertising";

    /**
     * Starts true and is the value isSend() reports.
     */
    private boolean isInerSend=true;

    @Override
    public String getParamsJson() {
        // Serializes the whole accumulated object, so every property added through the Builder
        // appears in the payload.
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
        // The tag is the call_stack_symbols value, and an empty string when that key is absent.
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
        if (mJsonObject.has("log")) {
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
        private CGAnrReportLog currentLog;

        /**
         * The JSON object is created before any setter can run, because every setter writes
         * straight into it.
         */
        public Builder() {
            currentLog = new CGAnrReportLog();
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * log 的类型
         **/
        public Builder logType(CGLog.LogType type) {
            // A null type is stored as an empty string rather than left out, so getType() then
            // returns "" from the stored value.
            currentLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
            return this;
        }

        /**
         * 原因
         **/
        public Builder reason(String reason) {
            currentLog.mJsonObject.addProperty("reason", reason);
            return this;
        }

        /**
         * 报错的 log
         **/
        public Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }


        /**
         * 发生时间
         **/
        public Builder occurTs(long ts) {
            // Stored as a JSON number. No getter here reads it back, so it only travels inside
            // getParamsJson().
            currentLog.mJsonObject.addProperty("occur_ts", ts);
            return this;
        }


        /**
         * Returns the same instance the setters wrote to, not a copy, so calling setters after
         * build() still changes the built log.
         */
        public CGAnrReportLog build() {
            return currentLog;
        }
    }
}

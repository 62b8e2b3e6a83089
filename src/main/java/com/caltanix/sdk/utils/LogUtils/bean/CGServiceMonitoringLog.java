/*
 * Builds a service monitoring record for one network request. Builder creates an empty record with
 * a fresh JSON object, and each setter writes its value under a snake_case key; serviceName,
 * module, subModule and errorCode are also kept in the base class fields. build() returns the
 * record the builder has been filling, and the getters then report it as a RUM-type log that is
 * always sent, tagged with the service name and leveled by its error code.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * One network request's service monitoring record, reported through CGRumProxy.traceServiceMonitoring.
 */
public class CGServiceMonitoringLog extends CGBaseLogBean {

    @Override
    public String getParamsJson() {
        return mJsonObject.toString();
    }

    @Override
    public String getType() {
        return CGLog.LogType.rum.name();
    }

    @Override
    public String getTag() {
        // Null when setServiceName was never called.
        return serviceName;
    }

    @Override
    public String getLogLevel() {
        // Only codes above 1 count as errors: 1 is the success code that StringUtils.getErrorCode
        // yields and 0 is the default when errorCode() is never called, so 1 or 0 give "d" while
        // 404 gives "e".
        return errorCode > 1 ? CGLog.LogLevel.e.name() : CGLog.LogLevel.d.name();
    }

    @Override
    public String getLogs() {
        return mJsonObject.toString();
    }

    @Override
    public boolean isSend() {
        return true;
    }

    public static class Builder {
        /**
         * The one record this builder fills; build() hands out this same instance, so setters
         * called after build() still change the returned record.
         */
        private CGServiceMonitoringLog currentLog;

        public Builder() {
            currentLog = new CGServiceMonitoringLog();
            currentLog.mJsonObject = new JsonObject();
        }

        public Builder setServiceName(String serviceName) {
            currentLog.serviceName = serviceName;
            // Setting a key again replaces its earlier value in the JSON object, and a null string
            // is stored as a JSON null.
            currentLog.mJsonObject.addProperty("service_name", serviceName);
            return this;
        }

        public Builder setModule(String module) {
            currentLog.module = module;
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }

        public Builder setSubModule(String subModule) {
            currentLog.subModule = subModule;
            currentLog.mJsonObject.addProperty("sub_module", subModule);
            return this;
        }

        public Builder setHttpUrl(String httpUrl) {
            currentLog.mJsonObject.addProperty("http_url", httpUrl);
            return this;
        }

        /**
         * "success" or "failure"
         */
        public Builder setHttpStatus(String httpStatus) {
            currentLog.mJsonObject.addProperty("http_status", httpStatus);
            return this;
        }

        public Builder setRequestStatusCode(int requestStatusCode) {
            currentLog.mJsonObject.addProperty("request_status_code", requestStatusCode);
            return this;
        }

        public Builder setHttpLatency(int httpLatency) {
            currentLog.mJsonObject.addProperty("http_latency", httpLatency);
            return this;
        }

        public Builder setRequestSize(int requestSize) {
            currentLog.mJsonObject.addProperty("request_size", requestSize);
            return this;
        }

        public Builder setResponseSize(int responseSize) {
            currentLog.mJsonObject.addProperty("response_size", responseSize);
            return this;
        }

        /**
         * 请求参数
         */
        public Builder setTargetUserId(String targetUserId) {
            currentLog.mJsonObject.addProperty("target_user_id", targetUserId);
            return this;
        }

        public Builder setRequestId(String requestId) {
            currentLog.mJsonObject.addProperty("request_id", requestId);
            return this;
        }

        public Builder setGameserverId(String gameserverId) {
            currentLog.mJsonObject.addProperty("gameserver_id", gameserverId);
            return this;
        }

        public Builder setRequestTs(long requestTs) {
            currentLog.mJsonObject.addProperty("request_ts", requestTs);
            return this;
        }

        public Builder setReceivedTs(long receivedTs) {
            currentLog.mJsonObject.addProperty("received_ts", receivedTs);
            return this;
        }

        public Builder setResponseData(String responseData) {
            currentLog.mJsonObject.addProperty("response_data", responseData);
            return this;
        }

        /**
         * The value set here drives getLogLevel as well as being reported as "error_code".
         */
        public Builder errorCode(int errorCode) {
            currentLog.errorCode = errorCode;
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        /**
         * No setter is required: a record built with none has an empty JSON object, a null tag and
         * error code 0.
         */
        public CGServiceMonitoringLog build() {
            return currentLog;
        }
    }
}

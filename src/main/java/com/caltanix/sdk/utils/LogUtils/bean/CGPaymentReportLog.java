/*
 * Builds a payment report log as a Gson JsonObject. Each Builder constructor first sets the
 * module, and for the two-argument form the tag as well. It then calls baseParams() to stamp SDK,
 * game, device, user and timing fields, read from the global context and privacy manager at that
 * moment. Fluent setters add payment details such as order, amount, currency and server response
 * as further properties, and build() returns the instance they wrote to. The getters read back
 * type, tag, level and log, and isSend() is fixed to true.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

public class CGPaymentReportLog extends CGBaseLogBean {

    @Override
    public String getParamsJson() {
        // Serializes everything written by the constructor, baseParams() and the setters.
        return mJsonObject.toString();
    }

    @Override
    public String getType() {
        if(mJsonObject.has("log_type")){
            return mJsonObject.get("log_type").getAsString();
        }else {
            // Unlike the other getters, an absent log_type yields null rather than an empty
            // string, so callers must handle null here.
            return null;
        }
    }

    @Override
    public String getTag() {
        if (mJsonObject.has("call_stack_symbols")){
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
        // Payment logs always report as sendable, and no builder method changes this.
        return true;
    }

    public static class Builder {
        private CGPaymentReportLog currentLog;

        public Builder() {
            currentLog = new CGPaymentReportLog();
            currentLog.mJsonObject = new JsonObject();
            // Defaults the module to payment. module() can overwrite it later because Gson
            // replaces existing keys.
            currentLog.mJsonObject.addProperty("module", "payment");
            // Runs after the JSON object exists, since baseParams() writes into
            // currentLog.mJsonObject.
            baseParams();
        }

        /**
         * Same as the no-argument form, but the caller chooses the tag and module, and the module
         * has no default.
         */
        public Builder(String className,String module) {
            currentLog = new CGPaymentReportLog();
            currentLog.mJsonObject = new JsonObject();
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            currentLog.mJsonObject.addProperty("module", module);
            baseParams();
        }

        /**
         * Copies environment values when the builder is created, so later changes to the user,
         * context or device state do not reach a builder that already exists. Each key is set once
         * per constructor call.
         */
        private void baseParams(){
            // The context is fetched only to read the game version below.
            Context activeContext = ContextConstantUtils.getActiveContext();
            String userId = ContextConstantUtils.getUserId();
            currentLog.mJsonObject.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            currentLog.mJsonObject.addProperty("game_version", DeviceUtils.getGameVersionCode(activeContext));
            currentLog.mJsonObject.addProperty("os", DeviceUtils.getOsName());
            currentLog.mJsonObject.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            currentLog.mJsonObject.addProperty("user", userId);
            currentLog.mJsonObject.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            currentLog.mJsonObject.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            currentLog.mJsonObject.addProperty("time_zone", DeviceUtils.getCurrentTimeZone());
            currentLog.mJsonObject.addProperty("carrier", CGSPrivacyDataManager.getInstance().getCarrier());
            // The created property holds the app-live time from SystemUtil, not the moment build()
            // is called.
            currentLog.mJsonObject.addProperty("created", SystemUtil.getAppLiveTime());
        }

        /**
         * paymentAppId
         */
        public Builder paymentAppId(String appId) {
            currentLog.mJsonObject.addProperty("appid", appId);
            return this;
        }

        public Builder errorCode(int errorCode) {
            // Goes in as a JSON number, while errorMsg carries the matching text.
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        public Builder errorMsg(String msg) {
            currentLog.mJsonObject.addProperty("error_msg", msg);
            return this;
        }

        public Builder gateWay(String gateWay) {
            // The key is the camel-case "gateWay", unlike the snake_case keys used elsewhere, so
            // readers must match that exact spelling.
            currentLog.mJsonObject.addProperty("gateWay", gateWay);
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
            // Needs a non-null level, since name() is called on it directly.
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        /**
         * log 的类型
         **/
        public Builder logType(CGLog.LogType type) {
            // Precondition: type must be non-null, as name() is called on it directly with no
            // empty-string fallback.
            currentLog.mJsonObject.addProperty("log_type", type.name());
            return this;
        }
        /**
         * 模块名
         **/
        public Builder module(String module) {
            // Overwrites the module set by either constructor.
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }

        /**
         * 调用栈
         **/
        public Builder className(String tag) {
            // Overwrites the tag from the two-argument constructor. getTag() returns the last
            // value written.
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

            currentLog.mJsonObject.addProperty("current_state", state);
            return this;
        }

        /**
         * 报错的 log
         **/
        public Builder logs(String logs) {
            // The value becomes what getLogs() returns.
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }


        public Builder methodName(String methodName) {
            // Sent under the key service_name.
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        /**
         * 服务器 Id
         */
        public Builder serverId(String mServerId) {
            currentLog.mJsonObject.addProperty("server_id", mServerId);
            return this;
        }

        /**
         * 订单 Id
         */
        public Builder clickId(String mClickId) {
            currentLog.mJsonObject.addProperty("click_id", mClickId);
            return this;
        }

        /**
         * 支付类型
         */
        public Builder clickType(String mPaymentType) {
            currentLog.mJsonObject.addProperty("click_type", mPaymentType);
            return this;
        }

        /**
         * 本次支付的订单号
         */
        public Builder cgRequestId(String cgRequestId) {
            currentLog.mJsonObject.addProperty("cg_request_id", cgRequestId);
            return this;
        }

        /**
         * 支付金额
         */
        public Builder amount(String amount) {
            // The amount is kept as the caller's string with no numeric parsing or rounding here.
            // For example, "0.99" is sent as the JSON string "0.99".
            currentLog.mJsonObject.addProperty("amount", amount);
            return this;
        }


        /**
         * 币种码
         */
        public Builder currencyCode(String amt) {
            currentLog.mJsonObject.addProperty("currency_code", amt);
            return this;
        }

        /**
         * 支付平台交易单号（CG）
         */
        public Builder transactionId(String transactionId) {
            currentLog.mJsonObject.addProperty("transaction_id", transactionId);
            return this;
        }

        /**
         * 支付平台订单状态（CG）
         */
        public Builder state(int state) {
            // Sent as a JSON number, unlike the string-typed ids around it.
            currentLog.mJsonObject.addProperty("state", state);
            return this;
        }

        /**
         * 购买的产品
         */
        public Builder productId(String productid) {
            currentLog.mJsonObject.addProperty("product_id", productid);
            return this;
        }

        /**
         * 直达货
         */

        public Builder throughCargo(String throughCargo) {
            currentLog.mJsonObject.addProperty("through_cargo", throughCargo);
            return this;
        }

        /**
         * 调用的服务器接口
         */

        public Builder path(String path) {
            currentLog.mJsonObject.addProperty("path", path);
            return this;
        }

        /**
         * 服务器返回结果
         */

        public Builder response(String response) {
            // The whole server response is stored as one string value and escaped by Gson on
            // serialization, rather than being parsed into nested JSON.
            currentLog.mJsonObject.addProperty("response", response);
            return this;
        }

        /**
         * provider订单号
         */

        public Builder providerId(String providerId) {
            // Sent under the key provider_order_id.
            currentLog.mJsonObject.addProperty("provider_order_id", providerId);
            return this;
        }

        public CGPaymentReportLog build() {
            // Returns the builder's instance itself, so further setter calls keep changing the
            // built log.
            return currentLog;
        }
    }
}

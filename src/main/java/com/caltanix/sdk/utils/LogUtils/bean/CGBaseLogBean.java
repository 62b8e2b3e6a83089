/*
 * A log record's shared base: builders in subclasses fill the protected fields and mirror them
 * into mJsonObject, while the abstract getters let each subclass choose its type, tag and level
 * from those values. LogUtil reads the record only through these getters and the JSON object, so a
 * value set on a field but never added to mJsonObject is not printed or sent.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.google.gson.JsonObject;

/**
 * A log record: its fields are kept in mJsonObject, which LogUtil prints and hands to RUM.
 */
public abstract class CGBaseLogBean {

    /**
     * Values for module; a builder stores the chosen one both in the field and as the JSON
     * "module" property.
     */
    public static final String ACCOUNT_MODULE = "account";
    public static final String ADJUST_MODULE = "adjust";
    public static final String ADVERTISING_MODULE = "advertising";
    public static final String BI_MODULE = "bi";
    public static final String CN_MODULE = "cn";
    public static final String CORE_MODULE = "core";
    public static final String DB_MODULE = "database";
    public static final String DOMAIN_CONNECTIVITY_MODULE = "domain_connectivity";
    public static final String FACEBOOK_MODULE = "facebook";
    public static final String GLOBAL_MODULE = "global";
    public static final String GOOGLE_MODULE = "google";
    public static final String GOOGLE_PAY_MODULE = "googleiab";
    public static final String MARKETING_MODULE = "marketing";
    public static final String PAYMENT_MODULE = "payment";
    public static final String RUM_MODULE = "rum";
    public static final String SOCIAL_MODULE = "social";
    public static final String TOOLS_MODULE = "tools";

    /**
     * Public and filled directly by builders; it is the body that getParamsJson and getLogs
     * serialize.
     */
    public JsonObject mJsonObject;

    protected String module;
    protected String subModule;
    protected StatisticsAlarmsParams.EventType eventType;
    /**
     * Stays 0 until a builder sets it; CGServiceMonitoringLog uses it to pick the log level.
     */
    protected int errorCode;
    protected String thirdSdkErrorCode;
    protected String serviceName;

    public abstract String getParamsJson();

    /**
     * "rum" when the log is also sent to RUM.
     */
    public abstract String getType();

    public abstract String getTag();

    /**
     * The name of a CGLog.LogLevel, or "" when none is set.
     */
    public abstract String getLogLevel();

    public abstract String getLogs();

    public abstract boolean isSend();

    public String getModule() {
        return module;
    }

    public String getSubModule() {
        return subModule;
    }

    public StatisticsAlarmsParams.EventType getEventType() {
        return eventType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getThirdSdkErrorCode() {
        return thirdSdkErrorCode;
    }

    public String getServiceName() {
        return serviceName;
    }
}

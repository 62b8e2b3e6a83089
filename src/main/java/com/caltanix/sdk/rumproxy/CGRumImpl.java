/*
 * Defines the contract for the RUM backend: tracing ANR, raw JSON, payment, service-monitoring and
 * crash events; foreground and background changes; accessors for app and payment credentials and
 * the endpoint; and alarm-data reporting. CGRumProxy implements it by forwarding to an instance
 * registered with it.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

/**
 * RUM业务接口类
 */
public interface CGRumImpl {

    /**
     * Tags each traced event by category. RumBaseEvent uses RUM_NORMAL unless a subclass changes
     * it.
     */
    enum RumType {
        RUM_NORMAL,
        RUM_PAYMENT,
        RUM_ANR,
        RUM_ALARM
    }

    /**
     *  上报anr信息
     */
    void traceAnr();

    /**
     *  将JsonObject格式数据直接记录
     */
    void traceJosnEvent(String eventName, JsonObject element, RumType type);

    /**
     * 内购相关的traceEvents信息
     * @param element 自定义JsonObject
     */
    void tracePaymentEvent(JsonObject element);

    /**
     * 服务监控日志traceEvent String类别
     */
    void traceServiceMonitoring(String module, String subModule, String serviceName, int errorCode, int thirdSdkErrorCode, int requestStatusCode);

    /**
     * 服务监控日志traceEvents 自定义类别
     */
    void traceServiceMonitoring(String module, String subModule, String serviceName, int errorCode, int thirdSdkErrorCode, int requestStatusCode, String platform, String gameId, String appVersion, long eventTs, long sdkVersion, String properties);

    /**
     * 服务监控日志traceEvent为保底类别
     */
    void traceServiceMonitoring(CGServiceMonitoringLog monitoringLog);

    //AppState注册

    /**
     * App切换前台
     */
    void appForeGround();

    /**
     * App切换后台
     */
    void appBackGround();

    /**
     * app奔溃事件上报
     */
    void appCrashEvent(JsonObject props);

    /**
     * Through CGRumProxy, this and the accessors below return null until an implementation is
     * registered.
     */
    String getAppId();

    String getAppVersion();

    String getAppTag();

    String getAppKey();

    String getEndpoint();

    String getPaymentAppTag();

    String getPaymentAppKey();

    /**
     * 服务监控数据上报
     */
    void reportAlarmData(StatisticsAlarmsParams params);
}

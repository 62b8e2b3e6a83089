/*
 * Singleton that forwards each CGRumImpl call to the implementation stored by setCGRum. While none
 * is set, void calls do nothing and getters return null. The only added logic is in
 * traceServiceMonitoring(CGServiceMonitoringLog), which also turns high error codes into alarm
 * reports. reportAlarmData is further gated by the static isReportAlarmData flag, which is false
 * until assigned.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

public class CGRumProxy implements CGRumImpl {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final CGRumProxy instance = new CGRumProxy();

    private CGRumProxy() {
    }

    public static CGRumProxy getInstance() {
        return instance;
    }

    /**
     * The single delegate. Replacing it sends every later call to the new implementation, and
     * setting null turns the proxy back into a no-op.
     */
    private CGRumImpl cgRum;

    // 数据上报开关
    public static boolean isReportAlarmData;

    public void setCGRum(CGRumImpl cgRum) {
        this.cgRum = cgRum;
    }

    @Override
    public void traceAnr() {
        if (this.cgRum != null) {
            this.cgRum.traceAnr();
        }
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject element, RumType type) {
        if (this.cgRum != null) {
            this.cgRum.traceJosnEvent(eventName, element, type);
        }
    }

    @Override
    public void tracePaymentEvent(JsonObject element) {
        if (this.cgRum != null) {
            this.cgRum.tracePaymentEvent(element);
        }
    }

    @Override
    public void traceServiceMonitoring(String module, String subModule, String serviceName, int errorCode, int thirdSdkErrorCode, int requestStatusCode) {
        if (this.cgRum != null) {
            this.cgRum.traceServiceMonitoring(module, subModule, serviceName, errorCode, thirdSdkErrorCode, requestStatusCode);
        }
    }

    @Override
    public void traceServiceMonitoring(String module, String subModule, String serviceName, int errorCode, int thirdSdkErrorCode, int requestStatusCode, String platform, String gameId, String appVersion, long eventTs, long sdkVersion, String properties) {
        if (this.cgRum != null) {
            this.cgRum.traceServiceMonitoring(module, subModule, serviceName, errorCode, thirdSdkErrorCode, requestStatusCode, platform, gameId, appVersion, eventTs, sdkVersion, properties);
        }
    }

    @Override
    public void traceServiceMonitoring(CGServiceMonitoringLog monitoringLog) {
        // Error codes of 0 and 1 send no alarm, while 2 or higher does. The event type is forced
        // to server failure, overriding whatever the log bean supplied. The alarm goes through
        // reportAlarmData, so it needs both the delegate and the flag.
        if ((null != monitoringLog) && (monitoringLog.getErrorCode() > 1)) {
            StatisticsAlarmsParams params = new StatisticsAlarmsParams(monitoringLog);
            params.eventType = StatisticsAlarmsParams.EventType.cg__server_failure_event;
            reportAlarmData(params);
        }

        // The log is forwarded to the delegate whatever its error code.
        if (this.cgRum != null) {
            this.cgRum.traceServiceMonitoring(monitoringLog);
        }
    }

    @Override
    public void appForeGround() {
        if (this.cgRum != null) {
            this.cgRum.appForeGround();
        }
    }

    @Override
    public void appBackGround() {
        if (this.cgRum != null) {
            this.cgRum.appBackGround();
        }
    }

    @Override
    public void appCrashEvent(JsonObject props) {
        if (this.cgRum != null) {
            this.cgRum.appCrashEvent(props);
        }
    }

    @Override
    public String getAppId() {
        // Each getter below follows the same pattern: it returns the delegate's value, or null
        // without one.
        if (this.cgRum != null) {
            return cgRum.getAppId();
        }
        return null;
    }

    @Override
    public String getAppVersion() {
        if (this.cgRum != null) {
            return cgRum.getAppVersion();
        }
        return null;
    }

    @Override
    public String getAppTag() {
        if (cgRum != null) {
            return cgRum.getAppTag();
        }
        return null;
    }

    @Override
    public String getAppKey() {
        if (cgRum != null) {
            return cgRum.getAppKey();
        }
        return null;
    }

    @Override
    public String getEndpoint() {
        if (cgRum != null) {
            return cgRum.getEndpoint();
        }
        return null;
    }

    @Override
    public String getPaymentAppTag() {
        if (cgRum != null) {
            return cgRum.getPaymentAppTag();
        }
        return null;
    }

    @Override
    public String getPaymentAppKey() {
        if (cgRum != null) {
            return cgRum.getPaymentAppKey();
        }
        return null;
    }

    @Override
    public void reportAlarmData(StatisticsAlarmsParams params) {
        // Both conditions must hold. With the flag left at its default false, no alarm reaches the
        // delegate.
        if (cgRum != null && isReportAlarmData) {
            cgRum.reportAlarmData(params);
        }
    }
}

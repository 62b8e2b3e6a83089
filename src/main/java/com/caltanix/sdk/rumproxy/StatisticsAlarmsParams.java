/*
 * Holds one alarm record and serializes it to a flat JSON string with "cg__" keys. Every value is
 * a string, and null, empty or zero values are omitted. A record is either filled field by field
 * or seeded from a CGBaseLogBean, which copies event type, module, submodule, error codes and
 * service name and leaves the other fields at their defaults. eventType starts as client failure.
 */
package com.caltanix.sdk.rumproxy;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.google.gson.JsonObject;

public class StatisticsAlarmsParams {

    public String environment;                  // 环境（dev,alpha,production等）
    public String dataVersion;                  // 数据版本（游戏版本）
    public String gameId;                       // 游戏ID
    public String appVersion;                   // APP版本号
    public String platform;                     // 平台: android, ios, mobile
    public EventType eventType = EventType.cg__client_failure_event; // 事件类型（如cg__server_failure_event, cg__crash_event等）(保底字段)
    public String moduleName;                   // 子event类型 包含参数(bi, sdkInternal, storage, login, payment, pushNotification, RUM, activity, thirdSdk etc)
    public String submoduleName;
    public long   eventTs;                      // 事件时间戳（ms毫秒） // 报错事件时间戳(保底字段)
    public String sdkVersion;                   // SDK版本号
    public int    errorCode;                    // 出错代码(预制错误码)(保底字段)
    public String thirdSdkErrorCode;            // 第三方sdk错误码(保底字段)
    public String serviceName;                  // 通信接口等服务的名字 (保底字段)
    public int    requestStatusCode;            // 请求响应码
    public JsonObject properties;               // 事件属性

    public StatisticsAlarmsParams() {
    }

    /**
     * logBean must be non-null. A null event type from it keeps the default
     * cg__client_failure_event.
     */
    public StatisticsAlarmsParams(CGBaseLogBean logBean) {
        if (logBean.getEventType() != null) {
            this.eventType = logBean.getEventType();
        }
        this.moduleName = logBean.getModule();
        this.submoduleName = logBean.getSubModule();
        this.errorCode = logBean.getErrorCode();
        this.thirdSdkErrorCode = logBean.getThirdSdkErrorCode();
        this.serviceName = logBean.getServiceName();
    }

    public enum EventType {
        cg__crash_event,
        cg__server_failure_event,
        cg__client_failure_event


    }

    public String toCustomJsonString(){
        JsonObject eventData = new JsonObject();
        // eventType must be non-null here, because name() is called on it. The value written is
        // the constant's name, such as "cg__server_failure_event".
        addKeyValueToJsonObject(eventData, "cg__event_name", eventType.name());
        addKeyValueToJsonObject(eventData, "cg__environment", environment);
        addKeyValueToJsonObject(eventData, "cg__data_version", dataVersion);
        addKeyValueToJsonObject(eventData, "cg__game_id", gameId);
        addKeyValueToJsonObject(eventData, "cg__app_version", appVersion);
        addKeyValueToJsonObject(eventData, "cg__platform", platform);
        addKeyValueToJsonObject(eventData, "cg__module_name", moduleName);
        addKeyValueToJsonObject(eventData, "cg__submodule_name", submoduleName);
        // Zero counts as absent. For example, eventTs 0 is omitted and 1500 becomes "1500".
        addKeyValueToJsonObject(eventData, "cg__event_ts", eventTs == 0 ? null : String.valueOf(eventTs));
        addKeyValueToJsonObject(eventData, "cg__sdk_version", sdkVersion);
        // Only exactly 0 is dropped. A negative code is still written.
        addKeyValueToJsonObject(eventData, "cg__error_code", errorCode == 0 ? null : String.valueOf(errorCode));
        addKeyValueToJsonObject(eventData, "cg__thirdsdk_error_code", thirdSdkErrorCode);
        addKeyValueToJsonObject(eventData, "cg__service_name", serviceName);
        addKeyValueToJsonObject(eventData, "cg__request_status_code", requestStatusCode == 0 ? null : String.valueOf(requestStatusCode));
        if (properties != null) {
            // properties is stored as a JSON string inside the event, not as a nested object.
            addKeyValueToJsonObject(eventData, "cg__properties", properties.toString());
        }
        return eventData.toString();
    }


    /**
     * Skips a null target, an empty key or an empty value. Adding an existing key replaces its
     * value.
     */
    public void addKeyValueToJsonObject(JsonObject eventData, String key, String value){
        if (eventData != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            eventData.addProperty(key, value);
        }
    }
}

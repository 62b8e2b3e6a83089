package com.caltanix.sdk.rum;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * The RUM module: reads the rum config, stands behind CGRumProxy, builds the RUM events and hands
 * them to the RUM storage (rum.RumStorageSmart with its rum.RumConfig), which sends them.
 * The storage is reached by name, so RUM events go nowhere while it is not part of the build.
 */
public class CGRum implements CGRumImpl {
    private static final String LOG_TAG = "CGRum";
    private static final String RUM_CONFIG_CLASS = "com.caltanix.sdk.rum.RumConfig";
    private static final String RUM_STORAGE_CLASS = "com.caltanix.sdk.rum.RumStorageSmart";

    private static final CGRum instance = new CGRum();

    private String appId;
    private String appTag;
    private String appKey;
    private String dataVersion;
    private String endpoint;
    private String paymentAppTag;
    private String paymentAppKey;

    private volatile Object storage;

    private CGRum() {
    }

    public static CGRum getInstance() {
        return instance;
    }

    /**
     * @param config the rum config: app_id, app_tag, app_key, data_version, log_agent_url,
     *               payment_app_tag, payment_app_key (optional), report_alarm_data (optional)
     */
    public void initialize(JSONObject config) throws Exception {
        appId = config.getString("app_id");
        appTag = config.getString("app_tag");
        appKey = config.getString("app_key");
        dataVersion = config.getString("data_version");
        endpoint = config.getString("log_agent_url");
        paymentAppTag = config.optString("payment_app_tag");
        paymentAppKey = config.optString("payment_app_key");
        CGRumProxy.isReportAlarmData = config.optBoolean("report_alarm_data", false);
        initStorage(config);
        CGRumProxy.getInstance().setCGRum(this);
    }

    private synchronized void initStorage(JSONObject config) {
        try {
            Class<?> configClass = Class.forName(RUM_CONFIG_CLASS);
            Object rumConfig = configClass.getConstructor(JSONObject.class).newInstance(config);
            if (storage == null) {
                storage = Class.forName(RUM_STORAGE_CLASS).getConstructor(Context.class, configClass)
                        .newInstance(ContextConstantUtils.getActiveContext(), rumConfig);
            } else {
                storage.getClass().getMethod("setmRumConfig", configClass).invoke(storage, rumConfig);
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "RUM storage not available: " + e);
        }
    }

    private synchronized void addQueue(String element) {
        if (storage == null) {
            return;
        }
        try {
            storage.getClass().getMethod("addQueue", String.class).invoke(storage, element);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM addQueue failed: " + e);
        }
        if (SystemUtil.isNetworkConnected()) {
            sendQueue();
        }
    }

    private synchronized void sendQueue() {
        if (storage == null) {
            return;
        }
        try {
            storage.getClass().getMethod("sendQueueFirst").invoke(storage);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "RUM sendQueueFirst failed: " + e);
        }
    }

    /**
     * the event in the RUM format: attributes, with the base properties and the given ones in "properties"
     */
    private JsonObject buildEvent(String eventName, JsonObject element) {
        Context context = ContextConstantUtils.getActiveContext();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("app_id", appId);
        attributes.addProperty("data_version", dataVersion);
        attributes.addProperty("event", eventName);
        attributes.addProperty("rum_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        long ts = SystemUtil.getAppLiveTime();
        if (ts <= 0) {
            ts = System.currentTimeMillis();
        }
        attributes.addProperty("ts", String.valueOf(ts));
        if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            attributes.addProperty("session_id", CGSDKBiSession.getSessionId());
        }
        if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            attributes.addProperty("user_id", ContextConstantUtils.getUserId());
        }

        JsonObject properties = new JsonObject();
        properties.addProperty("app_version", DeviceUtils.getGameVersionName(context));
        properties.addProperty("app_build_code", DeviceUtils.getGameVersionCode(context));
        properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
        properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
        properties.addProperty("os", DeviceUtils.getOsName());
        properties.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
        properties.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        if (element != null) {
            for (Map.Entry<String, JsonElement> entry : element.entrySet()) {
                properties.add(entry.getKey(), entry.getValue());
            }
        }
        attributes.add("properties", properties);
        return attributes;
    }

    @Override
    public void traceAnr() {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement line : Looper.getMainLooper().getThread().getStackTrace()) {
            stack.append(line).append('\n');
        }
        JsonObject props = new JsonObject();
        props.addProperty("reason", "anr");
        props.addProperty("log", stack.toString());
        props.addProperty("occur_ts", System.currentTimeMillis());
        traceJosnEvent("anr_log", props, RumType.RUM_ANR);
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject element, RumType type) {
        if (storage == null) {
            return;
        }
        addQueue(type.name() + buildEvent(eventName, element));
    }

    @Override
    public void tracePaymentEvent(JsonObject element) {
        traceJosnEvent("payment_log", element, RumType.RUM_PAYMENT);
    }

    @Override
    public void traceServiceMonitoring(String module, String subModule, String serviceName, int errorCode, int thirdSdkErrorCode, int requestStatusCode) {
        CGServiceMonitoringLog log = new CGServiceMonitoringLog.Builder()
                .setModule(module)
                .setSubModule(subModule)
                .setServiceName(serviceName)
                .setRequestStatusCode(requestStatusCode)
                .errorCode(errorCode)
                .build();
        log.mJsonObject.addProperty("thirdsdk_error_code", thirdSdkErrorCode);
        traceServiceMonitoring(log);
    }

    /**
     * one request's service monitoring record, its fields given in the order of CGServiceMonitoringLog.Builder
     */
    @Override
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize, String targetUserId, String requestId, String gameserverId, long requestTs, long receivedTs, String responseData) {
        traceServiceMonitoring(new CGServiceMonitoringLog.Builder()
                .setServiceName(serviceName)
                .setHttpUrl(httpUrl)
                .setHttpStatus(httpStatus)
                .setHttpLatency(httpLatency)
                .setRequestSize(requestSize)
                .setResponseSize(responseSize)
                .setTargetUserId(targetUserId)
                .setRequestId(requestId)
                .setGameserverId(gameserverId)
                .setRequestTs(requestTs)
                .setReceivedTs(receivedTs)
                .setResponseData(responseData)
                .build());
    }

    @Override
    public void traceServiceMonitoring(CGServiceMonitoringLog monitoringLog) {
        traceJosnEvent("service_monitoring", monitoringLog.mJsonObject, RumType.RUM_NORMAL);
    }

    @Override
    public void appForeGround() {
        sendQueue();
    }

    @Override
    public void appBackGround() {
        sendQueue();
    }

    @Override
    public void appCrashEvent(JsonObject props) {
        traceJosnEvent("app_crash", props, RumType.RUM_NORMAL);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppVersion() {
        return dataVersion;
    }

    @Override
    public String getAppTag() {
        return appTag;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getPaymentAppTag() {
        return paymentAppTag;
    }

    @Override
    public String getPaymentAppKey() {
        return paymentAppKey;
    }

    /**
     * completes the alarm with the game's and the SDK's data and queues it for the alarm channel
     */
    @Override
    public void reportAlarmData(StatisticsAlarmsParams params) {
        if (storage == null) {
            return;
        }
        Context context = ContextConstantUtils.getActiveContext();
        if (params.environment == null) {
            params.environment = RuntimeConstantsUtils.getEnvironment();
        }
        if (params.dataVersion == null) {
            params.dataVersion = dataVersion;
        }
        if (params.gameId == null) {
            params.gameId = ContextConstantUtils.getGameId();
        }
        if (params.appVersion == null) {
            params.appVersion = DeviceUtils.getGameVersionName(context);
        }
        if (params.platform == null) {
            params.platform = ContextConstantUtils.PLATFORM;
        }
        if (params.sdkVersion == null) {
            params.sdkVersion = ContextConstantUtils.getSdkVersion();
        }
        if (params.eventTs == 0) {
            long ts = SystemUtil.getAppLiveTime();
            params.eventTs = ts > 0 ? ts : System.currentTimeMillis();
        }
        addQueue(RumType.RUM_ALARM.name() + params.toCustomJsonString());
    }
}

/*
 * Process-wide singleton that holds the RUM settings read in initialize. It turns events, service
 * monitoring records, crashes, ANR stacks and alarms into queued strings, then sends the queue.
 * Nothing is queued until initialize has created the storage. Each queued item is a RumType name
 * followed by the event's or alarm's text. Queueing sends at once when the network is connected,
 * and a move to the foreground or background sends as well. Access to the queue goes through
 * methods synchronized on the instance.
 */
package com.caltanix.sdk.rum;

import android.content.Context;
import android.os.Looper;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * The RUM module: reads the rum config, stands behind CGRumProxy, builds the RUM events (RumBaseEvent),
 * keeps those that RumSampler lets through and hands them to RumStorageSmart, which sends them.
 */
public class CGRum implements CGRumImpl {
    private static final String LOG_TAG = "CGRum";

    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    private static final CGRum instance = new CGRum();

    private String appId;
    private String appTag;
    private String appKey;
    private String dataVersion;
    private String endpoint;
    private String paymentAppTag;
    private String paymentAppKey;

    /**
     * These are volatile because traceEvent and reportAlarmData read them without the lock, while
     * initStorage may set them on another thread.
     */
    private volatile RumConfig rumConfig;
    private volatile RumStorageSmart storage;

    private CGRum() {
    }

    public static CGRum getInstance() {
        return instance;
    }

    /**
     * @param config the rum config: app_id, app_tag, app_key, data_version, log_agent_url,
     *               payment_app_tag, payment_app_key, anr_app_tag, anr_app_key, report_alarm_data (optional),
     *               the sampling of RumSampler: sample_rate, event_white_list, service_name_white_list,
     *               user_white_list, user_black_list (optional)
     */
    public void initialize(JSONObject config) throws Exception {
        // getString throws for a missing required key. A config without app_id, app_tag, app_key,
        // data_version or log_agent_url therefore stops initialize before storage is created and
        // before CGRumProxy receives the instance.
        appId = config.getString("app_id");
        appTag = config.getString("app_tag");
        appKey = config.getString("app_key");
        dataVersion = config.getString("data_version");
        endpoint = config.getString("log_agent_url");
        // optString gives an empty string when a payment key is missing.
        paymentAppTag = config.optString("payment_app_tag");
        paymentAppKey = config.optString("payment_app_key");
        // A static flag on CGRumProxy, false unless the config turns it on.
        CGRumProxy.isReportAlarmData = config.optBoolean("report_alarm_data", false);
        RumSampler.getInstance().initialize(config);
        // Sampling and storage are set up before the instance is handed to CGRumProxy.
        initStorage(new RumConfig(config));
        CGRumProxy.getInstance().setCGRum(this);
    }

    private synchronized void initStorage(RumConfig config) {
        rumConfig = config;
        // Calling initialize again keeps the existing storage object and only gives it the new
        // config.
        if (storage == null) {
            storage = new RumStorageSmart(ContextConstantUtils.getActiveContext(), config);
        } else {
            storage.setmRumConfig(config);
        }
    }

    private synchronized void addQueue(String element) {
        if (storage == null) {
            return;
        }
        storage.addQueue(element);
        // Offline, the element waits in storage until a later send, such as a foreground or
        // background change.
        if (SystemUtil.isNetworkConnected()) {
            sendQueue();
        }
    }

    private synchronized void sendQueue() {
        if (storage == null) {
            return;
        }
        storage.sendQueueFirst();
    }

    /**
     * queues the event under its channel, unless RumSampler drops it or its channel is off (ANR without its app)
     */
    public void traceEvent(RumBaseEvent event, RumType type) {
        if (storage == null) {
            return;
        }
        // ANR events are dropped when the config turns ANR tracing off. rumConfig is assigned
        // before storage in initStorage, so it is non-null once storage is.
        if (type == RumType.RUM_ANR && !rumConfig.traceAnrEnable()) {
            return;
        }
        // Sampling is checked after the ANR switch, so a switched-off ANR is never logged as
        // sampled out.
        if (!RumSampler.getInstance().isEventShouldBeSent(event)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "RUM event sampled out: " + event.eventName);
            return;
        }
        // The queued string is the RumType name directly followed by the event's toString, e.g.
        // "RUM_PAYMENT" plus the payment event.
        addQueue(type.name() + event);
    }

    @Override
    public void traceAnr() {
        StringBuilder stack = new StringBuilder();
        // Captures the main thread's current stack, one frame per line, from whatever thread calls
        // traceAnr.
        for (StackTraceElement line : Looper.getMainLooper().getThread().getStackTrace()) {
            stack.append(line).append('\n');
        }
        JsonObject props = new JsonObject();
        props.addProperty("reason", "anr");
        props.addProperty("log", stack.toString());
        // The occurrence time is in wall-clock milliseconds at capture.
        props.addProperty("occur_ts", System.currentTimeMillis());
        traceJosnEvent("anr_log", props, RumType.RUM_ANR);
    }

    @Override
    public void traceJosnEvent(String eventName, JsonObject element, RumType type) {
        if (storage == null) {
            return;
        }
        // Each call builds a fresh event, and every top-level member of element is copied into its
        // properties.
        RumBaseEvent event = new RumBaseEvent(eventName);
        if (element != null) {
            for (Map.Entry<String, JsonElement> entry : element.entrySet()) {
                event.getProperties().add(entry.getKey(), entry.getValue());
            }
            if (element.has("service_name")) {
                // RumSampler keeps the services of its service_name_white_list by this attribute
                event.getAttributes().add("service_name", element.get("service_name"));
            }
        }
        traceEvent(event, type);
    }

    @Override
    public void tracePaymentEvent(JsonObject element) {
        traceJosnEvent("payment_log", element, RumType.RUM_PAYMENT);
    }

    /**
     * sends a log record (its JSON, e.g. a CGPaymentReportLog's getParamsJson()) as an event of the channel
     */
    public void sendEventAction(String eventJson, RumChannel channel) {
        // eventJson must be a JSON object: other JSON throws IllegalStateException, and invalid
        // text throws a parse exception.
        traceJosnEvent(channel.eventName, JsonParser.parseString(eventJson).getAsJsonObject(), channel.rumType);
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
        // The third-party error code is written straight into the built record's JSON, next to the
        // builder's fields.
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
        // Every monitoring record goes out as a service_monitoring event on the normal channel.
        // When its JSON has service_name, that value also becomes an attribute for sampling.
        traceJosnEvent("service_monitoring", monitoringLog.mJsonObject, RumType.RUM_NORMAL);
    }

    @Override
    public void appForeGround() {
        // A move to the foreground and a move to the background both trigger a send of what is
        // queued.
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
        // The app version reported to RUM is the config's data_version.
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
        // Alarms skip RumSampler and the ANR switch, but still need initialize to have created the
        // storage.
        if (storage == null) {
            return;
        }
        Context context = ContextConstantUtils.getActiveContext();
        // Only fields the caller left null are filled in; a value already set is kept.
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
        // 0 means unset: SystemUtil.getAppLiveTime is used when it is positive, otherwise the
        // current time in milliseconds.
        if (params.eventTs == 0) {
            long ts = SystemUtil.getAppLiveTime();
            params.eventTs = ts > 0 ? ts : System.currentTimeMillis();
        }
        // Queued like events, with the alarm type's name as the prefix, and sent at once when the
        // network is connected.
        addQueue(RumType.RUM_ALARM.name() + params.toCustomJsonString());
    }
}

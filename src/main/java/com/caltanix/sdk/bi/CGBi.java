/*
 * Collects analytics events from the app and the SDK's lifecycle callbacks and sends them to a log
 * endpoint, mostly through one shared CGBiManager queue. initialize reads the app tag, key, data
 * version and endpoint from config, builds or reconfigures the manager through initSendManager,
 * and can register a domain list whose connectivity checks later swap in a reachable endpoint.
 * Session state is a static flag plus the id held by CGSDKBiSession: login, game-server start,
 * foreground, background, logout and destroy callbacks emit session start and end events. Most
 * report methods prefix the event name to a JSON string, queue it, and flush at once when the
 * network is up. sdkInnerEventReport instead posts one signed request directly.
 */
package com.caltanix.sdk.bi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiDataMsg;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiCustomEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionEndEvent;
import com.caltanix.sdk.bi.events.BiKpiSessionStartEvent;
import com.caltanix.sdk.bi.events.BiPaymentFailCustomEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.biproxy.BIDataInfo;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton: every caller reaches the same instance through getInstance, while the config
 * values and the manager are static and so are shared by all code in the process.
 */
public class CGBi extends BaseModule implements Proguard {

    /**
     * Null until initSendManager first runs; every queueing method checks it and silently drops
     * the event while it is still null.
     */
    private static CGBiManager sendBiManager;
    /**
     * FUNCTION_TAG_QA is a compile-time constant, so reading it here before its declaration still
     * yields its text rather than null.
     */
    protected static final String LOG_TAG = CGBi.class.getSimpleName() + " " + CGBi.FUNCTION_TAG_QA;
    public static final String FUNCTION_TAG_QA = "[BI_FUN_TAG]";
    private static final String URL_PATH = "log";

    /**
     * These four static values are set by initialize and read by initSendManager, the getters and
     * the report methods; until then they are null.
     */
    private static String appTag;
    private static String appKey;
    private static String dataVersion;
    private static String endpoint;
    public static final String KEY_GOOGLE_PLAY_AD_ID = "CG_BI_GOOGLE_PLAY_AD_ID";

    /**
     * Written from the background thread started by initializeGooglePlayAdId and read by
     * getGooglePlayAdId.
     */
    private String googlePlayAdId;

    private static final int OFFLINE_PACKAGE_COUNT = 20;
    private String CORE_DEFAULT_TIME_STEMP = "2419200000";
    private static final long ONE_DAY_MINSECONDS = 86400000L;

    /**
     * Days-based settings from config; offline_custom_timeout is read after offline_timeout, so
     * when both keys are present the custom value wins.
     */
    private int offlineTimeOut = 14;
    private int offlineKpiTimeOut = 28;
    /**
     * 5 * 60 * 1000 = 300000 ms between repeated domain connectivity checks.
     */
    private static final long DOMAIN_CONNECTIVITY_INTERVAL = 5 * 60 * 1000L;//检测间隔

    /**
     * Set from the optional debug config key.
     */
    protected static boolean isTraceBiToRum = false;

    private String installSource;

    /**
     * Created during class initialization, so getInstance never returns null.
     */
    private static final CGBi instance = new CGBi();
    public static CGBi getInstance(){
        return instance;
    }
    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                    .build());
            // bi_app_tag, bi_app_key and data_version are read with getString, which throws
            // JSONException when a key is absent; the later optional keys are then never read.
            appTag = config.getString("bi_app_tag");
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "bi_app_key", appTag);
            appKey = config.getString("bi_app_key");
            dataVersion = config.getString("data_version");
            // An explicit log_agent_url sets the endpoint and builds the manager right away,
            // before any domain list is considered.
            if (config.has("log_agent_url")) {
                endpoint = config.getString("log_agent_url");
                initSendManager();
            }
            if (config.has("offline_timeout")) {
                offlineTimeOut = config.getInt("offline_timeout");
            }
            if (config.has("debug")) {
                isTraceBiToRum = config.getBoolean("debug");
            }
            if (config.has("offline_custom_timeout")) {
                offlineTimeOut = config.getInt("offline_custom_timeout");
            }
            if (config.has("offline_kpi_timeout")) {
                offlineKpiTimeOut = config.getInt("offline_kpi_timeout");
            }
            // Starts the asynchronous advertising-ID lookup so the value may be ready by the time
            // reports need it.
            this.initializeGooglePlayAdId();
            JSONArray mobileDoaminInfo = null;
            if (config.has("mobile_domain_list")) {
                mobileDoaminInfo = config.getJSONArray("mobile_domain_list");
            }

            // With a non-empty domain list, the first entry becomes the endpoint only when
            // log_agent_url gave none. The checker then keeps re-testing the whole list every five
            // minutes.
            if (mobileDoaminInfo != null && mobileDoaminInfo.length() > 0) {
                List<String> mobileDoaminList = new ArrayList<>();
                for (int i = 0; i < mobileDoaminInfo.length(); i++) {
                    mobileDoaminList.add(mobileDoaminInfo.getString(i));
                }
                if (mobileDoaminList.size() > 0) {
                    if (TextUtils.isEmpty(endpoint)) {
                        // The endpoint is the first domain run through
                        // StringUtils.supplementingSlash, with the literal "log" appended.
                        endpoint = StringUtils.supplementingSlash(mobileDoaminList.get(0)) + CGBi.URL_PATH;
                        initSendManager();
                    }
                    CGDomainConnectivityInfo cgDomainConnectivityInfo = new CGDomainConnectivityInfo(mobileDoaminList, CGNormalReportLog.BI_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String domain, String pingDelayTimes) {
                            // On a failed check the old endpoint is kept. In both branches a
                            // non-empty endpoint re-runs initSendManager, which now reconfigures
                            // the existing manager instead of creating one.
                            if (error != null) {
                                String errorMsg = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "BI DomainConnectivityCheck error:" + errorMsg);
                            } else if (!TextUtils.isEmpty(domain)) {
                                endpoint = StringUtils.supplementingSlash(domain) + CGBi.URL_PATH;
                            }
                            if (!TextUtils.isEmpty(endpoint)) {
                                initSendManager();
                            }
                        }
                    });
                    cgDomainConnectivityInfo.setIntervalTime(DOMAIN_CONNECTIVITY_INTERVAL);
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(cgDomainConnectivityInfo);
                }
            } else {
                // Without a domain list the manager is still built or reconfigured, even when the
                // endpoint is null because log_agent_url was absent.
                initSendManager();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("BI Module initialize failed").build());
        }
    }

    /**
     * Also publishes the current tag, key, version and endpoint to RuntimeConstantsUtils on each
     * call, so other code sees the latest endpoint after a domain switch.
     */
    private void initSendManager() {
        RuntimeConstantsUtils.setBiDataInfo(new BIDataInfo(appTag, appKey, dataVersion, endpoint));
        CGBiConfig.Builder builder = new CGBiConfig.Builder()
                .addAppId(appTag)
                .addAppKey(appKey)
                .addEndPoint(endpoint);
        // The first call creates the manager. Later calls only swap its config and raise
        // moduleInitialized, which traceEvent(String, JSONObject) requires. For example, with
        // log_agent_url set and no domain list, initialize calls this twice: once to create, then
        // once to reconfigure.
        if (sendBiManager == null) {
            sendBiManager = new CGBiManager(ContextConstantUtils.getActiveContext(), builder.build());
        } else {
            sendBiManager.setConfig(builder.build());
            moduleInitialized = true;
        }
    }

    /**
     * In media-CN mode a non-empty media_channel_name value from the normal key-value store takes
     * precedence. Otherwise the value given to setInstallSource is returned, which may be null.
     */
    public String getInstallSource() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            Object o = ContextConstantUtils.getNormalKV("media_channel_name");
            if (o != null && !TextUtils.isEmpty(String.valueOf(o))) {
                return String.valueOf(o);
            }
        }
        return installSource;
    }

    /**
     * Queues the event tag name followed by the event's string form. The flush is attempted only
     * when connected; otherwise the message waits in the manager's queue.
     */
    public void traceEvent(BiBaseEvent event) {
        if (sendBiManager != null) {
            sendBiManager.addQueue(String.format(Locale.getDefault(), "%s%s", event.getEventTag().name(), event.toString()));
            if (SystemUtil.isNetworkConnected()) {
                sendBiManager.sendQueueFirst();
            }
        }
    }

    /**
     * eventJson must be non-null, since it is converted to a Gson object through its string form
     * before the switch.
     */
    public void traceEvent(String eventPath, JSONObject eventJson) {

        // Before initialization, a non-production build shows a toast on the UI thread of the
        // current activity, while production only logs; in both cases the event is dropped.
        if (!moduleInitialized) {
            if (!RuntimeConstantsUtils.isProduction()) {
                ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextConstantUtils.getCurrentActivity(), "[CaltaNix error] bi module has not initialed", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .module(CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("[CaltaNix error] bi module has not initialed").build());

            }

            return;
        }

        JsonParser jsonParser = new JsonParser();
        JsonObject eventJsonObj = jsonParser.parse(eventJson.toString()).getAsJsonObject();
        // The session and new-user paths ignore eventJson and build their own KPI events.
        // "payment" keeps its properties under the Core tag, and every other path becomes a Custom
        // event.
        switch (eventPath) {
            case "session_start":
                new BiKpiSessionStartEvent().trace();
                break;
            case "session_end":
                new BiKpiSessionEndEvent().trace();
                break;

            case "new_user":
                new BiKpiNewUserEvent().trace();
                break;

            case "payment":
                new BiCustomEvent(eventPath, EventTag.Core, eventJsonObj).trace();
                break;

            default:
                new BiCustomEvent(eventPath, EventTag.Custom, eventJsonObj).trace();
                break;
        }
    }

    /**
     * Shared across the process. It is set by startGameServer and cleared by onUserLogout, and it
     * gates the session events sent from onStart, onStop and logout.
     */
    private static boolean isSessionStarted = false;

    public static void setIsSessionStarted(boolean isSessionStarted) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setIsSessionStarted:").build());
        CGBi.isSessionStarted = isSessionStarted;
    }

    /**
     * Logs the flag on each read. The session callbacks call this, so every check adds a debug
     * line.
     */
    public static boolean isIsSessionStarted() {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("isIsSessionStarted:" + isSessionStarted).build());
        return isSessionStarted;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    public static String getBiServerUrl() {
        return endpoint;
    }

    @Override
    public void onNewUser(String uid) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onNewUser cgbi session started").build());
        CGSDKBiSession.createSessionId("");
        BiKpiNewUserEvent newUserEvent = new BiKpiNewUserEvent();
        newUserEvent.trace();
    }

    protected static String mUid = "";

    @Override
    public void onUserLogin(String uid) {
        mUid = uid;

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onUserLogin cgbi session started").build());
        CGSDKBiSession.createSessionId("");
        // A sender id and token left in storage by a short-link install mark a pending short-link
        // login. Both must be non-empty for the login_from_shortlink report to be sent.
        String sender_id = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID", null);
        String token = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN", null);
        if (!TextUtils.isEmpty(sender_id) && !TextUtils.isEmpty(token)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("sender_id", sender_id);
            map.put("token", token);
            map.put("receiver_id", ContextConstantUtils.getCurrentUser().getUid());
            map.put("new_user", ContextConstantUtils.getCurrentUser().isIsNewUser() ? "1" : "0");
            // The new-user flag is sent first and then cleared, and both stored keys are wiped, so
            // this report fires once per short-link visit.
            ContextConstantUtils.getCurrentUser().setIsNewUser(false);
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.login_from_shortlink, map);
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID");
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN");
        }
        // The sdk_collection report needs the advertising ID from the privacy data manager. When
        // that is empty the method logs and returns, after the short-link part has already run.
        String faid = CGSPrivacyDataManager.getInstance().getGoogleAdId();
        if (TextUtils.isEmpty(faid)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport fail,because faid is null ").build());
            return;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("faid", faid);
        sdkSingleEventReport(BiSingleEventName.sdk_collection, map);
    }


    /**
     * Idempotent while a session is running: a second call returns early. Otherwise it ensures a
     * session id exists and, only if one does, raises the flag and sends session start.
     */
    public static void startGameServer() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startGameServer");
        if (isIsSessionStarted()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("startGameServer return").build());
            return;
        }
        if (TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            CGSDKBiSession.createSessionId("");
        }
        if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("startGameServer sessionid!=null").build());
            setIsSessionStarted(true);
            BiKpiSessionStartEvent sessionStartEvent = new BiKpiSessionStartEvent();
            sessionStartEvent.trace();
        }
    }

    @Override
    public void onTraceData(String type, JSONObject properties, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "[century game] CGBi onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d", whichDataChannel, whichDataChannel & 4)).build());
        // bit 4 marks the ThinkingGame data channel
        if (whichDataChannel == -1 || (whichDataChannel & 4) != 0) {
            // A null properties object is replaced here because traceEvent(String, JSONObject)
            // needs a non-null object.
            if (properties == null) {
                properties = new JSONObject();
            }
            traceEvent(type, properties);
        }

        // This is an exact match, so a mask combining 64 with other bits skips self-attribution.
        if (whichDataChannel == 64) {
            sdkSelfAttributionEventReport(type, BiSingleEventName.self_attribution_event, properties);
        }
    }

    @Override
    public void onUserLogout() {
        mUid = "";
        if (isIsSessionStarted()) {
            BiKpiSessionEndEvent sessionEndEvent = new BiKpiSessionEndEvent();
            sessionEndEvent.trace();
            setIsSessionStarted(false);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Session ended").build());
        CGSDKBiSession.clearSessionId();
    }

    @Override
    public void onPayment(String sku, String orderId, String purchaseToken, JSONObject orderInfo, JSONObject purchaseError) {

        // A non-null purchaseError takes the failure path and returns without sending the payment
        // KPI.
        if (purchaseError != null) {
            String error_type = null;
            String orignal_error = null;
            if (purchaseError != null) {
                // type and error_original are read in one try, so if type is missing then
                // error_original stays null too. The full error JSON is still sent as the last
                // argument.
                try {
                    error_type = purchaseError.getString("type");
                    orignal_error = purchaseError.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            new BiPaymentFailCustomEvent(
                    "",
                    "",
                    sku,
                    "",
                    "",
                    orderId,
                    error_type,
                    "",
                    "",
                    "",
                    purchaseError.toString()
            ).trace();
            return;
        }

        // real_amount, real_currency, title and product_type are required. If any one is missing,
        // getString throws, the exception is logged below, and no payment event is sent.
        try {
            JsonObject paymentProperties = new JsonObject();
            paymentProperties.addProperty("amount", orderInfo.getString("real_amount"));
            paymentProperties.addProperty("currency", orderInfo.getString("real_currency"));
            paymentProperties.addProperty("iap_product_id", sku);
            paymentProperties.addProperty("iap_product_name", orderInfo.getString("title"));
            paymentProperties.addProperty("iap_product_type", orderInfo.getString("product_type"));
            paymentProperties.addProperty("transaction_id", orderId);
            if (orderInfo.has("transaction_id")) {
                paymentProperties.addProperty("cg_transaction_id", orderInfo.getString("transaction_id"));
            }
            if (orderInfo.has("type")) {
                paymentProperties.addProperty("payment_processor", orderInfo.getString("type"));
            }

            // The optional fields fall back to an empty string, or to 0 for is_test, so the
            // payload always has these keys.
            paymentProperties.addProperty("d_currency_received_type", orderInfo.has("virtual_currency") ? orderInfo.getString("virtual_currency") : "");
            paymentProperties.addProperty("m_currency_received", "");
            paymentProperties.addProperty("c_items_received", "");
            paymentProperties.addProperty("order_id", orderInfo.has("orderId") ? orderInfo.getString("orderId") : "");
            paymentProperties.addProperty("is_test", orderInfo.has("is_test") ? orderInfo.getInt("is_test") : 0);

            BiKpiPaymentEvent paymentEvent = new BiKpiPaymentEvent(paymentProperties);
            paymentEvent.trace();
        } catch (JSONException e) {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Failed to trace payment event").build());
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CaltaNix Bi onStart");
        if (CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            BiKpiSessionStartEvent sessionStartEvent = new BiKpiSessionStartEvent();
            sessionStartEvent.trace();
        }
    }


    @Override
    public void onStop() {
        if (CGSDKBiSession.getSessionId() != null && isIsSessionStarted()) {
            BiKpiSessionEndEvent sessionEndEvent = new BiKpiSessionEndEvent();
            sessionEndEvent.trace();
        }
    }

    @Override
    public void onDestroy() {
        if (CGSDKBiSession.getSessionId() != null) {
            BiKpiSessionEndEvent sessionEndEvent = new BiKpiSessionEndEvent();
            sessionEndEvent.trace();
        }
    }

    /**
     * The lookup is skipped when an ID is already cached or when IS_CHINA is set. Otherwise it
     * runs on a new thread because the advertising-ID client must not be called on the main
     * thread.
     */
    private void initializeGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGBi initializeGooglePlayAdId").build());
        if (googlePlayAdId == null && !ContextConstantUtils.IS_CHINA) {
            // get google play ad id over thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final String ADVERTISING_ID_CLIENT_CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

                        // The advertising-ID client is reached by reflection, so if the class is
                        // absent the call fails into the catch below, which only logs.
                        Object advertisingIdInfo = ReflectionUtils.invokeStaticMethod(ADVERTISING_ID_CLIENT_CLASS_NAME,
                                "getAdvertisingIdInfo", new Class[]{Context.class}, ContextConstantUtils.getActiveContext());

                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(advertisingIdInfo, "getId", null);

                        // Persisting the ID lets getGooglePlayAdId fall back to the stored value
                        // before a new lookup finishes.
                        if (googlePlayAdId != null) {
                            LocalStorageUtils.save(
                                    ContextConstantUtils.getActiveContext(),
                                    CGBi.KEY_GOOGLE_PLAY_AD_ID,
                                    googlePlayAdId);
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .module(CGNormalReportLog.BI_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Google Play advertising ID: " + googlePlayAdId).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .module(CGNormalReportLog.BI_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("Failed to retrieve Google Play advertising ID").build());
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the cached ID if one exists. Otherwise it starts a fetch, which runs asynchronously,
     * so the check below normally sees only a result from an earlier fetch, and then falls back to
     * the stored value, which may be null.
     */
    public String getGooglePlayAdId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGBi getGooglePlayAdId").build());
        if (googlePlayAdId == null) {
            this.initializeGooglePlayAdId();
        }
        if (googlePlayAdId != null) {
            return googlePlayAdId;
        }
        String googlePlayAdId = LocalStorageUtils.retrieve(
                ContextConstantUtils.getActiveContext(),
                CGBi.KEY_GOOGLE_PLAY_AD_ID,
                null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .module(CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("get google play ad id from local = " + googlePlayAdId).build());
        return googlePlayAdId;
    }

    @Override
    public void netWorkConnection(boolean isConnect) {
        // Flushes the queue on every connectivity change, whether isConnect is true or false.
        super.netWorkConnection(isConnect);
        if (sendBiManager != null) {
            sendBiManager.sendQueueFirst();
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Sends one event directly as a Volley request rather than through the queue, so a failed send
     * is only logged and triggers a domain recheck. The signature is built from the event name's
     * tag and key plus the timestamp.
     */
    public void sdkInnerEventReport(String path, BiSingleEventName eventName, String propertiesString) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs(String.format(Locale.getDefault(), " eventName:%s", eventName.name())).build());

        try {
            JsonObject propertiesObject = new JsonObject();
            // An empty or null properties string gives an empty properties object. A non-object
            // string throws and is caught at the end, and nothing is sent.
            if (!TextUtils.isEmpty(propertiesString)) {
                propertiesObject = JsonParser.parseString(propertiesString).getAsJsonObject();
            }
            BiBaseEvent event = new BiCustomEvent(path, propertiesObject);
            JsonObject eventJsonObject = event.getAttributes();


            // Fills the common fields itself: data_version falls back to "2.0", and session_id and
            // user_id fall back to "unknown". user_id comes from the stored recent user id.
            eventJsonObject.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            eventJsonObject.addProperty("app_id", appTag);

            // App live time is preferred. A value of zero or less falls back to wall-clock
            // milliseconds, and the same ts goes into both the body and the signed URL.
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            eventJsonObject.addProperty("ts", ts);
            eventJsonObject.addProperty("event", path);

            String sessionId = CGSDKBiSession.getSessionId();
            eventJsonObject.addProperty("session_id", TextUtils.isEmpty(sessionId) ? "unknown" : sessionId);
            String userId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            eventJsonObject.addProperty("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
            eventJsonObject.add("properties", event.getProperties());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkInnerEventReport = " + eventJsonObject.toString()).build());

            String tag = eventName.mtag;
            String key = eventName.mkey;
            String signature = EncryptionUtils.makeSignature(tag, String.valueOf(ts), key);
            StringBuilder uriSb = new StringBuilder();
            uriSb.append(endpoint);
            // num is fixed at 1 because exactly one event is sent per request.
            uriSb.append("?tag=" + tag);
            uriSb.append("&timestamp=" + ts);
            uriSb.append("&num=" + 1);
            uriSb.append("&signature=" + signature);
            String url = uriSb.toString();
            String message = eventJsonObject.toString();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .module(CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkInnerEventReport sdk_collection events params, request url = " + url + " message = : " + message).build());
            NetworkUtils.add(new CGStringRequest(
                    url,
                    message,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                    .module(CGNormalReportLog.BI_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("sdkInnerEventReport sdk_collection  events flushed success, request: " + response).build());


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed send asks the connectivity checker to re-test the BI
                            // domains, which may switch the endpoint through the callback
                            // registered in initialize.
                            CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                    .module(CGNormalReportLog.BI_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("sdkInnerEventReport sdk_collection events flushed, error: " + error.toString()).build());
                        }
                    }
            ));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the event name to the caller's object before queueing it. A null object is ignored, and
     * nothing is sent while the manager is null.
     */
    public void sendJsonObject(BiSingleEventName eventName, JsonObject eventJsonObject) {
        if (eventJsonObject == null) {
            return;
        }
        try {
            eventJsonObject.addProperty("event", eventName.name());

            if (sendBiManager != null) {
                String message = String.format(Locale.getDefault(), "%s%s", eventName.name(), eventJsonObject);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("sendJsonObject = " + message).build());
                sendBiManager.addQueue(message);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the envelope from CGBiDataMsg for this event name and timestamp. The properties map,
     * or an empty object when it is null, gets sdk_distinct_id added and goes under "properties"
     * before queueing.
     */
    public void sdkSingleEventReport(BiSingleEventName eventName, HashMap<String, Object> properties) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), " eventName:%s", eventName.name())).build());
        try {
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            JSONObject eventDataObj = CGBiDataMsg.getBiAttributionData(eventName.name(), ts);
            Activity topActivity = ContextConstantUtils.getCurrentActivity();
            JSONObject propertyObj = null;
            if (properties == null) {
                propertyObj = new JSONObject();
            } else {
                // The map is converted by the JSONObject(Map) constructor, so its values take
                // whatever JSON form that constructor gives them.
                propertyObj = new JSONObject(properties);
            }
            propertyObj.put("sdk_distinct_id", DeviceUtils.getDistinctId(topActivity));
            eventDataObj.put("properties", propertyObj);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport = " + eventDataObj.toString()).build());

            if (sendBiManager != null) {
                String message = String.format(Locale.getDefault(), "%s%s", eventName.name(), eventDataObj.toString());


                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(message).build());
                sendBiManager.addQueue(message);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base string and 0 are joined with a dot. The value is only logged by initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "7.0.58.0", 0);

    /**
     * eventName must pass the self-attribution name check, and failures are logged as errors. The
     * queued message is prefixed with eventNameDefine, not eventName.
     */
    private void sdkSelfAttributionEventReport(String eventName, BiSingleEventName eventNameDefine, JSONObject params) {

        if (!CGBiDataMsg.isAvailableSelfAttributionEventName(eventName)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format(Locale.getDefault(), "[error] eventName:%s sdkSelfAttributionEventReport fail", eventName)).build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "sdkSelfAttributionEventReport eventName:%s", eventName)).build());

        try {
            long ts = SystemUtil.getAppLiveTime();
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            JSONObject eventDataObj = CGBiDataMsg.getBiAttributionData(eventName, ts);
            JSONObject propertyObj = new JSONObject();
            Activity topActivity = ContextConstantUtils.getCurrentActivity();
            propertyObj.put("sdk_distinct_id", DeviceUtils.getDistinctId(topActivity));
            if (params != null) {//最外层参数做校验
                JSONObject availableParams = CGBiDataMsg.getAvailableParams(params);
                // getAvailableParams drops entries that fail the check, so a length mismatch means
                // some were removed. The warning logs both the original and the filtered set.
                if (params.length() != availableParams.length()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.w)
                            .logs(String.format(Locale.getDefault(), "[warning] eventName:%s sdkSelfAttributionEventReport lost some params. \n original params:%s.\n send params:%s",
                                    eventName, params.toString(), availableParams.toString())).build());
                }
                if (availableParams != null && availableParams.length() > 0) {
                    propertyObj.put("param", availableParams);
                }
            }
            propertyObj.put("ip", "");
            propertyObj.put("os", DeviceUtils.getOsName());
            propertyObj.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());//系统首次安装时间戳
            // created_ts is stored as a JSON string whose own created_ts field holds the time as a
            // string. If parsing fails, the whole event is dropped by the catch below.
            String storedTimeStampStr = LocalStorageUtils.retrieve(topActivity, "created_ts", "");
            if (!TextUtils.isEmpty(storedTimeStampStr)) {
                JSONObject jsonObject = new JSONObject(storedTimeStampStr);
                String jsonStr = jsonObject.getString("created_ts");
                long timeStamp = Long.parseLong(jsonStr);//本地首次安装时间戳
                // The earlier of the two install times is reported. For example, a system time of
                // 1000 and a stored time of 900 give 900.
                propertyObj.put("install_ts", Math.min(firstInstallTime, timeStamp));//用户首次安装时间
            } else {
                propertyObj.put("install_ts", firstInstallTime);//用户首次安装时间
            }
            eventDataObj.put("properties", propertyObj);
            String message = String.format(Locale.getDefault(), "%s%s", eventNameDefine.name(), eventDataObj.toString());

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("sdkCollectionEventReport = " + message).build());

            if (sendBiManager != null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(message).build());
                sendBiManager.addQueue(message);
                if (SystemUtil.isNetworkConnected()) {
                    sendBiManager.sendQueueFirst();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued wrapper that sends a short-link install report through sdkSingleEventReport.
     */
    public void installedFromShortLink(HashMap<String, Object> properties) {
        CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.installed_from_shortlink, properties);
    }

    /**
     * The same string is passed to the BiBaseEvent constructor and parsed as the properties. A
     * non-JSON string throws from parseString, and this method does not catch that.
     */
    public void sendCMPData(String data) {
        BiBaseEvent event = new BiBaseEvent(data, EventTag.Custom);
        JsonObject sendObject = event.getAttributes();
        sendObject.add("properties", JsonParser.parseString(data));
        sendJsonObject(BiSingleEventName.cmp_user_commit, sendObject);
    }

    /**
     * Queued wrapper that sends a short-link login report, the same path onUserLogin uses for a
     * pending short link.
     */
    public void loginFromShortLink(HashMap<String, Object> properties) {
        CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.login_from_shortlink, properties);
    }


    /**
     * Direct-send variant of the short-link login report, using the event name as both path and
     * signing source.
     */
    public void loginFromShortLinkInner(String properties) {
        CGBi.getInstance().sdkInnerEventReport(BiSingleEventName.login_from_shortlink.name(), BiSingleEventName.login_from_shortlink, properties);
    }

    /**
     * Direct-send variant of the short-link install report, using the event name as both path and
     * signing source.
     */
    public void installedFromShortLinkInner(String properties) {
        CGBi.getInstance().sdkInnerEventReport(BiSingleEventName.installed_from_shortlink.name(), BiSingleEventName.installed_from_shortlink, properties);
    }

    /**
     * Returns early without an endpoint, because sdkInnerEventReport would otherwise build its URL
     * from a null or empty value.
     */
    public void sendEventToCollection(String path, String propertiesString) {
        if (TextUtils.isEmpty(endpoint)) {
            return;
        }
        sdkInnerEventReport(path, BiSingleEventName.sdk_collection, propertiesString);
    }

    /**
     * Returns only the properties object, with the common fields placed inside it. Here session_id
     * falls back to an empty string and user_id comes from ContextConstantUtils. Returns null if
     * the input does not parse as a JSON object.
     */
    public String getBiBaseDataProperties(String propertiesString) {
        try {
            JsonObject propertiesObject = new JsonObject();
            if (!TextUtils.isEmpty(propertiesString)) {
                propertiesObject = JsonParser.parseString(propertiesString).getAsJsonObject();
            }
            BiBaseEvent event = new BiCustomEvent("", propertiesObject);
            event.getProperties().addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            event.getProperties().addProperty("app_id", appTag);
            String userId = ContextConstantUtils.getUserId();
            event.getProperties().addProperty("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
            String sessionId = CGSDKBiSession.getSessionId();
            event.getProperties().addProperty("session_id", TextUtils.isEmpty(sessionId) ? "" : sessionId);
            return event.getProperties().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like getBiBaseDataProperties, but the common fields sit at the top level with properties
     * nested under them. No session_id or timestamp is added. Returns null on a parse failure.
     */
    public String getBiBaseData(String propertiesString) {
        try {
            JsonObject propertiesObject = new JsonObject();
            if (!TextUtils.isEmpty(propertiesString)) {
                propertiesObject = JsonParser.parseString(propertiesString).getAsJsonObject();
            }
            BiBaseEvent event = new BiCustomEvent("", propertiesObject);
            JsonObject eventJsonObject = event.getAttributes();
            eventJsonObject.addProperty("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);
            eventJsonObject.addProperty("app_id", appTag);
            String userId = ContextConstantUtils.getUserId();
            eventJsonObject.addProperty("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);
            eventJsonObject.add("properties", event.getProperties());
            return eventJsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

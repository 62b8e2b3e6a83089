/*
 * Loads the SDK's game configuration, caches it in local storage, and keeps a server-calibrated
 * timestamp up to date. The single-argument loadConfig serves a matching cached config first, then
 * asks a CDN (falling back to a backup CDN) for config-server hosts, runs a connectivity check on
 * them and posts a signed request to the chosen host. The two-argument loadConfig uses a supplied
 * config string instead and makes no config request. Results are kept in the static configSet and
 * local storage and reach callers through OnLoadConfigListener. A main-looper handler re-runs time
 * calibration every five minutes, and the CDN response also supplies the country-to-acc table that
 * setAcc reads.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGOptions;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller; the two loadConfig overloads and
 * remoteConfigtrybackup synchronize on ConfigUtils.class, and that same monitor is used for the
 * ping wait/notify handshake.
 */
public class ConfigUtils {
    private static final String LOG_TAG = "ConfigUtils";

    /**
     * Local-storage key for the meta ID saved next to the cached config; a cache hit requires it
     * to equal the freshly computed configMetaID.
     */
    private static final String KEY_CONFIG_META_ID      = "config_meta_id";
    /**
     * Serves both as the local-storage key for the cached config and as the response field read
     * for unencrypted configs in loadRemoteConfig.
     */
    private static final String KEY_CONFIG              = "config_set";

    /**
     * Appended to the CDN "source" value before hashing to build the cg-seid header; its value is
     * not interpreted here.
     */
    private static final String SALT                    = "7CPsU5puEk";

    /**
     * MD5 of game ID, environment, config version and game version, set by either loadConfig;
     * loadRemoteConfig stores it without recomputing, so it depends on loadConfig having run
     * first.
     */
    private static String configMetaID;
    /**
     * Replaced by whichever path last succeeds: cached config, supplied pro config, remote
     * response or the stored fallback after a network error.
     */
    private static JSONObject configSet;

    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes between calibration requests.
     */
    private static final long CALIBRATE_INTERVAL = 5 * 60 * 1000;
    /**
     * Bound to the main looper; message code 0 is the only message used, and every sender checks
     * hasMessages(0) first so at most one calibration tick is pending.
     */
    private static TimerHandler mTimerHandler = new TimerHandler(Looper.getMainLooper());

    /**
     * Each delivered message, whatever its code, runs handleCalibrate, which schedules the next
     * tick and so keeps the loop going.
     */
    static class TimerHandler extends Handler {
        public TimerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleCalibrate();
        }
    }

    public static JSONObject getConfigSet() {
        return configSet;
    }

    /**
     * Sends a GET for a server timestamp, picking the region endpoint from IS_CHINA, and schedules
     * the next tick as soon as the request is queued, so a failed request does not stop the
     * five-minute loop. A missing "ts" field throws and is only printed.
     */
    public static void handleCalibrate() {
        final String finalCalibrate_url =  ContextConstantUtils.IS_CHINA ? "https://ts.campfiregames.cn/ts" : "https://devops-ts.caltanix.com/ts";
        CGJsonRequest request = new CGJsonRequest(Request.Method.GET, finalCalibrate_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    long timestamp = response.getLong("ts");
                    // With ts = 0 the local clock is saved instead, and the log and helper call
                    // below are skipped.
                    long calibrateTs = timestamp > 0 ? timestamp: System.currentTimeMillis();
                    SystemUtil.saveApkOpenTime(calibrateTs);
                        if (timestamp > 0) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs(String.format("current calibrate Url: %s ;current calibrate time: %s", finalCalibrate_url, calibrateTs)).build());
                            // Invoked by class and method name through ReflectionUtils with the
                            // calibrated time; the returned object is not used.
                            Object obj = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                                    "calibrateTime", new Class[]{long.class}, calibrateTs);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("time calibrate error!").build());
            }
        });

        // 2500 ms timeout, 2 retries, backoff multiplier 1.0, so up to three attempts of 2.5 s
        // each.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        NetworkUtils.add(request);
        // handleCalibrate is reached both from the handler and after a remote config load; this
        // check stops a second pending tick from being queued.
        if (mTimerHandler != null && !mTimerHandler.hasMessages(0)) {
            mTimerHandler.sendEmptyMessageDelayed(0, CALIBRATE_INTERVAL);
        }
    }

    /**
     * For example game "g1", environment "sandbox", config version "4.0" and game version "1.2.0"
     * hash the string "g1-sandbox-4.0-1.2.0"; a null argument is formatted as the text "null".
     */
    private static String getConfigMetaID(String gameId, String env, String configVersion, String gameVersion) {
        return DeviceUtils.md5(String.format("%s-%s-%s-%s", gameId, env, configVersion, gameVersion));
    }

    /**
     * A cache hit reports onSuccess at once but does not end the method: the CDN and remote
     * request still run, and the remote response can call the listener again while
     * CGSdk.isSdkInstalled() is false.
     */
    public static synchronized void loadConfig(final OnLoadConfigListener listener) {
        try {
            // Both lookups default to null when nothing is stored, which counts as a cache miss
            // below.
            String localConfigMetaId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextConstantUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity()));

            // All three values must be present and the stored meta ID must match, so changing any
            // of the four hashed inputs forces a miss.
            if (configMetaID != null && localConfigMetaId != null && localConfig != null && configMetaID.equals(localConfigMetaId)) {
                configSet = new JSONObject(localConfig);
                // Records the local clock until a server timestamp replaces it through
                // calibration.
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("load config from cache success").build());

            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("loadRemoteConfig").build());
            }
            // A non-empty web option from CGOptions is copied into ContextConstantUtils; an empty
            // one leaves the earlier value in place.
            String web = CGOptions.getInstance().getWeb();
            if (!TextUtils.isEmpty(web)){
                ContextConstantUtils.setDdcommonWebConfig(web);
            }
        } catch (JSONException e) {
            // A corrupt cached config lands here and is only printed; the remote path below still
            // runs and can overwrite the cache.
            e.printStackTrace();
        }

        // Language resources are reset to defaults before any network work; the CDN response later
        // triggers requestResourceMd5.
        LanguageResourceUtils.setDefaultResource();
        // Starts on the primary CDN (isbackup false) and picks the production CDN exactly when the
        // environment string equals "production".
        requestProConfig(new ProConfigListener() {
            @Override
            public void success(JSONArray array) {
                // Each host entry is read with optString, so an index that cannot be read becomes
                // an empty string in the domain list.
                if (array != null && array.length() > 0) {
                    List<String> domains = new ArrayList<>();
                    for (int i = 0, length = array.length(); i < length; i++) {
                        domains.add(array.optString(i, ""));
                    }
                    // The connectivity checker is given the candidate hosts under the name "fpcs"
                    // and reports back through this callback with either an error or a usable
                    // host.
                    CGDomainConnectivityInfo info = new CGDomainConnectivityInfo(domains, "fpcs",
                            new CGDomainConnectivityCheckCallback() {
                                @Override
                                public void domainConnectivityCheckCallback(CGError error, String host, String appKey) {
                                    // The result is handed to the UI thread of the current
                                    // activity before any listener or endpoint change.
                                    ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A check error reaches the listener only while the
                                            // SDK is not installed; with no error and an empty
                                            // host nothing further happens.
                                            if (error != null) {
                                                String errorString = error.toJsonString();
                                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                                                        "Fpcs DomainConnectivityCheck error:" + errorString);
                                                if(!CGSdk.isSdkInstalled()) listener.onError(CGError.FailedToConnectToConfigServer);
                                            } else if (!TextUtils.isEmpty(host)) {
                                                // The reachable host becomes the config endpoint
                                                // that loadRemoteConfig reads when the backup flag
                                                // is not set.
                                                RuntimeConstantsUtils.setConfigEndpoint(host);
                                                loadRemoteConfig(listener);
                                            }
                                        }
                                    });

                                }
                            });
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info);
                } else {
                    // An empty host list or a failed CDN lookup falls back to the configured
                    // endpoint, possibly switched to the backup by a ping.
                    remoteConfigtrybackup(listener);
                }
            }

            @Override
            public void failure() {
                remoteConfigtrybackup(listener);
            }
        }
                , RuntimeConstantsUtils.getEnvironment().equals("production"), false);
    }

    /**
     * Pings the host of the current config endpoint and blocks the calling thread until the ping
     * callback answers; an unreachable host sets the use-backup flag so loadRemoteConfig posts to
     * the backup endpoint. Without a backup endpoint configured, the ping is skipped.
     */
    private static synchronized void remoteConfigtrybackup(final OnLoadConfigListener listener) {
        String backupfpcs = RuntimeConstantsUtils.getConfigEndpointBackup();
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("configbackup:" + backupfpcs).build());
        if (!TextUtils.isEmpty(backupfpcs)){
            final String originUrl = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            String[] urlArray = originUrl.split("/");
            if (urlArray.length > 0){
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean connect) {
                        if (!connect) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("connect:" + connect).build());
                            RuntimeConstantsUtils.setUseBackup(true);
                        }
                        // Wakes the thread waiting on ConfigUtils.class below; the callback can
                        // enter this block because wait releases the monitor.
                        synchronized (ConfigUtils.class){
                            ConfigUtils.class.notifyAll();
                        }
                    }
                }, urlArray[2]);
                // wait releases every hold on the class monitor, including the one taken by this
                // synchronized method, until notifyAll arrives.
                try {
                    synchronized (ConfigUtils.class) {
                        ConfigUtils.class.wait();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Runs whatever the ping result, and also after an interrupted or failed wait.
        loadRemoteConfig(listener);
    }

    /**
     * Uses a config passed in as a JSON string instead of requesting one: the backup ping runs
     * first, then a cache hit wins, otherwise the string is checked and parsed. Any exception,
     * including a null or unparseable proConfig, is reported as ProConfigEmptyError.
     */
    public static synchronized void loadConfig(String proConfig, final OnLoadConfigListener listener) {
        try {
            LanguageResourceUtils.setDefaultResource();
            String localConfigMetaId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG_META_ID, null);
            String localConfig = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), KEY_CONFIG, null);
            configMetaID = getConfigMetaID(ContextConstantUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity()));

            // Same ping and wait handshake as remoteConfigtrybackup; here it only sets the
            // use-backup flag for later requests, since this method sends no config request.
            if(!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                final String originUrl = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
                String[] urlArray = originUrl.split("/");
                if ( urlArray.length > 0 ){
                    SystemUtil.ping(new SystemUtil.pingCallBack() {
                        @Override
                        public void connect(boolean connect) {
                            if (!connect) {
                                RuntimeConstantsUtils.setUseBackup(true);
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("loadConfig")
                                        .eTag("install-fpcs-use-backupurl")
                                        .errorCode(CGError.FailedToConnectToConfigServer.getErrCode())
                                        .eventParams(originUrl)                             
                                        .logs("use backup url as for net is unavailable")
                                        .build());
                            }
                            synchronized (ConfigUtils.class){
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    }, urlArray[2]);

                    try {
                        synchronized (ConfigUtils.class) {
                            ConfigUtils.class.wait();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // 如果缓存命中
            if (configMetaID != null && localConfigMetaId != null && localConfig != null && configMetaID.equals(localConfigMetaId)) {
                // The cached config is marked with sdk_inited true, and the supplied proConfig is
                // ignored.
                configSet = new JSONObject(localConfig);
                configSet.put("sdk_inited",true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("load config from cache success").build());
            } else {
                // 配置正式环境但是是测试配置
                if(RuntimeConstantsUtils.getEnvironment().equals("production") && proConfig.contains("sandbox")){
                    // Matching is by plain substring: under "production", a proConfig containing
                    // "sandbox" anywhere in its text is rejected, and the reverse applies under
                    // "sandbox". Other environment strings skip both checks, and configSet is left
                    // untouched on rejection.
                    listener.onError(CGError.ProConfigWrongEnviroment);
                    return;
                }else if(RuntimeConstantsUtils.getEnvironment().equals("sandbox") && proConfig.contains("production")){
                    listener.onError(CGError.ProConfigWrongEnviroment);
                    return;
                }
                // A supplied config is marked sdk_inited false and is not written to local storage
                // here, so the cache only fills through loadRemoteConfig.
                configSet = new JSONObject(proConfig);
                configSet.put("sdk_inited",false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("load pro config from success").build());
            }
        }catch (Exception e){
            // Covers parse failures as well as a null proConfig from the contains checks above;
            // all of them map to one error code.
            e.printStackTrace();
            listener.onError(CGError.ProConfigEmptyError);
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs(LogUtil.getJsonFormate(CGError.ProConfigEmptyError.toJsonString(),"ProConfigEmptyError:")).build());
        }
    }

    /**
     * Posts the game, version, environment and device parameters to the config endpoint, signing
     * the same map as the auth value. On success it parses, caches and reports the config; on a
     * network error it falls back to whatever config is stored locally.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("loadRemoteConfig start").build());
        final Activity cx = ContextConstantUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();
        Map<String, String> hm = new HashMap<>();
        hm.put("game_id", ContextConstantUtils.getGameId());
        hm.put("version", configVersion);
        hm.put("environment", RuntimeConstantsUtils.getEnvironment());
        String gameVersion = DeviceUtils.getGameVersionName(cx);
        // An empty game version, or one LibStringUtil.isMoreDigitVersion rejects, is sent as
        // "0.0.1".
        hm.put("game_version", TextUtils.isEmpty(gameVersion) || !LibStringUtil.isMoreDigitVersion(gameVersion) ? "0.0.1" : gameVersion);
        // The same Android ID from the privacy data manager is sent under both android_id and
        // device_id.
        hm.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        hm.put("device", RuntimeConstantsUtils.getPlatform());
        hm.put("service_name", "request_config");
        hm.put("device_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loadRemoteConfig")
                .eTag("install-fpcs-request")
                .eventParams(hm.toString())
                .logs(LogUtil.getJsonFormate(hm.toString(), "Request for game config, parameters: "))
                .build());

        // The backup endpoint is used only after a failed ping set the use-backup flag; otherwise
        // the endpoint for the current environment is used.
        String url =(RuntimeConstantsUtils.isUseBackup()) ? RuntimeConstantsUtils.getConfigEndpointBackup():RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("Request for game config, url: " + url).build());
        CGJsonRequest cr = new CGJsonRequest(Request.Method.POST, url,
                hm, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without an integer "status" throws here and is reported as
                    // FailedToParseConfig.
                    int status = response.getInt("status");
                    // The country code is stored globally and mapped through setAcc, which does
                    // nothing until requestProConfig has stored an acc table.
                    if (response.has("country_code")) {
                        String country_code = response.getString("country_code");
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), "[fetchCountryCode] Fpcs response, country_code = %s", country_code)).build());
                        ContextConstantUtils.country_code = country_code;
                        setAcc(country_code);
                    }
                    if (TextUtils.isEmpty(ContextConstantUtils.country_code))
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("[fetchCountryCode] Fpcs hasn't counturyCode info").build());
                    // Runs on every parsed response, passing the current global country code,
                    // which may be empty or left from an earlier response.
                    CountryInfo.getInstance().onFetchCountryCodeResult(ContextConstantUtils.country_code);
                    if (status == 1) {
                        JSONObject configJson=null;
                        // For config versions "4.0" and "3.0", as tested here, config_set is a
                        // cipher string decrypted with the game key, and the response also carries
                        // the timestamp and optional idx. Any other version reads config_set as a
                        // plain JSON object.
                        if ("4.0"==configVersion || "3.0"==configVersion){
                            String config =  response.getString("config_set");
                            // idx is optional and defaults to an empty file name.
                            ContextConstantUtils.fpcsFileName = response.has("idx") ? response.getString("idx") : "";
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("idx:" + ContextConstantUtils.fpcsFileName).build());
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("cipher:" + config).build());
                            //save calibrateTs
                            long timestamp = response.getLong("ts");
                            long calibrateTs = timestamp > 0 ? timestamp: System.currentTimeMillis();
                            SystemUtil.saveApkOpenTime(calibrateTs);
                            if (timestamp > 0) {
                                Object obj = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                                        "calibrateTime", new Class[]{long.class}, calibrateTs);
                            }

                            //calibrate time every five minutes
                            if (mTimerHandler != null && !mTimerHandler.hasMessages(0)) {
                                mTimerHandler.sendEmptyMessageDelayed(0, CALIBRATE_INTERVAL);
                            }
                            String decryptJson = DeviceUtils.decryptAES(config, ContextConstantUtils.getGameKey());
                            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("loadRemoteConfig")
                                    .eTag("install-fpcs-request")
                                    .eventParams(hm.toString())
                                    .logs("config response"+decryptJson)
                                    .build());
                            // Decrypted text that is not valid JSON throws and is reported as
                            // FailedToParseConfig.
                            configJson=new JSONObject(decryptJson);
                        }else {
                            configJson=response.getJSONObject(KEY_CONFIG);
                        }
                        configSet = configJson;
                        // save the tool config
                        if (configSet != null && configSet.has("tool")) {
                            JSONObject tool = configSet.getJSONObject("tool");
                            if (tool != null) {
                                ContextConstantUtils.setFpcsToolsConfig(tool);
                            }
                        }
                        // Config and meta ID are saved together, so the next loadConfig gets a
                        // cache hit only for the same game, environment and versions.
                        LocalStorageUtils.save(cx, KEY_CONFIG, configSet.toString());
                        LocalStorageUtils.save(cx, KEY_CONFIG_META_ID, configMetaID);
                        // Once the SDK is installed, a refreshed config is stored without
                        // notifying the listener.
                        if(!CGSdk.isSdkInstalled()) listener.onSuccess(configSet);
                        // Splash prefetch runs in its own try block, so a failure there cannot
                        // turn a successful load into an error callback.
                        try {
                            String lottieUrl = optLottieSplashUrl(configSet);
                            if (!TextUtils.isEmpty(lottieUrl)){
                                // The splash helper is looked up by name through reflection; a
                                // null instance skips caching.
                                Object instanceObj = ReflectionUtils.invokeStaticMethod("com.caltanix.lottie.LottieHelp", "getInstance", null);
                                if (instanceObj != null){
                                    ReflectionUtils.invokeInstanceMethod(instanceObj, "cacheLottieSplash", new Class[]{String.class}, lottieUrl);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // Any status other than 1 is logged with the full response and treated as
                        // invalid request data.
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("loadRemoteConfig")
                                .eTag("install-fpcs-request")
                                .eventParams(hm.toString())
                                .errorCode(CGError.InvalidConfigRequestData.getErrCode())
                                .logs(LogUtil.getJsonFormate(response.toString(), "Invalid configuration response: "))
                                .build());
                        if(!CGSdk.isSdkInstalled()) listener.onError(CGError.InvalidConfigRequestData);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("loadRemoteConfig")
                            .eTag("sdk-exception")
                            .eventParams(hm.toString())
                            .errorCode(CGError.FailedToParseConfig.getErrCode())
                            .logs("configuration request exception: " + e.getMessage())
                            .build());
                    if(!CGSdk.isSdkInstalled()) listener.onError(CGError.FailedToParseConfig);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                            // After a network failure, any previously stored config is used,
                            // without checking its meta ID against the current versions.
                            String savedConfig = LocalStorageUtils.retrieve(cx, KEY_CONFIG, null);
                            if (savedConfig != null) {
                                try {
                                    configSet = new JSONObject(savedConfig);
                                    if(!CGSdk.isSdkInstalled()) listener.onSuccess(configSet);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.e)
                                            .methodName("loadRemoteConfig")
                                            .eTag("sdk-exception")
                                            .eventParams(hm.toString())
                                            .errorCode(CGError.FailedToParseConfig.getErrCode())
                                            .logs("load config from local cache" + savedConfig)
                                            .build());
                                    // The stored config is unreadable, so the error is reported
                                    // only while the SDK is not installed.
                                    if(!CGSdk.isSdkInstalled()) listener.onError(CGError.FailedToParseConfig);
                                }
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .methodName("loadRemoteConfig")
                                        .eTag("sdk-exception")
                                        .eventParams(hm.toString())
                                        .errorCode(CGError.FailedToConnectToConfigServer.getErrCode())
                                        .logs("Can neither load config from server nor load config from local cache")
                                        .build());
                                // No stored config and no server response: the load fails with
                                // FailedToConnectToConfigServer.
                                if(!CGSdk.isSdkInstalled()) listener.onError(CGError.FailedToConnectToConfigServer);
                            }
                    }
                });
        // Tags the request with the core module name for network reporting.
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.CORE_MODULE;
        cr.setNetworkExtendedParameters(networkExtendedParameters);
        // The signature is computed from the same map sent as parameters, so any key added to hm
        // after this line would not be covered.
        cr.setAuth(makeSignature(hm));
        // 20000 ms timeout with one retry, much longer than the 2.5 s used for the CDN and
        // timestamp requests.
        cr.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        NetworkUtils.add(cr);
    }

    /**
     * Returns config.lottie_splash_all_url from the config set, or an empty string when the config
     * set is null, the "config" object is missing, or the URL is missing or empty.
     */
    private static String optLottieSplashUrl(JSONObject configSet) {
        if (configSet == null){
            return "";
        }
        String lottieUrl = "";
        if (configSet.has("config")){
            JSONObject config = configSet.optJSONObject("config");
            if (config != null){
                if (config.has("lottie_splash_all_url")){
                    String temp = config.optString("lottie_splash_all_url", "");
                    if (!TextUtils.isEmpty(temp)){
                        lottieUrl = temp;
                    }
                }
            }
        }
        return lottieUrl;
    }

    /**
     * Receives either the loaded config object or a CGError describing why loading failed.
     */
    public interface OnLoadConfigListener {

        void onSuccess(JSONObject configs);

        void onError(CGError cgError);
    }

    /**
     * Chooses one of four CDN URLs by region (IS_CHINA), production flag and primary or backup. A
     * network error or parse exception on the primary retries once on the backup; a failure on the
     * backup calls listener.failure.
     */
    public static void requestProConfig(final ProConfigListener listener, final boolean isProEnv, final boolean isbackup){
        String url = "";
        if (ContextConstantUtils.IS_CHINA){
            url = (!isbackup) ? RuntimeConstantsUtils.getChinaCDNUrl(isProEnv) : RuntimeConstantsUtils.getChinaCDNBackup(isProEnv);
        }else {
            url = (!isbackup) ? RuntimeConstantsUtils.getCdnUrl(isProEnv) : RuntimeConstantsUtils.getCdnbackUpUrl(isProEnv);
        }
        Map<String, String> headers = new HashMap<>();
        // The only entry is a service name; it travels in the same constructor argument that
        // carries request parameters in loadRemoteConfig.
        headers.put("service_name","cdn_request");
        CGJsonRequest cr = new CGJsonRequest(Request.Method.GET,
                url, headers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject  res) {
                // A null body fails at once, without trying the backup CDN.
                if (res == null) {
                    listener.failure();
                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,res.toString());
                try {
                    // parse
                    if (res.has("fpcs")) {
                        JSONObject fpcs = res.getJSONObject("fpcs");

                        if (fpcs.has("source")) {
                            // The hash of source plus SALT is both stored as cg_seid and set as
                            // the cg-seid request header for later requests.
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"cg_seid",DeviceUtils.md5(String.format("%s%s",fpcs.getString("source"),SALT)));
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("cg-seid",DeviceUtils.md5(String.format("%s%s",fpcs.getString("source"),SALT)));
                            ContextConstantUtils.setRequestHeaderHM(hm);
                        }
                        // A missing "fpcs" or "host" reports failure directly; only exceptions
                        // move on to the backup CDN.
                        if (fpcs.has("host")) {
                            listener.success(fpcs.getJSONArray("host"));
                        } else {
                            listener.failure();
                        }
                    } else {
                        listener.failure();
                    }
                    // The acc table is stored after the listener callback above; setAcc reads it
                    // only when a config response later supplies a country code.
                    if(res.has("acc")){
                        accJson = res.getJSONObject("acc");
                    }

                    LanguageResourceUtils.requestResourceMd5();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error on the primary CDN retries on the backup; a second parse error
                    // reports failure.
                    if (!isbackup){
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("requestProConfig backup:").build());
                        requestProConfig(listener, isProEnv, true);
                    }else {
                        listener.failure();
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("requestProConfig error:" + error.getMessage()).build());
                // The same one-step fallback applies to network errors.
                if (!isbackup){
                    LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG).logLevel(CGLog.LogLevel.d).logs("requestProConfig backup:").build());
                    requestProConfig(listener, isProEnv, true);
                }else {
                    listener.failure();
                }
            }
        });
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGNormalReportLog.CORE_MODULE;
        cr.setNetworkExtendedParameters(networkExtendedParameters);
        // 2500 ms timeout, 2 retries, backoff multiplier 1.0.
        cr.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        NetworkUtils.add(cr);
    }

    public interface ProConfigListener {
        void success(JSONArray domainArray);
        void failure();
    }

    /**
     * Concatenates the map values in ascending key order, each followed by "#", appends the game
     * key and hashes the result. For {b:"2", a:"1"} the hashed text is "1#2#" plus the game key,
     * giving "FP <gameId>:<md5>"; a null value is appended as "null".
     */
    public static String makeSignature(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(data.keySet())) {
            sb.append(data.get(key)).append("#");
        }
        sb.append(ContextConstantUtils.getGameKey());
        return "FP " + ContextConstantUtils.getGameId() + ":" + DeviceUtils.md5(sb.toString());
    }

    /**
     * Country-to-acc table taken from the CDN response's "acc" object; stays null if the CDN path
     * never succeeds.
     */
    private static JSONObject accJson = null;
    /**
     * Returned by getAcc until setAcc finds a matching table entry.
     */
    private static String acc = "APA";
    /**
     * Looks up the country code, falling back to the "default" key, and pushes the result to
     * ContextConstantUtils. For table {"US":"X","default":"Y"} and country "FR", acc becomes "Y";
     * without a "default" key the lookup throws and acc keeps its previous value.
     */
    private static void setAcc(String countryCode){
        if(accJson!=null){
            try {
                if (accJson.has(countryCode)) {
                    acc = accJson.getString(countryCode);
                } else {
                    acc = accJson.getString("default");
                }
                ContextConstantUtils.setAcc(acc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the last acc set, or "APA" if setAcc never assigned one.
     */
    public static String getAcc(){
        return acc;
    }
}

/*
 * Tracks named modules, each with a list of candidate URLs, and finds which one is reachable. The
 * search can run at registration, on a network switch or on a retry request. Each check runs on a
 * fixed worker pool. It tries each URL's host on port 443 in list order and reports the first one
 * that answers through the module's callback. If no host answers, it falls back to an IP and port
 * registered for that module, or else reports that all checks failed. A per-module busy flag and
 * minimum interval throttle the checks, and each step is also sent to the logging pipeline.
 */
package com.caltanix.sdk.domain;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Modules are keyed by moduleName in domainInfoHashMap, and IP fallbacks
 * are keyed by the same name in domainIPDetailHashMap, so a fallback only applies when its key
 * matches a registered module name exactly.
 */
public class CGDomainConnectivityChecker {

    private static final String LOG_TAG = "CGDomainConnectivityChecker";

    private static final String DOMAIN_CONNECTIVITY = "DomainConnectivity_";
    private static long networkSwitchingTime = 0L;
    private static final int MAXIMUM_POOL_SIZE = 6;
    private static final long TIME_INTERVAL = 60 * 1000;
    private static final int PORT = 443;

    /**
     * When true, rumReport tags its entries with the rum log type; when false the type is left
     * null. Plain logReport output is unaffected.
     */
    private boolean MOBILE_DOMAIN_CHECKER_DEBUG = true;
    /**
     * Gates the IP fallback in connectIP; when false, a module whose domains all fail goes
     * straight to AllDomainConnectivityChecksFailed.
     */
    private boolean MOBILE_OPEN_IP_CHECK = true;

    /**
     * Stays null until registerIPList runs. connectIP treats null the same as the IP check being
     * turned off.
     */
    private HashMap<String,CGIpConnectivityInfo> domainIPDetailHashMap = null;

    /**
     * A concurrent map because worker threads read entries while callers may register new modules
     * or iterate for a network switch.
     */
    private ConcurrentHashMap<String, CGDomainConnectivityInfo> domainInfoHashMap = new ConcurrentHashMap<>();

    public enum TriggerTiming {
        InitialVerification,
        NetworkSwitchingVerification,
        NetworkRequestFailed,
    }

    /**
     * Exactly six worker threads with an unbounded queue. When more than six checks are pending,
     * the extra tasks wait in the queue instead of being rejected.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(
            MAXIMUM_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>()
    );

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class SingleInstance {
        private static CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();
    }

    private CGDomainConnectivityChecker() {
    }

    public static CGDomainConnectivityChecker getInstance() {
        return SingleInstance.instance;
    }

    /**********
     **  Public
     ***********/
    public void setMobileDomainCheckerDebug(boolean value) {
        MOBILE_DOMAIN_CHECKER_DEBUG = value;
    }

    public void setMobileOpenIpCheck(boolean value) {
        MOBILE_OPEN_IP_CHECK = value;
    }

    /**
     * Validates the info, stores it under its module name and immediately starts an
     * InitialVerification check. Failures are reported through the module's own callback wherever
     * one exists.
     */
    public void registerDomainConnectivityInfo(CGDomainConnectivityInfo domainConnectivityInfo) {

        if (domainConnectivityInfo == null) {

            logReport("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }

        logReport("registerDomainConnectivityInfo start :" + domainConnectivityInfo.moduleName);

        // Without a callback there is no way to report back, so the message is only attached to
        // the error constant and logged. This check comes first so the later failures always have
        // a callback to use.
        if (domainConnectivityInfo.checkCallback == null) {

            String errorStr = String.format("ModuleName：%s missing necessary parameters ：checkCallback", domainConnectivityInfo.moduleName);
            CGError.DomainConnectivityChecksFailed.setExtra(errorStr);
            logReport(errorStr);
            return;
        }

        if (TextUtils.isEmpty(domainConnectivityInfo.moduleName)) {
            String errorStr = String.format("ModuleName：%s missing necessary parameters ：moduleName", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errorStr, domainConnectivityInfo.checkCallback);
            return;
        }

        if (domainConnectivityInfo.domainList == null || domainConnectivityInfo.domainList.size() == 0) {
            String errorStr = String.format("ModuleName：%s missing necessary parameters ：domainList", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errorStr, domainConnectivityInfo.checkCallback);
            return;
        }

        // Duplicate names are rejected rather than replaced, so the first registration for a name
        // stays in force; its check is not restarted.
        if (isInHashMap(domainConnectivityInfo.moduleName)) {
            String errorStr = String.format("ModuleName：%s Already exists", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errorStr, domainConnectivityInfo.checkCallback);
            return;
        }

        // The module is stored before the check starts, so retryCheckModuleDomain and network
        // switches can find it even while the first check is still running.
        domainInfoHashMap.put(domainConnectivityInfo.moduleName, domainConnectivityInfo);
        pingDomainConnectivity(domainConnectivityInfo, TriggerTiming.InitialVerification);
    }

    /**
     * Rechecks every registered module after a network change. Each module still goes through the
     * busy and interval guards in pingDomainConnectivity, so some may be answered with a failure
     * instead of a new check.
     */
    public void networkSwitchingDomainConnectivity() {
        logReport("networkSwitchingDomainConnectivity start");
        if (domainInfoHashMap != null && domainInfoHashMap.size() > 0) {
            for (String key : domainInfoHashMap.keySet()) {
                CGDomainConnectivityInfo value = domainInfoHashMap.get(key);
                // The module named fpcs is skipped on network switches; it is only checked at
                // registration or through retryCheckModuleDomain.
                if (value != null && !"fpcs".equals(value.moduleName)) {
                    pingDomainConnectivity(value, TriggerTiming.NetworkSwitchingVerification);
                }
            }
        } else {
            logReport("networkSwitchingDomainConnectivity error: domainInfoHashMap is empty");
        }
    }

    /**********
     **  Private
     ***********/
    private void rumReport(String eTag, String eventName, String currentState, String httpUrl, String logContent, CGError cgError) {
        // A null log type is passed through to the builder when debug reporting is off.
        CGLog.LogType logType = MOBILE_DOMAIN_CHECKER_DEBUG ? CGLog.LogType.rum : null;
        CGNormalReportLog.Builder builder =
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.DOMAIN_CONNECTIVITY_MODULE)
                        .logType(logType)
                        .logLevel(CGLog.LogLevel.d)
                        .eTag(eTag)
                        // 此处 eventName 会复用 eventParams
                        .eventParams(eventName)
                        // 此处 logContent 会复用 logs
                        .logs(String.format("[DomainConnectivityChecker] %s", logContent));
        if(!TextUtils.isEmpty(httpUrl))
            builder.setHttpUrl(httpUrl);
        if(!TextUtils.isEmpty(eTag))
            builder.eTag(eTag);
        if(!TextUtils.isEmpty(eventName))
            builder.eventParams(eventName);
        if(!TextUtils.isEmpty(currentState))
            builder.currentState(currentState);
        // Passing an error adds its code and raises the entry from debug to error level; in every
        // other case entries stay at debug.
        if(cgError != null)
            builder.errorCode(cgError.getErrCode()).logLevel(CGLog.LogLevel.e);
        LogUtil.terminal(builder.build());
    }

    private void logReport(String content) {
        logReport(content, CGLog.LogLevel.d);
    }

    private void logReport(String content, CGLog.LogLevel logLevel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(logLevel)
                .logs(String.format("[DomainConnectivityChecker] %s", content))
                .build());
    }

    /**
     * Attaches the message to the shared DomainConnectivityChecksFailed constant, hands that
     * constant to the callback with no domain or IP, then logs the same text.
     */
    private void callbackDomainConnectivityChecksFailed(String str, CGDomainConnectivityCheckCallback callback) {
        CGError checksFailed = CGError.DomainConnectivityChecksFailed;
        checksFailed.setExtra(str);
        domainConnectivityCheckCallback(callback, checksFailed, null, null);
        logReport(str);
    }

    /**
     * Runs three guards on the caller's thread, in this order: network available, module not
     * already checking, interval elapsed. Each failed guard answers the callback synchronously.
     * The actual probing then happens on the pool.
     */
    private void pingDomainConnectivity(CGDomainConnectivityInfo domainConnectivityInfo, TriggerTiming triggerTiming) {

        if (domainConnectivityInfo == null) {
            logReport("pingDomainConnectivity domainConnectivityInfo is null ");
            return;
        }

        if (!SystemUtil.isNetWorkAvailable) {
            String errorMsg = String.format("ModuleName：%s Network is not available", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errorMsg, domainConnectivityInfo.checkCallback);
            return;
        }

        if (domainConnectivityInfo.isChecking.get()) {
            String errorMsg = String.format("ModuleName：%s is being verified", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errorMsg, domainConnectivityInfo.checkCallback);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Example: with intervalTime 60000, last check at 100000 and now at 130000, the gap is
        // 30000, which is below 60000, so the request is refused.
        if (currentTime - domainConnectivityInfo.timestampInteger < domainConnectivityInfo.intervalTime) {
            String errorMsg = String.format("ModuleName：%s Under time limit", domainConnectivityInfo.moduleName);
            callbackDomainConnectivityChecksFailed(errorMsg, domainConnectivityInfo.checkCallback);
            return;
        }

        // The timestamp and busy flag are set before the task is queued. A second request arriving
        // while this one waits in the pool queue is therefore refused as already being verified.
        domainConnectivityInfo.timestampInteger = currentTime;
        domainConnectivityInfo.isChecking.set(true);

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rumReport(
                            domainConnectivityInfo.moduleName,
                            triggerTiming.name(),
                            null,
                            null,
                            String.format("Domain name connectivity verification started,Module:%s ，triggerTiming:%s",
                                    domainConnectivityInfo.moduleName, triggerTiming),
                            null
                    );
                    // Iterates a copy so that changes to the module's domainList during the check
                    // do not affect this loop.
                    List<String> backupDomainList = new ArrayList<>(domainConnectivityInfo.domainList);
                    // Only a successful probe sets this to true, and that immediately breaks the
                    // loop. So after the loop it means some domain answered.
                    boolean isConnect = false;
                    String domain;
                    for (int i = 0; i < backupDomainList.size(); i++) {
                        domain = backupDomainList.get(i);
                        if (TextUtils.isEmpty(domain)) continue;
                        try {
                            String[] split = domain.split("/");
                            if (split.length > 2) {
                                isConnect = SystemUtil.checkDomainConnectivity(split[2], PORT, domainConnectivityInfo.maximumTime);
                            }
                            if (isConnect) {
                                rumReport(
                                        domainConnectivityInfo.moduleName,
                                        triggerTiming.name(),
                                        "success",
                                        domain,
                                        String.format("Single domain connectivity verification result Module:%s," +
                                                        "isConnect:true,triggerTiming:%s,domain:%s",
                                                domainConnectivityInfo.moduleName, triggerTiming, domain),
                                        null
                                );
                                // The first reachable domain wins: the callback gets no error and
                                // the full URL string, and the remaining domains are not tried.
                                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, null, domain, null);
                                break;
                            }else{
                                rumReport(
                                        domainConnectivityInfo.moduleName,
                                        triggerTiming.name(),
                                        "fail",
                                        domain,
                                        String.format("Single domain connectivity verification result Module:%s," +
                                                        "isConnect:false,triggerTiming:%s,domain:%s,cgError:%s",
                                                domainConnectivityInfo.moduleName, triggerTiming, domain, CGError.SingleDomainConnectivityChecksFailed.toJsonString()),
                                        null
                                );
                            }
                        } catch (Exception exception) {
                            // An exception on one domain is only logged. The loop moves on to the
                            // next domain with isConnect unchanged.
                            logReport("pingDomainConnectivity Exception：" + exception.getMessage());
                        }
                    }

                    if (!isConnect) {
                        // The failure report lists every candidate, joined with commas.
                        String domainListStr = TextUtils.join(",", backupDomainList);

                        rumReport(
                                domainConnectivityInfo.moduleName,
                                triggerTiming.name(),
                                "fail",
                                domainListStr,
                                String.format("Single domain connectivity verification result Module:%s," +
                                                "isConnect:false,triggerTiming:%s,domain:%s,cgError:%s",
                                        domainConnectivityInfo.moduleName, triggerTiming, domainListStr, CGError.AllDomainConnectivityChecksFailed.toJsonString()),
                                null
                        );
                        // Runs on the same worker thread and inside the try block. The module
                        // therefore stays marked as checking until the IP fallback and its
                        // callback have finished.
                        connectIP(domainConnectivityInfo, triggerTiming);
                    }
                } finally {
                    // Cleared in finally so that an exception inside the task cannot leave the
                    // module permanently refused as being verified.
                    domainConnectivityInfo.isChecking.set(false);
                }
            }
        });
    }

    /**
     * Called only after every domain failed. It probes the module's registered IP and port with
     * the module's maximumTime. On success the callback receives the address in its ip argument
     * and a null domain; if the probe fails, no IP is registered for the module, or the fallback
     * is disabled, the callback receives an error instead.
     */
    private void connectIP(final CGDomainConnectivityInfo domainConnectivityInfo, TriggerTiming triggerTiming) {

        if (MOBILE_OPEN_IP_CHECK && domainIPDetailHashMap != null) {
            logReport(String.format("start connectIP , moduleName:%s", domainConnectivityInfo.moduleName));
            CGIpConnectivityInfo cgIpConnectivityInfo = domainIPDetailHashMap.get(domainConnectivityInfo.moduleName);
            if (cgIpConnectivityInfo != null) {
                boolean isConnect = SystemUtil.checkDomainConnectivity(cgIpConnectivityInfo.ip, cgIpConnectivityInfo.port, domainConnectivityInfo.maximumTime);
                CGError error = null;
                String host = null;
                if (isConnect) {
                    host = cgIpConnectivityInfo.ip + ":" + cgIpConnectivityInfo.port + "/";
                }else{
                    error = CGError.DomainConnectivityCheckIPFailed;
                }
                rumReport(
                        domainConnectivityInfo.moduleName,
                        triggerTiming.name(),
                        "fail",
                        null,
                        String.format("connectIP moduleName:%s,isConnect:%s", domainConnectivityInfo.moduleName, isConnect),
                        error
                );
                // Exactly one of error and host is non-null here, so a callback can branch on the
                // error alone.
                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback, error, null, host);
            } else {
                // No fallback IP is registered for this module, so the outcome is the same as when
                // IP checking is disabled.
                domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback,
                        CGError.AllDomainConnectivityChecksFailed, null, null);
                String eventName = "AllDomainConnectivityChecksFailed:" + domainConnectivityInfo.moduleName;
                rumReport(
                        domainConnectivityInfo.moduleName,
                        triggerTiming.name(),
                        "fail",
                        null,
                        eventName,
                        CGError.AllDomainConnectivityChecksFailed
                );
            }
        } else {
            domainConnectivityCheckCallback(domainConnectivityInfo.checkCallback,
                    CGError.AllDomainConnectivityChecksFailed,null,null);
            rumReport(
                    domainConnectivityInfo.moduleName,
                    triggerTiming.name(),
                    "fail",
                    null,
                    "AllDomainConnectivityChecksFailed",
                    CGError.AllDomainConnectivityChecksFailed
            );
        }
    }

    /**
     * Every result passes through here. The callback receives error, domain and ip in that order.
     * A null callback is skipped after logging, so registration failures for a callback-less
     * module never reach this path.
     */
    private void domainConnectivityCheckCallback(CGDomainConnectivityCheckCallback callback, CGError cgError, String domain, String ip) {
        logReport(String.format("domainConnectivityCheckCallback host:%s,cgError:%s", domain, cgError == null ? "null" : cgError.toJsonString()));
        if (callback != null) {
            callback.domainConnectivityCheckCallback(cgError, domain, ip);
        }
    }

    /**
     * Plain key lookup, which is why registration rejects a module name that is already present
     * whatever its state.
     */
    private boolean isInHashMap(String moduleName) {
        return domainInfoHashMap != null && domainInfoHashMap.containsKey(moduleName);
    }

    private boolean isInRunningHashMap(String moduleName) {
        if (domainInfoHashMap != null && domainInfoHashMap.get(moduleName) != null) {
            return domainInfoHashMap.get(moduleName).isChecking.get() ? true : false;
        }
        return false;
    }

    /**
     * Forces a NetworkRequestFailed check for one module. An unknown name looks up null, and
     * pingDomainConnectivity logs that and returns without calling any callback.
     */
    public void retryCheckModuleDomain(String moduleName) {
        logReport("retryCheckModuleDomain moduleName:" + moduleName);
        if (domainInfoHashMap != null) {
            pingDomainConnectivity(domainInfoHashMap.get(moduleName), TriggerTiming.NetworkRequestFailed);
        }
    }

    /**
     * Each top-level key is a module name, and its value must be an object holding ip and port.
     * Calling it again adds to the existing map, and a repeated key replaces the earlier entry for
     * that module.
     */
    public void registerIPList(JsonObject jsonObject) {
        logReport("registerIPList registerIPList:" + jsonObject);
        if (domainIPDetailHashMap == null) {
            domainIPDetailHashMap = new HashMap<>();
        }
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            String key = entry.getKey();
            // The value must be a JSON object; getAsJsonObject throws for other element types,
            // which stops the loop for the remaining entries.
            JsonObject asJsonObject = entry.getValue().getAsJsonObject();
            String ip = asJsonObject.get("ip").getAsString();
            int port = asJsonObject.get("port").getAsInt();
            CGIpConnectivityInfo cgIpConnectivityInfo = new CGIpConnectivityInfo();
            cgIpConnectivityInfo.ip = ip;
            cgIpConnectivityInfo.port = port;
            domainIPDetailHashMap.put(key, cgIpConnectivityInfo);
        }
    }

}

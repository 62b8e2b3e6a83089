/*
 * Gives the app one entry point for building short links and reading their payloads, created
 * eagerly with a single CGInnerPeresenter that receives every call. Each public method checks its
 * required arguments first. A null config or callback writes an error-level terminal log and
 * returns without reaching the presenter. Otherwise the call is forwarded unchanged. The payload
 * and lifecycle methods return void, so callers get nothing back from them directly. Because one
 * manager holds one presenter, the monitor setup, builds, payload lookups and onResume/onDestroy
 * calls all act on the same presenter state.
 */
package com.caltanix.sdk.shortlink;

import android.net.Uri;

import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Entry point for building short links and reading their payloads.
 */
public class CGShortLinkManager {
    /**
     * Public so that CGVipMallShortLinkPresenter can log under the same tag as the manager.
     */
    public static final String LOG_TAG = CGShortLinkManager.class.getSimpleName();
    /**
     * The only delegate. It is assigned once in the private constructor and never reassigned in
     * this class, so every forwarded call reaches the same object.
     */
    private CGInnerPeresenter mPeresenter;
    /**
     * Set in the static initializer when the class loads, so getInstance never returns null and
     * needs no lazy-creation check.
     */
    private static final CGShortLinkManager instance;
    public static final String VIP_MALL_LOGIN_ACTION = "vip_mall_login";
    public static final String WEB_SHOP_LOGIN_ACTION = "webshop_login";
    public static final String WEB_SHOP_CN_LOGIN_ACTION = "webshop_cn_login";

    static {
        instance = new CGShortLinkManager();
    }

    private CGShortLinkManager() {
        mPeresenter = new CGInnerPeresenter();
    }

    /**
     * Get CGShortLinkManager singleton
     *
     * @return the shared instance
     */
    public static CGShortLinkManager getInstance() {
        return instance;
    }

    /**
     * Config CGShortLinkMonitorPayloadConfig and register the callback that receives the payload.
     *
     * @param config                            monitor configuration
     * @param iCgPayLoadResultHandlerLogCallBack receives the payload result
     */
    public void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler iCgPayLoadResultHandlerLogCallBack) {
        // The config is checked before the handler. Only the first missing argument is logged,
        // because each branch returns at once.
        if (config == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("setDelegateMonitorPayloadWithConfig")
                    .logs("CGShortLinkMonitorPayloadConfig is null.")
                    .build());
            return;
        }
        if (iCgPayLoadResultHandlerLogCallBack == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("setDelegateMonitorPayloadWithConfig")
                    .logs("ICGPayLoadResultHandler is null.")
                    .build());
            return;
        }
        mPeresenter.setDelegateMonitorPayloadWithConfig(config, iCgPayLoadResultHandlerLogCallBack);
    }


    /**
     * Build deep link with relative build deep link config.
     *
     * @param config
     * @param buildFromConfigLinkCallBack
     */
    public void buildShortLinkWithConfig(CGShortLinkBaseConfig config, ICGBuildShortLinkResultHandler buildFromConfigLinkCallBack) {
        // Here the callback is checked before the config, the reverse of the method above. With
        // both null, only the missing handler is reported.
        if (buildFromConfigLinkCallBack == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("buildShortLinkWithConfig")
                    .logs("ICGBuildShortLinkResultHandler is null.")
                    .build());
            return;
        }
        if (config == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("buildShortLinkWithConfig")
                    .logs("CGShortLinkBaseConfig is null.")
                    .build());
            return;
        }
        mPeresenter.buildShortLinkWithConfig(config, buildFromConfigLinkCallBack);
    }


    /**
     * Get a specific deep link
     *
     * @param type :
     */
    public void getPayloadWithType(CGBuildShortLinkType type) {
        // type must not be null, because type.name() is evaluated for the log message before the
        // presenter is called and would throw a NullPointerException.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("getPayloadWithType")
                .logs("getPayloadWithType:" + type.name())
                .build());
        mPeresenter.getPayloadWithType(type);
    }

    /**
     * Get a specific deep link from the cache
     *
     * @param type :
     */
    public void getPayloadWithCache(CGBuildShortLinkType type) {
        // The same non-null precondition on type holds here, since the debug log calls type.name()
        // first.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("getPayloadWithType")
                .logs("getPayloadWithType:" + type.name())
                .build());
        mPeresenter.getPayloadWithCache(type);
    }


    /**
     * If there are delayed deep chain requests, please call this function.
     *
     * @param uri
     */
    public void parseDelayDeeplinkPayload(Uri uri) {
        // No null check on uri at this level; the value goes to the presenter as given.
        mPeresenter.parseDelayDeeplinkPayload(uri);
    }

    /**
     * Forwards onResume() of the Activity.
     */
    public void onResume() {
        mPeresenter.onResume();
    }

    /**
     * Forwards onDestroy() of the Activity.
     */
    public void onDestroy() {
        mPeresenter.onDestroy();
    }
}

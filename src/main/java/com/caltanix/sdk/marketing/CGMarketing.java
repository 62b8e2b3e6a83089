/*
 * Acts as one module that fans SDK events out to a set of marketing helpers chosen by
 * configuration. initialize must run first: it passes the custom_report text to
 * CGReportDataToChannel. Then, for each name in the adapters array, it loads a helper class by
 * reflection, initializes it with its own config object and stores it in marketingHelpers under
 * the lower-cased name. Each lifecycle, user and event callback then loops over the stored helpers
 * and forwards the call, in HashMap order, which is unspecified. Login and error-free payments
 * also start report-data fetches through CGReportDataToChannel.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.reportdata.CGReportDataToChannel;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运营模块
 */
public class CGMarketing extends BaseModule {

    private final static String LOG_TAG = CGMarketing.class.getSimpleName();
    /**
     * Formats to "7.0.58.0.0", which initialize logs together with the module name.
     */
    private final static String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0",0);
    private final static CGMarketing instance = new CGMarketing();
    /**
     * Filled only by initialize, with lower-cased adapter names as keys, so a repeated name makes
     * the later entry's helper replace the earlier one in the map.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing",LOG_TAG);
    private CGMarketing() {
    }

    public static CGMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        //初始化自定义打点事件配置
        String customReport = config.optString("custom_report");
        CGReportDataToChannel.getInstance().setConfig(customReport);
        // getJSONArray sits outside the loop's try, so a missing or non-array adapters entry
        // throws out of initialize and moduleInitialized stays unset. An empty array leaves no
        // helpers but still marks the module initialized.
        JSONArray marketings = config.getJSONArray("adapters");
        int length = marketings.length();
        for (int i = 0; i < length; ++i) {
            try {
                String adapterName = marketings.getString(i).toLowerCase(Locale.getDefault());
                JSONObject helperConfig;
                // The survey adapter needs no config section and gets an empty object; every other
                // adapter must have a JSON object under its own lower-cased name, or getJSONObject
                // throws.
                if ("survey".equals(adapterName)) {
                    helperConfig = new JSONObject();
                } else {
                    helperConfig = config.getJSONObject(adapterName);
                }
                // A failure for one adapter is logged and the loop moves to the next entry. Such
                // failures include a missing config, a missing helper class, or a helper whose
                // initialize throws. A null helper is skipped without a log.
                BaseMarketingHelper helper = getHelper(adapterName);
                if (null != helper) {
                    helper.initialize(helperConfig);
                    marketingHelpers.put(adapterName, helper);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Marketing Module initialize failed：" + e.getMessage()).build());
                continue;
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + marketingHelpers.keySet()).build());
        moduleInitialized = true;
    }

    private BaseMarketingHelper getHelper(String adapterName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String smallAdapterName = adapterName.toLowerCase(Locale.getDefault());
        // The class name is built from the adapter name, e.g. "survey" becomes
        // com.caltanix.sdk.marketing.survey.CGSurveyHelper, and its static getInstance is invoked
        // with no arguments; an empty name fails at charAt(0).
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(String.format("com.caltanix.sdk.marketing.%s.CG%c%sHelper", smallAdapterName, Character.toUpperCase(smallAdapterName.charAt(0)), smallAdapterName.substring(1)), "getInstance", null);
    }

    @Override
    public void onTraceData(String eventName, JSONObject value, int eventPriority) {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onTraceData(eventName, value, eventPriority);
        }
    }

    @Override
    public void onSessionStart() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onSessionStart();
        }

    }

    @Override
    public void onSesseionEnd() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onSesseionEnd();
        }
    }

    @Override
    public void onStart() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onStart();
        }

    }

    @Override
    public void onStop() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onStop();
        }

    }

    @Override
    public void onPause() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onPause();
        }

    }

    @Override
    public void onResume() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onResume();
        }

    }

    @Override
    public void onDestroy() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onDestroy();
        }

    }

    @Override
    public void onUserLogin(String userId) {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onUserLogin(userId);
        }
        // The login report-data fetch starts only after every helper has seen the login.
        CGReportDataToChannel.getInstance().startLoginGetReportData();
    }

    @Override
    public void onPayment(String sku, String orderId, String providerId, JSONObject orderInfo, JSONObject purchaseError) {
        // Only a payment without an error starts the report fetch for its provider; helpers are
        // not told about payments at all.
        if (purchaseError == null) {
            CGReportDataToChannel.getInstance().startExecuteGetReportData(providerId);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onUserInfoUpdate(userInfo);
        }

    }

    @Override
    public void onUserLogout() {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onUserLogout();
        }

    }

    @Override
    public void onNewUser(String userId) {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onNewUser(userId);
        }

    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnection) {
        // The network change is logged once for the module before being forwarded to each helper.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("network_change:onNetWorkConnect-market").build());
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).netWorkConnection(isConnection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helper : marketingHelpers.keySet()) {
            marketingHelpers.get(helper).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logCommonEvent(String eventName, Map<String, String> params) {
        // Unlike the other forwarders, this one skips a key whose stored helper is null.
        for (String helperName : marketingHelpers.keySet()) {
            BaseMarketingHelper helper = marketingHelpers.get(helperName);
            if (helper != null) {
                helper.logCommonEvent(eventName, params);
            }
        }
    }
}

/*
 * Loads the support adapters listed in the config, keeps the ones that initialize, and fans each
 * lifecycle, user and network event out to them. Each name in the "adapters" array is lowercased,
 * its config block is read under that name, and the name is mapped to a helper type, with "rate"
 * becoming "rating" and "bot" becoming "robot". The helper class is found by reflection from the
 * type, initialized and stored under the type. isHelperEnabled answers from that map, while
 * openSupportMethod looks a helper up without it.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.LogParams;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSupport extends BaseModule {

    private static final String LOG_TAG = CGSupport.class.getSimpleName();

    /**
     * Formats to "7.0.58.0.0", which initialize writes to the log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);

    // adapter名称到Helper实例的映射
    private Map<String, BaseSupportHelper> supportHelpers;

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    private CGSupport() {
        supportHelpers = new HashMap<>();
    }

    private static final CGSupport instance = new CGSupport();

    public static CGSupport getInstance() {
        return instance;
    }

    private static CGLogUtil mLogUtil = new CGLogUtil("support",LOG_TAG);

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(
                mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("Module:%s,Version:%s", LOG_TAG,SUB_MODULE_VERSION))
                        .build()
        );
        // getJSONArray throws if "adapters" is missing, so initialize fails before any helper is
        // loaded and moduleInitialized stays false.
        JSONArray helpers = config.getJSONArray("adapters");

        for (int i = 0; i < helpers.length(); i++) {
            String helperName = helpers.getString(i).toLowerCase(Locale.getDefault());
            // The block is read under the lowercased name before remapping, so a "rate" adapter
            // reads its config from "rate" but is registered as "rating". This call is outside the
            // try, so a missing block throws out of initialize and stops the remaining adapters.
            JSONObject helperConfig = config.getJSONObject(helperName);
            String type = helperName;
            // 兼容
            if ("rate".equals(helperName)) {
                type = "rating";
            }
            if ("bot".equals(helperName)) {
                type = "robot";
            }

            // 获取Helper instance
            BaseSupportHelper helper;
            // A failure in lookup or initialize is only logged, and that adapter is left out of
            // the map while the others still load.
            try {
                helper = getHelper(type);
                helper.initialize(helperConfig);
                // Entries are added only after initialize returns, so every stored helper is
                // non-null and the event loops can call it without a check.
                supportHelpers.put(type, helper);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(
                        mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.d)
                                .logs("Support Module initialize failed")
                                .build()
                );
            }
        }
        mLogUtil.logToTerminal(
                mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Enabled helpers: " + supportHelpers.keySet())
                    .build()
        );
        // Set even if every adapter failed; isHelperEnabled still needs a map entry as well.
        moduleInitialized = true;
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        // HashMap iteration has no fixed order, so a helper must not rely on receiving an event
        // before or after another helper.
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            if (helper != null) {
                helper.netWorkConnection(isConnected);
            }
        }
    }

    private static BaseSupportHelper getHelper(String helperName) {
        helperName = helperName.toLowerCase(Locale.getDefault());
        // Upper-cases the first letter of the type to build the class name. For example, "rating"
        // gives com.caltanix.sdk.support.rating.CGRatingHelper, and its static getInstance result
        // is cast to BaseSupportHelper.
        String className = String.format("com.caltanix.sdk.support.%s.CG%c%sHelper", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onStop();
        }
    }

    @Override
    public void onPause() {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onDestroy();
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onUserLogin(uid);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onUserLogout();
        }
    }

    @Override
    public void onNewUser(String uid) {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onNewUser(uid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent){
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            helper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // Expects the remapped type, so "rating" matches an adapter listed as "rate", but "rate"
        // itself does not.
        return isModuleInitialized() && supportHelpers.containsKey(helperName);
    }

    /**
     * 通过反射调用指定Helper的无参方法
     */
    public static void openSupportMethod(final String helperName, final String methodName) {

        try {
            // Resolves the helper by reflection whether or not initialize loaded it. The name is
            // lowercased but not remapped, so "rate" here looks in a rate package.
            BaseSupportHelper helper = getHelper(helperName);
            // getMethod finds only public no-argument methods, including inherited ones; a missing
            // one is printed and ignored.
            Method method = helper.getClass().getMethod(methodName);
            method.invoke(helper);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}

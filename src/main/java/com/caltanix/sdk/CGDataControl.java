/*
 * Holds the SDK's module registry in static state and passes events on to it. Modules are found by
 * reflection from a config name: getModuleByName turns the name into a class and calls its
 * getInstance singleton, and callApi reaches any public method of such a module the same way.
 * Lifecycle, payment and user calls are forwarded to the shared EnabledModules. Modules that wait
 * for a user stay in pendingModules until logUserLogin initializes and enables them, and only then
 * sends the login event, so they receive it too.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.EnabledModules;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The registry of the SDK's modules: the enabled ones get every lifecycle and user event,
 * the pending ones (those that need a logged-in user) are initialized at the next login.
 */
public class CGDataControl {
    private static final String LOG_TAG = "CGDataControl";

    private static final EnabledModules enabledModules = new EnabledModules();
    /**
     * A ConcurrentHashMap lets logUserLogin remove entries while it iterates, without a
     * ConcurrentModificationException. It rejects null names and configs with a
     * NullPointerException, and a second put under the same name replaces the config.
     */
    private static final Map<String, JSONObject> pendingModules = new ConcurrentHashMap<>();

    private static List<String> socialBindList = new ArrayList<>();
    private static List<String> verifiableSocialTypeList = new ArrayList<>();
    private static List<String> typeList;
    private static List<String> recommendList;

    /**
     * The module singleton for a config module name: "bi" is com.caltanix.sdk.bi.CGBi.
     * Throws when the module's class is not in the app.
     */
    public static BaseModule getModuleByName(String moduleName) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // Example: "Social" becomes "social", and the format then gives
        // com.caltanix.sdk.social.CGSocial, with the first letter uppercased again. An empty name
        // throws StringIndexOutOfBoundsException at charAt(0), which is not one of the declared
        // exceptions.
        String name = moduleName.toLowerCase(Locale.getDefault());
        String path = String.format("com.caltanix.sdk.%s.CG%c%s", name,
                Character.toUpperCase(name.charAt(0)), name.substring(1));
        // getInstance must be a public static method with no arguments, hence the null receiver; a
        // result that is not a BaseModule throws ClassCastException.
        return (BaseModule) Class.forName(path).getMethod("getInstance").invoke(null);
    }

    public static void putEnabledModule(String moduleName, BaseModule module) {
        enabledModules.put(moduleName, module);
    }

    public static void putPendingModules(String moduleName, JSONObject moduleConfig) {
        pendingModules.put(moduleName, moduleConfig);
    }

    public static EnabledModules getEnabledModules() {
        return enabledModules;
    }

    public static Map<String, JSONObject> getPendingModules() {
        return pendingModules;
    }

    /**
     * Calls a public method of a module by "Module.method", e.g. "Social.logout"; null when it cannot be called.
     */
    public static Object callApi(String api, Class<?>[] parameterTypes, Object... args) {
        // Only parts[0] and parts[1] are used, so "Social.logout.x" still calls logout. A name
        // without a dot fails at parts[1] and ends in the catch, returning null. A void method
        // also returns null, so null alone does not tell success from failure.
        String[] parts = api.split("\\.");
        try {
            BaseModule module = getModuleByName(parts[0]);
            return module.getClass().getMethod(parts[1], parameterTypes).invoke(module, args);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("callApi %s failed: %s", api, e));
            return null;
        }
    }

    public static void loginSocial(String socialType, CGCallback callback) {
        enabledModules.onSocialLogin(socialType, callback);
    }

    public static void socialUserUpdate(String socialType, CGCallback callback) {
        enabledModules.onSocialUserUpdate(socialType, callback);
    }

    public static List<String> getSocialBindList() {
        return socialBindList;
    }

    public static void setSocialBindList(List<String> list) {
        socialBindList = list;
    }

    public static List<String> getVerifiableSocialTypeList() {
        return verifiableSocialTypeList;
    }

    public static void setVerifiableSocialTypeList(List<String> list) {
        verifiableSocialTypeList = list;
    }

    public static void setTypeList(List<String> list) {
        typeList = list;
    }

    public static void setRecommendList(List<String> list) {
        recommendList = list;
    }

    public static void logNewUser(String uid) {
        // The flag is set before the modules hear of the new user, so they can read it; with no
        // current user, only the modules are told.
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().setIsNewUser(true);
        }
        enabledModules.onNewUser(uid);
    }

    public static void logUserLogin(String uid) {
        // Each pending module is initialized with the config saved for it and then moved to the
        // enabled set.
        for (Map.Entry<String, JSONObject> pending : pendingModules.entrySet()) {
            String moduleName = pending.getKey();
            try {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pending.getValue());
                putEnabledModule(moduleName, module);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format("%s module init fail: %s", moduleName, e));
            }
            // The entry is removed whether initialization succeeded or threw, so a failed module
            // is not retried at the next login.
            pendingModules.remove(moduleName);
        }
        // Sent after the loop, so the modules enabled just above also get this login.
        enabledModules.onUserLogin(uid);
    }

    public static void logUserLogout() {
        enabledModules.onUserLogout();
    }

    public static void logUserInfoUpdate(UserInfo userInfo) {
        // ContextConstantUtils is updated first, so a module that reads the current user in its
        // callback sees the new info.
        ContextConstantUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    public static void logPayment(String productId, String orderId, String price, JSONObject payload, JSONObject extraInfo) {
        enabledModules.onPayment(productId, orderId, price, payload, extraInfo);
    }

    public static void traceData(String eventName, JSONObject eventParam, int whichDataChannel) {
        enabledModules.onTraceData(eventName, eventParam, whichDataChannel);
    }

    public static void onStart() {
        enabledModules.onStart();
    }

    public static void onResume() {
        enabledModules.onResume();
    }

    public static void onPause() {
        enabledModules.onPause();
    }

    public static void onStop() {
        enabledModules.onStop();
    }

    public static void onDestroy() {
        enabledModules.onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        enabledModules.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        enabledModules.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onInstallReferrerReceiver(Context context, Intent intent) {
        enabledModules.onInstallReferrerReceiver(context, intent);
    }

    public static void onNetWorkConnect(boolean isConnect) {
        enabledModules.onNetWorkConnect(isConnect);
    }
}

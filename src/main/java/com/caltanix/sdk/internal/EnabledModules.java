/*
 * Holds the active modules keyed by name and fans each SDK event out to them. Almost every method
 * passes its arguments unchanged to the matching BaseModule callback on every entry. The two
 * social methods are the exception: they reach only the first entry whose key lowercases to
 * "social". Iteration over the ConcurrentHashMap is weakly consistent, so a module added or
 * removed during a fan-out may or may not be called, no ConcurrentModificationException is thrown,
 * and the call order follows hash order rather than registration order. An exception from one
 * module ends the loop, and the modules after it are skipped for that event.
 */
package com.caltanix.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 当前激活的 module map，使用 module 名称作为 key
 */
public class EnabledModules extends ConcurrentHashMap<String, BaseModule> implements Proguard {
    public void onNewUser(String cguid) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onNewUser(cguid);
        }
    }

    public void onUserLogin(String cguid) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onUserLogin(cguid);
        }
    }

    public void onUserLogout() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onUserLogout();
        }
    }

    public void logCommonEvent(String eventName, Map<String, String> data) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().logCommonEvent(eventName, data);
        }
    }

    /**
     * Keys are lowercased with the default locale before the comparison, so "Social" also matches.
     * Only the first match in iteration order is called. If no key matches, nothing here invokes
     * the callback.
     */
    public void onSocialLogin(String cguid, CGCallback callback) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            if (module.getKey().toLowerCase(Locale.getDefault()).equals("social")) {
                module.getValue().onSocialLogin(cguid, callback);
                break;
            }
        }
    }

    /**
     * Same matching rule as onSocialLogin: only the first key that lowercases to "social" is
     * called.
     */
    public void onSocialUserUpdate(String cguid, CGCallback callback) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            if (module.getKey().toLowerCase(Locale.getDefault()).equals("social")) {
                module.getValue().onSocialUserUpdate(cguid, callback);
                break;
            }
        }
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onUserInfoUpdate(userInfo);
        }
    }

    public void onPayment(String productId, String orderId, String price, JSONObject payload,
                          JSONObject extraInfo) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onPayment(productId, orderId, price, payload, extraInfo);
        }
    }

    public void onSessionStart() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onSessionStart();
        }
    }

    public void onSessionEnd() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            // Forwards to the base method named onSesseionEnd.
            module.getValue().onSesseionEnd();
        }
    }

    /**
     * logFeatureFlag is passed through as given, and each module decides what to do with it.
     */
    public void onTraceData(String dataTag, JSONObject traceData, int logFeatureFlag) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onTraceData(dataTag, traceData, logFeatureFlag);
        }
    }

    public void onStart() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onStart();
        }
    }

    public void onResume() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onResume();
        }
    }

    public void onPause() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onPause();
        }
    }

    public void onStop() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onStop();
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onDestroy();
        }
    }

    /**
     * Every module receives every result, so each one must check requestCode itself to pick out
     * its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            module.getValue().onInstallReferrerReceiver(context, intent);
        }
    }

    public void onNetWorkConnect(boolean isConnect) {
        for (Map.Entry<String, BaseModule> module : this.entrySet()) {
            // Forwards to the base method named netWorkConnection.
            module.getValue().netWorkConnection(isConnect);
        }
    }
}

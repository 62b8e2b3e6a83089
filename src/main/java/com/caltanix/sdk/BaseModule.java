package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module of the SDK (account, payment, bi, ...), switched on by the remote config under its name.
 * The callbacks do nothing unless the module overrides them.
 */
public abstract class BaseModule {
    protected boolean moduleInitialized;
    protected JSONObject moduleConfig;

    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * The module's name in the config: the last part of its package, e.g. "account".
     */
    public String getModuleName() {
        String packageName = getClass().getPackage().getName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * Whether the module waits for a logged-in user before it is initialized.
     */
    public boolean isUserLoginRequired() {
        return false;
    }

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public void onNewUser(String uid) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void logCommonEvent(String eventName, Map<String, String> params) {
    }

    public void onSocialLogin(String socialType, CGCallback callback) {
    }

    public void onSocialUserUpdate(String socialType, CGCallback callback) {
    }

    public void onPayment(String productId, String orderId, String price, JSONObject payload, JSONObject extraInfo) {
    }

    public void onSessionStart() {
    }

    public void onSesseionEnd() {
    }

    public void onTraceData(String eventName, JSONObject eventParam, int whichDataChannel) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void netWorkConnection(boolean isConnected) {
    }
}

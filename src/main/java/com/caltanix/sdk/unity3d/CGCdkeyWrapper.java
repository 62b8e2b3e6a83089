/*
 * Package-private bridge that exposes CD-key exchange to Unity. One static CGCdkeyHelper.Delegate
 * is passed to every exchange call and turns success or error into JSON messages that name a Unity
 * handler. UnitSendMessage hands delivery to CGWrapperUtils.runInMain and reads the static
 * callback only when the runnable executes, so setDelegate just has to precede the results. With
 * no callback set, the message is logged as an error and dropped.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.cdkey.CGCdkeyHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

class CGCdkeyWrapper {

    private static String LOG_TAG = CGCdkeyWrapper.class.getSimpleName();

    /**
     * Set by setDelegate and read inside each posted runnable.
     */
    private static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Shared by both exchange overloads, and holds no state of its own.
     */
    private static CGCdkeyHelper.Delegate delegate = new CGCdkeyHelper.Delegate() {

        @Override
        public void onCdkeySuccess(String cdKey, String cargo) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnExchangeSuccess");
            jsonObject.addProperty("cd_key", cdKey);
            // Echoes the caller's cargo so that Unity can match the result to its request.
            jsonObject.addProperty(CGWrapperUtils.THROUGH_CARGO, cargo);

            UnitSendMessage(jsonObject.toString());
        }

        @Override
        public void onCdkeyError(CGError cdkeyError) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnExchangeError");
            // The error is serialised to a string and embedded as a string property.
            jsonObject.addProperty(CGWrapperUtils.ERROR, cdkeyError.toJsonString());

            UnitSendMessage(jsonObject.toString());
        }
    };

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        internlUnityCallback = unityCallBack;
    }

    /**
     * The result is final so the runnable can capture it, and the log inside run records the
     * thread delivery actually ran on.
     */
    public static void UnitSendMessage(final String result) {
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
                if (null != internlUnityCallback) {
                    internlUnityCallback.onCommonResult(result);
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null,LOG_TAG, String.format("[CGError] callback is null,unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
                }
            }
        });
    }

    @ApiAnnotation(clazz = "CGCdkeyWrapper")
    public static void exchange(String campaignID, String roleId, String zoneId, String language, boolean showLoading) {
        CGCdkeyHelper.getInstance().exchange(campaignID, roleId, zoneId, language, showLoading, delegate);
    }

    /**
     * Adds a cargo value, which comes back in the success message under THROUGH_CARGO.
     */
    @ApiAnnotation(clazz = "CGCdkeyWrapper")
    public static void exchange(String campaignID, String roleId, String zoneId, String language, String cargo, boolean showLoading) {
        CGCdkeyHelper.getInstance().exchange(campaignID, roleId, zoneId, language, cargo, showLoading, delegate);
    }

    @ApiAnnotation(clazz = "CGCdkeyWrapper")
    public static boolean cdKeyCanMakePurchases() {
        return CGCdkeyHelper.getInstance().canMakePurchases();
    }
}

/*
 * Forwards web shop actions from Unity to CGWebShopManager and reports each outcome back to Unity
 * as a JSON string. setDelegate keeps the Unity callback in a static field and registers a
 * listener for authorization-link events. Each of the three action methods passes a
 * CallbackWithError that builds an object keyed by handler name. It adds an error field only when
 * an error is present, so a message without that field means success. Every message goes through
 * the local UnitSendMessage, which logs and drops it while no callback is set.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGWebShopWrapper implements Proguard {
    private static final String LOG_TAG = "CGCNWebShopWrapper";
    /**
     * Read by every callback in this class at the moment its result arrives, not when the action
     * was started.
     */
    private static CGSDKUnityCallBack callBack;

    /**
     * Logs the message with the current thread name, then passes it to the stored callback if
     * there is one.
     */
    public static void UnitSendMessage(String jsonMessage){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", jsonMessage,Thread.currentThread().getName()));
        if(callBack != null){
            callBack.onCommonResult(jsonMessage);
        }
    }


    public static void setDelegate(CGSDKUnityCallBack unityCallBack){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        // The listener is installed even when unityCallBack is null; its events are then only
        // logged.
        CGWebShopManager.getInstance().setReceiveNeedAuthorizationLink(new CGWebShopManager.ReceiveNeedAuthorizationLink() {
            @Override
            public void onReceiveNeedAuthorizationLink() {
                JsonObject obj = new JsonObject();
                // Carries only the handler name, with no further data.
                obj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnReceiveNeedAuthorizationLink");
                UnitSendMessage(obj.toString());
            }
        });
    }

    public static void openQRCodeScanner(){
        CGWebShopManager.getInstance().openQRCodeScanner(new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject obj = new JsonObject();
                obj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenQRCodeScannerResult");
                // Success yields {"callback_function_name":"OnOpenQRCodeScannerResult"}. Failure
                // adds "error", holding the error's JSON text as a string.
                if(error != null){
                    obj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(obj.toString());
            }
        });
    }

    public static void authorizeUser(){
        CGWebShopManager.getInstance().authorizeUser(new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject obj = new JsonObject();
                obj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAuthorizeUserResult");
                // Same shape as the scanner result: the error field is present only on failure.
                if(error != null){
                    obj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(obj.toString());
            }
        });
    }


    public static void cancelAuthorizeUser(){
        CGWebShopManager.getInstance().cancelAuthorizeUser(new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject obj = new JsonObject();
                obj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCancelAuthorizeUserResult");
                // Same shape as the other results: the error field is present only on failure.
                if(error != null){
                    obj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(obj.toString());
            }
        });
    }
}

/*
 * Lets Unity open the system share sheet and get the result back. share parses the given JSON into
 * a CGSystemShareBean and starts sharing from the current activity. When the share finishes, it
 * reports the outcome to Unity as an OnShareCallback message. The callback stored by setDelegate
 * is read only when the result arrives, so whichever callback is set at that moment receives it.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.systemshare.CGSystemShareBean;
import com.caltanix.sdk.utils.systemshare.CGSystemShareUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class SystemShareUtilWrapper implements Proguard {
    private static final String LOG_TAG = "SystemShareUtilWrapper";
    /**
     * Public, so it can be assigned directly, which skips the log line in setDelegate.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Takes the callback as a parameter instead of reading the field. A null callback means the
     * message is only logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callback,String message){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", message,Thread.currentThread().getName()));
        if(callback != null){
            callback.onCommonResult(message);
        }
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),"unity setDelegate unityCallBack:%s",  unityCallBack != null ? "non-null" : "null"));
        SystemShareUtilWrapper.internlUnityCallback = unityCallBack;
    }


    public static void share(String shareJson){
        CGSystemShareBean shareBean = CGSystemShareBean.fromJsonString(shareJson);
        CGSystemShareUtil.systemShare(ContextConstantUtils.getCurrentActivity(), shareBean, new CGSystemShareUtil.CGSystemShareDelegate() {
            @Override
            public void onShareResult(CGError error) {
                JsonObject obj = new JsonObject();
                // The keys come from CGSdkUtilsWrapper, not CGWrapperUtils. A successful share
                // sends only the handler name.
                obj.addProperty(CGSdkUtilsWrapper.CALLBACK_FUNCTION_NAME, "OnShareCallback");
                if(error != null){
                    obj.addProperty(CGSdkUtilsWrapper.ERROR, error.toJsonString());
                }
                // Reads the static field now, when the result arrives, not when share was called.
                SystemShareUtilWrapper.UnitSendMessage(internlUnityCallback ,obj.toString());
            }
        });
    }
}

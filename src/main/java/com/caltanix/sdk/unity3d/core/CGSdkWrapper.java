/*
 * Exposes static entry points that Unity's C# side calls to drive the core SDK. Most methods
 * forward their arguments to CGSdk or LocalStorageUtils, parsing JSON text or building objects
 * first. Install results come back through the static internlUnityCallback, which setDelegate
 * stores and UnitSendMessage reads. Each payload is a JSON string whose CALLBACK_FUNCTION_NAME
 * entry names the Unity handler.
 */
package com.caltanix.sdk.unity3d.core;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Wrapper构想：提供给Unity的C#端，进行对SDK的调用
// 约定：这里的命名方式，遵循C#对CGSdk对外提供的接口同名
public class CGSdkWrapper implements Proguard {
    private static String LOG_TAG = "CGWrapperUtils";

    // sdk初始化
    // enviroment： "Production"， "Sandbox"
    public static void install(final String enviromentType) {
        // The match is exact but ignores case. "Production" or "PRODUCTION" pick production
        // settings, while "Sandbox" or any other text, such as "prod", falls back to sandbox. A
        // null argument throws NullPointerException before CGSdk.install runs.
        CGSettings setting = enviromentType.toLowerCase(Locale.getDefault()).equals(CGSettings.EnviromentType.Production.name().toLowerCase(Locale.getDefault()))?
                CGSettings.productionFactory() : CGSettings.sandboxFactory();
        CGSdk.install(setting, new CGSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {

                // The callback field is read when the SDK reports, not when install is called. A
                // delegate set after install but before the result still receives it.
                JsonObject jsobj = new JsonObject();
                jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallSuccess");
                // unity中侦听
                CGSdkWrapper.UnitSendMessage(internlUnityCallback, jsobj.toString());
            }

            @Override
            public void onError(CGError error) {
                JsonObject jsobj = new JsonObject();
                jsobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkInstallError");
                // The error goes in as a JSON string value, so Unity must parse it again rather
                // than getting a nested object.
                jsobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                CGSdkWrapper.UnitSendMessage(internlUnityCallback, jsobj.toString());
            }
        });
    }

    // setDebug
    public static void setDebug(boolean bDebug) {
        CGSdk.setDebug(bDebug);
    }

    // setPrivacyAgreementStatus
    public static void setPrivacyAgreementStatus(boolean isPrivacyAgreementStatus) {
        LocalStorageUtils.setPrivacyAgreementStatus(ContextConstantUtils.getActiveContext(), isPrivacyAgreementStatus);
    }

    // getPrivacyAgreementStatus
    public static boolean getPrivacyAgreementStatus() {
        return LocalStorageUtils.getPrivacyAgreementStatus(ContextConstantUtils.getActiveContext());
    }

    // startGameServer
    public static void startGameServer() {
        CGSdk.startGameServer();
    }

    public static void setPushSmallIcon() {

    }

    // isSdkInstalled
    public static boolean isSdkInstalled() {
        return CGSdk.isSdkInstalled();
    }

    public static CGSDKUnityCallBack internlUnityCallback = null;

    // 提供应用给予的回调（委托）给unity sdk
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack!=null?"non-null":"null"));
    	internlUnityCallback = unityCallBack;
    }

    /**
     * Logs the payload and the calling thread's name, then delivers it. With a null callback the
     * payload is only logged and goes nowhere.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String s) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", s, Thread.currentThread().getName()));
    	if(unityCallBack!=null) {
    		unityCallBack.onCommonResult(s);
    	}
    }

    public static void setGameObject(String gameObjName) {

    }

    public static int getCnMediaChannelId() {
        return CGSdk.getCnMediaChannelId();
    }


    /**
     * 跟踪精细化事件
     * @param trackEventName
     * @param eventDataJsonStr
     * @param eventValue
     */
    public static void traceData(String trackEventName, String eventDataJsonStr,int eventValue) {
        // Null or empty text, and text that is not a JSON object, all reach CGSdk.traceData as
        // null data. Parse errors are printed rather than thrown, so the event is still traced.
        JSONObject dataJsonObj = null;
        try {
            if (!TextUtils.isEmpty(eventDataJsonStr)) {
                dataJsonObj = new JSONObject(eventDataJsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CGSdk.traceData(trackEventName, dataJsonObj, eventValue);
    }

    @Deprecated
    public static void endGameServer() {

    }
    
    public static void logNewUser(String nclJsonStr) {
        CGSdk.logNewUser(nclJsonStr);
    }

    public static void logUserLogin(String loginJsonStr) {
        CGSdk.logUserLogin(loginJsonStr);
    }

    public static void logUserLogout() {
        CGSdk.logUserLogout();
    }

    public static void logPayment(String productPriceCurrency, String productPriceAmount,
                                  String productId, String transactionId) {

    }

    public static void logUserInfoUpdate(String uId, String uName, String uVipLevel, String uServerId, String uRoleName, boolean isCreate) {
        // A new UserInfo is built on every call, so nothing from earlier updates is carried over
        // here.
        UserInfo userInfo = new UserInfo();
        userInfo.update(uId, uName, uVipLevel, uServerId, uRoleName, isCreate);
        CGSdk.logUserInfoUpdate(userInfo);
    }

    /**
     * 上报GameUserData
     * @param gameUserDataStr
     */
    public static void setGameUserData(String gameUserDataStr) {
    	GameUserData gameUserData = GameUserData.stringToGameUserData(gameUserDataStr);
        CGSdk.setGameUserData(gameUserData);
    }

    /**
     * 设置游戏语言，多语言入口，切换语言用
     * @param languageCode
     */
    public static void setGameLanguage(int languageCode){
        LogUtil.terminal(LogUtil.LogType.d, null, "CGWrapperConstants", "setGameLanguage language code = " + languageCode);

        // languageCode is used as an ordinal of SystemUtil.CGLanguage, so 0 selects the first
        // declared constant. A negative or too-large code throws ArrayIndexOutOfBoundsException.
        CGSdk.setGameLanguage(SystemUtil.CGLanguage.values()[languageCode]);
    }

    /**
     * setConfigEndPointBackUp
     */
    public static void setConfigEndPointBackUp(String configEndPointBackUp) {
        // Null or empty input is rejected here instead of being passed on.
        if(TextUtils.isEmpty(configEndPointBackUp)){
            throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");
        }
        CGSdk.setConfigEndpointBackup(configEndPointBackUp);
    }



    public static void reportExceptionToCrashlytics(String exceptionMessage, String causeExceptionMessage) {
        // The two messages are rebuilt as an Exception whose cause is a plain Throwable, so the
        // report shows both texts in a cause chain. The stack traces captured are this method's,
        // not the Unity side's.
        Throwable causeExceptionThrowable = new Throwable(causeExceptionMessage);
        Exception exceptionThrowable = new Exception(exceptionMessage, causeExceptionThrowable);
        CGSdk.reportExceptionToCrashlytics(exceptionThrowable);
    }
}

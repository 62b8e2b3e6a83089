/*
 * Connects a Unity game to the advertising singleton. Unity calls static methods with integer
 * codes for the ad platform and the ad function. getAdType and getAdFunction turn those codes into
 * enums, and each call is forwarded to CGAdvertising.getInstance(). Events come back through one
 * anonymous CGAdDelegate. When a Unity callback is registered, it packs each event into a JSON
 * object keyed by CGWrapperUtils constants and passes the string through UnitSendMessage to that
 * callback. setDelegate both stores the callback and registers the delegate with the singleton,
 * and nowhere else in this class is that delegate registered, so it has to run before events can
 * reach Unity.
 */
package com.caltanix.sdk.unity3d.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdIncomeData;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

/**
 * 广告模块 unity wrapper <br>
 */
public class CGAdvertisingUnityWrapper {
    /**
     * Tag passed to every LogUtil.terminal call in this class, including the ones inside the
     * delegate.
     */
    private static String LOG_TAG = "CGAdvertisingUnityWrapper";

    /**
     * Unity-side receiver shared by setDelegate, UnitSendMessage and every delegate method. It
     * stays null until setDelegate runs. While it is null, each delegate method logs an error
     * instead of building and sending its JSON.
     */
    private static CGAdvertisingUnityCallBack callBack = null;

    /**
     * The callback is stored before the delegate is registered, so delegate methods called after
     * registration already find it. Passing null still registers the delegate, but every event is
     * then only logged at error level.
     */
    public static void setDelegate(CGAdvertisingUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGAdvertising.getInstance().setDelegate(delegate);
    }

    /**
     * Plain forward to the singleton's initSubMoudle; no platform or function code is involved.
     */
    public static void install() {
        CGAdvertising.getInstance().initSubMoudle();
    }

    /**
     * The platform code goes through getAdType, so a code outside 0 to 4 reaches the singleton as
     * a null platform without any check here.
     */
    public static void loadRewardAd(int type, String UnitId) {
        CGAdvertising.getInstance().loadRewardAd(getAdType(type), UnitId);
    }

    /**
     * Same mapping as loadRewardAd; the unit id string is passed through unchanged.
     */
    public static void showRewardAd(int type, String UnitId) {
        CGAdvertising.getInstance().showRewardAd(getAdType(type), UnitId);
    }

    /**
     * Returns the singleton's answer directly; nothing here changes or caches it.
     */
    public static boolean isRewardAdLoaded(int type, String UnitId) {
        return CGAdvertising.getInstance().isRewardAdLoaded(getAdType(type), UnitId);
    }

    /**
     * Unity passes (type, function, unitId), but the singleton takes (function, type, unitId), so
     * the two mapped enums swap places. Keep that order if you change either signature.
     */
    public static void loadAd(int type, int advertisingFunction, String UnitId) {
        CGAdvertising.getInstance().loadAd(getAdFunction(advertisingFunction), getAdType(type), UnitId);
    }

    /**
     * Same argument swap as loadAd; function code 2 maps to OpenAd.
     */
    public static void showAd(int type, int advertisingFunction, String UnitId) {
        CGAdvertising.getInstance().showAd(getAdFunction(advertisingFunction), getAdType(type), UnitId);
    }

    /**
     * Result comes straight from the singleton. Unknown codes reach it as null enums.
     */
    public static boolean isAdLoaded(int type, int advertisingFunction, String UnitId) {
        return CGAdvertising.getInstance().isAdLoaded(getAdFunction(advertisingFunction), getAdType(type), UnitId);
    }

    /**
     * Only the platform code is used here; there is no ad function for this query.
     */
    public static boolean isModuleInstalled(int type) {
        return CGAdvertising.getInstance().isModuleInstalled(getAdType(type));
    }

    public static void useOpenAd(boolean ts, String UnitId){
    }

    public static void ShowMaxDebuggerTool(){
        CGAdvertising.getInstance().ShowMaxDebuggerTool();
    }
    
    /**
     * Forwards the mapped platform and returns the singleton's boolean unchanged.
     */
    public static boolean IsShouldShowConsentRevocation(int type){
      return CGAdvertising.getInstance().isShouldShowConsentRevocation(getAdType(type));
    }

    /**
     * Same platform mapping as IsShouldShowConsentRevocation; any code other than 0 to 4 becomes
     * null.
     */
    public static void ShowConsentRevocation(int type){
        CGAdvertising.getInstance().showConsentRevocation(getAdType(type));
    }


    /**
     * Final step for every delegate event: it logs the message with the calling thread's name,
     * then hands it to callBack. It is public, so it repeats the null check that the delegate
     * methods already do; a direct call with no callback registered only logs.
     */
    public static void UnitSendMessage(String msg) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                "unity UnitSendMessage:%s ,currentThread:%s", msg,Thread.currentThread().getName()));
        if (null != callBack) {
            callBack.onAdvertisingCommon(msg);
        }
    }

    /**
     * Maps Unity platform codes: 0 HuaweiAd, 1 MopubAd, 2 AdmobAd, 3 ToponAd, 4 MaxAd. Any other
     * value, for example 5 or -1, returns null.
     */
    private static CGAdvertising.CGAdvertisingType getAdType(int type) {
        switch (type) {
            case 0:
                return CGAdvertising.CGAdvertisingType.HuaweiAd;
            case 1:
                return CGAdvertising.CGAdvertisingType.MopubAd;
            case 2:
                return CGAdvertising.CGAdvertisingType.AdmobAd;
            case 3:
                return CGAdvertising.CGAdvertisingType.ToponAd;
            case 4:
                return CGAdvertising.CGAdvertisingType.MaxAd;
            default:
                return null;
        }
    }

    /**
     * Maps Unity function codes: 0 RewardAd, 1 InterstitialAd, 2 OpenAd. Any other value returns
     * null.
     */
    private static CGAdvertising.CGAdvertisingDuty getAdFunction(int advertisingFunction) {
        switch (advertisingFunction) {
            case 0:
                return CGAdvertising.CGAdvertisingDuty.RewardAd;
            case 1:
                return CGAdvertising.CGAdvertisingDuty.InterstitialAd;
            case 2:
                return CGAdvertising.CGAdvertisingDuty.OpenAd;
            default:
                return null;
        }

    }

    /**
     * Runs only when an active context exists. ReflectionUtils calls the helper's static
     * getInstance, then openAdmobTestSuite is looked up by name and invoked on that instance. The
     * helper class is reached only through reflection, so this file compiles without it.
     * Exceptions from forName, getMethod or invoke are caught and printed, not rethrown.
     */
    public static void admobTestSuit(){
        if(ContextConstantUtils.getActiveContext()!= null){
            String className = "com.caltanix.sdk.advertising.admob.CGAdmobHelper";
            String methodName="getInstance";
            Object admob = ReflectionUtils.invokeStaticMethod(className,methodName,null);
            try {
                Class<?> admobClass = Class.forName("com.caltanix.sdk.advertising.admob.CGAdmobHelper");
                Method admobTEST = admobClass.getMethod("openAdmobTestSuite");
                admobTEST.invoke(admob);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }




    /**
     * Single shared delegate. Each method checks callBack and, if it is set, builds a JsonObject
     * whose CALLBACK_FUNCTION_NAME names the Unity handler. It adds the event fields, logs, and
     * sends. Example: onAdLoaded(RewardAd, "u1") sends function name "onAdLoaded",
     * ADVERTISING_FUNCTION "RewardAd" and AD_UNIT_ID "u1".
     */
    private  static CGAdDelegate delegate = new CGAdDelegate() {
        // Sends the platform as its enum constant name, for example "MaxAd", under
        // ADVERTISING_PLATFORM and the handler name "onAdvertisingInited".
        @Override
        public void onAdInited(CGAdvertising.CGAdvertisingType type) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdvertisingInited");
                info.addProperty(CGWrapperUtils.ADVERTISING_PLATFORM,
                        type.name());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdvertisingInited success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdvertisingInited success ,but callback is null"));
            }
        }

        // Unity receives this as "onAdvertisingFail". error.toJsonString() is stored as a string
        // property, so ERROR holds JSON text inside a string; every ERROR field below works the
        // same way.
        @Override
        public void onAdInitedFail(CGError error) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdvertisingFail");
                info.addProperty(CGWrapperUtils.ERROR,
                        error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdvertisingInited fail :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdvertisingInited fail ,but callback is null"));
            }
        }

        // Sends the duty's enum name and the unit id so Unity can tell which ad finished loading.
        @Override
        public void onAdLoaded(CGAdvertising.CGAdvertisingDuty function, String unitId) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdLoaded");
                info.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION,
                        function.name());
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdLoaded success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdLoaded success ,but callback is null"));
            }
        }

        // Same fields as onAdLoaded plus the serialized error string.
        @Override
        public void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty function, String unitId, CGError error) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdFailedToLoad");
                info.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION,
                        function.name());
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                info.addProperty(CGWrapperUtils.ERROR,
                        error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdFailedToLoad  :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdFailedToLoad  ,but callback is null"));
            }
        }

        // The Unity handler name is "onAdShown", not "onAdOpened"; Unity code must listen for that
        // name.
        @Override
        public void onAdOpened(CGAdvertising.CGAdvertisingDuty function, String unitId) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdShown");
                info.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION,
                        function.name());
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdOpened success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdOpened success ,but callback is null"));
            }
        }

        // Same field set as onAdFailedToLoad, under the handler name "onAdFailedToShow".
        @Override
        public void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty function, String unitId, CGError error) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdFailedToShow");
                info.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION,
                        function.name());
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                info.addProperty(CGWrapperUtils.ERROR,
                        error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdFailedToShow success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdFailedToShow success ,but callback is null"));
            }
        }

        // Sends duty name and unit id with the handler name "onAdClosed".
        @Override
        public void onAdClosed(CGAdvertising.CGAdvertisingDuty function, String unitId) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdClosed");
                info.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION,
                        function.name());
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdClosed success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdClosed success ,but callback is null"));
            }
        }

        // Sends duty name and unit id with the handler name "onAdClicked".
        @Override
        public void onAdClicked(CGAdvertising.CGAdvertisingDuty function, String unitId) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onAdClicked");
                info.addProperty(CGWrapperUtils.ADVERTISING_FUNCTION,
                        function.name());
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onAdClicked success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onAdClicked success ,but callback is null"));
            }
        }

        // Carries no ADVERTISING_FUNCTION field. amount is added as a JSON number and name as a
        // string.
        @Override
        public void onRewarded(String unitId, double amount, String name) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onRewarded");
                info.addProperty(CGWrapperUtils.AD_UNIT_ID,
                        unitId);
                info.addProperty(CGWrapperUtils.AMOUNT,
                        amount);
                info.addProperty(CGWrapperUtils.NAME,
                        name);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onRewarded success :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onRewarded success ,but callback is null"));
            }
        }

        // Unity receives this as "onShouldShowGDPR". The error is only written to the log, not
        // sent; a null error logs as an empty string.
        @Override
        public void onShouldShowDialog(boolean needToShowDialog, CGError error) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onShouldShowGDPR");
                // The boolean is encoded as an integer: true gives 1, false gives 0.
                info.addProperty("status", needToShowDialog ? 1 : 0);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "onShouldShowGDPR  :%s, error reason: %s", info.toString(), error != null ? error.toJsonString() : ""));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "onShouldShowGDPR  ,but callback is null"));
            }


        }

        // Only the handler name "onShowGDPRSuccess" is sent; there are no other fields.
        @Override
        public void onShowDialogSuccessful() {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onShowGDPRSuccess");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "OnShowGDPRSuccess  :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "OnShowGDPRSuccess  ,but callback is null"));
            }
        }

        // Unity receives "onShowGDPRFailed" with the serialized error under ERROR.
        @Override
        public void onShowDialogFail(CGError error) {
            if (null != callBack) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "onShowGDPRFailed");
                info.addProperty(CGWrapperUtils.ERROR,
                        error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "OnShowGDPRFailed  :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "OnShowGDPRFailed  ,but callback is null"));
            }

        }

        // The else branch runs when either callBack or data is null, so a null data value is
        // logged and not sent. The income data is sent as the string form of data.getJSONOBject()
        // under AD_INCOMME_DATA.
        @Override
        public AdIncomeData onAdIncomeNotice(AdIncomeData data) {
            if (null != callBack && data != null) {
                JsonObject info = new JsonObject();
                info.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,
                        "OnAdIncomeNotice");
                info.addProperty(CGWrapperUtils.AD_INCOMME_DATA,
                        data.getJSONOBject().toString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(
                        "OnAdIncomeNotice  :%s", info.toString()));
                UnitSendMessage(info.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, String.format(
                        "OnAdIncomeNotice  ,but callback is null"));
            }
            // Returns null on both branches; the received data is never handed back to the caller.
            return null;
        }


    };

}

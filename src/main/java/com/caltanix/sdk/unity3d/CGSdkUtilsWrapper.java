/*
 * Bridges a Unity game to the Android SDK through static methods that Unity calls by name.
 * Synchronous calls read device, system, permission, consent and privacy state from the SDK
 * helpers and return strings, numbers or booleans. Asynchronous results from permissions, photos,
 * country and region lookups, consent screens, device-level queries and thermal changes come back
 * as a flat JSON string, whose callback_function_name property names the Unity handler. That
 * string is passed to the callback stored by setDelegate. setDelegate should run before any
 * asynchronous call; until then, results are only logged and then dropped.
 */
package com.caltanix.sdk.unity3d;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.consent.CGConsentManager;
import com.caltanix.sdk.consent.CGCustomCMPManager;
import com.caltanix.sdk.consent.CustomCMPCommitAction;
import com.caltanix.sdk.consent.CustomCMPStatus;
import com.caltanix.sdk.consent.ICMPCallback;
import com.caltanix.sdk.globalprivacy.CGGlobalPrivacyManager;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.info.CGThermalStateInfo;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Proguard marker interface, and every member is static, so Unity can reach the
 * methods by their unchanged names without an instance.
 */
public class CGSdkUtilsWrapper implements Proguard {
    private static final String LOG_TAG = CGSdkUtilsWrapper.class.getSimpleName();
    /**
     * Holds the single Unity receiver shared by every listener here. Each listener reads this
     * field when it fires, not when it is registered, so a later setDelegate call redirects or,
     * with null, silences every result.
     */
    public static CGSDKUnityCallBack internlUnityCallback;
    /**
     * Key that is present in every outgoing JSON message; its value is the name of the Unity
     * handler that should receive the message.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    /**
     * Key under which a CGError is nested as its own JSON string, so Unity must parse the error
     * value a second time.
     */
    public static String ERROR = "error";
    /**
     * Payload key used only by fetchPrivacyRegionInfo, which lets Unity tell its region result
     * apart from fetchRegionInfo's, since both use the same handler name.
     */
    public static String MESSAGE="message";
    public static void setDelegate(CGSDKUnityCallBack unityCallBack){
        // Logs only whether the receiver is null, never the object itself.
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format(Locale.getDefault(),"unity setDelegate unityCallBack:%s", unityCallBack!=null?"non-null":"null"));
        internlUnityCallback = unityCallBack;
        // The permission result map of permission name to integer result is first serialized into
        // a JSONObject string and then stored as a string property. Example: a result map holding
        // a single permission becomes a "permissions" value that is a quoted JSON text, so Unity
        // must parse that value separately.
        PermissionUtil.registerRequestPermissionListener(new PermissionUtil.OnRequestPermissionListener() {
            @Override
            public void onRequestPermissionResult(HashMap<String, Integer> map) {
                JSONObject jsonObject = new JSONObject(map);

                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME,"OnRequestPermissionResult");
                json.addProperty("permissions", jsonObject.toString());
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
        // Crop results from the pick and camera flows (launchPick, launchCamera) arrive here:
        // success carries the cropped file path, and failure carries the error.
        PhotoUtil.getInstance().setPhotoPathCallBack(new PhotoUtil.PhotoPathCallBack() {
            @Override
            public void clipPhotoPathSuccess(String path) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathSuccess");
                json.addProperty("path", path);
                UnitSendMessage(internlUnityCallback, json.toString());
            }
            @Override
            public void clipPhotoPathFailed(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "clipPhotoPathFailed");
                json.addProperty(ERROR, error.toJsonString());
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });

        // Error and path are added independently, so a message can carry either, both or neither
        // of them. "size" is written only with a non-empty path. Example: a null error with path
        // "a.jpg" and size 2048 yields only size, path and the handler name.
        PhotoUtil.getInstance().setCompressListener(new PhotoUtil.CompressListener() {
            @Override
            public void compressListener(CGError error, String path, long size) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "compressedPictureResult");
                if (error != null)
                {
                    json.addProperty(ERROR, error.toJsonString());
                }
                if (!TextUtils.isEmpty(path))
                {
                    json.addProperty("size", size);
                    json.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });

        // The message always carries the handler name, and it adds an error only when one
        // occurred, so a message with no error key means the picture was shown.
        PhotoUtil.getInstance().setShowPictureCallBack(new PhotoUtil.ShowPictureCallBack() {
            @Override
            public void showPictureCallBack(CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "showPictureCallback");
                if (error != null)
                {
                    json.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
        // Like the compress listener, the error and a non-empty path are each optional, and Unity
        // has to check for each key.
        PhotoUtil.getInstance().setOpenGalleryCallBack(new PhotoUtil.OpenGalleryCallBack() {
            @Override
            public void openGalleryCallBack(CGError error, String path) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "openGalleryCallback");
                if (error != null) {
                    json.addProperty(ERROR, error.toJsonString());
                }
                if (!TextUtils.isEmpty(path)) {
                    json.addProperty("path", path);
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
        // Delivers the result of fetchCountryCode; the country string is passed through as-is,
        // including null or empty values.
        CountryInfo.getInstance().setCountryCodeListener(new CountryInfo.CountryCodeListener() {
            @Override
            public void onFetchCountryCodeResult(String country) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "onFetchCountryCodeResult");
                json.addProperty("countryCode", country);
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    /**
     * Every asynchronous result passes through here. The message is always logged with the current
     * thread name, but it is delivered only when the receiver is non-null, otherwise it is dropped
     * without an error. The callback runs on whatever thread produced the result.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String message) {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", message, Thread.currentThread().getName()));
        if(unityCallBack!=null){
            unityCallBack.onCommonResult(message );
        }
    }

    /**
     * The getters that pass the current activity, or its resources, need a live activity
     * registered in ContextConstantUtils. The getters that read display metrics call getResources
     * on that activity directly.
     */
    public static String getTotalMemory(){ return DeviceUtils.getTotalMemory(ContextConstantUtils.getCurrentActivity()); }
    public static String getAvailableMemory(){ return DeviceUtils.getAvailableMemory(ContextConstantUtils.getCurrentActivity()); }
    public static String getDeviceName(){ return DeviceUtils.getDeviceName(); }
    public static String getOsName(){ return DeviceUtils.getOsName(); }
    public static String getOsVersion(){ return DeviceUtils.getOsVersion(); }
    /**
     * Language and country come from the JVM default locale at call time, not from a cached value.
     */
    public static String getLanguage(){ return DeviceUtils.getLanguage(Locale.getDefault()); }
    public static String getCountry(){ return DeviceUtils.getCountry(Locale.getDefault());}
    public static String getDeviceType(){ return DeviceUtils.getDeviceType(ContextConstantUtils.getCurrentActivity()); }
    public static String getScreenSize(){ return DeviceUtils.getScreenSize(15); }
    public static String getScreenOrientation(){ return DeviceUtils.getScreenOrientation(48); }
    public static String getScreenDensity(){ return DeviceUtils.getScreenDensity(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics()); }
    public static String getDisplayWidth(){ return DeviceUtils.getDisplayWidth(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics()); }
    public static String getDisplayHeight(){ return DeviceUtils.getDisplayHeight(ContextConstantUtils.getCurrentActivity().getResources().getDisplayMetrics()); }
    /**
     * Prefers the advertising ID stored under CG_BI_GOOGLE_PLAY_AD_ID, falling back to Play
     * services only when nothing is stored.
     */
    public static String getGAID(){
        String gaid = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "CG_BI_GOOGLE_PLAY_AD_ID", null);
        if (gaid == null) {
            // Not cached yet: ask Google Play services through reflection
            try {
                // Reflection keeps Play services an optional dependency. The static
                // getAdvertisingIdInfo(Context) result has getId called on it, and that ID is
                // returned directly without being written to storage here. Any failure, including
                // the class being absent, is logged and turns into null.
                String adId = (String) ReflectionUtils.invokeInstanceMethod(ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                        "getAdvertisingIdInfo", new Class[]{Context.class}, ContextConstantUtils.getCurrentActivity()),
                        "getId", null);
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "Google Play advertising ID: " + adId);
                return adId;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "Failed to retrieve Google Play advertising ID");
                return null;
            }
        }
        return gaid;
    }
    /**
     * Returns an empty string, not null, when no seid has been stored.
     */
    public static String getCGSeid(){ return LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "cg_seid", ""); }
    public static String getAndroidID(){ return DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity()); }
    public static boolean checkSelfPermission(String permission){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "checkSelfPermission = "+permission);
        return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), permission);
    }
    /**
     * Wraps the single permission in a one-element list because the helper takes a list. The
     * outcome arrives later through the OnRequestPermissionResult message that setDelegate
     * registers.
     */
    public static void requestPermissions(String permission){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, "requestPermissions = "+permission);
        List<String> permissions = Arrays.asList(permission);
        PermissionUtil.requestPermission(ContextConstantUtils.getCurrentActivity(), permissions);
    }
    public static void hideBottomUIMenu(){ SystemUtil.hideBottomUIMenu(ContextConstantUtils.getCurrentActivity()); }
    public static boolean shouldShowRequestPermissionRationale(String permission){ return PermissionUtil.shouldShowRequestPermissionRationale(ContextConstantUtils.getCurrentActivity(), permission); }
    public static long GetFreeDiskSpaceBytes(boolean isExternal){ return DeviceUtils.getFreeDiskSpaceBytes(ContextConstantUtils.getCurrentActivity(), isExternal); }
    public static void OpenSystemSettingsHome(){ DeviceUtils.openSystemSettingsHome(ContextConstantUtils.getCurrentActivity()); }
    public static void OpenSystemSettingsStorage(){ DeviceUtils.openSystemSettingsStorage(ContextConstantUtils.getCurrentActivity()); }
    public static void OpenSystemSettingsApp(){DeviceUtils.openSystemSettingsApp(ContextConstantUtils.getCurrentActivity());}
    public static boolean isAppInstalled(String packageName) {
        return SystemUtil.isAppInstall(packageName);
    }
    public static boolean GetBatteryStateCharging() {
        return SystemUtil.isCharging();
    }

    public static double GetBrightness() {
        return SystemUtil.getScreenBrightness();
    }

    /**
     * Unity passes a double, which is narrowed to float before it reaches the system helper.
     */
    public static void SetBrightness(double brightness) {
        SystemUtil.setScreenBritness((float) brightness);
    }

    public static double GetBatteryLevel() {
        return SystemUtil.getBatteryStatus();
    }

    public static int GetNetworkType() {
       return SystemUtil.getNetworkState(ContextConstantUtils.getCurrentActivity());
    }

    public static int GetPLayAudioType() {
        return DeviceUtils.getPLayAudioType(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * Logged at error level, presumably so the call is kept by the reporting log path; only the
     * store navigation follows.
     */
    public static void gotoGooglePlayStore(){
        LogUtil.terminal(new CGNormalReportLog.Builder()
                .logLevel(CGLog.LogLevel.e)
                .eTag(LOG_TAG)
                .logs("Unity CGSdkUtilsWrapper gotoGooglePlayStore call")
                .build()
        );
        SystemUtil.gotoGooglePlay();
    }

    /**
     * U3D 埋日志
     * @param logType 0 ERROR , 1 WARING ,2 DEBUG
     */
    public static void traceLog(int logType , String tag , String section){
        // Maps Unity's level codes: 0 becomes error and 1 becomes warning. 2, and any other value
        // such as 5 or -1, falls through to debug, so an unknown code never raises the level. The
        // caller-supplied tag replaces LOG_TAG.
        LogUtil.LogType type = LogUtil.LogType.d;
        switch (logType) {
            case 0:
                type = LogUtil.LogType.e;
                break;
            case 1:
                type = LogUtil.LogType.w;
                break;
            case 2:
                type = LogUtil.LogType.d;
                break;
        }
        LogUtil.terminal(type, null, tag, section);
    }

    /**
     * 退出游戏
     */
    public static void exitGame(){
        SystemUtil.exitGame();
    }

    /**
     * 获取metaData
     */
    public static String getMetaData(String name){
        return SystemUtil.getMetaData(name);
    }

    /**
     * 选择图片
     */
    public static void launchPick(){
        // The outcome is reported asynchronously through clipPhotoPathSuccess or
        // clipPhotoPathFailed, which setDelegate registered.
        PhotoUtil.getInstance().launchPickCrop();
    }

    /**
     * 拍摄图片
     */
    public static void launchCamera(){
        PhotoUtil.getInstance().launchCameraCrop();
    }

    /**
     * 设置裁剪参数
     */
    public static void setCropParam(final int xRatio , final int yRatio , final int maxWidth , final int maxHeight){
        // Sets the aspect ratio and maximum size used by later crops, so it should run before
        // launchPick or launchCamera for those crops to use it.
        PhotoUtil.getInstance().setCropParam(xRatio,yRatio,maxWidth,maxHeight);
    }

    /**
     * cdk 获取ACC
     */
    public static String getAcc(){
        return ContextConstantUtils.getAcc();
    }

    public static void ShowWebViewDialog(String url)
    {
        SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), url);
    }

    /**
     * 调用图片压缩插件
     *
     * @param jsonString jsonString
     */
    public static void compressedPicture(String jsonString) {
        LogUtil.terminal(new CGNormalReportLog.Builder()
                .logLevel(CGLog.LogLevel.e)
                .eTag(LOG_TAG)
                .logs("Unity CGSdkUtilsWrapper compressedPicture call：" + jsonString)
                .build()
        );
        // The request arrives as JSON text from Unity and is turned into a bean by
        // CompressedPictureBean. The result arrives later as a compressedPictureResult message.
        CompressedPictureBean bean = CompressedPictureBean.jsonToBean(jsonString);
        PhotoUtil.getInstance().compressedPicture(bean);
    }

    /**
     * 打开图库
     */
    public static void openGallery() {
        // The chosen path or error comes back through the openGalleryCallback message.
        PhotoUtil.getInstance().openGallery();
    }


    public static void showPicture(String jsonString)
    {
        LogUtil.terminal(new CGNormalReportLog.Builder()
                .logLevel(CGLog.LogLevel.e)
                .eTag(LOG_TAG)
                .logs("Unity CGSdkUtilsWrapper showPicture call：" + jsonString)
                .build()
        );
        // Parses the request the same way as compressedPicture. Completion or failure comes back
        // as showPictureCallback.
        ShowPictureBean bean = ShowPictureBean.jsonToBean(jsonString);
        PhotoUtil.getInstance().showPicture(ContextConstantUtils.getCurrentActivity(), bean);
    }

    public static void quaryDeviceLevel(String infoDict){
        // An empty string returns at once without sending any message, so Unity gets neither a
        // success nor a fail callback.
        if (infoDict.isEmpty()) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(infoDict);
            // gameName is required: if it is missing or the text is not valid JSON, a
            // JSONException skips the query, and again no message is sent. The name is removed
            // before the remaining keys go to DeviceInfo, so the device description does not
            // include it.
            String gameName = jsonObject.getString("gameName");
            jsonObject.remove("gameName");

            DeviceInfo deviceInfo = new DeviceInfo(jsonObject);

            DeviceUtils.queryDeviceLevel(gameName, deviceInfo, new DeviceUtils.OnQueryDeviceLevel() {
                @Override
                public void onQuerySuccess(JSONObject jsonObject) {
                    JsonObject json = new JsonObject();
                    // This key comes from CGWrapperUtils rather than this class's field, so the
                    // handler name must sit under whatever key that constant holds for Unity to
                    // route it.
                    json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelSuccess");
                    // The query result is nested as a JSON string under query_result, so Unity
                    // parses it separately.
                    json.addProperty("query_result", jsonObject.toString());
                    UnitSendMessage(internlUnityCallback, json.toString());
                }

                @Override
                public void onQueryFail() {
                    JsonObject json = new JsonObject();
                    json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelFail");
                    UnitSendMessage(internlUnityCallback, json.toString());
                }
            }) ;
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setConfigParams(String key, String values) {
        ContextConstantUtils.setConfigParams(key, values);
    }

    /**
     * 获取多语言文字
     *
     * @param key 字段key值
     */
    public static String getStringResource(String key) {
        // Looks the key up in the current language resource set. What happens for an unknown key
        // is left to that resource bean.
        return LanguageResourceUtils.getStringBean().getResourceString(key);
    }

    public static String getSubChannelId() {
        return ChannelUtil.getChannel(ContextConstantUtils.getCurrentActivity());
    }

    public static void fetchCountryCode() {
        // Only starts the lookup. The answer is delivered through the onFetchCountryCodeResult
        // listener that setDelegate registered.
        CountryInfo.getInstance().fetchCountryCode();
    }

    public static void setGameObject(String target)
    {
    }

    public static String getAllCmpPurposeIdStatus() {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, " call getAllCmpPurposeIdStatus");
        // Serializes the consent manager's purpose status object to text for Unity.
        return CGConsentManager.getAllCmpPurposeIdStatus().toString();
    }

    public static void ShowCMPConsentView() {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, " call ShowCMPConsentView");
        // Three callbacks cover the consent UI lifecycle: it opened, it was not opened, and it
        // closed. Each maps to its own Unity handler with no extra payload.
        CGConsentManager.ShowCMPConsentView(new ICMPCallback() {
            @Override
            public void OnCMPUIOpen() {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME,"OnCMPShowConsentView");
                UnitSendMessage(internlUnityCallback, json.toString());
            }

            @Override
            public void OnCMPUINotOpen() {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME,"OnCMPNotShowConsentView");
                UnitSendMessage(internlUnityCallback, json.toString());
            }

            @Override
            public void OnCMPUIClose() {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME,"OnCMPCloseConsentView");
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static void setCMPConsentViewSize(float leftMargin, float topMargin) {
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG, " call setCMPConsentViewSize");
        CGConsentManager.setCMPConsentViewSize(leftMargin, topMargin);
    }

    public static void fetchRegionInfo() {
        // Region data and error are each optional. Data is nested as a JSON string under infoDict,
        // unlike fetchPrivacyRegionInfo, which uses the message key with the same handler name.
        CountryInfo.getInstance().fetchRegionInfo(new CountryInfo.CGFetchRegionInfoCallback() {
            @Override
            public void onFetchRegionInfo(JSONObject infoDict, CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "OnFetchRegionInfo");
                if (infoDict != null) {
                    json.addProperty("infoDict", infoDict.toString());
                }
                if (error != null)
                {
                    json.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static void setupCustomCMP(String infoDict) {

        // The initialization message always includes the integer status. The UI description and
        // the error are added only when present, and Unity uses the returned UI dictionary to
        // drive updateElement and commitCustomCMPConsent.
        CGCustomCMPManager.getInstance().setupCustomCMP(infoDict, new CGCustomCMPManager.CGCustomCMPInitializeCallback() {
            @Override
            public void onCustomCMPInitialize(CustomCMPStatus status, JSONObject uiDict, CGError error) {

                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "OnCustomCMPInitialize");
                json.addProperty("status", status.getStatus());
                if (uiDict != null)
                {
                    json.addProperty("uiDict", uiDict.toString());
                }
                if (error != null)
                {
                    json.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static String updateElement(String eID, boolean isSelected) {
        // Returns the updated UI description as JSON text, or an empty string when the manager
        // returns null, so Unity can test for emptiness instead of null.
        JSONObject uiDict = CGCustomCMPManager.getInstance().updateElement(eID, isSelected);
        if (uiDict != null)
        {
            return uiDict.toString();
        }

        return "";
    }

    public static String commitCustomCMPConsent(int actionValue) {
        // Unity sends the commit action as an integer, which intToAction turns into the enum
        // before the commit. A null result becomes an empty string, as in updateElement.
        CustomCMPCommitAction action = CustomCMPCommitAction.intToAction(actionValue);
        JSONObject customCMPResultDict = CGCustomCMPManager.getInstance().commitCustomCMPConsent(action);
        if (customCMPResultDict != null)
        {
            return customCMPResultDict.toString();
        }
        return "";
    }

    public static int getCurrentThermalStatus() {
        // Returns the integer code of the current thermal state so that Unity can compare it with
        // the codes sent by OnThermalStatusChanged.
        return DeviceUtils.getCurrentThermalStatus().getStatus();
    }

    public static void addThermalStateChangeObserver() {
        // Registers an observer that forwards each thermal state change as its integer code under
        // thermalState.
        DeviceUtils.addThermalStateChangeObserver(new DeviceUtils.ThermalStatusChanged() {
            @Override
            public void OnThermalStatusChanged(CGThermalStateInfo status) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "OnThermalStatusChanged");
                json.addProperty("thermalState", status.getStatus());
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    /**
     * Passes the forecast window in seconds straight through and returns the helper's headroom
     * value unchanged.
     */
    public static float requestThermalHeadroom(int forecastSeconds) {
        return DeviceUtils.requestThermalHeadroom(forecastSeconds);
    }

    public static int requestThermalHeadroomStatus(float headroom) {
        // Converts a headroom value, for example one returned by requestThermalHeadroom, into the
        // integer status code of the matching thermal state.
        return DeviceUtils.requestThermalHeadroomStatus(headroom).getStatus();
    }


    public static void fetchPrivacyRegionInfo() {
        // Shares the OnFetchRegionInfo handler name with fetchRegionInfo, but it puts the region
        // data under the message key, so Unity tells the two apart by which key is present.
        CGGlobalPrivacyManager.getInstance().fetchPrivacyRegionInfo(new CountryInfo.CGFetchRegionInfoCallback() {
            @Override
            public void onFetchRegionInfo(JSONObject infoDict, CGError error) {
                JsonObject json = new JsonObject();
                json.addProperty(CALLBACK_FUNCTION_NAME, "OnFetchRegionInfo");
                if (null != infoDict) {
                    json.addProperty(MESSAGE, infoDict.toString());
                }
                if (error != null)
                {
                    json.addProperty(ERROR, error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback, json.toString());
            }
        });
    }

    public static int fetchPrivacyShowedVersion(String policyName)
    {
        // Returns the version of the named policy that was recorded as shown, as tracked by the
        // global privacy manager.
        return CGGlobalPrivacyManager.getInstance().fetchPrivacyShowedVersion(policyName);
    }

    public static void setAcceptedPrivacyVersion(String policyName, int version)
    {
        // Records that the given version of the named policy was accepted;
        // resetAcceptedPrivacyVersion below clears these records through the same manager.
        CGGlobalPrivacyManager.getInstance().setAcceptedPrivacyVersion(policyName, version);
    }

    public static void resetAcceptedPrivacyVersion()
    {
        CGGlobalPrivacyManager.getInstance().resetAcceptedPrivacyVersion();
    }
}

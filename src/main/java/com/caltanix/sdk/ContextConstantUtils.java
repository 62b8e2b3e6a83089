/*
 * Holds process-wide SDK state in static fields: game credentials, the current activity, context
 * and application, the current user, request headers, and two string-keyed maps that other SDK
 * parts read and write. initialize must run before onUserInfoUpdate, because it creates the
 * UserInfo that the update mutates and then persists. The activity and the context are held
 * through weak references, so their getters can return null once the system frees them.
 * getActiveContext and getApplication walk through fallbacks to find a usable Context. Several
 * values are also written to local storage under the KEY_RECENTLY_* keys.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ContextConstantUtils {
    /**
     * Request codes run from 991 to 997 and no two are equal, so a result handler can tell each
     * request apart by its code alone.
     */
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE = 991;
    public static final int IMAGE_PICKER_CODE = 992;
    public static final int IMAGE_CROP_CODE = 993;
    public static final int IMAGE_CAMERA_CODE = 994;
    public static final int IMAGE_FACEBOOK_SHARE = 995;
    public static final int OPEN_GALLERY = 996;
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST = 997;
    public static final String ANTI_CACHE_IMGPATH = "Anti_Cache_ImgPath";
    public static final String ANTI_NATIVE_IMGNAME = "Anti_Native_ImgName";

    public static String gameId;
    public static String gameKey;

    /**
     * Both configs are only stored and returned through their accessors; nothing in this class
     * parses them.
     */
    private static JSONObject fpcsToolsConfig;
    private static String ddcommonWebConfig;

    public static final String PLATFORM = "android";
    /**
     * getSdkVersion returns this only while no Unity version has been set.
     */
    private static final String SDK_VERSION = "7.0.58.0";
    //统一一份SDK Version
    public static final String KEY_TOKEN = "CONTEXT_UTILS_TOKEN";
    public static String unitySdkVersion;
    //Unity版本需要拼接一个前缀“U”
    private static String acc =  "APA";
    private static boolean isOffLineMode;

    public static String country_code = "";

    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    //玩家信息-游戏内
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL  = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL  = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";

    /**
     * Weak, so holding the activity here does not keep it alive; getCurrentActivity returns null
     * once it is collected.
     */
    private static WeakReference<Activity> weakActivity;
    private static Application application;

    private static boolean mainProcess;
    private static String processName;
    private static boolean isIdCardVerify;

    private static String externalIp;

    /**
     * Boxed so it can be null before the first setIsAppInForeground; the getter maps that null to
     * false.
     */
    private static Boolean isAppInForeground;

    public static Intent onNewIntent = null;

    public static final String SHOW_PRIVACYPOLICY = "show_privacypolicy";
    public static final String PROMOTION_APPLICABLE = "promotion_applicable";
    public static final String ACTION = "action";
    public static final String SERVICE_NAME = "service_name";

    public static String USER_PRIVACY_PROTOCOL_URL = "http://www.gamepublisher.example/privacy-policy/";
    public static String USER_SERVER_PROTOCOL_URL = "https://www.gamepublisher.example/terms-of-service/";

    public static final String AD_TOPON_GDT_CONTROLLER = "AD_TOPON_GDT_CONTROLLER";
    public static final String AD_TOPON_CSJ_CONTROLLER = "AD_TOPON_CSJ_CONTROLLER";
    public static final String AD_TOPON_KS_CONTROLLER = "AD_TOPON_KS_CONTROLLER";
    public static final String AD_TOPON_SIGMOB_CONTROLLER = "AD_TOPON_SIGMOB_CONTROLLER";
    public static final String DISABLE_B2B_AD_UNIT_IDS = "disable_b2b_ad_unit_ids";
    public static final String AD_MAX_KEYWORDS = "ad_max_keywords";
    public static final String VERSION_SIGNATURE_KEY = "publishing_mode";
    public static final String USER_PRIVACY_PROTOCOL = "privacy_policy_url";
    public static final String USER_SERVER_PROTOCOL = "terms_of_service_url";

    public static final String CN_TS_CALIBRATION = "https://ts.cn-gamepublisher.example/ts";
    public static final String GLOBAL_TS_CALIBRATION = "https://devops-ts.gamepublisher.example/ts";
    // ts - center server URL

    public static boolean IS_CHINA = false;
    public static boolean IS_VERSION_SIGNATURE = false;
    public static boolean IS_OFFLINE_GAMES = false;
    //是否是中国版自媒体渠道包
    public static boolean IS_MEDIA_CN = false;

    public static boolean isShowPrivacyWindow;

    public static String TGA_SECRET_KEY ;

    private static UserInfo currentUser; //玩家信息

    private static HashMap<String,String> configHashMap = new HashMap<>(); //全局配置参数容器
    private static WeakReference<Context> mContext;

    private static HashMap<String, String> requestHeaderHM;

    //  [CG-BASE-FUNC] 设置\获取KV
    private static HashMap<String, Object> commonParamsPool;

    public static void initialize(Activity mActivity, String gameIds, String gameKeys){
        // Replaces any existing user with an empty UserInfo, so user data set before initialize is
        // dropped; onUserInfoUpdate relies on this object being non-null.
        currentUser = new UserInfo();
        ContextConstantUtils.weakActivity = new WeakReference<>(mActivity);
        gameId = gameIds;
        gameKey = gameKeys;
        // The game id is persisted under KEY_RECENTLY_GAMEID, with the passed activity as the
        // storage context.
        LocalStorageUtils.save(mActivity, ContextConstantUtils.KEY_RECENTLY_GAMEID, gameIds);
    }

         /**
          * 用于跨sdk共享数据的功能
          * */
         public static String getConfigParams(String configKey){
             // The empty default survives only if the map is null; HashMap.get returns null for an
             // absent key, so an unknown key yields null, not an empty string.
             String configValue = "";
           if(configHashMap != null){
                configValue = configHashMap.get(configKey);
            }
             return configValue;
         }

    public static String getProcessName() {
        return processName;
    }

    public static void setProcessName(String processName) {
        ContextConstantUtils.processName = processName;
    }

    public static boolean isMainProcess(){
        return mainProcess;
    }

    public static void setMainProcess(boolean mainProcess) {
        ContextConstantUtils.mainProcess = mainProcess;
    }

    public static void setConfigParams(String sdkKey, String sdkValue){
        // Recreates the map if it is null; a later put with the same key overwrites the earlier
        // value.
        if(configHashMap == null){configHashMap = new HashMap<>();}
        configHashMap.put(sdkKey,sdkValue);
    }

    public static boolean isIdCardVerify() {
        return isIdCardVerify;
    }

    public static void setIsIdCardVerify(boolean isIdCardVerify) {
        ContextConstantUtils.isIdCardVerify = isIdCardVerify;
    }

    /**
     * 获取用户的IP地址
     */
    public static String getExternalIp(){
        return externalIp;
    }

    /**
     * @param externalIP 用户IP地址
     */
    @Deprecated
    public static void setExternalIp(String externalIP) {
        externalIp = externalIP;
    }

    public static boolean getIsAppInForeground(){
        // Boolean.TRUE.equals maps both false and a never-set null to false.
        return Boolean.TRUE.equals(isAppInForeground);
    }

    public static void setIsAppInForeground(boolean isAppInForeground){
        ContextConstantUtils.isAppInForeground = isAppInForeground;
    }

    public static String getGameId(){
        return gameId;
    }

    public static String getGameKey(){
        return gameKey;
    }

    public static Activity getCurrentActivity(){
        if(weakActivity!=null){
            return weakActivity.get();
        }else{
            return null;
        }
    }

    public static void setCurrentActivity(Activity mActivity){
        if(weakActivity==null){
            weakActivity = new WeakReference<>(mActivity);
        }else{
            weakActivity = new WeakReference<>(mActivity);
        }
    }

    public static void setCurrentUser(UserInfo userInfo){
        currentUser = userInfo;
    }

    public static UserInfo getCurrentUser(){
        return currentUser;
    }

    public static String getUserId(){
        // Falls back to an empty string when there is no user or its uid is null or empty, so this
        // never returns null.
        return getCurrentUser()!=null && !TextUtils.isEmpty(getCurrentUser().getUid())? getCurrentUser().getUid():"";
    }

    public static void setApplication(Application application) {
        ContextConstantUtils.application = application;
    }

    public static Application getApplication(){
        // A value from setApplication wins; otherwise the reflective lookup runs on every call,
        // because its result is not stored.
        if(application !=null){
            return application;
        }else{
            return getCurApplication();
        }
    }

    public static void setUnitySdkVersion(String sdkVersion){
        unitySdkVersion = sdkVersion;
    }

    public static String getSdkVersion() {
        // Example: after setUnitySdkVersion with 2.1 this returns U2.1; with null or empty it
        // returns SDK_VERSION unchanged.
        if (!TextUtils.isEmpty(unitySdkVersion)) {
            return String.format("U%s", unitySdkVersion);
        } else {
            return SDK_VERSION;
        }
    }

    public static void setAcc(String acc) {
        ContextConstantUtils.acc = acc;
    }

    public static String getAcc() {
        return acc;
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextConstantUtils.isOffLineMode = isOffLineMode;
    }

    public static void setFpcsToolsConfig(JSONObject json) {
        fpcsToolsConfig = json;
    }

    public static JSONObject getFpcsToolsConfig() {
        return fpcsToolsConfig;
    }

    public static void setDdcommonWebConfig(String tddcommonWebConfig) {
        ddcommonWebConfig = tddcommonWebConfig;
    }

    public static String getDdcommonWebConfig() {
        return ddcommonWebConfig;
    }

    /**
     * @name 通用请求头
     */
    public static HashMap<String,String> getRequestHeader(){
        // Loads lazily: only while no non-empty header map is held does it read cg_seid from local
        // storage, using the current activity as context, which may be null.
        if(requestHeaderHM == null || requestHeaderHM.size()<=0){
            String cgseid = LocalStorageUtils.retrieve(getCurrentActivity(), "cg_seid", null);
            if(!TextUtils.isEmpty(cgseid)){
                HashMap<String,String> seidHashMap = new HashMap<>();
                seidHashMap.put("cg-seid",cgseid);
                // Caching through the setter means later calls skip storage; if storage has no
                // value, nothing is cached and the lookup repeats on each call.
                setRequestHeaderHM(seidHashMap);
                LogUtil.terminal(LogUtil.LogType.d,null,"ContextConstantUtils","getRequestHeader from local");
            }
        }

        if(requestHeaderHM == null){
            // The fallback is a new map on each call, so entries put into it are not kept; the
            // other branch returns the shared map itself, so a caller that modifies it changes the
            // headers for every later caller.
            return new HashMap<>();
        }else{
            return requestHeaderHM;
        }
    }

    public static void setRequestHeaderHM(HashMap<String,String> hm){
        // Null or empty maps are ignored, so this cannot clear the headers once they are set.
        if(hm!=null && hm.size()>0){
            requestHeaderHM = hm;
        }
    }

    public static void setCurrentContext(Context mCurrentContext) {
        mContext = new WeakReference<>(mCurrentContext);
    }

    public static Context getCurrentContext(){
        if (mContext != null) {
            return mContext.get();
        } else {
            return null;
        }
    }
    /**
     * @name 处于激活状态的Context
     * application-->mContext-->currentActivity
     */
    public static Context getActiveContext(){
        // The order is application, then stored context, then activity. Because getApplication
        // also tries reflection, the later branches run only when both the stored application and
        // the reflective lookup give null.
        if (getApplication() != null) {
            return getApplication();
        } else {
            if (mContext != null && mContext.get() != null) {
                return mContext.get();
            } else {
                if(getCurrentActivity() != null){
                    return getCurrentActivity();
                }else{
                    return null;
                }
            }
        }
    }

    public static void onUserInfoUpdate(UserInfo userInfo) {
        if (userInfo != null) {
            // getCurrentUser must be non-null here, which initialize or setCurrentUser provides;
            // otherwise this throws. The update copies fields into the existing user object rather
            // than replacing it.
            getCurrentUser().update(userInfo.getGameServerId(), userInfo.getGameUserId(),
                    userInfo.getGameUserName(), userInfo.getLevel(), userInfo.getVipLevel(), userInfo.isPaidUser());
            // Server id, level and VIP level are read back after the merge, so the stored values
            // reflect the merged user; the current activity is the storage context.
            LocalStorageUtils.save(getCurrentActivity(), ContextConstantUtils.KEY_RECENTLY_SERVERID, getCurrentUser().getGameServerId());
            LocalStorageUtils.save(getCurrentActivity(), ContextConstantUtils.KEY_RECENTLY_LEVEL, getCurrentUser().getLevel());
            LocalStorageUtils.save(getCurrentActivity(), ContextConstantUtils.KEY_RECENTLY_VIPLEVEL, getCurrentUser().getVipLevel());
            // The log text embeds the incoming UserInfo through its toString.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(CGLog.LogType.rum)
                    .methodName("onUserInfoUpdate")
                    .logs("UserInfoUpdate:" + userInfo)
                    .build()
            );
        }
    }

    public static final String KEY_SENDER_ID = "CONTEXT_UTILS_SENDER_ID";
    private static final String LOG_TAG= "ContextConstantUtils";


    /**
     * 通过反射获取当前Application
     */
    private static Application getCurApplication(){
        Application mApplication = null;
        try {
            // currentApplication is a static method on ActivityThread that is not reachable from
            // app code, so it is looked up by name and invoked with a null receiver.
            Class<?> mActivityThread = Class.forName("android.app.ActivityThread");
            Method mCurrentApplication = mActivityThread.getDeclaredMethod("currentApplication");
            mCurrentApplication.setAccessible(true);

            mApplication = (Application) mCurrentApplication.invoke(null);
            if (mApplication == null) {
                /*
                 *当currentApplication()为空时,
                 * 通过AppGlobals.getInitialApplication()获取Application
                */
                Class<?> mActivityThreadClass = Class.forName("android.app.AppGlobals");
                Method mGetInitialApplication = mActivityThreadClass.getDeclaredMethod("getInitialApplication");
                mGetInitialApplication.setAccessible(true);

                mApplication = (Application) mGetInitialApplication.invoke(null);
            }
        } catch (Exception e) {
            // Any failure, such as a missing class or method, is printed and swallowed, leaving
            // null as the result.
            e.printStackTrace();
        }
        return mApplication;
    }

    /**
     * @name 设置一些常用的全局变量
     */
    public static void setNormalKV(String key, Object value){
        // The pool is created on the first write; before that, getNormalKV returns null for every
        // key.
        if(commonParamsPool == null){
            commonParamsPool = new HashMap<>();
        }
        // Values are logged through string concatenation, so their toString runs on every call.
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"[CG-BASE-FUNC] setNormalKV："+key+"--"+value);
        commonParamsPool.put(key,value);
        // Reading the key back after the put logs the value now stored under it.
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"[CG-BASE-FUNC] setNormalKV commonParamsPool："+key+"--"+commonParamsPool.get(key));
    }

    public static Object getNormalKV(String key){
        // containsKey separates a key stored with a null value from an absent key only in the log
        // text; both cases return null.
        if(commonParamsPool != null && commonParamsPool.containsKey(key)){
            Object obj = commonParamsPool.get(key);
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"[CG-BASE-FUNC] getNormalKV commonParamsPool："+key+"--"+obj);
            return obj;
        }else{
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"[CG-BASE-FUNC] getNormalKV commonParamsPool："+key+"--"+ " null");
        }
        return null;
    }
    /**
     * Public and mutable with an empty default; no method in this class reads or writes it.
     */
    public static String fpcsFileName = "";
}

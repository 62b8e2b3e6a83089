/*
 * Routes advertising calls from the app to per-network helper singletons that are found by
 * reflection from lowercase adapter names in the config. initialize reads global flags from the
 * config JSON and, unless auto-initialization is disabled, posts init to the UI thread; init
 * builds the adHelpers map that every later call and lifecycle event goes through. Public
 * load/show/query methods map a CGAdvertisingType to a helper key and a CGAdvertisingDuty to an
 * AdFunction singleton, then call the helper. Failures reach the app through the CGAdDelegate, and
 * lifecycle logs carry per-unit UUIDs stored by loadAd.
 */
package com.caltanix.sdk.advertising;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single process-wide instance created in the static block; the map and UUID state below are
 * shared by every caller.
 */
public class CGAdvertising extends BaseModule {
    /**
     * Joins the two parts with a dot, so the result is the shown four-part number followed by
     * ".0".
     */
    public static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(),"%s.%s", "7.0.50.0", 0);
    
    private static final String LOG_TAG = "CGAdvertising";
    public static final String AD_ADMOB = "admob";
    public static final String AD_MOPUB = "mopub";
    public static final String AD_TOPON_KEYWORDS = "ad_topon_keywords";

    public static final String AD_MAX = "max";
    public static final String AD_TAG_EVENT_NAME = "cg__ad_revdata";
    private static final String IS_DEBUG = "is_debug";
    private static final String AD_TEST_UMP_DEVICE_LIST = "ad_test_ump_device_list";
    /**
     * Milliseconds in one minute (60,000); the expiration interval below is expressed in these
     * units.
     */
    public static long MINUTE = 1000 * 60;
    /**
     * Defaults to 60 minutes (3,600,000 ms); initialize replaces it with ad_expiration_interval
     * minutes, e.g. 30 gives 1,800,000.
     */
    public static long EXPIRATION_INTERVAL = MINUTE * 60;

    /**
     * Generated once, on the first initialize that finds it empty, and reused as primaryId in
     * every report built by getReportId.
     */
    public static String InstallId = "";
    public static boolean IS_AD_INCOME = false;
    public static boolean IS_SEND_LIFE_CYCLE = true;
    public static boolean DISAUTO_INITIALIZATION_ENABLE = false;
    public static boolean isDebug = false;
    private CGAdDelegate delegate = null;
    /**
     * Static copy of the last config passed to initialize; init and initSubMoudle read it, and
     * initSubMoudle refuses to run while it is null.
     */
    private static JSONObject adConfig = null;
    private JSONArray gdprDeviceTestJSONArray = null;
    /**
     * Maps ad unit id to the UUID created by its latest loadAd; getReportId reads it as
     * secondaryId until removeReportId drops the entry.
     */
    private HashMap<String, String> loadUuid = new HashMap<>();
    public CGAdDelegate getDelegate() {
        return delegate;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public JSONArray getGdprDeviceTestJSONArray(){
        return gdprDeviceTestJSONArray;
    }


    /**
     * Stores the delegate and pushes it to every helper already registered; helpers registered
     * later get it from init only if they are not yet initialized.
     */
    public void setDelegate(CGAdDelegate delegate) {
        if (this.delegate != null) {
            this.delegate = null;
        }
        this.delegate = delegate;
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).setDelegate(delegate);
        }
    }


    /**
     * A later load of the same unit id replaces the earlier UUID; an empty unit id is skipped, so
     * its reports carry an empty secondaryId.
     */
    private void putReportUuid(String adUnitId){
        try {
            String uuid = DeviceUtils.createUuid();
            if (loadUuid!= null&&!TextUtils.isEmpty(adUnitId)){
                loadUuid.put(adUnitId, uuid);
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("putReportUuid Error:"+e.getMessage())
                    .build());
        }

    }

    /**
     * After removal, reports for this unit id fall back to an empty secondaryId.
     */
    public void removeReportId(String adUnitId){
        if (loadUuid!=null){
            loadUuid.remove(adUnitId);
        }
    }


    /**
     * Builds the JSON text for eventParams; when no UUID is stored for the unit, secondaryId is an
     * empty string while primaryId is still InstallId.
     */
    private String getReportId(String adUnitId) {
        String secondId = "";
        if (loadUuid != null && loadUuid.get(adUnitId) != null)  {
            secondId = loadUuid.get(adUnitId);
        }
        return String.format("{ \"primaryId\": \"%s\",\"secondaryId\": \"%s\" }", InstallId, secondId);
    }

    /**
     * Only the exact platformType "MopubAd" gets a builder without eventParams and state; any
     * other value, including the empty string used by the five-argument overload, gets the report
     * id attached.
     */
    public CGNormalReportLog.Builder createReportlog(String TAG,String adUnitId, String platformType){
        if (platformType.equals("MopubAd")) {
            return new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m);
        }else{
            return new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eventParams(getReportId(adUnitId))
                    .currentState("advertising-for-server");
        }

    }

    /**
     * Does nothing when IS_SEND_LIFE_CYCLE is false, so the is_send_life_cycle config flag
     * silences every lifecycle log sent through here.
     */
    public void reportLifeCycleLog(String tag, String adUnitId,String platformType, String methodName, String eTag, String logs){
        if (IS_SEND_LIFE_CYCLE) {
            LogUtil.terminal(createReportlog(tag,adUnitId,platformType)
                    .methodName(methodName)
                    .eTag(eTag)
                    .logs(logs)
                    .build());
        }
    }

    public void reportLifeCycleLog(String tag, String adUnitId, String methodName, String eTag, String logs) {
        reportLifeCycleLog(tag,adUnitId,"",methodName,eTag,logs);
    }

    private static final CGAdvertising instance;

    private Map<String, BaseAdvertisingHelper> adHelpers = new HashMap<String, BaseAdvertisingHelper>();

    /**
     * Private so that getInstance is the only way to reach the module.
     */
    private CGAdvertising() {

    }

    static {
        instance = new CGAdvertising();
    }

    public static CGAdvertising getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.m)
                .methodName("initialize")
                .logs("CGAdvertising start initialize:Version"+SUB_MODULE_VERSION)
                .build());

        if (TextUtils.isEmpty(InstallId)) {
            InstallId = DeviceUtils.createUuid();
        }
        // getInt is an int and MINUTE a long, so the product is computed as a long.
        if (config.has("ad_expiration_interval")) {
            EXPIRATION_INTERVAL = config.getInt("ad_expiration_interval") * MINUTE;
        }

        if (config.has("is_send_life_cycle")) {
            IS_SEND_LIFE_CYCLE = config.getBoolean("is_send_life_cycle");
        }

        if (config.has("is_ad_income")) {
            IS_AD_INCOME = config.getBoolean("is_ad_income");
        }
        if (config.has("disauto_initialization_enable")) {
            DISAUTO_INITIALIZATION_ENABLE = config.getBoolean("disauto_initialization_enable");
        }
        if (config.has(IS_DEBUG)){
            isDebug = config.getBoolean(IS_DEBUG);
        }
        if (config.has(AD_TEST_UMP_DEVICE_LIST)){
            gdprDeviceTestJSONArray = config.getJSONArray(AD_TEST_UMP_DEVICE_LIST);
        }

        adConfig = config;

        // When disauto_initialization_enable is true, helpers stay unbuilt until initSubMoudle is
        // called.
        if (!DISAUTO_INITIALIZATION_ENABLE){
            init();
        }

        // Because init runs later on the UI thread, this log may list no helpers or only those
        // from an earlier init.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + adHelpers.keySet())
                .build());

        // Set before the posted init has run, so it only marks that the config was accepted, not
        // that helpers are ready.
        moduleInitialized = true;
    }

    /**
     * Requires a completed initialize; otherwise the delegate, if set, gets SdkNotInstall with an
     * explanatory extra and no helper is built.
     */
    public void initSubMoudle(){
        if (moduleInitialized&&adConfig!=null){
            init();
        }else{
            CGError error = CGError.SdkNotInstall;
            error.setExtra("AD init failed: CGSDK not initialized");
            if (this.delegate != null) {
                this.delegate.onAdInitedFail(error);
            }
        }
    }

    /**
     * Needs a current Activity; the work runs on its UI thread because helper initialize calls are
     * made from there.
     */
    private void init() {
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A missing or non-array "adapters" key is caught by the outer handler, and
                    // then moduleInitialized is not set again here.
                    JSONArray adaptersJSONArray = adConfig.getJSONArray("adapters");
                    for (int i = 0; i < adaptersJSONArray.length(); i++) {
                        // Each adapter is guarded on its own, so one bad name or config section is
                        // logged and skipped while the rest still load.
                        try {
                            // Lowercasing makes the config name match the map keys returned by
                            // getHelperName, e.g. "Admob" becomes "admob".
                            String adapterName = adaptersJSONArray.getString(i).toLowerCase();
                            // The adapter's own settings live in a top-level object whose key is
                            // the lowercased adapter name.
                            JSONObject adConfiguration = adConfig.getJSONObject(adapterName);
                            BaseAdvertisingHelper adHelper = getHelper(adapterName);
                            // A helper already initialized by an earlier init keeps its delegate;
                            // only fresh helpers receive the current one here.
                            if (!adHelper.isModuleInitialized()) {
                                if (delegate != null) {
                                    adHelper.setDelegate(delegate);
                                }
                            }
                            adHelper.initialize(adConfiguration);
                            // Registered only after initialize succeeds; a helper whose initialize
                            // throws never enters adHelpers, so later calls for its type fail with
                            // AdInitError.
                            adHelpers.put(adapterName, adHelper);
                        } catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logType(CGLog.LogType.rum)
                                    .logs("AD helpers parsing failed: config error, please check !!!")
                                    .build());
                            e.printStackTrace();
                        }
                    }
                    moduleInitialized = true;
                } catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("AD adapter parsing failed: config error, please check !!!")
                            .build());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Derives the helper class from the adapter name and calls its static getInstance. Example:
     * "admob" becomes class CGAdmobHelper in the advertising.admob subpackage. An empty name
     * throws from charAt, which init's per-adapter handler catches.
     */
    private BaseAdvertisingHelper getHelper(String adapterName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        adapterName = adapterName.toLowerCase(Locale.getDefault());
        adapterName = String.format(Locale.getDefault(), "com.caltanix.sdk.advertising.%s.CG%c%sHelper", adapterName, Character.toUpperCase(adapterName.charAt(0)), adapterName.substring(1));
        return (BaseAdvertisingHelper) ReflectionUtils.invokeStaticMethod(adapterName, "getInstance", null);
    }

    /**
     * Returns the same lowercase keys that init stores helpers under; the switch covers all five
     * enum values, so "" is never produced for a non-null type.
     */
    private String getHelperName(CGAdvertisingType type) {
        String adapterName = "";
        switch (type) {
            case AdmobAd:
                adapterName = AD_ADMOB;
                break;
            case MopubAd:
                adapterName = AD_MOPUB;
                break;
            case HuaweiAd:
                adapterName = "huaweiad";
                break;
            case ToponAd:
                adapterName = "topon";
                break;
            case MaxAd:
                adapterName = AD_MAX;
                break;
        }
        return adapterName;
    }

    @Override
    public void onDestroy() {
        // Lifecycle events are forwarded to every registered helper in HashMap order, which is
        // unspecified.
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onResume();
        }
    }

    /**
     * The module itself never requires login; showAd checks for a user on its own.
     */
    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        super.netWorkConnection(isConnected);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onNetWorkConnect-payment:"+isConnected).build());
    }

    /**
     * Fixed to the RewardAd duty; isAdLoaded with an explicit duty does the same for any duty.
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isRewardAdLoaded(CGAdvertisingType type, String appKey) {
        return invokeReturnMethodWrapper("isAdLoaded", CGAdvertisingDuty.RewardAd, type, appKey);
    }

    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadRewardAd(CGAdvertisingType type, String appKey) {
        invokeMethodWrapper("load", CGAdvertisingDuty.RewardAd, type, appKey);
    }

    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public void showRewardAd(CGAdvertisingType type, String appKey) {
        invokeMethodWrapper("show", CGAdvertisingDuty.RewardAd, type, appKey);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isAdLoaded(CGAdvertisingDuty adDuty, CGAdvertisingType type, String appKey) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "invoke method: isAdLoaded, invoke function: %s, type: %s, id: %s", adDuty.name(), type.name(), appKey))
                .build());
        return invokeReturnMethodWrapper("isAdLoaded", adDuty, type, appKey);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isModuleInstalled(CGAdvertisingType type) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "invoke method: isModuleInstalled, invoke type: %s", type.name()))
                .build());
        return invokeReturnMethodWrapper("isModuleInitialized", null, type, null);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadAd(CGAdvertisingDuty adDuty, CGAdvertisingType type, String appKey) {
        putReportUuid(appKey);
        reportLifeCycleLog(LOG_TAG, appKey, type.name(),"loadAd", "ad-load",String.format("LoadTag,ad-load, adFuncType: %s, adPlatformType: %s, adUnitId: %s", adDuty.name(),type.name(), appKey));
        invokeMethodWrapper("load", adDuty, type, appKey);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void showAd(CGAdvertisingDuty adDuty, CGAdvertisingType type, String appKey) {
        reportLifeCycleLog(LOG_TAG, appKey, type.name(), "showAd", "ad-show", String.format("ShowTag,ad-show, adFuncType: %s, adPlatformType: %s, adUnitId: %s", adDuty.name(),type.name() ,appKey));
        // Every type except HuaweiAd needs a current user with a non-empty uid; without one the
        // delegate gets AdmobShowAdFailNotLogin and the helper is never called.
        if (
                (ContextConstantUtils.getCurrentUser() == null || TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) &&
                        !CGAdvertisingType.HuaweiAd.equals(type)
        ) {
            if (delegate != null) {
                delegate.onAdFailedToShow(adDuty, appKey, CGError.AdmobShowAdFailNotLogin);
            }
            reportLifeCycleLog(LOG_TAG, appKey, type.name(), "showAd", "ad-show-fail", "show Error:"+CGError.AdmobShowAdFailNotLogin);
            return;
        }
        invokeMethodWrapper("show", adDuty, type, appKey);
    }

    /*
    UMP SDK
     */

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isShouldShowConsentRevocation(CGAdvertisingType type){
        // Uses the fixed RewardAd duty and placeholder key "0101"; neither is used by the consent
        // query branch.
        return invokeReturnMethodWrapper("IsShouldShowConsentRevocation",CGAdvertisingDuty.RewardAd,type,"0101");
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void showConsentRevocation(CGAdvertisingType type){
        // The non-empty key passes the empty-id check, and the RewardAd duty must still resolve to
        // a function class, or the call ends in the AdInitError path, which for this method name
        // only logs and calls no delegate method.
        invokeMethodWrapper("ShowConsentRevocation",CGAdvertisingDuty.RewardAd,type,"0101");
    }
    /*
    Max debugger tool
     */
    public void ShowMaxDebuggerTool(){
        // Gets the helper singleton first because the method invoked below is an instance method;
        // any reflection failure is only printed.
        Object object = ReflectionUtils.invokeStaticMethod(
                "com.caltanix.sdk.advertising.max.CGMaxHelper",
                "getInstance", null);
        try {
            Class demoHelperClass = Class.forName("com.caltanix.sdk.advertising.max.CGMaxHelper");
            Method method = demoHelperClass.getMethod("ShowMaxDebuggerTool");
            method.invoke(object);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper even when already on the main thread, so the runnable always runs
     * later, never inside the caller.
     */
    private void runInMain(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    /**
     * Runs on the caller's thread and returns false when the helper is missing or the method name
     * matches no case.
     */
    private boolean invokeReturnMethodWrapper(String methodName, CGAdvertisingDuty adDuty, CGAdvertisingType type, String appKey) {
        boolean isCalled = false;
        String adType = getHelperName(type);
        BaseAdvertisingHelper helper = adHelpers.get(adType);
        if (helper != null) {
            switch (methodName) {
                case "isAdLoaded":
                    // The function is resolved only for isAdLoaded; the other two queries go
                    // straight to the helper.
                    AdFunction function = getFunction(adDuty, adType);
                    if (function != null) {
                        isCalled = helper.isAdLoaded(function, appKey);
                    }

                    break;
                case "isModuleInitialized":
                    isCalled = helper.isModuleInitialized();
                    break;
                case "IsShouldShowConsentRevocation":
                    isCalled = helper.isShouldShowConsentRevocation();
                    break;
            }
        }
        return isCalled;
    }

    /**
     * Logs on the caller's thread, then does all checks and the helper call on the main thread;
     * results and failures arrive only through the delegate.
     */
    private void invokeMethodWrapper(final String methodName, final CGAdvertisingDuty adDuty, final CGAdvertisingType type, final String appKey) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s", methodName, adDuty.name(),type.name(), appKey))
                .build());
        runInMain(new Runnable() {
            @Override
            public void run() {
                // HuaweiAd is exempt, so it goes on to the helper even with an empty unit id.
                if (TextUtils.isEmpty(appKey) && type != CGAdvertisingType.HuaweiAd) {
                    CGError error = null;
                    // Each remaining type maps to its own id-missing error; since all four
                    // non-Huawei types are listed, error is always set here.
                    switch (type) {
                        case AdmobAd:
                            error = CGError.AdmobIdNullError;
                            break;
                        case MopubAd:
                            error = CGError.MopubIdNullError;
                            break;
                        case MaxAd:
                            error = CGError.MaxIdNullError;
                            break;
                        case ToponAd:
                            error = CGAdvertisingError.AdToponIdNullError();
                            break;
                    }
                    if (error != null) {
                        if (delegate != null) {
                            // Only load and show notify the delegate; other method names return
                            // silently after this check.
                            if ("load".equals(methodName)) {
                                reportLifeCycleLog(LOG_TAG, appKey, type.name(), "invokeMethodWrapper", "ad-loaded-fail",String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s", methodName, adDuty.name(),type.name(), appKey,error.toJsonString()));
                                delegate.onAdFailedToLoad(adDuty, appKey, error);
                            } else if ("show".equals(methodName)) {
                                reportLifeCycleLog(LOG_TAG, appKey, type.name(), "invokeMethodWrapper", "ad-show-fail", String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s", methodName, adDuty.name(),type.name(), appKey,error.toJsonString()));
                                delegate.onAdFailedToShow(adDuty, appKey, error);
                            }
                        }
                    }
                    // Returns whether or not a delegate was present, so an empty id never reaches
                    // a helper.
                    return;
                }

                String adType = getHelperName(type);
                BaseAdvertisingHelper helper = adHelpers.get(adType);
                if (helper != null) {
                    AdFunction function = getFunction(adDuty, adType);
                    // A null function means the duty or type has no function class, which falls
                    // through to the AdInitError path below.
                    if (function != null) {
                        switch (methodName) {
                            case "load":
                                helper.loadAd(function, appKey);
                                break;
                            case "show":
                                helper.showAd(function, appKey);
                                break;
                            case "ShowConsentRevocation":
                                helper.showConsentRevocation();
                                break;
                        }
                        // Reached only after dispatch; skipping the failure block below means a
                        // name matching none of the cases is dropped without error.
                        return;
                    }
                }

                // Covers both an unregistered helper and an unresolved function; the log is
                // written only when a delegate is set, and any name other than show is tagged as a
                // load failure.
                CGError error = CGError.AdInitError;
                if (delegate != null) {
                    if ("load".equals(methodName)) {
                        delegate.onAdFailedToLoad(adDuty, appKey, error);
                    } else
                    if ("show".equals(methodName)) {
                        delegate.onAdFailedToShow(adDuty, appKey, error);
                    }
                    reportLifeCycleLog(LOG_TAG, appKey, type.name(), "invokeMethodWrapper","ad-" + ("show".equals(methodName) ? "show" : "loaded") + "-fail", String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s", methodName, adDuty.name(),type.name(), appKey,error.toJsonString()));
                }
            }
        });
    }

    /**
     * Strips the "Ad" suffix from the duty and builds the function class name. Example: RewardAd
     * with "admob" yields "Reward", then class AdmobRewardFunction in the advertising.admob
     * subpackage. A duty name starting with "Ad" would give an empty prefix and return null.
     */
    private AdFunction getFunction(CGAdvertisingDuty adDuty, String adType) {
        String dutyName = adDuty.name().split("Ad")[0];
        if (TextUtils.isEmpty(dutyName)) {
            return null;
        }
        String functionName = String.format(Locale.getDefault(), "com.caltanix.sdk.advertising.%s.%c%s%sFunction", adType, Character.toUpperCase(adType.charAt(0)), adType.substring(1), dutyName);
        return (AdFunction) ReflectionUtils.invokeStaticMethod(functionName, "getInstance", null);
    }

    public void sendDataToTGA(String cg_ad_source,String cg_rit_id,String cg_id,String cg_adunit_format,String cg_network_name,double cg_amount_usd,String cg_currency,String cg_ad_sdk_version) {
        try {
            // Runs only when is_ad_income was enabled and a delegate exists, since the delegate
            // decides what is recorded.
            if (IS_AD_INCOME&&getInstance().getDelegate()!=null) {
                if (!TextUtils.isEmpty(cg_network_name)) {
                    // Removes every space, e.g. "Ad Network X" becomes "AdNetworkX"; null or empty
                    // names are left as they are.
                    cg_network_name = cg_network_name.replace(" ", "");
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendDataToTGA")
                        .eTag("send-data-to-tga")
                        .logs(String.format("cg_ad_source:%s cg_rit_id:%s cg_id:%s cg_adunit_format:%s cg_network_name:%s cg_amount_usd:%s cg_currency:%s cg_ad_sdk_version:%s",cg_ad_source,cg_rit_id,cg_id,cg_adunit_format,cg_network_name,cg_amount_usd,cg_currency,cg_ad_sdk_version))
                        .build());
                AdIncomeData adIncomeData = new AdIncomeData(cg_ad_source, cg_rit_id, cg_id, cg_adunit_format, cg_network_name, cg_amount_usd, cg_currency, cg_ad_sdk_version);
                // The delegate may return an edited object or null; null or anything failing
                // isCorrect is not traced.
                adIncomeData = getInstance().getDelegate().onAdIncomeNotice(adIncomeData);
                if (adIncomeData != null && adIncomeData.isCorrect()) {
                    // Records the data under the fixed event name cg__ad_revdata with level
                    // argument 2.
                    CGDataControl.traceData(AD_TAG_EVENT_NAME, adIncomeData.getJSONOBject(), 2);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("sendDataToTGA Error:"+e.getMessage())
                    .build());
        }

    }

    /**
     * Every name ends in "Ad", which getFunction strips to form the function class prefix: Open,
     * Interstitial, Reward.
     */
    public enum CGAdvertisingDuty {
        OpenAd, InterstitialAd, RewardAd
    }

    /**
     * The member names are what createReportlog and the lifecycle logs receive as platformType, so
     * MopubAd changes how reports are built.
     */
    public enum CGAdvertisingType {
        HuaweiAd, MopubAd, AdmobAd,ToponAd, MaxAd
    }
}

/*
 * Wraps the consentmanager CMP SDK behind an ICMPCallback interface. The constructor reads a JSON
 * config from the app's key-value store into the code id and per-category purpose arrays. On the
 * first call, showCmpUI posts work to the main thread that builds and initializes a CmpManager;
 * later calls reuse that manager to open the consent layer. The object registers itself for every
 * CMP callback and forwards open, not-opened and error events to the stored ICMPCallback. On close
 * it saves per-purpose status and four category booleans to local storage and pushes the booleans
 * to marketing helpers by reflection.
 */
package com.caltanix.sdk.consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.HashMap;
import java.util.Locale;

import net.consentmanager.sdk.CmpManager;
import net.consentmanager.sdk.common.CmpError;
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback;
import net.consentmanager.sdk.common.callbacks.OnCloseCallback;
import net.consentmanager.sdk.common.callbacks.OnErrorCallback;
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback;
import net.consentmanager.sdk.common.callbacks.OnOpenCallback;
import net.consentmanager.sdk.common.utils.CmpLog;
import net.consentmanager.sdk.consentlayer.model.CmpConfig;
import net.consentmanager.sdk.consentlayer.model.CmpUIConfig;
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部实现类，专注于CMP功能实现
 *
 */
public class CGInnerPeresenter implements OnOpenCallback, OnCloseCallback, OnNotOpenedCallback, OnErrorCallback, OnButtonClickedCallback {
    private static final String LOG_TAG = "CGConsentManager";
    private static final String serverDomain = "delivery.consentmanager.net";
    /**
     * Storage key for the per-purpose status JSON; written on every layer close that has a full
     * config, and read back by getAllCmpPurposeIdStatus when nothing is cached in memory.
     */
    private static final String SAVE_COMO_STATUS = "SP_COMO_STATUS";
    /**
     * Maps each purpose id to 1 (granted) or 0. It is null until it is loaded from storage or
     * filled on close. Package-private, so code in the same package can read it directly.
     */
    JSONObject allPurposeStatus;

    /**
     * Built lazily in initAndOpenCmp; while it is null, the next show call still runs the full
     * setup.
     */
    private CmpManager cmpManager;
    /**
     * Set only by showCmpUI with a non-null value; every CMP callback checks it for null before
     * forwarding.
     */
    private ICMPCallback mCallback;


    /**
     * 支持的語言列表，用這個列表校驗配置是否有效
     */
    private HashMap<String, String> supportLanguageMap;
    /**
     * Purpose id lists for each consent category, from the config; onConsentLayerClosed needs all
     * four to be non-null and non-empty before it evaluates anything.
     */
    private JSONArray adPersonalization, analyticsStorage, adStorage, adUserData;
    private int[] mUiPosition = null;

    /**
     * Null or empty means no usable config, and initAndOpenCmp then reports not-open instead of
     * building the manager.
     */
    private String cmpCodeId;

    /**
     * The status of every id listed here is recorded in allPurposeStatus when the layer closes.
     */
    private JSONArray purposeIds;

    /**
     * 构造
     */
    protected  CGInnerPeresenter(){
        init();
    }

    /**
     * Any device language containing "zh_" maps to ZH. Otherwise the upper-cased language is used
     * if it is a key of supportLanguageMap, and anything else falls back to EN. For example, "de"
     * becomes "DE", while "pt_BR" upper-cases to "PT_BR", which is not a key, so the result is EN.
     */
    private String getAvailableLangCode() {
        String currentDeviceLanguage = DeviceUtils.getLanguage(Locale.getDefault());

        if(currentDeviceLanguage.contains("zh_")) {
            return  "ZH";
        }
        if(supportLanguageMap.containsKey(currentDeviceLanguage.toUpperCase())){
            return  currentDeviceLanguage.toUpperCase();
        }
        return  "EN";
    }

    /**
     * The language map must exist before getAvailableLangCode runs. Both steps run once, so config
     * changes after construction are not picked up.
     */
    private void init() {
        initLanguageMap();
        initCmpConfig();
    }
    /**
     * From config
     */
    private void initCmpConfig() {
        try{
            // The stored value is expected to be JSON text with code_id and the purpose arrays.
            // Any parse failure lands in the catch and leaves every field null.
            String code_id = String.valueOf(ContextConstantUtils.getNormalKV("cmp_code_id"));
            if(TextUtils.isEmpty(code_id)){
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs("[CG-CMP-FUNC]: cmp code id is empty!").build());
                return;
            }
            JSONObject codeObj = new JSONObject(code_id);
            // A missing code_id yields "", which makes initAndOpenCmp report not-open.
            this.cmpCodeId = codeObj.optString("code_id","");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]: cmp code id is:" + cmpCodeId);

            // optJSONArray gives null for a key that is missing or not an array; the close handler
            // checks for that.
            this.adPersonalization = codeObj.optJSONArray("ad_personalization"); // personalised
            this.analyticsStorage = codeObj.optJSONArray("analytics_storage"); // analytics_storage
            this.adStorage = codeObj.optJSONArray("ad_storage");// ad_storage
            this.adUserData = codeObj.optJSONArray("ad_user_data"); // ad_user_data
            this.purposeIds = codeObj.optJSONArray("all_purpose");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, posted by showCmpUI. It either reopens the existing manager or
     * configures and creates one.
     */
    private void initAndOpenCmp(){
        try{
            Activity activity = ContextConstantUtils.getCurrentActivity();
            if(cmpManager != null) {
                cmpManager.openConsentLayer(activity);
            } else {
                // Without a code id, the caller is told the UI did not open. The manager stays
                // null, so every later show call takes this path again.
                if(TextUtils.isEmpty(cmpCodeId)){
                    if(mCallback != null) {
                        mCallback.OnCMPUINotOpen();
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("[CG-CMP-FUNC] cmpCodeId: null").build());

                    return;
                }
                // CmpConfig.INSTANCE is a shared singleton, so it is updated in place before
                // createInstance reads it.
                final CmpConfig config = CmpConfig.INSTANCE;
                config.setId(cmpCodeId);
                // The app name is the game id with an "-android" suffix.
                config.setAppName(ContextConstantUtils.gameId + "-android");
                config.setDomain(serverDomain);
                String language_code = getAvailableLangCode();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] languageCode:" + language_code);
                config.setLanguage(language_code.toUpperCase());

                String env = RuntimeConstantsUtils.getEnvironment();
                // Debug mode is on when the SDK verification check is running or the environment
                // is "sandbox"; the same flag also raises the CMP log level to 2 below.
                boolean isTest = VerificationUtils.isSdkVerifyCheckStart() || "sandbox".equals(env);
                config.setDebugMode(isTest);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("[CG-CMP-FUNC] config:" + config.toString()).build());
                if(isTest){
                    CmpLog.INSTANCE.setLogLevel(2);
                }
                cmpManager = CmpManager.createInstance(activity, config);
                cmpManager.initialize(activity, null);
                // The same object is passed for all five callback parameters, so every CMP event
                // reaches the handlers below.
                this.cmpManager.setCallbacks(this, this, this, this, this);
            }
        }catch (Exception e){
            // Any exception during setup or opening is reported to the caller as not-open.
            e.printStackTrace();
            if(mCallback != null) {
                mCallback.OnCMPUINotOpen();
            }
        }

    }

    /**
     * 设置CMP UI尺寸
     *
     * @param activity
     * @param width
     * @param height
     */
    protected void setCMPConsentViewSize(Context activity, float width, float height){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]" + String.format(" setCMPConsentViewSize Call width:%.2f,height:%.2f",width,height));
        // Width and height are screen fractions. Any value outside the open range (0, 1) becomes
        // 1: for example, 0.8 and 1.5 give 0.8 and 1.0, and 0 becomes 1.
        float calcWidth = width, calcHeight = height;
        if(width <= 0f || width >= 1f) {
            calcWidth = 1f;
        }
        if(height <= 0f || height >= 1f) {
            calcHeight = 1f;
        }
        // Applies to the shared CmpUIConfig singleton rather than to a particular manager.
        CmpUIConfig.INSTANCE.configureCenterScreen(activity,calcWidth,calcHeight);
    }

    /**
     * 打开同意管理页面
     * @param callback
     */
    protected void showCmpUI(ICMPCallback callback) {
        // A null callback only logs an error: nothing opens, and the previously stored callback is
        // kept.
        if(callback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] call showCmpUI");
            this.mCallback = callback;
            // The callback is stored before posting, so that CMP events fired during setup can
            // reach it. Posting to the main looper runs the Activity and CMP work on the UI thread
            // whatever thread the caller is on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] cmpManager.openConsentLayer");
                    initAndOpenCmp();
                }
            });

        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("[CG-CMP-FUNC] [Error] call showCmpUI fail, callback is null!!!!").build());
        }
    }

    /**
     * 获取CMP GCM Purpose和Vendor的同意状态
     */
    protected JSONObject getAllCmpPurposeIdStatus(){
        // Lookup order is the in-memory map first, then the stored JSON, which is cached once it
        // parses, and then a new empty object that is not cached. Callers get the cached instance
        // itself, not a copy.
        if(allPurposeStatus != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("[CG-CMP-FUNC]" + "getAllCmpPurposeIdStatus:" + allPurposeStatus.toString()).build());
            return allPurposeStatus;
        } else {
            String cmpData = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), SAVE_COMO_STATUS,"");
            if(!TextUtils.isEmpty(cmpData)) {
                try {
                    JSONObject obj  = new JSONObject(cmpData);
                    allPurposeStatus = obj;
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("[CG-CMP-FUNC]" +"getCoMoStatus:" + allPurposeStatus.toString()).build());
                    return allPurposeStatus;
                } catch (JSONException e) {
                    // Corrupt stored JSON falls through to the empty result, and it is re-read on
                    // each later call.
                    e.printStackTrace();
                }
            }
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("[CG-CMP-FUNC]" +"getCoMoStatus:{}").build());
        return new JSONObject();
    }

    /**
     * All-of check: true only if hasPurpose grants every id. An empty array gives true, and an
     * entry that cannot be read as a string is skipped. For ids ["1","3"] where only "1" is
     * granted, the result is false. cmpManager must already exist.
     */
    private boolean consentGranted(JSONArray ids) {
        for (int i=0;i<ids.length();i++){
            try {
                String id = ids.getString(i);
                if(!cmpManager.hasPurpose(id, false)) return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void traceRum(CGNormalReportLog log) {
        if(log != null) {
            LogUtil.terminal(log);
        }
    }

    /**
     * 初始化语言map
     */
    private void initLanguageMap() {
        // Holds 32 entries whose keys equal their values; only the keys are consulted, by
        // getAvailableLangCode.
        this.supportLanguageMap = new HashMap<>(33);
        supportLanguageMap.put("EN", "EN"); //English
        supportLanguageMap.put("DE", "DE"); //German
        supportLanguageMap.put("FR", "FR"); //French
        supportLanguageMap.put("ES", "ES"); //Spanish
        supportLanguageMap.put("BG", "BG"); //Bulgarian
        supportLanguageMap.put("CS", "CS"); //Czech
        supportLanguageMap.put("DA", "DA"); //Danish
        supportLanguageMap.put("EL", "EL"); //Greek
        supportLanguageMap.put("ET", "ET"); //Estonian
        supportLanguageMap.put("FI", "FI"); //Finnish
        supportLanguageMap.put("GA", "GA"); //Irish
        supportLanguageMap.put("HR", "HR"); //Croatian
        supportLanguageMap.put("HU", "HU"); //Hungarian
        supportLanguageMap.put("IT", "IT"); //Italian
        supportLanguageMap.put("LT", "LT"); //Lithuanian
        supportLanguageMap.put("LV", "LV"); //Latvian
        supportLanguageMap.put("MT", "MT"); //Maltese
        supportLanguageMap.put("NL", "NL"); //Dutch
        supportLanguageMap.put("NO", "NO"); //Norwegian
        supportLanguageMap.put("PL", "PL"); //Polish
        supportLanguageMap.put("PT", "PT"); //Portuguese
        supportLanguageMap.put("RO", "RO"); //Romanian
        supportLanguageMap.put("SK", "SK"); //Slovak
        supportLanguageMap.put("SL", "SL"); //Slovenian
        supportLanguageMap.put("SV", "SV"); //Swedish
        supportLanguageMap.put("RU", "RU"); //Russian
        supportLanguageMap.put("SR", "SR"); //Serbian
        supportLanguageMap.put("ZH", "ZH"); //Chinese
        supportLanguageMap.put("TR", "TR"); //Turkish
        supportLanguageMap.put("UK", "UK"); //Ukrainian
        supportLanguageMap.put("AR", "AR"); //Arabic
        supportLanguageMap.put("BS", "BS"); //Bosnian
    }


    @Override
    public void onConsentLayerClosed() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] onConsentLayerClosed");
        // All four category arrays must be non-empty. Otherwise nothing is saved or propagated and
        // only an error is traced, but the caller is still told the UI closed.
        if(this.adUserData != null && this.adUserData.length() > 0
                && this.analyticsStorage != null && this.analyticsStorage.length() > 0
                && this.adStorage != null && this.adStorage.length() > 0
                && this.adPersonalization != null && this.adPersonalization.length() > 0){
            boolean adStorageBool = consentGranted(this.adStorage);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  adStorageBool:" + adStorageBool);
            boolean adPersonalizationBool = consentGranted(this.adPersonalization);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  adPersonalizationBool:" + adPersonalizationBool);
            boolean analyticsStorageBool = consentGranted(this.analyticsStorage);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  analyticsStorageBool:" + analyticsStorageBool);
            boolean adUserDataBool = consentGranted(this.adUserData);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  adUserDataBool:" + adUserDataBool);
            try{
                //保存最新的状态
                if(allPurposeStatus == null) {
                    allPurposeStatus = new JSONObject();
                }
                for (int i=0;purposeIds != null && i<purposeIds.length();i++){
                    String id = purposeIds.getString(i);
                    int status = cmpManager.hasPurpose(id, false) ? 1 : 0;
                    allPurposeStatus.put(id, status);
                }

                // Overwrites the previous snapshot, so getAllCmpPurposeIdStatus can serve it after
                // a restart.
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), SAVE_COMO_STATUS, allPurposeStatus.toString());

                //缓存firebase同意状态
                JSONObject fbConsentStatus = new JSONObject();
                fbConsentStatus.put("adPersonalizationBool", adPersonalizationBool);
                fbConsentStatus.put("adUserDataBool", adUserDataBool);
                fbConsentStatus.put("adStorageBool", adStorageBool);
                fbConsentStatus.put("analyticsStorageBool", analyticsStorageBool);
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", fbConsentStatus.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Helpers are looked up by class name at run time. Any exception is caught, so the
            // close callback below still fires.
            try {
                //GoogleAnalytics
                String googleAnalyticsHelperClass = "com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper";
                Object googleAnalyticsHelper = ReflectionUtils.invokeStaticMethod(googleAnalyticsHelperClass, "getInstance", null);
                if(googleAnalyticsHelper != null) {
                    // Argument order is ad storage, ad user data, ad personalization, then
                    // analytics storage, matching the four boolean parameter types.
                    ReflectionUtils.invokeInstanceMethod(googleAnalyticsHelper, "setConsentByInvoke"
                            , new Class<?>[]{boolean.class, boolean.class, boolean.class, boolean.class}
                            , adStorageBool, adUserDataBool, adPersonalizationBool, analyticsStorageBool);
                }

                String adjustClass = "com.caltanix.sdk.marketing.adjust.CGAdjustHelper";
                // Passes true first, followed by the ad personalization and ad user data results.
                ReflectionUtils.invokeInstanceMethod(adjustClass, "cmpStatusReportAdjust"
                        , new Class<?>[]{boolean.class, boolean.class, boolean.class}
                        , true, adPersonalizationBool, adUserDataBool);

            }catch (Exception exception){
                exception.printStackTrace();
            }

        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs("[CG-CMP-FUNC][Error] ddcommon cmpConfig miss some config").build());
        }
        // Runs whether or not the config check above passed.
        if(this.mCallback != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback OnCMPUIClose");
            this.mCallback.OnCMPUIClose();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback OnCMPUIClose, callback object is null!!!");
        }
    }

    @Override
    public void onErrorOccurred(CmpError cmpError, String message) {
        // The error's class name and message are logged locally and traced to rum, then reported
        // to the caller as not-open.
        String logs =  "[CG-CMP-FUNC]  [Error] callback onErrorOccurred," + cmpError.getClass().getSimpleName() + "," + message;
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, logs);
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs(logs).build());

        if(this.mCallback != null){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback onErrorOccurred-OnCMPUINotOpen");
            this.mCallback.OnCMPUINotOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback onErrorOccurred, callback object is null!!!");
        }
    }

    @Override
    public void onConsentLayerNotOpened() {
        if(this.mCallback != null){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback onConsentLayerNotOpened-OnCMPUINotOpen");
            this.mCallback.OnCMPUINotOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback onConsentLayerNotOpened, callback object is null!!!");
        }
    }

    @Override
    public void onConsentLayerOpened() {
        if(this.mCallback != null){
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC]  callback onConsentLayerOpened-OnCMPUIOpen");
            this.mCallback.OnCMPUIOpen();
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC]  [Error] callback onConsentLayerOpened, callback object is null!!!");
        }
    }

    @Override
    public void onButtonClicked(CmpButtonEvent cmpButtonEvent) {
        // Only button events other than Unknown are traced; none of them changes state.
        if (cmpButtonEvent.getClass().equals(CmpButtonEvent.Unknown.class)) {
            // unknown button events are ignored
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("[CG-CMP-FUNC]  onButtonClicked:" + cmpButtonEvent.toString()).build());
        }
    }
}

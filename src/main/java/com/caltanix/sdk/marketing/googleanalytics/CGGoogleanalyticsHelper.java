/*
 * A single shared helper passes SDK events, user ids, user properties and consent choices to
 * Firebase Analytics. inited reads a stored enable flag, which defaults to true, and unless the
 * flag is false it calls initialize with an empty config. initialize obtains the FirebaseAnalytics
 * instance, sets moduleInitialized and asynchronously stores the app instance id.
 * setConsentByInvoke, onUserLogin, setUserPropertis and traceEvent all check mFirebaseAnalytics
 * first, so calls made before initialize succeeds are dropped rather than queued. onTraceData
 * filters by channel bits before traceEvent converts the parameters through jsonToBundle.
 */
package com.caltanix.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleanalyticsHelper extends BaseMarketingHelper {
    /**
     * Persisted enable flag: initialize writes it when its config carries "enable", and inited
     * reads it to decide whether to start Firebase at all.
     */
    public static final String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE";
    private static final String LOG_TAG = CGGoogleanalyticsHelper.class.getSimpleName();
    /**
     * Formats to the version string with ".0" appended; initialize reports it with each call.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final CGGoogleanalyticsHelper instance = new CGGoogleanalyticsHelper();
    /**
     * Stays null until initialize obtains it, and every Firebase-facing method checks it before
     * use.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private static CGLogUtil mLogUtil;
    static {
        mLogUtil = new CGLogUtil("marketing", "CGGoogleanalyticsHelper");
    }

    public void inited(Context app) {
        try {
            // The default of true means a device with nothing stored starts analytics; only an
            // explicitly saved false skips it.
            boolean isOpened = LocalStorageUtils.retrieveBoolean(app, KEY_ANALYTICS_ENABLE, true);
            if (!isOpened) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics close" ).build());
                return;
            }
        } catch (Exception e) {
            // If reading the flag throws, the error is logged and initialization still goes ahead,
            // as though the flag were true.
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }

        try {
            // The empty config has no "enable" key, so this path never changes the stored flag.
            initialize(new JSONObject());
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics opened" ).build());
        } catch (Exception e) {
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }
    }

    /**
     * Each boolean becomes GRANTED or DENIED for its matching Firebase consent type; for example
     * (true, false, false, true) grants ad storage and analytics storage and denies ad user data
     * and ad personalization.
     */
    public void setConsentByInvoke(boolean ad_storage, boolean ad_user_data, boolean ad_personalization, boolean analytics_storage){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[CG-CMP-FUNC] call [setConsentByInvoke] firebase setConsent adStorage(%b) adUserData(%b) adPersonalization(%b) analyticsStorage(%b)",
                ad_storage, ad_user_data, ad_personalization, analytics_storage));
        if (mFirebaseAnalytics != null) {
            // Sized for exactly the four consent types put below.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSetting = new HashMap<>(4);
            consentSetting.put(FirebaseAnalytics.ConsentType.AD_STORAGE, ad_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consentSetting.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, ad_user_data ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consentSetting.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, ad_personalization ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            consentSetting.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, analytics_storage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            mFirebaseAnalytics.setConsent(consentSetting);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke finish.");
        }else{
            // Consent set before initialize is not kept, so callers must repeat this call once
            // Firebase is ready.
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null")
                    .build());
        }
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        if (config.has("enable")) {
            // Saving false here does not stop the current call; it only makes later inited calls
            // return early.
            LocalStorageUtils.save(ContextConstantUtils.getCurrentContext(), KEY_ANALYTICS_ENABLE, config.getBoolean("enable"));
        }

        // An instance that already exists is kept, so calling initialize again does not replace
        // it.
        if (mFirebaseAnalytics==null)mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextConstantUtils.getCurrentContext());
        // moduleInitialized comes from BaseMarketingHelper and is what isModuleInitialized
        // reports.
        moduleInitialized = mFirebaseAnalytics == null?false:true;
        if (moduleInitialized)
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String appInstanceId = task.getResult();
                        if (!TextUtils.isEmpty(appInstanceId)) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG ,"FirebaseAnalytics appInstanceId:" + appInstanceId);
                            ContextConstantUtils.setNormalKV("cg_faid", TextUtils.isEmpty(appInstanceId) ? "" : appInstanceId);
                        }
                        else{
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG ,"FirebaseAnalytics appInstanceId: null");
                        }
                    }
                }
            });
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("google analytics opened:" + moduleInitialized).build());
    }

    @Override
    public void traceRum(CGNormalReportLog normalReportContent) {
        // Null reports are ignored, so callers may pass null without checking.
        if (normalReportContent != null) {
            LogUtil.terminal(normalReportContent);
        }
    }

    @Override
    public void onUserLogin(String openId){
        // A login that arrives before initialize is not replayed later.
        if(mFirebaseAnalytics!=null){
            mFirebaseAnalytics.setUserId(openId);
        }
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public static CGGoogleanalyticsHelper getInstance() {
        return instance;
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventParams, int whichDataChannel) {
        // 0x20 is the channel bit this helper reacts to
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d", whichDataChannel, (whichDataChannel & 0x20))).build());
        // -1 sends the event through no matter which bits are set; otherwise only bit 0x20 counts.
        // For example 0x21 & 0x20 = 0x20, so the event is forwarded, while 0x01 & 0x20 = 0, so it
        // is skipped.
        if(whichDataChannel == -1 || (whichDataChannel & 0x20) != 0){
            traceEvent(eventName, eventParams);
        }
    }

    /**
     * Once Firebase is ready, params must be non-null because keys() is called on it directly.
     * Every value is turned into text with String.valueOf, so 3 becomes "3" and true becomes
     * "true".
     */
    public void setUserPropertis(JSONObject params){
        if(mFirebaseAnalytics==null){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("setUserPropertis").eTag("marketing-call-init").eventParams(null==params?null:params.toString()).logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null").build());
            return;
        }
        Iterator<String> keys = params.keys();
        while(keys.hasNext()) {
            try {
                String key = keys.next();
                Object value = params.get(key);
                // The try sits inside the loop, so one key that fails to read is logged and the
                // remaining keys are still set.
                mFirebaseAnalytics.setUserProperty(key, String.valueOf(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void traceEvent(String eventName,JSONObject params){
        if(mFirebaseAnalytics==null){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("traceEvent").eTag("marketing-call-init").eventParams(eventName).logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null").build());
            return;
        }
        // Null params give an empty Bundle, so the event is logged in both branches; the branches
        // differ only in the diagnostic text.
        Bundle bundle = jsonToBundle(params);
        if (params == null) {
            mFirebaseAnalytics.logEvent(eventName, bundle);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:null", eventName)).build());
        } else {
            mFirebaseAnalytics.logEvent(eventName, bundle);
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:%s", eventName,bundle.toString())).build());
        }
    }

    /**
     * Copies only String, Long, Integer, Boolean, Float and Double values, each under its own key.
     * Any other value, such as a nested object, an array or JSONObject.NULL, is skipped without
     * notice. For example {"a":1,"b":"x","c":[1]} gives int a=1 and string b="x", and c is
     * dropped. A null json returns an empty Bundle.
     */
    public Bundle jsonToBundle(JSONObject json){
        Bundle bundle = new Bundle();
        if(json==null) return bundle;
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            try {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String)value);
                }
                else if (value instanceof Long) {
                    bundle.putLong(key, (Long)value);
                }
                else if(value instanceof Integer){
                    bundle.putInt(key,(Integer)value);
                }
                else if(value instanceof Boolean){
                    bundle.putBoolean(key,(Boolean)value);
                }
                else if(value instanceof Float){
                    bundle.putFloat(key,(Float)value);
                }
                else if(value instanceof Double){
                    bundle.putDouble(key,(Double)value);
                }
            } catch (JSONException e) {
                // A key that fails to read is skipped, and conversion continues with the next key.
                e.printStackTrace();
            }
        }

        return bundle;
    }
}

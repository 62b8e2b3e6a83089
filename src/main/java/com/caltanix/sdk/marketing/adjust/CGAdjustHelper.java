/*
 * Wraps the Adjust attribution SDK as a singleton marketing helper. initialize reads a JSON
 * config, builds an AdjustConfig with listeners, privacy options and an optional app secret, and
 * then starts the SDK. After that, event, ad-revenue and lifecycle calls forward to Adjust. Static
 * fields hold the user id, role id, click label and marketing listener; the attribution callback,
 * the login handler and the identity parameters on each event or revenue object built by the two
 * factory methods all share them. Attribution results are saved to local storage, and the getters
 * read storage first and fall back to the SDK. Deep-link work is handed to a presenter created in
 * the constructor.
 */
package com.caltanix.sdk.marketing.adjust;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.oaid.AdjustOaid;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.CGAdjustInnerPeresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.IDeeplinkmPresenter;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through the eager singleton below; its private constructor blocks other instances, so
 * instance fields such as the tokens and debug flag belong to that one object.
 */
public class CGAdjustHelper extends BaseMarketingHelper {

    private static final String LOG_TAG = "CGAdjustHelper";

    /**
     * Prefix added to every traced message so helper output can be told apart in the terminal log.
     */
    protected static final String FUNC_TAG = "[CG-Adjust-FUNC]";
    /**
     * Formats to "7.0.58.0.0", the fixed string plus the trailing 0; it is traced at init next to
     * the library's own version.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s",
            "7.0.58.0", 0);

    /**
     * Set from the required "app_token" key in initialize and passed to AdjustConfig.
     */
    private String appToken;
    /**
     * Gates traceRum output and stays false until initialize finds an "enable" key in the config.
     */
    private boolean debug = false;
    /**
     * Cache for getCampaign; once non-empty it is returned without touching storage again.
     */
    private String campaign = null;
    // for marketing listener
    private static String mUid;
    /**
     * Filled from UserInfo.getGameUserId in onUserInfoUpdate and sent as "role_id" on events; it
     * is an empty string until then.
     */
    private static String mRoleId;
    /**
     * Set by the attribution callback whenever the SDK reports a click label; onUserLogin reads it
     * so a label that arrived before login is still delivered.
     */
    private static String adjustClickLabel;
    /**
     * Single static slot: each registration replaces the previous listener, and registering null
     * stops delivery.
     */
    private static OnReceiveMarketingMessageListener marketingListener = null;

    /**
     * Read from the required "first_launch_event_token" key; onUserInfoUpdate tracks it the first
     * time, or every time when resend is enabled.
     */
    private String firstLaunchEventToken;
    /**
     * Optional; when the key is absent it stays null and onNewUser returns without tracking
     * anything.
     */
    private String newUserEventToken;
    /**
     * When true, onUserInfoUpdate tracks the first-launch event on every call instead of only once
     * per install.
     */
    private boolean isResendEventEnabled;
    /**
     * Deep-link presenter. Each deep-link method here checks it for null before forwarding and
     * only traces a message when it is missing.
     */
    private IDeeplinkmPresenter mPresenter;

    /**
     * Runs once, from the static field initializer. The presenter is wrapped by
     * AopInvocationHandler.newInstance, and calls reach it through the IDeeplinkmPresenter
     * interface.
     */
    private CGAdjustHelper() {
        // 代理对象
        mPresenter = AopInvocationHandler.newInstance(new CGAdjustInnerPeresenter());
    }

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return marketingListener;
    }

    /**
     * Can be called before or after initialize; the attribution callback and onUserLogin both read
     * the field at the moment they fire.
     */
    public static void registerMarketingListener(OnReceiveMarketingMessageListener onReceiveMarketingMessageListener) {
        marketingListener = onReceiveMarketingMessageListener;
    }

    /**
     * Eagerly created when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final CGAdjustHelper instance = new CGAdjustHelper();

    public static CGAdjustHelper getInstance() {
        return instance;
    }

    /**
     * Null logs are dropped. Others reach the terminal only while debug is true, so nothing is
     * printed unless the config enabled it.
     */
    @Override
    public void traceRum(final CGNormalReportLog tmpLog) {
        if (tmpLog == null) {
            return;
        }

        if (debug) {
            LogUtil.terminal(tmpLog);
        }
    }

    /**
     * Must run before the tracking methods, because it calls Adjust.onCreate. A JSONException from
     * a required key or a malformed signature leaves the method early, so helperConfig and
     * helperInitialized stay unset and the SDK is not started.
     */
    @Override
    public void initialize(JSONObject param) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "adjust helper init with config data, adjust library version = " + com.adjust.sdk.Adjust.getSdkVersion())
                .build()
        );
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build()
        );

        // getString throws when the key is missing, so both "app_token" and
        // "first_launch_event_token" are required.
        appToken = param.getString("app_token");
        firstLaunchEventToken=param.getString("first_launch_event_token");
        // Optional keys are checked with has first so their absence keeps the null or false
        // defaults instead of throwing.
        if (param.has("new_user_event_token")){
            newUserEventToken = param.getString("new_user_event_token");
        }
        if (param.has("enable_resend_event")){
            isResendEventEnabled=param.getBoolean("enable_resend_event");
        }

        // True only when the key exists and holds true; a missing key falls through to
        // doNotReadOaid.
        boolean isOpenReadOaid=param.has("enable_open_oaid") && param.getBoolean("enable_open_oaid") ? true:false;

        if (isOpenReadOaid){
            AdjustOaid.readOaid(ContextConstantUtils.getActiveContext());
        }else{
            AdjustOaid.doNotReadOaid();
        }

        // Messages traced after this line follow the new flag; the two traced above used the value
        // debug held before this call.
        if (param.has("enable")) {
            this.debug = param.getBoolean("enable");
        }

        //deepLinkPresenter
        if (param.has("deeplink") && mPresenter != null) {
            mPresenter.initialize(param);
        }

        // All five values start at zero. If no "signature" object is supplied, secretId stays 0
        // and the app secret is never set further down.
        long secretId = 0;
        long info1 = 0;
        long info2 = 0;
        long info3 = 0;
        long info4 = 0;
        // The signature object must carry all five numeric fields; any missing one throws out of
        // initialize.
        if (param.has("signature")) {
            JSONObject object = param.getJSONObject("signature");
            secretId = object.getLong("secretId");
            info1 = object.getLong("info1");
            info2 = object.getLong("info2");
            info3 = object.getLong("info3");
            info4 = object.getLong("info4");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "adjust signature loaded")
                    .build()
            );
        }

        // Normally the runtime environment string; a started verification check forces "sandbox"
        // so that test traffic stays out of production data.
        String mEnvironment = RuntimeConstantsUtils.getEnvironment();
        if (VerificationUtils.isSdkVerifyCheckStart()) {
            mEnvironment = "sandbox";
        }
        AdjustConfig adjustConfig = new AdjustConfig(ContextConstantUtils.getActiveContext(), appToken, mEnvironment);
        // Verbose SDK logging, buffering off and background sending mean each event is dispatched
        // as soon as it is tracked, even while the app is backgrounded.
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        adjustConfig.setEventBufferingEnabled(false);
        adjustConfig.setSendInBackground(true);
        // When the region flag is set, the SDK is pointed at the "url_strategy_cn" URL strategy.
        if(ContextConstantUtils.IS_CHINA){
            adjustConfig.setUrlStrategy("url_strategy_cn");
        }

        // Reads the app id from manifest metadata. replace removes every "fb" in the string, not
        // only a prefix, so "fb12345" becomes "12345".
        String fbAppId = SystemUtil.getMetaData("com.facebook.sdk.ApplicationId");
        if (!TextUtils.isEmpty(fbAppId)) {
            fbAppId = fbAppId.replace("fb", "");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("adjust setFbAppId : %s", fbAppId))
                    .build()
            );
            adjustConfig.setFbAppId(fbAppId);
        }

        // 事件回调
        adjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                // Each SDK response callback both traces the JSON response and forwards it to the
                // verification tool; the last argument is 1 for success callbacks and 0 for
                // failures.
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust EventTrackingSucceeded: %s", eventSuccessResponseData.jsonResponse), 1);
            }
        });
        // Deferred deep links from the SDK are handed to the presenter to parse their payload.
        adjustConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust setOnDeeplinkResponseListener deeplink: %s", deeplink))
                        .build());
                if (null != mPresenter) {
                    mPresenter.parseDelayDeeplinkPayload(deeplink);
                }
                // Returning true lets the SDK go on and open the received deep link after the
                // presenter has seen it.
                return true;
            }
        });
        adjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust EventTrackingFailed: %s", eventFailureResponseData.jsonResponse), 0);
            }
        });
        adjustConfig.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust OnSessionTrackingSucceeded: %s", sessionSuccessResponseData.jsonResponse), 1);
            }
        });
        adjustConfig.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust OnSessionTrackingFailed: %s", sessionFailureResponseData.jsonResponse))
                        .build());
                VerificationUtils.FunctionSendToPc("result", String.format("adjust OnSessionTrackingFailed: %s", sessionFailureResponseData.jsonResponse), 0);
            }
        });

        //初始化隐私
        try {
            // Consent state is stored as JSON under "SP_FIREBASE_STATUS". When nothing is stored,
            // defaults are sent: outside the EEA, with both consent options granted.
            String cmpStatus = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "SP_FIREBASE_STATUS", null);
            if (TextUtils.isEmpty(cmpStatus)){
                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, FUNC_TAG + " comoStatus is null ,set default values to adjust.");
                cmpStatusReportAdjust(false,true,true);
            }else{
                // Both boolean keys must be present. A missing key or bad JSON is caught below,
                // and in that case no sharing options are reported in this pass.
                JSONObject comoStatusJson = new JSONObject(cmpStatus);
                boolean isOpenAdPersonalization = comoStatusJson.getBoolean("adPersonalizationBool");
                boolean isOpenAdUserData = comoStatusJson.getBoolean("adUserDataBool");
                LogUtil.terminal(LogUtil.LogType.d,null, LOG_TAG, FUNC_TAG+String.format(" comoStatus is notnull ,set default values to adjust. adPersonalizationBool:%b,isOpenUserData%b",isOpenAdPersonalization,isOpenAdUserData));
                //区分欧洲地区,用户,广告个性化
                cmpStatusReportAdjust(true,isOpenAdPersonalization,isOpenAdUserData);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The install channel, when one is found, becomes the default tracker. A failure here
            // is caught so the SDK still starts without it.
            String adjustChannelId = ChannelUtil.getChannel(ContextConstantUtils.getActiveContext());
            if (!TextUtils.isEmpty(adjustChannelId)) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjust track: %s", adjustChannelId))
                        .build());
                adjustConfig.setDefaultTracker(adjustChannelId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a positive secret id turns on request signing, so the zero default from a config
        // without a signature skips it.
        if (secretId > 0) {
            adjustConfig.setAppSecret(secretId, info1, info2, info3, info4);
        }
        // Asks the SDK to include cost data in attribution, which fills the cost fields that
        // saveAdjustAttribution stores.
        adjustConfig.setNeedsCost(true);

        // Runs each time the SDK reports new attribution. It saves the adid for getAdjustId,
        // records the click label, and saves the full attribution.
        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .eTag("onReceiveMarketingMessage")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(FUNC_TAG + String.format("adjustAttribution = %s", adjustAttribution.toString()))
                        .build());
                if (adjustAttribution.adid != null) {
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adjustAttribution.adid);
                }
                if (adjustAttribution.clickLabel != null) {
                    // The label is stored before the listener check. If the user has not logged in
                    // yet, onUserLogin delivers it later, so either order of login and attribution
                    // reaches the listener once both exist.
                    adjustClickLabel = adjustAttribution.clickLabel;
                    if(!TextUtils.isEmpty(mUid)&& marketingListener!=null){
                        marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, mUid);
                    }
                }
                // save adjustattribution
                saveAdjustAttribution(adjustAttribution);
            }
        });
        // Starts the SDK with the assembled config; every listener and option must be set before
        // this point to take effect.
        Adjust.onCreate(adjustConfig);
        // Offline mode is switched on at start only when the app runs in offline mode and no
        // network is available; netWorkConnection updates it later.
        if (ContextConstantUtils.isOffLineMode()) {
            if (!SystemUtil.isNetWorkAvailable) {
                Adjust.setOfflineMode(true);
            }
        }
        // These are set only after onCreate succeeds, so any earlier throw leaves the helper
        // marked uninitialized.
        helperConfig = param;
        helperInitialized = true;
    }

    /**
     * Writes attribution to local storage under several keys. Empty values are skipped rather than
     * written, so a later partial attribution does not erase earlier stored fields. A null
     * attribution is traced as an error and nothing is stored.
     */
    private void saveAdjustAttribution(AdjustAttribution adjustAttribution) {
        if (adjustAttribution == null) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(FUNC_TAG + "saveAdjustAttribution is null")
                    .build());
            return;
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .eTag("onReceiveMarketingMessage")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("saveAdjustAttribution = %s", adjustAttribution.toString()))
                .build());
        // These keys are read elsewhere: "install_source" by getCampaign and "adjust_attribution"
        // by isHighQualityUserFromAds.
        final String install_network = adjustAttribution.network;
        final String install_store = adjustAttribution.trackerName;
        String campaign = adjustAttribution.campaign;
        final String fbInstallReferrer = adjustAttribution.fbInstallReferrer;
        // 未归因时把fbInstallReferrer放到campaign字段
        if ("unattributed".equalsIgnoreCase(install_network)
                && !TextUtils.isEmpty(fbInstallReferrer)) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .eTag("onReceiveMarketingMessage")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + String.format("fbInstallReferrer = %s", fbInstallReferrer))
                    .build());
            campaign = fbInstallReferrer;
        }
        if (!TextUtils.isEmpty(install_network)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source_network", install_network);
        }
        if (!TextUtils.isEmpty(install_store)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "install_source", install_store);
        }
        if (!TextUtils.isEmpty(campaign)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution", campaign);
        }
        // save all
        JSONObject object = new JSONObject();
        try {
            object.put("trackerToken", adjustAttribution.trackerToken);
            object.put("trackerName", adjustAttribution.trackerName);
            object.put("network", adjustAttribution.network);
            object.put("campaign", adjustAttribution.campaign);
            object.put("adgroup", adjustAttribution.adgroup);
            object.put("creative", adjustAttribution.creative);
            object.put("clickLabel", adjustAttribution.clickLabel);
            object.put("adid", adjustAttribution.adid);
            object.put("costType", adjustAttribution.costType);
            // A non-finite cost amount makes put throw. The inner catch stores 0 instead so the
            // rest of the record is still saved.
            try {
                object.put("costAmount", adjustAttribution.costAmount);
            } catch (Exception e) {
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs(FUNC_TAG + String.format("adjustAttribution.costAmount error = %s", e.getMessage()))
                        .build());
                object.put("costAmount", 0);
            }
            object.put("costCurrency", adjustAttribution.costCurrency);
            object.put("fbInstallReferrer", adjustAttribution.fbInstallReferrer);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null tokens are ignored and never forwarded to the SDK.
     */
    public void setPushToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            Adjust.setPushToken(token, ContextConstantUtils.getActiveContext());
        }
    }

    /**
     * Checks the saved adid first and falls back to the SDK's current one. Any non-empty result is
     * written back, so later calls come from storage. The result can still be null or empty before
     * the SDK has an adid.
     */
    public String getAdjustId() {
        String adid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, null);
        if (TextUtils.isEmpty(adid)) {
            adid = com.adjust.sdk.Adjust.getAdid();
        }
        if (!TextUtils.isEmpty(adid)) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ADJUST_ID, adid);
        }
        return adid;
    }

    /**
     * The amount is divided by one million before reporting, so 2,500,000 is sent as 2.5 in the
     * given currency. A null amount throws when it is unboxed.
     */
    public void reportAdRevenueToAdjust(String advervenuetype, Double amount, String currency) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + String.format("reportAdRevenueToAdjust call: advervenuetype:%s, %s,%s",
                advervenuetype, String.valueOf(amount), currency));

        com.adjust.sdk.AdjustAdRevenue adRevenueIron = getAdjustAdRevenue(advervenuetype);
        adRevenueIron.setRevenue(amount / 1000000, currency);
        com.adjust.sdk.Adjust.trackAdRevenue(adRevenueIron);
    }

    /**
     * Unlike the method above, the amount is passed through unscaled. precisionType is reported as
     * the revenue network and adUnits as the unit.
     */
    public void reportAdAdmobRevenueToAdjust(Double amount, String currency, String precisionType, String adUnits) {
        com.adjust.sdk.AdjustAdRevenue adRevenueIron = getAdjustAdRevenue("admob_sdk");
        adRevenueIron.setRevenue(amount, currency);
        adRevenueIron.setAdRevenueNetwork(precisionType);
        adRevenueIron.setAdRevenueUnit(adUnits);
        com.adjust.sdk.Adjust.trackAdRevenue(adRevenueIron);
    }

    /**
     * The currency is always "USD" here, whatever the caller's source reports.
     */
    public void reportAdMaxRevenueToAdjust(Double amount, String networkName, String unitId, String placement) {
        com.adjust.sdk.AdjustAdRevenue adRevenueIron = getAdjustAdRevenue("applovin_max_sdk");
        adRevenueIron.setRevenue(amount, "USD");
        adRevenueIron.setAdRevenueNetwork(networkName);
        adRevenueIron.setAdRevenueUnit(unitId);
        adRevenueIron.setAdRevenuePlacement(placement);
        com.adjust.sdk.Adjust.trackAdRevenue(adRevenueIron);
    }

    /**
     * Sends three granular options under "google_dma", each encoded as "1" for true and "0" for
     * false. For example, (false, true, true) gives eea=0, ad_personalization=1, ad_user_data=1.
     */
    public void cmpStatusReportAdjust(boolean isEuropeanArea, boolean isOpenAdPersonalization, boolean isOpenAdUserData) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + String.format("cmpStatusReportAdjust call: isEuropeanArea:%b, isOpenAdPersonalization:%b,isOpenAdUserData:%b",
                isEuropeanArea, isOpenAdPersonalization, isOpenAdUserData));

        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", isEuropeanArea?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", isOpenAdPersonalization? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", isOpenAdUserData ? "1" : "0");
        com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    /**
     * The JSON goes straight to the SDK, so this path does not get the user and device callback
     * parameters that getAdjustAdRevenue adds. json must be non-null because it is logged first.
     */
    public void reportAdRevenueMopubToAdjust(String advervenuetype, JSONObject json) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, FUNC_TAG + String.format("reportAdRevenueToAdjust call: advervenuetype:%s,%s",
                advervenuetype, json.toString()));

        Adjust.trackAdRevenue("mopub", json);
    }

    /**
     * track event
     *
     * @param eventToken
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void adjustTrackEvent(String eventToken) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "adjust helper trace event token = " + eventToken)
                .build()
        );
        Adjust.trackEvent(getAdjustEvent(eventToken));
    }

    /**
     * track event
     *
     * @param eventToken
     * @param eventParams
     */
    @ApiAnnotation(clazz = LOG_TAG)
    public void adjustTrackEvent(String eventToken, HashMap<String, String> eventParams) {
        com.adjust.sdk.AdjustEvent adjustEvent = getAdjustEvent(eventToken);
        StringBuilder paramsToUpload = new StringBuilder();
        if (eventParams != null && eventParams.size() > 0) {
            for (String key : eventParams.keySet()) {
                paramsToUpload.append(key);
                paramsToUpload.append(":");
                paramsToUpload.append(eventParams.get(key));
                paramsToUpload.append(",");

                adjustEvent.addCallbackParameter(key, eventParams.get(key));
            }
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADJUST_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .methodName("adjustTrackEvent")
                .logs(FUNC_TAG + paramsToUpload.toString())
                .build());

        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Builds a revenue object for the given source and stamps the shared identity parameters on it
     * before the caller sets amounts.
     */
    private com.adjust.sdk.AdjustAdRevenue getAdjustAdRevenue(String source) {
        com.adjust.sdk.AdjustAdRevenue adjustAdRevenue = new com.adjust.sdk.AdjustAdRevenue(source);
        String deviceId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        uploadNormalIds(adjustAdRevenue, deviceId);
        return adjustAdRevenue;
    }

    /**
     * Creates the event and adds identity parameters. Every tracking path here through
     * adjustTrackEvent goes through this method.
     */
    private com.adjust.sdk.AdjustEvent getAdjustEvent(String eventToken) {
        com.adjust.sdk.AdjustEvent adjustEvent = new com.adjust.sdk.AdjustEvent(eventToken);
        String deviceId = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        uploadNormalIds(adjustEvent, deviceId);
        return adjustEvent;
    }

    /**
     * Adds five callback parameters. Null or empty values become "", so each key is always
     * present, and before login "fpid" and "user_id" are both "". Both of those come from mUid.
     */
    private void uploadNormalIds(com.adjust.sdk.AdjustEvent adjustEvent, String deviceId) {
        adjustEvent.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("user_id", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId) ? "" : mRoleId);
        String googlePid = CGSPrivacyDataManager.getInstance().getGoogleAdId();

        adjustEvent.addCallbackParameter("distinct_id", TextUtils.isEmpty(deviceId) ? "" : deviceId);
        adjustEvent.addCallbackParameter("faid", TextUtils.isEmpty(googlePid) ? "" : googlePid);
    }

    /**
     * Same five parameters as the event overload, applied to an ad revenue object.
     */
    private void uploadNormalIds(com.adjust.sdk.AdjustAdRevenue adjustEvent, String deviceId) {
        adjustEvent.addCallbackParameter("fpid", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("user_id", TextUtils.isEmpty(mUid) ? "" : mUid);
        adjustEvent.addCallbackParameter("role_id", TextUtils.isEmpty(mRoleId) ? "" : mRoleId);
        String googlePid = CGSPrivacyDataManager.getInstance().getGoogleAdId();
        adjustEvent.addCallbackParameter("distinct_id", TextUtils.isEmpty(deviceId) ? "" : deviceId);
        adjustEvent.addCallbackParameter("faid", TextUtils.isEmpty(googlePid) ? "" : googlePid);
    }

    /**
     * adjust的安装渠道
     *
     * @return
     */
    public String getCampaign() {
        if (TextUtils.isEmpty(campaign)) {
            campaign = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "install_source", null);
            if (TextUtils.isEmpty(campaign)) {
                AdjustAttribution adjustAttribution = Adjust.getAttribution();
                saveAdjustAttribution(adjustAttribution);
            }
        }
        return campaign;
    }

    /**
     * Returns the stored JSON snapshot. When none is stored, it asks the SDK for attribution and
     * saves it for later reads.
     */
    public String getAdjustAttribution() {
        String adjustAttribution = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "adjust_attribution_all", null);
        if (TextUtils.isEmpty(adjustAttribution)) {
            AdjustAttribution adjustAttributionObject = Adjust.getAttribution();
            saveAdjustAttribution(adjustAttributionObject);
        }
        return adjustAttribution;
    }

    /**
     * 库合量高的标识：渠道包含VO或者AEO，以及搜索参数_3.0_，_2.5_
     */
    public boolean isHighQualityUserFromAds() {
        String adjustSource = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "adjust_attribution", null);
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "isHighQualityUser = " + (TextUtils.isEmpty(adjustSource) ? "null" : adjustSource))
                .build());
        boolean isHighQualityUser = !TextUtils.isEmpty(adjustSource) && (adjustSource.toLowerCase(Locale.getDefault()).contains("_vo_")
                || adjustSource.toLowerCase(Locale.getDefault()).contains("_aeo_")
                || adjustSource.toLowerCase(Locale.getDefault()).contains("_2.5_")
                || adjustSource.toLowerCase(Locale.getDefault()).contains("_3.0_"));
        return isHighQualityUser;
    }

    /**
     * Has an effect only in offline mode: losing the network puts the SDK offline and regaining it
     * brings the SDK back online.
     */
    @Override
    public void netWorkConnection(boolean isNetworkAvailable) {
        if (ContextConstantUtils.isOffLineMode()) {
            Adjust.setOfflineMode(!isNetworkAvailable);
        }
    }

    /**
     * Lifecycle calls pass through so the SDK can track session start and end; they belong in the
     * host activity's matching callbacks.
     */
    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        mUid = uid;
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "Adjust helper onUserLogin." + mUid)
                .build());
        if (mUid != null && adjustClickLabel != null) {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "Adjust helper onReceiveMarketingMessage.")
                    .build());
            if (null != marketingListener) {
                marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, mUid);
            }
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "UserInfo." + userInfo.toString())
                .build());
        mRoleId = userInfo.getGameUserId();
        // The saved flag limits the first-launch event to once per install unless resend is
        // enabled. The flag is saved after tracking, so the event is tracked before the flag is
        // set.
        if (!LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "ADJUST_FIRST_OPEN_SEND", false)||isResendEventEnabled){
            HashMap<String, String> hashMap= new HashMap<>();
            adjustTrackEvent(firstLaunchEventToken,hashMap);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"ADJUST_FIRST_OPEN_SEND",true);
        }
    }

    @Override
    public void onNewUser(String fpId) {
        if (TextUtils.isEmpty(newUserEventToken)){
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        adjustTrackEvent(newUserEventToken,hashMap);

    }

    @Override
    public void onTraceData(final String key, final JSONObject jsonObject, final int whichDataChannel) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + String.format("[century game] adjust onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d", whichDataChannel, whichDataChannel & 0x10))
                .build());

        if (whichDataChannel == -1) {
            return;
        }
        // 0x10 为 adjust 数据通道的标志位
        if ((whichDataChannel & 0x10) != 0) {
            // Without a payload, the key is tracked as a plain event token.
            if (jsonObject == null) {
                adjustTrackEvent(key);
            } else {
                Iterator<String> iterators = jsonObject.keys();
                HashMap<String, String> eventParams = new HashMap<>();
                // Each value is read with getString, which turns numbers and booleans into text. A
                // key that fails is skipped and the loop continues with the rest.
                while (iterators.hasNext()) {
                    try {
                        String k = iterators.next();
                        eventParams.put(k, jsonObject.getString(k));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adjustTrackEvent(key, eventParams);
            }
        }
    }

    /**
     * Receives the source "adjust", the click label and the logged-in user id. It is called only
     * once both the label and the user id are known.
     */
    public interface OnReceiveMarketingMessageListener extends Proguard {
        void onReceiveMarketingMessage(String source, String label, String userId);
    }

    /**
     * Storage key shared by the attribution callback, which writes the adid, and getAdjustId,
     * which reads it first and writes it back.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";

    /**
     * Callbacks for deep-link work. Each reports its result along with a CGError, and the share
     * callback reports only the error.
     */
    public interface AdjustDeepLinkDelegate{
        void OnRequestPayloadCallback(String payload, CGError error);
        void OnBuildShortLinkCallback(String shortLink, CGError error);
        void OnShareToMessengerCallback(CGError error);
    }

    /**
     * 设置adjust的delegate
     * @param delegate
     */
    public void setAdjustDeepLinkDelegate(AdjustDeepLinkDelegate delegate) {
        if (null != mPresenter) {
            mPresenter.setAdjustDeepLinkDelegate(delegate);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "setAdjustDeepLinkDelegate Presenter is null.")
                    .build());
        }
    }

    /**
     * 生成分享的短链
     * @param bean
     */
    public void buildShortDynamicLink(ShortDynamicLinkBean bean) {
        if (null != mPresenter) {
            mPresenter.buildShortDynamicLink(bean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "buildShortDynamicLink Presenter is null.")
                    .build());
        }
    }

    /**
     * 把Activity结果转给Presenter
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mPresenter) {
            mPresenter.onActivityResult(requestCode, resultCode, data);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "onActivityResult Presenter is null.")
                    .build());
        }
    }

    /**
     * 拉去延迟深度的payload
     */
    public void requestPayload() {
        if (null != mPresenter) {
            mPresenter.requestPayload();
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "requestPayload Presenter is null.")
                    .build());
        }
    }

    /**
     * 拉起分享
     * @param bean
     */
    public void shareToMessenger(ShortDynamicLinkBean bean) {
        if (null != mPresenter) {
            mPresenter.shareToMessenger(bean);
        } else {
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(FUNC_TAG + "shareToMessenger Presenter is null.")
                    .build());
        }
    }

    /**
     * 拉起app时调用deeplink
     * @param byteUri
     */
    public void appWillOpenUrl(Uri byteUri) {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(FUNC_TAG + "appWillOpenUrl deeplink is " + byteUri)
                .build());
        Adjust.appWillOpenUrl(byteUri, ContextConstantUtils.getActiveContext());
    }
}

/*
 * Integrates the AppLovin MAX mediation SDK into the advertising module through one lazily created
 * singleton. initialize reads a JSON configuration into instance fields, then asks
 * CGSAdGdprManager for UMP consent. On either consent outcome it calls initMaxSdk, which copies
 * those fields into the AppLovin settings and starts the SDK. The SDK's initialization callback
 * sets moduleInitialized and tells the delegate. Loading, showing and loaded checks are passed on
 * to the given AdFunction. The shared cgAdDelegate field is filled by setDelegate or, when still
 * null, fetched from CGAdvertising.
 */
package com.caltanix.sdk.advertising.max;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.bean.BiEventBean;
import com.caltanix.sdk.advertising.gdpr.CGSAdGdprManager;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.facebook.ads.AdSettings;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration fields below start as false or null and are only filled by initialize, so
 * initMaxSdk depends on initialize having run first.
 */
public class CGMaxHelper extends BaseAdvertisingHelper {
    private String terms_of_service = "https://www.publisher.example/terms-of-service/";
    private String privacy_policy = "https://www.publisher.example/privacy-policy/";
    private boolean enable_rum_report = false;
    private boolean enable_gdpr = false;
    private boolean mute_module = false;
    private boolean isSendDataToBi = false;
    private boolean isLDUEnable = false;
    protected String mAmazonAppId = null;
    protected String mAmazonIntSlotId = null;
    protected String mAmazonRVSlotId = null;

    private boolean isAPPLIES = false;
    public static final String ADJUST_EVENT = "max_sdk";
    public static final String CUSTOM_ADAPTER ="custom_adapter";
    public static final String DISABLE_AUTO_RETRY_AD_FORMATS="disable_auto_retry_ad_formats";
    private String disableAutoRetryAdFormats = null;
    private String AmazonAppId = null;

    private static final String LOG_TAG = CGMaxHelper.class.getSimpleName();
    /**
     * Joins the version string and the integer 0 with a dot, giving "7.0.50.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "7.0.50.0", Integer.valueOf(0));

    public static CGMaxHelper getInstance() {
        return CGMaxHelper.SingletonHolder.instance;
    }

    private CGMaxHelper() {
    }

    /**
     * Returns the label PackageManager reports for this application, converted with
     * String.valueOf; yields null for a null context or when the lookup throws, after logging the
     * failure.
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return null;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("getAppName fail!!!")
                    .build());
        }

        return null;
    }

    /**
     * The holder class is only loaded when getInstance first reads it, so the helper is created
     * lazily, and JVM class initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static CGMaxHelper instance = new CGMaxHelper();
    }

    public void ShowMaxDebuggerTool() {
        AppLovinSdk.getInstance(ContextConstantUtils.getApplication()).showMediationDebugger();
    }

    /**
     * Only called from the consent callbacks in initialize; every setting below is applied before
     * initializeSdk so it is in place when the SDK starts.
     */
    private void initMaxSdk() {
        Context context = ContextConstantUtils.getActiveContext();
        // Amazon adapter init, only if the optional adapter module is present
        try {
            // The adapter is reached by reflection, so this class compiles and runs without the
            // adapter module; if the lookup yields null or any call throws, the exception is
            // printed and SDK setup goes on without it.
            if (!TextUtils.isEmpty(mAmazonAppId)) {
                Object adapter = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.amazon.CGMaxAmazonAdapter",
                        "getInstance", null);
                if (adapter != null) {
                    ReflectionUtils.invokeInstanceMethod(adapter, "initedAdapter", new Class[]{String.class}, mAmazonAppId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This value comes from the global config params rather than the JSON passed to
        // initialize, and it is forwarded unchanged as an SDK extra parameter only when non-empty.
        String disableAdUnits = ContextConstantUtils.getConfigParams("disable_b2b_ad_unit_ids");
        if (!TextUtils.isEmpty(disableAdUnits)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eTag("ad-set-disable_b2b_ad_unit_ids")
                    .logs("max disable_b2b_ad_unit_ids:" + disableAdUnits)
                    .build());
            AppLovinSdk.getInstance(context).getSettings().setExtraParameter("disable_b2b_ad_unit_ids", disableAdUnits);
        }
        // Stays null when initialize saw no disable_auto_retry_ad_formats key, and is empty for an
        // empty array, so in both cases no extra parameter is set.
        if (!TextUtils.isEmpty(disableAutoRetryAdFormats)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eTag("ad-set-DISABLE_AUTO_RETRY_AD_FORMATS")
                    .logs("max DISABLE_AUTO_RETRY_AD_FORMATS:" + disableAutoRetryAdFormats)
                    .build());
            AppLovinSdk.getInstance(context).getSettings().setExtraParameter(DISABLE_AUTO_RETRY_AD_FORMATS, disableAutoRetryAdFormats);
        }
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        // Verbose logging follows is_rum_report_enable and muting follows is_mute_module; both
        // default to false when the keys were absent.
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(enable_rum_report);
        AppLovinSdk.getInstance(context).getSettings().setMuted(mute_module);
        // Facebook Limited Data Use option
        if (isLDUEnable) {
            AdSettings.setDataProcessingOptions(
                    new String[]{"LDU"}, 1, 1000);
        } else {
            AdSettings.setDataProcessingOptions(new String[]{

            });
        }
        // The listener resolves the delegate if none was set and notifies it before
        // moduleInitialized becomes true, then reports a success lifecycle log.
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                isAPPLIES = false;
                if (cgAdDelegate == null) {
                    cgAdDelegate = CGAdvertising.getInstance().getDelegate();
                }
                if (cgAdDelegate != null) {
                    cgAdDelegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
                }
                moduleInitialized = true;
                CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "onSdkInitialized", "ad-initialize-success", "max initialize success: gdpr is " + (isAPPLIES));
            }
        });
    }


    @Override
    protected CGAdDelegate getDelegate() {
        if (cgAdDelegate == null) {
            cgAdDelegate = CGAdvertising.getInstance().getDelegate();
        }

        return cgAdDelegate;
    }

    @Override
    public void initialize(JSONObject configuration) throws Exception {
        if (isModuleInitialized()) {
            if (cgAdDelegate != null) {
                cgAdDelegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("max already initialized")
                    .build());
            return;
        }

        CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "initialize", "ad-initialize",
                String.format("adPlatformType: Max,Max start initialize,Version:%s", CGAdvertising.SUB_MODULE_VERSION));
        // Without a current activity nothing is parsed and no consent or SDK init starts;
        // initialize has to be called again later.
        if (ContextConstantUtils.getCurrentActivity() == null) {
            return;
        }

        // Only the entry "amazon" in custom_adapter is acted on, and its ids are read from the
        // "amazon" object; each array element is cast to String, so a non-string entry throws out
        // of initialize.
        if (configuration.has(CUSTOM_ADAPTER)) {
            JSONArray custom_adapter_json = configuration.getJSONArray(CUSTOM_ADAPTER);
            for (int i = 0; i < custom_adapter_json.length(); i++) {
                String groupName = (String) custom_adapter_json.get(i);
                if (groupName.equals("amazon")) {
                    if (configuration.has("amazon")) {
                        JSONObject amazon_json = configuration.getJSONObject("amazon");
                        if (amazon_json.has("amazon_app_id") && amazon_json.has("amazon_rv_slot_id")
                                || amazon_json.has("amazon_int_slot_id")) {
                            mAmazonAppId = amazon_json.getString("amazon_app_id");
                            // A missing slot id becomes an empty string rather than null.
                            mAmazonIntSlotId = amazon_json.has("amazon_int_slot_id")?amazon_json.getString("amazon_int_slot_id") : "";
                            mAmazonRVSlotId = amazon_json.has("amazon_rv_slot_id")?amazon_json.getString("amazon_rv_slot_id") : "";

                        }
                    }
                }
            }
        }
        // Each flag keeps its previous value when its key is absent; getBoolean throws on a value
        // that is not boolean-like, ending initialize before consent is requested.
        if (configuration.has("is_rum_report_enable")) {
            enable_rum_report = configuration.getBoolean("is_rum_report_enable");
        }
        if (configuration.has("is_gdpr_enable")) {
            enable_gdpr = configuration.getBoolean("is_gdpr_enable");
        }
        if (configuration.has("is_mute_module")) {
            mute_module = configuration.getBoolean("is_mute_module");
        }
        if (configuration.has("is_send_revenue_to_bi")) {
            isSendDataToBi = configuration.getBoolean("is_send_revenue_to_bi");
        }
        if (configuration.has("is_ldu_enable")) {
            isLDUEnable = configuration.getBoolean("is_ldu_enable");
        }
        // Builds a comma-joined list of MAX format labels; for example ["interstitial","rewarded"]
        // gives the INTERSTITIAL label, a comma, then the REWARDED label. Entries other than these
        // two add no label.
        if (configuration.has(DISABLE_AUTO_RETRY_AD_FORMATS)) {
            JSONArray disable_auto_retry_ad_formats = configuration.getJSONArray(DISABLE_AUTO_RETRY_AD_FORMATS);
            disableAutoRetryAdFormats = "";
            for (int i = 0; i < disable_auto_retry_ad_formats.length(); i++) {
                String and = i > 0 ? "," : "";
                if ("interstitial".equals(disable_auto_retry_ad_formats.getString(i))) {
                    disableAutoRetryAdFormats += (and + MaxAdFormat.INTERSTITIAL.getLabel());
                }
                if ("rewarded".equals(disable_auto_retry_ad_formats.getString(i))) {
                    disableAutoRetryAdFormats += (and + MaxAdFormat.REWARDED.getLabel());
                }
            }
        }

        // Consent is requested with false here and with true in showConsentRevocation; both
        // success and failure lead to initMaxSdk, so a consent error never blocks SDK setup.
        if (!moduleInitialized) {
            CGSAdGdprManager.getInstance().loadUMPConsentInfo("max", false, new CGSAdGdprManager.UMPConsentCallback() {
                @Override
                public void fail(CGError errorMsg) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs(String.format("CGMaxHelper show gdpr fail:%s",  errorMsg.toJsonString()))
                            .build());
                    initMaxSdk();
                }

                @Override
                public void success() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("CGMaxHelper gdpr show success")
                            .build());
                    initMaxSdk();
                }
            });
        }
    }

    @Override
    public boolean isAdLoaded(AdFunction func, String uuid) {

        if (moduleInitialized) {
            return func.isAdLoaded(uuid);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("CGMaxHelper hasn't init!!!")
                    .build());
        }
        return false;
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isSendDataToBi() {
        return isSendDataToBi;
    }

    @Override
    public boolean isShouldShowConsentRevocation() {
        // True only when the GDPR manager returns exactly 1; any other value means no revocation
        // entry is offered.
        return CGSAdGdprManager.getInstance().IsShouldShowConsentRevocation() == 1;
    }

    @Override
    public void loadAd(AdFunction func, String uuid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("max-helper-start-load-ad")
                .logs("LoadTag, max helper start load ad")
                .build());
        func.loadAd(uuid);
    }

    @Override
    public void onUserLogin(String userID) {
        // The SDK user identifier is taken from the current user's uid in ContextConstantUtils
        // rather than from the userID argument.
        AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext()).setUserIdentifier(ContextConstantUtils.getCurrentUser().getUid());
    }

    @Override
    public void onUserLogout() {
        // Logout clears the identifier by setting an empty string.
        AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext()).setUserIdentifier("");
    }

    /**
     * Any exception while reading the bean or reporting is caught and logged, so revenue reporting
     * never throws to the caller.
     */
    public void sendDataToBi(BiEventBean bean) {
        try {
            String network_name = bean.getNetwork_name();
            if(!TextUtils.isEmpty(network_name))
            {
                // Spaces are removed only for the BI property, so "Some Network" is sent as
                // "SomeNetwork", while the log line shows the name unchanged.
                network_name = network_name.replace(" ","");
            }
            // Scales the revenue by one million for the log line only; for example 2500000 becomes
            // 2.5, while the BI map below receives the unscaled value.
            double revenue_num = (float) bean.getPublisher_revenue() / 1E06;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eTag("advert-earned")
                    .logs(String.format("Paid event of value %s AdUnit_format " +
                                    "%s ad_source %s, in currency %s of precision %s%n from ad " +
                                    "network %s.", revenue_num, bean.getAdUnit_format(), "max",
                            bean.getCurrency(),
                            bean.getNetwork_name(), bean.getNetwork_name()))
                    .build());
            // Property keys form the ad_revdata event payload, and network_name here is the
            // space-stripped value.
            HashMap<String, Object> property = new HashMap<>();
            property.put("AdUnit_format", bean.getAdUnit_format());
            property.put("publisher_revenue", bean.getPublisher_revenue());
            property.put("id", bean.getId());
            property.put("currency", bean.getCurrency());
            property.put("network_name", network_name);
            property.put("ad_source", bean.getAd_source());
            CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata, property);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("max sendDataToBi Error:" + e.getMessage())
                    .build());
        }
    }

    /**
     * Shared between the public setters, getDelegate, the SDK init listener and the consent
     * callbacks; it stays null until setDelegate or a lazy lookup fills it.
     */
    public CGAdDelegate cgAdDelegate;

    @Override
    public void setDelegate(CGAdDelegate delegate) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("ad-set-delegate")
                .logs("max setDelegate success")
                .build());

        cgAdDelegate = delegate;
        if (moduleInitialized) {
            delegate.onAdInited(CGAdvertising.CGAdvertisingType.MaxAd);
        }
    }

    @Override
    public void showAd(AdFunction func, String uuid) {
        // The user identifier is refreshed from the current user before every show, then the
        // request is passed to func.
        AppLovinSdk.getInstance(ContextConstantUtils.getActiveContext()).setUserIdentifier(ContextConstantUtils.getCurrentUser().getUid());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .eTag("max-helper-start-show-ad")
                .logs("max helper start show ad")
                .build());
        func.showAd(uuid);
    }

    @Override
    public void showConsentRevocation() {
        // Opens consent with true and routes the outcome to the delegate's dialog callbacks; when
        // no delegate is set the result is only logged.
        CGSAdGdprManager.getInstance().loadUMPConsentInfo("max", true, new CGSAdGdprManager.UMPConsentCallback() {
            @Override
            public void fail(CGError errorMsg) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .errorCode(errorMsg.getErrCode())
                        .logs(String.format("external：CGMaxHelper showConsentRevocation fail:%s", errorMsg.toJsonString()))
                        .build());
                if (cgAdDelegate != null)
                    cgAdDelegate.onShowDialogFail(errorMsg);
            }

            @Override
            public void success() {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .logs("external：CGMaxHelper showConsentRevocation success")
                        .build());
                if (cgAdDelegate != null)
                    cgAdDelegate.onShowDialogSuccessful();
            }
        });
    }

}

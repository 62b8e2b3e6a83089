/*
 * Runs the Google User Messaging Platform consent flow for ads: a consent-info request, then
 * loading a consent form, then showing it, each step started from the previous step's success
 * listener. An AtomicInteger marks a request as running so that overlapping calls to
 * loadUMPConsentInfo are dropped, and callbackSuccess and callbackFail clear it before notifying
 * the caller. Each step reports to RUM logging when enabled. Failures carry a GDPR error whose
 * extra holds either a reason or the platform's error code and message as JSON. The stored
 * IABTCF_gdprApplies value can also be read back from default shared preferences.
 */
package com.caltanix.sdk.advertising.gdpr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGSAdGdprManager{

    private static final String LOG_TAG = "LoadUMPConsent";
    private static final int POPUP_FREQUENCY = 2;
    private static CGSAdGdprManager instance;
    /**
     * Replaced on every request that reaches the UI thread, and read later by the form-load and
     * dismissal listeners to report the consent status.
     */
    private ConsentInformation mUMPInformation;
    /**
     * Set only after a form loads and the status check passes; presentForm shows whatever form was
     * stored last.
     */
    private ConsentForm consentForm;

    private List<String> testDeviceIdList;
    /**
     * Read inside the UI-thread task, so a change made with setDebug affects the next request that
     * runs, not one already started.
     */
    private boolean isDebug = false;
    private boolean isRumReportGdpr = true;
    /**
     * Always replaces the list with a new one, so a null array leaves an empty list. If reading an
     * element throws, the loop stops there and keeps the ids added before it.
     */
    public  void setTestDeviceIdList(JSONArray testDeviceIdList) {
        this.testDeviceIdList = new ArrayList<>();
        if (testDeviceIdList != null) {
            try {
                for (int i = 0; i < testDeviceIdList.length(); i++) {
                    this.testDeviceIdList.add(testDeviceIdList.getString(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * loadUMPConsentInfo reports its outcome through this callback. A call dropped as a repeat
     * gets neither method.
     */
    public interface UMPConsentCallback {
        void success();
        void fail(CGError cgError);
    }

    /**
     * The holder class is initialised on the first call, so the constructor, and its reads from
     * CGAdvertising, run only then and only once.
     */
    public static CGSAdGdprManager getInstance() {
        return CGSAdGdprManager.SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final CGSAdGdprManager instance = new CGSAdGdprManager();
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void setRumReportGdpr(boolean rumReportGdpr) {
        isRumReportGdpr = rumReportGdpr;
    }

    /**
     * Public, so other code can log under the same tag and method name. Nothing is sent while
     * isRumReportGdpr is false, and it starts as true.
     */
    public void sendToRum(String label, String content){
        if(isRumReportGdpr) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(CGLog.LogType.rum)
                    .methodName("load_gdpr")
                    .eTag(label)
                    .logs(content)
                    .build());
        }
    }

    /**
     * Takes its debug flag and test device ids from CGAdvertising at first use. Later changes
     * there are not seen unless the setters are called again.
     */
    private CGSAdGdprManager() {
        setDebug(CGAdvertising.isDebug());
        setTestDeviceIdList(CGAdvertising.getInstance().getGdprDeviceTestJSONArray());
    }
    
    /**
     * The in-progress marker is cleared before the callback runs, so a new request started from
     * inside fail is accepted rather than dropped.
     */
    private void callbackFail(UMPConsentCallback umpConsentCallback, CGError cgError) {
        integer.set(0);
        if (umpConsentCallback != null) {
            umpConsentCallback.fail(cgError);
        }
    }

    private  void  callbackSuccess(UMPConsentCallback umpConsentCallback){
        integer.set(0);
        if (umpConsentCallback != null) {
            umpConsentCallback.success();
        }
    }

    // Non-zero while a consent request is in progress
    private AtomicInteger integer = new AtomicInteger(0);
    private int count = 0;
    /**
     * Starts a consent request unless one is already running. isExternalChannel makes the form
     * show even when consent is not required, and adType only labels log entries. When the current
     * activity is null, the caller is told synchronously and the marker is cleared.
     */
    public void loadUMPConsentInfo(String adType,boolean isExternalChannel, UMPConsentCallback callback) {
        // A second call while a request is running returns here and never calls its own callback.
        if(integer.get() != 0){
            sendToRum("load_gdpr_consent_info_update_success","loadUMPConsentInfo repeated calls, adType:"+adType);
            return;
        }
        // Marks the request as running. Only callbackSuccess and callbackFail set it back to 0.
        integer.incrementAndGet();
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            // The consent request and every listener chained from it run on the activity's UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder()
                            .setTagForUnderAgeOfConsent(false);
                    if (isDebug) {
                        // In debug mode, the EEA debug geography and the test device ids are added
                        // so the form can be exercised outside the EEA.
                        builder.setConsentDebugSettings(addUMPTestParams(testDeviceIdList));
                    }
                    ConsentRequestParameters params = builder.build();
                    sendToRum("load_gdpr_start","start requestConsentInfoUpdate,adType:"+adType);
                    // The consent information object is fetched again for each request and stored
                    // for the later steps.
                    mUMPInformation = UserMessagingPlatform.getConsentInformation(activity);
                    mUMPInformation.requestConsentInfoUpdate(
                            activity,
                            params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess() {
                                    // The last two format arguments log the external-channel flag,
                                    // plus the word " external" when it is true.
                                    sendToRum("load_gdpr_consent_info_update_success",
                                            String.format("onConsentInfoUpdateSuccess adType: %s consentStatus: %s ConsentFormAvailable: %s isRequired: %s %s",
                                                    adType,
                                                    mUMPInformation.getConsentStatus(),
                                                    mUMPInformation.isConsentFormAvailable(),
                                                    isExternalChannel,(isExternalChannel ?" external":"")));
                                    // Only an available form moves on to loading. Otherwise the
                                    // request ends with a failure whose extra names the reason.
                                    if (mUMPInformation.isConsentFormAvailable()) {
                                        loadUMPForm(adType, isExternalChannel,callback);
                                    } else {
                                        sendToRum("load_gdpr_consent_info_update_fail",
                                                String.format("onConsentInfoUpdateSuccess consentStatus: %s, adType: %s, ConsentFormAvailable is false",mUMPInformation.getConsentStatus(),adType));
                                        // gdpr 处理失败原因：ConsentFormAvailable is false
                                        CGError cgerror = CGADGDPRError.AdShowGDPRError();
                                        cgerror.setExtra("ConsentFormAvailable is false");
                                        callbackFail(callback,cgerror);
                                    }
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                @Override
                                public void onConsentInfoUpdateFailure(FormError formError) {
                                    // The platform's error code and message are packed as JSON
                                    // into the error extra, so the caller can see them. A JSON
                                    // failure only leaves the object partly filled.
                                    JSONObject errorJson = new JSONObject();
                                    try {
                                        errorJson.put("admobErrorCode",formError.getErrorCode());
                                        errorJson.put("admobErrorMsg",formError.getMessage());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // gdpr 处理失败原因：onConsentInfoUpdateFailure
                                    CGError cgerror = CGADGDPRError.AdShowGDPRError();
                                    cgerror.setExtra(errorJson.toString());
                                    // The caller is notified, and the marker cleared, before the
                                    // failure is logged.
                                    callbackFail(callback,cgerror);
                                    sendToRum("load_gdpr_consent_info_update_failure",
                                            String.format("onConsentInfoUpdateFailure adType: %s, consentStatus: %s, isRequired: %s,%s FormError: %s",
                                                    adType,mUMPInformation.getConsentStatus(),isExternalChannel,(isExternalChannel ?" external":""),errorJson));
                                }
                            });
                }
            });
        } else {
            // With no current activity nothing is requested, and the failure is reported on the
            // calling thread.
            CGError cgerror = CGADGDPRError.AdShowGDPRError();
            cgerror.setExtra("activity is null");
            callbackFail(callback, cgerror);
        }

    }

    /**
     * Loads the form against the current activity, fetched again here, so it may differ from the
     * one used for the consent request.
     */
    private void loadUMPForm(String adType, boolean isExternalChannel, UMPConsentCallback callback) {
        UserMessagingPlatform.loadConsentForm(ContextConstantUtils.getCurrentActivity(),
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // This return ends the flow without calling either callback or clearing
                        // the in-progress marker.
                        if (mUMPInformation == null) {
                            sendToRum("load_gdpr_load_consent_form_fail", "mUMPInformation is null, adType:"+adType);
                            return;
                        }
                        sendToRum("load_gdpr_load_consent_form_success",
                                String.format("onConsentFormLoadSuccess consentStatus: %s adType: %s isRequired: %s，%s",
                                        mUMPInformation.getConsentStatus(),
                                        adType,
                                        isExternalChannel,
                                        (isExternalChannel ? " external" : "")));
                        // Decides whether the form is shown. For example, with status OBTAINED and
                        // isExternalChannel false, the caller gets a failure whose extra holds
                        // that status. With isExternalChannel true, the same status goes on to
                        // presentForm.
                        if (mUMPInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED && !isExternalChannel) {
                            CGError cgerror = CGADGDPRError.AdShowGDPRError();
                            cgerror.setExtra("GDPR does not need to display consentStatus："+mUMPInformation.getConsentStatus());
                            callbackFail(callback,cgerror);
                            sendToRum("load_gdpr_load_consent_form_fail",
                                    String.format("GDPR does not need to display consentStatus: adType: %s %s",adType,mUMPInformation.getConsentStatus()));
                            return;
                        }
                        // Stored in the field because presentForm reads the form from there rather
                        // than taking a parameter.
                        CGSAdGdprManager.this.consentForm = consentForm;
                        presentForm(adType,isExternalChannel,callback);
                    }
                },
                //Handle the error.
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        JSONObject errorJson = new JSONObject();
                        try {
                            errorJson.put("admobErrorCode",formError.getErrorCode());
                            errorJson.put("admobErrorMsg",formError.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // gdpr 处理失败原因：onConsentFormLoadFailure
                        CGError cgerror = CGADGDPRError.AdShowGDPRError();
                        cgerror.setExtra(errorJson.toString());
                        // Form-load errors use the same JSON extra shape as consent-info failures.
                        callbackFail(callback, cgerror);
                        sendToRum("load_gdpr_load_consent_form_failure",
                                String.format("onConsentFormLoadFailure consentStatus: %s adType: %s isRequired: %s FormError: %s",
                                        mUMPInformation.getConsentStatus(),
                                        adType,
                                        isExternalChannel,
                                        errorJson));
                    }
                });
    }

    /**
     * Shows the stored form on the current activity. The outcome depends only on whether dismissal
     * reports an error, not on which choice the user made.
     */
    private void presentForm(String adType,boolean isExternalChannel,  UMPConsentCallback callback){
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // Either a missing form or a missing activity ends the flow with one combined failure
        // reason.
        if(consentForm!=null && activity!=null) {
            consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    // A null FormError on dismissal is the only route to callbackSuccess.
                    if (formError == null) {
                        callbackSuccess(callback);
                        sendToRum("load_gdpr_consent_form_dismissed_success",
                                String.format("onConsentFormDismissedSuccess consentStatus: %s adType: %s isRequired: %s,%s",
                                        mUMPInformation.getConsentStatus(),
                                        adType,
                                        isExternalChannel,
                                        (isExternalChannel ? " external" : "")));
                    } else {
                        JSONObject errorJson = new JSONObject();
                        try {
                            errorJson.put("admobErrorCode",formError.getErrorCode());
                            errorJson.put("admobErrorMsg",formError.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // gdpr 处理失败原因：onConsentFormDismissedFailure
                        CGError cgerror = CGADGDPRError.AdShowGDPRError();
                        cgerror.setExtra(errorJson.toString());
                        // Dismissal errors reach the caller as a failure with the platform error
                        // code and message in the extra.
                        callbackFail(callback, cgerror);
                        sendToRum("load_gdpr_consent_form_dismissed_failure",
                                String.format("onConsentFormDismissedFailure consentStatus: %s adType: %s isRequired: %s，%s FormError: %s",
                                        mUMPInformation.getConsentStatus(),
                                        adType,
                                        isExternalChannel,
                                        (isExternalChannel ? " external" : ""),
                                        errorJson));
                    }
                }
            });
        } else {
            CGError cgerror = CGADGDPRError.AdShowGDPRError();
            cgerror.setExtra("activity or consentForm is null");
            callbackFail(callback, cgerror);
        }

    }

    /**
     * Forces the EEA debug geography and registers each hashed test device id. A null or empty
     * list registers none, so only the geography override applies.
     */
    private ConsentDebugSettings addUMPTestParams(List<String> testDeviceIdList) {
        ConsentDebugSettings.Builder debugSettingBuilder = new ConsentDebugSettings.Builder(ContextConstantUtils.getCurrentActivity());
        debugSettingBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
        if (testDeviceIdList != null && !testDeviceIdList.isEmpty()) {
            for (int i = 0; i < testDeviceIdList.size(); i++) {
                debugSettingBuilder.addTestDeviceHashedId(testDeviceIdList.get(i));
            }
        }
        return debugSettingBuilder.build();

    }

    /**
     * Returns the stored IABTCF_gdprApplies value. Under the IAB TCF convention, 1 means GDPR
     * applies; 0 is returned when the key has never been written.
     */
    public int IsShouldShowConsentRevocation() {
        return getTcString("IABTCF_gdprApplies");
    }

    /**
     * Despite its name, this reads an int, defaulting to 0, from the default shared preferences of
     * the active context. A key stored under another type would make getInt throw.
     */
    private int getTcString(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ContextConstantUtils.getActiveContext());
        return preferences.getInt(key, 0);
    }

}

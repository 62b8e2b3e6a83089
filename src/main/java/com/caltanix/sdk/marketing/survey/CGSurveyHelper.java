/*
 * Opens a survey screen for a collector hash and hands the result back to one shared listener. The
 * singleton must be initialized first; `startSurveyActivity` then checks for a busy run, stores
 * the hash and launches `SimpleFragmentActivity` through `gotoSMActivity`, which marks the run
 * busy and records its start time. When the survey ends, that activity calls `setSurveyCallback`.
 * It routes to a success call or to a `CGError` mapped from the `SMError` code, clears the busy
 * flag and logs how long the run took.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSurveyHelper extends BaseMarketingHelper {
    public static final String LOG_TAG = "CGSurveyHelper";
    /**
     * Joins the two parts with a dot, giving "7.0.46.0.0", which `initialize` logs.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.46.0", 0);

    /**
     * Numeric `SMError` codes that `notifySurveryError` maps one-to-one onto `CGError` constants.
     */
    private static final int ERROR_CODE_TOKEN = 1;
    private static final int ERROR_CODE_BAD_CONNECTION = 2;
    private static final int ERROR_CODE_RESPONSE_PARSE_FAILED = 3;
    private static final int ERROR_CODE_COLLECTOR_CLOSED = 4;
    private static final int ERROR_CODE_RETRIEVING_RESPONSE = 5;
    private static final int ERROR_CODE_SURVEY_DELETED = 6;
    private static final int ERROR_CODE_RESPONSE_LIMIT_HIT = 7;
    private static final int ERROR_CODE_RESPONDENT_EXITED_SURVEY = 8;
    private static final int ERROR_CODE_NONEXISTENT_LINK = 9;
    private static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 10;

    private boolean moduleInitialized;

    /**
     * True from launch until `setSurveyCallback` runs; while it is set, `startSurveyActivity`
     * drops new requests without any callback.
     */
    private boolean isExcuting;
    /**
     * Launch time in milliseconds, subtracted from the finish time to log the survey duration.
     */
    private long start_time;
    /**
     * Hash of the current or last run; it is sent in the success callback and put in the "hash"
     * key of error extras.
     */
    private String mSurveyHash;
    /**
     * Static, so every caller shares a single listener; it may be null, and then results are only
     * logged.
     */
    private static OnSurveyFinishedListener surveyFinishedListener = null;

    final public static CGSurveyHelper instance = new CGSurveyHelper();

    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);

    public static CGSurveyHelper getInstance() {
        return instance;
    }

    private CGSurveyHelper() {
        moduleInitialized = false;
    }
    /**
     * Replaces any earlier listener, and passing null turns callbacks off.
     */
    public void registerSurveyFinishedListener(OnSurveyFinishedListener surveyFinishedListener) {
        CGSurveyHelper.surveyFinishedListener = surveyFinishedListener;
    }

    public OnSurveyFinishedListener getSurveyFinishedListener() { return surveyFinishedListener; }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void initialize(JSONObject optionStr) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("caltanix survey init!").build());
        moduleInitialized = true;
    }


    @Override
    public void traceRum(CGNormalReportLog reportLog) {
        if (null != reportLog) {
            LogUtil.terminal(reportLog);
        }
    }

    /**
     * The listener gets the `hash` argument, while the log line reads `mSurveyHash`;
     * `setSurveyCallback` passes the same value for both.
     */
    private void notifySurveySuccessful(OnSurveyFinishedListener listener, String hash) {
        if (listener != null) {
            listener.OnSurveySubmitSuccess(hash);
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("submit successful:" + mSurveyHash).build());
    }

    /**
     * Codes that match no case, such as a user cancel, produce neither a listener call nor a log
     * line.
     */
    private void notifySurveryError(OnSurveyFinishedListener listener, SMError error) {
        switch (error.getErrorCode()) {
            case ERROR_CODE_BAD_CONNECTION:
                dispatchError(listener, CGError.SurveyMonkeyBadConnection, error);
                break;
            case ERROR_CODE_COLLECTOR_CLOSED:
                dispatchError(listener, CGError.SurveyMonkeyCollectorClosed, error);
                break;
            case ERROR_CODE_INTERNAL_SERVER_ERROR:
                dispatchError(listener, CGError.SurveyMonkeyInternalServerError, error);
                break;
            case ERROR_CODE_NONEXISTENT_LINK:
                dispatchError(listener, CGError.SurveyMonkeyNonExistentLink, error);
                break;
            case ERROR_CODE_RESPONDENT_EXITED_SURVEY:
                dispatchError(listener, CGError.SurveyMonkeyRespondentExitedSurvey, error);
                break;
            case ERROR_CODE_RESPONSE_LIMIT_HIT:
                dispatchError(listener, CGError.SurveyMonkeyResponseLimitHit, error);
                break;
            case ERROR_CODE_RESPONSE_PARSE_FAILED:
                dispatchError(listener, CGError.SurveyMonkeyResponseParseFailed, error);
                break;
            case ERROR_CODE_RETRIEVING_RESPONSE:
                dispatchError(listener, CGError.SurveyMonkeyRetrievingResponse, error);
                break;
            case ERROR_CODE_SURVEY_DELETED:
                dispatchError(listener, CGError.SurveyMonkeySurveyDeleted, error);
                break;
            case ERROR_CODE_TOKEN:
                dispatchError(listener, CGError.SurveyMonkeyToken, error);
                break;
        }
    }

    /**
     * Builds extras such as {"domain":…, "description":…, "hash":…}; with a null `SMError` only
     * "hash" is set. A `JSONException` skips the remaining keys but keeps the ones already added.
     * The extra is stored on the referenced `CGError` object, so a later error of the same kind
     * overwrites it.
     */
    private void dispatchError(OnSurveyFinishedListener listener, CGError error, SMError ex) {
        JSONObject extraObj = new JSONObject();
        try{
            if(ex != null){
                extraObj.put("domain",ex.getDomain());
                extraObj.put("description",ex.getDescription());
            }
            extraObj.put("hash",mSurveyHash);
        }catch (JSONException e){
            e.printStackTrace();
        }

        error.setExtra(extraObj.toString());
        if (listener != null) {
            listener.OnSurveySubmitFail(error);
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("error code:" +error.getErrCode()+",error body："+error.toJsonString()).build());
    }

    /**
     * Called by the survey activity: a null error means the survey was submitted. The busy flag is
     * cleared in both branches so that another survey can start. For example, a start time of 1000
     * and a finish time of 4500 log a duration of 3500.
     */
    public void setSurveyCallback(SMError error) {
        OnSurveyFinishedListener listener = getSurveyFinishedListener();
        if (error == null) {
            notifySurveySuccessful(listener,mSurveyHash);
        } else {
            notifySurveryError(listener, error);
        }
        isExcuting = false;
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("onActivityResult").eTag("survey-load-finished").logs(String.format("current hash: %s, state: %s, duration time: %d",mSurveyHash,error == null ? "successful":"failed",System.currentTimeMillis()-start_time)).build());
    }

    /**
     * Only the first element of `params` is used, and any others are ignored. A null or empty hash
     * fails at once with `SurveyMonkeyUnknown` and leaves the busy flag unchanged.
     */
    public void startSurveyActivity(Activity activity,String hash,final JSONObject... params){
        if(!moduleInitialized){
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("[caltanix error]: survey module isn`t inited").build());
            return;
        }
        if(!isExcuting){
            if(TextUtils.isEmpty(hash)){
                OnSurveyFinishedListener listener = this.getSurveyFinishedListener();
                if (listener != null) {
                    listener.OnSurveySubmitFail(CGError.SurveyMonkeyUnknown);
                }
                return;
            }
            this.mSurveyHash = hash;
            gotoSMActivity(activity,params.length > 0 ? params[0] : null);
        }
    }

    /**
     * The busy flag and start time are set after the launch call, and `setSurveyCallback` reads
     * both later.
     */
    private void gotoSMActivity(Activity activity,JSONObject customVariablesObj){
        SimpleFragmentActivity.startActivity(activity,mSurveyHash,customVariablesObj);
        isExcuting = true;
        start_time=System.currentTimeMillis();
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("invoke survey hash:" + mSurveyHash+",pass param:"+ (customVariablesObj != null ? customVariablesObj.toString():null)).build());
    }


    /**
     * Exactly one of the two methods is called per finished run; the failure `CGError` carries
     * JSON extras built by `dispatchError`.
     */
    public interface OnSurveyFinishedListener extends Proguard {
        void OnSurveySubmitSuccess(String surveyHash);
        void OnSurveySubmitFail(CGError info);
    }
}

/*
 * Bridges a Unity caller to CGSurveyHelper: it opens surveys and reports their submit outcomes
 * back to Unity. setDelegate stores the Unity callback in a static field and registers a
 * SurveyDelegate. That delegate turns each outcome into a JSON string naming the Unity handler and
 * sends it through CGWrapperUtils.UnitSendMessage. Until setDelegate has run with a non-null
 * callback, outcomes are only logged as errors.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.survey.CGSurveyHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSurveyWrapper {
    private static String LOG_TAG = "CGSurveyWrapper";
    /**
     * Static and shared by every SurveyDelegate, so the callback from the most recent setDelegate
     * call receives all results.
     */
    private static CGSDKUnityCallBack callBack;


    public static void setDelegate(CGSDKUnityCallBack unityCallBack){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        // A new SurveyDelegate is created and registered on every call, including calls made with
        // a null callback.
        CGSurveyHelper.getInstance().registerSurveyFinishedListener(new SurveyDelegate());
    }

    public static void showSurvey(String surveyToken, String paramJson){
        JSONObject param = null;
        try {
            // A null or empty paramJson leaves param null, so the survey starts with no extra
            // parameters.
            if(!TextUtils.isEmpty(paramJson)){
                param = new JSONObject(paramJson);
            }

        } catch (JSONException e){
            // Malformed JSON is only printed. param stays null and the survey is still started
            // below.
            e.printStackTrace();
        }
        CGSurveyHelper.getInstance().startSurveyActivity(ContextConstantUtils.getCurrentActivity(), surveyToken, param);
    }

    static class SurveyDelegate implements CGSurveyHelper.OnSurveyFinishedListener {

        @Override
        public void OnSurveySubmitSuccess(String surveyToken) {
            if(callBack != null){
                JsonObject obj = new JsonObject();
                // For token "abc" the message sent is
                // {"callback_function_name":"OnSurveySubmitSuccess","message":"abc"}.
                obj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSurveySubmitSuccess");
                obj.addProperty(CGWrapperUtils.MESSAGE, surveyToken);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , String.format("OnSurveySubmitSuccess success :%s", obj.toString()));
                CGWrapperUtils.UnitSendMessage(callBack, obj.toString());
            }else {
                LogUtil.terminal(LogUtil.LogType.e, null , LOG_TAG , "OnSurveySubmitSuccess success ,but callback is null");
            }
        }

        @Override
        public void OnSurveySubmitFail(CGError error) {
            if(callBack != null){
                JsonObject obj = new JsonObject();
                obj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSurveySubmitFail");
                // The error is stored as its own JSON text in a string property, so Unity receives
                // it escaped inside the outer object rather than as a nested object.
                obj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , String.format("OnSurveySubmitFail success :%s", obj.toString()));
                CGWrapperUtils.UnitSendMessage(callBack, obj.toString());
            }else {
                LogUtil.terminal(LogUtil.LogType.e, null , LOG_TAG , "OnSurveySubmitFail success ,but callback is null");
            }
        }

    }
}

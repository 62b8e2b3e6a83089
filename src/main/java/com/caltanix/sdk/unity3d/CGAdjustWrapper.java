/*
 * Static bridge between the Unity layer and CGAdjustHelper. setDelegate stores a Unity callback
 * and registers listeners for marketing messages and deep-link results. Each listener builds a
 * JSON object whose CALLBACK_FUNCTION_NAME names the Unity handler and passes its string to
 * UnitSendMessage. The remaining methods forward calls, first parsing string arguments into a map
 * or a ShortDynamicLinkBean where needed. Listeners read the static field only when a message
 * arrives, so a later setDelegate redirects listeners registered earlier.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.marketing.adjust.CGAdjustHelper;
import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CGAdjustWrapper {
    private static final String LOG_TAG = CGAdjustWrapper.class.getSimpleName();

    /**
     * Null until setDelegate runs. The listeners read it at delivery time rather than capturing
     * it.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        // Logs only whether the callback is null, never the object itself.
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, String.format(Locale.getDefault(),"unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        internlUnityCallback = unityCallBack;

        // Registered again on every setDelegate call.
        CGAdjustHelper.registerMarketingListener(new CGAdjustHelper.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String channel, String label, String fpid) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnReceiveMarketingMessage");
                jsonObject.addProperty("channel", channel);
                jsonObject.addProperty("label", label);
                jsonObject.addProperty(CGWrapperUtils.FPID,fpid);

                UnitSendMessage(internlUnityCallback,jsonObject.toString());
            }
        });

        CGAdjustHelper.getInstance().setAdjustDeepLinkDelegate(new CGAdjustHelper.AdjustDeepLinkDelegate() {
            @Override
            public void OnBuildShortLinkCallback(String shortLink, CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnBuildShortLinkCallback");
                // A null or empty link is omitted, so on failure Unity receives only the function
                // name and the error.
                if(!TextUtils.isEmpty(shortLink)){
                    jsonObject.addProperty("shortLink",shortLink);
                }
                if(error != null){
                    // The error is serialised to a JSON string and stored as a string property, so
                    // Unity gets it as nested, escaped JSON.
                    jsonObject.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback,jsonObject.toString());
            }

            @Override
            public void OnRequestPayloadCallback(String payload, CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnRequestPayloadCallback");
                if(!TextUtils.isEmpty(payload)){
                    jsonObject.addProperty("payload",payload);
                }
                if(error != null){
                    jsonObject.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback,jsonObject.toString());
            }

            @Override
            public void OnShareToMessengerCallback(CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME,"OnShareToMessengerCallback");
                if(error != null){
                    jsonObject.addProperty(CGWrapperUtils.ERROR,error.toJsonString());
                }
                UnitSendMessage(internlUnityCallback,jsonObject.toString());
            }
        });
    }

    /**
     * With a null callback the message is logged and then dropped. Delivery runs on the calling
     * thread, whose name is logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String result) {
        LogUtil.terminal(LogUtil.LogType.d, null,LOG_TAG, String.format(Locale.getDefault(),"unity UnitSendMessage:%s ,currentThread:%s", result,Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(result);
        }
    }

    public static void adjustTrackEvent(String eventToken) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"adjust wrapper trace event token = " + eventToken);
        CGAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }

    public static void adjustTrackEvent(String eventToken, String parameters) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,"adjust wrapper trace event token = " + eventToken);

        // A null or empty parameter string falls back to the one-argument overload.
        if (TextUtils.isEmpty(parameters))
            adjustTrackEvent(eventToken);
        else {
            try {
                // For example, {"level":5,"vip":true} becomes the map level→"5", vip→"true",
                // because getString converts each value to text.
                JSONObject object = new JSONObject(parameters);
                Iterator<String> iterator = object.keys();
                HashMap<String, String> map = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = object.getString(key);
                    map.put(key, value);
                }
                CGAdjustHelper.getInstance().adjustTrackEvent(eventToken, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Plain pass-through getters to the helper's attribution data.
     */
    public static String getCampaign() {
        return CGAdjustHelper.getInstance().getCampaign();
    }

    public static String getAdjustAttribution() {
        return CGAdjustHelper.getInstance().getAdjustAttribution();
    }

    public static boolean isHighQualityUserFromAds() {
        return CGAdjustHelper.getInstance().isHighQualityUserFromAds();
    }

    public static String getAdjustId() {
        return  CGAdjustHelper.getInstance().getAdjustId();
    }

    public static void buildShortDynamicLink(String params) {
        // Gson maps the JSON onto ShortDynamicLinkBean by field name, so any key that does not
        // match a bean field is ignored.
        CGAdjustHelper.getInstance().buildShortDynamicLink(new Gson().fromJson(params, ShortDynamicLinkBean.class));
    }

    public static void shareToMessenger(String params) {
        CGAdjustHelper.getInstance().shareToMessenger(new Gson().fromJson(params, ShortDynamicLinkBean.class));
    }

    public static void requestPayload() {
        CGAdjustHelper.getInstance().requestPayload();
    }

}

/*
 * Unity-facing entry points for BI reporting through CGBi. traceEvent parses a JSON string and
 * passes it on under the given name. traceAdRevenueDate checks an ad revenue JSON for six required
 * keys, converts them to typed values and reports them as the ad_revdata single event.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CGBiWrapper {

    public static void traceEvent(String eventName,String json){
        // Invalid JSON means the event is dropped with no log.
        try {
            JSONObject jsonObject = new JSONObject(json);
            CGBi.getInstance().traceEvent(eventName, jsonObject);
        } catch (JSONException e){
        }
    }

    public static void startGameServer(){
        CGBi.startGameServer();
    }

    public static void traceAdRevenueDate(String adDataJsonStr){
        // A null or empty string is logged as an error and nothing is reported.
        if(TextUtils.isEmpty(adDataJsonStr)){
            LogUtil.terminal(LogUtil.LogType.e,null,"CGBiWrapper","param is null string:");
            return;
        }
        JsonElement jsonElement = JsonParser.parseString(adDataJsonStr);
        // Valid JSON that is not an object, such as [1,2], is rejected here as well.
        if(jsonElement.isJsonNull()||!jsonElement.isJsonObject()){
            LogUtil.terminal(LogUtil.LogType.e,null,"CGBiWrapper","param is not json string:"+adDataJsonStr);
            return ;
        }
        JsonObject object = jsonElement.getAsJsonObject();
        // Each of the six keys must be present and non-null. The first missing key is logged and
        // the method returns, so no partial report is ever sent.
        for (String key : new String[]{"AdUnit_format","publisher_revenue","id","currency","network_name","ad_source"}) {
            if (!object.has(key) || object.get(key).isJsonNull()) {
                LogUtil.terminal(LogUtil.LogType.e,null,"CGBiWrapper","param lacks key:"+key+" in:"+adDataJsonStr);
                return;
            }
        }
        HashMap<String,Object> eventParam = new HashMap<>();
        eventParam.put("AdUnit_format", object.get("AdUnit_format").getAsString());
        // Revenue becomes a double, so both 0.0012 and "0.0012" yield 0.0012.
        eventParam.put("publisher_revenue", object.get("publisher_revenue").getAsDouble());
        eventParam.put("id", object.get("id").getAsString());
        eventParam.put("currency", object.get("currency").getAsString());
        eventParam.put("network_name", object.get("network_name").getAsString());
        eventParam.put("ad_source", object.get("ad_source").getAsString());
        CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata, eventParam);
    }
}

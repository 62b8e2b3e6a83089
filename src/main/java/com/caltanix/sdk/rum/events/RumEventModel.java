/*
 * Builds org.json payloads for RUM reporting. Each of the two init methods writes the same device,
 * SDK, user and path fields and differs only in the source of appid. Each build method then adds
 * product or error details and a "created" millisecond timestamp, either to the object it receives
 * or to a new one. A JSONException is printed, and the object is returned with whatever keys were
 * already written.
 */
package com.caltanix.sdk.rum.events;

import android.app.Activity;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RumEventModel {

    /**
     * appid comes from CGRum. A missing user is sent as an empty string rather than omitted,
     * unlike in RumBaseEvent.
     */
    public JSONObject initNormalModel(String path) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String uid = userInfo == null ? "" : userInfo.getUid();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdk_version", ContextConstantUtils.getSdkVersion());
            // game_version holds the numeric version code, looked up through the current activity.
            jsonObject.put("game_version", DeviceUtils.getGameVersionCode(activity));
            jsonObject.put("os", DeviceUtils.getOsName());
            jsonObject.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            jsonObject.put("appid", CGRum.getInstance().getAppId());
            jsonObject.put("user", uid);
            jsonObject.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            jsonObject.put("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            // The gateway is the fixed value "googleiap" in both init methods.
            jsonObject.put("gateway", "googleiap");
            jsonObject.put("time_zone", DeviceUtils.getCurrentTimeZone());
            // With org.json, putting a null value removes the key, so a null carrier or path is
            // simply absent.
            jsonObject.put("carrier", CGSPrivacyDataManager.getInstance().getCarrier());
            jsonObject.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Same fields as initNormalModel, except that appid is whatever the caller passes.
     */
    public JSONObject initPaymentModel(String path, String appId) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String uid = userInfo == null ? "" : userInfo.getUid();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdk_version", ContextConstantUtils.getSdkVersion());
            jsonObject.put("game_version", DeviceUtils.getGameVersionCode(activity));
            jsonObject.put("os", DeviceUtils.getOsName());
            jsonObject.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            jsonObject.put("appid", appId);
            jsonObject.put("user", uid);
            jsonObject.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            jsonObject.put("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            jsonObject.put("gateway", "googleiap");
            jsonObject.put("time_zone", DeviceUtils.getCurrentTimeZone());
            jsonObject.put("carrier", CGSPrivacyDataManager.getInstance().getCarrier());
            jsonObject.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Changes and returns the object it receives, or a new object when given null. A null
     * productId or thro is skipped. Each call overwrites "created" with the current time.
     */
    public JSONObject buildPaymentActions(JSONObject jsonObject, String productId, String thro) {
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            if (productId != null) {
                jsonObject.put("product_id", productId);
            }
            if (thro != null) {
                jsonObject.put("through_cargo", thro);
            }
            jsonObject.put("created", System.currentTimeMillis());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public JSONObject buildPaymentErrors(JSONObject jsonObject, int error_code, String error_msg) {
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            // A null message removes error_msg. error_code is written even when it is 0.
            jsonObject.put("error_msg", error_msg);
            jsonObject.put("error_code", error_code);
            jsonObject.put("created", System.currentTimeMillis());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }



}

/*
 * Builds one telemetry event as two Gson objects: attributes, which holds identity, app and timing
 * fields, and properties, which holds device and build details. The constructor fills both once,
 * from the active context, the current user and the privacy-data manager. Subclasses can then set
 * the protected mType and add keys before trace logs the payload and hands the event to CGRum.
 * toString nests properties inside attributes. Without an active context, both objects stay empty.
 */
package com.caltanix.sdk.rum.events;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

public class RumBaseEvent {

    private static final String LOG_TAG = "RumBaseEvent";
    /**
     * One logger is shared by every event instance.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("rum", LOG_TAG);

    /**
     * The type passed to traceEvent. It stays RUM_NORMAL unless a subclass assigns another value.
     */
    protected CGRumImpl.RumType mType = CGRumImpl.RumType.RUM_NORMAL;

    protected JsonObject attributes;
    protected JsonObject properties;
    public String eventName;

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;
        Context context = ContextConstantUtils.getActiveContext();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // A missing user gives a null uid, so user_id is left out of attributes further down.
        String uid = userInfo == null ? null : userInfo.getUid();
        String app_version = DeviceUtils.getGameVersionName(context);
        int game_version_code = DeviceUtils.getGameVersionCode(context);

        // Both objects are created before the context check, so getters, trace and toString get
        // empty objects rather than null when there is no context.
        attributes = new JsonObject();
        properties = new JsonObject();

        if (context == null) {
            return;
        }

        // An exception here is printed and swallowed. The keys added before the failing call stay,
        // and the later ones are missing.
        try {
            //JsonObject attributes
            CGRum rum = CGRum.getInstance();
            attributes.addProperty("app_id", rum.getAppId());
            attributes.addProperty("data_version", rum.getAppVersion());
            attributes.addProperty("event", eventName);
            // The same Android ID value also goes into properties as android_id.
            attributes.addProperty("rum_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            // 以SystemUtil的时间为准，无效时回退到系统时间
            long liveTime = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("rum ts :" + liveTime).build());
            // A non-positive app live time is replaced by wall-clock time. For example, 0 becomes
            // System.currentTimeMillis().
            if (liveTime <= 0) {
                liveTime = System.currentTimeMillis();
            }
            // ts is stored as a decimal string, not a number. For example, 12345 becomes "12345".
            String ts = liveTime + "";
            attributes.addProperty("ts", ts);
            // session_id is added only when the session ID is non-empty.
            if (!TextUtils.isEmpty(CGSDKBiSession.getSessionId())) {
                attributes.addProperty("session_id", CGSDKBiSession.getSessionId());
            }
            if (!TextUtils.isEmpty(uid)) {
                attributes.addProperty("user_id", uid);
            }
            //JsonObject properties
            properties.addProperty("app_version", app_version);
            // app_build_code is an int, while app_version is stored as a string.
            properties.addProperty("app_build_code", game_version_code);
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            properties.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            // The base event always writes "success". A later addProperty on the same key replaces
            // it.
            properties.addProperty("http_status", "success");
            String carrier = CGSPrivacyDataManager.getInstance().getCarrier();
            if (!TextUtils.isEmpty(carrier)) {
                properties.addProperty("carrier", carrier);
            }

            String sha_1 = DeviceUtils.getSHA1Signature(context);
            properties.addProperty("sha-1", sha_1);

            // The Play Store app version is read only when IS_CHINA is false, and it is written
            // only if it is non-empty.
            if (!ContextConstantUtils.IS_CHINA)  {
                String gpsVersion = SystemUtil.getAppVersion("com.android.vending");
                if (!TextUtils.isEmpty(gpsVersion)) {
                    properties.addProperty("android_gps_version", gpsVersion);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void trace() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM Trace event: " + eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString()).build());
        CGRum.getInstance().traceEvent(this, mType);
    }

    public JsonObject getAttributes() {
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        try {
            // This changes attributes itself, so after a call getAttributes and trace also show a
            // "properties" key. Repeat calls replace that same key.
            attributes.add("properties", properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned only when nesting or serializing throws.
        return "";
    }
}

/*
 * Static helpers that build bi payloads. They produce a property set taken from a new-user KPI
 * event plus the session id, a base record of device, ad id, language and install data for
 * self-attribution, and an attribution record with data version, session, app, time, event and
 * stored user id. Each builder catches its own exceptions, so a failure partway through returns
 * only the fields added before it. Two regex checks limit self-attribution names to event_1
 * through event_30 and param_1 through param_10, and getAvailableParams uses the param check to
 * filter a JSON object.
 */
package com.caltanix.sdk.bi.data;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CGBiDataMsg implements Proguard {

    public final static String CG_BI_DATA_TAG = "bi_data";

    /**
     * Takes the properties of a freshly built BiKpiNewUserEvent, adds session_id only when a
     * session id exists, and drops data_from if it is present. If building the event throws, the
     * empty object created first is returned.
     */
    public static JsonObject getBiProperties() {
        JsonObject properties = new JsonObject();

        try {
            properties = new BiKpiNewUserEvent().getProperties();

            //1. sessionid
            String sessionId = CGSDKBiSession.getSessionId();
            if (!TextUtils.isEmpty(sessionId)) {
                properties.addProperty("session_id", sessionId);
            }
            if (properties.has("data_from")) properties.remove("data_from");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * Every value is read fresh on each call. One try covers the whole sequence, so a throwing
     * source leaves out all the fields after it, while the ones already added are kept.
     */
    public static JsonObject getSelfAttributionBaseData() {
        JsonObject baseData = new JsonObject();
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            String sessionId = CGSDKBiSession.getSessionId();
            if (!TextUtils.isEmpty(sessionId)) {
                baseData.addProperty("session_id", sessionId);
            }

            String version = DeviceUtils.getGameVersionName(activity) + "."
                    + DeviceUtils.getGameVersionCode(activity);
            baseData.addProperty("app_version", version);

            baseData.addProperty("os", DeviceUtils.getOsName());

            baseData.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());

            baseData.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());

            baseData.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());

            // China builds send only the stored oaid tag. Other builds send the Google ad id and
            // the stored huawei oaid, each only when it is non-empty.
            if (ContextConstantUtils.IS_CHINA) {
                String oaidTag = LocalStorageUtils.retrieve(activity, "dd_oaid_tag", null);
                if (!TextUtils.isEmpty(oaidTag)) {
                    baseData.addProperty("oaid", oaidTag);
                }
            } else {
                String gaid = CGSPrivacyDataManager.getInstance().getGoogleAdId();
                if (!TextUtils.isEmpty(gaid)) {
                    baseData.addProperty("gaid", gaid);
                }
                String huaweiId = LocalStorageUtils.retrieve(activity, "huawei_oaid", null);
                if (!TextUtils.isEmpty(huaweiId)) {
                    baseData.addProperty("oaid", huaweiId);
                }
            }

            String currentLanguageCode = LanguageResourceUtils.getGameLanguageCode();
            // Uses the system language code when the game reports no language.
            if (!TextUtils.isEmpty(currentLanguageCode)) {
                baseData.addProperty("lang", currentLanguageCode);
            } else {
                //游戏语言为空,默认取系统语言
                baseData.addProperty("lang", SystemUtil.getLanguageCode());
            }

            String appInstallSource = CGBi.getInstance().getInstallSource();
            // When the installer source is empty, it falls back to the install_source_network
            // value saved locally. If that is empty too, install_source is left out.
            if (!TextUtils.isEmpty(appInstallSource)) {
                baseData.addProperty("install_source", appInstallSource);
            } else {
                //取不到安装来源时,使用本地保存的 install_source_network
                String sourceUrl = LocalStorageUtils.retrieve(ContextConstantUtils
                        .getCurrentActivity(), "install_source_network", null);
                if (!TextUtils.isEmpty(sourceUrl)) {
                    baseData.addProperty("install_source", sourceUrl);
                }
            }

            baseData.addProperty("install_ts", SystemUtil
                    .getFirstInstallTime(ContextConstantUtils.getCurrentActivity()));
            baseData.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            baseData.addProperty("ua", SystemUtil.getWebAgent());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return baseData;
    }

    public static JSONObject getBiAttributionData(final String eventName, final long ts) {
        JSONObject biData = new JSONObject();
        try {
            //1. 数据版本控制
            String dataVersion = CGBi.getDataVersion();
            // An empty or null data version is sent as "2.0".
            biData.put("data_version", TextUtils.isEmpty(dataVersion) ? "2.0" : dataVersion);

            //2. sessionid
            String sessionId = CGSDKBiSession.getSessionId();
            // With no session the value is null, and org.json's put then removes the key instead
            // of writing null, so session_id is simply absent.
            biData.put("session_id", sessionId);

            //3. 游戏标识
            String  appTag = CGBi.getAppTag();
            biData.put("app_id", appTag);

            //4. 时间戳
            biData.put("ts", ts);

            //5. 事件名
            biData.put("event", eventName);

            // The user id comes from local storage under the recent-user key, not from the current
            // login. When it is missing or empty, "unknown" is sent.
            String userId = (String) LocalStorageUtils
                    .retrieve(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            biData.put("user_id", TextUtils.isEmpty(userId) ? "unknown" : userId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return biData;
    }

    public static boolean isAvailableSelfAttributionEventName(final String eventName) {
        // Accepts event_1 to event_9, event_10 to event_29 via [12]\d, and event_30. For example,
        // "event_30" matches, while "event_31", "event_0" and "event_05" do not, because no
        // leading zero is allowed.
        final String pattern = "^event_(?:[1-9]|[12]\\d|30)$";
        Matcher matcher = Pattern.compile(pattern).matcher(eventName);
        return matcher.matches();
    }

    public static boolean isAvailableSelfAttributionParamName(final String paramName) {
        // Accepts param_1 through param_10 only. For example, "param_10" matches, while "param_11"
        // and "param_01" fail.
        final String pattern = "^param_(?:[1-9]|10)$";
        Matcher matcher = Pattern.compile(pattern).matcher(paramName);
        return matcher.matches();
    }

    public static JSONObject getAvailableParams(JSONObject jsonObject) {
        // A null input gives null rather than an empty object.
        if (jsonObject == null) return null;
        JSONObject availableJsonObject = new JSONObject();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            try {
                String paramName = keys.next();
                // Only keys that pass the param-name rule are copied, with values turned into
                // strings. For example, {"param_1": 5, "foo": 1} becomes {"param_1": "5"}. An
                // exception on one key is printed and the loop goes on to the next key.
                if (isAvailableSelfAttributionParamName(paramName)) {
                    availableJsonObject.put(paramName, String.valueOf(jsonObject.get(paramName)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return availableJsonObject;
    }
}
